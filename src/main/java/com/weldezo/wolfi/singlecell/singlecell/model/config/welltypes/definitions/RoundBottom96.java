/*
 * Gives one well type's fixed figures: zero offsets and depth, a 360 uL maximum, and a level curve
 * that is quadratic below 71.9 uL and linear from there up.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class RoundBottom96 implements WellConfig {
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
        double zdip;
        // For example, 0 uL gives 0.344, and 360 uL takes the linear branch: 288.1 / 33.183 + 3.25
        // ≈ 11.93.
        if (currentFillVolumeUl < 71.9) {
            zdip = -0.000344 * (currentFillVolumeUl * currentFillVolumeUl) + (currentFillVolumeUl * 0.0633) + 0.344;
        } else {
            zdip =  ((currentFillVolumeUl - 71.9)/33.18307240354219 + 3.25); // TODO: calc for linear rate after fit
        }
        return zdip;
    }
}
