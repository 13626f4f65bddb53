/*
 * Tracks the sample and sheath fluid volumes, in millilitres, behind a JavaFX dialog, showing each
 * on a Medusa gauge and raising a one-time modal warning when a volume falls to its low threshold.
 * Volumes change through the dialog's set, add and remove handlers and through callers of
 * decrementFluidics, changeSampleValue and changeSheathValue. Every one of these paths ends in
 * setSampleFluidInTube or setSheathFluidInTube, which clamp the value, refresh the gauge and
 * label, recompute the low flag and call setWarningContentText. The alert-shown flags are shared
 * state: setWarningContentText sets them after alerting, and user actions clear them so the next
 * low reading can alert again. Low thresholds and the sample tube size persist in user
 * Preferences, and the single controller is created by loading the FXML through getInstance.
 */
package gui_controller;

import enums.FluidicsMonitorOperation;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.Marker;
import eu.hansolo.medusa.Section;

import gui.HelperMethods;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.swing.text.NumberFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

import static enums.FluidicsMonitorOperation.ADD_SAMPLE;
import static enums.FluidicsMonitorOperation.ADD_SHEATH;
import static enums.FluidicsMonitorOperation.REMOVE_SAMPLE;
import static enums.FluidicsMonitorOperation.REMOVE_SHEATH;

public class FluidicsMonitorDialogController {

    private static final Logger log = LogManager.getLogger(FluidicsMonitorDialogController.class);
    /**
     * Set only at the end of initialize, so getInstance can return it only after the stages and
     * listeners exist.
     */
    private static FluidicsMonitorDialogController instance;
    /**
     * Per-user preferences node named after this class; holds the two low thresholds and the
     * sample tube size across runs.
     */
    private static final Preferences preferences = Preferences.userRoot().node(FluidicsMonitorDialogController.class.getName());
    private static final String SAMPLE_LOW_THRESHOLD_PREFERENCE_KEY = "sample_low_threshold";
    private static final String SHEATH_LOW_THRESHOLD_PREFERENCE_KEY = "sheath_low_threshold";
    private static final String SAMPLE_TUBE_SIZE_PREFERENCE_KEY = "sample_tube_size";
    /**
     * Sheath capacity in mL; also the cap for sheath amount fields and the sheath threshold.
     */
    public static final float SHEATH_MAX_FLUID = 50;
    /**
     * Default sample low threshold in mL, used when none is stored or an entered threshold lies
     * outside 0 to the tube size.
     */
    public static final float SAMPLE_LOW_VALUE = 0.2f;
    /**
     * Default sheath low threshold in mL, with the same fallback role for sheath.
     */
    public static final float SHEATH_LOW_VALUE = 8;
    /**
     * Tube capacities in mL; initialize compares the stored size against these with exact float
     * equality to pick the matching choice.
     */
    public static final float TUBE_SIZE_ONE_POINT_SEVEN_ML = 1.7f;
    public static final float TUBE_SIZE_TWO_ML = 2;
    public static final float TUBE_SIZE_FIVE_ML = 5;
    /**
     * Choice box labels; the choice handler maps them back to the float sizes above, and any other
     * text maps to 5 mL.
     */
    public static final String TUBE_SIZE_ONE_POINT_SEVEN_ML_STRING = "1.7mL";
    public static final String TUBE_SIZE_TWO_ML_STRING = "2mL";
    public static final String TUBE_SIZE_FIVE_ML_STRING = "5ml";
    /**
     * When false, setWarningContentText only hides the low note and never opens the warning stage.
     */
    private boolean showFluidLowAlerts;
    /**
     * The fluid setters keep each of these equal to "volume is at or below its threshold";
     * threshold edits can also clear them.
     */
    private boolean isSampleLow;
    private boolean isSheathLow;
    /**
     * Current volumes in mL, clamped by the setters to 0..sampleTubeSize and 0..SHEATH_MAX_FLUID.
     */
    private float sampleFluidInTube;
    private float sheathFluidInTube;
    private float sampleTubeSize;
    private float sampleLowThreshold;
    private float sheathLowThreshold;
    private Stage fluidicsMonitorDialogStage;
    /**
     * Modal, always-on-top window reused for every low warning; initializeAlert replaces its scene
     * each time a warning is shown.
     */
    private Stage fluidLowStage;
    /**
     * True once the warning for that fluid has been shown; blocks repeats until a user action
     * clears it.
     */
    private boolean sampleLowAlertShown;
    private boolean sheathLowAlertShown;
    /**
     * Cleared by a mouse click in the threshold field; the first apply after that click resets the
     * alert flag and sets this, so later focus losses without a new click leave the alert flag
     * alone.
     */
    private boolean settingSampleLowTextFieldChanged;
    private boolean settingSheathLowTextFieldChanged;

