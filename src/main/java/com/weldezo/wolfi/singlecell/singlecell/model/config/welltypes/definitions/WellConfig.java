/*
 * Sets the contract every well type implements: side offsets, maximum volume and depth, and the
 * conversion from fill volume to fluid level.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions;

public interface WellConfig {
    float getSideWellOffsetXMM();
    float getSideWellOffsetYMM();
    float getMaxWellVolumeUL();
    float getMaxWellDepthMM();
    double calcFluidZLevelFromBottom(double currentFillVolumeUl);
}
