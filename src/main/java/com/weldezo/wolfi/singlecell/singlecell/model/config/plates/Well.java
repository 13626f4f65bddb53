package com.weldezo.wolfi.singlecell.singlecell.model.config.plates;

import lombok.Builder;
import lombok.Getter;

/**
 * Has getters only, so values are fixed at construction.
 */
@Getter
public class Well {

    private int row;
    private int col;
    /**
     * Zero-based row-major position, as computed by Plate.getWellIndex.
     */
    private int index;


    /**
     * Refers to the x coordinate of the center of the well. Does not take side well offsets into account.
     * Only accounts for a1 offset and pitch multiples
     */
    private double xCoordinateMM;

    /**
     * Refers to the y coordinate of the center of the well. Does not take side well offsets into account.
     * Only accounts for a1 offset and pitch multiples
     */
    private double yCoordinateMM;

    /**
     * Side well offset in x for this individual well
     */
    private double sideWellOffsetXMM;

    /**
     * Side well offset in y for this individual well
     */
    private double sideWellOffsetYMM;

    /**
     * Represents the max fill volume for this individual well
     */
    private double maxFillVolumeUL;
    /**
     * Copied from the plate's WellConfig, so it is the same for every well on a plate.
     */
    private double maxWellDepthMM;

    /**
     * Float, unlike the other measures, and 0 unless set through the builder.
     */
    private float fillVolumeUL;

    public String toString(){
        return "Well: " + row + "," + col + "\n x,y: " + xCoordinateMM +", " + yCoordinateMM;
    }

    /**
     * Package-private, so the Lombok builder is the only way in from outside this package.
     */
    @Builder
    Well(int row, int col, int index, double xCoordinateMM, double yCoordinateMM, double sideWellOffsetXMM, double sideWellOffsetYMM, double maxFillVolumeUL, double maxWellDepthMM, float fillVolumeUL) {
        this.row = row;
        this.col = col;
        this.index = index;
        this.xCoordinateMM = xCoordinateMM;
        this.yCoordinateMM = yCoordinateMM;
        this.sideWellOffsetXMM = sideWellOffsetXMM;
        this.sideWellOffsetYMM = sideWellOffsetYMM;
        this.maxFillVolumeUL = maxFillVolumeUL;
        this.maxWellDepthMM = maxWellDepthMM;
        this.fillVolumeUL = fillVolumeUL;
    }
}
