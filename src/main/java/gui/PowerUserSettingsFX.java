/*
 * Shows one reusable JavaFX window of advanced instrument settings. It is filled from a
 * SettingsHousing, CalibrationOptions and CustomerModuleSettings, plus static holders such as
 * NanoGUIModel, ChipAlignmentModel, LaserBurnInMonitor and the ADC count processor parameters.
 * getInstance builds the window once and afterwards only calls update, which throws away every
 * control and builds all rows again from the values passed in. Edits stay in the controls until
 * Apply copies them into the hardware controller's settings housing, pushes that housing back, and
 * writes the rest into static holders and the passed-in calibration and customer settings.
 * Separate buttons set pump rates, export the selected FCS data as CSV, and bypass the offset
 * calculation.
 */
package gui;

import algorithms.IADCCountProcessor;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import data.structure.CalibrationOptions;
import data.structure.CustomerModuleSettings;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;

import dialogs.Dialogs;

import enums.CartridgeMaterialType;
import enums.WaveLength;

import graphing.ModifiedPoint;

import gui_controller.AdvancedSettingsController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import model.CartridgeTrackingInformationModel;
import model.chipAlignment.ChipAlignmentModel;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.UdiLabel;

import utilities.UtilityMethods;

import view.chipAlignment.ChipAlignmentGUI;

import web.WebBaseURL;

/**
 * Satisfies ISettingsDialog through getDialog; the window's state lives in one shared instance and
 * in the controls that update rebuilds.
 */
public class PowerUserSettingsFX implements ISettingsDialog {

	/**
	 * Inline CSS for the hold-time tooltip, giving black text on a yellow background.
	 */
	private static final String YELLOW_BACKGROUND_BLACK_FONT = "-fx-background-color: #FFFF00; -fx-text-fill: black; ";
	// chip mic offset
	private static final float MICRON_OFFSET = 1000;
	// defaults for pumps

	private static final Logger log = LogManager.getLogger(PowerUserSettingsFX.class);
	/**
	 * Pump defaults are strings because they go straight into the rate fields. A field also falls
	 * back to them when its text cannot be parsed on losing focus.
	 */
	private static final String SAMPLE_DEFAULT = "24";
	private static final String SHEATH_DEFAULT = "160";
	/**
	 * Shown instead of the housing gain only on the first build, and only when the housing holds
	 * exactly BSC_GAIN_VALUE_DEFAULT; see the check in update.
	 */
	private static final float BSC_GAIN_VALUE_JOE = 0.24f;
	private static final float BSC_GAIN_VALUE_DEFAULT = 0.28f;
	/**
	 * Apply parses the first three characters of the laser 2 button text as an integer wavelength,
	 * so each label must start with exactly three digits; "561nm" yields 561.
	 */
	private static final String MENU_TEXT_405 = "405nm";
	private static final String MENU_TEXT_561 = "561nm";
	private static final String MENU_TEXT_637 = "637nm";
	/**
	 * Rows pre-allocated in update. The code below fills 31 of them, leaving the last one empty
	 * and without spacing. A new row would land in that spare slot, and a second new row would run
	 * past the end of the array.
	 */
	private static final int NUM_LINE_ITEMS = 32;
	/**
	 * Only this many leading rows get a 5 px top padding; later rows get left padding only.
	 */
	private static final int NUM_RADIO_BTN_LINES = 6;
	/**
	 * Public and mutable. It starts at 2^5.678, about 51.2, and seeds the time scale spinner.
	 * Apply overwrites it with the spinner value unless that value is zero.
	 */
	public static double TIME_SCALE_FACTOR = Math.pow(2.0, (5678 / 1000.0)); // 2^(scale/1000)
	/**
	 * Static, so it survives rebuilds. While it is still 0, an update can swap the default housing
	 * gain for BSC_GAIN_VALUE_JOE. Once it holds a nonzero value, every later build takes the
	 * housing gain as it is.
	 */
	private static float bscGainValue = 0;
	/**
	 * Created lazily by the synchronized getInstance and never reset here, so its Stage and Scene
	 * last as long as the class.
	 */
	private static PowerUserSettingsFX instance = null;
	/**
	 * Bold style applied to most labels, radio buttons and buttons in the form.
	 */
	private final String setFontBold = "-fx-font-weight: bold;";
	/**
	 * The Scene made in createScene wraps this box. update clears and refills its children instead
	 * of replacing it, so the Scene keeps showing the same node.
	 */
	VBox rootBox = new VBox();
	Stage dialog;
	private ChipAlignmentModel mModel;

	/**
	 * Order matters here. The Stage must exist before createScene attaches the Scene, and update
	 * then fills rootBox, which the Scene already holds.
	 */
	private PowerUserSettingsFX(SettingsHousing current, CalibrationOptions calibrationOptions,
			CustomerModuleSettings customerSettings) {
		// The preferred width also drives the one-third column bindings set on every row.
		rootBox.setPrefSize(650, 654);
		dialog = new Stage();
		createScene();
		update(current, calibrationOptions, customerSettings);
	}

	/**
	 * Synchronized so two concurrent first calls cannot build two windows. On later calls the
	 * arguments still count: update rebuilds every control from them, and any edits not yet
	 * applied are discarded.
	 */
	public synchronized static PowerUserSettingsFX getInstance(SettingsHousing current,
			CalibrationOptions calibrationOptions, CustomerModuleSettings customerSettings) {
		if (instance == null) {
			instance = new PowerUserSettingsFX(current, calibrationOptions, customerSettings);
		} else {
			instance.update(current, calibrationOptions, customerSettings);
		}
		return instance;
	}

