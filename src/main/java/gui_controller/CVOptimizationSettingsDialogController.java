/*
 * Builds one reusable JavaFX dialog for editing X-axis scan values and gate choices for a CV
 * optimization run, and stores them into a CVOptimizationSettings object. getInstance creates the
 * controller once; each later call runs update, which clears the root layout and rebuilds every
 * control from the given setting while keeping the same Stage and Scene. Apply parses the text
 * fields into the member fields, derives the end position, writes everything into the setting and
 * closes the stage. Closing triggers the hiding handler, which submits the stored task to the
 * stored executor only while the procedure flag is set. That means setCVOptimizeObject and
 * setIsOnProcedure(true) must be called after the latest update.
 */
package gui_controller;

import controller.chipAlignment.ChipAlignmentController;

import data.structure.CVOptimizationSettings;

import enums.TelteMexChannelGate;

import gui.ISettingsDialog;
import gui.NanoGUI;

import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.data.NanoGate;

public class CVOptimizationSettingsDialogController implements ISettingsDialog{

	/**
	 * Root layout wrapped once by the Scene in createScene; update empties and refills its
	 * children, so the Scene itself is never replaced.
	 */
	VBox rootBox;
	/**
	 * Stage created once in the constructor; update replaces its hiding handler on every call,
	 * because setOnHiding keeps only the latest handler.
	 */
	Stage dialog;
	private static final long serialVersionUID = 1L;
	/**
	 * Working X-axis values held as doubles. The fields show them truncated to int, and the hiding
	 * handler casts them to int again.
	 */
	private double mXStartingPosition;
	private double mXEndingPosition;
	private double mXStepSize;
	private double mXIterations;
	private double mXMaxAmountEvents;
	/**
	 * Five gate selectors filled from the same gate list. update creates new instances each time,
	 * so updateGateList acts only on the set built by the latest update.
	 */
	private ComboBox<NanoGate> scatterGateSelector;
	private ComboBox<NanoGate> doubleDiscrimGateSelector;
	private ComboBox<NanoGate> gateSelectorFL1;
	private ComboBox<NanoGate> gateSelectorFL2;
	private ComboBox<NanoGate> gateSelectorFL3;
	/**
	 * Reset to false by every update, so a true value only lasts if setIsOnProcedure is called
	 * after the most recent getInstance.
	 */
	private boolean mIsOnProcedure;
	/**
	 * Also reset to false by every update, so the radio buttons always start on Dragon Green
	 * whatever the setting held before.
	 */
	private boolean mIsRainbowMode;
	/**
	 * Task and executor used by the hiding handler. They must be set before the dialog hides with
	 * the procedure flag on.
	 */
	private ChipAlignmentController.RunTelteMex mRunCVOptimize;
	private ExecutorService mCVExecutor;
	private String setFontBold = "-fx-font-weight: bold;";

	/**
	 * Shared instance guarded by the synchronized getInstance, so two callers cannot build two
	 * dialogs.
	 */
	private static CVOptimizationSettingsDialogController instance = null;

	/**
	 * Returns the single dialog instance, creating it or updating it with the given settings
	 * @param setting : settings shown and edited by the dialog
	 */
	public static synchronized CVOptimizationSettingsDialogController	getInstance(CVOptimizationSettings setting) {

		// The first call builds the stage and layout. Later calls reuse them and only rebuild the
		// contents through update with the new setting.
		if (instance == null) {
			instance = new CVOptimizationSettingsDialogController(setting);
		}
		else {
			instance.update(setting);
		}
		return instance;
	}

