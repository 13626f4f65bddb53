/*
 * Shows a modal dialog in which the six OSV peak and valley thresholds for channels A, B and C are
 * edited as whole millivolts, and returns whether new values were applied. Four models are read
 * from the hardware settings. formModel holds the last accepted edit, tempModel follows each
 * keystroke, and the original and factory-default models are baselines for enabling the Apply and
 * Revert buttons. A field is checked as it is typed, coloured red when invalid, and checked again
 * on losing focus, when it is either copied into formModel or reset from it. Apply sends formModel
 * to the hardware and saves it as the new default.
 */
package gui_controller;

import data.structure.SettingsHousing;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Modality;

import model.OSVFactoryDefaults;
import model.OSVThresholdModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog form object for updating and sending OSV thresholds.
 */
public class OSVThresholdsDialog extends Dialog<Boolean> {

	private static final Logger log = LogManager.getLogger(OSVThresholdsDialog.class);
	/**
	 * Formats the millivolt value for display; it is always given a whole number here, so no
	 * fraction digit appears.
	 */
	private final static DecimalFormat OSVDisplayFormat = new DecimalFormat("0.#");

	private static final long serialVersionUID = UUID.randomUUID().getMostSignificantBits();

	/**
	 * Accepts an optional leading minus and one or more digits; no plus sign, decimal point or
	 * spaces.
	 */
	public static final String INTEGER_FIELD_REGEX = "(\\-)?[0-9]+";

	private NanoGUI nanoGUI;
	private HardwareConnectionController hardwareConnectionController;
	private DialogPane dialogPane;

	private SettingsHousing hardwareSettings;

	/**
	 * Holds the accepted values. It is written when a field loses focus with a valid value, on
	 * Apply, and on Revert.
	 */
	private final OSVThresholdModel formModel;
	/**
	 * Baseline for deciding whether Apply has anything to send; it is never changed after
	 * construction.
	 */
	private final OSVThresholdModel originalSettingsModel;
	private final OSVThresholdModel factoryDefaultsModel;
	/**
	 * Scratch model written on each keystroke, so button state can follow unsaved typing without
	 * touching formModel.
	 */
	private final OSVThresholdModel tempModel;

	/**
	 * Set only after a successful Apply. The result converter returns it whatever button closed
	 * the dialog.
	 */
	private final AtomicBoolean valuesUpdated = new AtomicBoolean(false);

	@FXML
	TextField peakThresholdChannelA;
	@FXML
	TextField valleyThresholdChannelA;
	@FXML
	TextField peakThresholdChannelB;
	@FXML
	TextField valleyThresholdChannelB;
	@FXML
	TextField peakThresholdChannelC;
	@FXML
	TextField valleyThresholdChannelC;

	@FXML
	private ButtonType btnApply;
	@FXML
	private ButtonType btnRevert;

	public String getChannelPeakA() {
		return peakThresholdChannelA.getText();
	}

	public String getChannelValleyA() {
		return valleyThresholdChannelA.getText();
	}

	public String getChannelPeakB() {
		return peakThresholdChannelB.getText();
	}

	public String getChannelValleyB() {
		return valleyThresholdChannelB.getText();
	}

	public String getChannelPeakC() {
		return peakThresholdChannelC.getText();
	}

	public String getChannelValleyC() {
		return valleyThresholdChannelC.getText();
	}


