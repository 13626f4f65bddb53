/*
 * Pairs a calibration outcome status with the sort delay calculated for that run.
 */
package model;

public class CalibrationResult {
  public CalibrationStatus mCalibrationStatus;
  public int mCalculatedSortDelay;

  public CalibrationResult(CalibrationStatus resultStatus, int calculatedSortDelay) {
    mCalibrationStatus = resultStatus;
    mCalculatedSortDelay = calculatedSortDelay;
  }
}
