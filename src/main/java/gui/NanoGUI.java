package gui;

import zenvivik.Cs1Controller;
import zenvivik.Cs1Model;
import zenvivik.Cs1UdpClient;
import com.weldezo.wolfi.singlecell.singlecell.PlatingController;
import controller.wolf.ApplicationLaserCombo;
import controller.wolf.ISingleCellN1Controller;
import controller.wolf.SingleCellPlateAnalyzerController;
import data.structure.ChipAlignmentDataHousing;
import data.structure.NanoGUIModel;
import data.structure.PumpSettings;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import data.structure.StopWatch;
import data.structure.VersionHousing;
import data.structure.WatchDogThread;
import dialogs.RfIdCartridgeSetup;

import enums.AlignmentMode;
import enums.CartridgeMaterialType;
import enums.WorkflowStatus;

import gui.timeline.CartridgeTimeline;
import gui.timeline.FluidicsTimeline;
import gui.timeline.ITimeline;
import gui.timeline.LaserPausedTimeline;
import gui.timeline.WolfStatusUpdaterTimeline;
import gui_controller.AlignmentStatusDisableLEDObserver;
import gui_controller.AlignmentSuccessSaveDataObserver;
import gui_controller.CalibrationConfigCreateDlg;
import gui_controller.CalibrationCrashRecoverData;
import gui_controller.CameraImageViewFX;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.CompensationEditableMatrixController;
import gui_controller.CompensationOptions_fx_controller;
import gui_controller.ConnectionIndicator_fx_controller;
import gui_controller.GateGraphicDialog;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.PasswordDialogFX;
import gui_controller.ScanForClogs_fx_controller;
import gui_controller.SelectCompensationMatrix_fx_controller;
import gui_controller.SingleCellProgressGridController;
import gui_controller.SingleCellSelectionGridDialog;
import gui_controller.SortingControlsController;
import gui_controller.SuccessfulAlignmentAndPrimingObserver;
import gui_controller.TimedButtonFX;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.CalibrationResultMapping;
import model.CartridgeTrackingInformationModel;
import model.ErrorMessage;
import model.ICalibrationResultMapping;
import model.LaserBurnInCartridgeInfo;
import model.OSVDataCollectionModel;
import model.SingleCellPhoneTrackingInfo;
import model.TimedRunnable;
import model.UserInteractionTrackingModel;
import model.WolfConfiguration;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import view.SingleCellPlateAnalyzerViewFX;
import view.chipAlignment.CameraImageView;
import view.chipAlignment.ChipAlignmentGUI;
import web.WolfIVersionUpdater;

/**
 * This is the main gui.
 */
