package gui;
import com.sun.javafx.application.PlatformImpl;

import controller.chipAlignment.ChipAlignmentController;
import controller.wolf.ISingleCellN1Controller;

import data.structure.CVOptimizationSettings;
import data.structure.GraphStatistics;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import enums.Laser;
import enums.TelteMexChannelGate;
import enums.WorkflowStatus;
import graphing.FCSSetting;
import gui.timeline.ITimeline;
import gui.timeline.WolfStatusUpdaterTimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.CVOptimizationResultGraphFX;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.SortingControlsController;
import gui_controller.TimedButtonFX;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javafx.animation.Animation;
import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import model.WolfConfiguration;
import model.data.EventDataIteratorInterface;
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

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline
{
    static final Logger log;
    NanoGUIModel nanoGUIModel;

    public static final WolfConfiguration mWolfConfig;
    final WolfStatusUpdaterTimeline mWolfStatusUpdaterTimeline = new WolfStatusUpdaterTimeline(this);
    private final Rectangle2D dim;
    private final NanoFileFolderSelectorController filePaneFX;
    private final ArrayList<IFCSFacade> temporaryFCSListForOptimization = new ArrayList<>();

    public HardwareConnectionController hardwareConnectionController = null;
    public NanoGallery gallery;
    public Button mAlignChipBtnFX;
    public Button mCalibrateSortDelayBtnFX;
    public Button mNewCartridgeBtnFX;

    public Button mSingleCellBtnFX;
    public Button mSortButtonFX;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
    LightSourceOption_fx_controller mLightSourceOption_fx_controller;
    static volatile IFCSFacade collectingFCS;
    private static volatile IFCSFacade currentFCS;
    private TimedButtonFX flushFX;
    private TimedButtonFX primeCOCButtonFX;
    private TimedButtonFX mRePrimeCOCButtonFX;
    private Button mStopBtnFX;
    private Button mToggleSheathBtnFX;
    private ISingleCellN1Controller mSingleCellPrinterController;
    private boolean mSorterAborted;
    private UdiLabel latestCartridgeReaderData = null;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private Stage stage;
    private SortingControlsController mSortingControlsController;
    private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
    private boolean mSheathOn = false;
    private OptimizationPosition mUserSelectedOptimizationPosition = OptimizationPosition.FL1;
    private ArrayList<ArrayList<Double>> mOptimizationResult;
    private ExecutorService cvExecutor;
    private Alert waitingDialog;

    public void runSorterForCVOptimization(CountDownLatch countDownLatch, int index)
    {
        CVOptimizationSettings currentCVOptimizationSettings = nanoGUIModel.getCVOptimizationSettings();
        // Valid indices are 0 to XIterations - 1. Returning here skips countDown, so a caller
        // waiting on the latch is not released by this call.
        if (index < 0 || index > currentCVOptimizationSettings.getXIterations() - 1)
        {
            log.error("runSorterForCVOptimization is called from wrong place");
            return;
        }

        if (!currentCVOptimizationSettings.isRainbowMode())
        {
            AdvancedSettingsController.getInstance().loadCalibration();
            AdvancedSettingsController.getInstance().setCalibrationSettings();
        }

        // runAndWait builds the dialog on the FX thread and blocks until it is assigned, so
        // waitingDialog is non-null when the hiding handler is attached below.
        PlatformImpl.runAndWait(() -> waitingDialog =
                HelperMethods.JFXLoadingWithoutCancelDlg("CV optimization is in progress",
                        "Analyzing this sample for optimization. " + (index + 1) + " iteration"));
        // closing the waiting dialog finishes this iteration
        waitingDialog.setOnHiding(event -> _lambda$runSorterForCVOptimization$18(event));
        try
        {
            FCSSetting setting = new FCSSetting();
            // The trial name encodes the iteration and X position, with the starting position
            // truncated to int. Example: index 2, step 50, start 100.0 gives
            // "cv_x_axis_trial3_200um". The parameter count depends on whether the configuration
            // is Gen2.
            IFCSFacade fcsFacade = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(new NanoFCS("cv_x_axis_trial" + (index + 1) + "_" +
                    ((currentCVOptimizationSettings.getXStepSize() * index) + (int) currentCVOptimizationSettings.getXStartingPosition()) + "um",
                    mWolfConfig.isGen2Config() ? Constants.INDEX_NAMES_GEN2.length : Constants.EVENT_PARAMETERS_GEN_1, setting,
                    hardwareConnectionController.getRunDataHousing(), Laser.FREQ_488_NM.frequency(),
                    mWolfConfig.getSecondLaser()));

            mSorterAborted = false;
            log.info("Sorter Started to optimize CV");
            WorkflowStatus wolfStatus = NanoGUIModel.getWolfStatus();
            // A trial starts only when nothing is analyzing or sorting. Otherwise the else branch
            // aborts the whole optimization.
            if (wolfStatus != WorkflowStatus.ANALYZING && wolfStatus != WorkflowStatus.SORTING)
            {
                fcsFacade.initializeMaxesToDefault();
                keepAdvancedSettingValues(fcsFacade);
                collectingFCS = fcsFacade;
                // Trial files are recorded here so that finishSorterForCVOptimization can take
                // them off the file pane afterwards.
                temporaryFCSListForOptimization.add(fcsFacade);
                log.debug("Temporary FCS is set");
                filePaneFX.getFilePane().addFCS(collectingFCS, true);
                updateSelector();
                MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
                gallery.completeUpdate();
                log.debug("Gallery update finished");
                // latestCartridgeReaderData must already hold a cartridge reading, because it is
                // dereferenced without a check.
                float samplePumpSpeedInitial = latestCartridgeReaderData.getSampleInitialAnalysisFlowRate();
                float sheathPumpSpeedInitial = latestCartridgeReaderData.getSheathInitialAnalysisFlowRate();
                hardwareConnectionController.setPumpRates(samplePumpSpeedInitial, sheathPumpSpeedInitial);
                collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());
                log.debug("Pump is ready");

                // The sample-loading wait runs only on the first iteration. Its length comes from
                // the cartridge's initial analysis duration.
                if (index == 0)
                {

                    int initialAnalysisDuration = latestCartridgeReaderData.getSheathInitialAnalysisDuration();
                    Task TenSecTask = HelperMethods.createSecWorker(initialAnalysisDuration);
                    PlatformImpl.runAndWait(() -> HelperMethods.showProgressBarFX("Wait: Sample Loading", TenSecTask, this::abortCV));

                }

                // tearDownTelteMex sets collectingFCS to NULL_INSTANCE. Seeing it here means the
                // run was torn down during the wait, so return without counting down the latch.
                if (collectingFCS == NullFCSFacade.NULL_INSTANCE)
                {
                    log.debug("Optimizing aborted by user while sample loading");
                    return;
                }

                // Counting pauses while pumps switch from the initial rates to the analysis rates.
                // The stopwatch is restarted further down, once the sheath is on.
                collectingFCS.getNanoFCS().getCollectionStats().pauseCounts();
                float sampleFlowRate = latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate();
                if (mSingleCellSettings.isSingleCellOn())
                {
                    hardwareConnectionController.setPumpRates(sampleFlowRate, mSingleCellSettings.getSingleCellSheathFlowRate());
                }
                else
                {
                    float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
                    hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
                }

                log.debug("Pump setup finished");
                resetHardwareCounts();
                nanoGUIModel.setOverflowTracker(0);
                nanoGUIModel.setSheathOverflowTracker(0);
                mCollectionCriteriaPanel_fx_controller.setEnableAll(false, mSingleCellSettings.isSingleCellOn());
                mNewCartridgeBtnFX.setDisable(true);
                mSingleCellBtnFX.setDisable(true);
                mSortingControlsController.setG1GatesBtnEnabled(false);
                mSortingControlsController.setG2GatesBtnEnabled(false);
                primeCOCButtonFX.setDisabled(true);
                mRePrimeCOCButtonFX.setDisabled(true);
                mAlignChipBtnFX.setDisable(true);
                mCalibrateSortDelayBtnFX.setDisable(true);
                flushFX.setDisabled(true);

                if (!NanoGUIModel.isInternalVersion())
                {
                    mLightSourceOption_fx_controller.setDisabled();
                }

                mStopBtnFX.setDisable(false);
                mToggleSheathBtnFX.setDisable(true);
                // This is evaluated before the status becomes ANALYZING on the next line, so it
                // reflects the status from before this trial started.
                gallery.canMoveGates(NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING);
                setNewWolfStatus(WorkflowStatus.ANALYZING);
                mLeftButtonPanel_fx_controller.setmAnalyzeButtonFXText("Pause");
                mSortButtonFX.setDisable(true);
                mLightSourceOption_fx_controller.updateLasersStatus(true);
                mSortingControlsController.setG1ChannelCounter("0");
                mSortingControlsController.setG2ChannelCounter("0");
                nanoGUIModel.setTimeOffset((int) collectingFCS.getNanoFCS().getCollectionStats().getTimeElapsed());
                // Run time in seconds is seconds plus minutes * 60. For example, 30 s and 2 min
                // give 150. These Integer.valueOf calls throw NumberFormatException on non-numeric
                // field text, and only InterruptedException is caught here.
                nanoGUIModel.setRunFor(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getSeconds()) + Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getMinutes()) * 60L);

                nanoGUIModel.setPreviousCounts(collectingFCS.getTotalNumberOfEventsFromFCS());
                nanoGUIModel.setTotalCellCountRequired(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.geteventsTextField()));
                nanoGUIModel.setRunVolume(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getvolumeTextField()));
                nanoGUIModel.setASortCountOriginal(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getASortField()));
                nanoGUIModel.setCSortCountOriginal(Integer.valueOf(mCollectionCriteriaPanel_fx_controller.getCSortField()));
                // A sort checkbox stays checked only if its gate list is non-empty.
                if (mCollectionCriteriaPanel_fx_controller.isASortCheckBoxChecked() && mSortingControlsController.getModel().getG1Gates().size() == 0)
                {
                    mCollectionCriteriaPanel_fx_controller.setASortCheckBox(false);
                }
                if (mCollectionCriteriaPanel_fx_controller.isCSortCheckBoxChecked() && mSortingControlsController.getModel().getG2Gates().size() == 0)
                {
                    mCollectionCriteriaPanel_fx_controller.setCSortCheckBox(false);
                }
                mWolfStatusUpdaterTimeline.playFromStart();
                if (mSingleCellSettings.isSingleCellOn())
                {
                    hardwareConnectionController.setPumpRates(sampleFlowRate, mSingleCellSettings.getSingleCellSheathFlowRate());
                }
                else
                {
                    float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
                    hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
                }

                mSheathOn = true;
                mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
                collectingFCS.getNanoFCS().getCollectionStats().startStopWatch(hardwareConnectionController.getPumpController());

                // The 10-second fluid stabilization runs only on the first iteration, and never in
                // debug mode. stage.toFront brings the main window back above the progress dialog.
                if (index == 0 && !mSorterAborted && !NanoGUIModel.isDebug())
                {
                    Task TenSecTask = HelperMethods.createSecWorker(10);
                    PlatformImpl.runAndWait(() ->
                    {
                        HelperMethods.showProgressBarFX("Fluid Stabilizing", TenSecTask, this::abortCV);
                        stage.toFront();
                    });
                }

                // This is the same teardown check as after sample loading. The chip is also moved
                // back to center because the pumps have already been started.
                if (collectingFCS == NullFCSFacade.NULL_INSTANCE)
                {
                    hardwareConnectionController.movebackToCenter();
                    log.debug("Optimizing aborted by user while fluid stabilizing");
                    return;
                }

                sendFirmwareGates();

                Thread.sleep(100);
                // Settings are read, changed and written back under the controller's lock, so the
                // read-modify-write cannot interleave with tearDownTelteMex, which uses the same
                // lock.
                synchronized (hardwareConnectionController)
                {
                    SettingsHousing housing = hardwareConnectionController.getSettings();
                    if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING)
                    {
                        // The white-out width is changed only while the status is ANALYZING.
                        housing.setWhiteOutWidth(-10000);
                    }

                    housing.setRunDetectionEnabled(true);
                    hardwareConnectionController.setNewSettings(housing);
                }

                // mSorterAborted was cleared at the start of this trial. Reaching here with it set
                // means it was raised during this trial.
                if (mSorterAborted)
                {
                    abortCV();
                    showErrorDialog("Optimizing aborted by user");
                    return;
                }

                if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING && mSingleCellSettings.isSingleCellOn() &&
                        mSingleCellPrinterController.isConnected())
                {
                    // The printer move runs on its own thread so this method does not block on it.
                    new Thread(() -> mSingleCellPrinterController.moveToWastePosition()).start();
                }

                // The latch is released only on this success path, after run detection is enabled.
                // Every early return above leaves it untouched.
                countDownLatch.countDown();
                // This centers a 300 x 240 area on the screen. For example, a 1920 x 1080 screen
                // gives x = 810 and y = 420.
                int x = (int) (dim.getWidth() / 2 - 150);
                int y = (int) (dim.getHeight() / 2 - 120);
                waitingDialog.setX(x);
                waitingDialog.setY(y);
                // show() must run on the FX thread, hence runLater.
                HelperMethods.runLater(() -> waitingDialog.show());
            }
            else
            {
                abortCV();
                showErrorDialog("Optimizing started in wrong way");
            }

        }
        catch  (InterruptedException e)
        {
            log.error("runSorterForCVOptimization interrupted", e);
        }
    }

    /**
     * The method polls once per second until currentFCS holds maxCount events. It returns an empty
     * list if 4 minutes (240000 ms) pass, if the sleep is interrupted, or if the CV statistics
     * throw. Otherwise it returns five CVs, one per channel.
     */
    public ArrayList<Double> calculateCV(CountDownLatch countDownLatch, int maxCount, boolean isFirstIteration)
    {
        long startTime = System.currentTimeMillis();
        while (currentFCS.getTotalNumberOfEventsFromFCS() < maxCount)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                log.error("calculate cv sleep interrupted", e);
                return new ArrayList<>();
            }

            if (System.currentTimeMillis() - startTime > 1000 * 60 * 4)
            {
                showMessageDialog("Bead concentration too low, stopping CV Optimization.");
                return new ArrayList<>();
            }
        }

        EventDataIteratorInterface gatedPointsIterator = currentFCS.getEventDataIterator();
        CVOptimizationSettings currentCVOptimizationSettings = nanoGUIModel.getCVOptimizationSettings();

        NanoGate scatterGate = currentCVOptimizationSettings.getGate(TelteMexChannelGate.SCATTER);
        NanoGate doubletGate = currentCVOptimizationSettings.getGate(TelteMexChannelGate.DOUBLET);
        // The scatter gate applies in every mode. The doublet gate applies only in rainbow mode.
        if (scatterGate != null)
        {
            gatedPointsIterator = gallery.getGateRefModel().calculateIntersectionGateLogic(gatedPointsIterator,
                    new ArrayList<>(Arrays.asList(scatterGate)));
        }

        if (currentCVOptimizationSettings.isRainbowMode() && doubletGate != null)
        {
            gatedPointsIterator = gallery.getGateRefModel().calculateIntersectionGateLogic(gatedPointsIterator,
                    new ArrayList<>(Arrays.asList(doubletGate)));
        }

        // one list of point values per channel
        ArrayList<ArrayList<Integer>> channels = new ArrayList<>();

        for (int i = 0; i < 5; i++)
        {
            channels.add(new ArrayList<>());
            // Each channel gate is intersected with the iterator already built. Gates added for
            // earlier channels therefore also apply to later channels. Channels 3 and 4 get no
            // gate of their own.
            if (i == 0 && currentCVOptimizationSettings.isRainbowMode()
                    && currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL1) != null)
            {
                gatedPointsIterator = gallery.getGateRefModel().calculateIntersectionGateLogic(gatedPointsIterator,
                        new ArrayList<>(Arrays.asList(currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL1))));
            }
            else if (i == 1 && currentCVOptimizationSettings.isRainbowMode()
                    && currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL2) != null)
            {
                gatedPointsIterator = gallery.getGateRefModel().calculateIntersectionGateLogic(gatedPointsIterator,
                        new ArrayList<>(Arrays.asList(currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL2))));
            }
            else if (i == 2 && currentCVOptimizationSettings.isRainbowMode()
                    && currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL3) != null)
            {
                gatedPointsIterator = gallery.getGateRefModel().calculateIntersectionGateLogic(gatedPointsIterator,
                        new ArrayList<>(Arrays.asList(currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL3))));
            }

            while (gatedPointsIterator.hasNext())
            {
                gatedPointsIterator.becomeNext();
                // ps[i] is channel i's value of the modified point.
                channels.get(i).add(gatedPointsIterator.getModifiedPoint().ps[i]);
            }
        }

        try
        {
            ArrayList<Double> pmtCVs = new ArrayList<>();
            for (int i = 0; i < 5; i++)
            {
                double mean = GraphStatistics.calculateMean(channels.get(i));
                double result = GraphStatistics.calculateCV(channels.get(i), mean);
                pmtCVs.add(result);
            }
            
            return pmtCVs;
        }
        catch (RuntimeException ex)
        {
            UtilityMethods.printStackTrace(ex);
        }

        return new ArrayList<>();
    }

    /**
     * shutdownNow interrupts tasks running on the executor passed to cvDefaultSettingDialog, so
     * that method must have run first. Passing null to finishSorterForCVOptimization resets the UI
     * and temporary files but skips computing and showing a result.
     */
    public void abortCV()
    {
        cvExecutor.shutdownNow();
        finishSorterForCVOptimization(null);
        waitingDialog.close();
    }

    /**
     * Run detection is turned off under the same lock used when it was enabled for a trial.
     */
    public void tearDownTelteMex()
    {
        synchronized (hardwareConnectionController)
        {
            SettingsHousing housing = hardwareConnectionController.getSettings();
            housing.setRunDetectionEnabled(false);
            hardwareConnectionController.setNewSettings(housing);
        }

        setNewWolfStatus(WorkflowStatus.ANALYZING_PAUSED);
        if (collectingFCS != NullFCSFacade.NULL_INSTANCE)
        {
            collectingFCS.getNanoFCS().getCollectionStats().pauseCounts();
        }

        if (mWolfStatusUpdaterTimeline.getStatus() == Animation.Status.RUNNING)
        {
            mWolfStatusUpdaterTimeline.stop();
        }

        // NULL_INSTANCE is the marker runSorterForCVOptimization checks after each wait to detect
        // a teardown.
        collectingFCS = NullFCSFacade.NULL_INSTANCE;

        waitingDialog.close();
    }

    public void finishSorterForCVOptimization(ArrayList<ArrayList<Double>> xResult)
    {
        if (mWolfStatusUpdaterTimeline.getStatus() == Animation.Status.RUNNING)
        {
            mWolfStatusUpdaterTimeline.stop();
        }

        resetSorter_UIThread();
        // Temporary trial files are removed, and the list cleared, only outside the internal
        // version. In the internal version the list keeps growing across runs.
        if (!NanoGUIModel.isInternalVersion())
        {
            for (IFCSFacade fcsFacade : temporaryFCSListForOptimization)
            {
                filePaneFX.getFilePane().removeFCS(fcsFacade);
            }

            temporaryFCSListForOptimization.clear();
        }

        if (xResult == null)
        {
            return;
        }

        float movement = calculateOptimizedPosition(xResult);
        ChipAlignmentGUI.getController().getModel().setOptimizedPositionX(movement);
        CVOptimizationSettings currentCVOptimizationSettings = nanoGUIModel.getCVOptimizationSettings();
        CVOptimizationResultGraphFX result = new CVOptimizationResultGraphFX(xResult,
                (int) currentCVOptimizationSettings.getXIterations(),
                (int) currentCVOptimizationSettings.getXStepSize(),
                (int) currentCVOptimizationSettings.getXStartingPosition(),
                AdvancedSettingsController.getInstance().getTriggerThreshold(),
                AdvancedSettingsController.getInstance().getTriggerChannelBox());
        result.showDialog();
    }

    /**
     * The result is indexed as xResult[iteration][channel]. The returned position is start +
     * bestIteration * step. For example, start 100, step 25 and lowest CV at iteration 3 give 175.
     */
    private float calculateOptimizedPosition(ArrayList<ArrayList<Double>> xResult)
    {
        mOptimizationResult = xResult;
        int channelSelected = mUserSelectedOptimizationPosition.ordinal();
        // Ordinal 5 yields no movement (0). Ordinals 0 to 4 index the five CV channels.
        if (channelSelected == 5)
        {
            return 0;
        }

        double smallestCV = Double.MAX_VALUE;
        int ndx = 0;
        for (int i = 0; i < xResult.size(); i++)
        {
            // The strict < keeps the first iteration on ties. An empty xResult leaves ndx at 0,
            // which returns the starting position.
            if (xResult.get(i).get(channelSelected) < smallestCV)
            {
                smallestCV = xResult.get(i).get(channelSelected);
                ndx = i;
            }
        }

        CVOptimizationSettings currentCVOptimizationSettings = nanoGUIModel.getCVOptimizationSettings();
        float movement = (float) currentCVOptimizationSettings.getXStartingPosition();
        for (int i = 0; i < ndx; i++)
        {
            movement += currentCVOptimizationSettings.getXStepSize();
        }

        return movement;
    }

    public boolean cvDefaultSettingDialog(ChipAlignmentController.RunTelteMex runCVOptimize, ExecutorService executor)
    {
        CVOptimizationSettings currentCVOptimizationSettings = nanoGUIModel.getCVOptimizationSettings();
        // The executor is kept so that abortCV can shut it down, and a null one fails here, before
        // any setup.
        cvExecutor = Objects.requireNonNull(executor);
        // The settings values are truncated to int before being handed to the optimization run.
        runCVOptimize.setupValues((int) currentCVOptimizationSettings.getXMaxAmountEvents(),
                (int) currentCVOptimizationSettings.getXIterations(),
                (int) currentCVOptimizationSettings.getXStepSize(),
                (int) currentCVOptimizationSettings.getXStartingPosition(),
                (int) currentCVOptimizationSettings.getXEndingPosition());
        return runCVOptimize.call();
    }


}