	/**
	 * Private constructor for the dialog
	 * @param setting
	 */
	private CVOptimizationSettingsDialogController(CVOptimizationSettings setting)
	{
		// Creates the root of the layout of the dialog box
		rootBox = new VBox();
		rootBox.setPrefSize(329, 740);
		dialog = new Stage();

		// Needs rootBox and dialog to exist first, since it wraps rootBox in a Scene and attaches
		// that Scene to dialog.
		createScene();
		// Set the title of the stage
		dialog.setTitle("CV Optimization Settings");
		// Set the dialog to always be on top if another application is put into focus
		dialog.setAlwaysOnTop(true);
		// Set the icon for the menu
		dialog.getIcons().add(new Image("images/Icon.png"));
		// Prevents user from resizing the window
		dialog.setResizable(false);

		
		//settings
		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);
		// The constructor builds the Stage shell only; every visible control comes from this
		// update call.
		update(setting);
	}

	/**
	 * Needed because the TextFormatter locals below are raw types.
	 */
	@SuppressWarnings("unchecked")
	public void update(CVOptimizationSettings setting) {
		// Every call loads the working values from the incoming setting, the same values the text
		// fields below show. Apply replaces them with the edited values.
		mXStartingPosition = setting.getXStartingPosition();
		mXEndingPosition = setting.getXEndingPosition();
		mXStepSize = setting.getXStepSize();
		mXIterations = setting.getXIterations();
		mXMaxAmountEvents = setting.getXMaxAmountEvents();
		// Fresh selectors each call. The old ones leave the layout when the children are cleared,
		// together with any gate picked in them.
		scatterGateSelector = new ComboBox<NanoGate>();
		doubleDiscrimGateSelector= new ComboBox<NanoGate>();
		gateSelectorFL1= new ComboBox<NanoGate>();
		gateSelectorFL2= new ComboBox<NanoGate>();
		gateSelectorFL3= new ComboBox<NanoGate>();
		mIsOnProcedure = false;
		mIsRainbowMode = false;
		//init rootbox
		rootBox.getChildren().clear();
		
		// When hidden during a running procedure, start the CV optimization with the current values
		dialog.setOnHiding(event -> {
			// mIsOnProcedure is read when hiding happens, not when the handler is set, so a later
			// setIsOnProcedure call still takes effect.
			if(mIsOnProcedure) {
				// Reads the member fields, not the text fields. Until Apply is pressed these hold
				// the setting's values loaded at the top of update. The casts to int truncate any fraction.
				mRunCVOptimize.setupValues((int)mXMaxAmountEvents, (int)mXIterations, (int)mXStepSize, (int)mXStartingPosition, (int)mXEndingPosition);
				// The task runs on the executor's thread, not on the JavaFX thread that handles
				// the hiding event.
				mCVExecutor.submit(mRunCVOptimize);
			}
		});

		
		
		HBox h0 = new HBox();
		h0.setSpacing(15);
		Label radioLabel = new Label("Calibration Mode");
		radioLabel.setStyle(setFontBold);
		RadioButton rainbow = new RadioButton("Rainbow");
		rainbow.setStyle(setFontBold);
		RadioButton calibration = new RadioButton("Dragon Green");
		calibration.setStyle(setFontBold);
		ToggleGroup modeButtonGroup = new ToggleGroup();
		rainbow.setToggleGroup(modeButtonGroup);
		calibration.setToggleGroup(modeButtonGroup);
		// mIsRainbowMode was set false above, so this always leaves Rainbow unselected and Dragon
		// Green selected.
		rainbow.setSelected(mIsRainbowMode);
		calibration.setSelected(!mIsRainbowMode);

		h0.setPadding(new Insets(0, 0, 0, 20));
		h0.getChildren().addAll(radioLabel, rainbow, calibration);
		rootBox.getChildren().addAll(h0, new Label(""));
		//an empty Label("") is added after panels for spacing
		
		HBox h1 = new HBox();
		Label label1 = new Label("** End position is automated");
		label1.setStyle(setFontBold);
		h1.getChildren().add(label1);
		h1.setPadding(new Insets(0, 0, 0, 20));
		Separator separator = new Separator();
		separator.setOrientation(Orientation.HORIZONTAL);
		
		HBox h2 = new HBox();
		Label label2 = new Label("[[[   X Axis parameters   ]]]");
		label2.setStyle(setFontBold);
		h2.getChildren().add(label2);
		h2.setPadding(new Insets(0, 0, 0, 20));
		
		rootBox.getChildren().addAll(h1,  separator, h2, new Label(""));
		
		
		
		HBox xStartingPanel = new HBox();
		xStartingPanel.setSpacing(30);
		xStartingPanel.setAlignment(Pos.CENTER);		
		Label xStartingPositionLabel = new Label("Experiment starting position :");
		xStartingPositionLabel.setStyle(setFontBold);
		xStartingPositionLabel.setPrefWidth(200);
		// Shows the setting's value truncated toward zero, e.g. 12.7 shows as "12" and -3.9 as
		// "-3".
		TextField xStartingPositionField = new TextField(String.valueOf((int) setting.getXStartingPosition()));
		xStartingPositionField.setPrefWidth(70);
		// On focus loss, clamps the value to -30..30, e.g. "-45" becomes "-30" and "120" becomes
		// "30". Text that does not parse, such as "" or a lone "-", becomes "0".
		xStartingPositionField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if(!newValue) {
				try {
					double newVal = Double.parseDouble(xStartingPositionField.getText());
					if(newVal < -30)
						xStartingPositionField.setText("-30");
					else if(newVal > 30)
						xStartingPositionField.setText("30");
				}catch(NumberFormatException e) {
					xStartingPositionField.setText("0");
				}

			}
		});
		// A change is accepted only if the whole resulting text has at most three digits with an
		// optional leading minus. Returning null discards the edit, so "1a" can never appear,
		// while "", "-" and "999" can and are left to the focus-loss check.
		Pattern startingPositionPattern = Pattern.compile("\\d{0,3}|\\-\\d{0,3}");
		TextFormatter startingPositionFormatter = new TextFormatter<>(change -> 
		startingPositionPattern.matcher(change.getControlNewText()).matches() ? change : null);
		xStartingPositionField.setTextFormatter(startingPositionFormatter);
		xStartingPanel.getChildren().addAll(xStartingPositionLabel,xStartingPositionField);
		rootBox.getChildren().add(xStartingPanel);
		
		HBox xEndingPanel = new HBox();
		xEndingPanel.setSpacing(30);
		xEndingPanel.setAlignment(Pos.CENTER);
		Label xEndingPositionLabel = new Label("Experiment ending position :");
		xEndingPositionLabel.setStyle(setFontBold);
		xEndingPositionLabel.setPrefWidth(200);
		TextField xEndingPositionField = new TextField(String.valueOf((int)setting.getXEndingPosition()));
		// Read-only. Its text changes only when Apply writes the derived end position.
		xEndingPositionField.setEditable(false);
		xEndingPositionField.setPrefWidth(70);
		xEndingPositionField.setStyle("-fx-background-color: #e6e6e6; -fx-border-width: 0.5; -fx-border-color: #b8cfe5;");
		xEndingPanel.getChildren().addAll(xEndingPositionLabel,xEndingPositionField);
		rootBox.getChildren().add(xEndingPanel);
		
		HBox xStepSizePanel = new HBox();
		xStepSizePanel.setSpacing(30);
		xStepSizePanel.setAlignment(Pos.CENTER);
		Label xStepSizeLabel = new Label("Each step size : ");
		xStepSizeLabel.setStyle(setFontBold);
		xStepSizeLabel.setPrefWidth(200);
		TextField xStepSizeField = new TextField(String.valueOf((int)setting.getXStepSize()));
		xStepSizeField.setPrefWidth(70);
		// The same focus-loss scheme applies here with a range of 1..15 and fallback "1".
		xStepSizeField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if(!newValue) {
				try {
					double newVal = Double.parseDouble(xStepSizeField.getText());
					if(newVal < 1)
						xStepSizeField.setText("1");
					else if(newVal > 15)
						xStepSizeField.setText("15");
				}catch(NumberFormatException e) {
					xStepSizeField.setText("1");
				}
				
			}
		});
		// Two digits with an optional minus pass while typing. The focus-loss check clamps the
		// value to 1..15 and writes "1" for unparsable text.
		Pattern stepSizePattern = Pattern.compile("\\d{0,2}|\\-\\d{0,2}");
		TextFormatter stepSizeFormatter = new TextFormatter<>(change -> 
		stepSizePattern.matcher(change.getControlNewText()).matches() ? change : null);
		xStepSizeField.setTextFormatter(stepSizeFormatter);
		xStepSizePanel.getChildren().addAll(xStepSizeLabel, xStepSizeField);
		rootBox.getChildren().add(xStepSizePanel);
		
		HBox xIterationsPanel = new HBox();
		xIterationsPanel.setSpacing(30);
		xIterationsPanel.setAlignment(Pos.CENTER);
		Label xIterationsLabel = new Label("Number of iterations : ");
		xIterationsLabel.setStyle(setFontBold);
		xIterationsLabel.setPrefWidth(200);
		TextField xIterationsField = new TextField(String.valueOf((int)setting.getXIterations()));
		xIterationsField.setPrefWidth(70);
		// Clamps iterations to 1..15 on focus loss, e.g. "0" and "-5" become "1" and "40" becomes
		// "15". Unparsable text becomes "1".
		xIterationsField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if(!newValue) {
				try {
					double newVal = Double.parseDouble(xIterationsField.getText());
					if(newVal < 1)
						xIterationsField.setText("1");
					else if(newVal > 15)
						xIterationsField.setText("15");
				}catch(NumberFormatException e) {
					xIterationsField.setText("1");
				}
				
			}
		});
		// Two digits with an optional minus while typing, so up to "99" passes until the
		// focus-loss check clamps it to 15.
		Pattern iterationsPattern = Pattern.compile("\\d{0,2}|\\-\\d{0,2}");
		TextFormatter iterationsFormatter = new TextFormatter<>(change -> 
		iterationsPattern.matcher(change.getControlNewText()).matches() ? change : null);
		xIterationsField.setTextFormatter(iterationsFormatter);
		xIterationsPanel.getChildren().addAll(xIterationsLabel, xIterationsField);
		rootBox.getChildren().add(xIterationsPanel);
		
		HBox xMaxAmountPanel = new HBox();
		xMaxAmountPanel.setSpacing(30);
		xMaxAmountPanel.setAlignment(Pos.CENTER);
		Label xMaxAmountLabel = new Label("Max amount of events : ");
		xMaxAmountLabel.setStyle(setFontBold);
		xMaxAmountLabel.setPrefWidth(200);
		TextField xMaxAmountField = new TextField(String.valueOf((int)setting.getXMaxAmountEvents()));
		xMaxAmountField.setPrefWidth(70);
		// Clamps the event limit to 50..5000 on focus loss, e.g. "20" becomes "50" and "9000"
		// becomes "5000". Unparsable text becomes "50".
		xMaxAmountField.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if(!newValue) {
				try {
					double newVal = Double.parseDouble(xMaxAmountField.getText());
					if(newVal < 50)
						xMaxAmountField.setText("50");
					else if(newVal > 5000)
						xMaxAmountField.setText("5000");
				}catch(NumberFormatException e) {
					xMaxAmountField.setText("50");
				}
				
			}
		});
		// Four digits allow up to 9999 while typing, which is why the focus-loss check must bring
		// large values back to 5000.
		Pattern maxAmountPattern = Pattern.compile("\\d{0,4}|\\-\\d{0,4}");
		TextFormatter maxAmountFormatter = new TextFormatter<>(change -> 
		maxAmountPattern.matcher(change.getControlNewText()).matches() ? change : null);
		xMaxAmountField.setTextFormatter(maxAmountFormatter);
		xMaxAmountPanel.getChildren().addAll(xMaxAmountLabel, xMaxAmountField);
		rootBox.getChildren().add(xMaxAmountPanel);
		
		
		Separator separator2 = new Separator();
		separator2.setOrientation(Orientation.HORIZONTAL);
		
				
		Label dragonGreen = new Label("Required For Dragon Green");
		dragonGreen.setStyle(setFontBold);
		rootBox.getChildren().addAll(new Label(""),separator2, dragonGreen, new Label(""));
		
		HBox h3 =new HBox();
		Label gateScatterLabel = new Label("Scatter Gate : ");
		gateScatterLabel.setStyle(setFontBold);
		h3.getChildren().add(gateScatterLabel);
		h3.setPadding(new Insets(0, 0, 0, 20));

		// The same NanoGate objects go into all five selectors, so each box offers the identical
		// list in the same order.
		for(NanoGate gate : NanoGUI.returnGUI().getGates()) {
			scatterGateSelector.getItems().add(gate);
			doubleDiscrimGateSelector.getItems().add(gate);
			gateSelectorFL1.getItems().add(gate);
			gateSelectorFL2.getItems().add(gate);
			gateSelectorFL3.getItems().add(gate);
		}
		// Index -1 clears the selection, so every rebuild starts with no gate chosen. For a box
		// left empty, getSelectedItem returns null at Apply.
		scatterGateSelector.getSelectionModel().select(-1);
		doubleDiscrimGateSelector.getSelectionModel().select(-1);
		gateSelectorFL1.getSelectionModel().select(-1);
		gateSelectorFL2.getSelectionModel().select(-1);
		gateSelectorFL3.getSelectionModel().select(-1);
		scatterGateSelector.setPrefWidth(300);
		doubleDiscrimGateSelector.setPrefWidth(300);
		gateSelectorFL1.setPrefWidth(300);
		gateSelectorFL2.setPrefWidth(300);
		gateSelectorFL3.setPrefWidth(300);

		Separator separator3 = new Separator();
		separator3.setOrientation(Orientation.HORIZONTAL);
		
		Label rainBow = new Label("Required For Rainbow");
		rainBow.setStyle(setFontBold);
		// Adds the scatter selector under the Dragon Green heading, then opens the Rainbow section
		// for the selectors added next.
		rootBox.getChildren().addAll(h3,scatterGateSelector, new Label(""), rainBow, separator3, new Label(""));
	

		Label doubletLabel = new Label("Doublet Gate : ");
		Label fl1Label = new Label("FL-1 Gate : ");
		Label fl2Label = new Label("FL-2 Gate : ");
		Label fl3Label = new Label("FL-3 Gate : ");
		
		doubletLabel.setStyle(setFontBold);
		fl1Label.setStyle(setFontBold);
		fl2Label.setStyle(setFontBold);
		fl3Label.setStyle(setFontBold);

		
		HBox h4 = new HBox();
		h4.getChildren().add(doubletLabel);
		h4.setPadding(new Insets(0, 0, 0, 20));
		rootBox.getChildren().addAll(h4, doubleDiscrimGateSelector);
		
		HBox h5 = new HBox();
		h5.getChildren().add(fl1Label);
		h5.setPadding(new Insets(0, 0, 0, 20));
		rootBox.getChildren().addAll(h5, gateSelectorFL1);
		
		HBox h6 = new HBox();
		h6.getChildren().add(fl2Label);
		h6.setPadding(new Insets(0, 0, 0, 20));
		rootBox.getChildren().addAll(h6, gateSelectorFL2);
		
		HBox h7 = new HBox();
		h7.getChildren().add(fl3Label);
		h7.setPadding(new Insets(0, 0, 0, 20));
		rootBox.getChildren().addAll(h7, gateSelectorFL3, new Label(""));
		
		
		Button applyButton = new Button("Apply");
		applyButton.setPrefWidth(300);
		// Reads the text fields, not the member fields, so edits count only when Apply is pressed.
		// Closing the window any other way leaves the members at the values loaded by update.
		applyButton.setOnAction(event ->{
			mIsRainbowMode = rainbow.isSelected();
			mXMaxAmountEvents = Double.parseDouble(xMaxAmountField.getText());
			mXStartingPosition = Double.parseDouble(xStartingPositionField.getText());
			mXStepSize = Double.parseDouble(xStepSizeField.getText());
			mXIterations = Double.parseDouble(xIterationsField.getText());
			// The end position is the last step of the scan. For example, start -10, step 5 and 4
			// iterations give 5 * (4 - 1) + (-10) = 5.
			mXEndingPosition = (mXStepSize * (mXIterations - 1) ) + mXStartingPosition;
			// Shown as an int, so a fractional result is truncated toward zero.
			xEndingPositionField.setText(String.valueOf((int) mXEndingPosition));
			setting.setXMaxAmountEvents(mXMaxAmountEvents);
			setting.setXStartingPosition(mXStartingPosition);
			setting.setXEndingPosition(mXEndingPosition);
			setting.setXStepSize(mXStepSize);
			setting.setXIterations(mXIterations);
			setting.setIsRainbowMode(mIsRainbowMode);
			// Empties the map first, so gates from an earlier Apply never survive. All five
			// channels are then written, including null for boxes with no selection.
			setting.clearGateMap();
			setting.addGateToMap(TelteMexChannelGate.SCATTER, scatterGateSelector.getSelectionModel().getSelectedItem());
			setting.addGateToMap(TelteMexChannelGate.DOUBLET, doubleDiscrimGateSelector.getSelectionModel().getSelectedItem());
			setting.addGateToMap(TelteMexChannelGate.FL1, gateSelectorFL1.getSelectionModel().getSelectedItem());
			setting.addGateToMap(TelteMexChannelGate.FL2, gateSelectorFL2.getSelectionModel().getSelectedItem());
			setting.addGateToMap(TelteMexChannelGate.FL3, gateSelectorFL3.getSelectionModel().getSelectedItem());
			// Closing fires the hiding handler, which then sees the values just applied here if
			// the procedure flag is on.
			dialog.close();
		});
		rootBox.getChildren().add(applyButton);
		
	}
	/**
	 * Sets if the cv optimize procedure is in running
	 */
	public void setIsOnProcedure(boolean isOnProcedure) {
		// Call this after getInstance, because update sets the flag back to false.
		mIsOnProcedure = isOnProcedure;
	}
	/**
	 * Stores the cv optimize task and the executor it is submitted to when the dialog hides
	 * @param cvOptimize
	 * @param cvExecutor
	 */
	public void setCVOptimizeObject(ChipAlignmentController.RunTelteMex cvOptimize, ExecutorService cvExecutor) {
		// Kept only as references; nothing here starts the task until the dialog hides with the
		// procedure flag set.
		mRunCVOptimize = cvOptimize;
		mCVExecutor = cvExecutor;
	}
	
	/**
	 * Updating the gate list for each combobox
	 */
	public void updateGateList(){
		// Refills the current selectors from the gate list and drops any selection made in them.
		// Unlike update, it keeps the text fields and the member values.
		scatterGateSelector.getItems().clear();
		doubleDiscrimGateSelector.getItems().clear();
		gateSelectorFL1.getItems().clear();
		gateSelectorFL2.getItems().clear();
		gateSelectorFL3.getItems().clear();
		for(NanoGate gate : NanoGUI.returnGUI().getGates()) {
			scatterGateSelector.getItems().add(gate);
			doubleDiscrimGateSelector.getItems().add(gate);
			gateSelectorFL1.getItems().add(gate);
			gateSelectorFL2.getItems().add(gate);
			gateSelectorFL3.getItems().add(gate);
		}
		// Clears the selection, as update does, so the user has to pick gates again after a
		// refresh.
		scatterGateSelector.getSelectionModel().select(-1);
		doubleDiscrimGateSelector.getSelectionModel().select(-1);
		gateSelectorFL1.getSelectionModel().select(-1);
		gateSelectorFL2.getSelectionModel().select(-1);
		gateSelectorFL3.getSelectionModel().select(-1);
	}
	/**
	 * Returns the stage where this dialog is present
	 */
	@Override
	public Stage getDialog() {
		// Callers show or hide this Stage. Hiding it is what can launch the optimization task.
		return dialog;
	}

	private void createScene() {
		// Built once around rootBox. Rebuilds change only its children, so the Stage keeps the
		// same Scene for its whole life.
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}

}
