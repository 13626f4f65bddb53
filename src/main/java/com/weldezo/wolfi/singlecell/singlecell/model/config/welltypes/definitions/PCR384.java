/*
 * Gives one well type's fixed figures: zero offsets and depth, a 20 uL maximum, and a quadratic
 * curve from fill volume to level.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class PCR384 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}

    @Override
    public float getMaxWellVolumeUL() {
        return 20.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }
    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        // The curve is zero when empty and rises over the whole 0 to 20 uL range, peaking near 22
        // uL; at 20 uL it gives -5.24 + 11.6 = 6.36.
        return -0.0131 * currentFillVolumeUl * currentFillVolumeUl + 0.58 * currentFillVolumeUl ;
    }
}
