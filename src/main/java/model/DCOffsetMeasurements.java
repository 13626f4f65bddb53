/*
 * Holds one fixed set of DC offset readings (minimum, maximum and average), set at construction
 * without any check on their order.
 */
package model;

public class DCOffsetMeasurements {
    private double mMin;
    private double mMax;
    private double mAverage;

    public DCOffsetMeasurements(double min, double max, double average) {
        mMin = min;
        mMax = max;
        mAverage = average;
    }

    public double getMin() {
        return mMin;
    }

    public double getMax() {
        return mMax;
    }

    public double getAverage() {
        return mAverage;
    }
}
