/*
 * Gives one well type's fixed figures: zero offsets and depth, a 35 uL maximum, and a level curve
 * that is quadratic below 11.2 uL and linear from there up.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public class RoundBottom384 implements WellConfig {
    public float getSideWellOffsetXMM() {return 0.0f;}
    public float getSideWellOffsetYMM() {return 0.0f;}

    @Override
    public float getMaxWellVolumeUL() {
        return 35.0f;
    }
    @Override
    public float getMaxWellDepthMM() {
        return 0.0f;
    }

    @Override
    public double calcFluidZLevelFromBottom(double currentFillVolumeUl) {
        double zDip;
        // For example, 0 uL gives 0.194, and 35 uL takes the linear branch: (35 - 11.2) / 9.6211 +
        // 1.75 ≈ 4.22.
        if (currentFillVolumeUl < 11.2) {
            zDip = -0.00734 * (currentFillVolumeUl * currentFillVolumeUl) + 0.215 * currentFillVolumeUl  + 0.194;
        } else {
            zDip =  ((currentFillVolumeUl - 11.2)/9.62112750161874 + 1.75); // TODO: calc for linear rate after fit
        }
        return zDip;
    }
}
