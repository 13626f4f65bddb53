/*
 * Calibration outcome statuses, each carrying the numeric error code getErrorCode returns; several
 * statuses share a code, and FINISHED, ASSERTION, BEAD_VIAL_REPLACEMENT and SOFTWARE_CRASH carry
 * 0.
 */
package model;

public enum CalibrationStatus {
  BAD_SETUP(3),
  MOVE_UP_10um(2),
  MOVE_UP_20um(2),
  MOVE_DOWN_10um(2),
  MOVE_DOWN_20um(2),
  FINISHED(0),
  LOW_SIGNAL(5),
  HIGH_SIGNAL(4),
  REDOChannel(3),
  ASSERTION(0),
  BEAD_VIAL_REPLACEMENT(0),
  SOFTWARE_CRASH(0),//counts calibrations that returned no result
  CHANNEL_OVERFLOW(7);

  private int errorCode;

  private CalibrationStatus(int errorCode) {
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
