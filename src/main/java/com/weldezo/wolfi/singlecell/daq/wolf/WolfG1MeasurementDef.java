/*
 * Lists the fields of one G1 event record in declaration order, each with a display label and a
 * byte width, so ordinals double as field positions. The first three constants are header fields,
 * and findByFeatureMeasurementIndex maps a zero-based measurement index to the fields after them.
 */
package com.weldezo.wolfi.singlecell.daq.wolf;

import java.util.Arrays;

public enum WolfG1MeasurementDef
{
    COMMAND_ID("CommandID", 2),
    EVENT_COUNT("EventCount", 4),
    MEASUREMENTS_PER_EVENT("MeasurementsPerEvent", 4),
    DETERMINATION("Determination", 2),
    WIDTH("Width", 2),
    BACK_SCATTER_HEIGHT_L1("BSC-H", 4),
    BACK_SCATTER_AREA_L1("Back Scatter Area L1", 4),
    FLURO_PHOTO1_HEIGHT("FL1-H", 4),
    FLURO_PHOTO1_AREA("FL1-A", 4),
    FLURO_PHOTO2_HEIGHT("FL2-H", 4),
    FLURO_PHOTO2_AREA("FL2-A", 4),
    FLURO_PHOTO3_HEIGHT("FL3-H", 4),
    FLURO_PHOTO3_AREA("FL3-A", 4),
    FORWARD_SCATTER_HEIGHT_L1("FSC-H", 4),
    FORWARD_SCATTER_AREA_L1("FSC-A", 4),
    START_TIMESTAMP("time", 4);

    private final String label;
    private final int bytes;

    WolfG1MeasurementDef(String label, int bytes)
    {
        this.label = label;
        this.bytes = bytes;
    }

    /**
     * Adds 3 to the index and returns the constant with that ordinal: index 0 gives DETERMINATION,
     * index 12 gives START_TIMESTAMP, and 13 or more throws IllegalArgumentException. Reordering
     * the constants changes this mapping.
     */
    public static WolfG1MeasurementDef findByFeatureMeasurementIndex(int featureMeasurementIndex)
    {
        return Arrays.stream(WolfG1MeasurementDef.values())
                .filter(measurement -> measurement.ordinal() == (featureMeasurementIndex + 3)) //skip the three header fields
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No matching Wolf G1 Measurement Field/Enum for ordinal= " + featureMeasurementIndex));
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
