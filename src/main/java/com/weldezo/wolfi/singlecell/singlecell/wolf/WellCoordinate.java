/*
 * Mutable X/Y position of a well, held as public doubles.
 */
package com.weldezo.wolfi.singlecell.singlecell.wolf;

public class WellCoordinate {

    public double X;
    public double Y;

    public WellCoordinate(double X, double Y) {
        this.X = X;
        this.Y = Y;
    }

}
