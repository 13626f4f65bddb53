/*
 * Gives one well type's fixed figures: zero side offsets and depth, a 112 uL maximum volume, and a
 * fluid level directly proportional to fill volume.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class FlatBottom384 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}

    @Override
    public float getMaxWellVolumeUL() {
        return 112.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }

    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        // At the 112 uL maximum the level is 112 / 7.7931 ≈ 14.37.
        return currentFillVolumeUl / 7.793113276311179;
    }
}