    @FXML
    private VBox fluidicsMonitorDialogRoot;
    @FXML
    private RadioButton setUpSwitch;
    @FXML
    private VBox sampleSetupControls;
    @FXML
    private VBox sampleAdjustControls;
    @FXML
    private VBox sheathSetupControls;
    @FXML
    private VBox sheathAdjustControls;
    @FXML
    private RadioButton showAlertsOnSwitch;
    @FXML
    private RadioButton showAlertsOffSwitch;
    @FXML
    private ToolBar setupToolBar;
    @FXML
    private TextField sampleLowWarningThresholdTextField;
    @FXML
    private TextField sampleSetAmountTextField;
    @FXML
    private TextField sampleAddAmountTextField;
    @FXML
    private TextField sampleRemoveAmountTextField;
    @FXML
    private TextField sheathLowWarningThresholdTextField;
    @FXML
    private TextField sheathSetAmountTextField;
    @FXML
    private TextField sheathAddAmountTextField;
    @FXML
    private TextField sheathRemoveAmountTextField;
    @FXML
    private HBox sampleTubeSizeHBox;
    @FXML
    private Label sampleTubeSizeLabel;
    @FXML
    private ChoiceBox<String> sampleTubeSizeChoiceBox;
    @FXML
    private Gauge sampleGauge;
    @FXML
    private Gauge sheathGauge;
    @FXML
    private Label sampleResultLabel;
    @FXML
    private Label sheathResultLabel;
    @FXML
    private Label fluidIsLowNote;
    @FXML
    private Label alertsStateNote;
    @FXML
    private Label samplePumpStateLabel;
    @FXML
    private Label sheathPumpStateLabel;
    @FXML
    private Label sampleEtaUntilEmptyLabel;
    @FXML
    private Label sheathEtaUntilEmptyLabel;

    /**
     * Double-checked lazy creation: the class lock lets only one thread load the FXML, and
     * instance is re-read inside the lock in case another thread finished loading first.
     */
    public static FluidicsMonitorDialogController getInstance() {
        FluidicsMonitorDialogController controller = instance;
        if (controller == null) {
            synchronized (FluidicsMonitorDialogController.class) {
                controller = instance;
                if (controller == null) {
                    // loading the FXML runs initialize(), which sets the instance
                    HelperMethods.loadFXML("fluidicsMonitorDialog");
                    controller = instance;
                }
            }
        }
        return controller;
    }