	/**
	 * Requires the hardware connection controller to hold settings already, since all four models
	 * are built from them.
	 */
	public OSVThresholdsDialog(NanoGUI nanoGUI) {
		try {
			this.nanoGUI = nanoGUI;
			this.hardwareConnectionController = nanoGUI.getHardwareConnectionController();
			this.hardwareSettings = nanoGUI.getHardwareConnectionController().getSettings();

			// Setup the module model
			formModel = hardwareSettings.createOSVModelFromCurrentDefaults();
			originalSettingsModel = hardwareSettings.createOSVModelFromCurrentDefaults();
			factoryDefaultsModel = hardwareSettings.createOSVModelFromFactoryDefaults();
			tempModel = hardwareSettings.createOSVModelFromCurrentDefaults();

			// This changes a static format on OSVThresholdModel, so it applies to every user of
			// that format, not only this dialog.
			OSVThresholdModel.OSVDecimalFormat.setMaximumFractionDigits(4);

			FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/OSVThresholdsDialog.fxml"));
			// The controller must be set before load so the @FXML fields and button types are
			// injected into this object.
			loader.setController(this);
			dialogPane = loader.load();

			Button applyButton = (Button) getButtonNode(btnApply);
			// The filter does not consume the event, so the button's own dialog action still runs
			// after applySettings.
			applyButton.addEventFilter(ActionEvent.ANY, event -> applySettings(event));
			applyButton.setTooltip(new Tooltip("Save new OSV defaults and send them to the hardware"));

			Button revertButton = (Button) getButtonNode(btnRevert);
			// Consuming the event keeps the dialog open after a revert, so the user can review the
			// factory values before applying.
			revertButton.addEventFilter(ActionEvent.ACTION, event -> {
				revertSettings(event);
				event.consume();
			});
			revertButton.setTooltip(new Tooltip("Update the form values with factory defaults"));

			initModality(Modality.APPLICATION_MODAL);
			setResizable(true);
			setTitle("OSV Thresholds");
			setDialogPane(dialogPane);
			setResultConverter(buttonType -> valuesUpdated.get());

			// Fields are filled before the listeners are attached, so this first fill does not run
			// the checks or write tempModel.
			updateFieldsFromModel(formModel);

			addValueChecker(peakThresholdChannelA, true);
			addValueChecker(valleyThresholdChannelA, false);

			addValueChecker(peakThresholdChannelB, true);
			addValueChecker(valleyThresholdChannelB, false);

			addValueChecker(peakThresholdChannelC, true);
			addValueChecker(valleyThresholdChannelC, false);

			// Focus is requested later on the FX thread so it lands after the dialog has been
			// shown.
			setOnShowing(dialogEvent -> Platform.runLater(peakThresholdChannelA::requestFocus));

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private Node getButtonNode(ButtonType buttonType) {
		return dialogPane.lookupButton(buttonType);
	}

	/**
	 * Adds the focus-loss check for one field; positive is true for peak fields (value must be
	 * above 0) and false for valley fields (0 or below). For example "0" is rejected for a peak
	 * but accepted for a valley.
	 */
	private void addValueChecker(TextField thresholdTextField, boolean positive) {
		thresholdTextField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (!newValue) {
				boolean isValid = false;
				String currentText = thresholdTextField.getText();
				if (currentText.matches(INTEGER_FIELD_REGEX)) {
					int intValue = Integer.parseInt(currentText);
					isValid = positive ? intValue > 0 : intValue <= 0;
				}

				if (isValid) {
					updateModelFromFields(formModel);
					setButtonEnablement(formModel, isValid);
				} else {
					HelperMethods.getInstance().JFXInformationDialogModal("Invalid value \nRestoring the prior value");
					// Resets all six fields from formModel, not just this one, which also fires
					// their text listeners and updates tempModel.
					updateFieldsFromModel(formModel);
				}
			}
		});

		addTextPropertyListener(thresholdTextField, positive);

	}

