/*
 * Models a rectangular well plate and derives each well's position and limits from the plate
 * geometry plus one shared WellConfig. The constructor and builder only store values. The caller
 * supplies the wells array, which must already be at least rows by cols, and initializeWells must
 * run before getWell returns filled entries. Each well's centre steps away from the A1 offset by
 * whole pitches, and its index runs row by row from zero.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.plates;

import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.definitions.WellConfig;
import lombok.Getter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Plate {

    @Getter
    private WellConfig wellConfig;
    @Getter
    protected Well[][] wells;

    @Getter
    protected String plateTypeName;
    @Getter
    protected double a1XOffsetMM;
    @Getter
    protected double a1YOffsetMM;

    @Getter
    protected double pitchXMM;
    @Getter
    protected double pitchYMM;

    @Getter
    protected int rows;
    @Getter
    protected int cols;

    /**
     * @param row - 1 based
     * @param col - 1 based
     */
    public Well getWell(int row, int col) {
        // Converts 1-based plate coordinates to array slots, so row 1, col 1 reads wells[0][0];
        // values outside the array throw ArrayIndexOutOfBoundsException.
        return wells[row - 1][col - 1];
    }

    public int getWellCount() {
        // Counted from rows and cols, not from the array, so it can differ from the number of
        // built wells.
        return rows * cols;
    }

    /**
     * Replaces every slot in rows by cols with a fresh Well, dropping any fill volume held before.
     * It needs wellConfig set and wells allocated, otherwise it throws.
     */
    public final void initializeWells() {
        for (int row = 1; row <= rows; row++) {
            for (int col = 1; col <= cols; col++) {
                // Coordinates decrease away from A1: with an A1 X offset of 100 mm and an X pitch
                // of 9 mm, column 3 sits at 100 - 2 * 9 = 82 mm. Fill volume is not set and starts
                // at zero.
                wells[row - 1][col - 1] = Well.builder()
                        .row(row)
                        .col(col)
                        .xCoordinateMM(getA1XOffsetMM() - (col - 1) * getPitchXMM())
                        .yCoordinateMM(getA1YOffsetMM() - (row - 1) * getPitchYMM())
                        .maxWellDepthMM(wellConfig.getMaxWellDepthMM())
                        .sideWellOffsetXMM(wellConfig.getSideWellOffsetXMM())
                        .sideWellOffsetYMM(wellConfig.getSideWellOffsetYMM())
                        .maxFillVolumeUL(wellConfig.getMaxWellVolumeUL())
                        .index(getWellIndex(row, col, cols))
                        .build();
            }
        }
    }

    public static String getWellLabel(int rowNumber, int colNumber) {
        // Row labels cover rows 1 to 16 only; row 2, column 5 gives "B5".
        return rowLabels().get(rowNumber) + colNumber;
    }

    public static int getWellIndex(int rowNumber, int colNumber, int plateCols) {
        // Zero-based row-major index: on a 12-column plate, row 2, column 3 gives 1 * 12 + 2 = 14.
        return (rowNumber - 1) * plateCols + (colNumber - 1);
    }

    private static Map<Integer, String> rowLabels() {
        // Builds a new map on every call, mapping row numbers 1 to 16 to the letters A to P.
        Map<Integer, String> labels = new HashMap<>();
        labels.put(1, "A");
        labels.put(2, "B");
        labels.put(3, "C");
        labels.put(4, "D");
        labels.put(5, "E");
        labels.put(6, "F");
        labels.put(7, "G");
        labels.put(8, "H");
        labels.put(9, "I");
        labels.put(10, "J");
        labels.put(11, "K");
        labels.put(12, "L");
        labels.put(13, "M");
        labels.put(14, "N");
        labels.put(15, "O");
        labels.put(16, "P");

        return labels;
    }

    public static PlateBuilder builder() {
        return new PlateBuilder();
    }

    /**
     * Plain chained builder; fields left unset stay zero or null, and build neither allocates nor
     * initializes wells.
     */
    public static class PlateBuilder {
        private WellConfig wellConfig;
        private Well[][] wells;
        private String plateTypeName;
        private double a1XOffsetMM;
        private double a1YOffsetMM;
        private double pitchXMM;
        private double pitchYMM;
        private int rows;
        private int cols;

        PlateBuilder() {
        }

        public PlateBuilder wellConfig(WellConfig wellConfig) {
            this.wellConfig = wellConfig;
            return this;
        }

        public PlateBuilder wells(Well[][] wells) {
            this.wells = wells;
            return this;
        }

        public PlateBuilder plateTypeName(String plateTypeName) {
            this.plateTypeName = plateTypeName;
            return this;
        }

        public PlateBuilder a1XOffsetMM(double a1XOffsetMM) {
            this.a1XOffsetMM = a1XOffsetMM;
            return this;
        }

        public PlateBuilder a1YOffsetMM(double a1YOffsetMM) {
            this.a1YOffsetMM = a1YOffsetMM;
            return this;
        }

        public PlateBuilder pitchXMM(double pitchXMM) {
            this.pitchXMM = pitchXMM;
            return this;
        }

        public PlateBuilder pitchYMM(double pitchYMM) {
            this.pitchYMM = pitchYMM;
            return this;
        }

        public PlateBuilder rows(int rows) {
            this.rows = rows;
            return this;
        }

        public PlateBuilder cols(int cols) {
            this.cols = cols;
            return this;
        }

        public Plate build() {
            return new Plate(this.wellConfig, this.wells, this.plateTypeName, this.a1XOffsetMM, this.a1YOffsetMM, this.pitchXMM, this.pitchYMM, this.rows, this.cols);
        }

        public String toString() {
            // deepToString prints the nested well arrays element by element rather than their
            // array identities.
            return "Plate.PlateBuilder(wellConfig=" + this.wellConfig + ", wells=" + Arrays.deepToString(this.wells) + ", plateTypeName=" + this.plateTypeName + ", a1XOffsetMM=" + this.a1XOffsetMM + ", a1YOffsetMM=" + this.a1YOffsetMM + ", pitchXMM=" + this.pitchXMM + ", pitchYMM=" + this.pitchYMM + ", rows=" + this.rows + ", cols=" + this.cols + ")";
        }
    }

    /**
     * Stores every argument as given without checks, so the wells array is the same object the
     * caller holds.
     */
    public Plate(WellConfig wellConfig, Well[][] wells, String plateTypeName, double a1XOffsetMM, double a1YOffsetMM, double pitchXMM, double pitchYMM, int rows, int cols) {
        this.wellConfig = wellConfig;
        this.wells = wells;
        this.plateTypeName = plateTypeName;
        this.a1XOffsetMM = a1XOffsetMM;
        this.a1YOffsetMM = a1YOffsetMM;
        this.pitchXMM = pitchXMM;
        this.pitchYMM = pitchYMM;
        this.rows = rows;
        this.cols = cols;
    }
}
