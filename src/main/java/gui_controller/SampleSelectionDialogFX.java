/*
 * Builds a modal window that asks for a sample name, whether it is a new or the same sample, and
 * optionally a compensation matrix. Buttons and the checkbox write their choices into fields, and
 * the caller reads them through the getters after showDialog returns. Only a name that is not
 * empty and not already used by an open FCS file closes the window through the two sample buttons.
 * Ticking the checkbox opens the matrix selection dialog, seeded with the current file's matrix. A
 * matrix is kept only if one was actually picked there.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import compensation.alg.CompensationMatrixInfo;

import gui.CompensationMatrixDialogMetaDataFactory;
import gui.HelperMethods;
import gui.NanoGUI;
import gui.NanoGUIGetter;
import gui.SelectCompensationMatrixDialogMetadata;

import java.util.List;
import java.util.stream.StreamSupport;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.data.IFCSFacade;
import model.data.NullFCSFacade;

public class SampleSelectionDialogFX {

	// Initialize dialog object
	VBox rootBox;
	Stage dialog;

	private static final long serialVersionUID = 1L;

	private static final int SCALING_FACTOR = 10;
	/**
	 * Only the three buttons write newSample and mSampleName, so a null mSampleName after the
	 * dialog closes means Cancel was pressed or the window was closed without any button.
	 */
	private boolean newSample;
	private String mSampleName;
	/**
	 * selectedMatrix and isCompensationChecked are seeded from matrixUsed and then rewritten only
	 * by the checkbox handler, which keeps them in step (unchecked means a null matrix).
	 */
	private CompensationMatrixInfo selectedMatrix;
	private boolean isCompensationChecked = false;
	private static final int VBOX_WIDTH = 400;

	/**
	 * Preselects the last list entry, so any non-empty list opens with compensation already
	 * ticked; no default file name is filled in.
	 */
	public SampleSelectionDialogFX(String title, List<CompensationMatrixInfo> compensationMatrices) {
		this(title, compensationMatrices, findLastCompatibleMatrix(compensationMatrices), null);
	}

	public SampleSelectionDialogFX(String title,
			List<CompensationMatrixInfo> compensationMatrices,
			CompensationMatrixInfo matrixUsed, String defaultFileName) {
		// Setup the root box
		rootBox = new VBox();
		rootBox.setPrefSize(VBOX_WIDTH, 70);
		// Setup the dialog
		dialog = new Stage();

		// Set the scene
		createScene();

		dialog.setTitle(title);
		dialog.setAlwaysOnTop(true);
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		// Block HMI
		dialog.initModality(Modality.APPLICATION_MODAL);

		// Set the box parameters
		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);

		HBox[] HBoxs = new HBox[2];
		for (int i = 0; i < 2; i++) {
			HBoxs[i] = new HBox();
			HBoxs[i].setSpacing(5);
			HBoxs[i].setAlignment(Pos.CENTER);
		}

		// Create the components of the dialog
		// Prompt the user for a sample name
		TextField sampleName = new TextField();
		if (defaultFileName != null)
			sampleName.setText(defaultFileName);
		Label sampleLabel = new Label("Sample Name: ");
		sampleLabel.setStyle("-fx-font-weight: bold;");
		HBoxs[0].getChildren().addAll(sampleLabel, sampleName);

		// Ask if it is a new sample
		Button newSampleBtn = new Button("New-Sample");
		// When validation fails the window stays open and neither field changes, so the user can
		// edit the name and press again.
		newSampleBtn.setOnAction(event -> {
			if (validateFileName(sampleName.getText())) {
				newSample = true;
				mSampleName = sampleName.getText();
				dialog.close();
			}
		});

		// Ask if it is an old sample
		Button sameSampleBtn = new Button("Same-Sample");
		sameSampleBtn.setOnAction(event -> {
			if (validateFileName(sampleName.getText())) {
				newSample = false;
				mSampleName = sampleName.getText();
				dialog.close();
			}
		});

		// Ask if this sample should get compensated
		CheckBox compCheck = new CheckBox("Compensation?");

		if (matrixUsed != null) {
			compCheck.setSelected(true);
			isCompensationChecked = true;
			selectedMatrix = matrixUsed;
			compCheck.setText("Matrix: " + selectedMatrix.getMatrixName());
		}

		compCheck.setOnAction(event ->
		{
			// With no matrices the tick is undone at once and an information alert explains why,
			// leaving all compensation state cleared.
			if (compensationMatrices.size() == 0) {
				compCheck.setSelected(false);
				isCompensationChecked = false;
				selectedMatrix = null;
				DisplayHelper.getInstance().showAndWaitAlertModal("This operation requires that you first create or load a compatible compensation matrix.",
						"Message", Alert.AlertType.INFORMATION, null);
				return;
			}

			if (!compCheck.isSelected()) {
				selectedMatrix = null;
				isCompensationChecked = false;
				compCheck.setText("Compensation?");
				return;
			}
			isCompensationChecked = true;
			// Clearing before the sub-dialog opens means closing it without pressing its button
			// drops any previously chosen matrix as well.
			selectedMatrix = null;

			IFCSFacade currentFCS = NanoGUIGetter.getInstance().getNanoGUI().getCurrentFCS();
			// The NULL_INSTANCE sentinel stands for no current file; passing null lets the
			// selection dialog fall back to its first entry.
			CompensationMatrixInfo info = currentFCS != NullFCSFacade.NULL_INSTANCE ? currentFCS.getMatrixUsed() : null;

			SelectCompensationMatrixDialogMetadata realTimeCompensationMetadata =
					CompensationMatrixDialogMetaDataFactory.getInstance().createBulkOrRealTimeCompensationMetadata(compensationMatrices);

			SelectCompensationMatrix_fx_controller dlg =
					WolfiDialogFactory.getInstance().buildSelectCompensationMatrix_fx_controller(info, realTimeCompensationMetadata);
			// Compensation matrix could not be instantiated
			if (dlg.failedSetup()) {
				isCompensationChecked = false;
				compCheck.setSelected(false);
				return;
			}

			dlg.showDialog();

			selectedMatrix = dlg.getSelectedMatrix();
			// getSelectedMatrix is null unless the sub-dialog's confirm button was pressed, for
			// example when it was closed from the title bar.
			if (selectedMatrix == null) {
				isCompensationChecked = false;
				compCheck.setSelected(false);
				return;
			}

			compCheck.setText("Matrix: " + selectedMatrix.getMatrixName());
		});

		Button cancelBtn = new Button("Cancel");
		// Cancel leaves the compensation fields as they were; callers tell a cancel apart by the
		// null sample name.
		cancelBtn.setOnAction(event -> {
			newSample = false;
			mSampleName = null;
			dialog.close();
		});

		newSampleBtn.setStyle("-fx-font-weight: bold;");
		sameSampleBtn.setStyle("-fx-font-weight: bold;");
		compCheck.setStyle("-fx-font-weight: bold;");
		cancelBtn.setStyle("-fx-font-weight: bold;");
		HBoxs[1].getChildren().addAll(newSampleBtn, sameSampleBtn, compCheck, cancelBtn);

		// Set a minimum width for the Dialog based upon the length of the compensation matrix name
		int matrixNameLen = 10;

		if (selectedMatrix != null)
			matrixNameLen = (selectedMatrix.getMatrixName() == null) ? 10 : selectedMatrix.getMatrixName().length();
		// The minimum width is fixed here from the initially selected matrix only. A 7-character
		// name gives 400 + 7 × 10 = 470, and no matrix gives the default 400 + 100 = 500.
		dialog.setMinWidth(VBOX_WIDTH + matrixNameLen * SCALING_FACTOR);

		// Add the components to the box
		rootBox.getChildren().addAll(HBoxs[0], HBoxs[1]);

		// Position the dialog in the center of the screen
		dialog.centerOnScreen();
	}

	/**
	 * Returns the last entry of the list, or null when it is empty; no compatibility check is made
	 * on the entry.
	 */
	private static CompensationMatrixInfo findLastCompatibleMatrix(List<CompensationMatrixInfo> compensationMatrices) {
		int i = compensationMatrices.size();
		if (i > 0) {
			return compensationMatrices.get(i - 1);
		}
		return null;
	}

	/**
	 * An empty name is rejected silently. A name equal (case-sensitive) to the file name of any
	 * FCS file from NanoGUI shows a modal notice and is rejected.
	 */
	private boolean validateFileName(String text) {
		if ("".equals(text)) return false;

		if (StreamSupport.stream(NanoGUI.getFCSFiles().spliterator(), false)
				.filter(fcs -> fcs.getFileName().equals(text))
				.findFirst().isPresent()) {
			HelperMethods.getInstance().
					JFXInformationDialogModalOnTop("Duplicate File Name Detected, Please Choose A Different Name.");
			return false;
		}
		return true;
	}

	public boolean isNewSample() {
		return newSample;
	}

	public String getSampleName() {
		return mSampleName;
	}

	public CompensationMatrixInfo getMatrixSelected() {
		return selectedMatrix;
	}

	public boolean isCompensationChecked() {
		return isCompensationChecked;
	}

	public void showDialog() {
		// runAndWait blocks the calling thread until showAndWait returns on the FX thread, so the
		// getters are read only after the window has closed.
		PlatformImpl.runAndWait(() -> dialog.showAndWait());
	}

	public void showDialog(Stage stage) {
		showDialog();
		// Raises the given stage only after the dialog has closed, since showDialog blocks until
		// then.
		stage.toFront();
	}

	public void closeDialog() {
		// runLater queues the close and returns at once, so the window may still be open when this
		// method returns.
		Platform.runLater(() -> dialog.close());
	}

	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
