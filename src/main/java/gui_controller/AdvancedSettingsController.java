/*
 * Builds the "Detection Settings" panel from an FXML layout and keeps its controls in step with
 * the current laser combination and the instrument: three preset buttons, a primary and secondary
 * trigger channel with thresholds, and six PMT gain fields. User edits to the gains, trigger
 * channel or threshold go through updateSettings, which copies them into the hardware controller's
 * SettingsHousing while holding that controller's lock and then hands it to setNewSettings. As a
 * laser-combo observer, the panel switches between a Gen2 layout (six gain fields and a secondary
 * trigger) and a four-field layout, rebuilding the trigger dropdown each time. Much of the UI work
 * is queued with Platform.runLater, so getters can return values before queued updates have been
 * applied. setCurrentVoltages loads a file's trigger and gains into the panel, and
 * updateVoltagesFcsSettings writes the panel's gains back into a file's settings.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import controller.wolf.ApplicationLaserCombo;
import controller.wolf.ApplicationLaserComboObserver;

import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;

import enums.CartridgeMaterialType;
import enums.WorkflowStatus;

import file.configs.WOLFSettings;

import graphing.FCSSetting;

import gui.HelperMethods;
import gui.IPmtGainFieldObserver;
import gui.NanoGUI;
import gui.PMTGainField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import model.SortGateSelectModel;
import model.SortingControlsModel;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.AbstractLaserComboTypeParameters.FluorescentParameter;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import model.data.ParameterType;
import model.data.SettingsHousingLoggingInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.TCPClient;

import utilities.Constants;

import static model.WolfGeneration.Gen2;
import static model.data.ParameterHeightAreaProperty.AREA;
import model.data.ParameterHeightAreaProperty;

/**
 * A shared instance is kept in the static field, but the constructor is public, so other instances
 * can exist. setInstance can replace the shared one.
 */
public class AdvancedSettingsController extends JFXPanel implements ApplicationLaserComboObserver {

    private static final Logger log = LogManager.getLogger(AdvancedSettingsController.class);

    private static final long serialVersionUID = 1L;

    /**
     * PMT gain limits in millivolts. getMilliVoltage clamps loaded values to them, and
     * updateMinVoltageValues sets them as spinner minimums. Internal builds allow values down to 0
     * instead of 150.
     */
    private static final int MAX_PMT_MILLI_VOLTS = 600;
    private static final int MIN_PMT_MILLI_VOLTS = 150;
    private static final int MIN_PMT_MILLI_VOLTS_INTERNAL_MODE = 0;

    private static final String BSC_STRING = "BSC";

    /**
     * Slot in mPMTFields that holds the backscatter gain. That slot is FL_4_text, whose entry in
     * the constructor's label array is "BSC".
     */
    private static final int BSC_VOLTAGE_INDEX = 3;

    /**
     * Threshold applied by setCalibrationSettings. The constructor starts from the same 400000 but
     * writes it as a literal.
     */
    private static final int DEFAULT_CALIBRATION_THRESHOLD = 400000;

    /**
     * Wraps mAP and is what getRealRoot hands out for embedding in the main window.
     */
    private TitledPane Rootpane; //Pane to hold control box
    @FXML
    private AnchorPane mAP;
    @FXML
    private Button mCellsLoadBtn;
    @FXML
    private Button mRainbowLoadBtn;
    @FXML
    private Button mCalibrationLoadBtn;
    @FXML
    private ComboBox<String> mTriggerChannelBox;
    @FXML
    private TextField mTriggerThresholdTextField;
    @FXML
    private ComboBox<String> mSecTriggerChannelBox;
    @FXML
    private TextField mSecTriggerThresholdTextField;
    @FXML
    private Text mLabelTrigger;
    @FXML
    private Text labelThreshold;
    @FXML
    private Text mSecLabelTrigger;
    @FXML
    private Text labelSecThreshold;
    @FXML
    private CheckBox chkUsingSecValues;
    @FXML
    private Text labelGain;
    @FXML
    private Label labelFL1;
    @FXML
    private Label labelFL2;
    @FXML
    private Label labelFL3;
    @FXML
    private Label labelFL4Gen2;
    @FXML
    private Label labelFL5Gen2;
    @FXML
    private PMTGainField FL_1_text;
    @FXML
    private PMTGainField FL_2_text;
    @FXML
    private PMTGainField FL_3_text;
    /**
     * Despite its name, this field sits at index 3 of mPMTFields and carries the backscatter gain.
     * The Gen2 FL-4 gain lives in FL_4_textGen2.
     */
    @FXML
    private PMTGainField FL_4_text;
    @FXML
    private PMTGainField FL_4_textGen2;
    @FXML
    private PMTGainField FL_5_textGen2;
    @FXML
    private GridPane gridPane;

    /**
     * Inline styles that mark which preset button was loaded last. unGrayMultiSettingSelect puts
     * all three back to the unclicked shade.
     */
    private String setClickedBtnColor = "-fx-background-color: #b8b8b8";
    private String setUnClickedBtnColor = "-fx-background-color: #d9d9d9";

    // need access to the main UI
    private NanoGUI mGUI;

    // maintain a reference to the PMT fields for later access
    private PMTGainField[] mPMTFields;

    /**
     * Source of the current laser-combo parameters, which drive the channel lists, PMT labels,
     * trigger indices and the Gen2 decision.
     */
    private ApplicationLaserCombo mAppLaserCombo;

    // single object instance
    private static AdvancedSettingsController instance=null;

    // number of PMT fields currently shown
    private int pmtFieldCount = 4;

    /**
     * Volatile because setTriggerThreshold may run off the FX thread while updateSettings reads
     * it. The text field only catches up later through Platform.runLater.
     */
    private volatile int triggerThreshold;

    /**
     * Add this observer to each pmt in class
     */
    IPmtGainFieldObserver pmtObserver = new IPmtGainFieldObserver() {
        @Override
        public void pmtValueChanged() {
            // Pushes settings only when nothing is being collected, or when the file being
            // collected is the one selected in the GUI. Viewing another file's gains therefore
            // does not change the instrument.
            if(((NanoGUI.getCollectingFCS() == NullFCSFacade.NULL_INSTANCE) ||
                    NanoGUI.getCollectingFCS().equals(mGUI.getSelectedFCS()))) {
                updateSettings(mTriggerChannelBox.getValue());
            }
        }
    };


    /**
     * Kept so that resetTriggerChannelDropdown can detach it from the old combo box before
     * swapping in a new one.
     */
    private ChangeListener<String> mChangeListener;

    /**
     * Prevent circular updates
     */
    private volatile boolean mPreventCircularUpdate = false;

    /**
     * Lazily builds the shared instance from NanoGUI.returnGUI(), so the main GUI and its laser
     * combo must already exist on the first call.
     */
    public static synchronized AdvancedSettingsController getInstance() {
        if(instance==null){
            NanoGUI nanoGui = NanoGUI.returnGUI();
            instance = new AdvancedSettingsController(nanoGui, nanoGui.getAppLaserCombo());
        }
        return instance;
    }

    /**
     * Passing null makes the next getInstance call build a fresh controller.
     */
    public static synchronized void setInstance(AdvancedSettingsController advancedSettings_controller){
        instance = advancedSettings_controller;
    }

    /**
     * Used to resetting values during calibrate.
     */
    public void setCalibrationSettings()  {
        // The threshold is stored immediately. The channel box is set later on the FX thread to
        // the custom name of the first fluorescent parameter of the current combo.
        setTriggerThreshold(DEFAULT_CALIBRATION_THRESHOLD);
        Platform.runLater(() -> mTriggerChannelBox.setValue(
            mAppLaserCombo.getCurrentLaserComboParameters().getFluorescentParameters()[0].getCustomName()));
    }

    /**
     * An unknown channel name leaves the selection unchanged while the threshold is still applied.
     * Setting a new value fires the dropdown's change listener, which may push settings.
     */
    public void setTriggerSpecifications(int triggerThreshold, String triggerChannelName) {
        setTriggerThreshold(triggerThreshold);
        Platform.runLater(() -> {
            if (mTriggerChannelBox.getItems().contains(triggerChannelName)) {
                mTriggerChannelBox.setValue(triggerChannelName);
            }
        });
    }

