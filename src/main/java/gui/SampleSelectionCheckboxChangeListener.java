/*
 * Reacts to one sample checkbox in one row of the compensation selection grid. When that box
 * changes, it disables or re-enables other boxes, so a checked box blocks unchecked boxes
 * elsewhere in its row and in its sample column. It then refreshes the proceed button from the
 * model.
 */
package gui;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;

import model.CompensationMatrixRowModel;
import model.CompensationParameterType;
import model.CompensationSampleSelectionModel;

public class SampleSelectionCheckboxChangeListener implements ChangeListener<Boolean> {

	private CompensationSampleSelectionModel compensationSampleSelectionModel;
	private CompensationParameterType associatedSample;
	private Button proceedButton;
	private CompensationMatrixRowModel associatedRow;

	public SampleSelectionCheckboxChangeListener(CompensationParameterType associatedSample,
			CompensationMatrixRowModel associatedRow,
			CompensationSampleSelectionModel compensationSampleSelectionModel, Button proceedButton) {
		this.associatedRow = associatedRow;
		this.associatedSample = associatedSample;
		this.compensationSampleSelectionModel = compensationSampleSelectionModel;
		this.proceedButton = proceedButton;
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		// The row update runs before the column update. Both read the current checked state of
		// every row, and that state already includes this box's new value.
		updateColumnsInThisRow(newValue);
		updateThisChannelInOtherSamples(newValue);
		// This runs on every toggle, so the button always follows the model's rule for required
		// samples.
		proceedButton.setDisable(!compensationSampleSelectionModel.hasRequiredSamplesSelected());
	}

	private void updateColumnsInThisRow(Boolean newValue) {
		for (CompensationParameterType sampleType : associatedRow.getCheckBoxMap().keySet()) {
			// Example: checking sample A in row R disables R's boxes for samples B and C only
			// where no row has B or C checked. Unchecking A re-enables those same boxes.
			if ((sampleType != associatedSample)) {
				if (sampleIsUnselected(sampleType)) {
					associatedRow.getCheckboxFor(sampleType).setDisable(newValue);
				}
			}
		}
	}

	private void updateThisChannelInOtherSamples(Boolean newValue) {
		for (CompensationMatrixRowModel row : compensationSampleSelectionModel.getRowModels()) {
			if (row != associatedRow) {
				// Other rows lose access to this sample's column only while they have nothing
				// checked. A row that already holds a selection is left alone.
				if (rowHasNoSelections(row)) {
					row.getCheckboxFor(associatedSample).setDisable(newValue);
				}
			}
		}
	}

	/**
	 * The other row is checked against the sample keys of this listener's row, so every row must
	 * have a checkbox for each of those samples.
	 */
	private boolean rowHasNoSelections(CompensationMatrixRowModel row) {
		for (CompensationParameterType sampleType : associatedRow.getCheckBoxMap().keySet()) {
			if (row.getCheckboxFor(sampleType).isSelected()) {
				return false;
			}
		}
		return true;
	}

	private boolean sampleIsUnselected(CompensationParameterType sampleType) {
		for (CompensationMatrixRowModel row : compensationSampleSelectionModel.getRowModels()) {
			if (row.getCheckboxFor(sampleType).isSelected()) {
				return false;
			}
		}
		return true;
	}

	public CompensationSampleSelectionModel getCompensationSampleSelectionModel() {
		return compensationSampleSelectionModel;
	}

	public CompensationParameterType getSampleType() {
		return associatedSample;
	}

	public Button getProceedButton() {
		return proceedButton;
	}
	public CompensationMatrixRowModel getAssociatedRow() {
		return associatedRow;
	}
}
