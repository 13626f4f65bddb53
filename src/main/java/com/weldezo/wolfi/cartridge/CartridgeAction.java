/*
 * Seven cartridge action constants; no behaviour is attached to them.
 */
package com.weldezo.wolfi.cartridge;

public enum CartridgeAction {
    HOLD,
    ROUGH_FOCUS,
    FINE_FOCUS,
    COMPUTE_EXPOSURE,
    ADJUST_EXPOSURE,
    COMPUTE_MASK,
    PHOTO
}
