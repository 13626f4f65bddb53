package controller.wolf;

import com.sun.javafx.application.PlatformImpl;

import data.structure.CalibrationOptions;
import data.structure.CalibrationStatisticsBase;
import data.structure.CalibrationStatisticsGen1;
import data.structure.CalibrationStatisticsGen2MultiLaser;
import data.structure.CalibrationStatisticsGen2SingleLaser;
import data.structure.CustomerModuleSettings;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;

import dialogs.CalibrationProgressDialog;

import enums.CalibrationChannel;
import enums.CalibrationType;
import enums.WorkflowStatus;

import exception.CalibrationCanceledException;

import graphing.CalibrationPercentIndicatorFX;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.LaserBurnInMonitor;
import gui.NanoGUI;

import gui_controller.AdvancedSettingsController;
import gui_controller.CalibrationCrashRecoverData;
import gui_controller.CalibrationPopupDialogFX;
import gui_controller.NanoFileFolderSelectorController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import model.CalibrationResult;
import model.CalibrationStatus;
import model.CartridgeTrackingInformationModel;
import model.ICalibrationResultMapping;
import model.TempFileStorageSystem;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import model.data.ParameterType;
import model.data.TemplateParameterTypesUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.TCPClient;

import utilities.Constants;
import utilities.UtilityMethods;

import view.chipAlignment.ChipAlignmentGUI;

import web.WebInterface;
import web.WebRequestCalibrationDataSend;
import web.WebRequestCartridgeTrackingInfo;

/**
 * Background thread which calibrates the sort delays of channels A and C by
 * stepping through a range of sort delays and choosing the best one from the
 * measured sorting efficiencies.
 */
public class CalibrationThread extends Thread implements ICalibrationWorkflowManager {

    private static final Logger log =
            LogManager.getLogger(CalibrationThread.class);

    /**
     * Indexes into mCalibrationEfficiencyPlotArray. runCalibration opens plot 0 while calibrating
     * channel A and plot 1 for channel C, and the plotting lambdas pick the slot the same way.
     */
    public final static int FIRST_CALIBRATION_PLOT = 0;
    public final static int SECOND_CALIBRATION_PLOT = 1;

    /**
     * Static, so it outlives a single calibration. calibrationHelpNeeded resets it to false on
     * every call. run reads it only in the user-intervention outcome, to choose between clearing
     * overhead status together with the calibrated center channel or clearing it without the
     * movement data.
     */
    private static boolean mMovementWipeRequired = false;

    /**
     * Settings object taken from the controller once, in the constructor. calibrationHelpNeeded
     * reads the OSV peak thresholds from it after changeOSVThresholdsToDefault and reports them in
     * the progress message.
     */
    private final SettingsHousing settings;
    /**
     * Created only when calibration graphs are disabled, and then asynchronously through
     * Platform.runLater, so it can still be null for a while after run starts. Every use checks
     * for null; with graphs enabled, setCalibrationMessage and the progress updates do nothing.
     */
    private CalibrationProgressDialog mCalibrationProgressDialog;
    /**
     * Built on the FX thread by the concentration checker when a concentration prompt is due.
     * calibrationShutdown closes it if one was ever created.
     */
    private CalibrationPopupDialogFX mCalibrationPopupDialogFX;
    /**
     * Static, with two slots indexed by FIRST_CALIBRATION_PLOT and SECOND_CALIBRATION_PLOT.
     * showCalibrationScreen fills a slot and removeEfficiencyPlot closes and clears it. A plot
     * left open after a successful calibration therefore stays reachable until the next
     * calibration replaces it.
     */
    private static final CalibrationPercentIndicatorFX[] mCalibrationEfficiencyPlotArray =
            new CalibrationPercentIndicatorFX[2];
    private HardwareConnectionController mHardwareController;
    private CalibrationOptions mCalibrationOptions;
    private NanoFileFolderSelectorController mFilePaneFX;
    private CustomerModuleSettings mCustomerModuleSettings;
    private Timeline mNanoGUIUpdateTimeline;
    /**
     * Replaced by a fresh single-thread executor at the start of every runCalibration. run calls
     * shutdownNow after each channel run and calibrationShutdown does the same, which interrupts
     * the checker's 30-second sleep and ends it.
     */
    private ExecutorService mConcetrationExecutor;
    /**
     * Counts how many times each CalibrationStatus has occurred. run increments it after every
     * channel run, calibrationHelpNeeded branches on those counts, and get3FailureEntries stops
     * the channel loop.
     */
    private ICalibrationResultMapping mRunStatusMapping;

    /**
     * Best delays found by the latest A and C runs, left at 0 for a channel that never ran.
     * calibrationShutdown hands both to TempFileStorageSystem.
     */
    private int mBestADelay = 0;
    private int mBestCDelay = 0;

    /**
     * Latest result per channel. run uses them to decide which channel still needs a run, and
     * rewrites a finished one to REDOChannel after a cartridge move. calculateSortDelay reads them
     * before the current run's result is stored.
     */
    private CalibrationResult mResultA = null;
    private CalibrationResult mResultC = null;

    /**
     * Static volatile so the FX thread, the concentration checker and the plot lambdas see it.
     * runCalibration sets it before opening the plot, whose title depends on it.
     * calibrationShutdown resets it to NONE, after which closing a plot no longer cancels
     * anything.
     */
    public static volatile CalibrationChannel mCalibratingChannel = CalibrationChannel.NONE;
    /**
     * Static outcome flags that other code can read. run clears mCalibrationSuccessful on failure
     * or intervention and sets both flags on success; nothing here clears
     * mCalibrationEverSuccessful.
     */
    public static volatile boolean mCalibrationSuccessful = false;
    public static volatile boolean mCalibrationEverSuccessful = false;
    /**
     * Volatile because calibrationShutdown nulls it from FX-thread lambdas while this thread may
     * still read it. The concentration checker guards against null and counts zero events in that
     * case.
     */
    private volatile IFCSFacade mCalibrationPlotFCS;
    /**
     * Set by cancelCalibration or by confirming the plot's close dialog. run's concentration wait
     * and the sweep loop poll it and throw CalibrationCanceledException; calibrationShutdown
     * resets it.
     */
    private volatile boolean mCalibrationCancel;
    /**
     * Honoured only between channel runs. After a run finishes, run shows a modal resume dialog
     * and clears the flag, unless calibrationHelpNeeded has already asked for help.
     */
    private volatile boolean mCalibrationPause;
    /**
     * Set through setCalibrationCancelConcentration. The sweep loop then stops detection and
     * returns BEAD_VIAL_REPLACEMENT, which calibrationHelpNeeded and run handle by waiting for new
     * beads and rerunning the channel. runCalibration resets it to false before each sweep.
     */
    private volatile boolean mCalibrationCancelConcentration;
    /**
     * Together with mConcentrationPromptAlreadyDisplayed this limits the concentration popup.
     * AlreadyDisplayed allows one popup per channel run and is reset in runCalibration. PromptUp
     * is set when a popup is posted and cleared through setConcentrationPromptUp.
     */
    private volatile boolean mConcentrationPromptUp;
    private volatile boolean mConcentrationPromptAlreadyDisplayed;
    /**
     * Counts low-concentration prompts across the whole calibration. At 0, both run's precheck and
     * the checker's popup use the first wording; any higher count selects the later wording. run
     * and increaseConcentrationPompUpAttemps both raise it.
     */
    private volatile int mConcentrationPompUpAttempts = 0;
    private final NanoGUI nanoGui;
    /**
     * Analysis flow rates read once from the cartridge reader configuration. Stopping the sample
     * pump passes 0 as the first argument of setPumpRates and keeps sheathFlowRate, and the pair
     * is restored after the user reloads beads.
     */
    private final float sampleFlowRate;
    private final float sheathFlowRate;


    /**
     * Constructor which creates object and initializes variables.
     */
    public CalibrationThread(HardwareConnectionController hardwareController,
            CalibrationOptions calibrationOptions,
            NanoFileFolderSelectorController filePaneFX,
            CustomerModuleSettings customerModules,
            Timeline nanoGUIUpdateTimeline,
            IFCSFacade calibrationPlotFCS,
            ICalibrationResultMapping mapping,
            NanoGUI nanoGui) {
        // Names the thread. It runs only after start() is called, so no hardware work happens in
        // the constructor.
        super("Calibration Thread");
        this.nanoGui = nanoGui;
        // Only these three arguments are checked for null, and the other references are stored as
        // given. nanoGui is dereferenced below to read the flow rates, so it must be non-null too.
        mHardwareController = Objects.requireNonNull(hardwareController);
        mCalibrationOptions = Objects.requireNonNull(calibrationOptions);
        mRunStatusMapping = Objects.requireNonNull(mapping);
        mFilePaneFX = filePaneFX;
        mCustomerModuleSettings = customerModules;
        mNanoGUIUpdateTimeline = nanoGUIUpdateTimeline;
        mCalibrationPlotFCS = calibrationPlotFCS;
        settings = mHardwareController.getSettings();
        sheathFlowRate = nanoGui.getLatestCartridgeReaderData()
                .getConfigurationDto().getSheathPump().getAnalysisFlowRate();
        sampleFlowRate = nanoGui.getLatestCartridgeReaderData()
                .getConfigurationDto().getSamplePump().getAnalysisFlowRate();
    }

