package gui;
import com.sun.javafx.application.PlatformImpl;
import controller.wolf.ApplicationLaserCombo;
import controller.wolf.CalibrationThread;
import data.structure.CalibrationOptions;
import data.structure.CollectionStatsModel;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.SingleCellSettings;
import enums.CalibrationChannel;
import enums.CalibrationType;
import enums.CartridgeType;
import enums.WorkflowStatus;
import graphing.FCSSetting;
import gui.timeline.ITimeline;
import gui.timeline.WolfStatusUpdaterTimeline;
import gui_controller.CalibrationConfigCreateDlg;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.CompensationOptions_fx_controller;
import gui_controller.FluidicsMonitorDialogController;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.ScanForClogs_fx_controller;
import gui_controller.SortingControlsController;
import gui_controller.TimedButtonFX;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import model.CalibrationResultMapping;
import model.CartridgeTrackingInformationModel;
import model.ICalibrationResultMapping;
import model.SingleCellPhoneTrackingInfo;
import model.UserInteractionTrackingModel;
import model.WolfConfiguration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import org.apache.logging.log4j.Logger;
import rfid.UdiLabel;

import tcp.IConnectionStatus;

import utilities.Constants;
import utilities.UtilityMethods;
import view.chipAlignment.ChipAlignmentGUI;
import web.WebInterface;
import web.WebRequestAppStatusUpdate;
import web.WebRequestCartridgeTrackingInfo;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {

    static final Logger log;
    NanoGUIModel nanoGUIModel;
    public static final WolfConfiguration mWolfConfig;
    public static volatile SingleCellPhoneTrackingInfo mSingleCellPhoneTracker;
    public static UserInteractionTrackingModel mUserInteractionTracker;
    public static int appUpdateThrottle;
    static volatile IFCSFacade collectingFCS;
    final WolfStatusUpdaterTimeline mWolfStatusUpdaterTimeline = new WolfStatusUpdaterTimeline(this);
    private final ICalibrationResultMapping mCalibrationMapping = CalibrationResultMapping.getCalibrationInstance();
    private final NanoFileFolderSelectorController filePaneFX;

    private final CompensationOptions_fx_controller mCompensationOptions_fx_controller;

    public HardwareConnectionController hardwareConnectionController = null;
    public NanoGallery gallery;
    public Button mAlignChipBtnFX;
    public Button mCalibrateSortDelayBtnFX;
    public Button mNewCartridgeBtnFX;
    public Button mSingleCellBtnFX;
    public Button mPrimeCOCChipBtnFX;
    public Button mRePrimeCOCChipBtnFX;
    public Button mAnalyzeButtonFX;
    public Button mSortButtonFX;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
    LightSourceOption_fx_controller mLightSourceOption_fx_controller;

    private IFCSFacade calibrationPlotFCS = NullFCSFacade.NULL_INSTANCE;
    private volatile boolean isCalibrating = true;
    private volatile boolean mCanUpdateWebapp = true;
    private TimedButtonFX flushFX;
    private TimedButtonFX primeCOCButtonFX;
    private TimedButtonFX mRePrimeCOCButtonFX;
    private Button mStopBtnFX;
    private Button mToggleSheathBtnFX;

    private CalibrationConfigCreateDlg mCalibrationConfigCreateDlg;
    private UdiLabel latestCartridgeReaderData = null;
    private ScanForClogs_fx_controller mScanForClogs_fx_controller;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private Stage stage;
    private SortingControlsController mSortingControlsController;
    private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;

    private boolean mSheathOn = false;

    /**
     * Disables every control that could start another fluidics or sort action while calibration
     * runs. The light source is disabled only on non-internal builds.
     */
    public void calibrationStarting() {
        HelperMethods.runLater(() -> {
            mCollectionCriteriaPanel_fx_controller.setEnableAll(false,mSingleCellSettings.isSingleCellOn());
            mScanForClogs_fx_controller.setScanForClogsButtonEnabled(false);
            mCompensationOptions_fx_controller.setResetCountButtonEnabled(false);
            mNewCartridgeBtnFX.setDisable(true);
            mSingleCellBtnFX.setDisable(true);
            mSortingControlsController.setG1GatesBtnEnabled(false);
            mSortingControlsController.setG2GatesBtnEnabled(false);
            primeCOCButtonFX.setDisabled(true);
            mPrimeCOCChipBtnFX.setDisable(true);
            mRePrimeCOCChipBtnFX.setDisable(true);
            mRePrimeCOCButtonFX.setDisabled(true);
            mAlignChipBtnFX.setDisable(true);
            mCalibrateSortDelayBtnFX.setDisable(true);
            flushFX.setDisabled(true);
            mAnalyzeButtonFX.setDisable(true);
            mSortButtonFX.setDisable(true);
            if (!NanoGUIModel.isInternalVersion()) {
                mLightSourceOption_fx_controller.setDisabled();
            }
            mStopBtnFX.setDisable(true);
            mToggleSheathBtnFX.setDisable(true);
        });
    }

    /**
     * Re-enables the controls disabled in calibrationStarting. The single-cell button returns only
     * for a SINGLE_CELL cartridge, and the stop button stays disabled.
     */
    public void calibrationComplete() {
        HelperMethods.runLater(() -> {
            mScanForClogs_fx_controller.setScanForClogsButtonEnabled(true);
            mCompensationOptions_fx_controller.setResetCountButtonEnabled(true);
            mCollectionCriteriaPanel_fx_controller.setEnableAll(true,mSingleCellSettings.isSingleCellOn());
            mNewCartridgeBtnFX.setDisable(false);
            final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
            if (CartridgeType.SINGLE_CELL.equals(cartridgeTrackingInformationModel.getType())) {
                mSingleCellBtnFX.setDisable(false);
            }

            mSortingControlsController.setG1GatesBtnEnabled(true);
            mSortingControlsController.setG2GatesBtnEnabled(true);
            primeCOCButtonFX.setDisabled(false);
            mPrimeCOCChipBtnFX.setDisable(false);
            mRePrimeCOCChipBtnFX.setDisable(false);
            mRePrimeCOCButtonFX.setDisabled(false);
            mAlignChipBtnFX.setDisable(false);
            mCalibrateSortDelayBtnFX.setDisable(false);
            flushFX.setDisabled(false);
            mAnalyzeButtonFX.setDisable(false);
            mSortButtonFX.setDisable(false);
            mSortingControlsController.updateNGSButtons(0);
            mSortingControlsController.updateNGSButtons(1);
            if (!NanoGUIModel.isInternalVersion()) {
                mLightSourceOption_fx_controller.setEnabled();
            }
            mStopBtnFX.setDisable(true);
            mToggleSheathBtnFX.setDisable(false);
            setNewWolfStatus(WorkflowStatus.IDLE);
            calibrationPlotFCS = NullFCSFacade.NULL_INSTANCE;
        });
    }

    /**
     * Sets the calibration type, prompts for the calibrating solution, and then configures pumps,
     * the plot file and the calibration thread. Either a refusal or an error leads to the same
     * teardown.
     */
    private void prepareCalibration(final ApplicationLaserCombo appLaserCombo) {
        boolean cancelled = false;
        isCalibrating = true;
        final CalibrationOptions calibrationOptions = nanoGUIModel.getCalibrationOptions();
        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
        // latestCartridgeReaderData must be set before calibration is prepared. It is read here,
        // outside the try, so a null fails before any calibration state is touched.
        final float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
        if(NanoGUIModel.isInternalVersion()) {
            final int calType = HelperMethods.JFXThreeOptionSelect("Select Type", null, "Select calibration type", "Beads", "Cells", "Cancel", stage);
            // Any answer other than Beads (0) or Cells (1) returns before calibration state is
            // changed. Non-internal builds always calibrate with beads.
            if(calType != 0 && calType != 1) {
                return;
            } else if (calType == 0) {
                calibrationOptions.setCalibrationType(CalibrationType.DG_BEADS);
            } else {
                if(mCalibrationConfigCreateDlg == null) {
                    mCalibrationConfigCreateDlg = new CalibrationConfigCreateDlg(this);
                }
                mCalibrationConfigCreateDlg.showDialog();
                calibrationOptions.setCalibrationType(CalibrationType.CELLS);
            }
        } else {
            calibrationOptions.setCalibrationType(CalibrationType.DG_BEADS);
        }

        // This only proceeds when no calibration channel is running. Setting channel A below makes
        // a second call during a calibration do nothing.
        if (CalibrationThread.mIsCalibrationRunning == CalibrationChannel.NONE && isCalibrating) {
            mLeftButtonPanel_fx_controller.setmCalibrateSortDelayBtnFXText("Calibrating");
            mCalibrateSortDelayBtnFX.setDisable(true);
            try {
                int beadChoice = HelperMethods.JFXTwoOptionSelectWithoutCancel("Load calibrating solution", null, "Load solution into sample tube", "OK", "Cancel", stage);
                // Only -1 counts as a refusal. Any other return value goes ahead with calibration.
                if (beadChoice != -1) {
                    CalibrationThread.mIsCalibrationRunning = CalibrationChannel.A;
                    log.info("Now Calibrating Channel: " + CalibrationThread.mIsCalibrationRunning.toString());
                    if (ChipAlignmentGUI.getController() != null) {
                        ChipAlignmentGUI.getController().deleteCalibratedCenterChannel();
                        ChipAlignmentGUI.getController().chipMapViewMoveToCenterChannel();
                    }
                    // Pauses 2.5 s after moving the chip map to the centre channel. The finally
                    // block clears the moving, aligning and homing flags even if the sleep is
                    // interrupted, and the interrupt then reaches the catch below.
                    try {
                        Thread.sleep(2500);
                    } finally {
                        ChipAlignmentGUI.getController().getModel().setAllMoving(false);
                        ChipAlignmentGUI.getController().getModel().setIsAligning(false);
                        ChipAlignmentGUI.getController().getModel().setIsHoming(false);
                    }
                    resetSorter_UIThread();
                    // This blocks until calibrationStarting has run on the FX thread, so the
                    // controls are handled before the status changes and the pumps start.
                    PlatformImpl.runAndWait(this::calibrationStarting);
                    setNewWolfStatus(WorkflowStatus.CALIBRATING);
                    float sampleFlowRate = latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate();
                    // In single-cell mode the sheath pump uses the single-cell rate and the sheath
                    // toggle is left unchanged. Otherwise the cartridge analysis rate is used and
                    // the sheath is marked on.
                    if(mSingleCellSettings.isSingleCellOn()) {
                        hardwareConnectionController.setPumpRates(sampleFlowRate, mSingleCellSettings.getSingleCellSheathFlowRate());
                    } else {
                        hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
                        mSheathOn = true;
                        mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
                    }
                    final FCSSetting s = new FCSSetting();
                    final AbstractLaserComboTypeParameters wolfLaserCombo = appLaserCombo.getWolfLaserCombo();
                    // The parameter count depends on generation: Gen2 uses the number of
                    // INDEX_NAMES_GEN2 entries, Gen1 uses EVENT_PARAMETERS_GEN_1.
                    calibrationPlotFCS = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(new NanoFCS("Sort Calibration", mWolfConfig.isGen2Config() ? Constants.INDEX_NAMES_GEN2.length : Constants.EVENT_PARAMETERS_GEN_1, s, hardwareConnectionController.getRunDataHousing(), wolfLaserCombo.getLaser1(), wolfLaserCombo.getLaser2()));
                    calibrationPlotFCS.initializeMaxesToDefault();
                    filePaneFX.getFilePane().addFCS(calibrationPlotFCS, true);
                    // Pointing collectingFCS at the calibration plot makes updateAppStats report
                    // its elapsed time and collection stats while calibrating.
                    collectingFCS = calibrationPlotFCS;
                    cartridgeTrackingInformationModel.startCalibrationTime();
                    collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());
                    CalibrationThread calibrationThread = new CalibrationThread(hardwareConnectionController, calibrationOptions, filePaneFX, nanoGUIModel.getCustomerModuleSettings(), mWolfStatusUpdaterTimeline.getTimeline(), calibrationPlotFCS, mCalibrationMapping, this);
                    loadSortCalibrationSettings();
                    resetHardwareCounts();
                    if (nanoGUIModel.getCustomerModuleSettings().getCalibrationGraphsEnabled()) {
                        calibrationThread.showCalibrationScreen(0, stage);
                    }
                    hardwareConnectionController.setPogoLedStatus(false);
                    hardwareConnectionController.setEpiLedStatus(false);
                    mLightSourceOption_fx_controller.updateLasersStatus(true);
                    mWolfStatusUpdaterTimeline.playFromStart();
                    // The thread is started last so it runs only after the sort settings are
                    // loaded, the counts are reset, the LEDs are switched and the status timeline
                    // is playing.
                    calibrationThread.start();
                } else {
                    cartridgeTrackingInformationModel.stopCalibrationWatch();
                    resetSorter_UIThread();
                    cancelled = true;
                }
            }catch (InterruptedException | RuntimeException e) {
                cartridgeTrackingInformationModel.stopCalibrationWatch();
                cancelled = true;
                resetSorter_UIThread();
                calibrationComplete();
                UtilityMethods.printStackTrace(e);
                showMessageDialog("Please try Calibration again", "Calibration Error");
            }
            // This cleanup is shared by a refused load prompt and a failure. It detaches the
            // calibration plot, clears collectingFCS, stops the status timeline and restores the
            // Calibrate button.
            if (cancelled) {
                cartridgeTrackingInformationModel.stopCalibrationWatch();
                filePaneFX.getFilePane().removeFCS(calibrationPlotFCS);
                collectingFCS = NullFCSFacade.NULL_INSTANCE;
                mWolfStatusUpdaterTimeline.stop();
                mLeftButtonPanel_fx_controller.setmCalibrateSortDelayBtnFXText("Calibrate");
                mCalibrateSortDelayBtnFX.setDisable(false);
                calibrationComplete();
            }
        }
    }

    /**
     * Maps each gate name to its latest gated-point count as text. A later gate with a duplicate
     * name overwrites an earlier one, and an empty list gives an empty map.
     */
    public HashMap<String, String> gatesToMapHelper(ArrayList<NanoGate> gateArray) {
        HashMap<String, String> gateMap = new HashMap<>();
        for (NanoGate gate : gateArray) {
            gateMap.put(gate.getName(), Integer.toString(gate.recentNumberOfGatedPoints));
        }
        return gateMap;
    }

    //Setting collection statistics and sending them out to the server
    public void updateAppStats() {
        // only every 10th call goes on to send an update
        appUpdateThrottle++;
        if (appUpdateThrottle % 10 != 0) {
            return;
        } else {
            // Resetting at 10000 keeps the static counter bounded. Because 10000 is a multiple of
            // 10, the call that resets it is itself a sending call, so sends stay exactly ten
            // calls apart: 9990, 10000, then 10 again.
            if (appUpdateThrottle >= 10000) {
                appUpdateThrottle = 0;
            }
        }
        // The throttle has already advanced here, so skipped calls still count toward the next
        // send.
        if (gallery == null) {
            return;
        }
        if (!mCanUpdateWebapp) {
            return;
        }
        // This stays 0 unless a file is collecting. The cast drops any fractional part of the
        // elapsed time.
        int elapsed = 0;
        if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
            elapsed = (int)collectingFCS.getNanoFCS().getCollectionStats().getTimeElapsed();//total time run
        }

        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
        String state = "";
        // Any workflow status not listed in the switch is reported as "PAUSED".
        String gui_stage = "PAUSED";//PAUSED,COLLECTING,CALIBRATING,FLUSHING,IDLE,SORTING,PRIMING,SORTING PAUSED,COLLECTION PAUSED
        switch(NanoGUIModel.getWolfStatus()) {
            case PRIMING:
                gui_stage = "PRIMING";
                break;
            case FLUSHING:
                gui_stage = "FLUSHING";
                break;
            case CALIBRATING:
                gui_stage = "CALIBRATING";
                break;
            case ANALYZING:
                gui_stage = "COLLECTING";
                break;
            case SORTING:
                gui_stage = "SORTING";
                break;
            case IDLE:
                gui_stage = "IDLE";
                break;
            case ANALYZING_PAUSED:
                gui_stage = "COLLECTION PAUSED";
                break;
            case SORTING_PAUSED:
                gui_stage = "SORTING PAUSED";
                break;
        }

        // get gates
        ArrayList<NanoGate> allGateCopy = new ArrayList<NanoGate>();
        // The loop stops one short of the list size, so the last plot in the gallery never
        // contributes gates. With an empty gallery the bound is -1 and nothing is added.
        for (int i = 0; i < gallery.getPlots().size() - 1; i++) {
            // The gates are copied so the maps below are built from a snapshot of each plot's
            // list.
            ArrayList<NanoGate> tempGates = new ArrayList<>(((NanoPlotterPanel) gallery.getPlots().get(i)).getNanoFilter().getGates());
            allGateCopy.addAll(tempGates);
        }

        ArrayList<NanoGate> G1GateCopy = new ArrayList<NanoGate>(mSortingControlsController.getModel().getG1Gates());
        ArrayList<NanoGate> G2GateCopy = new ArrayList<NanoGate>(mSortingControlsController.getModel().getG2Gates());

        HashMap<String, String> gateMap = gatesToMapHelper(allGateCopy);
        HashMap<String, String> G1GateMap = gatesToMapHelper(G1GateCopy);
        HashMap<String, String> G2GateMap = gatesToMapHelper(G2GateCopy);

        //create rules map
        Map<String, Object> collectionCriteriaMap = new HashMap<String, Object>();
        if (mCollectionCriteriaPanel_fx_controller.isTimeCheckBoxChecked()) {
            int min = mCollectionCriteriaPanel_fx_controller.getMinutes();
            int sec = mCollectionCriteriaPanel_fx_controller.getSeconds();
            // The time criterion is sent in seconds. For example, 2 min 5 s becomes "125 sec". The
            // sum is computed as an int before the text is appended.
            collectionCriteriaMap.put("Time", min * 60 + sec + " sec");
        }
        if (mCollectionCriteriaPanel_fx_controller.isASortCheckBoxChecked()) {
            collectionCriteriaMap.put("A Sort", String.valueOf(mCollectionCriteriaPanel_fx_controller.getASortField()));
        }
        if (mCollectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked()) {
            collectionCriteriaMap.put("C Sort", String.valueOf(mCollectionCriteriaPanel_fx_controller.getCSortField()));
        }
        if (mCollectionCriteriaPanel_fx_controller.isCountCheckBoxChecked()) {
            collectionCriteriaMap.put("Count", String.valueOf(mCollectionCriteriaPanel_fx_controller.geteventsTextField()));
        }
        if (mCollectionCriteriaPanel_fx_controller.isVolumeCheckBoxChecked()) {
            collectionCriteriaMap.put("Volume", mCollectionCriteriaPanel_fx_controller.getvolumeTextField() + " uLs");//the unicode u signals micro
        }

        // stats are only sent while the sorter is connected
        if (hardwareConnectionController.isSorterConnected()) {
            int ATriggerCount;
            int AImpedanceCount;
            double AEfficiency;
            int CTriggerCount;
            int CImpedanceCount;
            double CEfficiency;
            int BImpedanceCount;
            int abortedCount;
            int totalCellCount;
            double volume;
            boolean sampleRunningStatus;
            boolean sheathRunningStatus;

            // Locking the controller makes the counts and pump rates one consistent read with
            // respect to other code that synchronizes on it.
            synchronized (hardwareConnectionController) {
                // Live hardware counters are used only when nothing is being collected and no file
                // is selected, and volume is then reported as 0. Otherwise the collecting file
                // takes precedence over the selected one.
                if(collectingFCS == NullFCSFacade.NULL_INSTANCE && getSelectedFCS() == NullFCSFacade.NULL_INSTANCE) {// if we're not collecting data right now
                    ATriggerCount = (int) hardwareConnectionController.getRunDataHousing().getATriggerCount();
                    AImpedanceCount = (int) hardwareConnectionController.getRunDataHousing().getAImpedanceCount();
                    AEfficiency = hardwareConnectionController.getRunDataHousing().getAEfficiency();
                    CTriggerCount = (int) hardwareConnectionController.getRunDataHousing().getCTriggerCount();
                    CImpedanceCount = (int) hardwareConnectionController.getRunDataHousing().getCImpedanceCount();
                    CEfficiency = hardwareConnectionController.getRunDataHousing().getCEfficiency();
                    BImpedanceCount = (int) hardwareConnectionController.getRunDataHousing().getBImpedanceCount();
                    totalCellCount = (int) hardwareConnectionController.getPeakPacketCount();
                    abortedCount = (int) hardwareConnectionController.getRunDataHousing().getCImpedanceCount();//TODO aborted
                    volume = 0.0;
                } else {
                    final CollectionStatsModel model = collectingFCS != NullFCSFacade.NULL_INSTANCE ? collectingFCS.getNanoFCS().getCollectionStats() : getSelectedFCS().getNanoFCS().getCollectionStats();
                    ATriggerCount = (int) model.getATriggerLatestCount();
                    AImpedanceCount = (int) model.getAImpedanceCount();
                    AEfficiency = model.getAEfficiency();
                    CTriggerCount = (int) model.getCTriggerLatestCount();
                    CImpedanceCount = (int) model.getCImpedanceCount();
                    CEfficiency = model.getCEfficiency();
                    BImpedanceCount = (int) model.getWasteCounts();
                    abortedCount = (int) model.getAbortedCounts();
                    totalCellCount = collectingFCS != NullFCSFacade.NULL_INSTANCE ? collectingFCS.getTotalNumberOfEventsFromFCS() : getSelectedFCS().getTotalNumberOfEventsFromFCS();
                    volume = model.calculateVolume();
                }
                // Pump 1 is read as the sample pump and pump 2 as the sheath pump. A pump counts
                // as running only at a rate above zero.
                double sampleSpeed = hardwareConnectionController.getPumpRate(1);
                sampleRunningStatus = sampleSpeed > 0 ? true : false;

                double sheathSpeed = hardwareConnectionController.getPumpRate(2);
                sheathRunningStatus = sheathSpeed > 0 ? true : false;
            }

            // getAndSet(false) consumes the flag, so one flag set by MeasurementsDistributeThread
            // yields at most one status send. Counts gathered above are discarded when the flag is
            // clear.
            if (MeasurementsDistributeThread.mShouldUpdateApp.getAndSet(false)) {
                // Right after a run finishes, the finish status is reported instead of the current
                // status.
                if(NanoGUIModel.isJustFinished()) {
                    state = getWolfFinishStatus().toString();
                } else {
                    state = NanoGUIModel.getWolfStatus().toString();
                }
                // Cartridge tracking is sent only when the ID is not the literal text "NULL".
                if(!"NULL".equals(cartridgeTrackingInformationModel.getCartridgeID())) {
                    WebInterface cartridgeTrackingRequest = new WebRequestCartridgeTrackingInfo(mWolfConfig, cartridgeTrackingInformationModel, hardwareConnectionController, false);
                    cartridgeTrackingRequest.execute();
                }
                // -1 is sent for the remaining sample and sheath volume when no fluidics monitor
                // dialog exists.
                float sampleLeft = -1;
                float sheathLeft = -1;
                final FluidicsMonitorDialogController fluidicsMonitorDialogController = FluidicsMonitorDialogController.getInstance();
                if (fluidicsMonitorDialogController != null) {
                    sampleLeft = fluidicsMonitorDialogController.getSampleValue();
                    sheathLeft = fluidicsMonitorDialogController.getSheathValue();
                }
                WebInterface statusUpdateRequest = new WebRequestAppStatusUpdate(mWolfConfig.getSerialNumber(), getWolfVersionNumber(), cartridgeTrackingInformationModel.getCartridgeID(), elapsed, totalCellCount,
                        ATriggerCount, AImpedanceCount, AEfficiency, CTriggerCount, CImpedanceCount, CEfficiency,
                        BImpedanceCount, abortedCount, volume, state, gui_stage, sampleRunningStatus,
                        sheathRunningStatus, mUserInteractionTracker, gateMap, G2GateMap, G1GateMap, collectionCriteriaMap, mSingleCellPhoneTracker, sampleLeft, sheathLeft, mWolfConfig.isGen2Config());
                statusUpdateRequest.execute();
            }
        }
    }

}
