/*
 * Names the two heat-map CSV layouts the detector can report.
 */
package controller.wolf;

public enum HeatMapCSVVersion {
    GEN1,
    GEN2;
}
