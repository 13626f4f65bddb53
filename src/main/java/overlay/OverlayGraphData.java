/*
 * Carries one overlay graph's colour data in one of two shapes, chosen by the constructor: flat
 * count and red, green and blue arrays with three maxima, or matching two-dimensional arrays plus
 * a boolean grid. The arrays of the shape that was not passed stay null, so a reader must know
 * which constructor built the object. Every array is kept by reference, so getters and setters
 * share the caller's arrays rather than copies of them. The fill flag and the NanoFilter node
 * travel with both shapes.
 */
package overlay;

import gui.NanoFilter;

public class OverlayGraphData {

    /**
     * Shared by both shapes, and the only maximum that the 2D constructor sets.
     */
    private double colMax;
    private NanoFilter node;

    //1 D
    private int[] colArray;
    private int[] red;
    private int[] green;
    private int[] blue;
    /**
     * Returned by getLocalMax; it stays 0.0 when the 2D constructor is used, and so does
     * unscaledMax.
     */
    private double normalMax;
    private double unscaledMax;

    //2D
    private int[][] colArray2;
    private int[][] red2;
    private int[][] green2;
    private int[][] blue2;
    /**
     * Per-cell flags kept beside the 2D colour grids; only the 2D constructor sets them.
     */
    private boolean[][] large2;


    private boolean isFill = false;


    //1d
    public OverlayGraphData(int[] colArray, int[] red, int[] green, int[] blue, double colMax, double normalMax, double unscaledMax, boolean isFill, NanoFilter node) {
        this.colArray = colArray;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.colMax = colMax;
        this.isFill = isFill;
        this.node = node;
        this.normalMax = normalMax;
        this.unscaledMax = unscaledMax;
    }


    //2d
    public OverlayGraphData(int[][] colArray2, int[][] red2, int[][] green2, int[][] blue2, boolean[][] large2, double colMax, boolean isFill, NanoFilter node) {

        // Leaves the 1D arrays null, so getColArray, getRed, getGreen and getBlue return null for
        // objects built here.
        this.colArray2 = colArray2;
        this.red2 = red2;
        this.green2 = green2;
        this.blue2 = blue2;
        this.large2 = large2;
        this.colMax = colMax;
        this.isFill = isFill;
        this.node = node;
    }

    public double getColMax() {
        return colMax;
    }


    public void setColMax(double colMax) {
        this.colMax = colMax;
    }


    public int[] getColArray() {
        return colArray;
    }


    public void setColArray(int[] colArray) {
        this.colArray = colArray;
    }

    public int[] getRed() {
        return red;
    }

    public void setRed(int[] red) {
        this.red = red;
    }

    public int[] getGreen() {
        return green;
    }


    public void setGreen(int[] green) {
        this.green = green;
    }


    public int[] getBlue() {
        return blue;
    }

    public void setBlue(int[] blue) {
        this.blue = blue;
    }


    public int[][] getColArray2() {
        return colArray2;
    }


    public void setColArray2(int[][] colArray2) {
        this.colArray2 = colArray2;
    }


    public int[][] getRed2() {
        return red2;
    }


    public void setRed2(int[][] red2) {
        this.red2 = red2;
    }

    public int[][] getGreen2() {
        return green2;
    }

    public void setGreen2(int[][] green2) {
        this.green2 = green2;
    }


    public int[][] getBlue2() {
        return blue2;
    }


    public void setBlue2(int[][] blue2) {
        this.blue2 = blue2;
    }


    public boolean[][] getLarge2() {
        return large2;
    }


    public void setLarge2(boolean[][] large2) {
        this.large2 = large2;
    }


    public NanoFilter getNode() {
        return node;
    }


    public void setNode(NanoFilter node) {
        this.node = node;
    }


    public boolean isFill() {
        return isFill;
    }


    public void setFill(boolean isFill) {
        this.isFill = isFill;
    }

    /**
     * Reads normalMax, the value set by the 1D constructor or by setNormalMax.
     */
    public double getLocalMax() {
        return normalMax;
    }


    public void setNormalMax(double normalMax) {
        this.normalMax = normalMax;
    }

    public double getUnscaledMax() {
        return unscaledMax;
    }

    public void setUnscaledMax(double unscaledMax) {
        this.unscaledMax = unscaledMax;
    }

}
