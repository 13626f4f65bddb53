/*
 * Names six well kinds, covering bottom shapes and other well formats.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes;

public enum WellType {
    FLAT_BOTTOM,
    ROUND_BOTTOM,
    V_BOTTOM,
    PCR, HALF_AREA, SQUARE_WELL_FLAT_BOTTOM
}
