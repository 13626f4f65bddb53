/*
 * Holds one measurement as a custom name, a name and an integer value, with no setters once built.
 * The builder takes its setters in any order. Names left unset become null and an unset value
 * becomes 0, because build() passes the fields through unchecked.
 */
package com.weldezo.wolfi.singlecell.daq;

/**
 * A minimal description of a measurement
 */
public class DAQMeasurement {
    private String customName;
    private String name;
    private int value;

    /**
     * This constructor is package-private, so code outside this package creates instances only
     * through builder().
     */
    DAQMeasurement(String customName, String name, int value) {
        this.customName = customName;
        this.name = name;
        this.value = value;
    }

    public static DAQMeasurementBuilder builder() {
        return new DAQMeasurementBuilder();
    }

    public String getCustomName() {
        return customName;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public static class DAQMeasurementBuilder {
        private String customName;
        private String name;
        private int value;

        DAQMeasurementBuilder() {
        }

        public DAQMeasurementBuilder customName(String customName) {
            this.customName = customName;
            return this;
        }

        public DAQMeasurementBuilder name(String name) {
            this.name = name;
            return this;
        }

        public DAQMeasurementBuilder value(int value) {
            this.value = value;
            return this;
        }

        public DAQMeasurement build() {
            return new DAQMeasurement(customName, name, value);
        }

        /**
         * Shows the builder's pending fields, not those of a built measurement.
         */
        public String toString() {
            return "DAQMeasurement.DAQMeasurementBuilder(customName=" + this.customName + ", name=" + this.name + ", value=" + this.value + ")";
        }
    }
}
