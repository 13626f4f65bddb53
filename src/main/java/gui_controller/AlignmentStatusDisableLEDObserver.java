package gui_controller;

import java.util.Observable;
import java.util.Observer;

import view.chipAlignment.AutoTabView;
import view.chipAlignment.ChipAlignmentGUI;

/**
 * Observer which disables and enables the Pogo and Epi LEDs
 * when Chip Alignment begins, pauses or stops.
 */

public class AlignmentStatusDisableLEDObserver implements Observer {

	private LightSourceOption_fx_controller lightSourceController;
	private ChipAlignmentGUI chipAlignmentGui;
	
	/**
	 * Constructor for an observer class which enables/disables the LEDs
	 * as a result of Chip Alignment being triggered to begin or stop.
	 * @param lightSourceController The Light Source Controller FX code.
	 * @param chipGui The Chip Alignment GUI holding the auto tab view
	 */
	

	public AlignmentStatusDisableLEDObserver(LightSourceOption_fx_controller lightSourceController, ChipAlignmentGUI chipGui) {
		super();
		
		this.lightSourceController = lightSourceController;
		chipAlignmentGui = chipGui;
		
	}
	

	/**
	 * Disables the LEDs while aligning and enables them again when alignment
	 * stops, is aborted or finishes.
	 * 
	 * @param o   The observable
	 * 
	 * @param arg The chip alignment status
	 */

	@Override
	public void update(Observable o, Object arg) {
		// Arguments that are not Strings, and unlisted status strings, are ignored and leave the
		// LEDs as they are.
		if (arg instanceof String) {
			String chipAlignmentStatus = (String) arg;
			if (chipAlignmentStatus.equals("aligningTrue")) {
				setDisablePogoEpiLed(true);	
			} else if (chipAlignmentStatus.equals("aligningFalse") || chipAlignmentStatus.equals("alignAborted") || chipAlignmentStatus.equals("alignFinished")) {		
				setDisablePogoEpiLed(false);
			}
		}

	}

	
	/**
	 * sets the Pogo and Epi LED disable property
	 * @param isDisabled boolean representing whether to disable or enable the Pogo and Epi LEDs (true == disable)
	 */

	private void setDisablePogoEpiLed(boolean isDisabled) {
		
		// Without an auto tab view there are no LEDs to update.
		AutoTabView autoTabView = chipAlignmentGui.getAutoTabView();
		// This early return also skips the light source controller, so it stays in its previous
		// state.
		if (autoTabView == null)
			return;
		autoTabView.disablePogoLED(isDisabled);
		autoTabView.disableEpiLED(isDisabled);
		// Only the Pogo LED is mirrored on the light source controller.
		lightSourceController.setDisablePogoLED(isDisabled);
	}
	
}
