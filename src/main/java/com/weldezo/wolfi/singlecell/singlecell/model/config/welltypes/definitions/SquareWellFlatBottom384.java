/*
 * Gives one well type's fixed figures: zero offsets and depth, a 127 uL maximum, and a level equal
 * to volume divided by a public constant.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class SquareWellFlatBottom384 implements WellConfig {
    public static final double SQUARE_WELL_FLAT_BOTTOM_AREA = 11.35;

    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}
    @Override
    public float getMaxWellVolumeUL() {
        return 127.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }
    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        // At the 127 uL maximum the level is 127 / 11.35 ≈ 11.19.
        return currentFillVolumeUl / SQUARE_WELL_FLAT_BOTTOM_AREA;
    }
}
