/*
 * Holds a well's grid row and column together with a float x and y position, set once through the
 * builder and read through getters.
 */
package com.weldezo.wolfi.singlecell.singlecell.model.config.plates;

import lombok.Builder;
import lombok.Getter;

@Getter
public class WellPosition {

    private int row;
    private int col;

    private float xCoordinate;
    private float yCoordinate;

    @Builder
    WellPosition(int row, int col, float xCoordinate, float yCoordinate) {
        this.row = row;
        this.col = col;
        this.xCoordinate = xCoordinate;
        this.yCoordinate = yCoordinate;
    }
}
