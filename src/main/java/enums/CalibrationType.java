package enums;

/**
 * Indicates the type of calibration that is the active calibration scheme
 */
public enum CalibrationType {
    /**
     * Calibration performed using break off droplets from deionized water.
     */
    DG_BEADS,
    /**
     * Calibration performed using cells
     */
    CELLS,
    /**
     * Unknown
     */
    UNKNOWN
}
