package gui;
import com.sun.javafx.application.PlatformImpl;

import compensation.alg.CompensationMatrixInfo;
import controller.wolf.CalibrationThread;
import controller.wolf.ConcentrationChecker;
import controller.wolf.ISingleCellN1Controller;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import data.structure.StopWatch;
import enums.Laser;
import enums.SingleCellMode;
import enums.WorkflowStatus;
import graphing.FCSSetting;
import gui.timeline.ITimeline;
import gui.timeline.WolfStatusUpdaterTimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.FluidicsMonitorDialogController;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.PZTSortingSpeedDialogController;
import gui_controller.SampleSelectionDialogFX;
import gui_controller.SortingControlsController;
import gui_controller.TimedButtonFX;
import java.util.concurrent.TimeUnit;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import model.CartridgeTrackingInformationModel;
import model.SingleCellPhoneTrackingInfo;
import model.WolfConfiguration;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NullFCSFacade;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import tcp.TCPClient;

import utilities.Constants;
import view.chipAlignment.ChipAlignmentGUI;

/**
 * Main window pane. It also serves as the connection-status listener, message-dialog host and
 * timeline owner for the status updater created below.
 */
public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {
    final static Logger log = LogManager.getLogger(NanoGUI.class);
    NanoGUIModel nanoGUIModel;
    public static final WolfConfiguration mWolfConfig = NanoGUIModel.getWolfConfiguration();

    /**
     * Static and volatile because other threads read the tracker. Each runSorter call replaces it,
     * with a zero grid when not sorting single cell.
     */
    public static volatile SingleCellPhoneTrackingInfo mSingleCellPhoneTracker = null;
    public static volatile boolean mATriggerCheckBoxUsedThisRun;
    public static volatile boolean mCTriggerCheckBoxUsedThisRun;
    /**
     * This is the sample currently receiving events. It is static so it is shared with everything
     * reading it outside this instance.
     */
    static volatile IFCSFacade collectingFCS;
    final WolfStatusUpdaterTimeline mWolfStatusUpdaterTimeline = new WolfStatusUpdaterTimeline(this);

    /**
     * Holds the OSV high thresholds for A, B and C while a run swaps in the clog detection
     * threshold. The initial value is 0.035 each.
     */
    private final float[] mOldOSVThresholds = { 0.035f, 0.035f, 0.035f };
    // Panes
    private final NanoFileFolderSelectorController filePaneFX;
    private final LaserBurnInMonitor laserBurnInMonitor;
    private final StopWatch mRunTimeTracker = new StopWatch();
    /**
     * Impedance counts taken at run start: index 0 is A, 1 is B and 2 is C.
     */
    private final int[] mInitialStartingCount = new int[3];
    public HardwareConnectionController hardwareConnectionController = null;
    public NanoGallery gallery;
    // Top Tool Bar Buttons
    public Button mAlignChipBtnFX;
    public Button mCalibrateSortDelayBtnFX;
    public Button mNewCartridgeBtnFX;
    public Button mSingleCellBtnFX;
    public Button mAnalyzeButtonFX;
    public Button mSortButtonFX;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
    LightSourceOption_fx_controller mLightSourceOption_fx_controller;
    // Left Panel Buttons
    private TimedButtonFX flushFX, primeCOCButtonFX, mRePrimeCOCButtonFX;
    private Button mStopBtnFX, mToggleSheathBtnFX;
    private ISingleCellN1Controller mSingleCellPrinterController;
    private boolean mSorterAborted;
    private UdiLabel latestCartridgeReaderData = null;
    private boolean isNewCartridge = false;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private Stage stage;
    // Top Tool Bar
    private SortingControlsController mSortingControlsController;
    private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
    //Sheath Toggle
    private boolean mSheathOn = false;
    // White out
    private int mPreviousWhiteOutWidth = 10000;

    /**
    * Runs through the modal dialogs prompting a user to insert tubes/close doors etc., then starts the run.
     */
    public void runSorter(boolean isSorting) {
        // The burn-in monitor and queue clear run on every call, including calls the user cancels
        // in a later dialog.
        laserBurnInMonitor.start(1, TimeUnit.MINUTES);
        PZTSortingSpeedDialogController.getInstance().clearQueue();

        // Record starting impedance counts and set the minimum sort interval
        synchronized (hardwareConnectionController) {
            // The counts are cast to int and taken under the controller lock, so all three come
            // from the same settings state.
            mInitialStartingCount[0] = (int) hardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();
            mInitialStartingCount[1] = (int) hardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();
            mInitialStartingCount[2] = (int) hardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();

            SettingsHousing housing = hardwareConnectionController.getSettings();
            // The 3000 minimum sort interval is pushed before any dialog, so it stays in effect
            // even if the run is cancelled.
            housing.setMinSortInterval(3000);
            hardwareConnectionController.setNewSettings(housing);
        }

        if (isSorting) {
            synchronized (hardwareConnectionController) {
                if (!CalibrationThread.mCalibrationSuccessful) {
                    // 0 means Continue and 1 means Cancel. Any value other than 0, such as a
                    // closed dialog, also ends the call. The dialog is shown while holding the
                    // controller lock, so other threads synchronizing on it wait until it closes.
                    int calibrationDlg = HelperMethods.JFXTwoOptionSelect("No Calibration Detected", null,
                            "Your Sort May Have Low Efficiency due to uncalibrated cartridge, continue?",
                            "Continue", "Cancel");
                    stage.toFront();
                    //0 for continue option, 1 for cancel option
                    if (calibrationDlg != 0 || calibrationDlg == 1) {
                        return;
                    }
                }
            }
        }

        // Cleared here and set true only by the stabilisation progress bar's cancel callback.
        mSorterAborted = false;
        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
        if (isSorting && mSingleCellSettings.isSingleCellOn()) {
            // If single cell, track the phone's vitals
            mSingleCellPhoneTracker = new SingleCellPhoneTrackingInfo(mSingleCellSettings.getStartRow(),
                    mSingleCellSettings.getStartCol(), mSingleCellSettings.getEndRow(),
                    mSingleCellSettings.getEndCol(), 0);
            // The plate is counted before validation. Every later early return on the single-cell
            // path calls subtractSCPlate to undo it.
            cartridgeTrackingInformationModel.addSCPlate();
            cartridgeTrackingInformationModel.setPlateSize(mSingleCellSettings.getSizeOfPlate());
        } else if (isSorting && !mSingleCellSettings.isSingleCellOn()) {
            mSingleCellPhoneTracker = new SingleCellPhoneTrackingInfo(0, 0, 0, 0, 0);
            HelperMethods.getInstance().JFXInformationDialogModal("Replace Waste Container With Collection Tubes.", stage);
        } else {
            mSingleCellPhoneTracker = new SingleCellPhoneTrackingInfo(0, 0, 0, 0, 0);
        }

        HelperMethods.getInstance().JFXInformationDialogModal("Ensure Door Closed.", stage);

        if (ChipAlignmentGUI.getController() != null) {
            if (!nanoGUIModel.getCustomerModuleSettings().getAlignmentModeEnabled()) {
                ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();
            }
        }

        // If single cell is selected, check that at least G1 will be used
        if (mSingleCellSettings.isSingleCellOn() && isSorting) {
            // The number of "/"-separated wells sets how many gate groups must be non-empty. For
            // example, "A1/B1/C1" needs G1, G2 and G3. An empty string still splits to length 1,
            // so G1 is always required.
            String[] splitter = mSingleCellSettings.getSelectedWellsString().split("/");

            // Check that proper gates are used depending on how many wells are being sorted
            // G1 should always be defined
            if ((mSortingControlsController.getModel().getG1Gates().size() < 1 && splitter.length >= 1)
                    || (mSortingControlsController.getModel().getG2Gates().size() < 1 && splitter.length >= 2)
                    || (mSortingControlsController.getModel().getG3Gates().size() < 1 && splitter.length >= 3)
                    || (mSortingControlsController.getModel().getG4Gates().size() < 1 && splitter.length >= 4)
                    || (mSortingControlsController.getModel().getG5Gates().size() < 1 && splitter.length >= 5)) {
                HelperMethods.getInstance().JFXInformationDialogModal("All Gate Selections Must Be Filled For Single Cell Sorting", stage);

                // Undo the plate added above
                cartridgeTrackingInformationModel.subtractSCPlate();

                return;
            }
        }

        // Only prompt user to load a plate in if they have the single-cell mode selected
        if (mSingleCellSettings.isSingleCellOn() && isSorting) {
            // The plate is unloaded and motor settings are sent before the user is asked to load
            // one.
            mSingleCellPrinterController.unloadPlate();
            mSingleCellPrinterController.sendMotorSettings();

            // 0 means Continue; any other result cancels.
            int plateMovementDlg = HelperMethods.JFXTwoOptionSelectWithoutCancel("Plate Loaded?", null,
                    "Click Continue When Plate Is Loaded.", "Continue", "Cancel");

            if (plateMovementDlg != 0) {
                // If user cancels, remove the plate from the tracker
                cartridgeTrackingInformationModel.subtractSCPlate();

                return; //User Cancelled
            }
        }

        log.info("Sorter Started");

        // Ensure sorting monitor status is not already running
        boolean isNewSample = false;
        // All run setup below is skipped when the status is already ANALYZING or SORTING.
        if ((NanoGUIModel.getWolfStatus() != WorkflowStatus.ANALYZING) && (NanoGUIModel.getWolfStatus() != WorkflowStatus.SORTING)) {
            // A single-cell sort always clears the selection, which forces a new sample.
            if (getSelectedFCS() != NullFCSFacade.NULL_INSTANCE) {
                //if sample is selected and single cell is on, unselect it
                if (mSingleCellSettings.isSingleCellOn() && isSorting) {
                    filePaneFX.getFilePane().setnullSelected();
                }
            }

            // Force new sample
            if (getSelectedFCS() == NullFCSFacade.NULL_INSTANCE) {
                // New sample
                SampleSelectionDialogFX sampleDialog = new SampleSelectionDialogFX("Name for New Sample",
                        CompensationMatrixInfo.getCompensationMatricesCompatibleWithCurrentWOLF());

                sampleDialog.showDialog(stage);
                // A null or empty name counts as cancel.
                if ((sampleDialog == null) || (sampleDialog.getSampleName() == null) ||
                        (sampleDialog.getSampleName().equals(""))) { //User Cancelled
                    sampleDialog.closeDialog();

                    // User cancelled, remove the plate from the tracker
                    cartridgeTrackingInformationModel.subtractSCPlate();
                    return;
                }

                // Return true if duplicate found
                boolean check = filePaneFX.getFilePane().isDuplicateName(sampleDialog.getSampleName());

                // return if duplicate file name found
                if (check) {
                    cartridgeTrackingInformationModel.subtractSCPlate();
                    return;
                }

                FCSSetting setting = new FCSSetting();
                boolean isCompensated = false;
                // Compensation is honoured only on Gen2 configurations.
                if (sampleDialog.isCompensationChecked() && mWolfConfig.isGen2Config()) {
                    isCompensated = true;
                }
                // Generates FCS file
                IFCSFacade newFCS = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(new NanoFCS(
                        sampleDialog.getSampleName(),
                        mWolfConfig.isGen2Config() ? Constants.INDEX_NAMES_GEN2.length : Constants.EVENT_PARAMETERS_GEN_1,
                        setting, hardwareConnectionController.getRunDataHousing(), Laser.FREQ_488_NM.frequency(),
                        mWolfConfig.getSecondLaser(), isCompensated));

                newFCS.initializeMaxesToDefault();
                newFCS.getNanoFCS().setMatrixUsedForComp(sampleDialog.getMatrixSelected());

                if (sampleDialog.isNewSample()) {
                    isNewSample = true;
                    // New samples get their pump rates here. The analysis-rate step further down
                    // is skipped for them so these rates stay.
                    setPumpFlowRateNewSample(!isSorting, isNewCartridge, mSingleCellSettings.isSingleCellOn());
                    //decrements fluidics by 10 for each new run sample
                    FluidicsMonitorDialogController.getInstance().decrementFluidics(10);
                    resetHardwareCounts();
                }

                // collectingFCS is set before addFCS so the file pane adds and selects this
                // sample.
                collectingFCS = newFCS;
                filePaneFX.getFilePane().addFCS(collectingFCS, true);
                updateSelector();

                // Reset Gates as new sample
                MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
                gallery.completeUpdate();
                sampleDialog.closeDialog();
                resetHardwareCounts();
                // reset overflow and sheath overflow tracker to 0
                nanoGUIModel.setOverflowTracker(0);
                nanoGUIModel.setSheathOverflowTracker(0);
            } else {
                collectingFCS = getSelectedFCS();
                collectingFCS.getNanoFCS().wrongFileWarning = false;
                // An existing sample continues with its warning flag cleared and its slider reset.
                resetSliderToOriginalFCS(collectingFCS);
            }
            // The new-cartridge flag applies only to the first run after it is set.
            isNewCartridge = false;

            // Save initial volume
            nanoGUIModel.setStartingRunVolume(collectingFCS.getVolume());

            mRunTimeTracker.start();

            if (isSorting) {
                setNewWolfStatus(WorkflowStatus.SORTING);
                if (mSingleCellSettings.isSingleCellOn() == true) {
                    cartridgeTrackingInformationModel.startSCSortingWatch();
                } else {
                    cartridgeTrackingInformationModel.startSortingWatch();
                }
                mLeftButtonPanel_fx_controller.setmSortButtonFXText("Pause");
                mAnalyzeButtonFX.setDisable(true);
            } else {
                setNewWolfStatus(WorkflowStatus.ANALYZING);
                cartridgeTrackingInformationModel.startAnalysisWatch();
                mLeftButtonPanel_fx_controller.setmAnalyzeButtonFXText("Pause");
                mSortButtonFX.setDisable(true);
            }

            // Keep sort button enabled if G1 or G2 gates exist
            if ((mSortingControlsController.getModel().getG2Gates().size() > 0) ||
                    (mSortingControlsController.getModel().getG1Gates().size() > 0)) {
                mSortButtonFX.setDisable(false);
            }

            // Send Compensation Data
            if (collectingFCS.getMatrixUsed() != null) {
                hardwareConnectionController.sendCompensationOffsets(collectingFCS.getMatrixUsed());
            } else {
                hardwareConnectionController.sendNoCompensationOffsets();
            }

            // Update laser status
            mLightSourceOption_fx_controller.updateLasersStatus(true);
            mCollectionCriteriaPanel_fx_controller.setEnableAll(false, mSingleCellSettings.isSingleCellOn());

            // Reset Counters to 0
            mSortingControlsController.setG1ChannelCounter("0");
            mSortingControlsController.setG2ChannelCounter("0");

            // Disable UI elements
            mNewCartridgeBtnFX.setDisable(true);
            mSingleCellBtnFX.setDisable(true);

            IFCSFacade nanoFCS = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(collectingFCS.getNanoFCS());

            if (isSorting) {
                mSortingControlsController.setG1GatesBtnEnabled(false);
                mSortingControlsController.setG2GatesBtnEnabled(false);

                // Set the used gates
                if ((mSingleCellSettings.isSingleCellOn()) && mSingleCellSettings.getSingleCellMode().equals(SingleCellMode.NORMAL)) {
                    nanoFCS.getNanoFCS().setG1GateUsed(mSortingControlsController.getModel().getG1Gates());
                    // In NORMAL single-cell mode, both the G1 and G2 used-gate slots record the G1
                    // gate list.
                    nanoFCS.getNanoFCS().setG2GateUsed(mSortingControlsController.getModel().getG1Gates());
                } else {
                    nanoFCS.getNanoFCS().setG1GateUsed(mSortingControlsController.getModel().getG1Gates());
                    nanoFCS.getNanoFCS().setG2GateUsed(mSortingControlsController.getModel().getG2Gates());
                    // Bind which gates have been used for sorting
                    nanoFCS.getNanoFCS().setG3GateUsed(mSortingControlsController.getModel().getG3Gates());
                    nanoFCS.getNanoFCS().setG4GateUsed(mSortingControlsController.getModel().getG4Gates());
                    nanoFCS.getNanoFCS().setG5GateUsed(mSortingControlsController.getModel().getG5Gates());
                }

                // Single Cell Values
                nanoFCS.getNanoFCS().setNumberOfCellsPerWell(mSingleCellSettings.getCellsPerWell());
                nanoFCS.getNanoFCS().setSelection(mSingleCellSettings.getSelectedWellsString());
                // Whenever single cell is on, the recorded mode is NORMAL regardless of the
                // selected mode.
                nanoFCS.setSingleCellMode(mSingleCellSettings.isSingleCellOn() ? SingleCellMode.NORMAL : SingleCellMode.NONE);
                nanoFCS.getNanoFCS().setSingleCellPlateSize("" + mSingleCellSettings.getSizeOfPlate());
                nanoFCS.getNanoFCS().setFocusingWellsStatus(mSingleCellSettings.getPlateAnalysisMode() ? "On" : "Off");
            } else {
                mSortingControlsController.setG1GatesBtnEnabled(true);
                mSortingControlsController.setG2GatesBtnEnabled(true);
            }

            // Disable UI elements
            primeCOCButtonFX.setDisabled(true);
            mRePrimeCOCButtonFX.setDisabled(true);
            mAlignChipBtnFX.setDisable(true);
            mCalibrateSortDelayBtnFX.setDisable(isSorting);

            flushFX.setDisabled(true);

            // Disable light source options for non-internal versions
            if (!NanoGUIModel.isInternalVersion()) {
                mLightSourceOption_fx_controller.setDisabled();
            }

            mStopBtnFX.setDisable(false);
            mToggleSheathBtnFX.setDisable(true);

            // Gates can only be moved while analyzing
            gallery.canMoveGates(NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING);

            TCPClient.Status connectionStatus = (hardwareConnectionController.isSorterConnected()
                    ? TCPClient.Status.CONNECTED
                    : TCPClient.Status.DISCONNECTED);

            AdvancedSettingsController.getInstance()
                    .updateDetectionSettings(NanoGUIModel.getWolfStatus(), connectionStatus,
                            filePaneFX.getFilePane().getSelectedFCS());

            // The offset is the time already elapsed in the sample, so a resumed sample's
            // collection time continues from it.
            nanoGUIModel.setTimeOffset((int) collectingFCS.getNanoFCS().getCollectionStats().getTimeElapsed());

            // Run length in seconds: 2 minutes and 30 seconds gives 150. Integer.valueOf throws
            // NumberFormatException on non-numeric field text, here and in the count fields below.
            nanoGUIModel.setRunFor(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getSeconds()) +
                    60L * Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getMinutes()));

            // Reset # of collected events label
            nanoGUIModel.setPreviousCounts(collectingFCS.getTotalNumberOfEventsFromFCS());
            nanoGUIModel.setTotalCellCountRequired(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.geteventsTextField()));
            nanoGUIModel.setRunVolume(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getvolumeTextField()));

            nanoGUIModel.setASortCountOriginal(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getASortField()));
            nanoGUIModel.setCSortCountOriginal(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getCSortField()));

            // Bounds checking, incase A or C sort are enabled but gates are not drawn

            if (mCollectionCriteriaPanel_fx_controller.isASortCheckBoxChecked()) {
                if (mSortingControlsController.getModel().getG1Gates().size() == 0) {
                    mCollectionCriteriaPanel_fx_controller.setASortCheckBox(false);
                }
            }
            if (mCollectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked()) {
                if (mSortingControlsController.getModel().getG2Gates().size() == 0) {
                    mCollectionCriteriaPanel_fx_controller.setCSortCheckBox(false);
                }

            }
            cartridgeTrackingInformationModel.stopIdleWatch();
            mWolfStatusUpdaterTimeline.playFromStart();

            // Requires latestCartridgeReaderData to be set from a cartridge read; if it is null,
            // this line throws.
            float sampleFlowRate = latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate();
            if (mSingleCellSettings.isSingleCellOn()) {
                hardwareConnectionController.setPumpRates(sampleFlowRate,
                        mSingleCellSettings.getSingleCellSheathFlowRate());
            }
            else {
                // New samples keep the rates set by setPumpFlowRateNewSample.
                if (!isNewSample) {
                    float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
                    hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
                }
            }
            mSheathOn = true;
            mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
            collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());

            // Let the fluids stabilize for 10 seconds only if not a new sample and sorter not aborted
            if (!mSorterAborted) {
                // The 10-second stabilisation runs only for existing samples. runAndWait blocks
                // this thread until the progress bar block has run. The cancel callback resets the
                // sample pump to its analysis rate and marks the run aborted.
                if (!isNewSample) {
                    Task TenSecTask = HelperMethods.createSecWorker(10);
                    PlatformImpl.runAndWait(() -> {
                        HelperMethods.showProgressBarFX("Fluid Stabilizing", TenSecTask, () -> {
                            hardwareConnectionController.setPumpRate(1, latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate());
                            mSorterAborted = true;
                        });
                        // force the focus back to the parent stage
                        stage.toFront();
                    });
                }
            }
            // Enable Run Detection for single cell
            if (mSingleCellSettings.isSingleCellOn() && isSorting) {
                // Debug mode skips run detection, gate calculation and the concentration check.
                if (!NanoGUIModel.isDebug()) {
                    synchronized (hardwareConnectionController) {
                        SettingsHousing housing = hardwareConnectionController.getSettings();
                        housing.setRunDetectionEnabled(true);
                    }

                    // Calculate and send the gates to the firmware
                    calculateAndSendSortGates(
                            false,
                            false,
                            false
                    );
                    ConcentrationChecker concChecker = new ConcentrationChecker();
                    // The concentration check uses the G1 gates with an argument of 2.
                    boolean success = concChecker.getValidConcentration(collectingFCS,
                            mSortingControlsController.getModel().getG1Gates(), 2);
                    if (!success) {
                        int result = HelperMethods.JFXTwoOptionSelect("Low Concentration", null,
                                "Low target concentration may reduce single cell performance",
                                "Continue", "Cancel");

                        // 1 is Cancel, which resets and returns. Continuing turns run detection
                        // off here, but the settings block below sets it true again for every run.
                        if (result == 1) {
                            resetSorter_UIThread();
                            return;
                        }
                        synchronized (hardwareConnectionController) {
                            SettingsHousing housing = hardwareConnectionController.getSettings();
                            housing.setRunDetectionEnabled(false);
                        }
                    }
                }
            }
            // Sleep for 100 ms
            try {
                // A 100 ms pause before the run settings are written. An interrupt is only logged
                // and the run continues.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.error("Thread sleep interrupted after sendFirmwareGates", e);
            }
            // activate white out and run detection
            synchronized (hardwareConnectionController) {
                SettingsHousing housing = hardwareConnectionController.getSettings();

                // Analyzing sends a white-out width of -10000. Sorting sends
                // mPreviousWhiteOutWidth, which starts at 10000.
                if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING) {
                    housing.setWhiteOutWidth(-10000);
                } else if (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING) {
                    housing.setWhiteOutWidth(mPreviousWhiteOutWidth);
                }

                housing.setRunDetectionEnabled(true);

                // Swap running thresholds
                mOldOSVThresholds[0] = housing.getOSVThresholdHighA();
                mOldOSVThresholds[1] = housing.getOSVThresholdHighB();
                mOldOSVThresholds[2] = housing.getOSVThresholdHighC();

                housing.setOSVThresholdHighA(housing.getClogDetectionThreshold());
                housing.setOSVThresholdHighB(housing.getClogDetectionThreshold());
                housing.setOSVThresholdHighC(housing.getClogDetectionThreshold());

                // One call pushes the white-out width, run detection and thresholds together.
                hardwareConnectionController.setNewSettings(housing);
            }

            // Return if sorting aborted
            if (mSorterAborted) {
                resetSorter_UIThread();
                return;
            }

            // A single-cell sort starts through startSingleCellSorting. Every other run, including
            // analyzing, sends the firmware gates.
            if (mSingleCellSettings.isSingleCellOn() && isSorting) {
                if (!isNewSample) {
                    hardwareConnectionController.setPumpRates(sampleFlowRate, mSingleCellSettings.getSingleCellSheathFlowRate());
                }
                startSingleCellSorting();
            }
            // Send gates
            else {
                sendFirmwareGates();
            }

            // save CheckBox Status
            mATriggerCheckBoxUsedThisRun = mCollectionCriteriaPanel_fx_controller.isASortCheckBoxChecked();
            mCTriggerCheckBoxUsedThisRun = mCollectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked();
        }
    }

}