	/**
	 * Runs on every text change. An invalid value leaves tempModel as it was but still colours the
	 * field red and disables Apply.
	 */
	private void addTextPropertyListener(TextField textField, boolean positive) {
		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			boolean valid = false;
			if (newValue.matches(INTEGER_FIELD_REGEX)) {
				int value = Integer.parseInt(newValue);
				valid = positive ? value > 0 : value <= 0;

				updateModelFromFields(tempModel);

			}

			String color = !valid ? "red" : "black";
			textField.setStyle("-fx-text-inner-color:" + color + ";");

			setButtonEnablement(tempModel, valid);

		});

	}

	/**
	 * Runs later on the FX thread. Apply is disabled when the given model equals the original
	 * values or the input is invalid. Revert is disabled when either the original values or the
	 * given model already equal the factory defaults.
	 */
	private void setButtonEnablement(OSVThresholdModel model, boolean valid) {
		Platform.runLater(() -> {
			boolean currentMatchesOriginal = originalSettingsModel.equals(model);
			getButtonNode(btnApply).setDisable(currentMatchesOriginal || !valid);

			// Enable revert button only if neither the original settings nor
			// the current form values match the factory default settings
			boolean originalMatchesDefaults = originalSettingsModel.equals(factoryDefaultsModel);
			boolean currentMatchesDefaults = model.equals(factoryDefaultsModel);
			getButtonNode(btnRevert).setDisable(originalMatchesDefaults || currentMatchesDefaults);
		});
	}

	/**
	 * Also resets button state as if the values were valid; any failure is logged and reported,
	 * and leaves the fields partly filled.
	 */
	private void updateFieldsFromModel(OSVThresholdModel model) {
		try {
			peakThresholdChannelA.setText(toMilliVolts(model.getOsvThresholdPeakA()));
			valleyThresholdChannelA.setText(toMilliVolts(model.getOsvThresholdValleyA()));
			peakThresholdChannelB.setText(toMilliVolts(model.getOsvThresholdPeakB()));
			valleyThresholdChannelB.setText(toMilliVolts(model.getOsvThresholdValleyB()));
			peakThresholdChannelC.setText(toMilliVolts(model.getOsvThresholdPeakC()));
			valleyThresholdChannelC.setText(toMilliVolts(model.getOsvThresholdValleyC()));
			setButtonEnablement(model, true);

		} catch (Exception e) {
			log.error("Unable to load OSV Settings.", e);
			nanoGUI.showErrorDialog("Unable to load OSV Settings");
		}
	}

	@FXML
	public void applySettings(ActionEvent event) {
		log.info("Sending OSV Thresholds to the instrument...");

		try {
			// Reads the fields again, so the last typed value counts even if its field never lost
			// focus.
			updateModelFromFields(formModel);

			// The hardware is updated before the defaults are saved; if either step throws,
			// valuesUpdated stays false.
			hardwareConnectionController.updateOSVSettings(formModel);

			hardwareSettings.saveOSVThresholdDefaults(formModel);
			valuesUpdated.set(true);
			// todo: If saving to the hardware or disk failed, need to display
			// error and not close this dialog
		} catch (Exception e) {
			log.error("Unable to apply/save OSV Settings. ");
			nanoGUI.showErrorDialog("Unable to apply OSV Settings. Invalid OSV value(s)");
		}
	}

	/**
	 * Parses all six fields, so it expects each to hold an integer in millivolts.
	 */
	private void updateModelFromFields(OSVThresholdModel model) {
		model.setOsvThresholdPeakA(toVolts(getChannelPeakA()));

		model.setOsvThresholdPeakB(toVolts(getChannelPeakB()));
		model.setOsvThresholdPeakC(toVolts(getChannelPeakC()));
		model.setOsvThresholdValleyA(toVolts(getChannelValleyA()));
		model.setOsvThresholdValleyB(toVolts(getChannelValleyB()));
		model.setOsvThresholdValleyC(toVolts(getChannelValleyC()));

	}

	private String toMilliVolts(float value) {
		// Truncates toward zero: 0.2506 V gives 250.6, then 250, shown as "250"; -0.15 V gives
		// "-150".
		return OSVDisplayFormat.format((int) (value * 1000));
	}

	private float toVolts(String value) {
		// Reverses toMilliVolts: "-150" becomes -0.15f.
		return Integer.parseInt(value) / 1000.0f;
	}

	@FXML
	public void revertSettings(ActionEvent event) {
		int revertChoice = HelperMethods.JFXTwoOptionSelect("Confirm",
				"Are you sure you want to revert OSV thresholds to the factory defaults?",
				"Continue with Revert?", "Yes", "Cancel");
		// 0 is treated as the "Yes" choice; any other result leaves the form untouched.
		if (revertChoice == 0) {

			log.info("Updating OSV Values in the form to factory defaults...");

			OSVFactoryDefaults osvFactoryDefaults = hardwareSettings.getOSVFactoryDefaults();

			// Only the form model changes here; nothing reaches the hardware or the saved defaults
			// until Apply.
			formModel.setOsvThresholdPeakA(osvFactoryDefaults.getFactoryOsvPeakA());
			formModel.setOsvThresholdPeakB(osvFactoryDefaults.getFactoryOsvPeakB());
			formModel.setOsvThresholdPeakC(osvFactoryDefaults.getFactoryOsvPeakC());
			formModel.setOsvThresholdValleyA(osvFactoryDefaults.getFactoryOsvValleyA());
			formModel.setOsvThresholdValleyB(osvFactoryDefaults.getFactoryOsvValleyB());
			formModel.setOsvThresholdValleyC(osvFactoryDefaults.getFactoryOsvValleyC());

			updateFieldsFromModel(formModel);
		} else {
			log.info("Reverting OSV Thresholds to factory defaults canceled");
		}
	}

}
