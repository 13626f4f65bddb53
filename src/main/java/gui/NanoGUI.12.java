package gui;
import com.sun.javafx.application.PlatformImpl;
import controller.wolf.ApplicationLaserCombo;
import controller.wolf.ISingleCellN1Controller;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import enums.CartridgeType;
import enums.WorkflowStatus;
import file.FCSFileManager;
import file.configs.WOLFSettings;

import graphing.DoubleDouble;
import gui.timeline.ITimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.SingleCellProgressGridController;
import gui_controller.SingleCellSelectionGridDialog;
import gui_controller.SortingControlsController;
import gui_controller.TimedButtonFX;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import model.CartridgeTrackingInformationModel;
import model.N1DeviceSpecification;
import model.WolfConfiguration;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import model.data.ParameterType;
import model.data.TemplateParameterTypesUtility;
import n1.SingleCellN1TCPController;
import n1.WellGroupType;
import org.apache.logging.log4j.Logger;

import tcp.IConnectionStatus;

import utilities.Constants;

/**
 * The main GUI class.  This class essentially contains all the "glue" for the different controller classes
 * and some helper methods to assist.  This class also handles hardware connection events.
 *
 */
@SuppressWarnings("serial")
public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {

    
	static final Logger log;

    // Our Model
    NanoGUIModel nanoGUIModel;

    // Our app config file
    public static final WolfConfiguration mWolfConfig;

    // The FCS file currently being collected into
    static volatile IFCSFacade collectingFCS;

    private final NanoFileFolderSelectorController filePaneFX;

    /**
     * This array holds one OSV impedance baseline per channel, for A, B and C.
     */
    private final int[] mInitialStartingCount = new int[3];
    private final ApplicationLaserCombo appLaserCombo;

    public HardwareConnectionController hardwareConnectionController = null;
   

    // The container for the individual plot screens that are "muxed" in based on user
    // settings.
    public NanoGallery gallery;
    
    public Button mAlignChipBtnFX;
    
    public Button mCalibrateSortDelayBtnFX;

    public Button mNewCartridgeBtnFX;
    
    public Button mSingleCellBtnFX;
    
    public Button mFlushChipBtnFX;
    
    public Button mPrimeCOCChipBtnFX;
    
    public Button mRePrimeCOCChipBtnFX;
    
    public Button mAnalyzeButtonFX;
    
    public Button mSortButtonFX;

    /**
     * The dialog for selecting which wells to be included in sorting ratios
     */
    public SingleCellSelectionGridDialog mSingleCellSelectionGridDialog = null;

    /**
     * These settings are shared with the selection dialog and the N1 printer controller.
     */
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();

    /**
     * The field is volatile because it is read and written from more than one thread.
     */
    private volatile boolean mScanningForClogs;
    
    private TimedButtonFX mRePrimeCOCButtonFX;

    private Button mStopBtnFX;

    private Button mToggleSheathBtnFX;

    private ISingleCellN1Controller mSingleCellPrinterController;

    SingleCellProgressGridController mSingleCellProgressGridController;

    // Number of well groups chosen in the single cell selection dialog
    private int selectedGateCount = -1;

    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;

    private Stage stage;

    private SortingControlsController mSortingControlsController;

    private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;

    private int mOSVSecondsCounter;

    private void displayParameterMismatchDialog() {
        HelperMethods.JFXInformationDialogModal("The parameter types of the loaded FCS file(s) do not match " +
                "the parameter types from the WOLF. Please clear the loaded FCS file(s) before collection.", "Parameter Type Mismatch");
    }

    /**
     * @return true if a clog scan is running
     */
    public boolean isClogScanRunning(){
        return mScanningForClogs;
    }

    /**
     * Calibration settings take their PZT hold times and override flag from the current hardware
     * settings, and use the cartridge material and laser combo.
     */
    private void loadSortCalibrationSettings()  {
        // Load our current settings from hardware
        SettingsHousing settingsHousing =getHardwareConnectionController().getSettings();

        // Load our Sort Calibration settings (Pre-Set values)
        WOLFSettings caliSettings =  WOLFSettings.createSettingsFile("CALIBRATION",
                nanoGUIModel.getCartridgeTrackingInformationModel().getMaterialType(),
                appLaserCombo,
                settingsHousing.getPZTHoldTimeA(),
                settingsHousing.getPZTHoldTimeC(),
                settingsHousing.isManualOverridePZTHoldTime(),  mWolfConfig.getSerialNumber());
        loadSettings(caliSettings);
    }

    public void setupN1ControllerAndMoveMagHeadCloser(){
        if(getHardwareConnectionController() != null) {
            try {
                // If the N1 is powered off, this returns without any dialog or log entry.
                if (!getHardwareConnectionController().getDataQuerier().singleCellDevicePoweredOn()) {
                    return;
                }
                if (loadN1SpecFromN1()) {
                    // The printer controller is created once and then reused on later calls.
                    if (mSingleCellPrinterController == null) {
                        mSingleCellPrinterController = new SingleCellN1TCPController(mSingleCellSettings, hardwareConnectionController);
                    }
                    // The system is homed before the mag head is loaded.
                    mSingleCellPrinterController.homeSystem();
                    mSingleCellPrinterController.loadMag();

                } else {
                    log.error("setupN1ControllerAndMoveMagHeadCloser() -Can't load N1 spec from N1.");
                }
            } catch (InterruptedException | IOException e) {
                log.info("Unable to bring the mag head closer.", e);
            }
        }
    }


    /**
     * Sets up single cell mode on Wolf GUI. Launches the single cell selection grid dialog
     * and applies the chosen plate and well settings.
     *
     *@param wellChanges - true if recalculating wellPlate settings
     *
     */
    public void singleCellButtonPressed(boolean wellChanges)  {
        log.info("Single cell button pressed");

        // Pressing the button while single cell mode is already on with wellChanges set turns the
        // workflow off instead of reopening the dialog.
        if(mSingleCellSettings.isSingleCellOn() && wellChanges) {
            resetSingleCellWorkflow();
            log.info("Resetting single cell workflow");
            return;
        }

        if(!loadN1SpecFromN1()) {
            log.info("single cell, Loading N1 spec from N1 returned false");
            return;
        }
        // The template flag is cleared before the selection dialog runs, so it stays false if the
        // dialog is cancelled.
        mSingleCellSettings.setTemplateLoaded(false);


        if(wellChanges){
            log.info("Setting up single cell module");
            setupSingleCellModule(true);
        }

        // The selection dialog and every settings update that follows run on the JavaFX thread.
        HelperMethods.runLater(() -> {
            mSingleCellSelectionGridDialog = new SingleCellSelectionGridDialog(mSingleCellSettings);
            mSingleCellSelectionGridDialog.showDialog();

            WellGroupType[][] selectedWell = mSingleCellSelectionGridDialog.getWellGroupTypeGrid();
            String GroupPoints = mSingleCellSelectionGridDialog.getSelectedWellGroupString();
            selectedGateCount = mSingleCellSelectionGridDialog.getNumberOfGroups();


            // Match the sort controls' gate count to the number of well groups
            if (selectedGateCount != 0) {
                mSortingControlsController.gateCountMode(selectedGateCount);
            }

            // The sort gate is reset even when the dialog is cancelled.
            mSortingControlsController.resetSortGate();



            // A cancelled dialog turns single cell mode off only when wellChanges is set.
            // Otherwise the previous state is kept.
            if (!mSingleCellSelectionGridDialog.getSuccessfulClosing()) {
                if (wellChanges){
                    mSingleCellSettings.setSingleCellOn(false);
                }
                return;
            }

            boolean noWellSelected = true;
            for (WellGroupType[] wellGroupTypes : selectedWell) {
                // Every row is scanned up to the width of the first row, so the grid must be
                // rectangular.
                for (int j = 0; j < selectedWell[0].length; j++) {
                    if (wellGroupTypes[j] != WellGroupType.NONE) {
                        noWellSelected = false;
                    }
                }
            }
            // A grid in which every well is NONE cancels the operation.
            if (noWellSelected) {
                HelperMethods.JFXInformationDialog("No wells have been selected, operation cancelled.");
                if (wellChanges){
                    mSingleCellSettings.setSingleCellOn(false);
                }
                return;
            }
            //create the new grid based on what size is selected.
            mSingleCellProgressGridController.setPlateSize(mSingleCellSelectionGridDialog.getPlateSize());

            mSingleCellSettings.setFocusingWell(mSingleCellSelectionGridDialog.getFocusingWell());
            mSingleCellSettings.setSelectablePlateName(mSingleCellSelectionGridDialog.getSelectablePlateName());
            mSingleCellSettings.setPlateAnalysis(mSingleCellSelectionGridDialog.getPlateAnalysisOn());
            // The cells per well value is narrowed to short.
            mSingleCellSettings.setCellsPerWell((short) mSingleCellSelectionGridDialog.getCellsPerWell());
            mSingleCellSettings.setCellsPerAnalysisWell(mSingleCellSelectionGridDialog.getAnalysisCellsPerWell());
            mSingleCellSettings.setWellType(mSingleCellSelectionGridDialog.getWellType());
            mSingleCellSettings.setSizeOfPlate(mSingleCellSelectionGridDialog.getPlateSize());
            mSingleCellSettings.setPCRDispensingMode(mSingleCellSelectionGridDialog.getSidewallDispensing());
            mSingleCellSettings.setSelectedWells(selectedWell);
            mSingleCellSettings.setSelectedWellsString(GroupPoints);
            mSingleCellSettings.setEndRow(mSingleCellSelectionGridDialog.getRowCount());
            mSingleCellSettings.setEndCol(mSingleCellSelectionGridDialog.getColumnCount());
            // Single cell mode is switched on only after all the plate and well settings are
            // applied.
            mSingleCellSettings.setSingleCellOn(true);
            mSingleCellSettings.setPlateZOffset(mSingleCellSelectionGridDialog.getZPlateHeightOffsestSelected());
            mSingleCellSettings.setPrefillVolumeUL(mSingleCellSelectionGridDialog.getPrefillVolume());

            // Update sorting speed and delay for the selected plate
            mSingleCellSettings.setSortingSpeedAndDelay(
                    mSingleCellSelectionGridDialog.getSingleCellSpeedSetting(),
                    nanoGUIModel.getCartridgeTrackingInformationModel().getMaterialType(),
                    mSingleCellSelectionGridDialog.getPlateSize());

            mSingleCellProgressGridController.setSingleCellSpeedText(mSingleCellSettings.getSortingSpeed().toString());

            if(wellChanges){
                enableSingleCellPanel();
            }


            // Mark dialog for use and store some data
            mSingleCellProgressGridController.setSelectedWell(selectedWell);
            mSingleCellProgressGridController.initStartGrid();
            mSingleCellSelectionGridDialog.closeDialog();



        if(wellChanges) {
            //  Disable the sort button and mark single cell mode as active
            mSortButtonFX.setDisable(true);
            mLeftButtonPanel_fx_controller.setBtnColor(mSingleCellBtnFX, "NanoGreen");
            log.info("Setting single cell button to green");


                mCollectionCriteriaPanel_fx_controller.setEnableAll(false, mSingleCellSettings.isSingleCellOn());

                // Homing and head moves run on a separate thread so the JavaFX thread is not
                // blocked. The follow-up dialogs are posted back to the JavaFX thread afterwards.
                new Thread( () ->   {

                    mSingleCellPrinterController.homeSystem();
                    // If pump 1 or pump 2 has a positive rate, the head goes to the waste
                    // position. Otherwise the mag head is loaded.
                    if (getHardwareConnectionController().getPumpRate(2) > 0.0F ||
                            getHardwareConnectionController().getPumpRate(1) > 0.0F ) {
                        mSingleCellPrinterController.moveToWastePosition();
                    }
                    else {
                        mSingleCellPrinterController.loadMag();
                    }


                    HelperMethods.runLater(() -> {
                        HelperMethods.getInstance().JFXInformationDialogModal("Attach magnetic tubing head to N1 unit", stage);
                        HelperMethods.getInstance().JFXInformationDialogModal("Slide waste reservoir into N1 unit", stage);
                    });
                }, "Move Mag Head").start();
            }
        });//JavaFX UI-Thread calls end here
    }


    /**
     * Restores the original left button panel: re-prime hidden, prime disabled,
     * single cell enabled only for single cell cartridges, sort hidden for analysis cartridges.
     */

    private void createOriginalLeftButtonPanel() {
        // Load the Left-hand button pane
        mAlignChipBtnFX.setVisible(true);
        mNewCartridgeBtnFX.setVisible(true);
        mSingleCellBtnFX.setVisible(true);
        mAnalyzeButtonFX.setVisible(true);
        mFlushChipBtnFX.setVisible(true);
        mStopBtnFX.setVisible(true);
        mToggleSheathBtnFX.setVisible(true);
        mPrimeCOCChipBtnFX.setVisible(true);
        // Prime is shown but disabled, and re-prime is hidden.
        mPrimeCOCChipBtnFX.setDisable(true);
        mRePrimeCOCChipBtnFX.setVisible(false);

        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
        // The single cell button is enabled only for SINGLE_CELL cartridges.
        mSingleCellBtnFX.setDisable(cartridgeTrackingInformationModel.getType()!= CartridgeType.SINGLE_CELL);
        mCalibrateSortDelayBtnFX.setVisible(false);
        mSortButtonFX.setVisible(false);
        // Calibrate sort delay and sort are hidden for ANALYSIS cartridges and shown for every
        // other type.
        if (cartridgeTrackingInformationModel.getType() != CartridgeType.ANALYSIS) {
           mCalibrateSortDelayBtnFX.setVisible(true);
            mSortButtonFX.setVisible(true);
        }
    }

    /**
     * Updates N1 spec in Single cell settings
     * @return true if spec set correctly
     */
    public boolean loadN1SpecFromN1() {
        // This returns false when the N1 is off, when the spec is null, or when an exception
        // occurs. The exception path logs the error and shows no dialog.
        try {
            if (!getHardwareConnectionController().getDataQuerier().singleCellDevicePoweredOn()) {
               HelperMethods.JFXInformationDialog("N1 device disconnected from WOLF, check connection and power, then try again.");
                return false;
            }

            N1DeviceSpecification spec =  getHardwareConnectionController().getDataQuerier().getN1DeviceSpecBlock();
            if(spec == null) {
                // The dialog is queued with runLater, so this method can be called off the JavaFX
                // thread.
                HelperMethods.runLater(
                        () -> HelperMethods.getInstance().JFXInformationDialogOnTop("Could not read N1 Hardware specification from the N1. Please make sure the N1 has been flashed.", "Error reading specification")
                );

                return false;
            } else {
                mSingleCellSettings.setN1HardwareSpec(spec);
                return true;
            }
        }  catch (InterruptedException e1) {
            log.error("Thread interrupted getN1DeviceSpecBlock",e1);
        }  catch (IOException e1) {
            log.error("Error getting N1 Device Spec in GetDataQuerier() ",e1);
        }
        return false;
    }

    /**
     * Shows the left button panel with the re-prime button enabled.
     */

    public void createDegasLeftButtonPanel() {
        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
        // Load the Left-hand button pane
        mAlignChipBtnFX.setVisible(true);
        mNewCartridgeBtnFX.setVisible(true);
        mFlushChipBtnFX.setVisible(true);
        mAnalyzeButtonFX.setVisible(true);
        mStopBtnFX.setVisible(true);
        mToggleSheathBtnFX.setVisible(true);
        mPrimeCOCChipBtnFX.setVisible(true);
        mRePrimeCOCChipBtnFX.setVisible(true);
        // Unlike the original panel, re-prime is shown here and enabled.
        mRePrimeCOCButtonFX.setDisabled(false);

        mSingleCellBtnFX.setDisable(cartridgeTrackingInformationModel.getType() != CartridgeType.SINGLE_CELL);
        mCalibrateSortDelayBtnFX.setVisible(false);
        mSortButtonFX.setVisible(false);
        if (cartridgeTrackingInformationModel.getType() != CartridgeType.ANALYSIS) {
            mCalibrateSortDelayBtnFX.setVisible(true);
            mSortButtonFX.setVisible(true);
        }
    }




    /**
     * Resets the counts of the selected file after the user confirms.
     */
    public void resetCounts() {
        WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();

        // if there is a file loaded that is not unbound...
        if(getSelectedFCS() != NullFCSFacade.NULL_INSTANCE) {

            // Counts cannot be reset during single cell sorting, whether running or paused.
            if (mSingleCellSettings.isSingleCellOn() && (currentWorkflowStatus.equals(WorkflowStatus.SORTING) ||
                    currentWorkflowStatus.equals(WorkflowStatus.SORTING_PAUSED))) {
                HelperMethods.getInstance().JFXInformationDialogModal("Counts can not be reset while sorting in single cell mode", stage);
                return;
            }

            gallery.closeBlockingWindows();
            Alert alert = AlertFactory.getInstance().createAlert("Continue?", null,
                    "Reseting counts will result in a loss of data, continue?", "images/microWolf.png", "images/microWolf.png");
            Optional<ButtonType> result = alert.showAndWait();

            if(result.get() == ButtonType.OK){
                resetFCSFileCounts();
            }
        } else {
            HelperMethods.JFXInformationDialog("Must Have FCS File Selected.");
        }
    }

    private void resetFCSFileCounts() {
        hardwareConnectionController.resetCounts();

        getSelectedFCS().getNanoFCS().reset();
        nanoGUIModel.setStartingRunVolume(0.0);

        // The status is read after the hardware counts are reset. It decides whether the stopwatch
        // restarts.
        WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
        // The seconds counter and the three OSV baselines are captured while holding the
        // controller's monitor. This keeps them consistent with any other code that synchronises
        // on the same controller.
        synchronized (hardwareConnectionController) {
            mOSVSecondsCounter = 0;
            // The baselines are stored by index: 0 for OSV A, 1 for OSV B and 2 for OSV C. Each
            // count is narrowed to int.
            mInitialStartingCount[0] = (int) hardwareConnectionController.getRunDataHousing()
                    .getOSVAImpedanceCount();
            mInitialStartingCount[1] = (int) hardwareConnectionController.getRunDataHousing()
                    .getOSVBImpedanceCount();
            mInitialStartingCount[2] = (int) hardwareConnectionController.getRunDataHousing()
                    .getOSVCImpedanceCount();
        }
        getSelectedFCS().getNanoFCS().setVolume(0.0);
        getSelectedFCS().getNanoFCS().clearData();
        getSelectedFCS().getNanoFCS().setSourceFile(null);
        mSortingControlsController.setG1ChannelCounter("0");
        mSortingControlsController.setG2ChannelCounter("0");
        // The stopwatch restarts only while actively analyzing or sorting. Note that it restarts
        // on the collecting file, not on the selected file.
        if (currentWorkflowStatus == WorkflowStatus.ANALYZING || currentWorkflowStatus == WorkflowStatus.SORTING) {
            collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());
        }

        filePaneFX.getFilePane().getTreeView().refresh();
        gallery.completeUpdate();


        log.info("Counts Reset");
    }

    public void resetCalibrationCounts() {
        if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
            try {
                // The caller blocks until the reset has run on the JavaFX thread. A
                // RuntimeException thrown during the reset is logged and not rethrown.
                PlatformImpl.runAndWait(() -> {
                    hardwareConnectionController.resetCounts();

                    collectingFCS.getNanoFCS().reset();
                    nanoGUIModel.setStartingRunVolume(0.0);
                    collectingFCS.getNanoFCS().setVolume(0.0);
                    collectingFCS.getNanoFCS().clearData();
                    collectingFCS.getNanoFCS().setSourceFile(null);
                    // The stopwatch restarts only while calibrating.
                    if (NanoGUIModel.getWolfStatus() == WorkflowStatus.CALIBRATING) {
                        collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());
                    }

                    mSortingControlsController.setG1ChannelCounter("0");
                    mSortingControlsController.setG2ChannelCounter("0");
                    filePaneFX.getFilePane().getTreeView().refresh();
                    gallery.completeUpdate();
                    log.info("Counts Reset");
                });
            } catch (RuntimeException ex) {
                log.error("Failure To Reset Calibration Counts: ", ex);
            }
        }
    }

    /**
     * Pauses the counters of the collecting file, or resets the hardware counts when no file is collecting.
     */
    public void cacheFilePointsOnReset() {
        // When a file is collecting, its counts are paused and the stopwatch keeps running. The
        // hardware counts are reset only when no file is collecting.
        if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
            log.info("Resetting Counts Due To Reconnection");

            collectingFCS.getNanoFCS().getCollectionStats().pauseCountsNoStopWatch();

            filePaneFX.getFilePane().getTreeView().refresh();
        }
        else {
            resetHardwareCounts();
        }
    }

    public void resetHardwareCounts() {
        log.info("Counts Reset");
        hardwareConnectionController.resetCounts();

        filePaneFX.getFilePane().getTreeView().refresh();
    }

    /**
     * Calculates and sends only sort gates.  It doesnt reset the HW counters.
     */
    public void sendFirmwareGates() {
        // All gates are sent only while the status is SORTING. In every other status both channels
        // receive null gates.
        if (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING) {
            calculateAndSendSortGates(true, true, true);
        } else {
            calculateAndSendSortGates(false, false, false);
        }
    }

    /**
     * Calculates and sends the sort gates.  By default if passed in true, it will send all gates.
     * @param sorting		True if we are sorting, false otherwise.
     * @param sortToA		If true, send ChannelA gates.
     * @param sortToC		If true, send ChannelC gates.
     */
    @Override
    public void calculateAndSendSortGates(boolean sorting, boolean sortToA, boolean sortToC) {
        // When not sorting, null is sent for both channels and the gate lookup is skipped.
        if (!sorting) {
            hardwareConnectionController.sendSortingGates(null, null);
            return;
        }

        // Hash sets remove duplicates when several selected gates resolve to the same referenced
        // gates through findGate.
        HashSet<NanoGate> allG2Gates = new HashSet<>();
        HashSet<NanoGate> allG1Gates = new HashSet<>();

        for (NanoGate gate : mSortingControlsController.getModel().getG1Gates()) {
            allG1Gates.addAll(gallery.getGateRefModel().findGate(gate));
        }

        for (NanoGate gate : mSortingControlsController.getModel().getG2Gates()) {
            allG2Gates.addAll(gallery.getGateRefModel().findGate(gate));
        }

        if (AdvancedSettingsController.getInstance().isCheckBoxSelected()) {
            // The secondary trigger threshold is scaled onto the 1 to 10,000,000 axis. For
            // example, a threshold of 5,000,000 gives f1 = 0.5 and pointx = 0.5 × 9,999,999 + 1 =
            // 5,000,000.5.
            double f1 = (AdvancedSettingsController.getInstance().getSecTriggerThreshold()) / 10_000_000d;
            int xmin = 1;
            int xmax = 10_000_000;

            int xindex = Arrays.asList(Constants.INDEX_NAMES_GEN2).indexOf(AdvancedSettingsController.getInstance().getEnableSecondaryTriggerChannel());

            double pointx = 0d;
            double pointy = 0d;

            pointx = f1 * ((double) xmax - (double) xmin) + xmin;

            DoubleDouble convert = new DoubleDouble(pointx, pointy);


            Optional<ParameterType> parameterType =
                    TemplateParameterTypesUtility.getParameterType(appLaserCombo.getCurrentLaserComboParameters(),
                            xindex);

            // This one-dimensional gate runs from the scaled threshold up to 10,000,000 on the
            // chosen secondary trigger parameter.
            NanoGate rightThresholdGate = new NanoGate(parameterType.get(),
                    convert.x, 0.0,  "Threshold", null);
            rightThresholdGate.update1DMax(10_000_000d);

            // The threshold gate is added only to channels that already have gates, so a channel
            // with no user gates still sends an empty set.
            if (!allG1Gates.isEmpty()) {
                allG1Gates.add(rightThresholdGate);
            }
            if (!allG2Gates.isEmpty()) {
                allG2Gates.add(rightThresholdGate);
            }
        }


        // The first argument carries the G2 gates for channel C and the second carries the G1
        // gates for channel A. The unselected channel is passed as null, and when neither flag is
        // set nothing is sent.
        if (sortToA && sortToC) {
            hardwareConnectionController.sendSortingGates(new ArrayList<>(Arrays.asList(allG2Gates.toArray(new NanoGate[0]))),
                    new ArrayList<>(Arrays.asList(allG1Gates.toArray(new NanoGate[0]))));
        }
        else if (sortToA) {
            hardwareConnectionController.sendSortingGates(null,
                    new ArrayList<>(Arrays.asList(allG1Gates.toArray(new NanoGate[0]))));
        }
        else if (sortToC) {
            hardwareConnectionController.sendSortingGates(new ArrayList<>(Arrays.asList(allG2Gates.toArray(new NanoGate[0]))),
                    null);
        }
    }

    /**
     * Converts the only plot in the gallery to the default 2D graph.
     */
    public void createDefaultPlot() {

        // A plot is converted only when the gallery holds exactly one.
        if(gallery.getPlots().size() == 1) {
            List<NanoPlotterPanel> plotPanels = gallery.getPlots();
            plotPanels.get(0).convertToDefault2DGraph();
        }

    }

    public void displayOmittedFCSFileWarningDialog(FCSFileManager fcsFileManager) {
        // The dialog appears only when at least one file was omitted. Loaded and omitted names are
        // each joined one per line.
        if(fcsFileManager.getOmittedFiles().size() > 0) {

            Collector<CharSequence, ?, String> linebreakCollector = Collectors.joining(System.lineSeparator());

            String filesOmittedListString = fcsFileManager.getOmittedFiles().stream()
                    .map(File::getName)
                    .collect(linebreakCollector);

            String filesLoadedListString = fcsFileManager.getLoadedFiles().stream()
                    .map(File::getName)
                    .collect(linebreakCollector);

            HelperMethods.getInstance().JFXInformationDialogOnTop("Due to FCS Files with mismatched parameters," +
                    " files with different parameters were not loaded.  " + System.lineSeparator() +
                    System.lineSeparator() + "The following files were loaded:" + System.lineSeparator()
                    + filesLoadedListString + System.lineSeparator() + System.lineSeparator()
                    + "The following files were omitted:" + System.lineSeparator() + filesOmittedListString, "FCS File Parameter Mismatch");
        }
    }
}
