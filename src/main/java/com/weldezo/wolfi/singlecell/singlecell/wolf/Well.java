/*
 * Gives access to a well's position as an X/Y coordinate.
 */
package com.weldezo.wolfi.singlecell.singlecell.wolf;

public interface Well {

    WellCoordinate getWellPosition();

}
