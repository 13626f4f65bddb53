/*
 * Instrument kinds that a HoldTimeDto entry can be tied to.
 */
package com.weldezo.wolfi.cartridge;

public enum InstrumentType {
    WOLF, WOLF_G1, WOLF_G2, VERLO
}