	/**
	 * Rebuilds the whole form. Each call clears rootBox, makes 32 fresh rows, fills them in order,
	 * appends them all and adds the pump box last. The Apply, Ok, export and bypass handlers are
	 * lambdas that capture these controls and this call's three arguments. They therefore write
	 * into the objects passed to the latest update. Controls only read their starting values here;
	 * nothing is stored until a button is pressed.
	 */
	public void update(SettingsHousing current, CalibrationOptions calibrationOptions,
			CustomerModuleSettings customerSettings) {
		NanoGUI gui = NanoGUI.returnGUI();
		// Dropping the old children is what makes a rebuild possible; without it each update would
		// stack another full set of rows under the previous one.
		rootBox.getChildren().clear();
		// Running row number. Each row takes HBoxs[index++], so rows appear on screen in the order
		// they are built below.
		int index = 0;
		dialog.setAlwaysOnTop(false);
		dialog.setTitle("Power User Settings");
		dialog.getIcons().add(new Image("images/Icon.png"));
		// create horizontal boxes
		HBox[] HBoxs = new HBox[NUM_LINE_ITEMS];
		// The last row gets only centring, no spacing or padding, and no controls are placed in it
		// below.
		for (int i = 0; i < HBoxs.length; i++) {
			HBoxs[i] = new HBox();
			if (i != NUM_LINE_ITEMS - 1) {
				HBoxs[i].setSpacing(10);
				if (i < NUM_RADIO_BTN_LINES) {
					HBoxs[i].setPadding(new Insets(5, 0, 0, 5));
				} else {
					HBoxs[i].setPadding(new Insets(0, 0, 0, 5));
				}
			}
			HBoxs[i].setAlignment(Pos.CENTER);
		}
		// internal mode
		final Label internalModeLabel = new Label("Internal Mode");
		final RadioButton internalModeButtonYes = new RadioButton("Yes");
		final RadioButton internalModeButtonNo = new RadioButton("No");
		final ToggleGroup internalModeGroup = new ToggleGroup();
		internalModeButtonYes.setToggleGroup(internalModeGroup);
		internalModeButtonNo.setToggleGroup(internalModeGroup);
		// Each pair shares a ToggleGroup so at most one of its two buttons is selected. The
		// starting selection mirrors the current flag.
		internalModeButtonYes.setSelected(NanoGUIModel.isInternalVersion());
		internalModeButtonNo.setSelected(!NanoGUIModel.isInternalVersion());
		HBoxs[index++].getChildren().addAll(internalModeLabel, internalModeButtonYes, internalModeButtonNo);
		// Each control in a row is bound to a third of the root width, so the three columns widen
		// and narrow with the window.
		internalModeLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		internalModeButtonYes.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		internalModeButtonNo.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		internalModeLabel.setStyle(setFontBold);
		internalModeButtonYes.setStyle(setFontBold);
		internalModeButtonNo.setStyle(setFontBold);

		// analysis alignment move
		final Label autoLabel = new Label("Disable Analysis Alignment Move");
		final RadioButton autoYes = new RadioButton("Yes");
		final RadioButton autoNo = new RadioButton("No");
		final ToggleGroup autoButtonGroup = new ToggleGroup();
		autoYes.setToggleGroup(autoButtonGroup);
		autoNo.setToggleGroup(autoButtonGroup);
		// Yes reflects getAlignmentModeEnabled, and Apply stores autoYes back through
		// setAlignmentMode.
		autoYes.setSelected(customerSettings.getAlignmentModeEnabled());
		autoNo.setSelected(!customerSettings.getAlignmentModeEnabled());
		HBoxs[index++].getChildren().addAll(autoLabel, autoYes, autoNo);
		autoLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		autoYes.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		autoNo.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		autoLabel.setStyle(setFontBold);
		autoYes.setStyle(setFontBold);
		autoNo.setStyle(setFontBold);

		// calibration graphs check box
		final Label graphLabel = new Label("Calibration Graphs?");
		final RadioButton graphYes = new RadioButton("Yes");
		final RadioButton graphNo = new RadioButton("No");
		final ToggleGroup graphButtonGroup = new ToggleGroup();
		graphYes.setToggleGroup(graphButtonGroup);
		graphNo.setToggleGroup(graphButtonGroup);
		graphYes.setSelected(customerSettings.getCalibrationGraphsEnabled());
		graphNo.setSelected(!customerSettings.getCalibrationGraphsEnabled());
		HBoxs[index++].getChildren().addAll(graphLabel, graphYes, graphNo);
		graphLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		graphYes.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		graphNo.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		graphLabel.setStyle(setFontBold);
		graphYes.setStyle(setFontBold);
		graphNo.setStyle(setFontBold);
		
		// calibration B graphs check box
		final Label graphB = new Label("Include B Channel Graphs?");
		final RadioButton graphBYes = new RadioButton("Yes");
		final RadioButton graphBNo = new RadioButton("No");
		final ToggleGroup graphBButtonGroup = new ToggleGroup();
		graphBYes.setToggleGroup(graphBButtonGroup);
		graphBNo.setToggleGroup(graphBButtonGroup);
		// The mapping is inverted. Yes means the B channel is not hidden, and Apply stores
		// graphBNo as the hide flag.
		graphBYes.setSelected(!calibrationOptions.getHideBChannel());
		graphBNo.setSelected(calibrationOptions.getHideBChannel());
		HBoxs[index++].getChildren().addAll(graphB, graphBYes, graphBNo);
		graphB.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		graphBYes.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		graphBNo.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		graphB.setStyle(setFontBold);
		graphBYes.setStyle(setFontBold);
		graphBNo.setStyle(setFontBold);

		// automatic pinch solenoid
		final Label solenoidLabel = new Label("Auto Pinch Solenoid?");
		final RadioButton solenoidYesBtn = new RadioButton("Yes");
		final RadioButton solenoidNoBtn = new RadioButton("No");
		final ToggleGroup solenoidButtonGroup = new ToggleGroup();
		solenoidYesBtn.setToggleGroup(solenoidButtonGroup);
		solenoidNoBtn.setToggleGroup(solenoidButtonGroup);
		// These starting states come from the housing passed to update. Apply writes them into the
		// housing fetched from the hardware controller.
		solenoidYesBtn.setSelected(current.isAutoPinchSolenoidEnabled());
		solenoidNoBtn.setSelected(!current.isAutoPinchSolenoidEnabled());
		HBoxs[index++].getChildren().addAll(solenoidLabel, solenoidYesBtn, solenoidNoBtn);
		solenoidLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		solenoidYesBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		solenoidNoBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		solenoidLabel.setStyle(setFontBold);
		solenoidYesBtn.setStyle(setFontBold);
		solenoidNoBtn.setStyle(setFontBold);

		// Auto extend priming time
		final Label primingTimeLabel = new Label("Extend Priming time?");
		final RadioButton extendPrimingYesBtn = new RadioButton("Yes");
		final RadioButton extendPrimingNoBtn = new RadioButton("No");
		final ToggleGroup extendPrimingButtonGroup = new ToggleGroup();
		extendPrimingYesBtn.setToggleGroup(extendPrimingButtonGroup);
		extendPrimingNoBtn.setToggleGroup(extendPrimingButtonGroup);
		extendPrimingYesBtn.setSelected(current.isExtendedPrimingEnabled());
		extendPrimingNoBtn.setSelected(!current.isExtendedPrimingEnabled());
		HBoxs[index++].getChildren().addAll(primingTimeLabel, extendPrimingYesBtn, extendPrimingNoBtn);
		primingTimeLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		extendPrimingYesBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		extendPrimingNoBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		primingTimeLabel.setStyle(setFontBold);
		extendPrimingYesBtn.setStyle(setFontBold);
		extendPrimingNoBtn.setStyle(setFontBold);
		
		// homing disable
		final Label homingLabel = new Label("Homing");
		// The selection for this pair is set further down, after the motor limit row.
		final RadioButton homingYesBtn = new RadioButton("Enabled");
		final RadioButton homingNoBtn = new RadioButton("Disabled");
		final ToggleGroup homingButtonGroup = new ToggleGroup();
		homingYesBtn.setToggleGroup(homingButtonGroup);
		homingNoBtn.setToggleGroup(homingButtonGroup);
		HBoxs[index++].getChildren().addAll(homingLabel, homingYesBtn, homingNoBtn);
		homingLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		homingYesBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		homingNoBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		homingLabel.setStyle(setFontBold);
		homingYesBtn.setStyle(setFontBold);
		homingNoBtn.setStyle(setFontBold);
		
		// OSV check on start up // gui.osvCheckEnabled
		final Label osvCheckLabel = new Label("OSV System Check: ");
		final RadioButton osvCheckOn = new RadioButton("Enable");
		final RadioButton osvCheckOff = new RadioButton("Disable");
		final ToggleGroup osvCheckGroup = new ToggleGroup();
		osvCheckOn.setToggleGroup(osvCheckGroup);
		osvCheckOff.setToggleGroup(osvCheckGroup);
		// Read from and later written to the public osvCheckEnabled field on the NanoGUI instance.
		osvCheckOn.setSelected(gui.osvCheckEnabled);
		osvCheckOff.setSelected(!gui.osvCheckEnabled);
		HBoxs[index++].getChildren().addAll(osvCheckLabel, osvCheckOn, osvCheckOff);
		osvCheckLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		osvCheckOn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		osvCheckOff.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		osvCheckLabel.setStyle(setFontBold);
		osvCheckOn.setStyle(setFontBold);
		osvCheckOff.setStyle(setFontBold);
		
		//PZTToneEnabled
		final Label pztCheckLabel = new Label("PZT Tone During Priming: ");
		final RadioButton pztCheckOn = new RadioButton("Enable");
		final RadioButton pztCheckOff = new RadioButton("Disable");
		final ToggleGroup pztCheckGroup = new ToggleGroup();
		pztCheckOn.setToggleGroup(pztCheckGroup);
		pztCheckOff.setToggleGroup(pztCheckGroup);
		// The starting state comes from the static NanoGUI.mPZTToneEnabled flag.
		pztCheckOn.setSelected(NanoGUI.mPZTToneEnabled);
		pztCheckOff.setSelected(!NanoGUI.mPZTToneEnabled);
		HBoxs[index++].getChildren().addAll(pztCheckLabel, pztCheckOn, pztCheckOff);
		pztCheckLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		pztCheckOn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		pztCheckOff.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		pztCheckLabel.setStyle(setFontBold);
		pztCheckOn.setStyle(setFontBold);
		pztCheckOff.setStyle(setFontBold);
		
		// enable motor limits
		final Label enableMotorLabel = new Label("Motor Limits: ");
		final RadioButton enableMotorOn = new RadioButton("Enabled");
		final RadioButton enableMotorOff = new RadioButton("Disabled");
		final ToggleGroup enableMotorGroup = new ToggleGroup();
		enableMotorOn.setToggleGroup(enableMotorGroup);
		enableMotorOff.setToggleGroup(enableMotorGroup);
		enableMotorOn.setSelected(ChipAlignmentModel.isMotorLimitsEnabled());
		enableMotorOff.setSelected(!ChipAlignmentModel.isMotorLimitsEnabled());
		HBoxs[index++].getChildren().addAll(enableMotorLabel, enableMotorOn, enableMotorOff);
		enableMotorLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		enableMotorOn.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		enableMotorOff.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		enableMotorLabel.setStyle(setFontBold);
		enableMotorOn.setStyle(setFontBold);
		enableMotorOff.setStyle(setFontBold);
		
		// enable homing operations
		homingYesBtn.setSelected(ChipAlignmentModel.isEnabledAllHomingOperations());
		homingNoBtn.setSelected(!ChipAlignmentModel.isEnabledAllHomingOperations());

		// One converter, showing at most three decimals, is shared by most double spinners. The
		// hold-time spinners use UtilityMethods.DoubleStringConverter instead. The EPI, laser burn
		// amount and JERRY_OFFSET spinners keep their factory's default converter.
		FormattedDoubleStringConverter doubleStringConverter = new FormattedDoubleStringConverter(
				new DecimalFormat("###.###"));
		// get time scale factor
		final Label timeScaleFactorLabel = new Label("Time Scale Factor: ");
		final Spinner<Double> timeScaleSpinner = new Spinner<>();


		// Range 0 to 512 in steps of 1, starting from the static TIME_SCALE_FACTOR.
		// DoubleSpinnerValueFactory clamps a value outside the range to the nearest bound.
		SpinnerValueFactory<Double> timeScaleSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
				0.0, 512.0, TIME_SCALE_FACTOR, 1.0);
		timeScaleSpinnervalueFactory.setConverter(doubleStringConverter);
		timeScaleSpinner.setValueFactory(timeScaleSpinnervalueFactory);
		timeScaleSpinner.setEditable(true);
		// Losing focus triggers a zero-step increment, which makes the spinner commit the text
		// typed in its editor. Without it, a value typed but not confirmed with Enter would not
		// reach getValue when Apply runs. Every editable spinner below uses the same pattern.
		timeScaleSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				timeScaleSpinner.increment(0);
		});
		// An empty label fills the third column so the row keeps three equal columns.
		final Label backlabel1 = new Label("");

		HBoxs[index++].getChildren().addAll(timeScaleFactorLabel, timeScaleSpinner, backlabel1);
		timeScaleFactorLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		timeScaleSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel1.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		timeScaleFactorLabel.setStyle(setFontBold);

		final Label dcOffsetFSCCalculationLabel = new Label("DC Offset FSC: ");
		final Spinner<Double> dcOffsetFSCSpinner = new Spinner<>();
		SpinnerValueFactory<Double> dcOffsetFSCSpinnervalueFactory = null;
		// Each DC offset factory starts from the current static ADC processor parameter and allows
		// 0 to 20000 in steps of 1. Apply writes the spinner values back to those same fields.
		if (!NanoGUI.mWolfConfig.isGen2Config()) {
			dcOffsetFSCSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 20000.0,
					IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC, 1.0);
		} else {
			dcOffsetFSCSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 20000.0,
					IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC, 1.0);
		}
		dcOffsetFSCSpinnervalueFactory.setConverter(doubleStringConverter);
		dcOffsetFSCSpinner.setValueFactory(dcOffsetFSCSpinnervalueFactory);
		dcOffsetFSCSpinner.setEditable(true);
		dcOffsetFSCSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				dcOffsetFSCSpinner.increment(0);
		});
		final Label backlabel2 = new Label("");

		HBoxs[index++].getChildren().addAll(dcOffsetFSCCalculationLabel, dcOffsetFSCSpinner, backlabel2);
		dcOffsetFSCCalculationLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		dcOffsetFSCSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel2.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		dcOffsetFSCCalculationLabel.setStyle(setFontBold);

		final Label dcOffsetOtherCalculationLabel = new Label("DC Offset PMTS: ");
		final Spinner<Double> dcOffsetOtherSpinner = new Spinner<>();
		// Registers the spinner with the UI activity log under its label text.
		UIActivityLogUtil.addPropertyListenerForUIActivityLog(dcOffsetOtherSpinner, dcOffsetOtherCalculationLabel.getText());
		SpinnerValueFactory<Double> dcOffsetOtherSpinnervalueFactory = null;
		if (!NanoGUI.mWolfConfig.isGen2Config()) {
			dcOffsetOtherSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 20000.0,
					IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS, 1.0);
		} else {
			dcOffsetOtherSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 20000.0,
					IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS, 1.0);
		}
		dcOffsetOtherSpinnervalueFactory.setConverter(doubleStringConverter);
		dcOffsetOtherSpinner.setValueFactory(dcOffsetOtherSpinnervalueFactory);
		dcOffsetOtherSpinner.setEditable(true);
		dcOffsetOtherSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				dcOffsetOtherSpinner.increment(0);
		});
		final Label backlabel3 = new Label("");

		HBoxs[index++].getChildren().addAll(dcOffsetOtherCalculationLabel, dcOffsetOtherSpinner, backlabel3);
		dcOffsetOtherCalculationLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		dcOffsetOtherSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel3.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		dcOffsetOtherCalculationLabel.setStyle(setFontBold);

		// get bsc gain
		final Label bscGain = new Label("Bsc Gain");
		final Spinner<Double> bscGainSpinner = new Spinner<>();

		// On the first build bscGainValue is 0, so a housing gain of exactly 0.28f is shown as
		// 0.24 instead. Any other housing gain is shown unchanged, as is every gain on later
		// builds once bscGainValue is nonzero. The test is exact float equality.
		if (bscGainValue == 0 && current.getBackScatterGain() == BSC_GAIN_VALUE_DEFAULT) {
			bscGainValue = BSC_GAIN_VALUE_JOE;
		} else {
			bscGainValue = current.getBackScatterGain();
		}

		// Gain range is 0 to 1.2 in steps of 0.01. Apply sends the value to the housing and,
		// scaled by 1000, to the advanced settings voltage.
		SpinnerValueFactory<Double> bscGainSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0,
				1.2, bscGainValue, .01);
		bscGainSpinnervalueFactory.setConverter(doubleStringConverter);
		bscGainSpinner.setValueFactory(bscGainSpinnervalueFactory);
		bscGainSpinner.setEditable(true);
		bscGainSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				bscGainSpinner.increment(0);
		});
		final Label backlabel4 = new Label("");

		HBoxs[index++].getChildren().addAll(bscGain, bscGainSpinner, backlabel4);
		bscGain.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		bscGainSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel4.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		bscGain.setStyle(setFontBold);

		// Accepts up to five digits, optionally followed by a point and at most one decimal digit:
		// "12345.6" passes, "1.25" does not. Empty text also matches, so the field can be cleared
		// while typing. A change that breaks the pattern is rejected by returning null, leaving
		// the text as it was.
		Pattern aSortPattern = Pattern.compile("\\d{0,5}|\\d{0,5}\\.\\d{0,1}");
		TextFormatter aSortFormatter = new TextFormatter((UnaryOperator<TextFormatter.Change>) (change -> {
			return aSortPattern.matcher(change.getControlNewText()).matches() ? change : null;
		}));

		final Label sortDelayA = new Label("Delay A:");
		// The starting text is String.valueOf the float delay, so 20.0f shows as "20.0", which
		// fits the pattern.
		final TextField aSortTextField = new TextField(String.valueOf(current.getSortingDelayA()));
		// On focus loss the delay is clamped to 5 through 10000. "3.5" becomes "5" and "20000"
		// becomes "10000". Text that does not parse, such as "" or ".", falls back to "5".
		aSortTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				try {
					double newVal = Double.parseDouble(aSortTextField.getText());
					if (newVal < 5) {
						aSortTextField.setText("5");
					} else if (newVal > 10000) {
						aSortTextField.setText("10000");
					}
				} catch (NumberFormatException e) {
					aSortTextField.setText("5");
				}
			}
		});
		aSortTextField.setTextFormatter(aSortFormatter);

		final Label backlabel5 = new Label(" µs");
		backlabel5.setStyle(setFontBold);
		HBoxs[index++].getChildren().addAll(sortDelayA, aSortTextField, backlabel5);
		sortDelayA.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		aSortTextField.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel5.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		sortDelayA.setStyle(setFontBold);

		Pattern cSortPattern = Pattern.compile("\\d{0,5}|\\d{0,5}\\.\\d{0,1}");
		// A TextFormatter can serve only one control, so delay C needs its own instance. Its
		// pattern and focus clamping match delay A.
		TextFormatter cSortFormatter = new TextFormatter((UnaryOperator<TextFormatter.Change>) (change -> {
			return cSortPattern.matcher(change.getControlNewText()).matches() ? change : null;
		}));

		final Label sortDelayC = new Label("Delay C:");
		final TextField cSortTextField = new TextField(String.valueOf(current.getSortingDelayC()));
		cSortTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				try {
					double newVal = Double.parseDouble(cSortTextField.getText());
					if (newVal < 5) {
						cSortTextField.setText("5");
					} else if (newVal > 10000) {
						cSortTextField.setText("10000");
					}
				} catch (NumberFormatException e) {
					cSortTextField.setText("5");
				}
			}
		});
		cSortTextField.setTextFormatter(cSortFormatter);
		final Label backlabel6 = new Label(" µs");
		backlabel6.setStyle(setFontBold);

		HBoxs[index++].getChildren().addAll(sortDelayC, cSortTextField, backlabel6);
		sortDelayC.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		cSortTextField.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel6.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		sortDelayC.setStyle(setFontBold);

		// PZT first slope
		final Label firstSlopeLabel = new Label("First Slope");
		final Spinner<Double> firstSlopeSpinner = new Spinner<>();
		// Slope range is 0.0317033 to 3.7 in steps of 0.01. A housing value outside it is clamped
		// to the nearest bound by the factory.
		SpinnerValueFactory<Double> firstSlopeSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
				0.0317033, 3.7, current.getPZTFirstSlope(), .01);
		firstSlopeSpinnervalueFactory.setConverter(doubleStringConverter);
		firstSlopeSpinner.setValueFactory(firstSlopeSpinnervalueFactory);
		firstSlopeSpinner.setEditable(true);
		firstSlopeSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				firstSlopeSpinner.increment(0);
		});
		final Label backlabel7 = new Label("");

		HBoxs[index++].getChildren().addAll(firstSlopeLabel, firstSlopeSpinner, backlabel7);
		firstSlopeLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		firstSlopeSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel7.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		firstSlopeLabel.setStyle(setFontBold);

		final Label MaxLabel = new Label("Max");
		final Spinner<Double> maxSpinner = new Spinner<>();
		// Max slope spans 0 to 10000000 in steps of 0.1, starting from the housing value.
		SpinnerValueFactory<Double> maxSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0,
				10000000, current.getPZTMaxSlope(), .1);
		maxSpinnervalueFactory.setConverter(doubleStringConverter);
		maxSpinner.setValueFactory(maxSpinnervalueFactory);
		maxSpinner.setEditable(true);
		maxSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				maxSpinner.increment(0);
		});
		final Label backlabel8 = new Label("");

		HBoxs[index++].getChildren().addAll(MaxLabel, maxSpinner, backlabel8);
		MaxLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		maxSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel8.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		MaxLabel.setStyle(setFontBold);

		// A single tooltip instance is shared by both hold-time labels and both hold-time
		// spinners.
		Tooltip holdTimeToolTip = new Tooltip(
				"The default values for COC and PDMS Cartridges will be used if at least one of the PZT\n"
						+ "hold times is zero. If both values are non-zero, then this value will always be used.");
		holdTimeToolTip.setContentDisplay(ContentDisplay.RIGHT);
		holdTimeToolTip.setPrefSize(550, 50);
		holdTimeToolTip.setFont(new Font("Arial", 12));
		holdTimeToolTip.setAutoHide(false);
		holdTimeToolTip.setStyle(YELLOW_BACKGROUND_BLACK_FONT);

		// Add an override for PZT hold times
		final RadioButton holdTimeRadio = new RadioButton("Override Hold Times");
		// This radio gates both hold-time spinners. Bindings make them editable and enabled only
		// while it is selected, and they follow later toggles without extra listeners.
		holdTimeRadio.setSelected(current.isManualOverridePZTHoldTime());
		holdTimeRadio.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		// PZT hold time A and RadioButton
		final Label holdTimeLabelA = new Label("PZT Hold Time A");

		holdTimeLabelA.setTooltip(holdTimeToolTip);
		final Spinner<Double> holdSpinnerA = new Spinner<>();
		// Hold time A spans 0 to 10000 in steps of 10, starting from the housing value.
		SpinnerValueFactory<Double> holdSpinnerAvalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0,
				10000, current.getPZTHoldTimeA(), 10);
		holdSpinnerAvalueFactory.setConverter(new UtilityMethods.DoubleStringConverter());
		holdSpinnerA.setValueFactory(holdSpinnerAvalueFactory);
		holdSpinnerA.editableProperty().bind(holdTimeRadio.selectedProperty());
		holdSpinnerA.disableProperty().bind(holdTimeRadio.selectedProperty().not());
		holdSpinnerA.setTooltip(holdTimeToolTip);
		holdSpinnerA.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				holdSpinnerA.increment(0);
		});
		// The override radio takes this row's third column, so only the C row carries the " µs"
		// unit label.
		HBoxs[index++].getChildren().addAll(holdTimeLabelA, holdSpinnerA, holdTimeRadio);
		holdTimeLabelA.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		holdSpinnerA.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		holdTimeLabelA.setStyle(setFontBold);

		// PZT hold time C

		final Label holdTimeLabelC = new Label("PZT Hold Time C");
		holdTimeLabelC.setTooltip(holdTimeToolTip);
		final Spinner<Double> holdSpinnerC = new Spinner<>();
		SpinnerValueFactory<Double> holdSpinnerCvalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0,
				10000, current.getPZTHoldTimeC(), 10);
		holdSpinnerCvalueFactory.setConverter(new UtilityMethods.DoubleStringConverter());
		holdSpinnerC.setValueFactory(holdSpinnerCvalueFactory);
		holdSpinnerC.editableProperty().bind(holdTimeRadio.selectedProperty());
		holdSpinnerC.disableProperty().bind(holdTimeRadio.selectedProperty().not());
		holdSpinnerC.setTooltip(holdTimeToolTip);
		holdSpinnerC.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				holdSpinnerC.increment(0);
		});
		final Label backlabel10 = new Label(" µs");
		backlabel10.setStyle(setFontBold);

		HBoxs[index++].getChildren().addAll(holdTimeLabelC, holdSpinnerC, backlabel10);
		holdTimeLabelC.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		holdSpinnerC.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel10.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		holdTimeLabelC.setStyle(setFontBold);

		final Label secondSlopeLabel = new Label("Second Slope");
		final Spinner<Double> secondSlopeSpinner = new Spinner<>();
		SpinnerValueFactory<Double> secondSlopeSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
				0.0317033, 3.7, current.getPZTSecondSlope(), .01);
		secondSlopeSpinnervalueFactory.setConverter(doubleStringConverter);
		secondSlopeSpinner.setValueFactory(secondSlopeSpinnervalueFactory);
		secondSlopeSpinner.setEditable(true);
		secondSlopeSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue))
				secondSlopeSpinner.increment(0);
		});
		final Label backlabel11 = new Label("");

		HBoxs[index++].getChildren().addAll(secondSlopeLabel, secondSlopeSpinner, backlabel11);
		secondSlopeLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		secondSlopeSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel11.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		secondSlopeLabel.setStyle(setFontBold);

		// minimum sort interval
		final Label minSortInterval = new Label("Min Sort Interval");
		final Spinner<Double> minSortIntervalSpinner = new Spinner<>();
		// Minimum sort interval spans 0 to 50000 in steps of 100, starting from the housing value.
		SpinnerValueFactory<Double> minSortIntervalSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
				0.00, 50000, current.getMinSortInterval(), 100);
		minSortIntervalSpinnervalueFactory.setConverter(doubleStringConverter);
		minSortIntervalSpinner.setValueFactory(minSortIntervalSpinnervalueFactory);
		minSortIntervalSpinner.setEditable(true);
		minSortIntervalSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				minSortIntervalSpinner.increment(0);
			}
		});
		final Label backlabel12 = new Label("");

		HBoxs[index++].getChildren().addAll(minSortInterval, minSortIntervalSpinner, backlabel12);
		minSortInterval.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		minSortIntervalSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel12.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		minSortInterval.setStyle(setFontBold);

		// calibration percent pass threshold
		final Label calibrationPercentLabel = new Label("Calibration % Label");
		final Spinner<Double> minCaliPercentSpinner = new Spinner<>();
		// The threshold is read from the calibration options held by the GUI model, not from the
		// calibrationOptions argument, and Apply writes it back there too. Range is 0 to 100 in
		// steps of 0.5.
		SpinnerValueFactory<Double> minCaliPercentSpinnervalueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
				0.00, 100, gui.getModel().getCalibrationOptions().getCalibrationPassingThreshold(), .5);
		minCaliPercentSpinnervalueFactory.setConverter(doubleStringConverter);
		minCaliPercentSpinner.setValueFactory(minCaliPercentSpinnervalueFactory);
		minCaliPercentSpinner.setEditable(true);
		minCaliPercentSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				minCaliPercentSpinner.increment(0);
			}
		});
		final Label backlabel13 = new Label("");

		HBoxs[index++].getChildren().addAll(calibrationPercentLabel, minCaliPercentSpinner, backlabel13);
		calibrationPercentLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		minCaliPercentSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabel13.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		calibrationPercentLabel.setStyle(setFontBold);
		// EPI median
		double epiMedianIntensity = 235;
		// 235 is shown when no chip alignment window exists. Otherwise the value comes from its
		// controller's model. Apply writes the value back only in that same case, so edits made
		// without the window are not stored.
		if (NanoGUI.getChipAlignmentGUI() != null) {
			epiMedianIntensity = ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI();
		}
		final Label EPIIntensityLabel = new Label("EPI Median Intensity: ");
		final Spinner<Double> EPIIntensitySpinner = new Spinner<>();
		SpinnerValueFactory<Double> EPIIntensitySpinnerFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(0,
				1000000000, epiMedianIntensity, 1);
		EPIIntensitySpinner.setValueFactory(EPIIntensitySpinnerFactory);
		EPIIntensitySpinner.setEditable(true);
		EPIIntensitySpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				EPIIntensitySpinner.increment(0);
			}
		});
		final Label epiMedianBackLabel = new Label("");// no label
		HBoxs[index++].getChildren().addAll(EPIIntensityLabel, EPIIntensitySpinner, epiMedianBackLabel);
		EPIIntensityLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		EPIIntensitySpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		epiMedianBackLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		EPIIntensityLabel.setStyle(setFontBold);

		// Laser Burn Move Interval

		final Label LaserBurnInLabel = new Label("Laser Burn Interval: ");
		final Spinner<Integer> LaserBurnInSpinner = new Spinner<>();
		final Label backlabelLaser = new Label("seconds");
		// Interval in whole seconds, from 0 up to 1000000000, starting from the monitor's current
		// interval.
		SpinnerValueFactory<Integer> LaserBurnInSpinnerFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0,
				1000000000, LaserBurnInMonitor.getMoveIntervalInSeconds(), 1);
		LaserBurnInSpinner.setValueFactory(LaserBurnInSpinnerFactory);
		LaserBurnInSpinner.setEditable(true);
		LaserBurnInSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				LaserBurnInSpinner.increment(0);
			}
		});
		HBoxs[index++].getChildren().addAll(LaserBurnInLabel, LaserBurnInSpinner, backlabelLaser);
		LaserBurnInLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		LaserBurnInSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabelLaser.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		LaserBurnInLabel.setStyle(setFontBold);

		// Laser Burn Move Amount

		final Label LaserBurnInMoveAmountLabel = new Label("Laser Burn Move Amount: ");
		final Spinner<Double> LaserBurnInMoveAmountSpinner = new Spinner<>();
		final Label backlabelLaserBurnInMoveAmount = new Label(" µm");

		// Shown in micrometres: the stored move amount is multiplied by 1000 here and Apply
		// divides by 1000. A stored 0.005 shows as 5, and entering 12 stores 0.012. The range runs
		// both ways, so negative moves are accepted.
		SpinnerValueFactory<Double> LaserBurnInMoveAmountSpinnerFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
				-1000000000, 1000000000, (LaserBurnInMonitor.getMoveAmount() * 1000), 1);
		LaserBurnInMoveAmountSpinner.setValueFactory(LaserBurnInMoveAmountSpinnerFactory);
		LaserBurnInMoveAmountSpinner.setEditable(true);
		LaserBurnInMoveAmountSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				LaserBurnInMoveAmountSpinner.increment(0);
			}
		});
		HBoxs[index++].getChildren().addAll(LaserBurnInMoveAmountLabel, LaserBurnInMoveAmountSpinner,
				backlabelLaserBurnInMoveAmount);
		LaserBurnInMoveAmountLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		LaserBurnInMoveAmountSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backlabelLaserBurnInMoveAmount.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		LaserBurnInMoveAmountLabel.setStyle(setFontBold);

		final Label LaserBurnInMoveNumberLabel = new Label("Laser Burn Max Move #: ");
		final Spinner<Integer> LaserBurnInMoveNumberSpinner = new Spinner<>();
		final Label dummyBackLabel = new Label("");
		// Allowed movements per cartridge, limited to 0 through 10.
		SpinnerValueFactory<Integer> LaserBurnInMoveNumberSpinnerFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
				0, 10, LaserBurnInMonitor.getLaserBurnInCartridgeInfo().getAllowedMovements(), 1);
		LaserBurnInMoveNumberSpinner.setValueFactory(LaserBurnInMoveNumberSpinnerFactory);
		LaserBurnInMoveNumberSpinner.setEditable(true);
		LaserBurnInMoveNumberSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				LaserBurnInMoveNumberSpinner.increment(0);
			}
		});
		HBoxs[index++].getChildren().addAll(LaserBurnInMoveNumberLabel, LaserBurnInMoveNumberSpinner, dummyBackLabel);
		LaserBurnInMoveNumberLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		LaserBurnInMoveNumberSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		dummyBackLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		LaserBurnInMoveNumberLabel.setStyle(setFontBold);

		final Label JerryOffsetLabel = new Label("Jerry Offset");
		final Spinner<Double> jerryOffsetSpinner = new Spinner<>();
		jerryOffsetSpinner.getWidth();
		SpinnerValueFactory<Double> jerryOffsetSpinnerFactory;
		// The JERRY_OFFSET spinner spans -100000 to 100000 in steps of 1, starting from the static
		// parameter.
		if (!NanoGUI.mWolfConfig.isGen2Config()) {
			jerryOffsetSpinnerFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-100000,
					100000, IADCCountProcessor.ADCCountProcessorParameters.JERRY_OFFSET, 1);
		} else {
			jerryOffsetSpinnerFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-100000,
					100000, IADCCountProcessor.ADCCountProcessorParameters.JERRY_OFFSET, 1);
		}

		jerryOffsetSpinner.setValueFactory(jerryOffsetSpinnerFactory);
		jerryOffsetSpinner.setEditable(true);
		Label blankLabel15 = new Label("");
		jerryOffsetSpinner.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				jerryOffsetSpinner.increment(0);
			}
		});

		HBoxs[index++].getChildren().addAll(JerryOffsetLabel, jerryOffsetSpinner, blankLabel15);
		JerryOffsetLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		jerryOffsetSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		blankLabel15.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		JerryOffsetLabel.setStyle(setFontBold);
		
		//laser2 selection
		final Label laser2Label = new Label("Laser2 WaveLength");
		SplitMenuButton laser2MenuButton = new SplitMenuButton();
		laser2MenuButton.setText("WaveLength");
		final Label backLabel16 = new Label("");
		// Only Gen2 configurations get wavelength items. Elsewhere the menu stays empty with the
		// text "WaveLength", and Apply reads it only in its Gen2 branch.
		if (NanoGUI.mWolfConfig.isGen2Config()) {
			MenuItem laser405 = new MenuItem(MENU_TEXT_405);
			MenuItem laser561 = new MenuItem(MENU_TEXT_561);
			MenuItem laser637 = new MenuItem(MENU_TEXT_637);
			// Picking an item only changes the button text; the wavelength is parsed from that
			// text when Apply runs.
			laser405.setOnAction(event -> {
				laser2MenuButton.setText(MENU_TEXT_405);
			});
			laser561.setOnAction(event -> {
				laser2MenuButton.setText(MENU_TEXT_561);
			});
			laser637.setOnAction(event -> {
				laser2MenuButton.setText(MENU_TEXT_637);
			});
			laser2MenuButton.getItems().addAll(laser405, laser561, laser637);
			backLabel16.setText("Changes will take place on restart");
			backLabel16.setStyle(setFontBold);

		}
		HBoxs[index++].getChildren().addAll(laser2Label, laser2MenuButton, backLabel16);
		laser2Label.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		laser2MenuButton.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		backLabel16.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		laser2Label.setStyle(setFontBold);

		Label urlLabel = new Label("Web request url");
		urlLabel.setStyle(setFontBold);
		urlLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		// Starts from the current base URL; Apply passes the field text to WebBaseURL.setBaseURL
		// as typed.
		TextField urlTextField = new TextField(WebBaseURL.getBaseURL());
		urlTextField.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		UIActivityLogUtil.addPropertyListenerForUIActivityLog(urlTextField, "Web request url");
		Label urlBackLabel = new Label("");// no label
		urlBackLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		HBoxs[index++].getChildren().addAll(urlLabel, urlTextField, urlBackLabel);

		Button measurementExport = new Button("Export Measurements");
		// Writes the selected FCS data as comma-separated text. The first line holds the custom
		// graph labels, and each ModifiedPoint then gives one line of its ps values, all joined by
		// ", ". Labels a, b and c become "a, b, c".
		measurementExport.setOnAction(event -> {

			// CSV measurements
			IFCSFacade fcs = NanoGUI.returnGUI().getSelectedFCS();
			// NullFCSFacade.NULL_INSTANCE marks that nothing is selected and is compared by
			// identity.
			if (fcs == NullFCSFacade.NULL_INSTANCE) {
				HelperMethods.getInstance().JFXInformationDialogModal("No FCS File Selected To Export");
				return;
			}
			File file = Dialogs.getSaveFileFX(".CSV", "Save CSV Measurement Data");
			// A null file means the save dialog was dismissed without a choice.
			if (file == null) {
				HelperMethods.getInstance().JFXInformationDialogModal("Measurment Saving Cancelled");
				return;
			}
			try {
				// PrintWriter(File) throws FileNotFoundException when the file cannot be created
				// or opened. That case is logged, and no data is written.
				PrintWriter writer = new PrintWriter(file);
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < fcs.getCustomGraphLabels().length; i++) {
					if (i == fcs.getCustomGraphLabels().length - 1) {
						builder.append(fcs.getCustomGraphLabels()[i]);
					} else {
						builder.append(fcs.getCustomGraphLabels()[i] + ", ");
					}
				}
				writer.println(builder);

				// Iterates over a copy of the data list taken at this point, not over the facade's
				// own collection.
				ArrayList<ModifiedPoint> data = new ArrayList<>(fcs.getNanoFCS().getData());
				for (int i = 0; i < data.size(); i++) {
					String str = "";
					for (int j = 0; j < data.get(i).ps.length; j++) {
						if (j == data.get(i).ps.length - 1) {
							str += data.get(i).ps[j];
						} else {
							str += data.get(i).ps[j] + ", ";
						}
					}
					writer.println(str);
				}
				writer.close();
			} catch (FileNotFoundException e) {
				log.error("Saving CSV measurement data", e);
			}
		});
		Button bypassOffsets = new Button("Bypass Offsets");
		// Puts the previously saved offsets back into the controller's settings and skips the
		// offset calculation. The settings are fetched before the lock. Restoring, pushing and
		// bypassing then run under the controller's monitor, as one step against other code that
		// synchronizes on it.
		bypassOffsets.setOnAction(event -> {
			// restore the previous offsets and skip the offset calculation
			SettingsHousing housing = gui.getHardwareConnectionController().getSettings();
			synchronized (gui.getHardwareConnectionController()) {
				housing.setRIOOffsets(gui.getOldOffsets());
				gui.getHardwareConnectionController().setNewSettings(housing);
				gui.getHardwareConnectionController().bypassCalculateOffsets();
				gui.setOffsetsCalculation();
			}
		});
		Button applyButton = new Button("Apply");
		// Commits the form, bumping the usage counter on every press. Housing-backed values go
		// onto the controller's settings object, which is pushed through setNewSettings. The
		// remaining values go to static holders, the passed-in customer and calibration settings,
		// and the web base URL.
		applyButton.setOnAction(value -> {
			NanoGUI.mUserInteractionTracker.incPowerUserSettingsChangedCounter();
			gui.osvCheckEnabled = osvCheckOn.isSelected();
			SettingsHousing housing = gui.getHardwareConnectionController().getSettings();
			// The voltage is the gain times 1000, truncated to an int and passed with index 3; a
			// gain of 0.24 gives 240.
			AdvancedSettingsController.getInstance()
					.setVoltageValue((int) (bscGainSpinner.getValue().floatValue() * 1000), 3);
			housing.setBackScatterGain(bscGainSpinner.getValue().floatValue());
			housing.setPZTFirstSlope(firstSlopeSpinner.getValue().floatValue());
			housing.setPZTMaxSlope(maxSpinner.getValue().floatValue());

			// Hold times are stored only when the override is selected and the cartridge material
			// is known. With material NONE the user is told, the radio is cleared and its binding
			// disables the spinners, so the override flag stored next is false.
			if (holdTimeRadio.isSelected()) {
				if (NanoGUI.returnGUI().getCartridgeMaterialType() == CartridgeMaterialType.NONE) {
					HelperMethods.createAlertOnTop("No cartridge material type, cannot set hold times", "",
							Alert.AlertType.INFORMATION).show();
					holdTimeRadio.setSelected(false);
				} else {
					housing.setPZTHoldTimeA(holdSpinnerA.getValue().floatValue());
					housing.setPZTHoldTimeC(holdSpinnerC.getValue().floatValue());
				}
			}
			housing.setManualOverridePZTHoldTime(holdTimeRadio.isSelected());
			// Priming time
			housing.setEnableExtendedPriming(extendPrimingYesBtn.isSelected());

			housing.setPZTSecondSlope(secondSlopeSpinner.getValue().floatValue());

			// Delays are parsed from the field text, which the focus listeners clamp to 5 through
			// 10000 whenever a field loses focus. The same values are also recorded as the laser
			// burn monitor's original delays.
			housing.setSortingDelayA((float) Double.parseDouble(aSortTextField.getText()));
			housing.setSortingDelayC((float) Double.parseDouble(cSortTextField.getText()));
			LaserBurnInMonitor.setOriginalSortingDelayA((float) Double.parseDouble(aSortTextField.getText()));
			LaserBurnInMonitor.setOriginalSortingDelayC((float) Double.parseDouble(cSortTextField.getText()));

			housing.setMinSortInterval(minSortIntervalSpinner.getValue().floatValue());

			housing.setEnableAutoPinchSolenoid(solenoidYesBtn.isSelected());

			ChipAlignmentModel.setEnableMotorLimits(enableMotorOn.isSelected());
			ChipAlignmentModel.setEnabledAllHomingOperations(homingYesBtn.isSelected());
			gui.getModel().getCalibrationOptions()
					.setCalibrationPassingThreshold(minCaliPercentSpinner.getValue().floatValue());
			// Pushes the housing back to the controller after every housing field above has been
			// set.
			gui.getHardwareConnectionController().setNewSettings(housing);
			TIME_SCALE_FACTOR = timeScaleSpinner.getValue();

			// The spinner allows 0, so zero is caught here: the factor returns to 2^5.678, about
			// 51.2, and the user is informed.
			if (TIME_SCALE_FACTOR == 0.0) {
				TIME_SCALE_FACTOR = (Math.pow(2.0, (5678 / 1000.0)));
				HelperMethods.JFXInformationDialog("Can not set Scale Factor to 0 as this is a division.");
			}

			// Both configurations write the same three ADC processor parameters; only Gen2 also
			// applies the laser 2 wavelength.
			if (!NanoGUI.mWolfConfig.isGen2Config()) {
				IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC = dcOffsetFSCSpinner.getValue();
				IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS = dcOffsetOtherSpinner
						.getValue();
				IADCCountProcessor.ADCCountProcessorParameters.JERRY_OFFSET = jerryOffsetSpinner.getValue();
			} else {
				IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC = dcOffsetFSCSpinner.getValue();
				IADCCountProcessor.ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS = dcOffsetOtherSpinner
						.getValue();
				IADCCountProcessor.ADCCountProcessorParameters.JERRY_OFFSET = jerryOffsetSpinner
						.getValue();
				// With "637nm" chosen, 637 goes to selectLaser2 and, through
				// WaveLength.getWaveLengthEnum, to the laser burn cartridge info. The untouched
				// text "WaveLength" yields "Wav", which lands in the catch and leaves the laser
				// unchanged.
				try {
					// throws if no wavelength has been chosen from the menu
					gui.getLightSourceOptions().selectLaser2(Integer.parseInt(laser2MenuButton.getText().substring(0, 3)));
					LaserBurnInMonitor.getLaserBurnInCartridgeInfo().setLaser(WaveLength.getWaveLengthEnum(Integer.parseInt(laser2MenuButton.getText().substring(0, 3))));
				} catch (NumberFormatException e) {
					log.error("Laser 2 not set in power user settings, skipping");
				}
			}

			if (NanoGUI.getChipAlignmentGUI() != null) {
				ChipAlignmentGUI.getController().getModel().setMedianPixelIntensityEPI(EPIIntensitySpinner.getValue());
			}
			// Laser burn values go straight to LaserBurnInMonitor, and the move amount is turned
			// back from micrometres by dividing by 1000.
			LaserBurnInMonitor.setMoveIntervalInSeconds(LaserBurnInSpinner.getValue());
			LaserBurnInMonitor.setMoveAmount(LaserBurnInMoveAmountSpinner.getValue().floatValue() / 1000);
			LaserBurnInMonitor.getLaserBurnInCartridgeInfo().setAllowedMovements(LaserBurnInMoveNumberSpinner.getValue());

			// These flags go to the settings objects passed into update, the ones this form was
			// built from.
			customerSettings.setShowCalibrationGraphs(graphYes.isSelected());
			customerSettings.setAlignmentMode(autoYes.isSelected());

			calibrationOptions.setHideBChannel(graphBNo.isSelected());
			
			NanoGUIModel.setInternalVersion(internalModeButtonYes.isSelected());

			// The show-graphs flag is also written to the model's own customer settings, so it
			// lands there even when a different settings object was passed in.
			gui.getModel().getCustomerModuleSettings().setShowCalibrationGraphs(graphYes.isSelected());

			AdvancedSettingsController.getInstance().updateMinVoltageValues();
			// The URL text is stored without any check on its form.
			WebBaseURL.setBaseURL(urlTextField.getText());

		});
		measurementExport.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		bypassOffsets.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		applyButton.prefWidthProperty().bind(rootBox.widthProperty().multiply(.33));
		HBoxs[index++].getChildren().addAll(measurementExport, bypassOffsets, applyButton);
		measurementExport.setStyle(setFontBold);
		bypassOffsets.setStyle(setFontBold);
		applyButton.setStyle(setFontBold);

		// All 32 rows, including the empty last one, are appended in index order, and the pump box
		// follows them.
		rootBox.setSpacing(5);

		// add to root box
		for (int i = 0; i < HBoxs.length; i++) {
			rootBox.getChildren().add(HBoxs[i]);
		}
		TitledPane pumpOptions = new TitledPane();
		pumpOptions.setCollapsible(false);
		pumpOptions.setText("Pump Fluid Rate: uL/m");
		pumpOptions.setStyle("-fx-text-fill: #1b75bc; -fx-font-weight: bold;");

		HBox pumpBox = new HBox();
		pumpBox.setSpacing(5);
		pumpBox.setAlignment(Pos.CENTER);

		// potential fluid rate labels
		Label sheathLabel = new Label(" Sheath: ");
		// potential fluid rate fields
		final TextField sheathFluidRateTextField = new TextField();
		// May be null. Together with the fluid-rate flag, it decides whether the pump fields show
		// the live rates or the string defaults.
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = gui.getModel()
				.getCartridgeTrackingInformationModel();

		// Set Default value
		if (customerSettings.getFluidRateEnabled() && cartridgeTrackingInformationModel != null) {
			// Sheath reads pump rate 2 and sample reads pump rate 1. Both are truncated to whole
			// numbers for display, so 23.7 shows as 23.
			sheathFluidRateTextField.setText(
					Integer.toString((int) gui.getHardwareConnectionController().getPumpRate(2)));
		} else {
			sheathFluidRateTextField.setText(SHEATH_DEFAULT);
		}

		// limiting pump range
		Pattern sheathPattern = Pattern.compile("\\d{0,3}|\\-\\d{0,3}");
		TextFormatter sheathFormatter = new TextFormatter((UnaryOperator<TextFormatter.Change>) (change -> {
			return sheathPattern.matcher(change.getControlNewText()).matches() ? change : null;
		}));

		// On focus loss the rate is clamped to -480 through 480, so "600" becomes "480". Empty
		// text or a lone "-" falls back to the default.
		sheathFluidRateTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				try {
					double newVal = Double.parseDouble(sheathFluidRateTextField.getText());
					if (newVal < -480) {
						sheathFluidRateTextField.setText("-480");
					} else if (newVal > 480) {
						sheathFluidRateTextField.setText("480");
					}
				} catch (NumberFormatException e) {
					sheathFluidRateTextField.setText(SHEATH_DEFAULT);
				}
			}
		});
		sheathFluidRateTextField.setPrefWidth(60);
		sheathFluidRateTextField.setTextFormatter(sheathFormatter);

		// potential sample rate Label
		Label sampleLabel = new Label(" Sample: ");
		// potential fluid rate text fields
		final TextField sampleFluidRateTextField = new TextField();
		// Set Default value
		if (customerSettings.getFluidRateEnabled() && cartridgeTrackingInformationModel != null) {
			sampleFluidRateTextField.setText(
					Integer.toString((int) gui.getHardwareConnectionController().getPumpRate(1)));
		} else {
			sampleFluidRateTextField.setText(SAMPLE_DEFAULT);
		}

		// limiting pump range
		Pattern samplePattern = Pattern.compile("\\d{0,3}|\\-\\d{0,3}");
		TextFormatter sampleFormatter = new TextFormatter((UnaryOperator<TextFormatter.Change>) (change -> {
			return samplePattern.matcher(change.getControlNewText()).matches() ? change : null;
		}));

		sampleFluidRateTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!((boolean) newValue)) {
				try {
					double newVal = Double.parseDouble(sampleFluidRateTextField.getText());
					if (newVal < -480) {
						sampleFluidRateTextField.setText("-480");
					} else if (newVal > 480) {
						sampleFluidRateTextField.setText("480");
					}
				} catch (NumberFormatException e) {
					sampleFluidRateTextField.setText(SAMPLE_DEFAULT);
				}
			}
		});
		sampleFluidRateTextField.setPrefWidth(60);
		sampleFluidRateTextField.setTextFormatter(sampleFormatter);

		// pump enable options
		final RadioButton pumpYes = new RadioButton("Yes");
		final RadioButton pumpNo = new RadioButton("No");
		// Only the Yes button is registered with the UI activity log.
		UIActivityLogUtil.addPropertyListenerForUIActivityLog(pumpYes, "Pump Fluid Rate: Yes");
		final ToggleGroup pumpButtonGroup = new ToggleGroup();
		pumpYes.setToggleGroup(pumpButtonGroup);
		pumpNo.setToggleGroup(pumpButtonGroup);
		// The pump pair starts from the customer fluid-rate flag.
		pumpYes.setSelected(customerSettings.getFluidRateEnabled());
		pumpNo.setSelected(!customerSettings.getFluidRateEnabled());

		// pump rate set button
		final Button applyPumps = new Button("Ok");
		// Acts on its own, separately from Apply. Yes enables the fluid rate and sends the typed
		// sample and sheath rates, in that order. No disables it, sets both fields to "0" and
		// sends 0 to both pumps.
		applyPumps.setOnAction(value -> {
			if (pumpYes.isSelected()) {
				customerSettings.setFluidRateEnabled(true);
				gui.getHardwareConnectionController().setPumpRates(Float.parseFloat(sampleFluidRateTextField.getText()),
						Float.parseFloat(sheathFluidRateTextField.getText()));
			} else {
				customerSettings.setFluidRateEnabled(false);
				sampleFluidRateTextField.setText("0");
				sheathFluidRateTextField.setText("0");
				gui.getHardwareConnectionController().setPumpRates(0.0f, 0.0f);
			}
		});

		// add components to pumpBox
		pumpBox.getChildren().addAll(sheathLabel, sheathFluidRateTextField, sampleLabel, sampleFluidRateTextField,
				pumpYes, pumpNo, applyPumps);
		pumpOptions.setContent(pumpBox);

		rootBox.setPadding(new Insets(10, 0, 0, 0));
		rootBox.getChildren().add(pumpOptions);
	}


	/**
	 * Returns the single Stage built in the constructor; update rebuilds the form inside it
	 * without replacing it.
	 */
	@Override
	public Stage getDialog() {
		return dialog;
	}

	/**
	 * Wraps rootBox once; later changes to rootBox's children show up in this Scene.
	 */
	private void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}

	/**
	 * Chooses PZT hold times for settings. Cartridge reader data is used when present and not the
	 * dummy cartridge, taking its Gen2 or Gen1 values by configuration. Otherwise the material
	 * type decides: BUBBLE gives 525/550 on Gen2 and 350/400 elsewhere, COC 550/700, and PDMS and
	 * GOLD 125/175. Any other type sets both to 0.
	 */
	private void setDefaultPZTHoldTimes(CartridgeMaterialType cartridgeMaterialType, SettingsHousing settings) {
		UdiLabel cartridgeReaderData = NanoGUI.returnGUI().getLatestCartridgeReaderData();
		// The dummy cartridge is recognised by comparing string forms, not by identity.
		if (cartridgeReaderData != null && !cartridgeReaderData.toString().equals(UdiLabel.createDummyCartridge().toString())) {
			if (NanoGUI.mWolfConfig.isGen2Config()) {
				settings.setPZTHoldTimeA(cartridgeReaderData.getPztHoldTimeAGen2());
				settings.setPZTHoldTimeC(cartridgeReaderData.getPztHoldTimeCGen2());
			} else {//Only get here if gen1
				settings.setPZTHoldTimeA(cartridgeReaderData.getPztHoldTimeAGen1());
				settings.setPZTHoldTimeC(cartridgeReaderData.getPztHoldTimeCGen1());
			} 
		} else {//not an rfid
			switch (cartridgeMaterialType) {
			case BUBBLE:
				if (NanoGUI.mWolfConfig.isGen2Config()) {
					settings.setPZTHoldTimeA(525.0f);
					settings.setPZTHoldTimeC(550.0f);
				} else {
					settings.setPZTHoldTimeA(350.0f);
					settings.setPZTHoldTimeC(400.0f);
				}
				break;
			case COC:
				settings.setPZTHoldTimeA(550.0f);
				settings.setPZTHoldTimeC(700.0f);
				break;
			case PDMS:
			// PDMS falls through and shares GOLD's hold times.
			case GOLD:
				settings.setPZTHoldTimeA(125.0f);
				settings.setPZTHoldTimeC(175.0f);
				break;
			default:
				settings.setPZTHoldTimeA(0.0f);
				settings.setPZTHoldTimeC(0.0f);
				break;
			}
		}
	}

}
