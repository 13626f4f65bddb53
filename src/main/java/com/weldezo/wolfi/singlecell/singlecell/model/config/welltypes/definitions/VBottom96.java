/*
 * Gives one well type's fixed figures: zero offsets and depth, a 320 uL maximum, and a level curve
 * made of two linear slopes.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class VBottom96 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}
    @Override
    public float getMaxWellVolumeUL() {
        return 320.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }
    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        double zDip;
        // The lower branch is three times steeper, and the two branches meet near 3.25 at 36 uL;
        // 320 uL gives 284 / 33.183 + 3.25 ≈ 11.81.
        if (currentFillVolumeUl < 36) {
            // linear up to 36 uL
            zDip = 3.0 * currentFillVolumeUl / 33.18307240354219;
        } else {
            zDip =  (currentFillVolumeUl - 36)/33.18307240354219 + 3.25;
        }
        return zDip;
    }
}