    /**
     * Order matters here: showFluidLowAlerts is false before the fluid setters run, so their
     * setWarningContentText calls return early instead of touching fluidLowStage, which is only
     * created near the end. The thresholds and tube size are read before setSampleFluidInTube so
     * its clamp and low check use them.
     */
    @FXML
    public void initialize() {
        sampleLowAlertShown = false;
        sheathLowAlertShown = false;
        showFluidLowAlerts = false;
        settingSheathLowTextFieldChanged = false;
        settingSampleLowTextFieldChanged = false;
        showAlertsOffSwitch.setSelected(true);
        setUpSwitch.setSelected(true);
        sampleAdjustControls.setVisible(false);
        sheathAdjustControls.setVisible(false);
        sampleSetupControls.setVisible(true);
        sheathSetupControls.setVisible(true);
        sampleTubeSizeHBox.setVisible(true);
        sampleLowThreshold = preferences.getFloat(SAMPLE_LOW_THRESHOLD_PREFERENCE_KEY, SAMPLE_LOW_VALUE);
        sheathLowThreshold = preferences.getFloat(SHEATH_LOW_THRESHOLD_PREFERENCE_KEY, SHEATH_LOW_VALUE);

        // Each gauge gets a red band from 0 to its threshold and a coloured band from the
        // threshold to capacity.
        sheathGauge.clearSections();
        sheathGauge.addSection(new Section(0, sheathLowThreshold, Color.FIREBRICK));
        sheathGauge.addSection(new Section(sheathLowThreshold, SHEATH_MAX_FLUID, Color.BLUE));
        sampleGauge.clearSections();
        sampleGauge.addSection(new Section(0, sampleLowThreshold, Color.FIREBRICK));
        sampleGauge.addSection(new Section(sampleLowThreshold, sampleTubeSize, Color.PINK));
        sampleLowWarningThresholdTextField.setText(String.valueOf(sampleLowThreshold));
        sheathLowWarningThresholdTextField.setText(String.valueOf(sheathLowThreshold));
        isSampleLow = false;
        isSheathLow = false;
        fluidIsLowNote.setVisible(false);

        sampleTubeSize = preferences.getFloat(SAMPLE_TUBE_SIZE_PREFERENCE_KEY, TUBE_SIZE_FIVE_ML);
        sampleTubeSizeChoiceBox.getItems().addAll(TUBE_SIZE_ONE_POINT_SEVEN_ML_STRING, TUBE_SIZE_TWO_ML_STRING, TUBE_SIZE_FIVE_ML_STRING);
        // The sample starts full at the tube size (a stored 2 gives 2 mL), and the sheath starts
        // full at 50 mL.
        setSampleFluidInTube(sampleTubeSize);

        setSheathFluidInTube(SHEATH_MAX_FLUID);

        // An exact float match picks the choice; a stored value other than 1.7 or 2 shows the 5 mL
        // choice and label.
        if (sampleTubeSize == TUBE_SIZE_ONE_POINT_SEVEN_ML) {
            sampleTubeSizeChoiceBox.setValue(TUBE_SIZE_ONE_POINT_SEVEN_ML_STRING);
            sampleTubeSizeLabel.setText("mL / " + TUBE_SIZE_ONE_POINT_SEVEN_ML_STRING);
        } else if (sampleTubeSize == TUBE_SIZE_TWO_ML) {
            sampleTubeSizeChoiceBox.setValue(TUBE_SIZE_TWO_ML_STRING);
            sampleTubeSizeLabel.setText("mL / " + TUBE_SIZE_TWO_ML_STRING);
        } else {
            sampleTubeSizeChoiceBox.setValue(TUBE_SIZE_FIVE_ML_STRING);
            sampleTubeSizeLabel.setText("mL / 5mL");
        }

        fluidicsMonitorDialogStage = new Stage();
        fluidicsMonitorDialogStage.setTitle("Fluidics Monitor");
        fluidicsMonitorDialogStage.getIcons().add(new Image("images/Icon.png"));
        fluidicsMonitorDialogStage.setResizable(false);
        // The injected root becomes this stage's scene; the stage is only shown through
        // showDialog.
        fluidicsMonitorDialogStage.setScene(new Scene(fluidicsMonitorDialogRoot));

        // Each amount field is normalised on focus loss, capped by the tube size or the sheath
        // capacity, so the button handlers can parse it as a float.
        sampleSetAmountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            //when focus is lost, format
            if (!newValue) {
                formatFluidInputText(sampleSetAmountTextField, sampleTubeSize);
            }
        });

        sampleAddAmountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                formatFluidInputText(sampleAddAmountTextField, sampleTubeSize);
            }
        });

        sampleRemoveAmountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                formatFluidInputText(sampleRemoveAmountTextField, sampleTubeSize);
            }
        });

        sheathSetAmountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            //when focus is lost, format
            if (!newValue) {
                formatFluidInputText(sheathSetAmountTextField, SHEATH_MAX_FLUID);
            }
        });

        sheathAddAmountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                formatFluidInputText(sheathAddAmountTextField, SHEATH_MAX_FLUID);
            }
        });

        sheathRemoveAmountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                formatFluidInputText(sheathRemoveAmountTextField, SHEATH_MAX_FLUID);
            }
        });

        // Threshold fields apply and persist their value on focus loss rather than on each
        // keystroke.
        sampleLowWarningThresholdTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                onSampleLowWarningThresholdTextFieldChanged();
            }
        });

        sheathLowWarningThresholdTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                onSheathLowWarningThresholdTextFieldChanged();
            }
        });

        // Created hidden; initializeAlert gives it a scene each time a warning is shown.
        fluidLowStage = new Stage();
        fluidLowStage.initModality(Modality.APPLICATION_MODAL);
        fluidLowStage.setAlwaysOnTop(true);
        fluidLowStage.setResizable(false);
        fluidLowStage.setTitle("Warning");
        fluidLowStage.getIcons().add(new Image("images/Icon.png"));
        fluidLowStage.hide();
        instance = this;
    }

    /**
     * Setup mode shows the toolbar and setup boxes and hides the adjust boxes;
     * onAdjustVolumeSwitchSelected does the reverse.
     */
    @FXML
    private void onSetUpSwitchSelected() {
        setupToolBar.setVisible(true);
        sampleAdjustControls.setVisible(false);
        sheathAdjustControls.setVisible(false);
        sampleSetupControls.setVisible(true);
        sheathSetupControls.setVisible(true);
    }

    @FXML
    private void onAdjustVolumeSwitchSelected() {
        setupToolBar.setVisible(false);
        sampleAdjustControls.setVisible(true);
        sheathAdjustControls.setVisible(true);
        sampleSetupControls.setVisible(false);
        sheathSetupControls.setVisible(false);
    }

    /**
     * Clearing both shown flags lets the next fluid update alert again for a fluid that is already
     * low.
     */
    @FXML
    private void onShowAlertsOnSwitchSelected() {
        showFluidLowAlerts = true;
        sampleLowAlertShown = false;
        sheathLowAlertShown = false;
        Platform.runLater(() -> alertsStateNote.setText("Low Fluid Alert On."));
    }

    /**
     * Also clears the flags, so turning alerts back on later starts without any warning marked as
     * shown.
     */
    @FXML
    private void onShowAlertsOffSwitchSelected() {
        showFluidLowAlerts = false;
        sampleLowAlertShown = false;
        sheathLowAlertShown = false;
        Platform.runLater(() -> alertsStateNote.setText("Low Fluid Alert Off."));
    }

    /**
     * Clears both flags so a low reading after this set alerts again. Empty text is ignored;
     * otherwise the amount is clamped to 0..tube size, e.g. 3 in a 2 mL tube sets 2.
     */
    @FXML
    private void onSampleSetAmountActionButtonClick() {
        sampleLowAlertShown = false;
        sheathLowAlertShown = false;
        if (sampleSetAmountTextField.getText().equals("")) {
            return;
        }

        // Float.parseFloat throws on non-numeric text; the focus-loss listener rewrites the field
        // to a plain number.
        float textFieldAmount = Float.parseFloat(sampleSetAmountTextField.getText());

        if (textFieldAmount > sampleTubeSize) {
            setSampleFluidInTube(sampleTubeSize);
        } else if (textFieldAmount < 0) {
            setSampleFluidInTube(0);
        } else {
            setSampleFluidInTube(textFieldAmount);
        }
    }

    /**
     * Sheath counterpart of the sample set handler using the 50 mL cap: 60 sets 50 and -1 sets 0.
     */
    @FXML
    private void onSheatheSetAmountActionButtonClick() {
        sampleLowAlertShown = false;
        sheathLowAlertShown = false;
        if (sheathSetAmountTextField.getText().equals("")) {
            return;
        }

        float textFieldAmount = Float.parseFloat(sheathSetAmountTextField.getText());

        if (textFieldAmount > SHEATH_MAX_FLUID) {
            setSheathFluidInTube(SHEATH_MAX_FLUID);
        } else if (textFieldAmount < 0) {
            setSheathFluidInTube(0);
        } else {
            setSheathFluidInTube(textFieldAmount);
        }
    }

    /**
     * Maps the chosen label to a capacity, falling back to 5 mL for null or unknown text, then
     * rescales the gauge, redraws its bands and stores the size.
     */
    @FXML
    private void onSampleTubeSizeChoiceBoxSelected(ActionEvent e) {
        sampleLowAlertShown = false;
        sheathLowAlertShown = false;
        ChoiceBox target = (ChoiceBox) e.getTarget();
        SingleSelectionModel<String> targetSelectionModel = target.getSelectionModel();
        String selectedTubeSize = targetSelectionModel.getSelectedItem();

        if ((selectedTubeSize != null) && (selectedTubeSize.equals(TUBE_SIZE_ONE_POINT_SEVEN_ML_STRING))) {
            sampleTubeSize = TUBE_SIZE_ONE_POINT_SEVEN_ML;
            sampleTubeSizeLabel.setText("mL / " + TUBE_SIZE_ONE_POINT_SEVEN_ML_STRING);
        } else if ((selectedTubeSize != null) && (selectedTubeSize.equals(TUBE_SIZE_TWO_ML_STRING))) {
            sampleTubeSize = TUBE_SIZE_TWO_ML;
            sampleTubeSizeLabel.setText("mL / " + TUBE_SIZE_TWO_ML_STRING);
        } else {
            sampleTubeSize = TUBE_SIZE_FIVE_ML;
            sampleTubeSizeLabel.setText("mL / 5mL");
        }

        sampleGauge.setMaxValue(sampleTubeSize);
        sampleGauge.clearSections();
        sampleGauge.addSection(new Section(0, sampleLowThreshold, Color.FIREBRICK));
        sampleGauge.addSection(new Section(sampleLowThreshold, sampleTubeSize, Color.PINK));

        // A failed flush is only logged; the new size still applies for this session.
        try {
            preferences.putFloat(SAMPLE_TUBE_SIZE_PREFERENCE_KEY, sampleTubeSize);
            preferences.flush();
        } catch (BackingStoreException exception) {
            log.error("Error setting sample tube size in preferences ", exception);
        }
    }

    /**
     * Applies the threshold field: reformat, parse, fall back to 0.2 mL when outside 0..tube size,
     * redraw the marker and bands, clear the low flag if the volume is now above it, and persist.
     * Example: entering 0.5 with 1 mL in a 2 mL tube moves the marker to 0.5 and clears
     * isSampleLow.
     */
    @FXML
    private void onSampleLowWarningThresholdTextFieldChanged() {
        // Only the first apply after a click in the field resets the alert flag; see the
        // mouse-click handlers at the bottom.
        if (!settingSampleLowTextFieldChanged) {
            sampleLowAlertShown = false;
            settingSampleLowTextFieldChanged = true;
        }

        formatFluidInputText(sampleLowWarningThresholdTextField, sampleTubeSize);
        float sampleLowerThresholdValue = Float.parseFloat(sampleLowWarningThresholdTextField.getText());

        sampleLowThreshold = ((sampleLowerThresholdValue > sampleTubeSize) || (sampleLowerThresholdValue < 0)) ? SAMPLE_LOW_VALUE : sampleLowerThresholdValue;
        sampleGauge.clearMarkers();
        sampleGauge.addMarker(new Marker(sampleLowThreshold, "Low At", Color.FIREBRICK));
        sampleGauge.clearSections();
        sampleGauge.addSection(new Section(0, sampleLowThreshold, Color.FIREBRICK));
        sampleGauge.addSection(new Section(sampleLowThreshold, sampleTubeSize, Color.PINK));

        // This only clears the flag; a volume at or below the new threshold is flagged on the next
        // setSampleFluidInTube call.
        if (getSampleValue() > sampleLowThreshold) {
            isSampleLow = false;
            setWarningContentText();
        }

        try {
            preferences.putFloat(SAMPLE_LOW_THRESHOLD_PREFERENCE_KEY, sampleLowThreshold);
            preferences.flush();
        } catch (BackingStoreException exception) {
            log.error("Error setting Sample lower threshold in preferences", exception);
        }
    }

    /**
     * Sheath counterpart of the sample threshold handler, bounded by 50 mL with an 8 mL fallback.
     */
    @FXML
    private void onSheathLowWarningThresholdTextFieldChanged() {
        if (!settingSheathLowTextFieldChanged) {
            sheathLowAlertShown = false;
            settingSheathLowTextFieldChanged = true;
        }

        formatFluidInputText(sheathLowWarningThresholdTextField, SHEATH_MAX_FLUID);
        float sheathLowerThresholdValue = Float.parseFloat(sheathLowWarningThresholdTextField.getText());

        sheathLowThreshold = ((sheathLowerThresholdValue > SHEATH_MAX_FLUID) || (sheathLowerThresholdValue < 0)) ? SHEATH_LOW_VALUE : sheathLowerThresholdValue;
        sheathGauge.clearMarkers();
        sheathGauge.addMarker(new Marker(sheathLowThreshold, "Low At", Color.FIREBRICK));
        sheathGauge.clearSections();
        sheathGauge.addSection(new Section(0, sheathLowThreshold, Color.FIREBRICK));
        sheathGauge.addSection(new Section(sheathLowThreshold, SHEATH_MAX_FLUID, Color.BLUE));

        if (getSheathValue() > sheathLowThreshold) {
            isSheathLow = false;
            setWarningContentText();
        }

        try {
            preferences.putFloat(SHEATH_LOW_THRESHOLD_PREFERENCE_KEY, sheathLowThreshold);
            preferences.flush();
        } catch (BackingStoreException exception) {
            log.error("Error setting Sheath lower threshold in preferences", exception);
        }
    }

    /**
     * Normalises a fluid amount field to a non-negative number no larger than maxFluid, written
     * with at most two decimals.
     */
    public void formatFluidInputText(TextField textFieldToFormat, float maxFluid) {

        // Empty text becomes "0.0" so the parse below has a number to work on.
        if (textFieldToFormat.getText().equals("")) {
            textFieldToFormat.setText("0.0");
        }

        // For non-numeric text, keep only digits and dots, then drop every dot that has another
        // dot after it, keeping the last. Example: "a1.2.3" becomes "1.2.3" and then "12.3"; "-4"
        // becomes "4".
        if (!textFieldToFormat.getText().matches("^([0-9]*[.])?[0-9]+$")) {
            textFieldToFormat.setText(textFieldToFormat.getText().replaceAll("[^\\d.]", ""));
            textFieldToFormat.setText(textFieldToFormat.getText().replaceAll("\\.(?=.*\\.)", ""));
        }


        // Setting the minimum also makes the formatter's value class Float, so stringToValue
        // returns a Float, and values outside 0..maxFluid are rejected with ParseException. Zero
        // fraction digits affects formatting only, not parsing.
        NumberFormat format = DecimalFormat.getInstance();
        format.setGroupingUsed(true);
        format.setMaximumFractionDigits(0);
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setCommitsOnValidEdit(true);
        formatter.setMinimum(0.0f);
        formatter.setMaximum(maxFluid);

        Float newValue;
        try {
            newValue = (Float) formatter.stringToValue(textFieldToFormat.getText());
            if (newValue < 0) {
                newValue = 0.0f;
            }
        } catch (ParseException e) {
            // Rejected text, including a value above maxFluid, becomes 0; e.g. 7 with a 5 mL cap
            // shows "0".
            newValue = 0.0f;
        }

        // At most two decimals: 1.256 shows "1.26" and 3.0 shows "3".
        textFieldToFormat.setText(new DecimalFormat("##.##").format(newValue));
    }

    /**
     * Clears only the sample flag before the change, so a result that is still low alerts again.
     */
    @FXML
    private void onAddFluidToSample() {
        sampleLowAlertShown = false;
        updateFluid(ADD_SAMPLE, sampleFluidInTube, sampleGauge, sampleAddAmountTextField, sampleTubeSize);
    }

    @FXML
    private void onRemoveFluidFromSample() {
        sampleLowAlertShown = false;
        updateFluid(REMOVE_SAMPLE, sampleFluidInTube, sampleGauge, sampleRemoveAmountTextField, sampleTubeSize);
    }

    /**
     * Clears only the sheath flag, for the same reason as the sample handlers.
     */
    @FXML
    private void onAddFluidToSheath() {
        sheathLowAlertShown = false;
        updateFluid(ADD_SHEATH, sheathFluidInTube, sheathGauge, sheathAddAmountTextField, SHEATH_MAX_FLUID);
    }

    @FXML
    private void onRemoveFluidFromSheath() {
        sheathLowAlertShown = false;
        updateFluid(REMOVE_SHEATH, sheathFluidInTube, sheathGauge, sheathRemoveAmountTextField, SHEATH_MAX_FLUID);
    }

    /**
     * Applies an add or remove to the volume passed in, clamps it to maxFluidValue or 0 and routes
     * it to the matching setter. Example: 1.5 mL in a 2 mL tube plus 1 gives 2.5, so the tube is
     * set to 2; 0.5 minus 0.7 sets 0. Empty text changes nothing.
     */
    private void updateFluid(FluidicsMonitorOperation fluidicsMonitorOperation, float targetExistingValueInTube, Gauge targetGauge, TextField targetTextField, float maxFluidValue) {
        float textFieldAmount;

        if (targetTextField.getText().equals("")) {
            return;
        } else {
            textFieldAmount = Float.parseFloat(targetTextField.getText());
        }

        // Only ADD operations take this branch and only REMOVE ones the next, so any other
        // operation value changes nothing.
        if ((fluidicsMonitorOperation == ADD_SAMPLE) || (fluidicsMonitorOperation == ADD_SHEATH)) {
            if ((targetExistingValueInTube + textFieldAmount) > maxFluidValue) {
                if (fluidicsMonitorOperation == ADD_SAMPLE)
                    setSampleFluidInTube(maxFluidValue);
                else
                    setSheathFluidInTube(maxFluidValue);
            } else {
                if (fluidicsMonitorOperation == ADD_SAMPLE)
                    setSampleFluidInTube(targetExistingValueInTube + textFieldAmount);
                else
                    setSheathFluidInTube(targetExistingValueInTube + textFieldAmount);
            }
        }

        if ((fluidicsMonitorOperation == REMOVE_SAMPLE) || (fluidicsMonitorOperation == REMOVE_SHEATH)) {
            if ((targetExistingValueInTube - textFieldAmount) < 0) {
                if (fluidicsMonitorOperation == REMOVE_SAMPLE)
                    setSampleFluidInTube(0);
                else
                    setSheathFluidInTube(0);
            } else {
                if (fluidicsMonitorOperation == REMOVE_SAMPLE)
                    setSampleFluidInTube(targetExistingValueInTube - textFieldAmount);
                else
                    setSheathFluidInTube(targetExistingValueInTube - textFieldAmount);
            }
        }
    }

    /**
     * Shows or hides the "fluid is low" note on this dialog as well as the "fluid is low" alert
     */
    public void setWarningContentText() {
        // With alerts off, only the note is hidden; the low flags and shown flags stay as they
        // are.
        if (!showFluidLowWarnings()) {
            fluidIsLowNote.setVisible(false);
            return;
        }

        String fluidLowDialogText;
        // Both low gives one combined alert if either was not yet shown, and then both flags are
        // set. Otherwise each fluid alerts alone, once, until its flag is cleared. If every low
        // fluid was already alerted, the note is left as it is.
        if (isSampleLow && isSheathLow) {
            if ((!sampleLowAlertShown) || (!sheathLowAlertShown)) {
                fluidLowDialogText = "Sample and Sheath volume are low.";
                fluidIsLowNote.setText(fluidLowDialogText);
                fluidIsLowNote.setVisible(true);
                // Runs on the FX thread. initializeAlert must run first because it puts the
                // DialogPane scene on fluidLowStage that the cast below reads.
                Platform.runLater(() -> {
                    initializeAlert();
                    ((DialogPane) fluidLowStage.getScene().getRoot()).setContentText(fluidLowDialogText);
                    fluidLowStage.show();
                    fluidLowStage.toFront();
                });

                sampleLowAlertShown = true;
                sheathLowAlertShown = true;
            }
        } else if (isSampleLow && !sampleLowAlertShown) {
            fluidLowDialogText = "Sample volume is low.";
            fluidIsLowNote.setText(fluidLowDialogText);
            fluidIsLowNote.setVisible(true);
            Platform.runLater(() -> {
                initializeAlert();
                ((DialogPane) fluidLowStage.getScene().getRoot()).setContentText(fluidLowDialogText);
                fluidLowStage.show();
                fluidLowStage.toFront();
            });

            sampleLowAlertShown = true;
        } else if (isSheathLow && !sheathLowAlertShown) {
            fluidLowDialogText = "Sheath volume is low.";
            fluidIsLowNote.setText(fluidLowDialogText);
            fluidIsLowNote.setVisible(true);
            Platform.runLater(() -> {
                initializeAlert();
                ((DialogPane) fluidLowStage.getScene().getRoot()).setContentText(fluidLowDialogText);
                fluidLowStage.show();
                fluidLowStage.toFront();
            });

            sheathLowAlertShown = true;
        } else if (!isSampleLow && !isSheathLow) {
            fluidIsLowNote.setVisible(false);
        }
    }

    /**
     * Builds a fresh information Alert and hands its DialogPane's scene to fluidLowStage, so the
     * stage is shown, not the Alert; the OK button closes that stage.
     */
    private void initializeAlert() {
        Alert fluidLowAlert = new Alert(AlertType.INFORMATION);
        fluidLowAlert.setTitle("Warning");
        fluidLowAlert.setHeaderText(null);
        fluidLowAlert.setGraphic(new ImageView(new Image("images/microWolf.png")));
        DialogPane dialogPane = fluidLowAlert.getDialogPane();
        dialogPane.setPadding(new Insets(10, 0, 10, 0));
        Button okButton = ((Button) dialogPane.lookupButton(ButtonType.OK));
        okButton.setOnAction((ActionEvent e) -> {
            fluidLowStage.close();
        });

        fluidLowStage.setScene(dialogPane.getScene());
        fluidLowStage.hide();
    }

    /**
     * Wrapped in runLater so callers off the FX thread can close the dialog.
     */
    public void closeDialog() {
        Platform.runLater(() -> fluidicsMonitorDialogStage.close());
    }

    /**
     * Subtracts what both pumps used over the period. A rate in µL/min divided by 60 gives µL/s,
     * times the seconds gives µL, and divided by 1000 gives mL; e.g. 30 µL/min over 10 s is 5 µL,
     * so 0.005 mL comes off the sample. The setters clamp at 0.
     */
    public void decrementFluidics(int periodInSeconds) {
        float sampleAmountUsedMicroLiter = (UtilityMethods.getSampleMicroliterPerMinute() / 60.0f) * (periodInSeconds);
        float sampleAmountUsedMilliLiter = sampleAmountUsedMicroLiter / 1000;
        changeSampleValue(0 - sampleAmountUsedMilliLiter);

        float sheathAmountUsedMicroLiter = (UtilityMethods.getSheathMicroliterPerMinute() / 60.0f) * (periodInSeconds);
        float sheathAmountUsedMilliLiter = sheathAmountUsedMicroLiter / 1000;
        changeSheathValue(0 - sheathAmountUsedMilliLiter);
    }

    /**
     * Relative change; a negative value drains, and setSampleFluidInTube clamps the result.
     */
    public void changeSampleValue(float valueToChangeBy) {
        setSampleFluidInTube(getSampleValue() + valueToChangeBy);
    }

    /**
     * Clamps to 0..sampleTubeSize, updates the gauge and label, recomputes the low flag and
     * re-evaluates warnings.
     */
    public void setSampleFluidInTube(float value) {
        if (value < 0) {
            sampleFluidInTube = 0;
        } else if (value > sampleTubeSize) {
            sampleFluidInTube = sampleTubeSize;
        } else {
            sampleFluidInTube = value;
        }

        sampleGauge.setValue(sampleFluidInTube);

        // Two decimals for the label: 1.2345 becomes 123.45, rounds to 123 and shows 1.23.
        final float roundedValue = (float) (Math.round(getSampleValue() * 100F)) / 100F;
        Platform.runLater(() -> sampleResultLabel.setText(String.valueOf(roundedValue)));

        // Together these checks leave isSampleLow true exactly when the volume is at or below the
        // threshold; e.g. 0.2 with a 0.2 threshold is low and 0.21 is not.
        if (!isSampleLow && (sampleFluidInTube <= sampleLowThreshold)) {
            isSampleLow = true;
        }

        if (getSampleValue() > sampleLowThreshold) {
            isSampleLow = false;
        }

        setWarningContentText();
    }

    public float getSampleValue() {
        return sampleFluidInTube;
    }

    public void changeSheathValue(float valueToChangeBy) {
        setSheathFluidInTube(getSheathValue() + valueToChangeBy);
    }

    /**
     * Same as the sample setter over 0..50 mL; here both the gauge and the label take the rounded
     * value on the FX thread.
     */
    public void setSheathFluidInTube(float value) {
        if (value < 0) {
            sheathFluidInTube = 0;
        } else if (value > SHEATH_MAX_FLUID) {
            sheathFluidInTube = SHEATH_MAX_FLUID;
        } else {
            sheathFluidInTube = value;
        }

        float roundedValue = (float) (Math.round(sheathFluidInTube * 100F)) / 100F;
        Platform.runLater(() -> {
            sheathGauge.setValue(roundedValue);
            sheathResultLabel.setText(String.valueOf(roundedValue));
        });

        if (!isSheathLow && (sheathFluidInTube <= sheathLowThreshold)) {
            isSheathLow = true;
        }

        if (getSheathValue() > sheathLowThreshold) {
            isSheathLow = false;
        }

        setWarningContentText();
    }

    public float getSheathValue() {
        return sheathFluidInTube;
    }

    public void showDialog() {
        Platform.runLater(() -> fluidicsMonitorDialogStage.show());
    }

    /**
     * Read by setWarningContentText; true only after the alerts-on switch has been selected.
     */
    public boolean showFluidLowWarnings() {
        return showFluidLowAlerts;
    }

    /**
     * Sets the pump state and time-to-empty labels. Minutes left are the volume in µL divided by
     * the rate in µL per minute; e.g. 2 mL at 40 µL/min is 2000/40 = 50 minutes. A rate of zero or
     * less shows "Off" and "-", which also avoids dividing by zero.
     */
    public void updateSummaryLabels(float sampleMicrolitersPerMinute, float sheathMicrolitersPerMinute) {
        Platform.runLater(() -> {
            if (sampleMicrolitersPerMinute > 0) {
                samplePumpStateLabel.setText("On");
                float sampleInTubeUl = sampleFluidInTube * 1000;
                Float sampleTimeRemaining = sampleInTubeUl / sampleMicrolitersPerMinute;
                // "##" shows whole minutes, rounding half to even as DecimalFormat does by
                // default.
                sampleEtaUntilEmptyLabel.setText(String.valueOf(new DecimalFormat("##").format(sampleTimeRemaining)) + " minutes");
            } else {
                samplePumpStateLabel.setText("Off");
                sampleEtaUntilEmptyLabel.setText("-");
            }

            if (sheathMicrolitersPerMinute > 0) {
                sheathPumpStateLabel.setText("On");
                float sheathInTubeUl = sheathFluidInTube * 1000;
                Float sheathTimeRemaining = sheathInTubeUl / sheathMicrolitersPerMinute;
                sheathEtaUntilEmptyLabel.setText(String.valueOf(new DecimalFormat("##").format(sheathTimeRemaining)) + " minutes");
            } else {
                sheathPumpStateLabel.setText("Off");
                sheathEtaUntilEmptyLabel.setText("-");
            }
        });
    }

    /**
     * Marks the start of a new edit, so the next threshold apply resets the sample alert flag.
     */
    public void onSampleLowWarningThresholdTextFieldMouseClicked(MouseEvent mouseEvent) {
        settingSampleLowTextFieldChanged = false;
    }

    /**
     * Marks the start of a new edit, so the next threshold apply resets the sheath alert flag.
     */
    public void onSheathLowWarningThresholdTextFieldMouseClicked(MouseEvent mouseEvent) {
        settingSheathLowTextFieldChanged = false;
    }
}
