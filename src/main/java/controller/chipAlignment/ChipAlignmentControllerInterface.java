/*
 * Operations a controller exposes to the alignment views: starting, pausing and stopping auto
 * alignment and the bubble scan, jogging the servo axes, applying settings such as mode, exposure,
 * frame rate and center-channel calibration, moving to chip-map landmarks, reacting to clicks on
 * the camera image, and manual alignment steps.
 */
package controller.chipAlignment;

import enums.AlignmentMode;

import java.util.concurrent.ExecutorService;

public interface ChipAlignmentControllerInterface {

	void autoAlignmentViewAlign();
	void autoAlignmentViewStartBubbleScan();
	void autoAlignmentViewPauseBubbleScan();
	void autoAlignmentViewStop();
	
	void moveServoPositiveAxisX() ;
	void moveServoNegativeAxisX() ;
	void moveServoPositiveAxisY() ;
	void moveServoNegativeAxisY() ;
	void moveServoPositiveAxisZ() ;
	void moveServoNegativeAxisZ() ;
	void changeServoStepSize(int newValue);
	boolean moveServoRelative(int x, int y, int z, long timeout) throws InterruptedException;
	
	void settingsViewSetAlignmentMode(AlignmentMode oldMode, AlignmentMode newMode);
	void settingsViewToggleRequestChipName(boolean selected);
	void settingsViewTogglePDMSMode(boolean selected);
	void settingsViewToggleSaturationMode(boolean selected);
	void settingsViewSaveScreenshot();
	void settingsViewSetCenterChannel();
	void setCalibratedCenterChannel();
	void deleteCalibratedCenterChannel();
	void setAlignmentMode(AlignmentMode alignmentMode);
	void settingsViewSetZMarker();
	void settingsViewSetExposure(double exposure, boolean userSpecified);
	void settingsViewSetFrameRate(double newValue);
	void settingsViewGetImage();
	void settingsViewGetExposure();
	
	void chipMapViewMoveToLeftZMarker();
	void chipMapViewMoveToRightZMarker();
	void chipMapViewMoveToLeftXYMarker();
	void chipMapViewMoveToRightXYMarker();
	void chipMapViewMoveToLeftChamber();
	void chipMapViewMoveToTopLeftChamber();
	void chipMapViewMoveToBottomLeftChamber();
	void chipMapViewMoveToRightChamber();
	void chipMapViewMoveToTopRightChamber();
	void chipMapViewMoveToBottomRightChamber();
	void chipMapViewMoveToCenterChannel();
	/**
	 * BubbleScanner calls this when a scan ends or is interrupted without a pause.
	 */
	void moveToCalibratedCenterChannel();
	void chipMapViewMoveToSortingJunction();
	
	void cameraImageViewMouseRelease(int x, int y);
	
	void manualAlignmentViewSetXYMarker();
	void manualAlignmentViewAlign();
	void manualAlignmentViewFindZMarker();
	
	boolean startTelteMex(final ExecutorService executor) throws Exception;
	void setAutoExpose(final boolean autoExpose) throws InterruptedException;
}
