package gui_controller;

import java.util.Observable;
import java.util.Observer;

import javafx.scene.control.Button;

/**
 * Observer which is used to check whether chip alignment and priming have
 * finished successfully. Once both have, the button is enabled.
 * 
 */
public class SuccessfulAlignmentAndPrimingObserver implements Observer {
	private Button button;
	private boolean primingFinished = false;
	private boolean chipAlignmentFinished = false;
	
	public SuccessfulAlignmentAndPrimingObserver(Button button) {
		this.button = button;
	}
	
	public void setPrimingFinished(boolean b) {
		primingFinished = b;
		checkButtonStatus();
	}
	
	@Override
	public void update(Observable chipAlignment, Object chipAligmentStatus) {
		// Only the String "alignFinished" counts. Other arguments are ignored, and nothing here
		// resets chipAlignmentFinished.
		if (!(chipAligmentStatus instanceof String))
			return;
		String status = (String) chipAligmentStatus;
		if (!status.equals("alignFinished"))
			return;
		chipAlignmentFinished = true;
		checkButtonStatus();
	}
	
	/**
	 * sets the button to enabled if chip alignment and priming have
	 * been finished successfully.
	 */
	private void checkButtonStatus() {
		// This only ever enables the button, so setPrimingFinished(false) after enabling does not
		// disable it again.
		if (chipAlignmentFinished && primingFinished) {
			button.setDisable(false);
		}
	}
	
}