    /**
     * Checks the bead concentration, then calibrates channels A and C until
     * both have finished, too many failures occurred or the user has to
     * intervene, and reports the outcome.
     */
    @Override
    public void run() {
        // Each settings change in this class follows the same pattern: take the controller's lock,
        // get the settings, change one field and push them back with setNewSettings. This keeps
        // the read-modify-write from interleaving with other holders of the lock. Here the minimum
        // sort interval switches to the calibration value; calibrationShutdown switches it back to
        // the sorting value.
        synchronized (mHardwareController) {
            SettingsHousing housing = mHardwareController.getSettings();
            housing.setMinSortInterval(Constants.WOLF_MIN_SORT_INTERVAL_CALIBRATION);
            AdvancedSettingsController.getInstance().loadCalibration();
            mHardwareController.setNewSettings(housing);
        }

        // Start time used in the tracking header below and in the elapsed seconds shown by the
        // internal-build outcome dialogs.
        final long calibrationStartTime = System.currentTimeMillis();
        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel
                = nanoGui.getModel().getCartridgeTrackingInformationModel();
        // Every calibration header this class writes is followed by one entry in each of the A, B
        // and C efficiency lists. This opening header has a duration of 0 and gets empty arrays.
        cartridgeTrackingInformationModel.addCalibrationHeader(
                "New Calibration Attempt Started,"
                + Constants.fullDateFormat.format(new Timestamp(calibrationStartTime))
                + ",0");
        cartridgeTrackingInformationModel.addCalAEfficiencies(new double[0]);
        cartridgeTrackingInformationModel.addCalBEfficiencies(new double[0]);
        cartridgeTrackingInformationModel.addCalCEfficiencies(new double[0]);

        // The progress dialog stands in for the graphs when they are disabled. It spans 0 to 10,
        // and runCalibration advances it one tick per tested delay.
        if (!mCustomerModuleSettings.getCalibrationGraphsEnabled()) {
            Platform.runLater(() -> {
                mCalibrationProgressDialog = new CalibrationProgressDialog(this,
                        "Calibration Progress", true, 0, 10);
                mCalibrationProgressDialog.show();
            });
        }

        // alreadyShutdown records that the catch block has already called
        // calibrationShutdown(false), so the normal shutdown is skipped. userInterventionRequired
        // and recentResult feed the outcome branches after the loops.
        boolean alreadyShutdown = false;
        boolean userInterventionRequired = false;
        CalibrationResult recentResult = null;

        // Hack to allow calibration when chip placement is moving.
        if (ChipAlignmentGUI.getController().getModel().isAnyMoving()) {
            log.info("Calibration unable to move because motors are moving. - "
                    + "resetting movement flags to allow it to proceed.");
            ChipAlignmentGUI.getController().getModel().setAllMoving(false);
        }

        try {
            // False on the first pass, which starts the stopwatch and enables detection. It turns
            // true when the user picks Pause in a concentration dialog; the labelled continue then
            // repeats the block with the bead-reload prompt instead.
            boolean redoPreCal = false;
            bead_concentration:
            do {
                // On a repeat pass the sample pump stops while the user reloads beads and is
                // restored once the information dialog returns. Detection stays as the first pass
                // left it.
                if (!redoPreCal) {
                    if (mCalibrationProgressDialog != null) {
                        mCalibrationProgressDialog.setDlgTitle("Calculating beads concentration.");
                    }

                    mCalibrationPlotFCS.getCollectionStats()
                            .startStopWatch(mHardwareController.getPumpController());

                    // Enable Triggers for beads measurement!
                    synchronized (mHardwareController) {
                        SettingsHousing housing = mHardwareController.getSettings();
                        housing.setRunDetectionEnabled(true);
                        mHardwareController.setNewSettings(housing);
                    }
                } else {
                    // Set Pump to 0.
                    mHardwareController.setPumpRates(0, sheathFlowRate);

                    // Prompt a Dialog for replacing Beads.
                    HelperMethods.JFXInformationDialog(
                            "After loading the mixed beads, press OK to continue.");

                    // Reset pump rates.
                    mHardwareController.setPumpRates(sampleFlowRate, sheathFlowRate);
                }

                nanoGui.resetCalibrationCounts();

                boolean appropriateConcentration = false;
                boolean concentrationTooHigh = false;

                // Measure the event rate in up to five 30 second windows
                for (int i = 0; i < 5; i++) {
                    // Takes the FCS event total at the start of each 30-second window; the
                    // difference at the end is the window's event count.
                    int start = mCalibrationPlotFCS.getTotalNumberOfEventsFromFCS();
                    final long startTime = System.currentTimeMillis();
                    // Spins without sleeping for 30 seconds and checks the cancel flag on every
                    // iteration. A cancel therefore ends the calibration at once through the catch
                    // block below.
                    while (System.currentTimeMillis() - startTime < 30000) {
                        if (mCalibrationCancel) {
                            throw new CalibrationCanceledException("Exit Calibration");
                        }
                    }

                    // The rate is events per second times 2.5. With 240 events the rate is 240 /
                    // 30 * 2.5 = 20, which passes the minimum of 10. The minimum needs 120 events
                    // in a window and the high limit of 200 needs 2400. The high limit applies
                    // only to CELLS calibration and is tested first, so a CELLS rate of 250 counts
                    // as too high rather than appropriate. Other types accept any rate of 10 or
                    // more.
                    int change = mCalibrationPlotFCS.getTotalNumberOfEventsFromFCS() - start;
                    if ((change / 30.0) * 2.5 >= 200 && mCalibrationOptions.getCalibrationType()
                            .equals(CalibrationType.CELLS)) {
                        concentrationTooHigh = true;
                        break;
                    } else if ((change / 30.0) * 2.5 >= 10) {
                        appropriateConcentration = true;
                        break;
                    }
                }

                // Option 0 is Pause: redoPreCal is set and the labelled continue restarts the
                // concentration block. Continue Anyway falls through to the break and on to
                // channel calibration.
                if (concentrationTooHigh) {
                    final int vialDlg = HelperMethods.JFXTwoOptionSelect("High Concentration", null, "Concentration is high. \n\n"
                            + " Recommended to pause calibration and dilute sample", "Pause", "Continue Anyway");

                    if (vialDlg == 0) {
                        redoPreCal = true;
                        continue bead_concentration;
                    }
                } else if (!appropriateConcentration) {
                    // Reached only when all five windows stayed below 10. The first low result
                    // gets one wording and every later one the stronger wording. The attempt
                    // counter rises either way, which also changes the checker's popup later.
                    int vialDlg;
                    if (mConcentrationPompUpAttempts == 0) {
                        vialDlg = HelperMethods.JFXTwoOptionSelect("Low Concentration", null, "Bead concentration is low. \n\n"
                                + " Recommended to pause calibration and mix the bead vial", "Pause", "Continue Anyway");
                        mConcentrationPompUpAttempts++;

                        if (vialDlg == 0) {
                            redoPreCal = true;
                            continue bead_concentration;
                        }
                    } else {
                        vialDlg = HelperMethods.JFXTwoOptionSelect("Low Concentration", null, "Bead concentration is still low and will result in extended calibration times. \n\n"
                                + " Recommended to load a new bead vial and contact support@device-vendor.example", "Pause", "Continue Anyway");
                        mConcentrationPompUpAttempts++;

                        if (vialDlg == 0) {
                            redoPreCal = true;
                            continue bead_concentration;
                        }
                    }
                }

                // The block repeats only through the labelled continue; reaching this line leaves
                // it.
                break;
            } while (true);

            // Cleared so the channel loop below starts both channels from scratch.
            mResultA = null;
            mResultC = null;

            // Controls whether channel A is considered in the next pass. A retry of C sets it
            // false so the next pass goes straight to C. It is set back to true once a pass
            // reaches the end of the C section.
            boolean startA = true;

            do {
                //We have failures, finish and report what how bad it is
                if (mRunStatusMapping.get3FailureEntries()) {
                    break;
                }

                // A runs in this pass only when startA is true and A has not finished. Once A is
                // FINISHED, passes skip to C until a cartridge move on C marks A as REDOChannel
                // again.
                if (startA && (mResultA == null || mResultA.mCalibrationStatus != CalibrationStatus.FINISHED)) {

                    if (mCalibrationProgressDialog != null) {
                        mCalibrationProgressDialog.setDlgTitle("Calibrating To A.");
                    }

                    // runCalibration always replaces the concentration executor before its sweep,
                    // so the executor exists here. Shutting it down right away interrupts the
                    // checker, so it cannot raise a popup while the dialogs for this result are
                    // shown.
                    mResultA = runCalibration(CalibrationChannel.A);
                    recentResult = mResultA;
                    if (!mConcetrationExecutor.isShutdown()) {
                        mConcetrationExecutor.shutdownNow();
                    }

                    // Must come before calibrationHelpNeeded, which branches on the count for this
                    // result's status being 1, 2 or 3. Without it, that method would see a stale
                    // or missing count.
                    mRunStatusMapping.incrementMapResultAtLocation(mResultA);

                    // Moves the cartridge for MOVE_DOWN_20um or MOVE_UP_20um results; other
                    // statuses change nothing here.
                    actionNeededFromCalibrationResult(mResultA);

                    // Sample flow stops while help dialogs are up and is set back to 24.0 once the
                    // run continues.
                    mHardwareController.setPumpRate(ICommandPumps.SAMPLE_PUMP_ADDRESS, 0.0f);

                    // Check to see if on warning dialog
                    boolean helpNeeded = calibrationHelpNeeded(mResultA);

                    // if paused
                    if (mCalibrationPause && !helpNeeded) {
                        // Pause is acted on only here, between channel runs, and not when help is
                        // needed, since that path leaves the loop.
                        mCalibrationPause = false;
                        HelperMethods.getInstance()
                                .JFXInformationDialogModal("Calibration Paused, Press OK to Resume Calibration.");
                    }

                    // stop if the user has to intervene
                    if (helpNeeded) {
                        userInterventionRequired = true;
                        break;
                    }

                    // calibrationHelpNeeded closes the progress dialog on entry, so it is brought
                    // back before the next run.
                    if (mCalibrationProgressDialog != null) {
                        mCalibrationProgressDialog.bringupCalibrationProgressDialog();
                    }

                    // Reset flow rate
                    mHardwareController.setPumpRate(ICommandPumps.SAMPLE_PUMP_ADDRESS, 24.0f);

                    // Signal, setup and overflow failures restart the pass. With startA true and A
                    // unfinished, the next pass reruns A.
                    if (mResultA.mCalibrationStatus == CalibrationStatus.HIGH_SIGNAL ||
                            mResultA.mCalibrationStatus == CalibrationStatus.LOW_SIGNAL ||
                            mResultA.mCalibrationStatus == CalibrationStatus.BAD_SETUP ||
                            mResultA.mCalibrationStatus == CalibrationStatus.CHANNEL_OVERFLOW) {
                        /// Restart from A, no nessesary operations
                        startA = true;
                        continue;
                    } else {
                        // Moves, redos and bead replacement also rerun A. A cartridge move
                        // invalidates a finished C, so C is marked REDOChannel and runs again
                        // after A. Any other status, including FINISHED, MOVE_DOWN_10um and
                        // MOVE_UP_10um, falls through to channel C in this pass.
                        if (mResultA.mCalibrationStatus == CalibrationStatus.MOVE_DOWN_20um ||
                                mResultA.mCalibrationStatus == CalibrationStatus.MOVE_UP_20um ||
                                mResultA.mCalibrationStatus == CalibrationStatus.REDOChannel ||
                                mResultA.mCalibrationStatus == CalibrationStatus.BEAD_VIAL_REPLACEMENT) {
                            if (mResultC != null && (mResultA.mCalibrationStatus == CalibrationStatus.MOVE_DOWN_20um ||
                                    mResultA.mCalibrationStatus == CalibrationStatus.MOVE_UP_20um)) {
                                mResultC.mCalibrationStatus = CalibrationStatus.REDOChannel;
                            }
                            continue;
                        }
                    }
                }

                // C runs whenever it has not finished, regardless of startA, so a pass that
                // started with A continues here.
                if (mResultC == null || mResultC.mCalibrationStatus != CalibrationStatus.FINISHED) {
                    if (mCalibrationProgressDialog != null) {
                        mCalibrationProgressDialog.setDlgTitle("Calibrating To C.");
                    }

                    mResultC = runCalibration(CalibrationChannel.C);
                    recentResult = mResultC;
                    if (!mConcetrationExecutor.isShutdown()) {
                        mConcetrationExecutor.shutdownNow();
                    }

                    mRunStatusMapping.incrementMapResultAtLocation(mResultC);

                    actionNeededFromCalibrationResult(mResultC);

                    mHardwareController.setPumpRate(ICommandPumps.SAMPLE_PUMP_ADDRESS, 0.0f);

                    // Check to see if on warning dialog
                    boolean helpNeeded = calibrationHelpNeeded(mResultC);
                    // if paused
                    if (mCalibrationPause && !helpNeeded) {
                        mCalibrationPause = false;
                        HelperMethods.getInstance()
                                .JFXInformationDialogModal("Calibration Paused, Press OK to Resume Calibration.");
                    }

                    if (helpNeeded) {
                        userInterventionRequired = true;
                        break;
                    }

                    if (mCalibrationProgressDialog != null) {
                        mCalibrationProgressDialog.bringupCalibrationProgressDialog();
                    }

                    // Reset flow rate
                    mHardwareController.setPumpRate(ICommandPumps.SAMPLE_PUMP_ADDRESS, 24.0f);

                    // Same retry set as for A, but startA is cleared so the next pass skips A and
                    // reruns C directly.
                    if (mResultC.mCalibrationStatus == CalibrationStatus.HIGH_SIGNAL ||
                            mResultC.mCalibrationStatus == CalibrationStatus.LOW_SIGNAL ||
                            mResultC.mCalibrationStatus == CalibrationStatus.BAD_SETUP ||
                            mResultC.mCalibrationStatus == CalibrationStatus.CHANNEL_OVERFLOW) {
                        startA = false;
                        continue;
                    } else {
                        if (mResultC.mCalibrationStatus == CalibrationStatus.MOVE_DOWN_20um ||
                                mResultC.mCalibrationStatus == CalibrationStatus.MOVE_UP_20um ||
                                mResultC.mCalibrationStatus == CalibrationStatus.REDOChannel ||
                                mResultC.mCalibrationStatus == CalibrationStatus.BEAD_VIAL_REPLACEMENT) {
                            // A move on C invalidates a finished A by marking it REDOChannel.
                            // Trace: C returns MOVE_UP_20um while A is finished, so A becomes
                            // REDOChannel and the next pass reruns C. When C finishes, startA is
                            // true again but A is not FINISHED, so the following pass reruns A.
                            if (mResultA != null && (mResultC.mCalibrationStatus == CalibrationStatus.MOVE_DOWN_20um ||
                                    mResultC.mCalibrationStatus == CalibrationStatus.MOVE_UP_20um)) {
                                mResultA.mCalibrationStatus = CalibrationStatus.REDOChannel;
                            }
                            startA = false;
                            continue;
                        }
                    }
                }

                // Reached when C finished or returned a status outside both retry sets; the next
                // pass may consider A again.
                startA = true;

                // Calibration succeeds only when both channels are FINISHED in the same pass.
                // Otherwise the loop repeats until that happens, the failure limit trips, help is
                // needed or the run is cancelled.
                if (mResultA.mCalibrationStatus == CalibrationStatus.FINISHED && mResultC.mCalibrationStatus == CalibrationStatus.FINISHED) {
                    break;
                }
            } while (true);
        } catch (RuntimeException | CalibrationCanceledException | InterruptedException ex) {
            // Catches cancellations, interruptions and runtime failures such as a missing
            // parameter type. Shutting down with false also closes the graphs, and the later
            // outcome branches see alreadyShutdown.
            alreadyShutdown = true;
            log.info("Calibration Shutdown Early");
            UtilityMethods.printStackTrace(ex);
            calibrationShutdown(false);
        }

        // Calibration cancelled/completed, set status to idle
        cartridgeTrackingInformationModel.stopBringupWatch();
        // Both watches stop on every exit path, and the web update that follows sends the final
        // tracking data.
        cartridgeTrackingInformationModel.stopCalibrationWatch();
        updateCartridgeWebApp();

        // A normal exit shuts down with true, which keeps the efficiency graphs open when they are
        // enabled.
        if (!alreadyShutdown) {
            calibrationShutdown(true);
        }


        // Outcome branches in priority order: the failure limit, then required help, then success
        // for a loop that ended normally, and last the cleanup after an early shutdown.
        if (mRunStatusMapping.get3FailureEntries()) {
            mCalibrationSuccessful = false;
            mRunStatusMapping.clearFailureMap();
            ChipAlignmentGUI.getController().deleteCalibratedCenterChannel();
            // isConsecutiveFailures also appends this status to the failure log file, so the next
            // calibration compares against it.
            final String failureCase = mRunStatusMapping.getFailureMessage(recentResult, isConsecutiveFailures(recentResult));
            log.error("Calibration Failed: " + failureCase);
            // Dialogs are shown on the FX thread. Internal builds add the failure text and elapsed
            // seconds; other builds show only the failure message.
            Platform.runLater(() -> {
                        nanoGui.getModel();
                        if (NanoGUIModel.isInternalVersion())
                            HelperMethods.JFXInformationDialog("Calibration Failed: " + failureCase + ", Time Taken: " + ((System.currentTimeMillis() - calibrationStartTime) / 1000) + "seconds");
                        else
                            HelperMethods.JFXInformationDialog(failureCase);
                    }
            );
        } else if (userInterventionRequired) {
            log.error("User Intervention is required during Calibration Workflow");
            mCalibrationSuccessful = false;
            Platform.runLater(() -> {
                nanoGui.getModel();
                if (NanoGUIModel.isInternalVersion())
                    HelperMethods.JFXInformationDialog("Calibration Requires Assistance, Time Taken: " + ((System.currentTimeMillis() - calibrationStartTime) / 1000) + "seconds");

                    // The internal-build check governs only the dialog above. The choice between
                    // clearing overhead status with or without the movement data runs in every
                    // build, on the FX thread.
                    if (mMovementWipeRequired) {
                        mRunStatusMapping.clearOverheadStatus();
                        ChipAlignmentGUI.getController().deleteCalibratedCenterChannel();
                    } else {
                        mRunStatusMapping.clearOverheadStatusNoMovementClear();
                    }
                }
            );
        } else if (!alreadyShutdown) {
            // Called only to append this result's status to the failure log; the return value is
            // not needed here.
            isConsecutiveFailures(recentResult);
            mCalibrationSuccessful = true;
            mCalibrationEverSuccessful = true;
            ChipAlignmentGUI.getController().setCalibratedCenterChannel();
            mRunStatusMapping.clearFailureMap();
            log.info("Calibration Successful, Sort Delay A:  " + mResultA.mCalculatedSortDelay + "  sort Delay C:  " + mResultC.mCalculatedSortDelay);
            CalibrationCrashRecoverData caliData = nanoGui.getCalibrationCrashRecoverData();
            caliData.save();
            // On the FX thread, after the success dialogs, detection settings are refreshed from
            // the current workflow status, sorter connection and selected FCS. The file pane
            // selection is then cleared and the cells settings are loaded.
            Platform.runLater(() -> {
                        log.debug("Post Calibration - Showing Dialog");
                        nanoGui.getModel();
                        if (NanoGUIModel.isInternalVersion()) {
                            HelperMethods.JFXInformationDialog("Calibration Successful, Time Taken: " + ((System.currentTimeMillis() - calibrationStartTime) / 1000) + "seconds");
                            HelperMethods.JFXInformationDialog("Detection settings changed to: Cells");
                        } else {
                            HelperMethods.JFXInformationDialog("Calibration Successful, Detection settings changed to: Cells");
                        }

                        // The sorter state is mapped onto the TCP client status enum because
                        // updateDetectionSettings takes that type.
                        TCPClient.Status sorterConnected = nanoGui.getHardwareConnectionController().isSorterConnected() ? TCPClient.Status.CONNECTED : TCPClient.Status.DISCONNECTED;
                        AdvancedSettingsController advancedSettingsController = AdvancedSettingsController.getInstance();
                        advancedSettingsController.updateDetectionSettings(NanoGUIModel.getWolfStatus(), sorterConnected, nanoGui.getFilePaneFX().getFilePane().getSelectedFCS());

                        mFilePaneFX.getFilePane().setnullSelected();
                        advancedSettingsController.loadCells();
                    }
            );
        } else {
            // Reached after an early shutdown caused by cancellation or an exception. Overhead
            // status and the calibrated center channel are cleared, and the chip map view returns
            // to the center channel.
            mCalibrationSuccessful = false;

            mRunStatusMapping.clearOverheadStatus();
            ChipAlignmentGUI.getController().deleteCalibratedCenterChannel();
            ChipAlignmentGUI.getController().chipMapViewMoveToCenterChannel();
        }
    }