    public AdvancedSettingsController(NanoGUI gui, ApplicationLaserCombo appLaserCombo) {
        // Loads the FXML and injects the @FXML fields. Every line after this dereferences those
        // fields, so it must run first.
        init();
        
        // All six gain fields share one observer, including the two Gen2-only ones, so a change in
        // any of them can push settings.
        FL_1_text.addObserver(pmtObserver);
        FL_2_text.addObserver(pmtObserver);
        FL_3_text.addObserver(pmtObserver);
        FL_4_text.addObserver(pmtObserver);
        FL_4_textGen2.addObserver(pmtObserver);
        FL_5_textGen2.addObserver(pmtObserver);

        // From here on, laser-combo changes arrive through notifyParametersUpdated, which
        // re-selects the Gen2 or the standard layout.
        appLaserCombo.addObserver(this);

        // The titled pane is the visible root, with the FXML anchor pane as its content.
        Rootpane = new TitledPane();
        Rootpane.setText("Detection Settings");
        Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
        Rootpane.setContent(mAP);
        mGUI = Objects.requireNonNull(gui);
        mAppLaserCombo = appLaserCombo;

        mCellsLoadBtn.setStyle(setUnClickedBtnColor);
        mCalibrationLoadBtn.setStyle(setUnClickedBtnColor);
        mRainbowLoadBtn.setStyle(setUnClickedBtnColor);

        // All three preset handlers follow the same pattern. They read the cartridge material,
        // both PZT hold times and the manual-override flag from the current settings, so the
        // preset keeps those values. They then build WOLFSettings for the named mode, highlight
        // their own button, and hand the result to gui.loadSettings.
        mCellsLoadBtn.setOnAction((e) -> {
            UIActivityLogUtil.buttonClicked(e);
            log.debug("Changing settings to CELLS Mode");
            CartridgeMaterialType materialType = mGUI.getModel().getCartridgeTrackingInformationModel().getMaterialType();
            SettingsHousing settingsHousing = mGUI.getHardwareConnectionController().getSettings();
            float pztHoldTimeA = settingsHousing.getPZTHoldTimeA();
            float pztHoldTimeC = settingsHousing.getPZTHoldTimeC();
            boolean manualOverridePZTHoldTime = settingsHousing.isManualOverridePZTHoldTime();
            // The mode string selects the preset. The serial number comes from the static config
            // on NanoGUI, not from the gui parameter.
            WOLFSettings cellsSettings = WOLFSettings.createSettings("CELLS", materialType, appLaserCombo,
                    pztHoldTimeA, pztHoldTimeC, manualOverridePZTHoldTime, NanoGUI.mWolfConfig.getSerialNumber());
            mCellsLoadBtn.setStyle(setClickedBtnColor);
            mCalibrationLoadBtn.setStyle(setUnClickedBtnColor);
            mRainbowLoadBtn.setStyle(setUnClickedBtnColor);
            gui.loadSettings(cellsSettings);
            log.debug("Settings changed to CELLS Mode");
        });

        // Same sequence as the CELLS handler, with the CALIBRATION preset and its own button
        // highlighted.
        mCalibrationLoadBtn.setOnAction(e -> {
            UIActivityLogUtil.buttonClicked(e);
            log.debug("Changing settings to CALIBRATION Mode");
            CartridgeMaterialType materialType = mGUI.getModel().getCartridgeTrackingInformationModel().getMaterialType();
            SettingsHousing settingsHousing = mGUI.getHardwareConnectionController().getSettings();
            float pztHoldTimeA = settingsHousing.getPZTHoldTimeA();
            float pztHoldTimeC = settingsHousing.getPZTHoldTimeC();
            boolean manualOverridePZTHoldTime = settingsHousing.isManualOverridePZTHoldTime();
            WOLFSettings calibrationSettings = WOLFSettings.createSettings("CALIBRATION",
                    materialType, appLaserCombo, pztHoldTimeA, pztHoldTimeC, manualOverridePZTHoldTime,
                    NanoGUI.mWolfConfig.getSerialNumber());
            mCellsLoadBtn.setStyle(setUnClickedBtnColor);
            mCalibrationLoadBtn.setStyle(setClickedBtnColor);
            mRainbowLoadBtn.setStyle(setUnClickedBtnColor);

            gui.loadSettings(calibrationSettings);
            log.debug("Settings changed to CALIBRATION Mode");
        });

        // Same sequence as the CELLS handler, with the RAINBOW preset. Here the debug line is
        // logged before the click is recorded.
        mRainbowLoadBtn.setOnAction(e -> {
            log.debug("Changing settings to RAINBOW Mode");
            UIActivityLogUtil.buttonClicked(e);

            CartridgeMaterialType materialType = mGUI.getModel().getCartridgeTrackingInformationModel().getMaterialType();
            SettingsHousing settingsHousing = mGUI.getHardwareConnectionController().getSettings();
            float pztHoldTimeA = settingsHousing.getPZTHoldTimeA();
            float pztHoldTimeC = settingsHousing.getPZTHoldTimeC();
            boolean manualOverridePZTHoldTime = settingsHousing.isManualOverridePZTHoldTime();
            WOLFSettings rainbowSettings = WOLFSettings.createSettings("RAINBOW",
                    materialType, appLaserCombo, pztHoldTimeA, pztHoldTimeC, manualOverridePZTHoldTime,
                    NanoGUI.mWolfConfig.getSerialNumber());
            mCellsLoadBtn.setStyle(setUnClickedBtnColor);
            mCalibrationLoadBtn.setStyle(setUnClickedBtnColor);
            mRainbowLoadBtn.setStyle(setClickedBtnColor);
            gui.loadSettings(rainbowSettings);
            log.debug("Settings changed to RAINBOW Mode");
        });

        // Both the text and the field are written directly rather than through
        // setTriggerThreshold, so the initial value is in place without waiting for the FX queue.
        mTriggerThresholdTextField.setText("400000");
        triggerThreshold = 400000;

        mTriggerThresholdTextField.setAlignment(Pos.CENTER_LEFT);
        // On Enter the text is sanitized, parsed and clamped to 1024 through 10000000. For
        // example, "50,000" becomes "50000" and is kept, "500" becomes 1024, and "20000000"
        // becomes 10000000. A null text resets to 400000 here, but to 1024 on focus loss.
        mTriggerThresholdTextField.setOnKeyPressed(evt -> {
            if (evt.getCode().equals(KeyCode.ENTER)) {
                if (mTriggerThresholdTextField.getText() == null) {
                    mTriggerThresholdTextField.setText("400000");
                }
                //Substitutes all non-digits with an empty string.
                if (!mTriggerThresholdTextField.getText().matches("^[0-9]+$")) {
                    mTriggerThresholdTextField.setText(mTriggerThresholdTextField.getText().replaceAll("[^\\d.]", ""));
                }

                // Text with no digits at all ends up empty, which is treated as the minimum.
                if (mTriggerThresholdTextField.getText().equals(""))
                    mTriggerThresholdTextField.setText("1024");

                Integer newValue;
                try {
                    newValue = Integer.parseInt(mTriggerThresholdTextField.getText());
                    // Clamps the parsed value into the range the threshold field accepts, 1024
                    // through 10000000.
                    if (newValue < 1024 || newValue == null) {
                        newValue = 1024;
                    } else if (newValue > 10000000) {
                        newValue = 10000000;
                    }
                } catch (NumberFormatException e) {
                    newValue = 1024;
                }

                // Order matters. The clamped value is stored and queued for display first, then
                // sent to the instrument with the current channel. Finally the preset highlight is
                // cleared, because the settings no longer match a loaded preset.
                setTriggerThreshold(newValue);
                updateSettings(mTriggerChannelBox.getValue());
                unGrayMultiSettingSelect();
            }
        });


        // Leaving the field runs the same sanitize, clamp and push sequence as Enter, so a value
        // typed without pressing Enter still reaches the instrument.
        mTriggerThresholdTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                // A null text on focus loss falls back to the 1024 minimum instead of the 400000
                // used by the Enter path.
                if(mTriggerThresholdTextField.getText() == null) {
                    mTriggerThresholdTextField.setText("1024");
                }
                //Substitutes all non-digits with an empty string.
                if (!mTriggerThresholdTextField.getText().matches("^[0-9]+$")) {
                    mTriggerThresholdTextField.setText(mTriggerThresholdTextField.getText().replaceAll("[^\\d.]", ""));
                }

                if (mTriggerThresholdTextField.getText().equals(""))
                    mTriggerThresholdTextField.setText("1024");

                Integer nv;
                try {
                    nv = Integer.parseInt(mTriggerThresholdTextField.getText());
                    if(nv < 1024 || nv == null) {
                        nv = 1024;
                    } else if(nv > 10000000) {
                        nv = 10000000;
                    }
                } catch (NumberFormatException e) {
                    nv = 1024;
                }

                setTriggerThreshold(nv);
                updateSettings(mTriggerChannelBox.getValue());
                unGrayMultiSettingSelect();

            }

        });

        // The secondary threshold gets no sanitizing listener. getSecTriggerThreshold parses
        // whatever text is in this field.
        mSecTriggerThresholdTextField.setText("1024");

        mSecTriggerThresholdTextField.setAlignment(Pos.CENTER_LEFT);

        // The secondary trigger starts out unused. selectFreeSecondaryTriggerChannel can also
        // clear this box when no channel is free.
        chkUsingSecValues.setSelected(false);

        // pmts are in order from left to right, adjust labels here
        String[] PMTLabels = new String[] { "FL-1", "FL-2", "FL-3", "BSC", "FL-4", "FL-5" };
        // The array is sized from the six labels, but only its order matters. Index 0-2 are FL-1
        // to FL-3, 3 is the backscatter gain, and 4-5 are the Gen2 FL-4 and FL-5. getVoltageValue,
        // updateSettings and BSC_VOLTAGE_INDEX all depend on this layout.
        mPMTFields = new PMTGainField[PMTLabels.length];
        mPMTFields[0] = FL_1_text;
        mPMTFields[1] = FL_2_text;
        mPMTFields[2] = FL_3_text;
        mPMTFields[3] = FL_4_text;
        mPMTFields[4] = FL_4_textGen2;
        mPMTFields[5] = FL_5_textGen2;
        
        // Applies the build-specific minimum before any gain value is loaded into the fields.
        updateMinVoltageValues();

        // Both branches only queue their work, so the dropdown is filled and pmtFieldCount settles
        // after the constructor returns.
        if(mAppLaserCombo.getCurrentLaserComboParameters().getGeneration() == Gen2) {
            enableGen2Panel();
        }else{
            disableGen2Panel();
        }
        // Sets the labels now so addUIActivityLogging below reads the custom channel names. The
        // queued panel methods set them again.
        setPMTLabelText();
        addUIActivityLogging();
    }

    /**
     * Registers activity-log listeners, using each control's label text as the name that appears
     * in the log.
     */
    private void addUIActivityLogging(){
        // This is the FXML combo box. resetTriggerChannelDropdown later replaces it and registers
        // logging on the new box itself.
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mTriggerChannelBox, mLabelTrigger.getText());
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mTriggerThresholdTextField, labelThreshold.getText());
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mSecTriggerThresholdTextField, labelSecThreshold.getText());
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mPMTFields[0], labelFL1.getText());
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mPMTFields[1], labelFL2.getText());
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mPMTFields[2], labelFL3.getText());
        // The backscatter slot has no label field of its own here, so it is logged under a fixed
        // name.
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mPMTFields[3], "FL-4");
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mPMTFields[4], labelFL4Gen2.getText());
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mPMTFields[5], labelFL5Gen2.getText());
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(chkUsingSecValues, chkUsingSecValues.getText());
    }

    /**
     * Only the five labelled channels are renamed. The backscatter field at index 3 keeps its FXML
     * label.
     */
    private void setPMTLabelText() {
        labelFL1.setText(getPMTLabelName("FL-1"));
        labelFL2.setText(getPMTLabelName("FL-2"));
        labelFL3.setText(getPMTLabelName("FL-3"));
        labelFL4Gen2.setText(getPMTLabelName("FL-4"));
        labelFL5Gen2.setText(getPMTLabelName("FL-5"));
    }

    /**
     * Collects the current combo's fluorescent parameters on the given channel. One match gives
     * its custom name, and two give both names on separate lines, for example "A\nB". None or more
     * than two fall back to the raw channel name such as "FL-4".
     */
    private String getPMTLabelName(String fluorescentChannel) {
        FluorescentParameter[] matchingParameters = Stream.of(mAppLaserCombo.getCurrentLaserComboParameters()
                .getFluorescentParameters())
                .filter(p -> p.getFluorescentChannel().getChannelName().equals(fluorescentChannel))
                .toArray(FluorescentParameter[] ::new);
        if(matchingParameters.length == 1) {
            return matchingParameters[0].getCustomName();
        } else if(matchingParameters.length == 2) {
            return matchingParameters[0].getCustomName() + "\n" + matchingParameters[1].getCustomName();
        } else {
            return fluorescentChannel;
        }
    }


    /**
     * True only while a queued enableGen2Panel body or a trigger reselect is running.
     * updateSettings returns early in that case.
     */
    public boolean areFieldsUpdating() {
        return mPreventCircularUpdate;
    }

    /**
     * The whole body runs on the FX thread, because it replaces the trigger combo box node in the
     * scene graph.
     */
    public void enableGen2Panel() {
        Platform.runLater(() -> {
            // Raised around the dropdown rebuild so that selecting the initial channel in the new
            // box does not push settings. disableGen2Panel does not raise it, so its rebuild can
            // reach updateSettings.
            mPreventCircularUpdate = true;

            resetTriggerChannelDropdown(); //update the parameters

            // The cell factory is installed on the box just created by
            // resetTriggerChannelDropdown, so only the Gen2 layout gets it. Each cell caps the
            // popup list at 200 pixels and clears the text of empty rows.
            mTriggerChannelBox.setCellFactory((lv) -> new ListCell<String>() {
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    getListView().setMaxWidth(200.0);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(item.toString());
                        setDisable((item.toString() == "Off"));
                    }
                }
            });

            // Shows the secondary trigger controls and the two extra gain fields that only the
            // Gen2 layout uses.
            mSecLabelTrigger.setVisible(true);
            mSecTriggerChannelBox.setVisible(true);
            mSecTriggerThresholdTextField.setVisible(true);
            labelSecThreshold.setVisible(true);
            chkUsingSecValues.setVisible(true);
            labelFL4Gen2.setVisible(true);
            labelFL5Gen2.setVisible(true);
            FL_4_textGen2.setVisible(true);
            FL_5_textGen2.setVisible(true);

            // Moves the secondary controls into place and grows the panel to its Gen2 height
            // before the guard is dropped.
            setLayoutGen2Panel(true);
            mPreventCircularUpdate = false;
            setPMTLabelText();
            pmtFieldCount = 6;
        });
    }

    /**
     * Rebuilds the trigger dropdown by replacing the ComboBox node instead of reusing it. The new
     * box copies the old one's position, widths and disabled state. The parent must be an
     * AnchorPane, and callers must be on the FX thread; both callers run it inside
     * Platform.runLater.
     */
    private void resetTriggerChannelDropdown() {
        // Detaches the previous listener so that clearing and discarding the old box cannot
        // trigger settings pushes.
        if(mChangeListener!=null)
            mTriggerChannelBox.getSelectionModel().selectedItemProperty().removeListener(mChangeListener);

        // Captured before the items are cleared, so the old position can serve as a fallback
        // selection below.
        int selectedIndex = mTriggerChannelBox.getSelectionModel().getSelectedIndex();

        mTriggerChannelBox.getItems().clear();
        List<String> channelNames = buildChannelNames();
        // The styles, cell factory and listeners of the old box are not carried over. Later code
        // reaches the new box through the reassigned field.
        ComboBox<String> newBox = new ComboBox<>();
        newBox.setLayoutX(mTriggerChannelBox.getLayoutX());
        newBox.setLayoutY(mTriggerChannelBox.getLayoutY());
        newBox.setMaxWidth(mTriggerChannelBox.getMaxWidth());
        newBox.setPrefWidth(mTriggerChannelBox.getPrefWidth());
        newBox.setDisable(mTriggerChannelBox.isDisable());
        // Removing and adding the node places the new box last among the parent's children.
        AnchorPane parent = (AnchorPane) mTriggerChannelBox.getParent();
        parent.getChildren().remove(mTriggerChannelBox);
        parent.getChildren().add(newBox);
        mTriggerChannelBox = newBox;
        mTriggerChannelBox.getItems().addAll(channelNames);
        // A row count equal to the item count shows every channel without scrolling.
        mTriggerChannelBox.setVisibleRowCount(channelNames.size());

        // Reacts only to real selection changes, and ignores them while the guard is raised.
        mChangeListener = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // A null old value counts as a change, so the first selection in a fresh box is
                // handled.
                if (oldValue == null || !oldValue.equals(newValue)) {

                    if (!mPreventCircularUpdate) {
                        // When a second laser is present and the secondary trigger is in use, the
                        // primary may not equal the secondary channel. The change is rejected with
                        // a modal dialog.
                        if (NanoGUI.mWolfConfig.getSecondLaser() != 0 && chkUsingSecValues.isSelected()
                                && mSecTriggerChannelBox.getValue().equals(newValue)) { //cannot pick the same channel
                            HelperMethods.getInstance().JFXInformationDialogModal("Cannot select same channel with L1");
                            // The revert is queued, and it raises the guard so that reselecting
                            // the old value does not push settings again.
                            Platform.runLater(() -> {
                                mPreventCircularUpdate = true;
                                mTriggerChannelBox.getSelectionModel().select(oldValue);
                                mPreventCircularUpdate = false;
                            });
                        } else if((NanoGUI.getCollectingFCS() == NullFCSFacade.NULL_INSTANCE) ||
                            NanoGUI.getCollectingFCS().equals(mGUI.getSelectedFCS())) {
                            // only update settings if not collecting data or collecting data on the selected fcs
                            updateSettings(newValue);
                        }
                    }
                }

            }
        };
        mTriggerChannelBox.getSelectionModel().selectedItemProperty().addListener(mChangeListener);
        UIActivityLogUtil.addPropertyListenerForUIActivityLog(mTriggerChannelBox, mLabelTrigger.getText());

        // Chooses the initial selection in this order: "FSC" when the GUI has no current file;
        // otherwise the file's trigger channel if listed; otherwise the previous position;
        // otherwise "FSC". For example, a file triggered on a channel missing from the new combo
        // keeps the old index.
        if (!mTriggerChannelBox.getItems().isEmpty()) {//select the trigger channel
            if (mGUI.getCurrentFCS() == null) {
                mTriggerChannelBox.setValue("FSC");
                return;
            }
            String triggerChannelName = mGUI.getCurrentFCS().getTriggerChannelName();
            if (mTriggerChannelBox.getItems().contains(triggerChannelName)) {
                mTriggerChannelBox.setValue(triggerChannelName);
            } else if(selectedIndex != -1) {
                mTriggerChannelBox.getSelectionModel().select(selectedIndex);
            } else {
                mTriggerChannelBox.setValue("FSC");
            }
        }
    }

    /**
     * Builds the trigger list from HEIGHT parameters only, in the combo's parameter order.
     * Fluorescent parameters contribute their custom names. Among non-fluorescent ones only FSC-H
     * and BSC-H are listed, so area parameters and any other scatter names never appear.
     */
    private List<String> buildChannelNames() {
        ParameterType[] parameters = mAppLaserCombo.getCurrentLaserComboParameters().getParameterTypes();

        List<String> channelNames = new ArrayList<>();

        for(ParameterType parameter : parameters) {
            if (parameter.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT) {
                if (parameter.getFluorescentParameter() != AbstractLaserComboTypeParameters.NONFLOURESCENT_PARAMETER) {
                    channelNames.add(parameter.getFluorescentParameter().getCustomName());
                } else if (parameter.getOriginalName().equals("FSC-H") || parameter.getOriginalName().equals("BSC-H")) {
                        // Drops the "-H" suffix, so "FSC-H" becomes "FSC" and "BSC-H" becomes
                        // "BSC", matching the names getChannelIndexByName checks.
                        channelNames.add(parameter.getOriginalName().substring(0, parameter.getOriginalName().length() - 2));
                }
            }
        }
        return channelNames;
    }

    /**
     * Refreshes the items in place without replacing the box, on the caller's thread. The
     * selection is kept by position, not by name. For example, with old items [FSC, BSC, A] and A
     * selected, new items [FSC, BSC, C, D] select C.
     */
    public void refreshDetectionSettingsPanel() {

        ObservableList<String> currentTriggerChannelBoxItems = mTriggerChannelBox.getItems();
        List<String> channelNames = buildChannelNames();

        // List.equals compares elements in order, so a reordered list with the same names still
        // counts as a change.
        if(channelNames.equals(currentTriggerChannelBoxItems)){
            return;
        }

        // A value that is not in the old list gives -1, which leads to the "FSC" fallback below.
        int previousChannelBoxSelection = currentTriggerChannelBoxItems.indexOf(mTriggerChannelBox.getValue());

        mTriggerChannelBox.getItems().clear();
        mTriggerChannelBox.getItems().addAll(channelNames);

        // An index beyond the new list's end, for example after a channel is removed, also falls
        // back to "FSC".
        if (previousChannelBoxSelection >= 0 && previousChannelBoxSelection < channelNames.size()){
            String newSelection = channelNames.get(previousChannelBoxSelection);
            mTriggerChannelBox.setValue(newSelection);
        }
        else mTriggerChannelBox.setValue("FSC");

        setPMTLabelText();
    }

    /**
     * Disables the GEN2 panel (if currently enabled).
     */
    public void disableGen2Panel() {
        // Runs on the FX thread for the node swap. The rebuild happens without the circular-update
        // guard, so the new box's first selection can push settings.
        Platform.runLater(() -> {
            resetTriggerChannelDropdown();

            mSecLabelTrigger.setVisible(false);
            mSecTriggerChannelBox.setVisible(false);
            // With "Off" selected, getSecTriggerChannelIndex maps the name to 0 unless some
            // fluorescent parameter has that custom name.
            mSecTriggerChannelBox.setValue("Off");

            mSecTriggerThresholdTextField.setVisible(false);
            labelSecThreshold.setVisible(false);
            chkUsingSecValues.setVisible(false);
            labelFL4Gen2.setVisible(false);
            labelFL5Gen2.setVisible(false);

            FL_4_textGen2.setVisible(false);
            FL_5_textGen2.setVisible(false);

            setLayoutGen2Panel(false);

            setPMTLabelText();

            pmtFieldCount = 4;
        });

    }

    /**
     * Uses fixed pixel positions. The secondary controls are only repositioned for Gen2; in the
     * other layout they are hidden, so only the panel height (233 instead of 330) changes.
     */
    public void setLayoutGen2Panel(boolean isGen2) {
        if(isGen2) {
            mSecLabelTrigger.setLayoutY(112.0);
            mSecTriggerChannelBox.setLayoutY(115.0);
            labelSecThreshold.setLayoutY(170.0);
            mSecTriggerThresholdTextField.setLayoutY(153.0);
            chkUsingSecValues.setLayoutY(160.0);
            mAP.setPrefHeight(330.0);
        } else {
            mAP.setPrefHeight(233.0);
        }
    }

    /**
     * Disabling all the advanced settings related fields.
     */
    private void disableSettings() {
        // In debug mode nothing is disabled, so the panel stays editable while sorting,
        // calibrating or disconnected.
        Platform.runLater(() -> {
            if (!NanoGUIModel.isDebug()) {
                mCellsLoadBtn.setDisable(true);
                mRainbowLoadBtn.setDisable(true);
                mCalibrationLoadBtn.setDisable(true);

                mLabelTrigger.setFill(Color.LIGHTGRAY);
                labelThreshold.setFill(Color.LIGHTGRAY);
                mTriggerChannelBox.setDisable(true);
                mTriggerThresholdTextField.setDisable(true);

                mSecLabelTrigger.setFill(Color.LIGHTGRAY);
                labelSecThreshold.setFill(Color.LIGHTGRAY);
                mSecTriggerChannelBox.setDisable(true);
                mSecTriggerThresholdTextField.setDisable(true);
                chkUsingSecValues.setDisable(true);

                labelGain.setFill(Color.LIGHTGRAY);
                FL_1_text.setDisable(true);
                FL_2_text.setDisable(true);
                FL_3_text.setDisable(true);
                FL_4_textGen2.setDisable(true);
                FL_5_textGen2.setDisable(true);
                labelFL1.setDisable(true);
                labelFL2.setDisable(true);
                labelFL3.setDisable(true);
                labelFL4Gen2.setDisable(true);
                labelFL5Gen2.setDisable(true);
            }
        });
    }

    /**
     * Enabling all the advanced settings related fields.
     */
    private void enableSettings() {
        // The secondary trigger box, threshold field and labels are restored as well.
        Platform.runLater(() -> {
            // Unlike disableSettings, this path ignores the debug flag and always re-enables
            // everything.
            mCellsLoadBtn.setDisable(false);
            mRainbowLoadBtn.setDisable(false);
            mCalibrationLoadBtn.setDisable(false);


            mLabelTrigger.setFill(Color.BLACK);
            labelThreshold.setFill(Color.BLACK);
            mTriggerChannelBox.setDisable(false);
            mTriggerThresholdTextField.setDisable(false);


            mSecLabelTrigger.setFill(Color.BLACK);
            labelSecThreshold.setFill(Color.BLACK);
            mSecTriggerChannelBox.setDisable(false);
            mSecTriggerThresholdTextField.setDisable(false);
            chkUsingSecValues.setDisable(false);


            labelGain.setFill(Color.BLACK);
            FL_1_text.setDisable(false);
            FL_2_text.setDisable(false);
            FL_3_text.setDisable(false);
            FL_4_textGen2.setDisable(false);
            FL_5_textGen2.setDisable(false);
            labelFL1.setDisable(false);
            labelFL2.setDisable(false);
            labelFL3.setDisable(false);
            labelFL4Gen2.setDisable(false);
            labelFL5Gen2.setDisable(false);
        });
    }

    /**
     * This method updates the controls in the nanoGUI based on status of the application.
     * Specifically the combination of the current TCPClient.Status and WorkflowStatus Status.
     */
    public void updateDetectionSettings(WorkflowStatus workflowStatus, TCPClient.Status connectionStatus,
                                        IFCSFacade selectedFCSFacade) {
        //Settings should be disabled when collecting data or calibrating.
        if(connectionStatus == TCPClient.Status.DISCONNECTED ||
              workflowStatus == WorkflowStatus.SORTING || workflowStatus == WorkflowStatus.SORTING_PAUSED ||
              workflowStatus == WorkflowStatus.CALIBRATING ||
              ((workflowStatus == WorkflowStatus.IDLE) && (selectedFCSFacade != NullFCSFacade.NULL_INSTANCE)) ||
              ((workflowStatus == WorkflowStatus.ANALYZING || workflowStatus == WorkflowStatus.ANALYZING_PAUSED) &&
              (!selectedFCSFacade.equals(NanoGUI.getCollectingFCS())))) {
            // Disables the panel when disconnected, while sorting or calibrating (paused
            // included), when idle with a file selected, or when analyzing a file other than the
            // selected one. For example, analyzing file A while viewing A enables the panel;
            // viewing B disables it.
            disableSettings();
        } else {
            enableSettings();
        }
    }

    /**
     * Runs on the caller's thread. It is called after any manual edit, because the values then no
     * longer match a loaded preset.
     */
    public void unGrayMultiSettingSelect(){
        mCellsLoadBtn.setStyle(setUnClickedBtnColor);
        mCalibrationLoadBtn.setStyle(setUnClickedBtnColor);
        mRainbowLoadBtn.setStyle(setUnClickedBtnColor);
    }

    /**
     * Returns the stored value, not the text, so it reflects the clamped number even before the
     * queued text update has run.
     */
    public int getTriggerThreshold() {
        return triggerThreshold;
    }

    /**
     * The field is set at once, and the text only later on the FX thread. A typed "500" is
     * therefore replaced in the field by "1024" after the Enter handler finishes.
     */
    private void setTriggerThreshold(int triggerThreshold) {
        this.triggerThreshold = triggerThreshold;
        Platform.runLater(() -> mTriggerThresholdTextField.setText("" + triggerThreshold));
    }

    /**
     * Non-numeric or empty text in the secondary field makes parseInt throw NumberFormatException,
     * because nothing sanitizes that field.
     */
    public int getSecTriggerThreshold(){
        return Integer.parseInt(mSecTriggerThresholdTextField.getText());
    }

    public int getTriggerChannelIndex(){
        return getChannelIndexByName( mTriggerChannelBox.getValue());
    }

    public int getSecTriggerChannelIndex(){
        return getChannelIndexByName( mSecTriggerChannelBox.getValue());
    }

    /**
     * Maps a channel name to the trigger index stored in SettingsHousing: "FSC" gives 8 on Gen2
     * and 4 otherwise, and "BSC" gives 0. A fluorescent custom name gives its channel's trigger
     * index. A null or unknown name also gives 0, the same as BSC.
     */
    public int getChannelIndexByName(String channelName) {
        if("FSC".equals(channelName)){
            // The FSC index depends on the hardware generation, so the same name maps to different
            // indices on different combos.
            return mAppLaserCombo.getCurrentLaserComboParameters().getGeneration() == Gen2 ? 8 : 4;
        }
        else if(BSC_STRING.equals(channelName)) return 0;
        // Searches all parameter types, so both the height and area entries of a channel are
        // checked. Both lead to the same channel index.
        ParameterType[] parameters = mAppLaserCombo.getCurrentLaserComboParameters().getParameterTypes();
        for(ParameterType parameter : parameters) {
            if(parameter.getFluorescentParameter() != AbstractLaserComboTypeParameters.NONFLOURESCENT_PARAMETER
                    && parameter.getFluorescentParameter().getCustomName().equals(channelName)) {
                return parameter.getFluorescentParameter().getFluorescentChannel().getTriggerChannelIndex();
            }
        }
        return 0;
    }

    /**
     * Get parameter name by the index

     * @param channelIndex the index of channel
     * @return the name of corresponding channel
     */
    private String getChannelNameByIndex(int channelIndex) {
        // return an empty string if the current laser combo is unknown
        if(mAppLaserCombo.getCurrentLaserComboParameters().getGeneration() == WolfGeneration.Unknown)
            return "";

        // channelIndex is a trigger index, matched against the trigger index of each listed
        // channel. No match gives an empty string.
        for (String name : buildChannelNames()) {
            // The first match in buildChannelNames order wins, so if two names share an index the
            // earlier one is returned.
            if (getChannelIndexByName(name) == channelIndex)
                return name;
        }
        return "";
    }

    /**
     * this method puts the current settings from the GUI into a SettingsHousing file and sends it through the client.
     */
    public void updateSettings(String channelName) {
        // While the guard is raised, the push is skipped but the preset highlight is still
        // cleared.
        if (areFieldsUpdating()) {
            unGrayMultiSettingSelect();
            return;
        }

        // No settings are sent while NanoGUI reports a file swap in progress.
        if (NanoGUI.mFileSwapping)
            return;

        // Locks the hardware connection controller for the read-modify-write of its settings, so
        // it is serialized with any other code that locks the same object.
        synchronized (mGUI.getHardwareConnectionController()) {
            SettingsHousing housing = mGUI.getHardwareConnectionController().getSettings();
            SettingsHousingLoggingInfo settingsLoggingInfo = new SettingsHousingLoggingInfo(housing);
                // Runs before the setters below change housing, so it compares the stored values
                // with the current field values.
                logModifiedSettings(channelName, settingsLoggingInfo);

            // Field values are millivolts and are stored as volts, for example 450 mV becomes
            // 0.45f. Hidden Gen2 fields are still read and sent.
            housing.setFluorescenceMultiplier1(getVoltageValue(0)/1000.0f);
            housing.setFluorescenceMultiplier2(getVoltageValue(1)/1000.0f);
            housing.setFluorescenceMultiplier3(getVoltageValue(2)/1000.0f);

            // Slot 3 is the backscatter gain, not a fluorescence multiplier.
            housing.setBackScatterGain(getVoltageValue(3)/1000.0f);

            housing.setFluorescenceMultiplier4(getVoltageValue(4)/1000.0f);
            housing.setFluorescenceMultiplier5(getVoltageValue(5)/1000.0f);

            // determine the data to be collected
            IFCSFacade tempFCS = (NanoGUI.getCollectingFCS() != NullFCSFacade.NULL_INSTANCE) ?
                    NanoGUI.getCollectingFCS() : mGUI.getSelectedFCS();

            // While sorting or analyzing (paused included) on a real file, the GUI is asked to
            // keep these advanced values for that file. Idle or calibrating states skip this step.
            WorkflowStatus wolfStatus = NanoGUIModel.getWolfStatus();
            if((tempFCS != NullFCSFacade.NULL_INSTANCE) && (wolfStatus == WorkflowStatus.SORTING || wolfStatus == WorkflowStatus.ANALYZING
                    || wolfStatus == WorkflowStatus.ANALYZING_PAUSED || wolfStatus == WorkflowStatus.SORTING_PAUSED)) {

                mGUI.keepAdvancedSettingValues(tempFCS);
            }

            // The pogo LED flag is taken from the light-source options, and those options are
            // refreshed through their no-settings-update path.
            housing.setPogoLEDEnabled(mGUI.getLightSourceOptions().isPogoLedEnabled());
                mGUI.getLightSourceOptions().updateLEDStatusNoSettingsUpdate(mGUI.getLightSourceOptions().isPogoLedEnabled());

            // Unknown or null channel names map to 0 here, the same value used for BSC.
            int triggChan = getChannelIndexByName(channelName);
            housing.setPrimaryAxis((short) triggChan);
            housing.setPrimaryThreshold(getTriggerThreshold());

            // Hands the modified housing back to the hardware connection controller, still inside
            // the lock.
            mGUI.getHardwareConnectionController().setNewSettings(housing);
        }
    }



    /**
     * Logs at debug level each field that differs from the stored settings, using exact float
     * comparison. The voltage values are converted to volts in the same way updateSettings does.
     */
    public void logModifiedSettings(String channelName ,SettingsHousingLoggingInfo previousSettings) {
        if (previousSettings.getFluorescenceMultiplier1() != getVoltageValue(0)/1000.0f) {
            log.debug(String.format("FL1 Changed, Previous Value: %f, New Value: %f", previousSettings.getFluorescenceMultiplier1(), getVoltageValue(0)/1000.0f));
        }
        if (previousSettings.getFluorescenceMultiplier2() != getVoltageValue(1)/1000.0f) {
            log.debug(String.format("FL2 Changed, Previous Value: %f, New Value: %f", previousSettings.getFluorescenceMultiplier2(), getVoltageValue(1)/1000.0f));
        }
        if (previousSettings.getFluorescenceMultiplier3() != getVoltageValue(2)/1000.0f) {
            log.debug(String.format("FL3 Changed, Previous Value: %f, New Value: %f", previousSettings.getFluorescenceMultiplier3(), getVoltageValue(2)/1000.0f));
        }
        if (previousSettings.getFluorescenceMultiplier4() != getVoltageValue(4)/1000.0f) {
            log.debug(String.format("FL4 Changed, Previous Value: %f, New Value: %f", previousSettings.getFluorescenceMultiplier4(), getVoltageValue(4)/1000.0f));
        }
        if (previousSettings.getFluorescenceMultiplier5() != getVoltageValue(5)/1000.0f) {
            log.debug(String.format("FL5 Changed, Previous Value: %f, New Value: %f", previousSettings.getFluorescenceMultiplier5(), getVoltageValue(5)/1000.0f));
        }
        if (previousSettings.getBackScatterGain() != getVoltageValue(3)/1000.0f) {
            log.debug(String.format("BSC Gain Changed, Previous Value: %f, New Value: %f", previousSettings.getBackScatterGain(), getVoltageValue(3)/1000.0f));
        }
        // Only reports when the state differs, so a previous value of true means the new state is
        // disabled.
        if(previousSettings.isPogoLED() != mGUI.getLightSourceOptions().isPogoLedEnabled()) {
            log.debug(String.format("POGO LED "+ (previousSettings.isPogoLED() ? "DISABLED" : "ENABLED")));
        }
        // The previous axis is shown by name through getChannelNameByIndex. That lookup returns
        // the first listed channel with that index, or an empty string.
        if(previousSettings.getPrimaryAxis() != getChannelIndexByName(channelName)){
            log.debug(String.format("Primary Axis Changed, Previous Value: %d (%s) New Value: %d (%s)", previousSettings.getPrimaryAxis(),
                    getChannelNameByIndex(previousSettings.getPrimaryAxis()), getChannelIndexByName(channelName), channelName));
        }
        if(previousSettings.getPrimaryThreshold() != getTriggerThreshold()){
            log.debug(String.format("Primary Threshold Changed, Previous Threshold: %d, New Threshold: %d",
                    previousSettings.getPrimaryThreshold(), getTriggerThreshold()));
        }
    }

    /**
     * Reports whether any checked one-dimensional sort gate in groups G1 to G5 uses inputChannel
     * on the given laser. A laser value other than 1 or 2 always gives false. Five selector
     * dialogs are built on every call, and selectFreeSecondaryTriggerChannel calls this once per
     * candidate channel.
     */
    private boolean is1DGateExisted(String inputChannel, int laser) {
        NanoGUI gui = NanoGUI.returnGUI();
        ArrayList<NanoGate> otherGatesG1 = new ArrayList<>();
        SortingControlsModel sortingControlsModel = gui.getSortingControlsController().getModel();
        otherGatesG1.addAll(sortingControlsModel.getG2Gates());
        otherGatesG1.addAll(sortingControlsModel.getG3Gates());
        otherGatesG1.addAll(sortingControlsModel.getG4Gates());
        otherGatesG1.addAll(sortingControlsModel.getG5Gates());

        ArrayList<NanoGate> otherGatesG2 = new ArrayList<>();
        otherGatesG2.addAll(sortingControlsModel.getG1Gates());
        otherGatesG2.addAll(sortingControlsModel.getG3Gates());
        otherGatesG2.addAll(sortingControlsModel.getG4Gates());
        otherGatesG2.addAll(sortingControlsModel.getG5Gates());

        ArrayList<NanoGate> otherGatesG3 = new ArrayList<>();
        otherGatesG3.addAll(sortingControlsModel.getG1Gates());
        otherGatesG3.addAll(sortingControlsModel.getG2Gates());
        otherGatesG3.addAll(sortingControlsModel.getG4Gates());
        otherGatesG3.addAll(sortingControlsModel.getG5Gates());

        ArrayList<NanoGate> otherGatesG4 = new ArrayList<>();
        otherGatesG4.addAll(sortingControlsModel.getG1Gates());
        otherGatesG4.addAll(sortingControlsModel.getG2Gates());
        otherGatesG4.addAll(sortingControlsModel.getG3Gates());
        otherGatesG4.addAll(sortingControlsModel.getG5Gates());

        ArrayList<NanoGate> otherGatesG5 = new ArrayList<>();
        otherGatesG5.addAll(sortingControlsModel.getG1Gates());
        otherGatesG5.addAll(sortingControlsModel.getG2Gates());
        otherGatesG5.addAll(sortingControlsModel.getG3Gates());
        otherGatesG5.addAll(sortingControlsModel.getG4Gates());

        // Each dialog gets its own group's gates plus the union of the other four groups, built
        // above, so its models reflect the full gate set.
        NanoSortGateSelectorDialog tempSelectorG1 = new NanoSortGateSelectorDialog(
                gui,
                gui.getGates(),
                gui.getOverlayGates(),
                sortingControlsModel.getG1Gates(),
                otherGatesG1,
                "G1",
                mAppLaserCombo
        );
        NanoSortGateSelectorDialog tempSelectorG2 = new NanoSortGateSelectorDialog(
                gui,
                gui.getGates(),
                gui.getOverlayGates(),
                sortingControlsModel.getG2Gates(),
                otherGatesG2,
                "G2",
                mAppLaserCombo
        );
        NanoSortGateSelectorDialog tempSelectorG3 = new NanoSortGateSelectorDialog(
                gui,
                gui.getGates(),
                gui.getOverlayGates(),
                sortingControlsModel.getG3Gates(),
                otherGatesG3,
                "G3",
                mAppLaserCombo
        );
        NanoSortGateSelectorDialog tempSelectorG4 = new NanoSortGateSelectorDialog(
                gui,
                gui.getGates(),
                gui.getOverlayGates(),
                sortingControlsModel.getG4Gates(),
                otherGatesG4,
                "G4",
                mAppLaserCombo
        );
        NanoSortGateSelectorDialog tempSelectorG5 = new NanoSortGateSelectorDialog(
                gui,
                gui.getGates(),
                gui.getOverlayGates(),
                sortingControlsModel.getG5Gates(),
                otherGatesG5,
                "G5",
                mAppLaserCombo
        );
        // For laser 1, scans the five groups in order and returns on the first checked 1D model
        // whose X-axis channel matches with an "L1" tag.
        if(laser == 1) {
            for (SortGateSelectModel model : tempSelectorG1.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    // The X-axis name is split into its channel and laser parts. An input such as
                    // "FL2-x-L1" yields {"FL-2", "L1"}.
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L1".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG2.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L1".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG3.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L1".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG4.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L1".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG5.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L1".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Same scan as for laser 1, matching the "L2" tag instead.
        if(laser == 2) {
            for (SortGateSelectModel model : tempSelectorG1.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L2".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG2.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L2".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG3.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L2".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG4.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L2".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
            for (SortGateSelectModel model : tempSelectorG5.getModels()) {
                if (model.is1D() && model.isChecked()) {
                    String[] channel = cutTriggerChannelName(model.getX());
                    if ("L2".equals(channel[1])) {
                        if (channel[0].equals(inputChannel)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * get laser in corresponding fluorescent channel
     * @return the laser of the selected trigger channel as a string
     */
    public String getLaserBeingUsed() {
        // Matches the selected trigger name against fluorescent custom names. The laser number
        // returned depends on whether that channel belongs to laser 1.
        FluorescentParameter[] parameters = mAppLaserCombo.getCurrentLaserComboParameters().getFluorescentParameters();
        for(FluorescentParameter parameter : parameters) {
            if(parameter.getCustomName().equals(mTriggerChannelBox.getValue()))
                return (parameter.getFluorescentChannel().isLaser1() ?
                        mAppLaserCombo.getCurrentLaserComboParameters().getLaser1():
                        mAppLaserCombo.getCurrentLaserComboParameters().getLaser2())+"";
        }
        // FSC, BSC or any unmatched name fall back to laser 1. The number is turned into text by
        // concatenation with an empty string.
        return mAppLaserCombo.getCurrentLaserComboParameters().getLaser1()+"";
    }


    public String getTriggerChannelBox() {
        return mTriggerChannelBox.getValue();
    }

    /**
     * getter used by other classes to get the combo box item for the secondary trigger channel
     *
     * @return the selected secondary trigger channel
     */
    public String getSecTriggerChannelBox() {
        return mSecTriggerChannelBox.getValue();
    }


    /**
     * getter used by other classes to get the values out of the PMT fields
     *
     * @param ndx
     * @return
     */
    public int getVoltageValue(int ndx) {
        // ndx follows the mPMTFields layout (0-2 FL-1 to FL-3, 3 backscatter, 4-5 Gen2). An index
        // outside 0-5 throws ArrayIndexOutOfBoundsException. Hidden fields still return their
        // value.
        return mPMTFields[ndx].getValue();
    }


    /**
     * setter used by other classes to set the values of the PMT fields
     *
     * @param ndx
     * @param value
     */
    public void setVoltageValue(int value, int ndx) {
        // The argument order is value first and index second, the reverse of the order listed in
        // the doc comment. The write goes through HelperMethods.runLater.
        HelperMethods.runLater(() -> mPMTFields[ndx].getValueFactory().setValue(value));
    }

    /**
     * getter to see how many PMTs are present in this advanced settings panel
     *
     * @return
     */
    public int getNumberOfPMTs() {
        // Updated only inside the queued Gen2 panel methods, so right after a layout switch this
        // may still report the previous count.
        return pmtFieldCount;
    }

    public void loadCells() {
        // Enabled first because Button.fire does nothing on a disabled button, so the preset loads
        // even while the panel is disabled. The button stays enabled until disableSettings runs
        // again.
        mCellsLoadBtn.setDisable(false);
        mCellsLoadBtn.fire();
    }

    public void loadCalibration() {
        mCalibrationLoadBtn.setDisable(false);
        mCalibrationLoadBtn.fire();
    }

    public void loadRainbow() {
        mRainbowLoadBtn.setDisable(false);
        mRainbowLoadBtn.fire();
    }

    /**
     * Always returns an empty string.
     */
    public String getEnableSecondaryTriggerChannel(){
        return "";
    }

    public void selectFreeSecondaryTriggerChannel(){

        // Only combos with a second laser get a secondary trigger; otherwise neither the selection
        // nor the checkbox changes.
        if(mAppLaserCombo.getCurrentLaserComboParameters().getLaser2()!=0) {
            ArrayList<String> triggerChannels = new ArrayList<>();
            triggerChannels.add("FSC");
            triggerChannels.add("BSC");
            for (String channel : mAppLaserCombo.getCurrentLaserComboParameters().getUnsortedCustomChannelNames()) {
                triggerChannels.add(channel);
            }
            // remove(Object) drops only the first occurrence of the primary channel's name.
            triggerChannels.remove(mTriggerChannelBox.getValue());

            // Drops every candidate already used by a checked 1D gate on laser 1. For example,
            // with FSC as primary and a gate on BSC-L1, the candidates [BSC, A, B] reduce to [A,
            // B] and A is selected.
            Iterator<String> iter1 = triggerChannels.iterator();
            while (iter1.hasNext()) {
                String channel = iter1.next();
                if (is1DGateExisted(channel, 1)) {
                    iter1.remove();
                }
            }
            // With no candidate left, the user is told and the secondary-values checkbox is
            // cleared.
            if (triggerChannels.size() != 0) {
                mSecTriggerChannelBox.getSelectionModel().select(triggerChannels.get(0));
            } else {
                HelperMethods.getInstance().JFXInformationDialogModal("All of trigger channels have been occupied.");
                chkUsingSecValues.setSelected(false);
            }
        }
    }

    public boolean isCheckBoxSelected(){
        return chkUsingSecValues.isSelected();
    }

    /**
     * @param word
     * @return result[2] - the first element will be trigger channel name (ex.FSC, FL-1)
     *  the second element will be the laser (ex. L1, L2)
     */
    public String[] cutTriggerChannelName(String word) {
        String[] result = new String[2];
        // These axis names carry no channel or laser, so both result elements stay null.
        if (word.equals("FSC-Width") || word.equals("Time") || word.equals("Cell #")) {
            return result;
        }
        // Needs at least three dash-separated parts; fewer makes temp[2] throw
        // ArrayIndexOutOfBoundsException. The third part becomes the laser tag.
        String[] temp = word.split("-");
        result[1] = temp[2];
        // A prefix not listed here leaves result[0] null, so callers comparing it must use a
        // non-null receiver.
        switch (temp[0]) {
            case "FSC":
                result[0] = "FSC";
                break;
            case "BSC":
                result[0] = "BSC";
                break;
            case "FL1":
                result[0] = "FL-1";
                break;
            case "FL2":
                result[0] = "FL-2";
                break;
            case "FL3":
                result[0] = "FL-3";
                break;
            case "FL4":
                result[0] = "FL-4";
                break;
            case "FL5":
                result[0] = "FL-5";
                break;

        }
        return result;
    }

    public TitledPane getRealRoot(){
        return Rootpane;
    }

    public Button getmCalibrationLoadBtn(){
        return mCalibrationLoadBtn;
    }

    private void init() {

        // The layout is loaded from the classpath resource fxml/AdvancedSettings.fxml.
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/AdvancedSettings.fxml"));
        // Making this object the controller is what fills the @FXML fields during load.
        loader.setController(this);
        try{
            loader.load();
        }catch (IOException ex){
            log.error("unable to load advanced settings", ex);
        }
    }

    /**
     *  update the advanced detection panel in response to the laser combo parameters being updated
     */
    @Override
    public void notifyParametersUpdated() {
        // Both branches rebuild the trigger dropdown and relabel the PMT fields on the FX thread.
        if(mAppLaserCombo.getCurrentLaserComboParameters().getGeneration() == Gen2) {
            enableGen2Panel();
        } else {
            disableGen2Panel();
        }
    }

    public void setCurrentVoltages(IFCSFacade fcs){
        AbstractLaserComboTypeParameters laserComboParams = mAppLaserCombo.getCurrentLaserComboParameters();
        // Refuses to load a file whose lasers differ from the app's current combo, and leaves the
        // panel unchanged.
        if(fcs.getLaser1() != laserComboParams.getLaser1() || fcs.getLaser2() != laserComboParams.getLaser2()) {
            log.error("Can't set voltages in advanced settings, Wolf lasers don't match current app lasers");
            return;
        }

        ParameterType[] parameterList = laserComboParams.getParameterTypes();

        // The trigger channel is taken only if it is in the current list; the threshold below is
        // applied either way.
        if (mTriggerChannelBox.getItems().contains(fcs.getTriggerChannelName())) {
            mTriggerChannelBox.setValue(fcs.getTriggerChannelName());
        }
        setTriggerThreshold(fcs.getTriggerThreshold());

        // For each fluorescent HEIGHT parameter, the first file setting with the same original
        // name supplies the voltage. That voltage goes into the field given by the channel's
        // voltage index, clamped by getMilliVoltage.
        for (ParameterType parameterType : parameterList) {
            if ((parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT) &&
                    (parameterType.getFluorescentParameter() != AbstractLaserComboTypeParameters.NONFLOURESCENT_PARAMETER)) {
                for (FCSSetting fcsSetting : fcs.getFCSSettings().settings) {
                    if (parameterType.getOriginalName().equals(fcsSetting.getOriginalName())) {
                        int voltIndex = parameterType.getFluorescentParameter().getFluorescentChannel().getVoltageIndex();
                        setVoltageValue(getMilliVoltage(fcsSetting), voltIndex);
                        break;
                    }
                }
            }
        }


        int count = 0;

        // Now do the BSC parameters, stopping after two have been set
        for (ParameterType parameterType : parameterList) {
            // Each parameter whose name starts with BSC takes the first file setting whose name
            // starts with BSC and writes it into slot 3. The method returns after two such writes.
            for(FCSSetting fcsSetting : fcs.getFCSSettings().settings){
                if(parameterType.getOriginalName().startsWith(BSC_STRING) && fcsSetting.getOriginalName().startsWith(BSC_STRING)) {
                    setVoltageValue(getMilliVoltage(fcsSetting), BSC_VOLTAGE_INDEX);
                    count++;
                    break;
                }
            }
            if(count == 2) return;
        }
    }

    /**
     * get the milliVoltage (0 to 600) of FCSSetting stored (as 0.0 to 0.6)
     * @param setting the settings to get the volts from
     * @return curMilliVoltage the milliVolt (considering limits)
     */
    private int getMilliVoltage(FCSSetting setting){
        // The stored voltage is scaled by Constants.VOLTS_TO_MILLIVOLTS and truncated by the int
        // cast. Products above 600 are capped at 600. A product of 100 becomes 150 in a normal
        // build but stays 100 in an internal one.
        int milliVolts = (int) (setting.getVoltage() * Constants.VOLTS_TO_MILLIVOLTS);
        if(milliVolts > MAX_PMT_MILLI_VOLTS){
            milliVolts = MAX_PMT_MILLI_VOLTS;
        } else if(NanoGUIModel.isInternalVersion() && milliVolts < MIN_PMT_MILLI_VOLTS_INTERNAL_MODE){
            milliVolts = MIN_PMT_MILLI_VOLTS_INTERNAL_MODE;
        } else if(!NanoGUIModel.isInternalVersion() && milliVolts < MIN_PMT_MILLI_VOLTS){
            milliVolts = MIN_PMT_MILLI_VOLTS;
        }
        return milliVolts;
    }

    /**
     * Update the NanoFCS voltage settings based on the current voltages in the
     * advanced settings panel.
     * @param fcsFacade the NanoFCS or AnalyzeSortFCS to update the settings for
     */
    public void updateVoltagesFcsSettings(IFCSFacade fcsFacade) {
        // Null or placeholder files are only logged; nothing is written to them.
        if(fcsFacade == null || fcsFacade.equals(NullFCSFacade.NULL_INSTANCE) ||
                fcsFacade.getFCSSettings() == null || fcsFacade.getFCSSettings().settings == null) {
            log.error("Can't set voltages in NanoFCS, null objects");
            return;
        }
        updateVoltagesFcsSettings(fcsFacade.getFCSSettings().settings, fcsFacade.getLaser1(), fcsFacade.getLaser2());
    }

    /**
     * Update the NanoFCS voltage settings based on the current voltages in the
     * advanced settings panel.
     * @param settings the FCSSetting array to update the voltage for
     * @param fcsLaser1 the laser1 value of the fcs to update
     * @param fcsLaser2 the laser2 value of the fcs to update
     */
    public void updateVoltagesFcsSettings(FCSSetting[] settings, int fcsLaser1, int fcsLaser2) {
        // Checks the file against the instrument's laser combo from mGUI.getWolfLaserCombo(),
        // whereas setCurrentVoltages checks against the app's current combo.
        AbstractLaserComboTypeParameters laserComboParams = mGUI.getWolfLaserCombo();
        if(settings == null || fcsLaser1 != laserComboParams.getLaser1() ||
                fcsLaser2 != laserComboParams.getLaser2()) {
            log.error("Can't set voltages in NanoFCS, Wolf lasers don't match FCS lasers");
            return;
        }

        ParameterType[] parameterList = laserComboParams.getParameterTypes();

        int count = 0;
        for(ParameterType parameterType : parameterList) {
            // Both HEIGHT and AREA parameters of a fluorescent channel get the same field voltage,
            // so a channel's height and area settings always agree.
            if((parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT
                    || parameterType.getParameterHeightAreaProperty() == AREA)
                    && (parameterType.getFluorescentParameter() != AbstractLaserComboTypeParameters.NONFLOURESCENT_PARAMETER)) {

                for(FCSSetting fcsSetting : settings) {
                    if(parameterType.getOriginalName().equals(fcsSetting.getOriginalName())) {
                        int voltIndex = parameterType.getFluorescentParameter().getFluorescentChannel().getVoltageIndex();
                        // Channels with a voltage index of -1 have no gain field and are written
                        // as 0 V.
                        float mV = (voltIndex == -1 ? 0.0f: getVoltageValue(voltIndex));
                        fcsSetting.setVoltage(mV / Constants.VOLTS_TO_MILLIVOLTS);
                        break;
                    }
                }
            }
        }

        // Now do the BSC parameters, stopping after two have been updated
        count = 0;
        // Matches BSC parameters to settings by exact original name, unlike setCurrentVoltages,
        // which matches by the BSC prefix.
        for(ParameterType parameterType : parameterList) {
            if (parameterType.getOriginalName().startsWith(BSC_STRING)) {
                for (FCSSetting fcsSetting : settings) {
                    if (parameterType.getOriginalName().equals(fcsSetting.getOriginalName())) {
                        float mVolts = getVoltageValue(BSC_VOLTAGE_INDEX);
                        fcsSetting.setVoltage(mVolts / Constants.VOLTS_TO_MILLIVOLTS);
                        count++;
                        break;
                    }
                }
                if (count == 2) // both BSC Height and area updated
                    return;
            }
        }
    }

    /**
     * Set the minimum values of the PMT fields to either 0 or 150 depending on the mode
     */
    public void updateMinVoltageValues() {
        // Each field's value factory must be an IntegerSpinnerValueFactory, or the cast throws
        // ClassCastException. Call this again when the internal-version flag changes, so the
        // minimum matches the clamp in getMilliVoltage.
        for(PMTGainField pmt : mPMTFields) {
            SpinnerValueFactory.IntegerSpinnerValueFactory factory = (SpinnerValueFactory.IntegerSpinnerValueFactory) pmt.getValueFactory();
            if(NanoGUIModel.isInternalVersion()) {
                factory.setMin(MIN_PMT_MILLI_VOLTS_INTERNAL_MODE);
            } else {
                factory.setMin(MIN_PMT_MILLI_VOLTS);
            }
        }
    }
}
