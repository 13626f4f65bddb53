/*
 * Gives one well type's fixed figures: zero side offsets and depth, a 360 uL maximum volume, and a
 * fluid level directly proportional to fill volume.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class FlatBottom96 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}

    @Override
    public float getMaxWellVolumeUL() {
        return 360.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }
    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        // At the 360 uL maximum the level is 360 / 34.264 ≈ 10.51.
        return currentFillVolumeUl / 34.26379991133117;
    }
}