    /**
     * Builds the body of the concentration checker that runs on mConcetrationExecutor. It loops
     * while the workflow status is not IDLE and stops when the executor has been shut down or the
     * 30-second sleep is interrupted, which shutdownNow causes. Each pass measures the event rate
     * the same way as run's precheck, records it in the tracking model and may post one popup.
     */
    private Runnable getConcentrationCheckingRunnable() {
        return () -> {
            try {
                while (NanoGUIModel.getWolfStatus() != WorkflowStatus.IDLE) {
                    // Checked at the top of every pass; a shutdown that lands during the sleep is
                    // seen through the interrupt instead.
                    if (mConcetrationExecutor.isShutdown()) {
                        return;
                    }

                    // With no calibration FCS both samples are 0, so the rate is 0 and counts as
                    // low.
                    final int currentNumFCSPoints = mCalibrationPlotFCS != null ?
                            mCalibrationPlotFCS.getTotalNumberOfEventsFromFCS() : 0;
                    Thread.sleep(30000);
                    final int newNumFCSPoints = mCalibrationPlotFCS != null ?
                            mCalibrationPlotFCS.getTotalNumberOfEventsFromFCS() : 0;

                    // Same formula as run's precheck: 300 events in 30 seconds give 300 / 30 * 2.5
                    // = 25.
                    final double eventsPeruL = ((newNumFCSPoints - currentNumFCSPoints) / 30.0) * 2.5;
                    log.info("Calibration Bead Concentration Calculated at Evts/uL: " + eventsPeruL);

                    final CartridgeTrackingInformationModel cartridgeTrackingInformationModel =
                            nanoGui.getModel().getCartridgeTrackingInformationModel();
                    cartridgeTrackingInformationModel.addCalibrationConcTimestamps(System.currentTimeMillis());
                    cartridgeTrackingInformationModel.addCalibrationConcentration(eventsPeruL);

                    boolean concentrationTooHigh = false;

                    // A popup is due when none has been shown in this channel run, none is up, and
                    // the rate is at most 10, or at least 200 for CELLS calibration. For other
                    // types, a rate of 200 or more never prompts.
                    if (!mConcentrationPromptAlreadyDisplayed && !mConcentrationPromptUp &&
                            (eventsPeruL <= 10 || (mCalibrationOptions.getCalibrationType().equals(CalibrationType.CELLS) && eventsPeruL >= 200))) {

                        if (mCalibrationOptions.getCalibrationType().equals(CalibrationType.CELLS) && eventsPeruL >= 200) {
                            concentrationTooHigh = true;
                        }

                        // Both flags are set on this thread before posting. The next sample, 30
                        // seconds later, therefore cannot post a second popup even if the FX
                        // thread has not shown the first one yet.
                        mConcentrationPromptAlreadyDisplayed = true;
                        mConcentrationPromptUp = true;

                        // The popup receives this thread and a code string that differs for the
                        // high case, a first low prompt and a repeated low prompt.
                        if (concentrationTooHigh) {
                            Platform.runLater(() -> {
                                mCalibrationPopupDialogFX = new CalibrationPopupDialogFX(this, "SH");
                                mCalibrationPopupDialogFX.showDialog();
                            });
                        } else {
                            Platform.runLater(() -> {
                                // The attempt count is read on the FX thread when the popup is
                                // built, so a count raised in the meantime already selects the
                                // repeated-prompt code.
                                if (mConcentrationPompUpAttempts == 0) {
                                    mCalibrationPopupDialogFX = new CalibrationPopupDialogFX(this, "BL");
                                } else {
                                    mCalibrationPopupDialogFX = new CalibrationPopupDialogFX(this, "BSL");
                                }
                                mCalibrationPopupDialogFX.showDialog();
                            });
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt status and lets the lambda end; this is the normal way
                // the checker stops after shutdownNow.
                Thread.currentThread().interrupt();
            }
        };
    }

    /**
     * Acts only on MOVE_DOWN_20um and MOVE_UP_20um; every other status passes through the switch
     * unchanged. Each move is a relative servo move with 20 or -20 as the second argument and 5000
     * as the last, followed by a progress message and a 500 ms pause. An interruption is logged
     * and not rethrown.
     */
    private void actionNeededFromCalibrationResult(CalibrationResult result) throws InterruptedException {
        switch(result.mCalibrationStatus) {
            case MOVE_DOWN_20um:
                try {
                    ChipAlignmentGUI.getController().moveServoRelative(0, 20, 0, 5000);
                    final String calibrationMessage = "Cartridge Moved 20um Down, Re-Calibrating";
                    setCalibrationMessage(calibrationMessage);
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    log.error("Moving down", ex);
                } finally {
                    // The finally block clears the moving, aligning and homing flags whether or
                    // not the move completed, so the chip alignment model does not stay marked as
                    // busy.
                    ChipAlignmentGUI.getController().getModel().setAllMoving(false);
                    ChipAlignmentGUI.getController().getModel().setIsAligning(false);
                    ChipAlignmentGUI.getController().getModel().setIsHoming(false);
                }

                // Runs after the finally block, so it also follows an interrupted move.
                ChipAlignmentGUI.getController().setCalibratedCenterChannel();
                break;
            case MOVE_UP_20um:
                try {
                    ChipAlignmentGUI.getController().moveServoRelative(0, -20, 0, 5000);
                    final String calibrationMessage = "Cartridge Moved 20um Up, Re-Calibrating";
                    setCalibrationMessage(calibrationMessage);
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    log.error("Moving up", ex);
                } finally {
                    ChipAlignmentGUI.getController().getModel().setAllMoving(false);
                    ChipAlignmentGUI.getController().getModel().setIsAligning(false);
                    ChipAlignmentGUI.getController().getModel().setIsHoming(false);
                }
                ChipAlignmentGUI.getController().setCalibratedCenterChannel();
                break;
        }
    }

    /**
     * Compares a result's status with the last status recorded in
     * files/temp/CalibrationFailures.txt, then appends the new status; returns true when the two
     * match. For a file ending in FINISHED and BAD_SETUP, a BAD_SETUP result returns true and adds
     * a third line. A null result or status returns false without touching the file, and any
     * IOException returns false.
     */
    private boolean isConsecutiveFailures(CalibrationResult res) {
        try {
            if (res == null || res.mCalibrationStatus == null) {
                return false;
            }

            boolean consecutiveFailures = false;
    
            // File.mkdir creates only the last directory level, so the files directory must
            // already exist. Otherwise createNewFile throws and the method returns false.
            File file = new File("files/temp/");
            if (!file.exists()) {
                file.mkdir();
            }

            file = new File("files/temp/CalibrationFailures.txt");
            if (!file.exists()) {
                file.createNewFile();
            }

            BufferedReader reader = new BufferedReader(new FileReader(file));

            String text;
            CalibrationStatus lastCartridgeResult = null;
            //All calibPlotStatuses are formatted to a new line
            while ((text = reader.readLine()) != null) {
                try {
                    // Only the last line decides, because every line overwrites the previous
                    // value. A last line that is not a status name leaves null, which counts as no
                    // match.
                    lastCartridgeResult = CalibrationStatus.valueOf(text);
                } catch (IllegalArgumentException ex) {
                    lastCartridgeResult = null;
                }
            }

            if (lastCartridgeResult == null) {
                consecutiveFailures = false;
            } else if (lastCartridgeResult.equals(res.mCalibrationStatus)) {
                consecutiveFailures = true;
            } else {
                consecutiveFailures = false;
            }

            reader.close();
    
            // Opened in append mode, so the file keeps the history and grows by one line per call.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(file, true), StandardCharsets.UTF_8));
    
            writer.write(res.mCalibrationStatus.toString() + "\n");
            writer.close();
            return consecutiveFailures;
        } catch (IOException ex) {
            log.error("Failed to search for consecutive calibration failure log file: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Decides after each channel run whether calibration must stop for the user, showing dialogs
     * and adjusting OSV settings along the way. It relies on run having already counted this
     * result in mRunStatusMapping, so the count for the current status is at least 1 and get does
     * not return null for it. Returning true makes run leave the channel loop with
     * userInterventionRequired set.
     */
    private boolean calibrationHelpNeeded(CalibrationResult result) {
        // Closed on entry; run brings it back with bringupCalibrationProgressDialog when the loop
        // continues.
        if (mCalibrationProgressDialog != null) {
            mCalibrationProgressDialog.shutdownCalibrationProgressDialog();
        }

        // Bead replacement only waits, on the FX thread, for the user to confirm the new vial. The
        // answer is not read, and false lets run rerun the channel.
        if (result.mCalibrationStatus == CalibrationStatus.BEAD_VIAL_REPLACEMENT) {
            PlatformImpl.runAndWait(() -> {
                HelperMethods.JFXTwoOptionSelectWithoutCancel("Vial inserted?", null,"Press Continue after loading new beads.", "Continue", "Cancel");
            });
            return false;
        }

        int numBadSetups = 0;
        int numRedos = 0;

        if (mRunStatusMapping.get(CalibrationStatus.BAD_SETUP) != null) {
            numBadSetups = mRunStatusMapping.get(CalibrationStatus.BAD_SETUP);
        }

        //Or includes redo 3 times.
        if (mRunStatusMapping.get(CalibrationStatus.REDOChannel) != null) {
            numRedos = mRunStatusMapping.get(CalibrationStatus.REDOChannel);
        }

        // Two bad setups weigh as much as one redo. With 3 BAD_SETUP and 1 REDOChannel, the total
        // is 3 / 2 + 1 = 2 under integer division.
        final int totalRedoBadSetups = (numBadSetups / 2) + numRedos;

        boolean userHelp = false;
        mMovementWipeRequired = false;

        // HIGH SIGNAL //
        if (result.mCalibrationStatus.equals(CalibrationStatus.HIGH_SIGNAL)) {

            // HIGH_SIGNAL escalates by count. The first time only asks the user to limit vibration
            // and light, the second also resets the OSV thresholds, and the third requests help.
            // Later counts leave userHelp false here.
            if (mRunStatusMapping.get(result.mCalibrationStatus) == 1) {

                PlatformImpl.runAndWait(() -> {
                    final String roomCalibrationMsg = "Unusually high signal. Limit nearby vibration and bright lights.  Make sure door is closed.  Press OK to continue.";
                    HelperMethods.JFXInformationDialog(roomCalibrationMsg);
                });

                final String calibrationMessage = "Re-Calibrating from High Signal";
                setCalibrationMessage(calibrationMessage);

                userHelp = false;

            } else if (mRunStatusMapping.get(result.mCalibrationStatus) == 2) {
                // A true result from changeOSVThresholdsToDefault selects the factory-defaults
                // wording and false the modified-defaults one. The message then lists the A, B and
                // C peak thresholds read back from settings.
                synchronized (mHardwareController) {
                    String message;// Change OSV thresholds
                    if (mHardwareController.changeOSVThresholdsToDefault(false)) {
                        message = "OSV Peak Thresholds have been changed to factory defaults. ";
                    } else {
                        message = "OSV Peak Thresholds have been changed to modified defaults. ";
                    }
                    this.setCalibrationMessage(message + "A="
                            + settings.getOsvThresholdModel()
                            .getOsvThresholdPeakA() + ", B="
                            + settings.getOsvThresholdModel()
                            .getOsvThresholdPeakB() + ", C="
                            + settings.getOsvThresholdModel()
                            .getOsvThresholdPeakC());
                }
                PlatformImpl.runAndWait(() -> {
                    final String roomCalibrationMsg = "Unusually high signal. Limit nearby vibration and bright lights.  Make sure door is closed.  OSV Threshold Adjusted.  Press OK to continue.";
                    HelperMethods.JFXInformationDialog(roomCalibrationMsg);
                });

                userHelp = false;

            } else if (mRunStatusMapping.get(result.mCalibrationStatus) == 3) {

                userHelp = true;
            }
        }

        // Low Signal //
        if (result.mCalibrationStatus.equals(CalibrationStatus.LOW_SIGNAL)) {

            // LOW_SIGNAL also escalates by count. The first time offers Ok or Inspect, the second
            // lowers the OSV peaks to 0.05 if tryUpdateOSVPeaks allows it, and the third requests
            // help.
            if (mRunStatusMapping.get(result.mCalibrationStatus) == 1) {

                final String opticalLinesMsg = "Low signal. Check that purge valve is completely closed, and inspect sorting junction. Press OK to continue, or Inspect to view sorting junction for clogs.";
                final int rtn = HelperMethods.JFXTwoOptionSelect("Continue or Inspect?", null, opticalLinesMsg, "Ok", "Inspect");
                // Option 0 is Ok and retries. Option 1 is Inspect: it requests help, turns on the
                // pogo LED and, if the chip alignment window was opened before, brings that window
                // forward at the sorting junction.
                if (rtn == 0) {
                    final String calibrationMessage = "Re-Calibrating from Low Signal";
                    setCalibrationMessage(calibrationMessage);
                    userHelp = false;
                } else if (rtn == 1) {
                    userHelp = true;

                    synchronized (mHardwareController) {
                        SettingsHousing housing = mHardwareController.getSettings();
                        housing.setPogoLEDEnabled(true);
                        mHardwareController.setNewSettings(housing);
                        this.nanoGui.setLEDStatus(true);
                    }

                    // Show the sorting junction in the chip alignment window
                    if (NanoGUI.getChipAlignmentGUI().openedBefore()) {
                        // The window is raised on the FX thread, and the controller is checked for
                        // null there before the chip map view moves.
                        Platform.runLater(() -> {
                            NanoGUI.getChipAlignmentGUI().stage.toFront();
                            if (ChipAlignmentGUI.getController() != null) {
                                ChipAlignmentGUI.getController().chipMapViewMoveToSortingJunction();
                            }
                        });
                    }
                }
            } else if (mRunStatusMapping.get(result.mCalibrationStatus) == 2) {
                synchronized (mHardwareController) {
                    if (mHardwareController.tryUpdateOSVPeaks(0.05f, false)) {
                        log.debug("Low signal. OSV peaks reset to 0.050 for the calibrationHelpNeeded() method");
                    } else {
                        log.debug("Low signal. However, the peaks have NOT been reset for the calibrationHelpNeeded() method.  Current OSV defaults have been modified from factory defaults");
                    }
                }
                final String calibrationMessage = "Low signal. OSV Thresholds Adjusted, Optimizing bead detection...";
                setCalibrationMessage(calibrationMessage);
                userHelp = false;
            } else if (mRunStatusMapping.get(result.mCalibrationStatus) == 3) {
                userHelp = true;
            }
        }

        // Bad Setup //

        if (totalRedoBadSetups >= 3) {
            // Three weighted bad setups or redos stop calibration whatever the current status is,
            // overriding a false decision from the signal checks above.
            return true;
        } else if (result.mCalibrationStatus.equals(CalibrationStatus.BAD_SETUP)
                || result.mCalibrationStatus.equals(CalibrationStatus.REDOChannel)) {
            // With a total of 2, the OSV peaks are lowered and the channel is retried without
            // asking. Trace with bad setups only: counts 1 to 3 give totals 0, 1 and 1 and show
            // the priming dialog, count 4 gives 2 and adjusts the peaks, and count 6 gives 3 and
            // requests help.
            if (totalRedoBadSetups >= 2) {
                synchronized (mHardwareController) {
                    if (mHardwareController.tryUpdateOSVPeaks(0.05f, false)) {
                        log.debug("Low signal w/ bad setup. OSV peaks reset to 0.050 for the calibrationHelpNeeded() method");
                    } else {
                        log.debug("Low signal w/ bad setup. However, the peaks have NOT been reset for the calibrationHelpNeeded() method.  Current OSV defaults have been modified from factory defaults");
                    }
                }
                userHelp = false;
            } else if (totalRedoBadSetups >= 0) {
                // Totals of 0 and 1 ask about priming. Ok returns false to retry. Scan raises the
                // chip alignment window, turns on the pogo LED, clears the motion flags, starts a
                // bubble scan on the FX thread and returns true; any other answer also returns
                // true.
                final String scanningMsg = "Possible incomplete priming. Press OK to continue, or Scan to inspect the cartridge for air pockets.";
                final int rtn = HelperMethods.JFXTwoOptionSelect("Continue or Scan?", null, scanningMsg, "Ok", "Scan");
                if (rtn == 0) {
                    final String calibrationMessage = "Re-Calibrating after possible Bubble Detection";
                    setCalibrationMessage(calibrationMessage);
                    return false;
                } else if (rtn == 1) {
                    Platform.runLater(() -> {
                        NanoGUI.getChipAlignmentGUI().stage.toFront();
                        if (ChipAlignmentGUI.getController() != null) {
                            synchronized (mHardwareController) {
                                SettingsHousing housing = mHardwareController.getSettings();
                                housing.setPogoLEDEnabled(true);
                                mHardwareController.setNewSettings(housing);
                                this.nanoGui.setLEDStatus(true);
                            }
                            ChipAlignmentGUI.getController().getModel().setAllMoving(false);
                            ChipAlignmentGUI.getController().getModel().setIsAligning(false);
                            ChipAlignmentGUI.getController().getModel().setIsHoming(false);
                            ChipAlignmentGUI.getController().autoAlignmentViewStartBubbleScan();
                        }
                    });

                    return true;
                }
                return true;
            }
        }
        // Reached for signal statuses, for bad setups that adjusted the peaks, and for statuses
        // none of the checks above handle, which return false.
        return userHelp;
    }

    /**
     * Calibrates one channel by sweeping the sort delay from the minimum to the maximum option in
     * fixed steps and measuring at each setting. Each step records trigger counts, impedance
     * counts directly and OSV counts through delayed helper threads. After the sweep, the deltas
     * become per-delay efficiencies, calculateSortDelay picks a status and delay, and overflow or
     * abnormal signal counts may override the status. The chosen delay is written to the hardware,
     * and results go to the tracking model and CSV files. Cancelling throws; a concentration
     * cancel returns BEAD_VIAL_REPLACEMENT early.
     */
    private CalibrationResult runCalibration(CalibrationChannel chan) throws CalibrationCanceledException, InterruptedException {
        log.info("Starting Calibration Channel: " + chan.toString());
        final long calibrationStartTime = System.currentTimeMillis();
        // One entry per tested delay: the difference of the trigger-count pair recorded when
        // detection started and stopped.
        final List<Integer> triggers = new ArrayList<>();

        // Efficiencies in percent per delay for A, B and C, from impedance and from OSV count
        // deltas. Only the calibrated channel's OSV list drives the delay choice.
        final List<Double> aImpEfficiency = new ArrayList<>();
        final List<Double> bImpEfficiency = new ArrayList<>();
        final List<Double> cImpEfficiency = new ArrayList<>();

        final List<Double> aOSVEfficiency = new ArrayList<>();
        final List<Double> bOSVEfficiency = new ArrayList<>();
        final List<Double> cOSVEfficiency = new ArrayList<>();

        // Trigger counts per delay, measured 125 ms after detection stops; they divide the
        // calibrated channel's impedance counts.
        final List<Integer> impedanceTriggers = new ArrayList<>();

        // One recording per delay, started before detection and completed after it; its index
        // equals runNumber.
        final List<MeasurementDeltaRecording> impedanceRecordings = new ArrayList<>();

        updateCartridgeWebApp();

        mCalibratingChannel = chan;

        final ArrayList<Integer> mSortDelays = new ArrayList<>();
        // triggerPairs gets two entries per delay, a start and a stop. The OSV lists are filled
        // from helper threads and are read only through sizeOf until the wait after the sweep
        // ends.
        final ArrayList<Integer> triggerPairs = new ArrayList<>();
        final ArrayList<MeasurementDeltaRecording> osvRecordingStartTimes = new ArrayList<>();
        final ArrayList<MeasurementDeltaRecording> osvRecordingEndTimes = new ArrayList<>();

        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel =
                nanoGui.getModel().getCartridgeTrackingInformationModel();

        // Counts of delays with abnormally high or low signal; three or more can turn the result
        // into HIGH_SIGNAL or LOW_SIGNAL.
        int impedanceHighCounts = 0;
        int impedanceLowCounts = 0;
        int mBestDelay = 0;

        // With graphs enabled, a fresh plot opens for this channel; its title needs
        // mCalibratingChannel, which is set above.
        if (chan == CalibrationChannel.A && mCustomerModuleSettings.getCalibrationGraphsEnabled()) {
            showCalibrationScreen(FIRST_CALIBRATION_PLOT, null);
            setPlotsBChannelShow();
        } else if (chan == CalibrationChannel.C && mCustomerModuleSettings.getCalibrationGraphsEnabled()) {
            showCalibrationScreen(SECOND_CALIBRATION_PLOT, null);
            setPlotsBChannelShow();
        }

        // The calibration gate goes to the firmware before the stopwatch starts and the counts are
        // reset.
        startFirmwareCalibration(chan);
        mCalibrationPlotFCS.getCollectionStats().startStopWatch(mHardwareController.getPumpController());

        nanoGui.resetCalibrationCounts();

        // Start the thread which checks the bead concentration.
        mConcetrationExecutor = Executors.newSingleThreadExecutor((Runnable runnable) -> new Thread(runnable, "Calibration Concentration Check Thread"));
        // Reset with each new executor, so the checker may prompt once in this run even if it
        // prompted in the previous one.
        mConcentrationPromptAlreadyDisplayed = false;
        mCalibrationCancelConcentration = false;
        mConcentrationPromptUp = false;
        // The checker's first sample ends 30 seconds from now, so a short sweep may finish before
        // it reports anything.
        mConcetrationExecutor.submit(this.getConcentrationCheckingRunnable());

        // runNumber indexes impedanceRecordings for the current step; currentTickMark drives the
        // progress dialog.
        int runNumber = 0;
        int currentTickMark = 0;

        // Tests every delay from getMinSortDelay up to and including getMaxSortDelay; min 100, max
        // 190 and step 10 give ten steps, 100 to 190. Each step sets the delay, enables detection,
        // waits for enough triggers, disables detection and waits again before the next step.
        for (int delay = mCalibrationOptions.getMinSortDelay(); delay <= mCalibrationOptions.getMaxSortDelay();
             delay += mCalibrationOptions.getStepDelay()) {
            // Recorded before the wait, so cancellation records include the delay being tested.
            mSortDelays.add(delay);
            // The burn-in monitor's original delay follows each tested value, and later the best
            // delay after the sweep.
            if (chan == CalibrationChannel.A) {
                synchronized (mHardwareController) {
                    SettingsHousing housing = mHardwareController.getSettings();
                    housing.setSortingDelayA(1.f * delay);
                    LaserBurnInMonitor.setOriginalSortingDelayA(1.f * delay);
                    housing.setRunDetectionEnabled(true);
                    mHardwareController.setNewSettings(housing);
                }
            } else if (chan == CalibrationChannel.C) {
                synchronized (mHardwareController) {
                    SettingsHousing housing = mHardwareController.getSettings();
                    housing.setSortingDelayC(1.f * delay);
                    LaserBurnInMonitor.setOriginalSortingDelayC(1.f * delay);
                    housing.setRunDetectionEnabled(true);
                    mHardwareController.setNewSettings(housing);
                }
            } else {
                log.error("Attempting to calibrate to unknown channel");
                // Fails only when assertions are enabled; otherwise the step continues without
                // changing any delay.
                assert false;
            }

            // Step timer: the trigger wait below gives up after 120 seconds even if the validation
            // limit is not reached, and the step is then measured with whatever triggers arrived.
            long currentTime = System.currentTimeMillis();
            long timeout = 120000; // 120sec Timeout at each

            // Get starting trigger count //
            final int impStart = (int) mHardwareController.getRunDataHousing().getTotalTriggerCount();
            // Records the start trigger count now and starts a helper thread that adds the start
            // OSV snapshot a few seconds later.
            this.triggeringStarted(runNumber, chan, triggerPairs, osvRecordingStartTimes);

            // Impedance Initial
            impedanceRecordings.add(new MeasurementDeltaRecording(
                    mHardwareController.getRunDataHousing().getAImpedanceCount(),
                    mHardwareController.getRunDataHousing().getBImpedanceCount(),
                    mHardwareController.getRunDataHousing().getCImpedanceCount()));
            // Check when the hardware is done triggering //
            // Loop while the number of triggers at this delay is less than the limit
            while (mHardwareController.getRunDataHousing().getTotalTriggerCount() - impStart < mCalibrationOptions.getmSortValidationLimit()) {
                // Wait to exceed limit //
                if (System.currentTimeMillis() - currentTime >= timeout) {
                    // A timeout is the only way out of the wait besides reaching the limit; the
                    // cancel checks below either throw or return.
                    break;
                }

                // A plain cancel takes priority over the concentration cancel when both flags are
                // set.
                if (mCalibrationCancel || mCalibrationCancelConcentration) {
                    // Read without the lock, only to copy the hold times into the tracking record.
                    SettingsHousing housing = mHardwareController.getSettings();
                    if (mCalibrationCancel) {
                        final long cancellationTime = System.currentTimeMillis();
                        cartridgeTrackingInformationModel.addSortDelays(mSortDelays.stream().mapToInt(Number::intValue)
                                .toArray());
                        cartridgeTrackingInformationModel.addCalibrationHeader("Calibration Cancelled,"
                                + Constants.fullDateFormat.format(new Timestamp(calibrationStartTime))
                                + "," + (cancellationTime - calibrationStartTime));
                        cartridgeTrackingInformationModel.addCalAEfficiencies(new double[0]);
                        cartridgeTrackingInformationModel.addCalBEfficiencies(new double[0]);
                        cartridgeTrackingInformationModel.addCalCEfficiencies(new double[0]);
                        cartridgeTrackingInformationModel.addAHoldTimes(housing.getPZTHoldTimeA());
                        cartridgeTrackingInformationModel.addCHoldTimes(housing.getPZTHoldTimeC());
                        cartridgeTrackingInformationModel.addCalibrationResult(new CalibrationResult(CalibrationStatus.ASSERTION, 5));
                        // The tracking record for a cancel carries an ASSERTION result; run's
                        // catch block then shuts everything down.
                        throw new CalibrationCanceledException("Exit Calibration");
                    } else if (mCalibrationCancelConcentration) {
                        // Detection is disabled before returning; the checker executor keeps
                        // running until run shuts it down after the return.
                        synchronized (mHardwareController) {
                            SettingsHousing detectionHousing = mHardwareController.getSettings();
                            detectionHousing.setRunDetectionEnabled(false);
                            mHardwareController.setNewSettings(detectionHousing);
                        }
                        final long cancellationTime = System.currentTimeMillis();
                        cartridgeTrackingInformationModel.addCalibrationHeader("Bead Vile Replacement,"
                                + Constants.fullDateFormat.format(new Timestamp(calibrationStartTime))
                                + "," + (cancellationTime - calibrationStartTime));
                        cartridgeTrackingInformationModel.addSortDelays(mSortDelays.stream().mapToInt(Number::intValue)
                                .toArray());
                        cartridgeTrackingInformationModel.addCalAEfficiencies(new double[0]);
                        cartridgeTrackingInformationModel.addCalBEfficiencies(new double[0]);
                        cartridgeTrackingInformationModel.addCalCEfficiencies(new double[0]);
                        cartridgeTrackingInformationModel.addAHoldTimes(housing.getPZTHoldTimeA());
                        cartridgeTrackingInformationModel.addCHoldTimes(housing.getPZTHoldTimeC());
                        cartridgeTrackingInformationModel.addCalibrationResult(new CalibrationResult(CalibrationStatus.BEAD_VIAL_REPLACEMENT, 5));
                        // Returns without setting a best delay for this channel or waiting for the
                        // OSV helpers.
                        return new CalibrationResult(CalibrationStatus.BEAD_VIAL_REPLACEMENT, 5);
                    }
                }
            }

            // Turn Sorting to Off //
            log.debug("Trigger count seen with " + delay + " delay: " + (mHardwareController.getRunDataHousing().getTotalTriggerCount() - impStart));

            // Stopping detection ends the step's triggering; the stop trigger count is taken right
            // after.
            synchronized (mHardwareController) {
                SettingsHousing housing = mHardwareController.getSettings();
                housing.setRunDetectionEnabled(false);
                mHardwareController.setNewSettings(housing);
            }

            // Records the stop trigger count and starts the helper thread for the end OSV
            // snapshot.
            this.triggeringStopped(runNumber, chan, triggerPairs, osvRecordingEndTimes);

            // impedanceTriggers and the final impedance counts are read 125 ms after detection
            // stops, so they can differ from the stop count in triggerPairs.
            Thread.sleep(125);
            // Impedance Final
            impedanceTriggers.add((int) mHardwareController.getRunDataHousing().getTotalTriggerCount() - impStart);
            impedanceRecordings.get(runNumber).setFinalOSVCounts(
                    mHardwareController.getRunDataHousing().getAImpedanceCount(),
                    mHardwareController.getRunDataHousing().getBImpedanceCount(),
                    mHardwareController.getRunDataHousing().getCImpedanceCount());
            // The rest of the configured settle time. getTimeAfterTriggers must be at least 125:
            // Thread.sleep throws IllegalArgumentException for a negative value, and run's catch
            // would treat that as a failure.
            Thread.sleep(mCalibrationOptions.getTimeAfterTriggers() - 125);

            runNumber++;
            currentTickMark++;
            // Copied into an effectively final local for the FX lambda.
            int progressValue = currentTickMark;

            if (mCalibrationProgressDialog != null) {
                Platform.runLater(() -> {
                    mCalibrationProgressDialog.setProgressValue(progressValue);
                });
            }
        }

        // Spins until both OSV lists hold 10 recordings or 20 seconds pass, giving the helper
        // threads time to finish their delayed snapshots.
        long timeout = 20000; // 20sec Timeout at each
        long currentTime = System.currentTimeMillis();
        while ((sizeOf(osvRecordingStartTimes) != 10 || sizeOf(osvRecordingEndTimes) != 10) && System.currentTimeMillis() - currentTime < timeout) {
        }

        //Loop through above and put these into this format.
        for (int i = 0; i < triggerPairs.size(); i += 2) {
            // An odd number of entries means a step without a stop count, which is reported as
            // ASSERTION. Example: pairs 500, 1500, 1600, 2610 give triggers 1000 and 1010.
            if (i + 1 >= triggerPairs.size()) {
                return new CalibrationResult(CalibrationStatus.ASSERTION, 5);
            }
            triggers.add(triggerPairs.get(i + 1) - triggerPairs.get(i));
        }

        log.debug("Trigger counts: " + triggers);

        // The sizes are compared only to decide on the dialog. Internal builds show the counts and
        // return BAD_SETUP; other builds go on with the lists as they are.
        if ((triggers.size() != osvRecordingStartTimes.size()) || (osvRecordingEndTimes.size() != triggers.size())) {
            nanoGui.getModel();
            if (NanoGUIModel.isInternalVersion()) {
                PlatformImpl.runAndWait(() ->
                        HelperMethods.JFXInformationDialog("Calibration Possibly Cancelled early, trigger pairs " +
                                "did not match OSV Pairs, or final OSV not received: (Trigger, OSV1, OSV2) "
                                + triggers.size() + " "
                                + osvRecordingStartTimes.size() + ","
                                + osvRecordingEndTimes.size()));
                return new CalibrationResult(CalibrationStatus.BAD_SETUP, 5);
            }
        }

        // Completes each start snapshot with the matching end snapshot's counts, so getACounts and
        // the other getters give the OSV counts between the two. Pairing by index relies on the
        // helper threads appending in step order.
        for (int i = 0; i < osvRecordingStartTimes.size(); i++) {
            osvRecordingStartTimes.get(i).setFinalOSVCounts(
                    osvRecordingEndTimes.get(i).mInitialA,
                    osvRecordingEndTimes.get(i).mInitialB,
                    osvRecordingEndTimes.get(i).mInitialC);
        }

        StringBuilder s = new StringBuilder();
        s.append("OSV values: ");
        for (MeasurementDeltaRecording r : osvRecordingStartTimes) {
            s.append("[");
            s.append(r.mInitialA + ".." + r.mFinalA + ", ");
            s.append(r.mInitialB + ".." + r.mFinalB + ", ");
            s.append(r.mInitialC + ".." + r.mFinalC);
            s.append("]");
        }

        log.debug(s.toString());

        final List<Double> efficiencies = new ArrayList<>();

        //Add efficiencies.
        for (int i = 0; i < osvRecordingStartTimes.size(); i++) {
            // OSV efficiency is counts over triggers, in percent: 850 A counts with 1000 triggers
            // give 85.0. The calibrated channel's entry is 0 for zero triggers. The other two
            // channels are computed only when the run data's A trigger count is non-zero, and are
            // 0 otherwise.
            if (mCalibratingChannel == CalibrationChannel.A) {
                aOSVEfficiency.add(triggers.get(i) == 0 ? 0 : ((double) osvRecordingStartTimes
                        .get(i).getACounts() / triggers.get(i)) * 100.0);
                if (mHardwareController.getRunDataHousing().getATriggerCount() != 0) {
                    cOSVEfficiency.add((((double) osvRecordingStartTimes
                            .get(i).getCCounts()) / triggers.get(i)) * 100.0);
                    bOSVEfficiency.add((((double) osvRecordingStartTimes
                            .get(i).getBCounts()) / triggers.get(i)) * 100.0);
                } else {
                    cOSVEfficiency.add(0.0);
                    bOSVEfficiency.add(0.0);
                }
            } else {
                // Mirror of the A case for channel C, gated on the run data's C trigger count.
                cOSVEfficiency.add(triggers.get(i) == 0 ? 0 : ((double) osvRecordingStartTimes.get(i).getCCounts() / triggers.get(i)) * 100.0);
                if (mHardwareController.getRunDataHousing().getCTriggerCount() != 0) {
                    aOSVEfficiency.add((((double)
                            osvRecordingStartTimes.get(i).getACounts()) / triggers.get(i)) * 100.0);
                    bOSVEfficiency.add((((double)
                            osvRecordingStartTimes.get(i).getBCounts()) / triggers.get(i)) * 100.0);
                } else {
                    aOSVEfficiency.add(0.0);
                    bOSVEfficiency.add(0.0);
                }
            }
        }

        s = new StringBuilder();
        s.append("Impedance values: ");
        for (MeasurementDeltaRecording r : impedanceRecordings) {
            s.append("[");
            s.append(r.mInitialA + ".." + r.mFinalA + ", ");
            s.append(r.mInitialB + ".." + r.mFinalB + ", ");
            s.append(r.mInitialC + ".." + r.mFinalC);
            s.append("]");
        }

        log.debug(s.toString());

        for (int i = 0; i < impedanceRecordings.size(); i++) {
            if (mCalibratingChannel == CalibrationChannel.A) {
                // The calibrated channel's impedance efficiency divides by impedanceTriggers,
                // taken 125 ms after detection stopped. The zero test and the other channels use
                // triggers.
                aImpEfficiency.add(triggers.get(i) == 0 ? 0
                        : ((double) impedanceRecordings.get(i).getACounts()
                        / impedanceTriggers.get(i)) * 100.0);
                if (mHardwareController.getRunDataHousing().getATriggerCount() != 0) {
                    cImpEfficiency.add((((double) impedanceRecordings
                            .get(i).getCCounts()) / triggers.get(i)) * 100.0);
                    bImpEfficiency.add((((double) impedanceRecordings
                            .get(i).getBCounts()) / triggers.get(i)) * 100.0);
                } else {
                    cImpEfficiency.add(0.0);
                    bImpEfficiency.add(0.0);
                }
            } else {
                cImpEfficiency.add(triggers.get(i) == 0 ? 0
                        : ((double) impedanceRecordings.get(i).getCCounts()
                        / impedanceTriggers.get(i)) * 100.0);
                if (mHardwareController.getRunDataHousing().getCTriggerCount() != 0) {
                    aImpEfficiency.add((((double) impedanceRecordings
                            .get(i).getACounts()) / triggers.get(i)) * 100.0);
                    bImpEfficiency.add((((double) impedanceRecordings
                            .get(i).getBCounts()) / triggers.get(i)) * 100.0);
                } else {
                    aImpEfficiency.add(0.0);
                    bImpEfficiency.add(0.0);
                }
            }
        }

        //Efficiencies added regardless of the impedance
        if (mCalibratingChannel == CalibrationChannel.A) {
            // Only the calibrated channel's OSV efficiencies decide the delay; impedance values
            // are only plotted and saved.
            efficiencies.addAll(aOSVEfficiency);
        } else {
            efficiencies.addAll(cOSVEfficiency);
        }

        // A and C entries of 120 percent or more are counted together, so two high points on A and
        // one on C already reach the HIGH_SIGNAL limit of three.
        for (int i = 0; i < aOSVEfficiency.size(); i++) {
            if (aOSVEfficiency.get(i) >= 120.0) impedanceHighCounts++;
        }
        for (int i = 0; i < cOSVEfficiency.size(); i++) {
            if (cOSVEfficiency.get(i) >= 120.0) impedanceHighCounts++;
        }
        for (int i = 0; i < triggers.size(); i++) {
            // As written, the test is triggers >= 1.5 × A + B + C. With A 400, B 50 and C 30, it
            // compares 1000 triggers with 680 and counts the delay as low.
            if (triggers.get(i) >= 1.5 * osvRecordingStartTimes.get(i).getACounts()
                    + osvRecordingStartTimes.get(i).getBCounts() + osvRecordingStartTimes
                    .get(i).getCCounts()) impedanceLowCounts++;
        }

        final boolean overflowFromOtherChannelDetected = calculateOverflowFromOtherChannelDetected(aOSVEfficiency, cOSVEfficiency);

        // Posts one FX task per delay. Each lambda reads index i of all six efficiency lists, so
        // each list must hold an entry per delay; the point is drawn into the plot slot for the
        // calibrated channel.
        for (int j = 0; j < mSortDelays.size(); j++) {
            int i = j;
            Platform.runLater(() -> {
                if (mCalibrationEfficiencyPlotArray[FIRST_CALIBRATION_PLOT] != null && mCalibratingChannel == CalibrationChannel.A) {
                    mCalibrationEfficiencyPlotArray[FIRST_CALIBRATION_PLOT].addNextStepPercentage(aImpEfficiency.get(i),
                            cImpEfficiency.get(i), bImpEfficiency.get(i), aOSVEfficiency.get(i), cOSVEfficiency.get(i),
                            bOSVEfficiency.get(i));
                } else if (mCalibrationEfficiencyPlotArray[SECOND_CALIBRATION_PLOT] != null && mCalibratingChannel == CalibrationChannel.C) {
                    mCalibrationEfficiencyPlotArray[SECOND_CALIBRATION_PLOT].addNextStepPercentage(aImpEfficiency.get(i),
                            cImpEfficiency.get(i), bImpEfficiency.get(i), aOSVEfficiency.get(i), cOSVEfficiency.get(i),
                            bOSVEfficiency.get(i));
                }
            });
        }

        // Queued after the per-delay tasks, so the plot is raised once all points are posted.
        Platform.runLater(() -> {
            if (mCalibrationEfficiencyPlotArray[FIRST_CALIBRATION_PLOT] != null && mCalibratingChannel == CalibrationChannel.A) {
                mCalibrationEfficiencyPlotArray[FIRST_CALIBRATION_PLOT].getDialog().requestFocus();
                mCalibrationEfficiencyPlotArray[FIRST_CALIBRATION_PLOT].getDialog().toFront();
            } else if (mCalibrationEfficiencyPlotArray[SECOND_CALIBRATION_PLOT] != null && mCalibratingChannel == CalibrationChannel.C) {
                mCalibrationEfficiencyPlotArray[SECOND_CALIBRATION_PLOT].getDialog().requestFocus();
                mCalibrationEfficiencyPlotArray[SECOND_CALIBRATION_PLOT].getDialog().toFront();
            }
        });

        // The delay is taken before any override below, so an overridden result still writes
        // calculateSortDelay's delay to the hardware. Every non-FINISHED result of
        // calculateSortDelay carries 5.
        CalibrationResult calibrationResult = calculateSortDelay(mSortDelays, efficiencies);
        mBestDelay = calibrationResult.mCalculatedSortDelay;


        // Precedence: channel overflow replaces any status, and a REDOChannel result is kept.
        // Otherwise, three or more low points give LOW_SIGNAL unless the result is FINISHED or a
        // move. Only when fewer than three points are low can three or more high points give
        // HIGH_SIGNAL, even over FINISHED.
        if (overflowFromOtherChannelDetected) {
            calibrationResult = new CalibrationResult(CalibrationStatus.CHANNEL_OVERFLOW, calibrationResult.mCalculatedSortDelay);
        } else if (calibrationResult.mCalibrationStatus != CalibrationStatus.REDOChannel) {
            if (impedanceLowCounts >= 3) {
                if (calibrationResult.mCalibrationStatus == CalibrationStatus.FINISHED
                        || calibrationResult.mCalibrationStatus == CalibrationStatus.MOVE_DOWN_10um
                        || calibrationResult.mCalibrationStatus == CalibrationStatus.MOVE_DOWN_20um
                        || calibrationResult.mCalibrationStatus == CalibrationStatus.MOVE_UP_10um
                        || calibrationResult.mCalibrationStatus == CalibrationStatus.MOVE_UP_20um){
                    //Ignore leniently
                    log.debug("Ignoring low impedance");
                } else {
                    //Inform how to handle this.
                    log.debug("Calibration result LOW_SIGNAL");
                    calibrationResult = new CalibrationResult(CalibrationStatus.LOW_SIGNAL, calibrationResult.mCalculatedSortDelay);
                }
            } else if (impedanceHighCounts >= 3) {
                log.debug("Calibration result HIGH_SIGNAL");
                calibrationResult = new CalibrationResult(CalibrationStatus.HIGH_SIGNAL, calibrationResult.mCalculatedSortDelay);
            }
        }

        // The chosen delay replaces the last tested one on the hardware and in the burn-in
        // monitor.
        if (mCalibratingChannel == CalibrationChannel.A) {
            synchronized (mHardwareController) {
                SettingsHousing housing = mHardwareController.getSettings();
                housing.setSortingDelayA(1.f * mBestDelay);
                LaserBurnInMonitor.setOriginalSortingDelayA(1.f * mBestDelay);
                mHardwareController.setNewSettings(housing);
            }
        } else if (mCalibratingChannel == CalibrationChannel.C) {
            synchronized (mHardwareController) {
                SettingsHousing housing = mHardwareController.getSettings();
                housing.setSortingDelayC(1.f * mBestDelay);
                LaserBurnInMonitor.setOriginalSortingDelayC(1.f * mBestDelay);
                mHardwareController.setNewSettings(housing);
            }
        }

        // Kept for calibrationShutdown, which stores both best delays.
        if (mCalibratingChannel == CalibrationChannel.A) {
            mBestADelay = mBestDelay;
        } else {
            mBestCDelay = mBestDelay;
        }

        // One tracking record per channel run: the delays, a header with start time and duration,
        // the three OSV efficiency lists, the hold times and the final result.
        cartridgeTrackingInformationModel.addSortDelays(mSortDelays.stream()
                .mapToInt(Number::intValue).toArray());
        final long endTime = System.currentTimeMillis();
        cartridgeTrackingInformationModel.addCalibrationHeader((mCalibratingChannel == CalibrationChannel.A ? "A Calibrating" : "C Calibrating")
                + "," + Constants.fullDateFormat.format(new Timestamp(calibrationStartTime))
                + "," + (endTime - calibrationStartTime));
        cartridgeTrackingInformationModel.addCalAEfficiencies(aOSVEfficiency.stream()
                .mapToDouble(Number::doubleValue).toArray());
        cartridgeTrackingInformationModel.addCalBEfficiencies(bOSVEfficiency.stream()
                .mapToDouble(Number::doubleValue).toArray());
        cartridgeTrackingInformationModel.addCalCEfficiencies(cOSVEfficiency.stream()
                .mapToDouble(Number::doubleValue).toArray());

        final SettingsHousing housing = mHardwareController.getSettings();
        cartridgeTrackingInformationModel.addAHoldTimes(housing.getPZTHoldTimeA());
        cartridgeTrackingInformationModel.addCHoldTimes(housing.getPZTHoldTimeC());
        cartridgeTrackingInformationModel.addCalibrationResult(calibrationResult);

        // The CSV gets the same lists; saveCalibrationInformation may replace B lists of the wrong
        // length with zeros.
        saveCalibrationInformation(mSortDelays, triggers,
                aOSVEfficiency, aImpEfficiency,
                cOSVEfficiency, cImpEfficiency,
                bOSVEfficiency, bImpEfficiency,
                osvRecordingStartTimes);

        // Appends a statistics line for the calibration FCS and sends the same data to the web
        // service.
        saveCalibrationData(mCalibrationPlotFCS);

        return calibrationResult;
    }

    /**
     * Measures what share of the total A plus C OSV efficiency belongs to the channel not being
     * calibrated, and reports overflow at 5 percent or more. Calibrating A with A values 90, 92,
     * 88 and C values 3, 4, 5 gives 12 / 282, about 0.043, so no overflow. The C list must be at
     * least as long as the A list. Empty lists give 0 / 0, which is NaN, so the comparison is
     * false.
     */
    private boolean calculateOverflowFromOtherChannelDetected(List<Double> aOSVEfficiency, List<Double> cOSVEfficiency) {
        double totalSpilloverPoints = 0.0;
        double totalPoints = 0.0;

        for (int i = 0; i < aOSVEfficiency.size(); i++) {
            totalPoints += aOSVEfficiency.get(i) + cOSVEfficiency.get(i);

            // Spillover is the efficiency of the channel not being calibrated.
            totalSpilloverPoints += (mCalibratingChannel == CalibrationChannel.A) ? cOSVEfficiency.get(i) : aOSVEfficiency.get(i);
        }

        if ((totalSpilloverPoints / totalPoints) >= 0.05) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new cartridge tracking request from the current model each time and executes it. It
     * is called at the start of each channel run and once after calibration ends.
     */
    private void updateCartridgeWebApp() {
        final WebInterface r = new WebRequestCartridgeTrackingInfo(NanoGUI.mWolfConfig,
                nanoGui.getModel().getCartridgeTrackingInformationModel(),
                mHardwareController, false);
        r.execute();
    }

    /**
     * Writes the results of one channel calibration to a CSV file under files/Calibration.
     *
     * @param delays         List<Integer> of tested sort delays
     * @param triggers       List<Integer> of trigger counts per sort delay
     * @param aOSV           List<Double> of A OSV efficiencies
     * @param aImp           List<Double> of A impedance efficiencies
     * @param cOSV           List<Double> of C OSV efficiencies
     * @param cImp           List<Double> of C impedance efficiencies
     * @param bOSVEffic      List<Double> of B OSV efficiencies
     * @param bImpEffic      List<Double> of B impedance efficiencies
     * @param readings       OSV count recordings of A,B,C per sort delay
     */

    private void saveCalibrationInformation(List<Integer> delays, List<Integer> triggers, List<Double> aOSV, List<Double> aImp, List<Double> cOSV, List<Double> cImp, List<Double> bOSVEffic, List<Double> bImpEffic, ArrayList<MeasurementDeltaRecording> readings) {
        // Files go into a month-day folder under files/Calibration and are named by the time to
        // the second. mkdir creates one level only, and a second save within the same second
        // overwrites the earlier file, because PrintWriter(File) truncates.
        final Date date = new Date();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        final SimpleDateFormat subFolder = new SimpleDateFormat("MM-dd");

        //Create File
        File file = new File("files/Calibration");
        if (!file.exists()) file.mkdir();
        File subFolderCheck = new File("files/Calibration/" + subFolder.format(date));
        if (!subFolderCheck.exists()) subFolderCheck.mkdir();
        file = new File("files/Calibration/" + subFolder.format(date)
                + "/" + dateFormat.format(date) + ".CSV");

        PrintWriter stream = null;

        // If the file cannot be opened, an error dialog is shown on the FX thread and the CSV is
        // skipped; the calibration itself is not affected.
        try {
            stream = new PrintWriter(file);
        } catch (FileNotFoundException e) {
            UtilityMethods.printStackTrace(e);
            PlatformImpl.runAndWait(() -> HelperMethods.JFXInformationDialog("Failed To Create Automated OSV File."));
            return;
        }

        // The B lists are padded in place with zeros when their length differs from the number of
        // delays, so every row can read index i. triggers and readings must already hold one entry
        // per delay.
        if (delays.size() != bImpEffic.size()) { //B passes efficiency and B impedance are added at same time
            bImpEffic.clear();
            bOSVEffic.clear();
            for (int i = 0; i < delays.size(); i++) {
                bImpEffic.add(0.0);
                bOSVEffic.add(0.0);
            }
        }

        // One header row, then one row per delay; each row ends with the cartridge ID from the
        // tracking model.
        stream.println("Sort Delay, " +
                "Triggers, " +
                "A OSV, A Imp, A OSV Efficiency, A Imp Efficiency, " +
                "C OSV, C Imp, C OSV Efficiency, C Imp Efficiency, " +
                "B OSV Efficiency, B Imp Efficiency, B OSV Counts, " +
                "Cartridge ID");
        for (int i = 0; i < delays.size(); i++) {
            stream.write(delays.get(i) + ", "
                    + triggers.get(i) + ", "
                    + readings.get(i).getACounts() + ", " + aImp.get(i) + ", " + aOSV.get(i) + ", " + aImp.get(i) + ", "
                    + readings.get(i).getCCounts() + ", " + cImp.get(i) + ", " + cOSV.get(i) + ", " + cImp.get(i) + ", "
                    + bOSVEffic.get(i) + ", " + bImpEffic.get(i) + ", "
                    + readings.get(i).getBCounts() + ", "
                    + nanoGui.getModel().getCartridgeTrackingInformationModel()
                    .getCartridgeID());
            stream.write("\n");

        }

        stream.close();

    }

    /**
     * Ends the calibration: closes the dialogs, removes the calibration FCS,
     * stops the pumps and the laser and sets the workflow status to idle.
     * The efficiency graphs stay open only if they are enabled and
     * successfulCalibrate is true.
     */
    public void calibrationShutdown(boolean successfulCalibrate) {

        // Ends a calibration from any state; fields that may not exist yet after partial setup are
        // checked for null. run calls it with false from its catch block and with true after a
        // normal end; false also closes the efficiency graphs. The final hardware steps stop the
        // sample pump, turn the laser off, restore the sorting interval, resend the firmware gates
        // and disable detection before the workflow status becomes IDLE.
        if (mCalibrationPopupDialogFX != null) {
            mCalibrationPopupDialogFX.closeDialog();
        }

        nanoGui.getModel().getCartridgeTrackingInformationModel()
                .stopCalibrationWatch();

        // shutdownNow interrupts the checker's sleep, and the IDLE status set below also ends its
        // loop.
        if (mConcetrationExecutor != null && !mConcetrationExecutor.isShutdown()) {
            mConcetrationExecutor.shutdownNow();  // Send Cancel Request via thread Interrupt.
        }

        // Clearing the cancel flag lets the next calibration start without a pending cancel. With
        // the channel set to NONE, closing a leftover plot no longer asks to cancel.
        mCalibrationCancel = false;
        mCalibratingChannel = CalibrationChannel.NONE;

        // Posted before the block below, so it runs first on the FX thread. It removes the FCS
        // from the file pane and nulls the field only when that FCS is the collecting one; in that
        // case the null checks below skip their own removal.
        if (mCalibrationPlotFCS != null) {
            Platform.runLater(() -> {
                mFilePaneFX.getFilePane().removeFCS(mCalibrationPlotFCS);

                if (mCalibrationPlotFCS.hasSameFCS(NanoGUI.getCollectingFCS())) {
                    NanoGUI.setCollectingFCS(NullFCSFacade.NULL_INSTANCE);
                    mCalibrationPlotFCS = null;
                }
            });
        }


        // Runs on the FX thread. It stops the update timeline and re-enables the Calibrate button.
        // With graphs disabled it closes the progress dialog and drops the FCS; with graphs
        // enabled it removes both plots and the FCS only after a failure. It then flags the
        // filters for update and reports completion.
        Platform.runLater(() -> {

            /* Stop the update timeline */
            mNanoGUIUpdateTimeline.stop();

            /* Re-enable calibration button and set text to Calibrate */
            nanoGui.mCalibrateSortDelayBtnFX.setText("Calibrate");
            nanoGui.mCalibrateSortDelayBtnFX.setDisable(false);

            /* Close the progress dialog or the graphs and remove the calibration FCS */
            if (!mCustomerModuleSettings.getCalibrationGraphsEnabled()) {
                if (mCalibrationProgressDialog != null) {
                    mCalibrationProgressDialog.shutdownCalibrationProgressDialog();
                }
                if (mCalibrationPlotFCS != null) {
                    mFilePaneFX.getFilePane().removeFCS(mCalibrationPlotFCS);
                    NanoGUI.setCollectingFCS(NullFCSFacade.NULL_INSTANCE);
                    mCalibrationPlotFCS = null;
                }
            } else if (!successfulCalibrate) {
                if (mCalibrationPlotFCS != null) {
                    mFilePaneFX.getFilePane().removeFCS(mCalibrationPlotFCS);
                    NanoGUI.setCollectingFCS(NullFCSFacade.NULL_INSTANCE);
                    mCalibrationPlotFCS = null;
                }
                removeEfficiencyPlot(FIRST_CALIBRATION_PLOT);
                removeEfficiencyPlot(SECOND_CALIBRATION_PLOT);
            }
            MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

            nanoGui.calibrationComplete();
        });

        // Sample flow stops while the sheath keeps its analysis rate.
        mHardwareController.setPumpRates(0, sheathFlowRate);
        mHardwareController.setLaserOperation(false);



        // The gates are resent and detection disabled under the controller lock, together with the
        // sort interval change.
        synchronized (mHardwareController) {
            final SettingsHousing housing = mHardwareController.getSettings();
            housing.setMinSortInterval(Constants.WOLF_MIN_SORT_INTERVAL_SORTING);
            nanoGui.sendFirmwareGates();
            housing.setRunDetectionEnabled(false);
            mHardwareController.setNewSettings(housing);
        }

        // Setting IDLE also ends the concentration checker's loop if it is still running.
        NanoGUI.setNewWolfStatus(WorkflowStatus.IDLE);
        log.info("Calibration Shutdown");

        // Stores the best delays from the latest run of each channel, 0 for a channel not run,
        // together with the current offsets.
        TempFileStorageSystem.saveTempInfo(
                mBestADelay, mBestCDelay, mHardwareController.getSettings().getRIOOffsets());

    }


    /**
     * Creates the efficiency plot dialog and shows it with a close handler
     * which cancels the calibration after confirmation.
     *
     * @param index index of the calibration plot. 0 for the 1st plot, 1 for the 2nd.
     */
    public void showCalibrationScreen(int index, Stage mainStage) {

        // runAndWait blocks the calibration thread until the plot exists, so the plot is in place
        // before any points are posted. The plot spans the configured delay range and step, and
        // its close handler decides whether closing cancels the calibration. runCalibration passes
        // null for mainStage.
        PlatformImpl.runAndWait(() -> {

            removeEfficiencyPlot(index);
            // The title follows mCalibratingChannel, so the channel must be set before this call.
            final String title = mCalibratingChannel == CalibrationChannel.A ?
                    "Calibrating A" : "Calibrating C";

            nanoGui.getModel();
            mCalibrationEfficiencyPlotArray[index] = new CalibrationPercentIndicatorFX(title,
                    mCalibrationOptions.getMinSortDelay(),
                    mCalibrationOptions.getMaxSortDelay(),
                    mCalibrationOptions.getStepDelay(),
                    NanoGUIModel.isInternalVersion(), this);

            mCalibrationEfficiencyPlotArray[index].getDialog().setOnCloseRequest(
                    new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {
                            // While a channel is being calibrated, closing asks for confirmation.
                            // After shutdown resets the channel to NONE, the plot simply closes
                            // and frees its slot.
                            if (mCalibratingChannel != CalibrationChannel.NONE) {
                                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                alert.setTitle("Cancelling?");
                                alert.setHeaderText(null);
                                alert.setContentText("This operation will cancel calibration.");
                                alert.setGraphic(new ImageView(new Image("images/microWolf.png")));
                                final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                stage.getIcons().add(new Image("images/microWolf.png"));

                                final Optional result = alert.showAndWait();

                                if (mainStage != null) mainStage.toFront();

                                // OK stops detection, raises the cancel flag for the sweep loop
                                // and removes the plot. Any other answer consumes the event, so
                                // the window stays open and calibration continues.
                                if (result.get() == ButtonType.OK) {
                                    synchronized (mHardwareController) {
                                        final SettingsHousing housing = mHardwareController.getSettings();
                                        housing.setRunDetectionEnabled(false);
                                        mHardwareController.setNewSettings(housing);
                                    }

                                    mCalibrationCancel = true;
                                    removeEfficiencyPlot(index);
                                } else {
                                    mCalibrationCancel = false;
                                    event.consume();
                                }
                            } else {
                                removeEfficiencyPlot(index);
                            }
                        }
                    });
            // Applies the B-channel visibility option before showing the plot.
            mCalibrationEfficiencyPlotArray[index].shouldHideBChannel(mCalibrationOptions.getHideBChannel());
            mCalibrationEfficiencyPlotArray[index].showDialog();
        });
    }

    private void removeEfficiencyPlot(int index) {

        // Closes and clears a slot; an empty slot is skipped, so repeated calls do nothing.
        if (mCalibrationEfficiencyPlotArray[index] != null) {
            mCalibrationEfficiencyPlotArray[index].closeDialog();
            mCalibrationEfficiencyPlotArray[index] = null;
        }
    }

    public void setPlotsBChannelShow() {
        // Reapplies the hide-B option to whichever plots are open.
        if (mCalibrationEfficiencyPlotArray[FIRST_CALIBRATION_PLOT] != null) {
            mCalibrationEfficiencyPlotArray[FIRST_CALIBRATION_PLOT]
                    .shouldHideBChannel(mCalibrationOptions.getHideBChannel());
        }

        if (mCalibrationEfficiencyPlotArray[SECOND_CALIBRATION_PLOT] != null) {
            mCalibrationEfficiencyPlotArray[SECOND_CALIBRATION_PLOT]
                    .shouldHideBChannel(mCalibrationOptions.getHideBChannel());
        }
    }

    /**
     * Stores the calibration data in a CSV.
     */
    private void saveCalibrationData(IFCSFacade calibrationPlotFCS) {
        // Checked before the file is opened, because opening in append mode creates it; the header
        // is written only for a new file.
        final boolean fileAlreadyExists = new File("files/CalibrationData.CSV").isFile();
        try {
            CalibrationStatisticsBase calc = null;

            // The statistics class follows the configuration: Gen2 with a non-zero second laser,
            // Gen2 with a single laser, or Gen1 otherwise.
            if (NanoGUI.mWolfConfig.isGen2Config() && NanoGUI.mWolfConfig.getSecondLaser() != 0) {
                calc = new CalibrationStatisticsGen2MultiLaser(calibrationPlotFCS,
                        NanoGUI.mWolfConfig.getLastKnownIP(),
                        mHardwareController.getRecentFirmwareVersion());
            } else if (NanoGUI.mWolfConfig.isGen2Config()) {
                calc = new CalibrationStatisticsGen2SingleLaser(calibrationPlotFCS,
                        NanoGUI.mWolfConfig.getLastKnownIP(),
                        mHardwareController.getRecentFirmwareVersion());
            } else {
                calc = new CalibrationStatisticsGen1(calibrationPlotFCS,
                        NanoGUI.mWolfConfig.getLastKnownIP(),
                        mHardwareController.getRecentFirmwareVersion());
            }

            final PrintWriter writer = new PrintWriter(new FileOutputStream(new File("files/CalibrationData.CSV"), true));
            if (!fileAlreadyExists) {
                writer.println(calc.getHeader());
            }
            writer.println(calc.toString());

            //Also send via web.
            final WebInterface r = new WebRequestCalibrationDataSend(NanoGUI.mWolfConfig.getSerialNumber(), calc.toMap());
            // The same statistics are sent as a map with the serial number. A runtime failure here
            // or while building the statistics is logged and skips the rest.
            r.execute();

            writer.close();
        } catch (RuntimeException | FileNotFoundException e) {
            log.error("Failed to save Calibration Data");
            log.error(e.toString());
        }
    }

    /**
     * Sends the calibration gate for the given channel to the firmware.
     */
    public void startFirmwareCalibration(CalibrationChannel side) {
        // Builds a rectangular gate on a parameter type of the calibration FCS laser combination
        // and sends it to the firmware for the requested side, enabling detection first.
        int channel = 0;
        // By default the gate covers 0 to 2^24 on parameter channel 0. CELLS calibration switches
        // to parameter channel 3 and raises the lower bound to the trigger threshold, so a
        // threshold of 5000 gives a square from 5000 to 16777216.
        int mMinCalibrationBound = 0, mMaxCalibrationBound = (int) Math.pow(2, 24);

        if (mCalibrationOptions.getCalibrationType().equals(CalibrationType.CELLS)) {
            channel = 3;
            mMinCalibrationBound = mCalibrationOptions.getCalibrationTriggerThreshold();
        }

        // Optional.get below throws NoSuchElementException when no parameter type matches; run's
        // catch turns that into an early shutdown.
        final Optional<ParameterType> parameterType = TemplateParameterTypesUtility
                .getParameterType(mCalibrationPlotFCS.getLaserCombo(), channel);

        NanoGate calibrationGate = new NanoGate(parameterType.get(), mMinCalibrationBound, 0.0, "Everything", null);

        log.debug("Setting calibration gate: " + mMinCalibrationBound + " - " + mMaxCalibrationBound);

        // Five points trace the square corner by corner and close it back on the first point.
        calibrationGate.addPoint(mMinCalibrationBound, mMinCalibrationBound);
        calibrationGate.addPoint(mMaxCalibrationBound, mMinCalibrationBound);
        calibrationGate.addPoint(mMaxCalibrationBound, mMaxCalibrationBound);
        calibrationGate.addPoint(mMinCalibrationBound, mMaxCalibrationBound);
        calibrationGate.addPoint(mMinCalibrationBound, mMinCalibrationBound);
        calibrationGate.update1DMax(mMaxCalibrationBound);
        calibrationGate.updateLastPoint(mMinCalibrationBound, mMinCalibrationBound);


        final List<NanoGate> calibrationGates = new ArrayList<>();
        calibrationGates.add(calibrationGate);
        synchronized (mHardwareController) {
            // For A the gate goes in the second list of sendSortingGates and for C in the first,
            // with the other list empty. Any other side sends no gate and fails only when
            // assertions are enabled.
            if (side == CalibrationChannel.A) {
                mHardwareController.getSettings().setRunDetectionEnabled(true);
                mHardwareController.setNewSettings(mHardwareController.getSettings());
                mHardwareController.sendSortingGates(new ArrayList<>(), calibrationGates);
            } else if (side == CalibrationChannel.C) {
                mHardwareController.getSettings().setRunDetectionEnabled(true);
                mHardwareController.setNewSettings(mHardwareController.getSettings());
                mHardwareController.sendSortingGates(calibrationGates, new ArrayList<>());
            } else {
                log.error("Failed to find calibration criteria, no gate sent");
                assert false : "Sent Incorrect Cartridge Channel for Calibration: " + side.toString();
            }
        }
    }

    private void setCalibrationMessage(String msg) {
        // Does nothing when graphs are enabled, since the progress dialog then never exists.
        if (mCalibrationProgressDialog != null) {
            mCalibrationProgressDialog.setLastLabelMessage(msg);
        }
    }

    /**
     * Calculates which sort delay to save
     *
     * @param sortDelays   list of sort delays
     * @param efficiencies list of efficiencies, from A/B or C/B calculated
     * @return Calculated best sort delay from the graph to be returned.
     */
    public CalibrationResult calculateSortDelay(List<Integer> sortDelays, List<Double> efficiencies) {
        // Picks the sort delay from the calibrated channel's efficiencies, which must run parallel
        // to sortDelays. It averages them in threes, finds the longest run at or above the passing
        // threshold and checks whether the lowest or highest delays fall below it. Neither edge or
        // both edges give FINISHED at the middle of the run, and one edge of at most three slope
        // points gives FINISHED as well. Other shapes return MOVE_UP_20um or MOVE_DOWN_20um;
        // failing those, a 70 percent run decides between REDOChannel and BAD_SETUP.
        log.debug("Efficiencies: " + efficiencies);
        final int consecutivePoints = 3;
        final ArrayList<Double> averages = new ArrayList<>();
        final ArrayList<Boolean> posSlope = new ArrayList<>(); //for if the slope is positive or not
        // The averages run from the highest delays down: index 0 averages the last three
        // efficiencies and the last index the first three. Averaging needs more than three
        // efficiencies, and n efficiencies give n - 2 averages, so ten give eight.
        for (int i = efficiencies.size() - 1; i >= consecutivePoints - 1 && efficiencies.size() > 3; i--) {
            averages.add((efficiencies.get(i) + efficiencies.get(i - 1) + efficiencies.get(i - 2)) / 3.0);
        }
        log.debug("Averages: " + averages);

        // Fewer than three averages means fewer than five efficiencies.
        if (averages.size() < 3) {
            log.info("AUTO-CALIBRATION: Failure, user exitted early because there was not enough average points calculated, requires 3 running averages or 5 or more points.");
            return new CalibrationResult(CalibrationStatus.BAD_SETUP, 5);
        }

        // Because the averages run backwards, true means the average at the lower delay is at
        // least the one at the next higher delay, so efficiency does not rise with delay at that
        // step.
        for (int i = 1; i < averages.size(); i++) {
            if (averages.get(i) - averages.get(i - 1) < 0) {
                posSlope.add(false);
            } else {
                posSlope.add(true);
            }
        }
        log.debug("posSlope: " + posSlope);

        boolean leftEdge = false, rightEdge = false;
        int numPointsLeftEdge = 0, numPointsRightEdge = 0;

        // numPointsLeftEdge is the index of the first false slope, or the last index when every
        // slope is true. For slopes true, true, false, true it is 2.
        for (int i = 0; i < posSlope.size(); i++) {
            if (posSlope.get(i).equals(false)) {
                numPointsLeftEdge = i;
                break;
            }
            if (i == posSlope.size() - 1) {
                numPointsLeftEdge = i;
            }
        }

        // numPointsRightEdge counts the slopes after the last true one, scanning down to index 1.
        // For true, true, false, false it is 2. It is 0 when the last slope is true or no true
        // slope exists above index 0.
        for (int i = posSlope.size() - 1, x = 0; i > 0; i--, x++) {
            if (posSlope.get(i).equals(true)) {
                numPointsRightEdge = x;
                break;
            }
        }

        double middleOfFlatLine = -1.0;
        int longestFlatLine = 0;
        int lineStart = 0;
        int lineEnd = 0;

        /*
         * Finds the longest run of consecutive efficiencies at or above the
         * passing threshold. The midpoint of that run is chosen.
         */

        for (int j = 0; j < efficiencies.size(); j++) {

            // A run broken by a failing point gets a length equal to its number of passing points.
            // A run reaching the last index counts one less than its points. Either way lineEnd
            // is the run's last passing index. A lone passing point at the last index gives no
            // run. For example, threshold 80 and efficiencies [50, 85, 90, 88, 60] give length 3,
            // lineStart 1 and lineEnd 3.
            if (efficiencies.get(j) < mCalibrationOptions.getCalibrationPassingThreshold()) continue;

            for (int i = j + 1; i < efficiencies.size(); i++) {
                if (efficiencies.get(i) < mCalibrationOptions.getCalibrationPassingThreshold()) {
                    if (longestFlatLine < i - j) {
                        longestFlatLine = i - j;
                        lineStart = j;
                        lineEnd = i - 1;
                    }
                    break;
                } else if ((efficiencies.size() - 1) == i) {
                    if (longestFlatLine < i - j) {
                        longestFlatLine = i - j;
                        lineStart = j;
                        lineEnd = i;
                    }
                }
            }
        }

        // The midpoint may fall between two indices: a run from 1 to 3 gives 2.0, and a run from 1
        // to 4 gives 2.5.
        middleOfFlatLine = (lineEnd + lineStart) / 2.0;
        if (longestFlatLine >= consecutivePoints) {
            // leftEdge is set when the first three efficiencies average below the passing
            // threshold, rightEdge when the last three do.
            if (averages.get(averages.size() - 1) < mCalibrationOptions.getCalibrationPassingThreshold()) {
                leftEdge = true;
            }
            if (averages.get(0) < mCalibrationOptions.getCalibrationPassingThreshold()) {
                rightEdge = true;
            }

            // Neither edge or both edges: the delay is the integer mean of the delays around the
            // midpoint. With delays 100 to 190 in steps of 10, lineStart 2 and lineEnd 7 give 4.5,
            // and (140 + 150) / 2 = 145.
            if (!rightEdge && !leftEdge || (rightEdge && leftEdge)) {
                int sortDelay = (sortDelays.get((int) Math.floor(middleOfFlatLine)) + sortDelays.get((int) Math.ceil(middleOfFlatLine))) / 2;
                nanoGui.getModel();
                if (NanoGUIModel.isInternalVersion()) {
                    HelperMethods.showModalessMessageDialog("Successful", "Flat Curve, choosing Sorting Delay: " + sortDelay);
                }
                log.info("AUTO-CALIBRATION: Successfuly calibrated, no edges detected and has a flat curve.");
                return new CalibrationResult(CalibrationStatus.FINISHED, sortDelay);
            } else if ((leftEdge && numPointsLeftEdge <= 3) || (rightEdge && numPointsRightEdge <= 3)) {
                // Here leftEdge implies a short left edge. The returned delay is the delay at the
                // run's start plus 80, so lineStart 2 with delays 100, 110, 120 gives 200.
                if (leftEdge) {
                    nanoGui.getModel();
                    if (NanoGUIModel.isInternalVersion()) {
                        HelperMethods.showModalessMessageDialog("Successful", "Short Edge On Left, choosing Sorting Delay: " + (sortDelays.get(lineStart + 1) + 80));
                    }
                    log.info("AUTO-CALIBRATION: Successfuly detected edge to left side of short length, with flat curve.");
                    return new CalibrationResult(CalibrationStatus.FINISHED, sortDelays.get(lineStart) + 80);
                } else {
                    nanoGui.getModel();
                    if (NanoGUIModel.isInternalVersion()) {
                        HelperMethods.showModalessMessageDialog("Successful", "Short Edge On Right, choosing Sorting Delay: " + 5);
                    }

                    // For a right edge, the cartridge is moved with -10 as the second servo
                    // argument and the center channel reset only when both channels already have a
                    // result and one of them finished. The result itself is FINISHED with delay 5.
                    // The results read here are from earlier runs, since the current one is not
                    // stored yet.
                    if (mResultA != null && mResultC != null
                            && (mResultA.mCalibrationStatus.equals(CalibrationStatus.FINISHED)
                                || mResultC.mCalibrationStatus.equals(CalibrationStatus.FINISHED))) {
                        try {
                            ChipAlignmentGUI.getController().moveServoRelative(0, -10, 0,
                                    5000);
                        } catch (InterruptedException ex) {
                            log.error("Moving up", ex);
                        } finally {
                            ChipAlignmentGUI.getController().getModel().setAllMoving(false);
                            ChipAlignmentGUI.getController().getModel().setIsAligning(false);
                            ChipAlignmentGUI.getController().getModel().setIsHoming(false);
                        }
                        nanoGui.getModel();
                        if (NanoGUIModel.isInternalVersion()) {
                            HelperMethods.showModalessMessageDialog("Moving Up", "Cartridge Moved 10um Up, Due To Short Edge on Right Side after completing Calibration");
                        }

                        final String calibrationMessage = "Cartridge Moved 10um Up, Due To Short Edge on Right Side after completing Calibration";
                        setCalibrationMessage(calibrationMessage);
                        ChipAlignmentGUI.getController().setCalibratedCenterChannel();
                    }
                    log.info("AUTO-CALIBRATION: Successfuly detected edge to right side of short length, with flat curve.");
                    return new CalibrationResult(CalibrationStatus.FINISHED, 5);
                }
            }
        }


        //Make sure only checking if the Chip has an edge
        if (longestFlatLine >= consecutivePoints) {
            // Reached with a run of three or more and exactly one edge whose slope count exceeds
            // three, so one of these two returns always applies.
            if (rightEdge) {
                nanoGui.getModel();
                if (NanoGUIModel.isInternalVersion())
                    HelperMethods.showModalessMessageDialog("Moving Up", "MOVING UP 20um due to long enough flat line + right side has curve");
                log.info("AUTO-CALIBRATION: MOVING UP 20um due to long enough flat line + right side has edge");
                return new CalibrationResult(CalibrationStatus.MOVE_UP_20um, 5);
            } else if (leftEdge) {
                nanoGui.getModel();
                if (NanoGUIModel.isInternalVersion())
                    HelperMethods.showModalessMessageDialog("Moving Down", "MOVING DOWN 20um due to long enough flat line + left side has edge");
                log.info("AUTO-CALIBRATION: MOVING DOWN 20um due to long enough flat line + left side has edge");
                return new CalibrationResult(CalibrationStatus.MOVE_DOWN_20um, 5);
            }
        } else if (longestFlatLine < consecutivePoints) {
            // Compares the mean of the first three efficiencies with the mean of the last three.
            // Lower delays at least 10 points higher give MOVE_UP_20um; higher delays at least 10
            // points higher give MOVE_DOWN_20um.
            if (averages.get(averages.size() - 1) - averages.get(0) >= 10) {
                nanoGui.getModel();
                if (NanoGUIModel.isInternalVersion())
                    HelperMethods.showModalessMessageDialog("Moving Up", "MOVING UP 20um due to not long enough flat line + right side has edge");
                log.info("AUTO-CALIBRATION: MOVING UP 20um due to not long enough flat line + right side has edge");
                return new CalibrationResult(CalibrationStatus.MOVE_UP_20um, 5);
            } else if (averages.get(0) - averages.get(averages.size() - 1) >= 10) {
                nanoGui.getModel();
                if (NanoGUIModel.isInternalVersion())
                    HelperMethods.showModalessMessageDialog("Moving Down", "MOVING DOWN 20um due to not long enough flat line + left side has edge");
                log.info("AUTO-CALIBRATION: MOVING DOWN 20um due to not long enough flat line + left side has edge");
                return new CalibrationResult(CalibrationStatus.MOVE_DOWN_20um, 5);
            }
        }

        // Reached only with a longest run below 3 whose end averages differ by less than 10. The
        // rescan keeps that length and applies a fixed 70 percent threshold with the same
        // run-length rule.
        if (longestFlatLine <= consecutivePoints) {
            for (int j = 0; j < efficiencies.size(); j++) {

                if (efficiencies.get(j) < 70.0) continue;

                for (int i = j + 1; i < efficiencies.size(); i++) {
                    if (efficiencies.get(i) < 70.0) {
                        if (longestFlatLine < i - j) {
                            longestFlatLine = i - j;
                        }
                        break;
                    } else if ((efficiencies.size() - 1) == i) {
                        if (longestFlatLine < i - j) {
                            longestFlatLine = i - j;
                        }
                    }
                }
            }

            // A run of three or more at 70 percent asks for the channel to be redone; anything
            // shorter is a bad setup.
            if (longestFlatLine >= 3) {
                nanoGui.getModel();
                if (NanoGUIModel.isInternalVersion())
                    HelperMethods.showModalessMessageDialog("Channel Redo", "Redo'ing the channel BAD_SETUP But 3 consecutive 70+% points");
                return new CalibrationResult(CalibrationStatus.REDOChannel, 5);
            }

            log.info("AUTO-CALIBRATION BAD SETUP");
            return new CalibrationResult(CalibrationStatus.BAD_SETUP, 5);
        } else {
            log.error("ASSERTION ERROR AUTO-CAL FAILURE");
            return new CalibrationResult(CalibrationStatus.ASSERTION, 5);
        }
    }

    /**
     * Called on the calibration thread when a step starts detection; triggerPairs is touched only
     * by this thread. The OSV snapshot is taken on a new thread after 3700 ms for channel A or
     * 2950 ms for C, and appended under the list's own monitor, which sizeOf also takes.
     */
    public void triggeringStarted(final int ndx, final CalibrationChannel channel, final ArrayList<Integer> triggerPairs, final ArrayList<MeasurementDeltaRecording> osvStart) {
        triggerPairs.add((int) mHardwareController.getRunDataHousing().getTotalTriggerCount());

        // Record the starting OSV counts after a channel dependent delay.
        new Thread(() -> {
            try {
                Thread.sleep(channel == CalibrationChannel.A ? 3700 : 2950);
                final MeasurementDeltaRecording recording = new MeasurementDeltaRecording(
                        mHardwareController.getRunDataHousing().getOSVAImpedanceCount(),
                        mHardwareController.getRunDataHousing().getOSVBImpedanceCount(),
                        mHardwareController.getRunDataHousing().getOSVCImpedanceCount());
                synchronized (osvStart) {
                    osvStart.add(recording);
                }
            } catch (InterruptedException e) {
                log.error("INTERRUPTED OSV TRIGGER START THREAD");
            }
        }, "OSV Trigger Tracker Start").start();
    }

    /**
     * Counterpart at the end of a step. The stop trigger count is recorded now, and the end OSV
     * snapshot after 4300 ms for A or 3550 ms for C. The end list's recordings later supply the
     * final counts for the start recordings.
     */
    public void triggeringStopped(final int ndx, final CalibrationChannel channel, final ArrayList<Integer> triggerPairs, final ArrayList<MeasurementDeltaRecording> osvEnd) {
        triggerPairs.add((int) mHardwareController.getRunDataHousing().getTotalTriggerCount());

        // Record the final OSV counts after a channel dependent delay.
        new Thread(() -> {
            try {
                Thread.sleep(channel == CalibrationChannel.A ? 4300 : 3550);
                final MeasurementDeltaRecording recording = new MeasurementDeltaRecording(
                        mHardwareController.getRunDataHousing().getOSVAImpedanceCount(),
                        mHardwareController.getRunDataHousing().getOSVBImpedanceCount(),
                        mHardwareController.getRunDataHousing().getOSVCImpedanceCount());
                synchronized (osvEnd) {
                    osvEnd.add(recording);
                }
            } catch (InterruptedException e) {
                log.error("INTERRUPTED OSV TRIGGER STOP THREAD");
            }
        }, "OSV Trigger Tracker Finish").start();
    }

    /**
     * Synchronizes on the list so the size read sees appends the helper threads make under the
     * same monitor.
     */
    private static int sizeOf(List<?> list) {
        synchronized (list) {
            return list.size();
        }
    }

    public boolean getCalibrationCancelConcentration() {
        return mCalibrationCancelConcentration;
    }

    /**
     * Setting true makes the current sweep step stop detection and return BEAD_VIAL_REPLACEMENT at
     * its next check.
     */
    public void setCalibrationCancelConcentration(boolean flag) {
        mCalibrationCancelConcentration = flag;
    }

    public boolean getConcentrationPromptUp() {
        return mConcentrationPromptUp;
    }

    /**
     * Clearing this alone does not allow another popup in the same channel run, since
     * mConcentrationPromptAlreadyDisplayed stays set.
     */
    public void setConcentrationPromptUp(boolean flag) {
        mConcentrationPromptUp = flag;
    }

    /**
     * Raising the count makes later low-concentration prompts use the repeated wording.
     */
    public void increaseConcentrationPompUpAttemps() {
        mConcentrationPompUpAttempts++;
    }

    /**
     * True between a cancel request and calibrationShutdown, which clears it.
     */
    public boolean isCancelled() {
        return mCalibrationCancel;
    }

    @Override
    public void pauseCalibration() {
        // Takes effect only after the current channel run ends.
        mCalibrationPause = true;
    }

    @Override
    public void cancelCalibration() {
        // Ends the calibration at the next check of the flag in the concentration wait or the
        // sweep loop, through CalibrationCanceledException.
        mCalibrationCancel = true;
    }

    /**
     * Initial and final counts for channels A, B and C.
     */
    private class MeasurementDeltaRecording {
        /**
         * The final counts stay 0 until setFinalOSVCounts runs, so before that the count getters
         * return the negated initial values.
         */
        private long mInitialA, mInitialB, mInitialC, mFinalA, mFinalB, mFinalC;

        public MeasurementDeltaRecording(long initialA, long initialB, long initialC) {
            mInitialA = initialA;
            mInitialB = initialB;
            mInitialC = initialC;
        }

        public void setFinalOSVCounts(long finalA, long finalB, long finalC) {
            mFinalA = finalA;
            mFinalB = finalB;
            mFinalC = finalC;
        }

        /**
         * The long difference is cast to int, so a delta beyond the int range wraps.
         */
        public int getACounts() {
            return (int) (mFinalA - mInitialA);
        }

        public int getBCounts() {
            return (int) (mFinalB - mInitialB);
        }

        public int getCCounts() {
            return (int) (mFinalC - mInitialC);
        }
    }
}
