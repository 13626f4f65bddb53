/*
 * Lists the fields of one G2 event record in declaration order, each with a display label and byte
 * width, so ordinals serve as field positions; every field except COMMAND_ID is four bytes wide.
 * Unlike the G1 layout, WIDTH and START_TIMESTAMP come right after the three header fields, and
 * the scatter and fluorescence channels come in L1 and L2 pairs.
 */
package com.weldezo.wolfi.singlecell.daq.wolf;

import java.util.Arrays;

public enum WolfG2MeasurementDef
{
    COMMAND_ID("CommandID", 2),
    EVENT_COUNT("EventCount", 4),
    MEASUREMENTS_PER_EVENT("MeasurementsPerEvent", 4),
    WIDTH("Width", 4),
    START_TIMESTAMP("Time", 4),
    BACK_SCATTER_HEIGHT_L1("BSC-H-L1", 4),
    BACK_SCATTER_AREA_L1("BSC-A-L1", 4),
    BACK_SCATTER_HEIGHT_L2("BSC-H-L2", 4),
    BACK_SCATTER_AREA_L2("BSC-A-L2", 4),
    FORWARD_SCATTER_HEIGHT_L1("FSC-H-L1", 4),
    FORWARD_SCATTER_AREA_L1("FSC-A-L1", 4),
    FORWARD_SCATTER_HEIGHT_L2("FSC-H-L2", 4),
    FORWARD_SCATTER_AREA_L2("FSC-A-L2", 4),
    FLURO_PHOTO1_HEIGHT("FL1-H-L1", 4),
    FLURO_PHOTO1_AREA("FL1-A-L1", 4),
    FLURO_PHOTO1_HEIGHT_L2("FL1-H-L2", 4),
    FLURO_PHOTO1_AREA_L2("FL1-A-L2", 4),
    FLURO_PHOTO2_HEIGHT("FL2-H-L1", 4),
    FLURO_PHOTO2_AREA("FL2-A-L1", 4),
    FLURO_PHOTO2_HEIGHT_L2("FL2-H-L2", 4),
    FLURO_PHOTO2_AREA_L2("FL2-A-L2", 4),
    FLURO_PHOTO3_HEIGHT("FL3-H-L1", 4),
    FLURO_PHOTO3_AREA("FL3-A-L1", 4),
    FLURO_PHOTO3_HEIGHT_L2("FL3-H-L2", 4),
    FLURO_PHOTO3_AREA_L2("FL3-A-L2", 4),
    FLURO_PHOTO4_HEIGHT("FL4-H-L1", 4),
    FLURO_PHOTO4_AREA("FL4-A-L1", 4),
    FLURO_PHOTO_HEIGHT_L2("FL4-H-L2", 4),
    FLURO_PHOTO4_AREA_L2("FL4-A-L2", 4),
    FLURO_PHOTO5_HEIGHT("FL5-H-L1", 4),
    FLURO_PHOTO5_AREA("FL5-A-L1", 4),
    FLURO_PHOTO6_HEIGHT_L2("FL5-H-L2", 4),
    FLURO_PHOTO5_AREA_L2("FL5-A-L2", 4),
    DETERMINATION("Determination", 4),
    CELL_ID("Cell #", 4);

    private final String label;
    private final int bytes;

    WolfG2MeasurementDef(String label, int bytes)
    {
        this.label = label;
        this.bytes = bytes;
    }

    /**
     * Adds 3 to the index to skip the header fields, so index 0 gives WIDTH, 1 gives
     * START_TIMESTAMP and 31 gives CELL_ID, the last of the 35 constants; 32 or more throws
     * IllegalArgumentException. Reordering the constants changes this mapping.
     */
    public static WolfG2MeasurementDef findByFeatureMeasurementIndex(int featureMeasurementIndex)
    {
        return Arrays.stream(WolfG2MeasurementDef.values())
                .filter(measurement -> measurement.ordinal() == (featureMeasurementIndex + 3)) //skip the three header fields
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No matching Wolf G2 Measurement Field/Enum for ordinal= " + featureMeasurementIndex));
    }

    public String getLabel()
    {
        return label;
    }

    public int getBytes()
    {
        return bytes;
    }
}
