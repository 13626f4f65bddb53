package gui_controller;

import data.structure.CrashRecoverySettingsData;

import gui.CrashRecoveryFileManager;
import gui.NanoGUI;

import java.util.Observable;
import java.util.Observer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Observer that saves the chip alignment center channel to the crash recovery
 * data when chip alignment is finished.
 */
public class AlignmentSuccessSaveDataObserver implements Observer {
	
    private static final Logger log = LogManager.getLogger(AlignmentSuccessSaveDataObserver.class);

	private ChipAlignmentGUI chipAlignmentGui;
	private NanoGUI nanoGui;

	/**
	 * Constructor for an observer which saves the alignment data to crash recovery.
	 * @param chipGui The Chip Alignment GUI holding the chip alignment model
	 * @param nanoGui The main GUI providing the current cartridge id
	 */
	

	public AlignmentSuccessSaveDataObserver(ChipAlignmentGUI chipGui, NanoGUI nanoGui) {

		super();
		chipAlignmentGui = chipGui;
		
		this.nanoGui = nanoGui;
		
	}
	

	/**
	 * Saves the cartridge id and center channel to the crash recovery file
	 * when chip alignment has finished.
	 * 
	 * @param o   The observable
	 * 
	 * @param arg The chip alignment status
	 */

	@Override
	public void update(Observable o, Object arg) {
		
		if (arg instanceof String) {
			String chipAlignmentStatus = (String) arg;
			if (chipAlignmentStatus.equals("alignFinished")) {  // add to crash recovery only when alignment is successfully completed
				
				CrashRecoveryFileManager crashRecoveryFileManager = CrashRecoveryFileManager.getInstance();
				// Logs which of the two lookups came back null before giving up without saving.
				if (crashRecoveryFileManager == null || crashRecoveryFileManager.getCrashRecoverySettingsData() == null) {
					String errorStr = crashRecoveryFileManager == null ? "crashRecoveryFileManager" : "crashRecoveryFileManager.getCrashRecoverySettingsData()"; 
					log.error("Error in AlignmentSuccessSaveDataObserver, " + errorStr + " is null");
					return;
				}
				CrashRecoverySettingsData crashRecoverySettingsData = crashRecoveryFileManager.getCrashRecoverySettingsData();
				
				if (crashRecoverySettingsData == null) {
					log.error("CrashRecoverySettingsData is null");
					return;
				}
				
				// stored data belongs to another cartridge
				if (crashRecoverySettingsData.getCartridgeId() != null && !crashRecoverySettingsData.getCartridgeId().equals(nanoGui.getModel().getCartridgeId())) {
					crashRecoverySettingsData.clearData();
				}
					
				// The id and center channel must be set after clearData, or the clear would wipe
				// them.
				crashRecoverySettingsData.setCartridgeId(nanoGui.getModel().getCartridgeId());
				crashRecoverySettingsData.setChipAlignmentModelCenterChannel(chipAlignmentGui.getChipAlignmentModel().getCenterChannel());
				crashRecoverySettingsData.setAlignmentDataValid(true);

				// Written only after all three fields are set, so the file gets the id, channel
				// and valid flag together.
				crashRecoveryFileManager.saveFile();
			}
		}
	}
}