public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {

	/**
	 * NO_OPTIMIZATION is a member alongside the five positions; the user's selection starts at
	 * FL1.
	 */
	public enum OptimizationPosition {
		FL1,
		FL2,
		FL3,
		FSC,
		BSC,
		NO_OPTIMIZATION
	}

	// the aspect join points are set up before the other static fields
	static {
		ajc$preClinit();
	}

	static final Logger log = LogManager.getLogger(NanoGUI.class);

	private WatchDogThread watchDogThread = null;
	
	NanoGUIModel nanoGUIModel;
	public static final WolfConfiguration mWolfConfig = new WolfConfiguration();
	private static final String DATE_TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
	public static final int PINCH_VALVE_MSG_TIME_SECS = 5;
	public static final int EXTENDED_PRIME_TIME_SECS = 30;
	/**
	 * 360 seconds, which is six minutes.
	 */
	private static final int PRIME_TIME_SECS = 360;
	/**
	 * 3 * 60 = 180 seconds.
	 */
	private static final int COC_REVERSE_PUMP_TIME_SECS = 3 * 60;
	private static final String SORT_STR = "Sort_";
	private static final String CLOSING_PURGE_VALVE_STR = "The purge valve is closing";
	private static final String MANUAL_CLOSE_PURGE_VALVE_STR = "Close The Purge Valve";
	private static final String CHECK_FOR_BUBBLES_STR = "Proceed to align and calibrate the cartridge";
	private static final String PRIME_COMPLETE_STR = "Priming is finished";
	private static final String BACK_FLUSH_FLUSH_STR = "Flush / Backflush ";
	/**
	 * The file name of this program's code source, for example the jar's file name. When running
	 * from a classes directory, it is that directory's name. URL.getPath keeps any
	 * percent-escapes, such as %20 for a space.
	 */
	public static String wolfVersionName = new File(
			HardwareConnectionController.class.getProtectionDomain()
			.getCodeSource().getLocation().getPath()).getName();
	public static ChipAlignmentDataHousing mChipAlignmentDataHousing = new ChipAlignmentDataHousing();
    private final ArrayList<NanoGate> overlayGates = new ArrayList<>();
    public static boolean mPZTToneEnabled = true;

	/**
	 * Volatile so a newly assigned tracker is seen by other threads. The whole object is replaced
	 * rather than guarded by a lock. It starts with all counts at zero.
	 */
	public static volatile SingleCellPhoneTrackingInfo mSingleCellPhoneTracker = new SingleCellPhoneTrackingInfo(0,0,0,0,0);
	public static UserInteractionTrackingModel mUserInteractionTracker = new UserInteractionTrackingModel();
	public static boolean mExtraSpecial2LaserMode = false;
	public static volatile boolean mFileSwapping = false;
	/**
	 * Starts true, so the first cartridge after launch is treated as newly inserted.
	 */
	public static volatile AtomicBoolean mNewCartridgeInserted = new AtomicBoolean(true);
	public static boolean isShuttingDown = false;
	private static ChipAlignmentGUI mChipAlignmentGUI;
	public static volatile boolean mATriggerCheckBoxUsedThisRun = false;
	public static volatile boolean mCTriggerCheckBoxUsedThisRun = false;
    public static int appUpdateThrottle = 0;

	/**
	 * These start as the null-object facade rather than null, so callers can use them before any
	 * FCS data exists. They are volatile because other threads replace them.
	 */
	static volatile IFCSFacade collectingFCS = NullFCSFacade.NULL_INSTANCE;
	private static volatile IFCSFacade currentFCS = NullFCSFacade.NULL_INSTANCE;
	private static SingleCellPlateAnalyzerViewFX mPlateAnalyzerViewFX;
	private static SingleCellPlateAnalyzerController mPlateAnalyzerController;	
	private static NanoGUI mReference;
	
	public static class OSVCountTracker{
		public String timeStamp;
		public double AOSVCounts;
		public double BOSVCounts;
		public double COSVCounts;
	}

	final LaserPausedTimeline mLaserPausedTimeline = new LaserPausedTimeline(this);
	final CartridgeTimeline mCartridgeTimeline = new CartridgeTimeline(this);
	final FluidicsTimeline mFluidicsTimeline = new FluidicsTimeline(this);
	final WolfStatusUpdaterTimeline mWolfStatusUpdaterTimeline = new WolfStatusUpdaterTimeline(this);
	private final Rectangle2D dim;

	private final ICalibrationResultMapping mCalibrationMapping = CalibrationResultMapping.getCalibrationInstance();
	private final float mOldOSVThresholds[] = {0.035F, 0.035F, 0.035F};

	// GUI Elements
	private final SplitPane mMiddlePanel;
    private final RfIdCartridgeSetup rfIdCartridgeSetup;
	private final VBox mLeftComponentsBox;
	private final VBox LeftPanelBox;
	private final VBox RightPanelBox;
    private final NanoFileFolderSelectorController filePaneFX;
	private final CompensationOptions_fx_controller mCompensationOptions_fx_controller;
    private final WolfIVersionUpdater wVU;
	private final LaserBurnInCartridgeInfo laser2CartridgeInfo = new LaserBurnInCartridgeInfo();
	private final ScheduledThreadPoolExecutor laserBurnInExecutor = LaserBurnInMonitor.buildScheduledThreadPoolExecutor();
	private final LaserBurnInMonitor laserBurnInMonitor ;
	private final StopWatch mRunTimeTracker = new StopWatch();
	private final ArrayList<ErrorMessage> mReceiveErrorsList = new ArrayList<>();
    private final CrashRecoveryFileManager crashRecoveryFileManager;
	private final ArrayList<IFCSFacade> temporaryFCSListForOptimization = new ArrayList<>();
	private final int mInitialStartingCount[] = new int[3];
	private final ArrayList<OSVCountTracker> osvCountTimeline = new ArrayList<>();
	/**
	 * Each list holds the timed steps for one pump action and is built from the settings
	 * elsewhere. The lists are final, so they are refilled rather than replaced.
	 */
	private final List<TimedRunnable> rePrimeActionCOC = new ArrayList<>();
	private final List<TimedRunnable> primeActionCOC = new ArrayList<>();
	private final List<TimedRunnable> flushAction = new ArrayList<>();
	private final List<TimedRunnable> backflushAction = new ArrayList<>();
	private final ApplicationLaserCombo appLaserCombo;

	public HardwareConnectionController hardwareConnectionController = null;
	public NanoGallery gallery ;
	public volatile boolean osvCheckEnabled = true;
	
	public NanoIntroScreenFX mIntroScreenFX;

	public Button mAlignChipBtnFX;
	public Button mCalculateOffsetBtnFX;
	public Button mCalibrateSortDelayBtnFX;
	public Button mNewCartridgeBtnFX;
	public Button mSingleCellBtnFX;
	public Button mFlushChipBtnFX;
	public Button mPrimeCOCChipBtnFX;
	public Button mRePrimeCOCChipBtnFX;
	public Button mAnalyzeButtonFX;
	public Button mSortButtonFX;
	public SingleCellSelectionGridDialog mSingleCellSelectionGridDialog = null;
	public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
	public PumpSettings mPumpSettings = new PumpSettings();
	LightSourceOption_fx_controller mLightSourceOption_fx_controller;
	ConnectionIndicator_fx_controller mConnectionIndicator_fx_controller;

	private volatile boolean mScanningForClogs;
	private volatile ArrayList<NanoGate> gates = new ArrayList<>();
	private IFCSFacade calibrationPlotFCS = NullFCSFacade.NULL_INSTANCE;
	/**
	 * Starts true before any calibration state is known.
	 */
	private volatile boolean isCalibrating = true;
    private volatile boolean mCanUpdateWebapp = true;
	private TimedButtonFX flushFX;
    private TimedButtonFX primeCOCButtonFX;
    private TimedButtonFX mRePrimeCOCButtonFX;
	private Button mStopBtnFX;
	private Button mToggleSheathBtnFX;
	private boolean mFreshCartridge = true;
	private ISingleCellN1Controller mSingleCellPrinterController;
	private CalibrationConfigCreateDlg mCalibrationConfigCreateDlg;
	private PasswordDialogFX mPasswordDialogFX;
	PlatingController platingController;
	SingleCellProgressGridController mSingleCellProgressGridController;	
	private SelectCompensationMatrix_fx_controller selectCompensationMatrix_fx_controller;
	private int selectedGateCount = -1;
	private volatile boolean isStatsPanelDisplayed;
	private boolean mSorterAborted = false;
	private AlignmentMode mChipAlignmentMode = AlignmentMode.EPI;
	private UdiLabel latestCartridgeReaderData = null;
	private volatile boolean isNewCartridgeSetupWorkFlow = false;
	private boolean isNewCartridge = false;
	private ScanForClogs_fx_controller mScanForClogs_fx_controller;
	private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
	private Stage stage;
	private Scene scene;
	private AtomicBoolean isHoming = new AtomicBoolean(false);
	private SortingControlsController mSortingControlsController;
	private CameraImageViewFX mCameraImageViewFX;
	private CameraImageView mCameraImageView;
	private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
	private GateGraphicDialog mGateGraphicDialog_fx;
	private Timer newSampleTimer;
    private AlignmentStatusDisableLEDObserver alignmentStatusDisablePogoLedObserver;
	private AlignmentSuccessSaveDataObserver alignmentSuccessSaveDataObserver;
	private CalibrationCrashRecoverData calibrationSuccessCrashRecoveryData;
	private VersionHousing versionHousing;
	private boolean mSheathOn = false;
	private int mPreviousWhiteOutWidth = 10000;
	private float mOldOffsets[] = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
	private OptimizationPosition mUserSelectedOptimizationPosition = OptimizationPosition.FL1;
	private ArrayList<ArrayList<Double>> mOptimizationResult;
	private volatile boolean isUpdating = false;
	private ExecutorService cvExecutor;
	private Alert waitingDialog;
	private int mOSVSecondsCounter;
	private int mOSVRunningTime = 0;
	private IFCSFacade mOSVFCS = NullFCSFacade.NULL_INSTANCE;
	private volatile int mNumTimesMajorDialogShown = 0;
	private volatile boolean mOSVClogPromptOpen = false;
	private boolean mCalculateOffsetsRunning = false;
	private boolean mOSVBaselineEstablished = false;
	private boolean mCalculateOffsetsSuccessful = false;
	private OSVDataCollectionModel mOSVDataCollectionModel = new OSVDataCollectionModel();
	private SuccessfulAlignmentAndPrimingObserver successfulAlignmentObserver;
	private CompensationEditableMatrixController manualCompensationEditableMatrixController;
	public static final String SINGLE_CELL_CSV_LOCATION = "singleCellCSVLocation";
	private static final Preferences singleCellCsvPreferences = Preferences.userRoot().node("SingleCellCsvPreferences");
	/**
	 * Read once when the class loads, from the user preference node. Later edits to the stored
	 * preference do not reach this property.
	 */
	private static final SimpleObjectProperty<File> singleCellCSVLocation = new SimpleObjectProperty<>(new File(singleCellCsvPreferences.get(SINGLE_CELL_CSV_LOCATION, "")));
	private boolean isLeakDialogShowing;

	/**
	 * Stays null until the first leak-sensor popup records a time.
	 */
	private Instant lastLeakSensorPopup;
	private boolean motorsWillHomeDialogIsShowing;

	private Cs1Controller cs1Controller;
	private Cs1UdpClient cs1UdpClient;
	private Cs1Model cs1Model;

	/**
	 * True for PDMS or GOLD cartridges only once more than three primes are counted, so from the
	 * fourth prime onward.
	 */
	private static boolean isPdmsGoldReprimeMessageCondition(CartridgeTrackingInformationModel cartridgeTrackingInformationModel, CartridgeMaterialType cartridgeMaterialType) {
		return (cartridgeMaterialType == CartridgeMaterialType.PDMS ||
						cartridgeMaterialType == CartridgeMaterialType.GOLD) &&
						cartridgeTrackingInformationModel.getNumPrimes() > 3;
	}

	/**
	 * True for COC or BUBBLE cartridges once more than one prime is counted, so from the second
	 * prime onward.
	 */
	private static boolean isCocBubbleReprimeMessageCondition(CartridgeTrackingInformationModel cartridgeTrackingInformationModel, CartridgeMaterialType cartridgeMaterialType) {
		return cartridgeTrackingInformationModel.getNumPrimes() > 1 &&
				(cartridgeMaterialType == CartridgeMaterialType.COC || cartridgeMaterialType == CartridgeMaterialType.BUBBLE);
	}

	/**
	 * Runs when a flush ends. It requires latestCartridgeReaderData to be non-null, because it
	 * reads the sheath analysis rate without a check.
	 */
	private Runnable flushAbort = () -> {
		// The sample pump stops while the sheath keeps the cartridge's analysis flow rate. This is
		// why mSheathOn becomes true and the toggle button offers "Sheath OFF".
		float sampleFlowRate = 0.0F;
		float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
		hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);

		// Only the flush ending stops the run timer; the backflush ending leaves it running.
		mRunTimeTracker.stop();
		mSheathOn = true;
		mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
		nanoGUIModel.getCartridgeTrackingInformationModel().startIdleTimeWatch();
		mNewCartridgeBtnFX.setDisable(false);
		setNewWolfStatus(WorkflowStatus.IDLE);
		log.info("Flush Finished");
	};
	/**
	 * Same ending as flushAbort except that the run timer is not stopped. It also needs non-null
	 * reader data.
	 */
	private Runnable backflushAbort = () -> {
		float sampleFlowRate = 0.0F;
		float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
		hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
		mSheathOn = true;
		mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
		nanoGUIModel.getCartridgeTrackingInformationModel().startIdleTimeWatch();
		mNewCartridgeBtnFX.setDisable(false);
		setNewWolfStatus(WorkflowStatus.IDLE);
	};
	/**
	 * Runs when priming completes and is public so other classes can trigger it. Unlike the flush
	 * and re-prime endings, it tolerates missing reader data by skipping the pump-rate change, but
	 * it still closes the purge valve and returns to IDLE.
	 */
	public Runnable afterPrimeRunnable = () -> {
		// With no reader data, the pumps keep whatever rates they had.
		if (latestCartridgeReaderData != null) {
			float sampleFlowRate = 0.0F;
			float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
			hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
		}
		hardwareConnectionController.closePurgeValveSolenoid();
		mSheathOn = true;
		nanoGUIModel.getCartridgeTrackingInformationModel().startIdleTimeWatch();
		mToggleSheathBtnFX.setDisable(false);
		mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
		mNewCartridgeBtnFX.setDisable(false);
		setNewWolfStatus(WorkflowStatus.IDLE);
		// Only the first prime on a fresh cartridge enables the offset button. The flag is cleared
		// so later primes leave it alone.
		if (mFreshCartridge) {
			mFreshCartridge = false;
			mCalculateOffsetBtnFX.setDisable(false);
		}

		synchronized (this.hardwareConnectionController) {// if a note tone was
			// being played,
			// turn it off
			SettingsHousing newSettingssettings = this.hardwareConnectionController.getSettings();
			newSettingssettings.setPZTToneRate(0.0f);
			this.hardwareConnectionController.setNewSettings(newSettingssettings);

		}
		// This comes after the tone is switched off and before the observer is told that priming
		// is finished.
		createDegasLeftButtonPanel();
		successfulAlignmentObserver.setPrimingFinished(true);
	};

	/**
	 * Runs when a re-prime completes and needs non-null reader data. It returns the pumps to
	 * sheath-only flow, goes to IDLE, and may show the re-prime count message.
	 */
	private Runnable afterRePrimeRunnable = () -> {
		float sampleFlowRate = 0.0F;
		float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
		hardwareConnectionController.setPumpRates(sampleFlowRate, sheathFlowRate);
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

		mSheathOn = true;
		mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
		cartridgeTrackingInformationModel.startIdleTimeWatch();
		mNewCartridgeBtnFX.setDisable(false);
		setNewWolfStatus(WorkflowStatus.IDLE);
		CartridgeMaterialType cartridgeMaterialType = cartridgeTrackingInformationModel.getMaterialType();
		if (isCocBubbleReprimeMessageCondition(cartridgeTrackingInformationModel, cartridgeMaterialType)
				|| isPdmsGoldReprimeMessageCondition(cartridgeTrackingInformationModel, cartridgeMaterialType)) {
			// The COC/BUBBLE test runs first, so those materials always get the "1 time" text and
			// PDMS/GOLD get "3 times". For example, a COC cartridge with 2 primes shows "You've
			// Re-Primed 1 time", and a PDMS cartridge first shows "You've Re-Primed 3 times" at 4
			// primes. The text is fixed and does not change with higher counts.
			String rePrimedMsg = isCocBubbleReprimeMessageCondition(cartridgeTrackingInformationModel, cartridgeMaterialType) ? "You've Re-Primed 1 time" : "You've Re-Primed 3 times";
			// The next step suggested depends on whether offsets were calculated successfully and,
			// if not, on whether the configuration is Gen2.
			if (mCalculateOffsetsSuccessful){
				showMessageDialog(rePrimedMsg + ", Proceed To calibration", stage);
			} else{
				if(!mWolfConfig.isGen2Config()){
					showMessageDialog(rePrimedMsg + ", Proceed To Calculate Offsets", stage);
				}else{
                    showMessageDialog(rePrimedMsg + ". Please proceed to analysis or calibration.", stage);
				}
			}	
		}
		// Same locked read, change and write-back of settings as after a first prime, switching
		// the tone rate to zero.
		synchronized (hardwareConnectionController) {
			SettingsHousing newSettingssettings = hardwareConnectionController.getSettings();
			newSettingssettings.setPZTToneRate(0.0f);
			hardwareConnectionController.setNewSettings(newSettingssettings);
		}
		successfulAlignmentObserver.setPrimingFinished(true);
	};
	
	/**
	 * These fields carry no initializer. A field initializer here would run after the static block
	 * above and replace whatever that block set.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_8;
	private static JoinPoint.StaticPart ajc$tjp_9;
	private static JoinPoint.StaticPart ajc$tjp_10;
	private static JoinPoint.StaticPart ajc$tjp_11;
	private static JoinPoint.StaticPart ajc$tjp_12;
	private static JoinPoint.StaticPart ajc$tjp_13;
	private static JoinPoint.StaticPart ajc$tjp_14;
	private static JoinPoint.StaticPart ajc$tjp_15;
	private static JoinPoint.StaticPart ajc$tjp_16;
	private static JoinPoint.StaticPart ajc$tjp_17;
	private static JoinPoint.StaticPart ajc$tjp_18;
	private static JoinPoint.StaticPart ajc$tjp_19;
	private static JoinPoint.StaticPart ajc$tjp_20;
}
