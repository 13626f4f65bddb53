/*
 * Gives one well type's fixed figures: zero side offsets and depth, a 50 uL maximum volume, and a
 * fluid level directly proportional to fill volume.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class HalfArea384 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}

    @Override
    public float getMaxWellVolumeUL() {
        return 50.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }
    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        // At the 50 uL maximum the level is 50 / 5.5572 ≈ 9.00.
        return currentFillVolumeUl / 5.557163244934986;
    }
}
