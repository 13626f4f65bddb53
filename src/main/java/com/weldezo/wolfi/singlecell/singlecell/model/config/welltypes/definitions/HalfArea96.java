/*
 * Gives one well type's fixed figures: zero side offsets and depth, a 190 uL maximum volume, and a
 * fluid level directly proportional to fill volume.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class HalfArea96 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}

    @Override
    public float getMaxWellVolumeUL() {
        return 190.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }
    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        // At the 190 uL maximum the level is 190 / 25.967 ≈ 7.32.
        return currentFillVolumeUl / 25.967226777328133;
    }
}
