/*
 * Gives one well type's fixed figures: zero offsets and depth, a 100 uL maximum, and a quadratic
 * curve from fill volume to level.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class PCR96 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}

    @Override
    public float getMaxWellVolumeUL() {
        return 100.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }
    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        // The curve gives 0.27 when empty and rises up to 100 uL, peaking near 127 uL; at 100 uL
        // it gives -5.9 + 15 + 0.27 = 9.37.
        return -0.00059 * currentFillVolumeUl * currentFillVolumeUl + 0.15 * currentFillVolumeUl + 0.27;
    }
}
