package gui;

import compensation.alg.CompensationMatrixInfo;
import controller.wolf.ISingleCellN1Controller;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import enums.SingleCellMode;
import enums.WorkflowStatus;
import graphing.FCSSetting;
import gui.timeline.ITimeline;
import gui.timeline.LaserPausedTimeline;
import gui.timeline.WolfStatusUpdaterTimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.PZTSortingSpeedDialogController;
import gui_controller.SampleSelectionDialogFX;
import gui_controller.SortingControlsController;

import javafx.animation.Animation;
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
import org.apache.logging.log4j.Logger;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import tcp.TCPClient;

import utilities.Constants;
import view.chipAlignment.ChipAlignmentGUI;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {
    final static Logger log;
    NanoGUIModel nanoGUIModel;
    public static final WolfConfiguration mWolfConfig;
    /**
     * This is replaced on every switch from analyzing to sorting; all zeros when single cell is
     * off.
     */
    public static volatile SingleCellPhoneTrackingInfo mSingleCellPhoneTracker;
    public static volatile boolean mFileSwapping = false;
    /**
     * These are used in the gates calculation methods so that if the A and/or C checkboxes
     * are changed while the current run is in progress, we don't compute gates overtop of ones
     * that were sent for the current run.
     */
    public static volatile boolean mATriggerCheckBoxUsedThisRun = false, mCTriggerCheckBoxUsedThisRun = false;
    final LaserPausedTimeline mLaserPausedTimeline = new LaserPausedTimeline(this);
    final WolfStatusUpdaterTimeline mWolfStatusUpdaterTimeline = new WolfStatusUpdaterTimeline(this);
    private final NanoFileFolderSelectorController filePaneFX;
    /**
     * Indexes 0, 1 and 2 hold the A, B and C impedance counts captured on resume.
     */
    private final int mInitialStartingCount[] = new int[3];
    /**
     * This uses NullFCSFacade.NULL_INSTANCE, not null, to mean no collecting file.
     */
    static volatile IFCSFacade collectingFCS;
    public HardwareConnectionController hardwareConnectionController = null;
    public NanoGallery gallery;
    public Button mCalibrateSortDelayBtnFX;
    public Button mSingleCellBtnFX;
    public Button mAnalyzeButtonFX;
    public Button mSortButtonFX;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
    LightSourceOption_fx_controller mLightSourceOption_fx_controller;
    private ISingleCellN1Controller mSingleCellPrinterController;
    private boolean mSorterAborted;
    private UdiLabel latestCartridgeReaderData;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private Stage stage;
    private SortingControlsController mSortingControlsController;
    private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
    private boolean mSheathOn = false;
    /**
     * This is the whiteout width used for sorting. Analysis sends -10000 instead, without changing
     * this field.
     */
    private int mPreviousWhiteOutWidth = 10000;

    /**
     * Starts the creation of a new FCS structure
     *
     * @return false if the operation was canceled, true otherwise
     */
    private boolean newFCSFileNameSortingDialog() {
        // With nothing selected, the dialog gets no default name.
        String defaultFileName = (getSelectedFCS() == NullFCSFacade.NULL_INSTANCE) ? null : createDefaultFCSFileNameSorting(getSelectedFCS().getFileName());
        SampleSelectionDialogFX sampleDialog = new SampleSelectionDialogFX("Name for New Sample", CompensationMatrixInfo.getCompensationMatricesCompatibleWithCurrentWOLF(), getCompensationMatForSort(), defaultFileName);
        sampleDialog.showDialog(stage);
        sampleDialog.closeDialog();

        String fileName = sampleDialog.getSampleName();
        if (fileName == null) {
            return false;
        } else {
            // Compensation applies only on Gen2 configurations; on Gen1 the dialog checkbox is
            // ignored.
            boolean isCompensated = (!mWolfConfig.isGen2Config()) ? false : sampleDialog.isCompensationChecked();
            initiateNewFCSFileSorting(fileName, isCompensated, sampleDialog.getMatrixSelected());
            return true;
        }
    }

    /**
     * The selected file's matrix is preferred. The collecting file's matrix is used only when
     * nothing is selected. The result may be null.
     */
    private CompensationMatrixInfo getCompensationMatForSort() {
        CompensationMatrixInfo matrixToUse = null;
        IFCSFacade selectedFCS = getSelectedFCS();
        if (selectedFCS == NullFCSFacade.NULL_INSTANCE) {
            if (collectingFCS.getMatrixUsed() != null) {
                matrixToUse = collectingFCS.getMatrixUsed();
            }
        } else {
            if (selectedFCS.getMatrixUsed() != null) {
                matrixToUse = selectedFCS.getMatrixUsed();
            }
        }
        return matrixToUse;
    }

    /**
     * If the current FCS file name already contains "Sort_", don't add it.
     *
     * @param currentFileName the file name of the currently selected FCS.
     * @return default fcs file name
     */
    private String createDefaultFCSFileNameSorting(String currentFileName) {
        // "Sort_" anywhere in the name prevents the prefix, e.g. "Run1" becomes "Sort_Run1", while
        // "A_Sort_1" stays as it is.
        String createdFileName = (currentFileName.contains("Sort_")) ? currentFileName : "Sort_" + currentFileName;
        return createdFileName;
    }

    /**
     * Initialize a new FCS file for sorting
     */
    private void initiateNewFCSFileSorting(String newFileName, boolean isCompensationChecked, final CompensationMatrixInfo matrix) {
        //ANALYZE TO SORT
        FCSSetting fcsSettings = new FCSSetting();
        if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {//pause the data from coming into the previous FCS so the voltages for the new FCS change
            mFileSwapping = true;
            // mFileSwapping is true only while the voltages are copied into the outgoing file.
            // That holds data back from it during the swap.
            AdvancedSettingsController.getInstance().setCurrentVoltages(collectingFCS);//copy voltages to old file before swapping
            mFileSwapping = false;
        }
        IFCSFacade newFCS = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(new NanoFCS(newFileName,
                mWolfConfig.isGen2Config() ? Constants.INDEX_NAMES_GEN2.length : Constants.EVENT_PARAMETERS_GEN_1, fcsSettings, hardwareConnectionController.getRunDataHousing(), 488, mWolfConfig.getSecondLaser(), isCompensationChecked));
        newFCS.initializeMaxesToDefault();
        newFCS.getNanoFCS().setMatrixUsedForComp(matrix);

        // The new file becomes the collecting target before it is added to the file pane and the
        // selector is refreshed.
        collectingFCS = newFCS;
        filePaneFX.getFilePane().addFCS(newFCS, true);
        updateSelector();
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
        gallery.completeUpdate();
        resetHardwareCounts();
    }

    /**
     * This is the method which must be called to switch from analyzing to sorting.
     */
    private void analyzeToSort() {
        PZTSortingSpeedDialogController.getInstance().clearQueue();
        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

        /**Set current single cell destination position as where page should be now*/
        if (mSingleCellSettings.isSingleCellOn() && mSingleCellPrinterController.isConnected()) {
            // The tracker starts at the configured start row and column, with the next-well index
            // set to 0.
            mSingleCellPhoneTracker = new SingleCellPhoneTrackingInfo(mSingleCellSettings.getStartRow(),
                    mSingleCellSettings.getStartCol(),
                    mSingleCellSettings.getEndRow(),
                    mSingleCellSettings.getEndCol(),
                    0);//set next well to A1st
            mSingleCellPrinterController.unloadPlate();//This moves the plate away, remember to move back when ready
            // Any result other than 0 (Continue) returns here. The plate has already been moved
            // away and the tracker already replaced.
            int plateMovementDlg = HelperMethods.JFXTwoOptionSelectWithoutCancel("Plate Loaded?", null, "Click Continue When Plate Is Loaded.", "Continue", "Cancel");
            if (plateMovementDlg != 0)
                return;
        } else {
            mSingleCellPhoneTracker = new SingleCellPhoneTrackingInfo(0, 0, 0, 0, 0);//set these values to 0 in case single cell is turned off partway through a run
        }

        //Set whiteout for sorting
        synchronized (hardwareConnectionController) {
            // The saved whiteout width is restored; before any change it is 10000.
            hardwareConnectionController.getSettings().setWhiteOutWidth(mPreviousWhiteOutWidth);
            hardwareConnectionController.getSettings().setMinSortInterval(3000);
            // Run detection is left as it is here. It is switched on only when sorting resumes, so
            // the initial count is not taken too early.
            hardwareConnectionController.setNewSettings(hardwareConnectionController.getSettings());//Only set whiteout for sorting here, do not start run detection yet otherwise initial count may be off
        }

        // Move to the calibrated center channel unless alignment mode is enabled
        if (ChipAlignmentGUI.getController() != null && !nanoGUIModel.getCustomerModuleSettings().getAlignmentModeEnabled())
            ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();

        // The status timeline is stopped before counts pause, and restarted only after the
        // stopwatch starts.
        mWolfStatusUpdaterTimeline.stop();

        collectingFCS.getNanoFCS().pauseCounts();
        // The starting volume is read before the dialog below can replace collectingFCS, so it
        // comes from the file that was collecting before the switch.
        nanoGUIModel.setStartingRunVolume(collectingFCS.getVolume());
        boolean newFile = false;

        if (mSingleCellSettings.isSingleCellOn()) {
            // Clearing the selection makes the branch below open the new-file dialog, so single
            // cell sorting always writes to a new file.
            filePaneFX.getFilePane().setnullSelected();//Effectively the same as selecting a new folder
        }

        if (getSelectedFCS() == NullFCSFacade.NULL_INSTANCE) {
            // On cancel the method returns with counts paused and the status timeline stopped.
            // Nothing has been sent to the firmware yet.
            if (newFCSFileNameSortingDialog() == false) {//If a new folder didn't get selected then do nothing
                return;
            }
            newFile = true;
        } else {
            // newFile is true on both branches, so the header and criteria block further down
            // always runs on the switch to sorting.
            newFile = true;
            collectingFCS = getSelectedFCS();
            collectingFCS.getNanoFCS().wrongFileWarning = false;//Make sure we don't warn that we have wrong fcs
        }

        boolean isNormalSingleCellSortingOn = mSingleCellSettings.isSingleCellOn() && mSingleCellSettings.getSingleCellMode().equals(SingleCellMode.NORMAL);

        collectingFCS.getNanoFCS().setG1GateUsed(mSortingControlsController.getModel().getG1Gates());
        // In normal single cell mode only the G1 gallery exists, so the G1 gates are recorded as
        // G2 too.
        if (isNormalSingleCellSortingOn == true) {//if we're in a single cell sort mode then there is only 1 view which is the g1 gallery, set g2gates to g1gates
            collectingFCS.getNanoFCS().setG2GateUsed(mSortingControlsController.getModel().getG1Gates());
        } else {
            collectingFCS.getNanoFCS().setG2GateUsed(mSortingControlsController.getModel().getG2Gates());
        }

        //FILE HEADER INFO
        collectingFCS.getNanoFCS().setFocusingWellsStatus(mSingleCellSettings.getPlateAnalysisMode() ? "On" : "Off");
        collectingFCS.getNanoFCS().setSelection(mSingleCellSettings.getSelectedWellsString());
        collectingFCS.getNanoFCS().setSingleCellPlateSize(mSingleCellSettings.getSizeOfPlate() + "");
        collectingFCS.setSingleCellMode(mSingleCellSettings.isSingleCellOn() ? SingleCellMode.NORMAL : SingleCellMode.NONE);

        /*****Opens and zeros firmware with gates created both manual and from collection criteria*****/
        mSorterAborted = false;
        log.info("Converting to Sorting from Analyzing.");
        //If compensation matrix used we need to update the firmware
        if (collectingFCS.getMatrixUsed() != null) {
            hardwareConnectionController.sendCompensationOffsets(collectingFCS.getMatrixUsed());
        } else { //Send blank current offsets
            hardwareConnectionController.sendNoCompensationOffsets();
        }
        setNewWolfStatus(WorkflowStatus.SORTING);
        TCPClient.Status connectionStatus = (hardwareConnectionController.isSorterConnected()) ? TCPClient.Status.CONNECTED : TCPClient.Status.DISCONNECTED;
        AdvancedSettingsController.getInstance().updateDetectionSettings(NanoGUIModel.getWolfStatus(), connectionStatus, filePaneFX.getFilePane().getSelectedFCS());

        //Change buttons to reflect current state
        mLeftButtonPanel_fx_controller.setmAnalyzeButtonFXText("Analyze");
        mAnalyzeButtonFX.setDisable(true);//Disable Analyze button because we converted into sorting
        mLeftButtonPanel_fx_controller.setmSortButtonFXText("Pause");
        mSortButtonFX.setDisable(false);//Enable pause in sorting
        mCalibrateSortDelayBtnFX.setDisable(true);
        mSortingControlsController.setG1GatesBtnEnabled(false);
        mSortingControlsController.setG2GatesBtnEnabled(false);
        gallery.canMoveGates(false);

        if (newFile) {
            // The time offset is the time already elapsed in this file, so a reused file continues
            // its clock.
            nanoGUIModel.setTimeOffset((int) collectingFCS.getNanoFCS().getCollectionStats().getTimeElapsed());

            // Total run time in seconds, e.g. 30 s and 2 min give 30 + 2*60 = 150. Integer.valueOf
            // throws NumberFormatException on non-numeric text.
            nanoGUIModel.setRunFor(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getSeconds()) + (Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getMinutes()) * 60L));

            nanoGUIModel.setPreviousCounts(collectingFCS.getTotalNumberOfEventsFromFCS());
            nanoGUIModel.setTotalCellCountRequired(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.geteventsTextField()));
            nanoGUIModel.setRunVolume(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getvolumeTextField()));
            nanoGUIModel.setASortCountOriginal(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getASortField()));
            nanoGUIModel.setCSortCountOriginal(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getCSortField()));

            // With no G1 gates the A trigger cannot count, so its box is cleared. The same applies
            // to C with G2 gates.
            if (mCollectionCriteriaPanel_fx_controller.isASortCheckBoxChecked() && mSortingControlsController.getModel().getG1Gates().size() == 0) {
                mCollectionCriteriaPanel_fx_controller.setASortCheckBox(false);//Above we will find out that a single gate only can count.
            }
            if (mCollectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked() && mSortingControlsController.getModel().getG2Gates().size() == 0) {
                mCollectionCriteriaPanel_fx_controller.setCSortCheckBox(false);//Above we will find out that a single gate only can count.
            }
        }

        // These flags are captured after the boxes may have been unchecked for empty gate lists,
        // so they record what this run actually started with. resumeSorter compares against them.
        mATriggerCheckBoxUsedThisRun = mCollectionCriteriaPanel_fx_controller.isASortCheckBoxChecked();
        mCTriggerCheckBoxUsedThisRun = mCollectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked();
        collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());
        mWolfStatusUpdaterTimeline.playFromStart();

        //Stop Analyze Counter | Start Sort Counter
        cartridgeTrackingInformationModel.stopAnalysisWatch();
        cartridgeTrackingInformationModel.stopIdleWatch();
        if (mSingleCellSettings.isSingleCellOn() == true) {
            cartridgeTrackingInformationModel.addSCPlate();
            cartridgeTrackingInformationModel.setPlateSize(mSingleCellSettings.getSizeOfPlate());
            cartridgeTrackingInformationModel.startSCSortingWatch();
        } else {
            cartridgeTrackingInformationModel.startSortingWatch();
        }

        // Turn on Pumps
        float sampleFlowRate = latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate();
        if (mSingleCellSettings.isSingleCellOn()) {
            hardwareConnectionController.setPumpRates(sampleFlowRate, mSingleCellSettings.getSingleCellSheathFlowRate());
        } else {
            float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
            hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
        }
        mSheathOn = true;
        mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
        // Normal single cell sorting starts its own sequence instead of sending firmware gates
        // directly.
        if (isNormalSingleCellSortingOn == true) {
            startSingleCellSorting();
        } else {
            sendFirmwareGates();
        }
    }

    public void pauseSorter() {
        if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
            collectingFCS.getNanoFCS().pauseCounts();
        }
        // In single cell mode the printer moves to its waste position while paused.
        if (mSingleCellSettings.isSingleCellOn()) {
            mSingleCellPrinterController.moveToWastePosition();
        }
        gallery.canMoveGates(true);
        mLaserPausedTimeline.playFromStart();
        mLightSourceOption_fx_controller.setEnabled();

        // Only ANALYZING pauses into ANALYZING_PAUSED; every other status pauses into
        // SORTING_PAUSED.
        if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING) {
            setNewWolfStatus(WorkflowStatus.ANALYZING_PAUSED);
            mLeftButtonPanel_fx_controller.setmAnalyzeButtonFXText("Resume");
        } else {
            setNewWolfStatus(WorkflowStatus.SORTING_PAUSED);
            mLeftButtonPanel_fx_controller.setmSortButtonFXText("Resume");
        }
        if (mWolfStatusUpdaterTimeline.getStatus() == Animation.Status.RUNNING) {
            mWolfStatusUpdaterTimeline.stop();
        }

        // Only the sample pump (index 1) is stopped; sheath keeps its rate.
        hardwareConnectionController.setPumpRate(1, 0.0f); //set sample pump to 0, leave sheath at existing value

        synchronized (hardwareConnectionController) {
            hardwareConnectionController.getSettings().setRunDetectionEnabled(false);
            hardwareConnectionController.setNewSettings(hardwareConnectionController.getSettings());
        }
        try {
            // The firmware gets time to act on the disabled run detection before gates are sent.
            // An interrupt is logged and the gates are still sent.
            Thread.sleep(100);//wait a little bit to finish command to turn off run detection.
        } catch (InterruptedException e) {
            log.error("Thread sleep interrupted turning off run detection", e);
        }
        sendFirmwareGates();
    }

    public void resumeSorter() {
        //Get latest count for resuming counting
        synchronized (hardwareConnectionController) {
            // The three impedance counts (A, B, C) are read together under the controller lock, so
            // they form one snapshot. They are cast to int.
            mInitialStartingCount[0] = (int) hardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();//Get a count to subtract for tcp tracker
            mInitialStartingCount[1] = (int) hardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();//Get a count to subtract for tcp tracker
            mInitialStartingCount[2] = (int) hardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();//Get a count to subtract for tcp tracker
        }
        float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();

        log.info("Sorter Resumed");
        // Only ANALYZING_PAUSED resumes into ANALYZING; any other status resumes into SORTING.
        if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING_PAUSED) {
            setNewWolfStatus(WorkflowStatus.ANALYZING);
            mLeftButtonPanel_fx_controller.setmAnalyzeButtonFXText("Pause");
        } else {
            setNewWolfStatus(WorkflowStatus.SORTING);
            mLeftButtonPanel_fx_controller.setmSortButtonFXText("Pause");
        }
        // Gates can be moved only while analyzing.
        gallery.canMoveGates(NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING);
        if (ChipAlignmentGUI.getController() != null && !nanoGUIModel.getCustomerModuleSettings().getAlignmentModeEnabled())
            ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();

        mLightSourceOption_fx_controller.setDisabled();
        mLaserPausedTimeline.stop();
        mLightSourceOption_fx_controller.updateLasersStatus(true);

        // Gates are skipped only for single cell in a mode other than NORMAL.
        if (!mSingleCellSettings.isSingleCellOn() || (mSingleCellSettings.isSingleCellOn() && mSingleCellSettings.getSingleCellMode().equals(SingleCellMode.NORMAL))) { //if not single cell or if single cell using normal mode
            if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING) {
                sendFirmwareGates();
            } else {
                /**this code implements that if someone has turned off a trigger while drop detection is on firmware */
                boolean aGate = false;
                boolean cGate = false;
                if (mATriggerCheckBoxUsedThisRun == false) {
                    aGate = true;
                } else {//If the check box was used in this specific run see if the current box that has been pressed matches 1 through 1, for turning on and off.
                    if (mATriggerCheckBoxUsedThisRun == true && mCollectionCriteriaPanel_fx_controller.isASortCheckBoxChecked() == true) {
                        aGate = true;
                    }
                }
                if (mCTriggerCheckBoxUsedThisRun == false) {
                    cGate = true;
                } else {//If the check box was used in this specific run see if the current box that has been pressed matches 1 through 1, for turning on and off.
                    if (mCTriggerCheckBoxUsedThisRun == true && mCollectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked() == true) {
                        cGate = true;
                    }
                }
                calculateAndSendSortGates(true, aGate, cGate);
            }
        }
        log.info("Resumed Analysis");
        float sampleFlowRate = latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate();
        if (mSingleCellSettings.isSingleCellOn() == true) {
            hardwareConnectionController.setPumpRates(sampleFlowRate, mSingleCellSettings.getSingleCellSheathFlowRate());
        } else {
            hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
        }
        mSheathOn = true;
        mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");

        try {
            Thread.sleep(100);//wait a little bit after setting the pump rates.
        } catch (InterruptedException e) {
            log.error("Thread sleep interrupted after set pump rate", e);
        }

        synchronized (hardwareConnectionController) {
            SettingsHousing housing = hardwareConnectionController.getSettings();
            WorkflowStatus currentStatus = NanoGUIModel.getWolfStatus();
            // Analysis disables whiteout with -10000; sorting restores the saved width.
            if (currentStatus == WorkflowStatus.ANALYZING) {
                //Turn off whiteout for analysis
                housing.setWhiteOutWidth(-10000.0F);
            } else if (currentStatus == WorkflowStatus.SORTING) {
                //Set the previously saved off whiteout width when going to sort mode
                housing.setWhiteOutWidth(mPreviousWhiteOutWidth);
            }
            // Run detection is switched on last, after the pump rates, the 100 ms wait and the
            // whiteout change, all under the controller lock.
            housing.setRunDetectionEnabled(true);
            hardwareConnectionController.setNewSettings(housing);
        }

        // By this point the settings with run detection on have already been sent. A missing
        // collecting file still ends in a full reset.
        if (collectingFCS == NullFCSFacade.NULL_INSTANCE) {
            showMessageDialog("Restart Workflow, Resuming Sort Failed.");
            resetSorter_UIThread();
        } else {
            collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());
            mWolfStatusUpdaterTimeline.playFromStart();
        }
    }

    /**
     * Turns off single cell mode and resets the single cell button to blue.
     */
    public void resetSingleCellWorkflow() {
        mLeftButtonPanel_fx_controller.setBtnColor(mSingleCellBtnFX, "NanoBlue");
        log.info("Setting single cell button to blue");

        // Single cell is switched off before setEnableAll reads it, so false is passed.
        mSingleCellSettings.setSingleCellOn(false);
        mCollectionCriteriaPanel_fx_controller.setEnableAll(true, mSingleCellSettings.isSingleCellOn());
        disableSingleCellPanel();
    }

    /*
     * Resets sorter from analysis and idle
     */
    @Override
    public void resetSorter_UIThread() {
        showAnalyzingUI(true);
        resetSorterComponents();
        resetSingleCellWorkflow();

        //Clear single cell settings
        mSingleCellSettings.clearSettings();
        // Detection settings are refreshed with no selected file.
        AdvancedSettingsController.getInstance().updateDetectionSettings(NanoGUIModel.getWolfStatus(), TCPClient.Status.CONNECTED, NullFCSFacade.NULL_INSTANCE);
    }

    /**
     * This does the same resets as resetSorter_UIThread, without the analyzing UI, the single cell
     * button reset or the detection settings refresh.
     */
    private void resetSorter() {
        resetSorterComponents();

        //Clear single cell settings
        mSingleCellSettings.clearSettings();
    }


}
