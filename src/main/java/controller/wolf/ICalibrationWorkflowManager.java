/*
 * Declares pause and cancel operations for a calibration workflow.
 */
package controller.wolf;

public interface ICalibrationWorkflowManager {

	void pauseCalibration();
	void cancelCalibration();


}
