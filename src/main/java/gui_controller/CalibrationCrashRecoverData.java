package gui_controller;

import data.structure.CrashRecoverySettingsData;
import data.structure.SettingsHousing;

import gui.CrashRecoveryFileManager;
import gui.NanoGUI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Saves calibration data from chipAlignmentGui and the sorting delays
 * to the crash recovery settings.
 */
public class CalibrationCrashRecoverData {
	private static final Logger log = LogManager.getLogger(CalibrationCrashRecoverData.class);

	private ChipAlignmentGUI chipAlignmentGui;
	private CrashRecoveryFileManager crashRecoveryFileManager;
	private NanoGUI nanoGui;
	
	public CalibrationCrashRecoverData(ChipAlignmentGUI chipAlignmentGui, CrashRecoveryFileManager crashRecoveryFileManager,   	NanoGUI nanoGui) {
		this.chipAlignmentGui = chipAlignmentGui;
		this.crashRecoveryFileManager = crashRecoveryFileManager;
		this.nanoGui = nanoGui;
	}
	
	/**
	 * Passes the most recent calibration data to CrashRecoverySettingsData and then saves it to the 
	 * crash recovery file.
	 */
	public void save() {
		// When the manager or its settings data is null, nothing is saved and an error is logged.
		if (crashRecoveryFileManager != null && crashRecoveryFileManager.getCrashRecoverySettingsData() != null) {
			CrashRecoverySettingsData crashRecoverySettingsData = crashRecoveryFileManager.getCrashRecoverySettingsData();
			// Nothing is written when the stored data belongs to a different cartridge, so one
			// cartridge's calibration is not saved under another's record.
			if (!crashRecoverySettingsData.getCartridgeId().equals(nanoGui.getModel().getCartridgeId())) {
				log.warn("CalibrationCrashRecoverData, cartridge ID's don't match, "
						+ "nanoGui cart id = " + nanoGui.getModel().getCartridgeId() + 
						" settings data cartridge id = " + crashRecoverySettingsData.getCartridgeId());
				return;
			}
			// Update the settings data with current chip alignment data for saving to the file.
			crashRecoverySettingsData.setOptimizedPositionX(chipAlignmentGui.getChipAlignmentModel().getOptimizedPositionX());
			crashRecoverySettingsData.setOptimizedPositionZ(chipAlignmentGui.getChipAlignmentModel().getOptimizedPositionZ());
			crashRecoverySettingsData.setCalibratedChannelYMovement(chipAlignmentGui.getChipAlignmentModel().getCalibratedChannelYMovement());
			// Update sorting valve delay
			float delayC, delayA;
			// Reads both delays under the controller's lock, so they form one consistent pair for
			// any code that updates them under the same lock.
			synchronized(nanoGui.getHardwareConnectionController()) {
				SettingsHousing housing = nanoGui.getHardwareConnectionController().getSettings();
				delayC = housing.getSortingDelayC();
				delayA = housing.getSortingDelayA();
			}
			crashRecoverySettingsData.setDelayC(delayC);
			crashRecoverySettingsData.setDelayA(delayA);
			// Marked valid only after all the calibration fields have been copied, and before the
			// file is written.
			crashRecoverySettingsData.setCalibrationDataValid(true);

			// Save crash recovery file
			crashRecoveryFileManager.saveFile();
		} else {
			log.error("Error in CalibrationCrashRecoverData, crashRecoveryFileManger or CrashRecoverySettingsData is null");
		}
	}
}
