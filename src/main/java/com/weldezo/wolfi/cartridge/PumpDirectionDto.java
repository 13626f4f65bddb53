/*
 * Pump directions used by PumpParametersDto, including an UNRECOGNIZED value.
 */
package com.weldezo.wolfi.cartridge;

public enum PumpDirectionDto {
    FORWARD, REVERSE, UNRECOGNIZED
}
