/*
 * Gives one well type's fixed figures: zero offsets and depth, a 50 uL maximum, and a level curve
 * made of two linear slopes.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class VBottom384 implements WellConfig {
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
        double zDip;
        // The lower branch is three times steeper, and the two branches meet near 1.6 at 4.3 uL;
        // 50 uL gives 45.7 / 8.0425 + 1.6 ≈ 7.28.
        if (currentFillVolumeUl < 4.3) {
            // linear up to 4.3 uL
            zDip = 3.0 * currentFillVolumeUl / 8.042477193189871;
        } else {
            zDip =  (currentFillVolumeUl - 4.3)/8.042477193189871 + 1.6;
        }
        return zDip;
    }
}
