/*
 * Holds the settings for a compensation matrix selection dialog: whether a selection button is
 * shown, the button's label, and the matrices to list. The list is stored and returned as given.
 */
package gui;

import compensation.alg.CompensationMatrixInfo;

import java.util.List;

public class SelectCompensationMatrixDialogMetadata {
	private boolean showButton;
	private String buttonText;
	private List<CompensationMatrixInfo> compensationMatrices;

	public SelectCompensationMatrixDialogMetadata(boolean displayButton, String text, List<CompensationMatrixInfo> compensationMatrices) {
		this.showButton = displayButton;
		this.buttonText = text;
		this.compensationMatrices = compensationMatrices;
	}
	
	/**
	 * Returns the flag passed to the constructor as displayButton.
	 */
	public boolean dialogAllowsSelectionOfMatrix() {
		return showButton;
	}

	public String getButtonText() {
		return buttonText;
	}

	public List<CompensationMatrixInfo> getCompensationMatrices() {
		return compensationMatrices;
	}
}
