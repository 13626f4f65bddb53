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
import com.sun.javafx.application.PlatformImpl;
import controller.wolf.HardwareInterfaceFactory;
import data.structure.CustomerModuleSettings;
import data.structure.GUIDataHousing;
import data.structure.MeasurementsDistributeThread;
import data.structure.RunDataHousing;
import enums.LightColor;
import enums.SingleCellMode;
import enums.WaveLength;
import gui_controller.AdvancedSettingsController;
import gui_controller.ApplicationMenuBarController;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Year;
import java.util.concurrent.Executors;
import javafx.animation.Animation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.stage.Screen;
import model.N1MotorSettingsStorageFX;
import model.WolfGeneration;
import system.SystemStatistics;
import tcp.TCPClient;
import tcp.WolfUDPClient;
import utilities.UtilityMethods;
import web.CheckS3XMLFiles;
import web.WolfTracer;
import compensation.alg.CompensationMatrixInfo;
import controller.wolf.CalibrationThread;
import controller.wolf.ConcentrationChecker;
import enums.Laser;
import graphing.FCSSetting;
import gui_controller.FluidicsMonitorDialogController;
import gui_controller.PZTSortingSpeedDialogController;
import gui_controller.SampleSelectionDialogFX;
import java.util.concurrent.TimeUnit;
import javafx.concurrent.Task;
import model.data.FCSFacade;
import model.data.NanoFCS;
import utilities.Constants;
import com.weldezo.wolfi.singlecell.daq.DAQDevice;
import com.weldezo.wolfi.singlecell.daq.DAQException;
import com.weldezo.wolfi.singlecell.daq.WolfDaqDeviceG1;
import com.weldezo.wolfi.singlecell.daq.WolfDaqDeviceG2;
import com.weldezo.wolfi.singlecell.singlecell.WolfN1Device;
import com.weldezo.wolfi.singlecell.singlecell.config.PlateConfigService;
import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import com.weldezo.wolfi.singlecell.singlecell.model.config.PlatingParameters;
import com.weldezo.wolfi.singlecell.singlecell.model.config.WellSelection;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Plate;
import com.weldezo.wolfi.singlecell.singlecell.model.config.plates.Well;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.RunData;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.SingleCellListener;
import com.weldezo.wolfi.singlecell.singlecell.model.execution.Slug;
import dialogs.Dialogs;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javafx.stage.FileChooser;
import model.N1DeviceSpecification;
import model.data.AbstractLaserComboTypeParameters;
import model.data.ParameterType;
import controller.chipAlignment.ChipAlignmentController;
import data.structure.CVOptimizationSettings;
import data.structure.GraphStatistics;
import enums.TelteMexChannelGate;
import gui_controller.CVOptimizationResultGraphFX;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import model.data.EventDataIteratorInterface;
import com.weldezo.wolfi.aop.N1LoggingAspect;
import data.structure.CalibrationOptions;
import file.configs.WOLFSettings;
import javafx.scene.Cursor;
import model.FluorescentChannel;
import model.data.SettingsHousingLoggingInfo;
import org.aspectj.runtime.reflect.Factory;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import javafx.event.ActionEvent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import rfid.CartridgeFormatException;
import gui_controller.ScanDialog;
import java.util.Optional;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputDialog;
import model.chipAlignment.ChipAlignmentModel;
import tcp.packets.RFIdRequestMessage;
import utilities.GuiWidgets;
import controller.chipAlignment.IServoCommunicator;
import data.structure.CrashRecoverySettingsData;
import enums.CartridgeType;
import enums.ExperimentType;
import javafx.scene.control.ChoiceDialog;
import javafx.stage.Modality;
import model.LaserComboChNomenclature_488_405;
import org.apache.commons.lang3.EnumUtils;
import web.WebInterface;
import web.WebRequestCartridgeTrackingInfo;
import file.FCSFileManager;
import graphing.DoubleDouble;
import java.util.HashSet;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import model.data.TemplateParameterTypesUtility;
import n1.SingleCellN1TCPController;
import n1.WellGroupType;
import controller.wolf.SingleCellEventAdapter;
import enums.FileLoadOutcome;
import file.FCSFileLoadResult;
import file.FCSFileLoader;
import gui_controller.N1AlignmentWizardFX;
import java.util.function.Function;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.stage.WindowEvent;
import model.TempFileStorageSystem;
import view.OptimizationSettingsDlgFX;
import web.InternetConnectivity;
import web.WebRequestAutoAlignmentStatistics;
import data.structure.CollectionStatsModel;
import enums.CalibrationChannel;
import enums.CalibrationType;
import web.WebRequestAppStatusUpdate;
import java.time.temporal.ChronoUnit;
import java.util.OptionalInt;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;
import javafx.application.Platform;
import javafx.scene.input.KeyEvent;
import com.weldezo.wolfi.aop.UIActivityLogUtil;
import gui_controller.GateNegativeSpaceChecker;
import gui_controller.StatsScrollPanelController;
import model.data.FCSDataCompatibilityUtilities;
import n1.PlateFactory;
import com.weldezo.wolfi.aop.UIActivityAspect;
import gui_controller.CalculateOffsetsDialogFX;
import gui_controller.priming.COCPrimingProtocol;
import javafx.scene.control.DialogEvent;
import model.data.DataAwareIteratorInterface;
import web.WebRequestOSVDataSend;
import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import model.data.AutoCacher;
import utilities.TemplateReaderWriter;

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

      
    public NanoGUI(boolean debug, boolean extraData, boolean flashMode, boolean extraSpecial2LaserMode, Stage stage) {        
        // This is set first, so returnGUI gives this instance to anything run from later in the
        // constructor.
        mReference = this;
        NanoGUIModel.setDebug(debug);
        // Until a real cartridge read arrives, the latest cartridge data is a placeholder marked
        // as an error.
        this.latestCartridgeReaderData = UdiLabel.createDummyCartridge();
        this.latestCartridgeReaderData.setError();

        N1MotorSettingsStorageFX.getInstance();
                
        nanoGUIModel = new NanoGUIModel();  
        if (extraData) {
            NanoGUIModel.setInternalVersion(true);
        }
        nanoGUIModel.setCustomerModuleSettings(new CustomerModuleSettings(NanoGUIModel.isInternalVersion()));
        NanoGUIModel.setFlashModeEnabled(flashMode);
        
        mExtraSpecial2LaserMode = extraSpecial2LaserMode;
        this.stage = stage;        
        
        dim = Screen.getPrimary().getBounds();
         
        LeftPanelBox = new VBox();
        LeftPanelBox.setPrefWidth(310);
        RightPanelBox = new VBox();
        RightPanelBox.setPrefWidth(310);
        RightPanelBox.setAlignment(Pos.TOP_CENTER);
        
        mLeftComponentsBox = new VBox();
        LeftPanelBox.getChildren().add(mLeftComponentsBox);
             
        
        // Only the fluidics timeline starts here. The cartridge timeline starts near the end of
        // the constructor, and the other two are only set to repeat.
        mWolfStatusUpdaterTimeline.setCycleCount(Animation.INDEFINITE);
        mCartridgeTimeline.setCycleCount(Animation.INDEFINITE);
        mFluidicsTimeline.setCycleCount(Animation.INDEFINITE);
        mFluidicsTimeline.playFromStart();
        
        mLaserPausedTimeline.setCycleCount(Animation.INDEFINITE);      
        
        mCompensationOptions_fx_controller =  new CompensationOptions_fx_controller();
        
        // The hardware configuration is requested before ApplicationLaserCombo is built from
        // mWolfConfig.
        WolfUDPClient.getInstance().getWolfConfigurationFromHardware();
        appLaserCombo = new ApplicationLaserCombo(mWolfConfig);
        AdvancedSettingsController.setInstance(new AdvancedSettingsController(this,appLaserCombo));
        
        //update the temp nano file to default
        try (FileOutputStream out = new FileOutputStream("files/temp.nano")) {
            // This always writes the default line. The serial number is appended only when the
            // reported last known IP string equals the serial number.
            out.write("5, 5, -0.1, 1999.8, 1999.7, 1999.6, 0.5\r\n".getBytes());
            String wolfOutput = WolfUDPClient.getInstance().getWolfConfigurationFromHardware().getLastKnownIP();
            if(wolfOutput != null) {
                if(wolfOutput.equals(mWolfConfig.getSerialNumber())) {
                    out.write(mWolfConfig.getSerialNumber().getBytes());
                }
            }
            out.close();
        }
        catch (IOException e){
            log.error("error writing to files/temp.nano", e);
        }
        
        logSystemInfo();

        //clean up the version string
        String cleanedVersionNumber = wolfVersionName.replaceAll(".exe","");
        // Only digits and dots are kept. For example "WOLFViewer_3.2.1.exe" gives "3.2.1".
        String numericVersionNumber = cleanedVersionNumber.replaceAll("[^\\d.]", "");
        wVU = new WolfIVersionUpdater(mWolfConfig.getSerialNumber(),numericVersionNumber);
        
        // This controller must exist before the measurement thread, the burn-in monitor and the
        // watchdog, which all take it.
        hardwareConnectionController = new HardwareConnectionController(this,new RunDataHousing(), new SettingsHousing(), new HardwareInterfaceFactory());
        new MeasurementsDistributeThread(hardwareConnectionController).start();
        
        laserBurnInMonitor = new LaserBurnInMonitor(laserBurnInExecutor,laser2CartridgeInfo,mSingleCellSettings, hardwareConnectionController);
        
        laser2CartridgeInfo.setLaser(WaveLength.getWaveLengthEnum(mWolfConfig.getSecondLaser()));
        hardwareConnectionController.setLaserBurnInCartridgeInfo(laser2CartridgeInfo);
        
        //WATCH DOG
        if (NanoGUIModel.isInternalVersion()) {
            watchDogThread = new WatchDogThread(hardwareConnectionController);
            watchDogThread.start();
        }
        
        filePaneFX = new NanoFileFolderSelectorController(this, appLaserCombo);
                
        //controller panels
        setupControlPanels(appLaserCombo);
        
        //welcome/landing view
        setupIntroScreen();
        
        //connect input listeners to the corresponding buttons
        setupListeners();
         
        gallery = new NanoGallery("" + wolfVersionName, this, appLaserCombo);


        LeftPanelBox.getChildren().add(filePaneFX.getRealRoot());

        // The gallery width leaves room for the two 310-wide side panels. On a 1920x1080 screen
        // the gallery is 1295x990 and the flow pane is 880 high.
        gallery.setPrefSize(dim.getWidth() - 625, dim.getHeight() - 90);
        gallery.getmGalleryFlowPane().setPrefHeight(dim.getHeight() - 200);
        ScrollPane galleryBars = new ScrollPane(gallery);

        mMiddlePanel = new SplitPane();
        mMiddlePanel.setOrientation(Orientation.VERTICAL);

        mMiddlePanel.getItems().add(galleryBars);

        ScrollPane leftScrollPane = new ScrollPane();
        leftScrollPane.setContent(LeftPanelBox);
        leftScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        ScrollPane rightScrollPane = new ScrollPane();
        rightScrollPane.setContent(RightPanelBox);
        rightScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        
        setPrefSize(dim.getWidth(), dim.getHeight() - 30);
        
        setTop(HelperMethods.loadFXML("applicationMenuBar"));
        setCenter(mMiddlePanel);
        setLeft(leftScrollPane);
        setRight(rightScrollPane);
        
        //update settings with saved settings
        PlatformImpl.runAndWait(this::loadSortCalibrationSettings);

        //discover the sorter
        if (mWolfConfig.getLastKnownIP()!=null && !"127.0.0.1".equals(mWolfConfig.getLastKnownIP())) {

            hardwareConnectionController.connectToSorter(mWolfConfig.getLastKnownIP());
            hardwareConnectionController.connectToPumps();
            hardwareConnectionController.connectToLaser();
            mIntroScreenFX.finishedProcessing();
        }    
        
        
        // This retries once when a last known IP exists but the sorter is still not connected,
        // which covers the loopback address and a failed first attempt. finishedProcessing may
        // then run twice.
        if(mWolfConfig.getLastKnownIP() != null && !hardwareConnectionController.isSorterConnected()) {
            hardwareConnectionController.connectToSorter(mWolfConfig.getLastKnownIP());
            hardwareConnectionController.connectToPumps();            
            hardwareConnectionController.connectToLaser();
            mIntroScreenFX.finishedProcessing();
        }
        else if(!hardwareConnectionController.isSorterConnected()) {
            this.showMessageDialog("Software is not connected, please click on \"Connect\" in the Connection Status panel to reconnect.");   
            this.setSorterConnectionStatus(TCPClient.Status.DISCONNECTED);
            mIntroScreenFX.finishedProcessing();
        }  

        initializeCalibrationSortingDelayA_C();
        
        // Example: "WOLFViewer3.2.1.exe" gives the title "WeldeZo WOLFViewer 3.2.1
        // FW:<version> ©<current year>". The FW part appears only when connected, showing " N/A"
        // if no version was returned.
        String version = wolfVersionName.replace("WOLFViewer", "");
        version = version.replace(".exe", "");
        String wvTitle = "WeldeZo WOLFViewer " + version;
        if (this.hardwareConnectionController.isSorterConnected()) {
            versionHousing = hardwareConnectionController.getRecentFirmwareVersion();
            wvTitle = wvTitle + " FW:" + ((versionHousing != null)?  versionHousing.getVersionString() : " N/A");
        }
        wvTitle = wvTitle + " " + "©" + Year.now().getValue();
        stage.setTitle(wvTitle);

        // In debug mode the update check is skipped. Otherwise it runs after 5 s on its own
        // thread, so startup is not held up.
        if(!debug) {
            new Thread(() -> {
                try {
                    Thread.sleep(5000);

                    if (isInternetAccess()) {
                        wVU.newWolfVersionDownloadProcess();
                    }
                } catch (InterruptedException e) {
                    log.error("Timed Out During WolfViewer Download Check: " + e);
                }
            }).start();

        }
        
        setVisible(true);

        setOnDragOver(event -> handleDragOver(event));
        setOnDragDropped(event -> handleDragDropped(event));

        // This syncs with the status stream before resetting hardware counts, so the counts start
        // from the first packet. A failure is only logged.
        Executors.newSingleThreadExecutor().submit(new Thread(() -> {
            try {
                this.hardwareConnectionController.getDataQuerier().syncStatusStream();
                resetHardwareCounts();
            } catch (InterruptedException | IOException e) {
                log.error("Retrieving first data packet failed");
            }
        }));
        
        // The S3 file check runs only when the sorter is connected and internet access is
        // available.
        if (this.hardwareConnectionController.isSorterConnected() && isInternetAccess()) {
            new Thread(() -> {
                CheckS3XMLFiles fileChecker = new CheckS3XMLFiles(mWolfConfig.getSerialNumber());
                fileChecker.execute();
            }).start();
        }

        mCartridgeTimeline.playFromStart();
        
        WolfTracer tracer = WolfTracer.getInstance();
        tracer.start();
        
        // This runs after the connection attempts, so in debug mode with the extra laser mode the
        // Gen2 laser config overrides what was read from the hardware.
        if (NanoGUIModel.isDebug() && mExtraSpecial2LaserMode) {
            mWolfConfig.setLaserConfig(WolfGeneration.Gen2, 0);
        }
        
        rfIdCartridgeSetup = new RfIdCartridgeSetup(this);
        this.crashRecoveryFileManager = CrashRecoveryFileManager.getInstance();
        SystemStatistics systemStatistics = SystemStatistics.getInstance();
        systemStatistics.checkScreenResolutionSetting();
    }
    
    /**
     * Sets the new wolf workflow status.
     * @param status    new wolf workflow status
     */
    public static void setNewWolfStatus(WorkflowStatus status)  {
        NanoGUIModel.setWolfPreviousStatus(NanoGUIModel.getWolfStatus());
        NanoGUIModel.setWolfStatus(status);
        ApplicationMenuBarController.getInstance().updateLoadTemplateMenuItem();

        if(WorkflowStatus.IDLE.equals(status))  {
            switch (NanoGUIModel.getWolfPreviousStatus())   {
                case PRIMING:
                case FLUSHING:
                case CALIBRATING:
                case ANALYZING:
                case SORTING:
                    NanoGUIModel.setJustFinished(true);
                    break;
                default:
                    NanoGUIModel.setJustFinished(false);
                    break;
            }
        }
        else {
            NanoGUIModel.setJustFinished(false);
        }
    }
    
    /**
     * Gets the finished status of the previous workflow if it just finished,
     * otherwise the current wolf status.
     */
    public static WorkflowStatus getWolfFinishStatus()  {
        if(NanoGUIModel.isJustFinished())   {
            NanoGUIModel.setJustFinished(false);
            switch (NanoGUIModel.getWolfPreviousStatus())   {
                case PRIMING:
                    return WorkflowStatus.PRIMING_FINISHED;
                case FLUSHING:
                    return WorkflowStatus.FLUSHING_FINISHED;
                case CALIBRATING:
                    return WorkflowStatus.CALIBRATING_FINISHED;
                case ANALYZING:
                    return WorkflowStatus.ANALYZING_FINISHED;
                case SORTING:
                    return WorkflowStatus.SORTING_FINISHED;
                default:
                    return NanoGUIModel.getWolfStatus();
            }
        }
        else {      
            return NanoGUIModel.getWolfStatus();
        }
    }

    public static Iterable<IFCSFacade> getFCSFiles() {
        return NanoGUIGetter.getInstance().getNanoGUI().getFilePaneFX().getFilePane().getListFCS();
    }

    public static IFCSFacade getCollectingFCS() {
        return collectingFCS;
    }

    public static void setCollectingFCS(IFCSFacade fcsFacade) {
        collectingFCS = fcsFacade;
    }

    public static NanoGUI returnGUI() {
        return mReference;
    }
    
    /**
     * This uses the same cleanup as the constructor, so the version passed to the updater matches
     * this value.
     */
    public static String getWolfVersionNumber() {
        //define the version number
        String cleanedVersionNumber = wolfVersionName.replaceAll(".exe","");
        return cleanedVersionNumber.replaceAll("[^\\d.]", "");
    }

    public static ChipAlignmentGUI getChipAlignmentGUI() {
        return mChipAlignmentGUI;
    }

    public static void setChipAlignmentGUI(ChipAlignmentGUI mChipAlignmentGUI) {
        NanoGUI.mChipAlignmentGUI = mChipAlignmentGUI;
    }   

    /**
     * Spaces are removed before matching, so "123 456 789" is checked as "123456789". An all-digit
     * ID must be exactly 9 digits and also pass UtilityMethods.RFIDTagCheck, which is given the
     * untrimmed argument. Any other ID needs a dash: digits, then optional "digits+C/P/G", then
     * optional "digits+F/S". For example "12-3C-4F" passes and "12-3X" fails. Null input throws,
     * and an empty string returns false.
     */
    public static boolean cartridgeIdFormatCheck(String cartridgeId)   {
        String trimmedCartridgeId = cartridgeId.trim();
        trimmedCartridgeId = trimmedCartridgeId.replace(" ", "");
        if(trimmedCartridgeId.matches("\\d+"))   {
            return trimmedCartridgeId.length() == 9 && UtilityMethods.RFIDTagCheck(cartridgeId);
        }
        else if(!trimmedCartridgeId.contains("-")) {
            return false;
        }
        else   {
            String[] splitter = trimmedCartridgeId.split("-");
            // split drops trailing empty strings, so "-" or "---" gives length 0, and "12-" gives
            // just ["12"] and is accepted.
            if (splitter.length > 3 || splitter.length == 0) {
                return false;
            } else if (!splitter[0].matches("\\d+")) {
                return false;
            } else if (splitter.length > 1 && !splitter[1].matches("\\d+[CcPpGg]")) {
                return false;
            } else if (splitter.length == 3) {
                return splitter[2].matches("\\d+[FfSs]");
            }
            return true;
        }
    }

    /**
     * This is created on the first call, and later calls return the same instance.
     */
    public CalibrationCrashRecoverData getCalibrationCrashRecoverData() {
        if(calibrationSuccessCrashRecoveryData == null) {
            calibrationSuccessCrashRecoveryData = new CalibrationCrashRecoverData(mChipAlignmentGUI, this.crashRecoveryFileManager, returnGUI());
        }
        return calibrationSuccessCrashRecoveryData;
    }

    public boolean isGUIUpdating() {
        return isUpdating;
    }

    /**
     * Gets the hardware connection controller.
     */
    @Override
    public HardwareConnectionController getHardwareConnectionController(){   
        return this.hardwareConnectionController;
    }
    
    /**
     * Callers get the live list held here, not a copy.
     */
    public ArrayList<NanoGate> getGates() {
        return gates;
    }

    /**
     * The field is volatile, so other threads see the replaced list.
     */
    public void setGates(ArrayList<NanoGate> gates) {
        this.gates = gates;
    }

    /**
     * This must toggle the same controls as enableCollection so the two stay symmetric.
     */
    private void disableCollection() {
        mCollectionCriteriaPanel_fx_controller.setEnableAll(false, mSingleCellSettings.isSingleCellOn());
        mAlignChipBtnFX.setDisable(true);
        mSortButtonFX.setDisable(true);
        mAnalyzeButtonFX.setDisable(true);
        mStopBtnFX.setDisable(true);
        mFlushChipBtnFX.setDisable(true);
    }

    private void enableCollection() {
        mCollectionCriteriaPanel_fx_controller.setEnableAll(true, mSingleCellSettings.isSingleCellOn());
        mAlignChipBtnFX.setDisable(false);
        mSortButtonFX.setDisable(false);
        mAnalyzeButtonFX.setDisable(false);
        mStopBtnFX.setDisable(false);
        mFlushChipBtnFX.setDisable(false);
    }
    
    @Override
    public void updateSelector() {
        if(filePaneFX != null) {
            filePaneFX.getFilePane().updateCurrentSelection();
        }
    }

    @Override
    public void updateTriggerEventCount(IFCSFacade fcsFacade, boolean isInitialize) {
        long aTriggerCount;
        long cTriggerCount;
        if(isInitialize) {
            aTriggerCount = fcsFacade.getNanoFCS().getCollectionStats().getATriggerPreviousCount();
            cTriggerCount = fcsFacade.getNanoFCS().getCollectionStats().getCTriggerPreviousCount();
        }
        else {
            aTriggerCount = fcsFacade.getATriggerLatestCount();
            cTriggerCount = fcsFacade.getCTriggerLatestCount();
        }
        // In NORMAL single-cell mode G1 shows the sum and G2 is left unchanged. For example A=120
        // and C=30 show G1 "150". In all other cases G1=A and G2=C.
        if(mSingleCellSettings.isSingleCellOn() && SingleCellMode.NORMAL.equals(mSingleCellSettings.getSingleCellMode())) {
            mSortingControlsController.setG1ChannelCounter(String.valueOf(aTriggerCount + cTriggerCount));
        }
        else {
            mSortingControlsController.setG1ChannelCounter(String.valueOf(aTriggerCount));
            mSortingControlsController.setG2ChannelCounter(String.valueOf(cTriggerCount));
        }
    }

    @Override
    public void setSorterConnectionStatus(TCPClient.Status status) {
        // The whole body runs on the FX thread, because this may be called from network threads.
        // Statuses other than CONNECTED and DISCONNECTED only refresh detection settings and
        // repaint.
        HelperMethods.runLater(() -> {
            if(status == TCPClient.Status.CONNECTED) {
            //update status of connection button to green
            mConnectionIndicator_fx_controller.setSorterIndicator(LightColor.GREEN);
            mLeftButtonPanel_fx_controller.setTitle("WOLF Sorter");
            
            //get the firmware version
            this.hardwareConnectionController.getFirmwareVersion();
            if (mWolfConfig.isGen2Config()) {
                mLeftButtonPanel_fx_controller.refreshGen2Buttons();
            } else {
                mLeftButtonPanel_fx_controller.refreshGen1Buttons();
            }
            
            // When the sorter reconnects mid-run, this return skips camera, alignment, homing and
            // light source setup. It also skips the detection settings update and the indicator
            // repaint at the end of this lambda.
            if(NanoGUIModel.getWolfStatus() != WorkflowStatus.IDLE) {
                return;
            }
            
            this.hardwareConnectionController.sendCameraSettings((short)1, 0.0, 5.0);
                
            ChipAlignmentGUI.onReconnect();
            this.setupChipAlignment();

            this.homingMotorInitialization();
            
            mLightSourceOption_fx_controller.setEnabled();
            mLightSourceOption_fx_controller.collapsePane(false);
            }
            else if (status == TCPClient.Status.DISCONNECTED) {
            //update status of connection button to red
                        
                cacheFilePointsOnReset();
                log.info("Sorter Disconnected");
                mConnectionIndicator_fx_controller.setSorterIndicator(LightColor.RED);
                mLeftButtonPanel_fx_controller.setTitle("WOLF Sorter (NOT READY)");
                
                mLightSourceOption_fx_controller.setDisabled();
                mLightSourceOption_fx_controller.collapsePane(true); 
            }

            IFCSFacade selectedFCS = this.getFilePaneFX().getFilePane().getSelectedFCS();

            AdvancedSettingsController.getInstance().updateDetectionSettings(NanoGUIModel.getWolfStatus(), status, selectedFCS);

            mConnectionIndicator_fx_controller.repaint();               
        });
    }

    /**
     * This replaces the cached errors with the current ones. An element that is not an
     * ErrorMessage throws ClassCastException.
     */
    public void updateErrors() {

        List list = GUIDataHousing.getErrors();
        mReceiveErrorsList.clear();

        for (Object msg : list) {
            mReceiveErrorsList.add((ErrorMessage)msg);
        }
    }

    /**
     * Clearing also turns the error indicator back to green.
     */
    @Override
    public void clearErrors() {
        mReceiveErrorsList.clear();
        mConnectionIndicator_fx_controller.setErrorIndicator(LightColor.GREEN);
    }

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
            housing.setMinSortInterval(Constants.WOLF_MIN_SORT_INTERVAL_SORTING);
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

    /**
     * Reads the run settings, builds the plate and PlatingParameters, picks the DAQ device,
     * registers the listener and starts plating, then sends the firmware gates. Only
     * SingleCellException is caught here. latestCartridgeReaderData must already be set, and the
     * selected-wells string must parse.
     */
    private void startSingleCellSorting() {

        try {
            N1DeviceSpecification n1Spec = mSingleCellSettings.getN1HardwareSpec();
            String focusingWell = mSingleCellSettings.getFocusingWell();
            int cellsPerFocusWell = mSingleCellSettings.getCellsPerAnalysisWell();
            // Expects at least four underscore-separated fields, startRow_startCol_endRow_endCol,
            // such as "0_0_7_11". Unlike the focusing wells, they are passed to getWell unchanged.
            String[] selectedWells = mSingleCellSettings.getSelectedWellsString().split("_");

            IFCSFacade sortingFCS = getCollectingFCS();
            sortingFCS.getNanoFCS().setFocusingWellsStatus(mSingleCellSettings.getPlateAnalysisMode() ? "On" : "Off");
            sortingFCS.getNanoFCS().setSelection(mSingleCellSettings.getSelectedWellsString());
            sortingFCS.getNanoFCS().setSingleCellPlateSize(mSingleCellSettings.getSizeOfPlate() + "");

            sortingFCS.setSingleCellMode(mSingleCellSettings.isSingleCellOn() ? SingleCellMode.NORMAL : SingleCellMode.NONE);
            sortingFCS.setIsSlugSW(true);

            int startRow = Integer.parseInt(selectedWells[0]);
            int startCol = Integer.parseInt(selectedWells[1]);
            int endRow = Integer.parseInt(selectedWells[2]);
            int endCol = Integer.parseInt(selectedWells[3]);

            // Build Plate Object from Settings
            int plateWellCount = mSingleCellSettings.getSizeOfPlate();
            // Any plate size other than 96 uses the 384-well origin.
            double plateXInitPosition = plateWellCount == 96 ?n1Spec.getp96WellPlateXInitPosition() :n1Spec.getp384WellPlateXInitPosition();
            double plateYInitPosition = plateWellCount == 96 ?n1Spec.getp96WellPlateYInitPosition() :n1Spec.getp384WellPlateYInitPosition();
            Plate plate = PlateConfigService.buildPlate(plateWellCount, mSingleCellSettings.getWellType(), plateXInitPosition, plateYInitPosition);

            // Transform focusing wells into list of Well objects
            List<Well> focusingWells = new ArrayList<>();
            if(focusingWell != null && !focusingWell.isEmpty())
            {
                try {
                    String[] focusingWellSplit = focusingWell.split("/");

                    // Focusing wells are stored as "row_col/row_col" with zero-based indices and
                    // are shifted by one for getWell. For example, "2_3/5_7" gives wells (3,4) and
                    // (6,8).
                    int focusingWellARow = Integer.parseInt(focusingWellSplit[0].split("_")[0]) + 1;
                    int focusingWellACol = Integer.parseInt(focusingWellSplit[0].split("_")[1]) + 1;

                    int focusingWellCRow = Integer.parseInt(focusingWellSplit[1].split("_")[0]) + 1;
                    int focusingWellCCol = Integer.parseInt(focusingWellSplit[1].split("_")[1]) + 1;

                    focusingWells.add(plate.getWell(focusingWellARow, focusingWellACol));
                    focusingWells.add(plate.getWell(focusingWellCRow, focusingWellCCol));
                }catch (Exception e) {
                    log.error("Error parsing focusing well from settings", e);
                    focusingWells.clear();
                }
            }

            double finalDipDepth = calculateFinalDipDepth(plate, n1Spec);

            float sampleFlowRate = latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate();

            PlatingParameters platingParameters = PlatingParameters.builder()
                    .plate(plate)
                    .cartridgeId(nanoGUIModel.getCartridgeTrackingInformationModel().getCartridgeID())
                    .cellsPerWell(mSingleCellSettings.getCellsPerWell())
                    .slugBufferPreSort(mSingleCellSettings.getSlugBufferPreSortStd())
                    .slugBufferPostSort(mSingleCellSettings.getSlugBufferPostSortStd())
                    .transitTimeA(mSingleCellSettings.getTransitTimeA())
                    .transitTimeC(mSingleCellSettings.getTransitTimeC())
                    .samplePumpSpeedUlPerMin(sampleFlowRate)
                    .sheathPumpSpeedUlPerMin(mSingleCellSettings.getSingleCellSheathFlowRate())
                    .wellSelection(new WellSelection(plate.getWell(startRow, startCol), plate.getWell(endRow, endCol)))
                    .focusingWells(focusingWells)
                    .cellsPerFocusWell(cellsPerFocusWell)
                    .maxSlugDuration(mSingleCellSettings.getMaxSlugDuration())
                    .enableSingleWellPerRow(false)
                    .sortChannel(mSingleCellSettings.getSortChannel())
                    .mechanicalDipDepthMM(n1Spec.getMechDipLength())
                    .prefillVolume(mSingleCellSettings.getPrefillVolume())
                    .calculatedDipDepthMM(finalDipDepth)
                    .build();

            // build dependencies
            WolfN1Device platingDevice = new WolfN1Device(mSingleCellPrinterController);

            // The DAQ device generation follows the Wolf configuration. Both devices wrap the same
            // hardware connection.
            DAQDevice daqDevice;
            if(getWolfConfig().isGen2Config()){
                daqDevice = new WolfDaqDeviceG2(hardwareConnectionController);
            } else {
                daqDevice = new WolfDaqDeviceG1(hardwareConnectionController);
            }
            // The grid is cleared before plating starts so rows from a previous run cannot receive
            // this run's slug data.
            mSingleCellProgressGridController.clear();

            //Set up the hardware to expect single cell mode
            daqDevice.enableSingleCellMode();
            // Callbacks that touch JavaFX controls or dialogs go through PlatformImpl.runAndWait.
            // It blocks the caller until the FX thread has run the block, so UI updates finish
            // before the callback continues.
            SingleCellListener singleCellListener = new NanoGUI$1(this, platingParameters, sortingFCS);

            platingController.startSingleCellPlating(platingParameters, platingDevice, daqDevice, plate, singleCellListener);

            sendFirmwareGates();

        } catch (SingleCellException e) {
            log.error("Error starting Single Cell Plating", e);
            showErrorDialog(e.getMessage(), "Single Cell Plating Error");
        }

    }

    /**
     * Worked example, all in mm: mechDipLength 10, fill height 5, plate Z offset 1 gives
     * mechanical 12, calculated 12 - 5 + 2 - 1 = 8, cap 12 - 1 = 11, result 8. Because calculated
     * equals cap + (2 - fill), the fill height lowers the result only when it is above 2; with
     * fill 1 the result is the cap, 11.
     */
    private double calculateFinalDipDepth(Plate plate, N1DeviceSpecification n1Spec) {
        double fillHeight = plate.getWellConfig().calcFluidZLevelFromBottom(mSingleCellSettings.getPrefillVolume());
        double mechanicalDipDepthMM = n1Spec.getMechDipLength() + 2.0;
        double dipBelowFluidSurface = 2;
        double calcDipDepth = mechanicalDipDepthMM - fillHeight + dipBelowFluidSurface - mSingleCellSettings.getPlateZOffset();
        return Math.min(mechanicalDipDepthMM - mSingleCellSettings.getPlateZOffset(), calcDipDepth);
    }

    /**
     * Returns a one-element array because the lambda cannot assign a local. The element is null
     * when the user cancels. runAndWait blocks until the dialog closes. Collection is re-enabled
     * whether or not a file was picked.
     */
    public static File[] saveSingleCellCSVDialog(final String baseFileName) {
        final FileChooser saveFCSFileFX = Dialogs.createSafeFileChooser();
        final File[] selectedFile = {null};
        saveFCSFileFX.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV file", "*.csv"));

        saveFCSFileFX.setTitle("Save Single Cell CSV File");
        saveFCSFileFX.setInitialFileName(baseFileName);
        // The last chosen folder is reused only if it was stored and still exists. Otherwise the
        // chooser keeps its default.
        File initialDirectory = new File(singleCellCsvPreferences.get("singleCellCSVLocation", ""));
        if(!singleCellCsvPreferences.get("singleCellCSVLocation", "").isEmpty() && initialDirectory.exists()) {
            saveFCSFileFX.setInitialDirectory(initialDirectory);
        }

        log.info("SingleCell Save Dialog Opening");
        PlatformImpl.runAndWait(()->{
            log.info("SingleCell Save Dialog Opening");
            selectedFile[0] = saveFCSFileFX.showSaveDialog(NanoGUI.returnGUI().getStage());
            if(selectedFile[0] != null) {
                singleCellCsvPreferences.put("singleCellCSVLocation", selectedFile[0].getParentFile().getAbsolutePath());
            }
            NanoGUI.returnGUI().enableCollection();
        });
        return selectedFile;
    }

    /**
     * Only the first sort event's measurements are mapped, and a slug with no sort events yields
     * an empty map. The measurement named as the trigger channel width is matched as "Width".
     * Names with no matching parameter type are dropped.
     */
    private Map<ParameterType, Integer> createWellDataMap(Slug slug, AbstractLaserComboTypeParameters laserCombo) {
        Map<ParameterType, Integer> parameterMap = new HashMap();
        if(slug.getSortEvents().isEmpty()) {
            return parameterMap;
        }
        slug.getSortEvents().get(0).getMeasurements().forEach(daqMeasurement -> {
            Arrays.stream(laserCombo.getParameterTypes())
                    .filter(parameterType -> {
                        String name = daqMeasurement.getName().equals(NanoGUI.returnGUI().getTriggerChannelWidth()) ? "Width" :
                                daqMeasurement.getName();
                        return parameterType.getOriginalName().equals(name);})
                    .findFirst()
                    .ifPresent(parameterType -> parameterMap.put(parameterType, daqMeasurement.getValue()));
        });
        return parameterMap;
    }

    /**
     * Errors are logged, not thrown, so one failed slug file does not stop the plate.
     */
    final void generateCSVFile(File selectedFile) {
        try {
            String laser1Nm = String.valueOf(mWolfConfig.getWolfLaserCombo().getLaser1());
            String laser2Nm = String.valueOf(mWolfConfig.getSecondLaser());
            String plateSize = currentFCS.getSingleCellPlateSize();
            String generation = currentFCS.getGeneration().toString();

            log.info("SingleCell Save Dialog file : " + selectedFile.getName());
            byte[] wellDataCSVData = platingController.createWellDataCSVData(laser1Nm, laser2Nm, plateSize, generation, currentFCS.getSingleCellSelection());
            try(FileOutputStream fos = new FileOutputStream(selectedFile)) {
                fos.write(wellDataCSVData);
            }
        }catch (Exception e) {
            log.error("Error generating CSV file", e);
        }
    }

    /**
     * Writes <base>_runData.txt into parentDir. Failures are only logged.
     */
    final void generateRunDataFile(RunData runData, File parentDir, String baseFileName) {
        try {
            File runDataFile = new File(parentDir.getAbsolutePath()
                                    + File.separator + baseFileName +  "_runData.txt");

            log.info("SingleCell Run Data file : " + runDataFile.getAbsolutePath());
            byte[] runDataBytes = runData.generatePrintableRunData().getBytes();
            try(FileOutputStream fos = new FileOutputStream(runDataFile)) {
                fos.write(runDataBytes);
            }
        } catch (Exception e) {
            log.error("Error generating CSV file", e);
        }
    }


    /**
     * Writes <base>_plateMap.csv into parentDir from the plating controller's well map. Failures
     * are only logged.
     */
    final void generatePlateDispenseMapFile(File parentDir, String baseFileName) {
        try {
            File mapFile = new File(parentDir.getAbsolutePath()
                                    + File.separator + baseFileName + "_plateMap.csv");
            log.info("SingleCell Save Plate Map file : " + mapFile.getAbsolutePath());
            byte[] plateMapData = platingController.createWellMapCSVData();
           try(FileOutputStream fos = new FileOutputStream(mapFile)) {
                fos.write(plateMapData);
            }
        } catch (Exception e) {
            log.error("Error generating CSV file", e);
        }
    }

    /**
     * Initial rates are sent at once and analysis rates follow later. A returning cartridge in
     * analysis gets them at 10 s with a 20 s wait bar. A new cartridge gets them at 30 s with a 60
     * s bar. Non-analysis gets them at 30 s with a 50 s bar. Delays are in milliseconds.
     */
    private void setPumpFlowRateNewSample(boolean isAnalysis, boolean isNewCartridge, boolean isSingleCellMode) {
        newSampleTimer = new Timer();
        float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
        float sampleFlowRate = latestCartridgeReaderData.getConfigurationDto().getSamplePump().getAnalysisFlowRate();

        int timerSecs;

        if (isAnalysis) {
            timerSecs = isNewCartridge ? 60 : 20;
        } else {
            timerSecs = 50;
        }

        if (isAnalysis && !isNewCartridge) {
            //Send initial Rates right away
            SendPumpRates sendPumpRates = new SendPumpRates(hardwareConnectionController, 1, latestCartridgeReaderData.getConfigurationDto().getSamplePump().getInitialAnalysisFlowRate(), 2,
                    latestCartridgeReaderData.getConfigurationDto().getSheathPump().getInitialAnalysisFlowRate());

            //Start for returning cartridges
            newSampleTimer.schedule(sendPumpRates, 0);

            //Send Analysis Rates Later
            sendPumpRates = new SendPumpRates(hardwareConnectionController, 1, sampleFlowRate, 2, sheathFlowRate);
            newSampleTimer.schedule(sendPumpRates, 10000);

        }else if (isAnalysis && isNewCartridge) {

            SendPumpRates sendPumpRates = new SendPumpRates(hardwareConnectionController, 1,
                    latestCartridgeReaderData.getConfigurationDto().getSamplePump().getInitialAnalysisFlowRate(), 2,
                    latestCartridgeReaderData.getConfigurationDto().getSheathPump().getInitialAnalysisFlowRate());
            //Start for new cartridges and analysis rates
            newSampleTimer.schedule(sendPumpRates, 0);

            //Send Analysis Rates Later
            SendPumpRates sendFollowOnPumpRates = new SendPumpRates(hardwareConnectionController, 1, sampleFlowRate, 2, sheathFlowRate);

            //Send Analysis Rates Later
            newSampleTimer.schedule(sendFollowOnPumpRates, 30000);

        }else if (!isAnalysis) {
            SendPumpRates sendPumpRates = new SendPumpRates(hardwareConnectionController, 1, latestCartridgeReaderData.getConfigurationDto().getSamplePump().getInitialAnalysisFlowRate(), 2,
                    latestCartridgeReaderData.getConfigurationDto().getSheathPump().getInitialAnalysisFlowRate());
            newSampleTimer.schedule(sendPumpRates, 0);

            //Send Analysis Rates Later
            sendPumpRates = new SendPumpRates(hardwareConnectionController, 1, sampleFlowRate, 2, sheathFlowRate);
            newSampleTimer.schedule(sendPumpRates, 30000);
        }else {
            SendPumpRates sendPumpRates = new SendPumpRates(hardwareConnectionController, 1, latestCartridgeReaderData.getConfigurationDto().getSamplePump().getInitialAnalysisFlowRate(), 2,
                    latestCartridgeReaderData.getConfigurationDto().getSheathPump().getInitialAnalysisFlowRate());
            newSampleTimer.schedule(sendPumpRates, 0);

            //Send Analysis Rates Later
            sendPumpRates = new SendPumpRates(hardwareConnectionController, 1, sampleFlowRate, 2, sheathFlowRate);
            newSampleTimer.schedule(sendPumpRates, 30000);
        }

        // Cancelling the wait bar calls cancelNewSample, which drops any pump rates not yet sent.
        PlatformImpl.runAndWait(() ->{
            Task fluidTask = HelperMethods.createSecWorker(timerSecs);
            HelperMethods.showProgressBarFX("Wait: Sample Stabilizing", fluidTask, this::cancelNewSample);
        });
    }

    /**
     * Cancels pending pump-rate tasks on the current timer, marks the sort aborted, and fires the
     * stop button. mStopBtnFX must be set before this can run.
     */
    private void cancelNewSample(){
        if (newSampleTimer != null) {
            newSampleTimer.cancel();
            newSampleTimer.purge();
        }

        mSorterAborted = true;
        mStopBtnFX.fire();
    }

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
        waitingDialog.setOnHiding(event -> onCvDialogClosed(event));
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

        List<NanoGate> gates = new ArrayList<>();
        CVOptimizationSettings currentCVOptimizationSettings = nanoGUIModel.getCVOptimizationSettings();

        NanoGate scatterGate = currentCVOptimizationSettings.getGate(TelteMexChannelGate.SCATTER);
        NanoGate doubletGate = currentCVOptimizationSettings.getGate(TelteMexChannelGate.DOUBLET);
        // The scatter gate applies in every mode. The doublet gate applies only in rainbow mode.
        if (scatterGate != null)
        {
            gates.add(scatterGate);
        }

        if (currentCVOptimizationSettings.isRainbowMode() && doubletGate != null)
        {
            gates.add(doubletGate);
        }

        // one list of point values per channel
        ArrayList<ArrayList<Integer>> channels = new ArrayList<>();

        for (int i = 0; i < 5; i++)
        {
            channels.add(new ArrayList<>());
            // Each channel gate is added to the gates already chosen. Gates added for earlier
            // channels therefore also apply to later channels. Channels 3 and 4 get no gate of
            // their own.
            if (i == 0 && currentCVOptimizationSettings.isRainbowMode()
                    && currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL1) != null)
            {
                gates.add(currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL1));
            }
            else if (i == 1 && currentCVOptimizationSettings.isRainbowMode()
                    && currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL2) != null)
            {
                gates.add(currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL2));
            }
            else if (i == 2 && currentCVOptimizationSettings.isRainbowMode()
                    && currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL3) != null)
            {
                gates.add(currentCVOptimizationSettings.getGate(TelteMexChannelGate.FL3));
            }

            // channel i (FL1, FL2, FL3, FSC, BSC height) is ps[i] of a Gen1 point; a Gen2 point
            // holds it where INDEX_NAMES_GEN2 names it for laser 1
            int index = mWolfConfig.isGen2Config() ? Arrays.asList(Constants.INDEX_NAMES_GEN2).indexOf(Constants.INDEX_NAMES[i] + "-L1") : i;
            // each channel reads the events from the first
            EventDataIteratorInterface gatedPointsIterator = gallery.getGateRefModel().calculateIntersectionGateLogic(currentFCS.getEventDataIterator(), gates);
            while (gatedPointsIterator.hasNext())
            {
                gatedPointsIterator.becomeNext();
                channels.get(i).add(gatedPointsIterator.getModifiedPoint().ps[index]);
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

        // the iteration's own end: closing the dialog here is no user abort
        waitingDialog.setOnHiding(null);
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
        // NO_OPTIMIZATION yields no movement (0). Ordinals 0 to 4 index the five CV channels.
        if (channelSelected == OptimizationPosition.NO_OPTIMIZATION.ordinal())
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
        return (currentFileName.contains("Sort_")) ? currentFileName : "Sort_" + currentFileName;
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
                mWolfConfig.isGen2Config() ? Constants.INDEX_NAMES_GEN2.length : Constants.EVENT_PARAMETERS_GEN_1, fcsSettings, hardwareConnectionController.getRunDataHousing(), Laser.FREQ_488_NM.frequency(), mWolfConfig.getSecondLaser(), isCompensationChecked));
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
            hardwareConnectionController.getSettings().setMinSortInterval(Constants.WOLF_MIN_SORT_INTERVAL_SORTING);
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

	/**
	 * Resets the sorter on the UI thread, through the logging aspect.
	 */
	@Override
	public void resetSorter_UIThread() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
			N1LoggingAspect aspect = N1LoggingAspect.aspectOf();
			Object[] closureState = new Object[]{this, point};
			aspect.aroundSingleCellControllerMethods(new NanoGUI$AjcClosure1(closureState)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Resets the sorter in two steps around the wait for the last measurements, through the
	 * logging aspect.
	 */
	private void resetSorter() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
			N1LoggingAspect aspect = N1LoggingAspect.aspectOf();
			Object[] closureState = new Object[]{this, point};
			aspect.aroundSingleCellControllerMethods(new NanoGUI$AjcClosure3(closureState)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Runs this single cell workflow step through the logging aspect.
	 */
	final void resetSorter_BeforeWaitingForMeasurements() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
			N1LoggingAspect aspect = N1LoggingAspect.aspectOf();
			Object[] closureState = new Object[]{this, point};
			aspect.aroundSingleCellControllerMethods(new NanoGUI$AjcClosure5(closureState)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			// The advice is declared to throw Throwable and this method declares nothing, so
			// anything it raises, checked or not, is passed through rethrow$.
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Runs this single cell workflow step through the logging aspect.
	 */
	private void resetSorter_AfterWaitingForAllMeasurementsToArrive() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
			N1LoggingAspect aspect = N1LoggingAspect.aspectOf();
			Object[] closureState = new Object[]{this, point};
			aspect.aroundSingleCellControllerMethods(new NanoGUI$AjcClosure7(closureState)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Runs the UI update step of the single cell workflow through the logging aspect.
	 */
	private void resetSorter_UpdateUI() {
		try {
			JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
			N1LoggingAspect aspect = N1LoggingAspect.aspectOf();
			Object[] closureState = new Object[]{this, point};
			aspect.aroundSingleCellControllerMethods(new NanoGUI$AjcClosure9(closureState)
					.linkClosureAndJoinPoint(69648));
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Initialize and show the introduction and help window.
	 */
	private void setupIntroScreen() {
		mIntroScreenFX = new NanoIntroScreenFX(this);

		// This centres the dialog's origin offset by 230 and 111 px. For example, on a 1920x1080
		// screen it lands at x = 960 - 230 = 730 and y = 540 - 111 = 429.
		int x = (int) ((dim.getWidth() / 2) - 230);
		int y = (int) ((dim.getHeight() / 2) - 111);

		mIntroScreenFX.getDialog().setX(x);
		mIntroScreenFX.getDialog().setY(y);
		mIntroScreenFX.getDialog().setResizable(false);
		mIntroScreenFX.getDialog().setAlwaysOnTop(false);
		mIntroScreenFX.showDialog();

	}

	public IFCSFacade exportBulkPDF(IFCSFacade theFCS) {
		// isUpdating stays true only while the current file is swapped. The outgoing file's
		// executor is restarted before it is replaced, unless it is the null file.
		isUpdating = true;

		if (currentFCS != NullFCSFacade.NULL_INSTANCE)
			getCurrentFCS().getNanoFCS().restartExecutor();

		setCurrentFCS(theFCS);
		isUpdating = false;

		/**
		 * Mark the filters for update, then complete an update cycle for the export
		 */
		MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
		gallery.completeUpdateForExport();
		setCurrentFCS(theFCS);
		filePaneFX.getFilePane().setSelect(theFCS);
		return currentFCS;
	}

	public IFCSFacade getSelectedFCS() {
		/**
		 * If we are exporting or doing manual compensation, only the manual
		 * compensation matrix follows the selection.
		 */
		if (nanoGUIModel.getIsExporting() || nanoGUIModel.isManualCompensation()) {
			// In export or manual compensation mode the current file never changes here. Only the
			// manual matrix editor is pointed at a different selection, and only if that editor
			// exists.
			if (!currentFCS.hasSameFCS(filePaneFX.getFilePane().getSelectedFCS()) && (manualCompensationEditableMatrixController != null)) {
				// TODO: check if empty string works or not.
				if (filePaneFX.getFilePane().getSelectedFCS().getFileName().equals(""))
					return currentFCS;
				manualCompensationEditableMatrixController.updateCurrentFCSFacade(filePaneFX.getFilePane().getSelectedFCS());
			}
			return currentFCS;
		}

		/**
		 * If the file tree has selected a different file than the current one, switch
		 * to it, refresh the plate analyzer and detection settings, and reset the PMT
		 * voltages from the new current file
		 */
		if (!currentFCS.hasSameFCS(filePaneFX.getFilePane().getSelectedFCS())) {
			isUpdating = true;

			/**
			 * Restart the executor of the previously selected file
			 */
			if (currentFCS != NullFCSFacade.NULL_INSTANCE)
				currentFCS.getNanoFCS().restartExecutor();

			setCurrentFCS(filePaneFX.getFilePane().getSelectedFCS());

			isUpdating = false;

			/**
			 * Tells the measurements distribution thread that the filters should be
			 * updated before measurements are distributed
			 */
			MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

			// The plate analyzer controller and view are fetched lazily from the menu bar
			// controller and then cached in static fields for every instance.
			if (mPlateAnalyzerController == null) {
				mPlateAnalyzerController = ApplicationMenuBarController.getInstance().getPlateAnalyzerController();
			}
			if (mPlateAnalyzerViewFX == null) {
				mPlateAnalyzerViewFX = ApplicationMenuBarController.getInstance().getPlateAnalyzerViewFX();
			}
			/**
			 * Reload the plate analyzer if it is shown: with the new file's cells in
			 * normal mode, empty otherwise
			 */
			if (currentFCS != NullFCSFacade.NULL_INSTANCE) {
				// runAndWait blocks until the analyzer has reloaded, so callers get the file back
				// only after its plate view matches it. Only NORMAL mode loads the file's cells;
				// other modes load the null file.
				if (currentFCS.getSingleCellMode() == SingleCellMode.NORMAL
						&& mPlateAnalyzerController.isShown()) {
					PlatformImpl.runAndWait(() -> {
						currentFCS.setCellSelected(null);
						mPlateAnalyzerViewFX.toFront();
						mPlateAnalyzerController.loadFromTuples(currentFCS);
						mPlateAnalyzerController.resetThresholds();
						mPlateAnalyzerViewFX.refreshView();

					});
				} else if (mPlateAnalyzerController.isShown() && mPlateAnalyzerViewFX != null) {
					PlatformImpl.runAndWait(() -> {
						currentFCS.setCellSelected(null);
						mPlateAnalyzerViewFX.toFront();
						mPlateAnalyzerController.loadFromTuples(NullFCSFacade.NULL_INSTANCE);
						mPlateAnalyzerController.resetThresholds();
						mPlateAnalyzerViewFX.refreshView();
					});
				}
			}
			/**
			 * Update the detection settings for the current connection state and reset
			 * the PMT sliders to the values saved with the file
			 */
			TCPClient.Status connectionStatus = hardwareConnectionController.isSorterConnected() ? TCPClient.Status.CONNECTED : TCPClient.Status.DISCONNECTED;
			AdvancedSettingsController.getInstance().updateDetectionSettings(NanoGUIModel.getWolfStatus(), connectionStatus, filePaneFX.getFilePane().getSelectedFCS());

			resetSliderToOriginalFCS(currentFCS);
			HelperMethods.runLater(() -> mCompensationOptions_fx_controller.setResetCountButtonEnabled(true));
		} else {

			// On an unchanged selection, the reset count button is enabled only while the shown
			// file is the one collecting.
			HelperMethods.runLater(() -> mCompensationOptions_fx_controller.setResetCountButtonEnabled(currentFCS.hasSameFCS(collectingFCS)));
			if (currentFCS != NullFCSFacade.NULL_INSTANCE) {
				if (currentFCS.getMatrixUsed() == null) {
					mCompensationOptions_fx_controller.setMatrixNameText("Uncompensated");
				} else {
					mCompensationOptions_fx_controller.setMatrixNameText(currentFCS.getMatrixUsed().getMatrixName());
				}
			} else {
				mCompensationOptions_fx_controller.setMatrixNameText("");
			}
		}
		return currentFCS;
	}

	/**
	 * Find the saved PMT gain values from a FCS file & set the interface values.
	 *
	 * @param fcsFacade
	 */
	private void resetSliderToOriginalFCS(IFCSFacade fcsFacade) {
		// This is queued on the FX thread, so the sliders change after this method returns. Both
		// the null facade and the gallery's null file are refused and only logged.
		PlatformImpl.runLater(() -> {

			if (fcsFacade != NullFCSFacade.NULL_INSTANCE && !NanoGallery.mNullFCS.hasSameFCS(fcsFacade)) {
				// mFileSwapping is raised only around setCurrentVoltages. It is not lowered if
				// that call throws.
				mFileSwapping = true;

				AdvancedSettingsController.getInstance().setCurrentVoltages(fcsFacade);
				mFileSwapping = false;

				// Settings are pushed only when the workflow is neither sorting nor analyzing,
				// paused or not. A run in progress keeps its trigger settings.
				WorkflowStatus status = NanoGUIModel.getWolfStatus();
				if (status != WorkflowStatus.SORTING && status != WorkflowStatus.ANALYZING &&
						status != WorkflowStatus.ANALYZING_PAUSED && status != WorkflowStatus.SORTING_PAUSED)
					AdvancedSettingsController.getInstance().updateSettings(AdvancedSettingsController.getInstance().getTriggerChannelBox());
			} else {
				log.error("Can't reset the PMT sliders, gains are not present in NanoFCS object!");
			}

		});
	}

	/**
	 * Store the current trigger channel, threshold and voltages in the given FCS file.
	 *
	 * @param fcsFacade
	 */
	public void keepAdvancedSettingValues(IFCSFacade fcsFacade) {
		/**
		 * Synchronize the threshold value of the selected File with the one
		 * represented in the advanced settings box
		 */
		log.info("Current Threshold: " + AdvancedSettingsController.getInstance().getTriggerThreshold() + " FCS File Threshold: " + fcsFacade.getTriggerThreshold() + ", Setting FCS file to current threshold");
		// The trigger is stored before the voltages, the same order
		// copyAdvancedSettingValuesFromFCS uses.
		fcsFacade.getNanoFCS().setTriggerStatus(AdvancedSettingsController.getInstance().getTriggerChannelBox(), AdvancedSettingsController.getInstance().getTriggerThreshold(), AdvancedSettingsController.getInstance().getLaserBeingUsed());

		/**
		 * Update the PMT gains in the file's FCS settings with the ones represented in
		 * the advanced settings
		 */
		AdvancedSettingsController.getInstance().updateVoltagesFcsSettings(fcsFacade);
	}

	/**
	 * Voltages are matched by original name, and only the first match in the destination is set.
	 * Destination settings with no source counterpart keep their voltage, and extra source
	 * settings are ignored.
	 */
	private void copyAdvancedSettingValuesFromFCS(IFCSFacade dstFCS, IFCSFacade srcFCS) {
		/**
		 * Copy the trigger settings of the source file, then the voltages of the
		 * settings with matching names
		 */
		dstFCS.getNanoFCS().setTriggerStatus(srcFCS.getTriggerChannelName(), srcFCS.getTriggerThreshold(), srcFCS.getTriggerLaserUsed());
		final FCSSetting[] destFcsSettings = dstFCS.getFCSSettings().settings;
		for (FCSSetting srcFCSSetting : srcFCS.getFCSSettings().settings) {
			for (FCSSetting destinationFCSSetting : destFcsSettings) {
				if (destinationFCSSetting.getOriginalName().equals(srcFCSSetting.getOriginalName())) {
					destinationFCSSetting.setVoltage(srcFCSSetting.getVoltage());
					break;
				}
			}
		}
	}

	public void selectorUpdated() {

		// If the cursor is already WAIT, an outer caller owns it. The cursor is left alone so it
		// is not reset to DEFAULT before that caller finishes.
		if (scene.getCursor().equals(Cursor.WAIT)) {
			gallery.updateAll();
		} else {
			scene.setCursor(Cursor.WAIT);
			gallery.updateAll();
			scene.setCursor(Cursor.DEFAULT);
		}
	}

	/**
	 * Prompt the User if they would like to use the previous detection settings
	 * saved in the selected file or the current detection settings represented in
	 * the program
	 *
	 * @return true if the user cancelled
	 */
	public boolean promptVoltageChangeFromUser() {
		// Reading the selection may switch the current file and reset sliders as a side effect.
		// With nothing selected there is nothing to compare, so this is not a cancel.
		final IFCSFacade fcsFacade = this.getSelectedFCS();
		if (fcsFacade == NullFCSFacade.NULL_INSTANCE)
			return false;
		boolean isGen2Config = mWolfConfig.isGen2Config();

		// get the current detection settings of the GUI and of the selected file
		// Gen I first
		int currentFCSVolt1 = 0;
		int currentFCSVolt2 = 0;
		int currentFCSVolt3 = 0;
		int guiFCSVolt1 = AdvancedSettingsController.getInstance().getVoltageValue(0);
		int guiFCSVolt2 = AdvancedSettingsController.getInstance().getVoltageValue(1);
		int guiFCSVolt3 = AdvancedSettingsController.getInstance().getVoltageValue(2);

		int currentFCSVolt4 = 0;
		int currentFCSVolt5 = 0;
		int guiFCSVolt4 = 0;
		int guiFCSVolt5 = 0;

		if (isGen2Config) {

			guiFCSVolt4 = AdvancedSettingsController.getInstance().getVoltageValue(4);
			guiFCSVolt5 = AdvancedSettingsController.getInstance().getVoltageValue(5);

			currentFCSVolt1 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL1_L1);
			currentFCSVolt2 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL2_L1);
			currentFCSVolt3 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL3_L1);

			currentFCSVolt4 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL4_L1);
			currentFCSVolt5 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL5_L1);

			/**
			 * If the values represented in the AdvancedSettings menu match the values of
			 * the currently selected FCS File, there is no point in prompting the user
			 * which set of detection settings he/she wants to use.
			 */
			if ((currentFCSVolt1 != guiFCSVolt1) || (currentFCSVolt2 != guiFCSVolt2)
					|| (currentFCSVolt3 != guiFCSVolt3)
					|| currentFCSVolt4 != guiFCSVolt4
					|| currentFCSVolt5 != guiFCSVolt5
					|| !fcsFacade.getNanoFCS().getTriggerChannelName().equals(AdvancedSettingsController.getInstance().getTriggerChannelBox())
					|| fcsFacade.getNanoFCS().getTriggerThreshold() != AdvancedSettingsController.getInstance().getTriggerThreshold()) {
				// do nothing and proceed to next option pane.
			} else {
				return false;
			}
		} else {
			currentFCSVolt1 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL1_Gen1);
			currentFCSVolt2 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL2_Gen1);
			currentFCSVolt3 = fcsFacade.getMilliVoltageFcsSettings(FluorescentChannel.FL3_Gen1);

			/**
			 * If the values represented in the AdvancedSettings menu match the values of
			 * the currently selected FCS File, there is no point in prompting the user
			 * which set of detection settings he/she wants to use.
			 */
			if ((currentFCSVolt1 != guiFCSVolt1) || (currentFCSVolt2 != guiFCSVolt2)
					|| (currentFCSVolt3 != guiFCSVolt3)

					|| !fcsFacade.getNanoFCS().getTriggerChannelName().equals(AdvancedSettingsController.getInstance().getTriggerChannelBox())
					|| fcsFacade.getNanoFCS().getTriggerThreshold() != AdvancedSettingsController.getInstance().getTriggerThreshold()) {
				// do nothing and proceed to next option pane.
			} else {
				return false;
			}

		}
		/**
		 * Ask the user whether to use the detection settings of the selected file or
		 * the ones currently displayed in the UI
		 */
		int rtn = HelperMethods.JFXThreeOptionSelect("Your Detection Settings Have Changed!", null,
				"Would you like to use previous detection settings or current detection settings?", "Previous",
				"Current", "Cancel");

		// The stage is brought forward again after the modal dialog closes.
		stage.toFront();
		/**
		 * "Previous" resets the UI to the file's settings, "Current" writes the UI
		 * settings into the file, anything else cancels
		 */
		if (rtn == 0) {
			resetSliderToOriginalFCS(fcsFacade);
		} else if (rtn == 1) {
			keepAdvancedSettingValues(fcsFacade);
		} else {
			return true;
		}

		return false;

	}

	/**
	 * Apply the loaded detection settings of the user locally and send them to the
	 * hardware
	 */
	public void loadSettings(WOLFSettings newWOLFSettings) {
		log.info("Loading Settings");
		// The whole read-modify-send of the settings housing runs under the controller's monitor.
		synchronized (hardwareConnectionController) {
			// set settings to new values.

			SettingsHousing currentSettingsHousing = hardwareConnectionController.getSettings();
			// The old values are captured before any setter runs, so logModifiedSettings can
			// report the difference.
			SettingsHousingLoggingInfo previousSettingsInfo = new SettingsHousingLoggingInfo(currentSettingsHousing);

			/**
			 * 1: Update the locally hosted SettingsHousing object with the new values
			 */

			currentSettingsHousing.setPZTFirstSlope((float) newWOLFSettings.getFirstSlope());
			currentSettingsHousing.setPZTSecondSlope((float) newWOLFSettings.getSecondSlope());
			currentSettingsHousing.setPZTMaxSlope((float) newWOLFSettings.getMaxThreshold());

			AdvancedSettingsController advancedSettingsController = AdvancedSettingsController.getInstance();
			/**
			 * 1B: set the trigger in the advanced settings first, then take its channel
			 * index as the primary axis.
			 */
			advancedSettingsController.setTriggerSpecifications(newWOLFSettings.getTriggerThreshold(), newWOLFSettings.getTriggerChannel());
			currentSettingsHousing.setPrimaryAxis((short) advancedSettingsController.getTriggerChannelIndex());
			currentSettingsHousing.setPrimaryThreshold(newWOLFSettings.getTriggerThreshold());

			currentSettingsHousing.setWhiteOutStart((float) newWOLFSettings.getBlackoutStart());
			currentSettingsHousing.setWhiteOutWidth((float) newWOLFSettings.getBlackoutWidth());
			// The cast truncates the width, so 250.9 is stored as 250. The field holds 10_000
			// until settings are first loaded.
			mPreviousWhiteOutWidth = (int) newWOLFSettings.getBlackoutWidth();
			// getPMTGains() must hold at least getNumberOfPMTs() entries, or indexing throws
			// partway through with the housing half updated. Gains above index 5 only set a
			// slider.
			for (int i = 0; i < advancedSettingsController.getNumberOfPMTs(); i++) {
				double pmtGain = newWOLFSettings.getPMTGains()[i];
				// A gain is shown in millivolts and truncated. For example, 0.5555 becomes 555.
				advancedSettingsController.setVoltageValue((int) (pmtGain * 1000), i);
				if (i == 0)
					currentSettingsHousing.setFluorescenceMultiplier1((float) pmtGain);
				else if (i == 1)
					currentSettingsHousing.setFluorescenceMultiplier2((float) pmtGain);
				else if (i == 2)
					currentSettingsHousing.setFluorescenceMultiplier3((float) pmtGain);
				else if (i == 3) {
					currentSettingsHousing.setBackScatterGain((float) pmtGain);
					log.info("Sending BSC value " + currentSettingsHousing.getBackScatterGain() + " to Wolf");
				} else if (i == 4)
					currentSettingsHousing.setFluorescenceMultiplier4((float) pmtGain);
				else if (i == 5)
					currentSettingsHousing.setFluorescenceMultiplier5((float) pmtGain);

			}

			// The impedance thresholds array must hold at least three entries, for A, B and C.
			currentSettingsHousing.setImpedanceThresholdA((float) newWOLFSettings.getImpedanceTresholds()[0]);
			currentSettingsHousing.setImpedanceThresholdB((float) newWOLFSettings.getImpedanceTresholds()[1]);
			currentSettingsHousing.setImpedanceThresholdC((float) newWOLFSettings.getImpedanceTresholds()[2]);

			currentSettingsHousing.setPZTHoldTimeA((float) newWOLFSettings.getHoldTimeA());
			currentSettingsHousing.setPZTHoldTimeC((float) newWOLFSettings.getHoldTimeC());
			currentSettingsHousing.setManualOverridePZTHoldTime(newWOLFSettings.isManualOverridePZTHoldTime());

			advancedSettingsController.logModifiedSettings(newWOLFSettings.getTriggerChannel(), previousSettingsInfo);
			// The housing goes to the hardware before the calibration sort delays are updated.
			// Those delays stay local to the model.
			hardwareConnectionController.setNewSettings(currentSettingsHousing);

			CalibrationOptions calibrationOptions = nanoGUIModel.getCalibrationOptions();
			calibrationOptions.setMinSortDelay(newWOLFSettings.getMinSortDelay());
			calibrationOptions.setMaxSortDelay(newWOLFSettings.getMaxSortDelay());
			calibrationOptions.setStepDelay(newWOLFSettings.getSortDelayStep());
		}

		log.info("Settings File Loaded.");
	}
	
	public void scanForClogs(boolean fromClogDetection, boolean singleCellClogWorkflow)
	{
		if(NanoGUI.getChipAlignmentGUI() == null) {
			showMessageDialog("Please Align Cartridge Before Scanning For Clogs.");
			return;
		}
		if(mScanningForClogs)
		{
			showMessageDialog("Scan for clogs is already running.");
			return;
		}
		WorkflowStatus currentStatus = NanoGUIModel.getWolfStatus();
		if(mSingleCellSettings.isSingleCellOn() && (currentStatus.equals(WorkflowStatus.SORTING)
				|| currentStatus.equals(WorkflowStatus.SORTING_PAUSED))) {
			showMessageDialog("Can't scan for clogs while sorting in single cell mode");
			return;
		}
		else if(WorkflowStatus.CALIBRATING.equals(currentStatus))
		{
			showMessageDialog("Can't run scan for clogs while calibrating.");
			return;
		}
		if(!ChipAlignmentGUI.getController().getModel().isAnyMoving() && !ChipAlignmentGUI.getController().getModel().isHoming()) {
			if(ChipAlignmentGUI.getController().getModel().isAligning() || ChipAlignmentGUI.getController().getModel().isBubbleScanPaused() || ChipAlignmentGUI.getController().getModel().isBubbleScanStarted()) {
				showMessageDialog("Can't use Scan For Clogs while servos are aligning or running bubble scan.");
				return;
			}
		} else {
			showMessageDialog("Can't use Scan For Clogs while servos are moving.");
			return;
		}
		// Set before the worker starts so a second call is refused while servos move.
		mScanningForClogs = true;
		WorkflowStatus prevStatus = currentStatus;
		// Only an active run is paused, and a paused run is left as it is. The worker uses
		// prevStatus to tell the two apart.
		if(WorkflowStatus.ANALYZING.equals(currentStatus) ||
	               WorkflowStatus.SORTING.equals(currentStatus)) {
			pauseSorter();
		}
		setLEDStatus(true);
		getChipAlignmentGUI().stage.toFront();
		// Servo moves run off the caller's thread with fixed waits between them. The finally block
		// clears the movement flags even if a wait is interrupted.
		new Thread(() -> {
			try {
				ChipAlignmentGUI.getController().chipMapViewMoveToSortingJunction();
				Thread.sleep(8000);
				ChipAlignmentGUI.getController().moveServoRelative(0, 150, 0, 2 * 1000);
	            Thread.sleep(2000);
				ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();
				Thread.sleep(3000);
				setLEDStatus(false);
				Thread.sleep(5000);
			}
			catch(InterruptedException e1) {
        		log.error("Thread sleep interrupted after chip alignment gui move servo", e1);
        	}
        	finally {
        		ChipAlignmentGUI.getController().getModel().setAllMoving(false);
				ChipAlignmentGUI.getController().getModel().setIsAligning(false);
        		ChipAlignmentGUI.getController().getModel().setIsHoming(false);
        	}
			
			WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
			// The run was already paused before the scan, so it stays paused with no prompts.
			if(WorkflowStatus.ANALYZING_PAUSED.equals(prevStatus)
				|| WorkflowStatus.SORTING_PAUSED.equals(prevStatus)) {
				mOSVClogPromptOpen = false;
				mScanningForClogs = false;
				return;
			}
			// The run is not paused here (for example it was reset during the scan), so only the
			// single cell clog workflow still asks about the clog.
			if(!(WorkflowStatus.ANALYZING_PAUSED.equals(currentWorkflowStatus)
				|| WorkflowStatus.SORTING_PAUSED.equals(currentWorkflowStatus))) {
				if(singleCellClogWorkflow && fromClogDetection) {
					int clogPresetDlg = HelperMethods.JFXTwoOptionSelect("Clog seen", null, "Is there a clog in the sorting junction?", "Yes", "No");
					if(clogPresetDlg == 1) {
						int cartridgeDeadDlg = HelperMethods.JFXTwoOptionSelect("Cartridge Status", null, "If no leak visible, re-insert and re-align cartridge.", "Align Cartridge After Inspection", "Cancel Experiment");
						// Option 0 is "Align Cartridge After Inspection"
						if(cartridgeDeadDlg == 0) {
							if(NanoGUI.getChipAlignmentGUI() != null && NanoGUI.getChipAlignmentGUI().openedBefore()) {
								HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
							}
						}
					}
					else {
						showMessageDialog("Sorting with a clog will lead to a cartridge leak, continue at your own risk.");
					}
				}
			} else {
				String runType = WorkflowStatus.SORTING.equals(currentWorkflowStatus)?"sort":"analysis";
				if(fromClogDetection) {
					int clogPresetDlg = HelperMethods.JFXTwoOptionSelect("Clog seen", null, "Is there a clog in the sorting junction?", "Yes", "No");
					if(clogPresetDlg == 1) {
						// The first confirmed clog only counts and resumes. From the second one
						// on, the user is offered a cartridge inspection.
						if(mNumTimesMajorDialogShown > 0) {
							int leadWarningDlg = HelperMethods.JFXTwoOptionSelect("Leak detected", null, "Press Inspect, to stop and take cartridge out to check for leaking.", "Inspect Cartridge", "Resume "+runType);
							if(leadWarningDlg != 0) {
								mOSVClogPromptOpen = false;
								mScanningForClogs = false;
								resumeSorter();
								return;
							}
							resetSorter_UIThread();
							// The options here are the reverse of the single cell dialog above, so
							// index 1 is "Align Cartridge After Inspection".
							int cartridgeDeadDlg = HelperMethods.JFXTwoOptionSelect("Cartridge Status", null, "If no leak visible, re-insert and re-align cartridge.", "Cancel Experiment", "Align Cartridge After Inspection");
							if(cartridgeDeadDlg == 1) {
								if(NanoGUI.getChipAlignmentGUI() != null && NanoGUI.getChipAlignmentGUI().openedBefore()) {
									HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
								}
							}
							
						}
						else  {
							mNumTimesMajorDialogShown++;
							resumeSorter();
						}
					} else {
						int selection = HelperMethods.JFXTwoOptionSelect("Continue?", null, "Continue " + runType + "?", "Continue " + runType, "Cancel " + runType + " experiment");
						if(selection == 0) {
							resumeSorter();
						} else {
							resetSorter_UIThread();
						}
					}
					mOSVClogPromptOpen = false;
				}
				else {
					resumeSorter();
				}
			}
		
			// Clears both flags on every path that reaches the end. The early returns above clear
			// them themselves.
			mOSVClogPromptOpen = false;
			mScanningForClogs = false;
		}).start();
	}
	
	public void checkForOSVClogging(RunDataHousing runData) {
		WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
		if(!WorkflowStatus.ANALYZING.equals(currentWorkflowStatus) &&
		   !WorkflowStatus.SORTING.equals(currentWorkflowStatus))
		{
			// Any pause, idle state, missing FCS or open prompt restarts the current window, so a
			// window only covers uninterrupted collection.
			mOSVSecondsCounter = 0;
			return;
		}
		
		if(collectingFCS == NullFCSFacade.NULL_INSTANCE) {
			mOSVSecondsCounter = 0;
			return;
		}
		
		if(mOSVClogPromptOpen)
		{
			mOSVSecondsCounter = 0;
			return;
		}
		
		mOSVRunningTime++;
		// Nothing is measured until 2400 counted calls have passed while running with an open FCS
		// and no prompt. Only resetOSVCloggerCounts restarts this warm-up.
		if(mOSVRunningTime < 2400)
		{
			return;
		}
		
		// A new FCS file re-seeds the per-channel start counts and drops the old timeline, so
		// windows never span two files.
		if(!collectingFCS.hasSameFCS(mOSVFCS)) {
			mOSVFCS = collectingFCS;
			//Resetting default values
			mInitialStartingCount[0] = (int)runData.getOSVAImpedanceCount();
			mInitialStartingCount[1] = (int)runData.getOSVBImpedanceCount();
			mInitialStartingCount[2] = (int)runData.getOSVCImpedanceCount(); 
			mOSVBaselineEstablished = false;
			osvCountTimeline.clear();
		}
		mOSVSecondsCounter ++;
		
		
		// The first full 1200-call window becomes the baseline only if it saw more than 100 events
		// in total. Otherwise the next window tries again.
		if(mOSVSecondsCounter >= 1200 && !mOSVBaselineEstablished) {
			
			osvCountTimeline.clear();
			OSVCountTracker baseLine = new OSVCountTracker();
			baseLine.timeStamp = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
			baseLine.AOSVCounts = (int)(runData.getOSVAImpedanceCount() - mInitialStartingCount[0]);
			baseLine.BOSVCounts = (int)(runData.getOSVBImpedanceCount() - mInitialStartingCount[1]);
			baseLine.COSVCounts = (int)(runData.getOSVCImpedanceCount() - mInitialStartingCount[2]);
			
			// Start counts move to the current totals after every window, so each entry holds the
			// events of one window, not running totals.
			mInitialStartingCount[0] = (int)runData.getOSVAImpedanceCount();
			mInitialStartingCount[1] = (int)runData.getOSVBImpedanceCount();
			mInitialStartingCount[2] = (int)runData.getOSVCImpedanceCount();
			
			mOSVSecondsCounter = 0;
			
			if(baseLine.AOSVCounts + baseLine.BOSVCounts + baseLine.COSVCounts > 100)
			{
				osvCountTimeline.add(baseLine);
				mOSVDataCollectionModel.addOSVCounts(baseLine);
				mOSVBaselineEstablished = true;
			}
			else
			{
				mOSVBaselineEstablished= false;
			}
			
			
		}
		else if(mOSVSecondsCounter >= 1200 && mOSVBaselineEstablished) 
		{
			mOSVSecondsCounter = 0;
			
			OSVCountTracker currentOSVCounts = new OSVCountTracker();
			currentOSVCounts.timeStamp = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
			currentOSVCounts.AOSVCounts = (int)(runData.getOSVAImpedanceCount() - mInitialStartingCount[0]);
			currentOSVCounts.BOSVCounts = (int)(runData.getOSVBImpedanceCount() - mInitialStartingCount[1]);
			currentOSVCounts.COSVCounts = (int)(runData.getOSVCImpedanceCount() - mInitialStartingCount[2]);
			mOSVDataCollectionModel.addOSVCounts(currentOSVCounts);
			osvCountTimeline.add(currentOSVCounts);
			
			
			////Resetting baseline values
			mInitialStartingCount[0] = (int)runData.getOSVAImpedanceCount();
			mInitialStartingCount[1] = (int)runData.getOSVBImpedanceCount();
			mInitialStartingCount[2] = (int)runData.getOSVCImpedanceCount();
			
			
			// Each ratio is relative to the baseline window, as a fraction rather than a percent:
			// baseline A = 50 and current A = 35 gives -0.3. The CSV "PercentChange" columns hold
			// these fractions.
			double aBaseChange = (currentOSVCounts.AOSVCounts - osvCountTimeline.get(0).AOSVCounts) / osvCountTimeline.get(0).AOSVCounts;
			double bBaseChange = (currentOSVCounts.BOSVCounts - osvCountTimeline.get(0).BOSVCounts) / osvCountTimeline.get(0).BOSVCounts;
			double cBaseChange = (currentOSVCounts.COSVCounts - osvCountTimeline.get(0).COSVCounts) / osvCountTimeline.get(0).COSVCounts;
			
			double totalBaseOSVCounts = osvCountTimeline.get(0).AOSVCounts + osvCountTimeline.get(0).BOSVCounts + osvCountTimeline.get(0).COSVCounts;
			double totalCurrentOSVCounts = currentOSVCounts.AOSVCounts + currentOSVCounts.BOSVCounts + currentOSVCounts.COSVCounts;
			
			// The baseline is always entry 0 and the current window was just added, so size is at
			// least 2 and prevNdx is at least 0. With exactly two entries, "previous" is the
			// baseline.
			int prevNdx = osvCountTimeline.size() - 2;
			double bPrevChange = (currentOSVCounts.BOSVCounts - osvCountTimeline.get(prevNdx).BOSVCounts) / osvCountTimeline.get(prevNdx).BOSVCounts;
			double totalPrevCounts = osvCountTimeline.get(prevNdx).AOSVCounts + osvCountTimeline.get(prevNdx).BOSVCounts + osvCountTimeline.get(prevNdx).COSVCounts;
			
			double totalChangeFromPrevious = (totalCurrentOSVCounts - totalPrevCounts) / totalPrevCounts;
			
			File path = new File("files/OSVDetectionData/");
			path.mkdirs();
			File osvFileToSave = new File("files/OSVDetectionData/" + HelperMethods.sanitizeName(currentFCS.getFileName()) +".CSV");
			boolean fileAlreadyExists = osvFileToSave.isFile();
			PrintWriter writer;
			try {
				// The file is opened in append mode so rows from later windows of the same FCS
				// file accumulate. The header is written only when the file is new.
				writer = new PrintWriter(new FileOutputStream(osvFileToSave, true));
				
				if(!fileAlreadyExists)
				{
					writer.println("TimeStamp, ACounts, BCounts, CCounts, APercentChange, BPercentChange, CPercentChange");
				}
				
				//Initiate baseline
				if(osvCountTimeline.size() == 2)
				{
					writer.println(osvCountTimeline.get(0).timeStamp + ", " + osvCountTimeline.get(0).AOSVCounts + ", " + osvCountTimeline.get(0).BOSVCounts + 
							", " + osvCountTimeline.get(0).COSVCounts + ", " + 0 + ", " + 0 + ", " + 0);
				}
				
				if(osvCountTimeline.size() >= 2)
				{
					writer.println(currentOSVCounts.timeStamp + ", " + currentOSVCounts.AOSVCounts + ", " +  currentOSVCounts.BOSVCounts +
							", " + currentOSVCounts.COSVCounts + ", " + aBaseChange + ", " + bBaseChange + ", " + cBaseChange);
				}
				
				writer.close();
			} catch (IOException e) {
				UtilityMethods.printStackTrace(e);
			}
			
			
			// Compares against the previous window only. Total 120 falling to 10 gives -0.917, a
			// major leak. B alone falling from 40 to 8 gives exactly -0.8, which also triggers.
			// Every branch that raises a prompt returns, so the settling check below runs only
			// when none fired.
			if(totalChangeFromPrevious <= -0.9 || bPrevChange <= -0.8) {
				log.error("LEAKING DETECTED TOTAL CHANGE % : " + (totalCurrentOSVCounts - totalBaseOSVCounts)/totalBaseOSVCounts );
				majorLeakClogWarning();
				return;
			}
			else if(WorkflowStatus.SORTING.equals(currentWorkflowStatus) && mSingleCellSettings.isSingleCellOn())
			{
				// Allowed count per window in A or C for single cell sorting. With 1 cell per well
				// and a dispensing delay of 0.5, this is 1 * 120 = 120, so the limit is 480.
				// Sorting without single cell mode skips both per-channel checks.
				double cellsPerChannel = mSingleCellSettings.getCellsPerWell() * (60.0 / mSingleCellSettings.getDispensingDelay());
				
				if(currentOSVCounts.AOSVCounts > 4 * cellsPerChannel)
				{
					log.error("CLOG DETECTED, 50% INCREASED EVENTS IN A CHANNEL");
					minorClogDetected();
					return;
				}
				else if(currentOSVCounts.COSVCounts > 4 * cellsPerChannel)
				{
					log.error("CLOG DETECTED, 50% INCREASED EVENTS IN C CHANNEL");
					minorClogDetected();
					return;
				}
			}
			else if(!WorkflowStatus.SORTING.equals(currentWorkflowStatus))
			{
				if(currentOSVCounts.AOSVCounts >= 20)
				{
					log.error("CLOG DETECTED, INCREASE EVENTS IN A CHANNEL DURING ANALYSIS");
					minorClogDetected();
					return;
				}
				else if(currentOSVCounts.COSVCounts >= 20)
				{
					log.error("CLOG DETECTED, INCREASE EVENTS IN C CHANNEL DURING ANALYSIS");
					minorClogDetected();
					return;
				}
			}
			
			
			// Compares the total against the baseline rather than the previous window. A B count
			// of zero means a leak; otherwise the drop is treated as the sample settling.
			if((totalCurrentOSVCounts - totalBaseOSVCounts)/totalBaseOSVCounts <= -0.8) {
				if(currentOSVCounts.BOSVCounts == 0) {
					log.info("MAJOR LEAK DETECTED NO BOSVCounts and total counts have reduce greater than 80%.");
					majorLeakClogWarning();
				}else { 
					log.info("BEADS SETTLING % : " + (totalCurrentOSVCounts - totalBaseOSVCounts)/totalBaseOSVCounts );
					osvCartridgeSampleSettling("Sample may have settled. Click \"Pause\" to mix your sample, or \"Continue\" to proceed.");	
				}
			}
		}
	}
	
	public void updatePZTSortingSpeed (RunDataHousing arg) {
		if (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING)
			PZTSortingSpeedDialogController.getInstance().updatePZTSortingSpeed(arg);
		else PZTSortingSpeedDialogController.getInstance().blankOutDialog();
	}
	
	private void resetOSVCloggerCounts()
	{
		// Restores the start-up state, so the next run waits through the full warm-up and builds a
		// new baseline.
		mOSVFCS = NullFCSFacade.NULL_INSTANCE;
		mOSVSecondsCounter = 0;
		mOSVRunningTime = 0;
		mInitialStartingCount[0] = 0;
		mInitialStartingCount[1] = 0;
		mInitialStartingCount[2] = 0;
		osvCountTimeline.clear();
		mOSVBaselineEstablished = false;
	}
	
	private void majorLeakClogWarning()
	{
		WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
		// The failure is recorded and counted before the detection checkbox is checked, so it is
		// tracked even when prompts are turned off.
		cartridgeTrackingInformationModel.addCartridgeCloggingFailure("Major Clog/Leak Detected.");
		
		mUserInteractionTracker.incClogDetectionCounter();
		if(!mScanForClogs_fx_controller.ClogDetectionisChecked())
			return;
		
		// Only one prompt sequence at a time. While it is open, checkForOSVClogging stops
		// counting.
		if(mOSVClogPromptOpen)
			return;
			
		mOSVClogPromptOpen = true;
		HelperMethods.runLater(() -> {
			// currentWorkflowStatus was read before runLater, so the dialogs reflect the status
			// when the warning was raised.
			String runType = WorkflowStatus.SORTING.equals(currentWorkflowStatus) ? "Sort" : "Analysis";
			int lowSampleDlg = HelperMethods.JFXTwoOptionSelect("Output rate has decreased significantly", null, "Do you have enough volume in your sample tube?", "Yes", "No");
			if(WorkflowStatus.SORTING.equals(currentWorkflowStatus) && mSingleCellSettings.isSingleCellOn()) {
				if(lowSampleDlg == 0) {
					int scanForClogsDlg = HelperMethods.JFXTwoOptionSelect("Scan for clogs?", null, "Scan cartridge for clogs, this will cancel single cell sorting.", "Scan", "Continue Plate");
					// The single cell run is reset before scanning. mOSVClogPromptOpen stays true
					// here and is cleared by the scan worker.
					if(scanForClogsDlg == 0) {
						resetSorter_UIThread();
						scanForClogs(true, true);
					}
					else if(scanForClogsDlg == 1) {
						mOSVClogPromptOpen = false;  
					}
					else {
						mOSVClogPromptOpen = false;  
					}
				}
				else if(lowSampleDlg == 1) {
					int scanForBubblesDlg = HelperMethods.JFXTwoOptionSelect("Scan for bubbles?", null, "Scan cartridge for bubbles in chip (will cancel single cell sorting)?", "Scan for bubbles", "Continue "+runType);
					if(scanForBubblesDlg == 0) {
						if( NanoGUI.getChipAlignmentGUI() != null &&  NanoGUI.getChipAlignmentGUI().openedBefore()) {
							 HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
						}
					} 
					mOSVClogPromptOpen = false;
				}
				else {
					mOSVClogPromptOpen = false;
				}
			}
			else if(WorkflowStatus.ANALYZING.equals(currentWorkflowStatus) ||
					WorkflowStatus.SORTING.equals(currentWorkflowStatus)) 
			{
				if(lowSampleDlg == 0) {
					int scanForClogsDlg = HelperMethods.JFXTwoOptionSelect("Scan for clogs?", null, "Scan cartridge for clogs?", "Scan", "Continue "+runType);
					if(scanForClogsDlg == 0) {
						scanForClogs(true, false);
					}
					else if(scanForClogsDlg == 1) {
						mOSVClogPromptOpen = false;
					}
					else {
						mOSVClogPromptOpen = false;
					}
				}
				else if(lowSampleDlg == 1) {
					pauseSorter();
					int scanForBubblesDlg = HelperMethods.JFXTwoOptionSelect("Scan for bubbles?", null, "Scan cartridge for bubbles in chip?", "Scan for bubbles", "Continue "+runType);
					if(scanForBubblesDlg == 0) {
						if( NanoGUI.getChipAlignmentGUI() != null &&  NanoGUI.getChipAlignmentGUI().openedBefore()) {
							 HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
						}
					} else resumeSorter();
					mOSVClogPromptOpen = false;
				}
				else {
					mOSVClogPromptOpen = false;
				}
			}
		});
	}
	

	// Sample settling warning, shown while sorting or analyzing
	public void osvCartridgeSampleSettling(String theInfo) {
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

		// Count cartridge/sample settling events even if cartridge/sample settling warnings
		// are disabled, allows for analysis of settling events
		mUserInteractionTracker.incSampleSettlingCounter();
		
		// The settling failure is added to the cartridge tracker only on this path, where clog
		// detection or the settling warning is off. The counter above is incremented on every
		// call.
		if (!mScanForClogs_fx_controller.ClogDetectionisChecked() ||
			!mScanForClogs_fx_controller.mEnableSampleSettlingWarningisChecked())
		{
			// In case cartridge/sample settling warnings are disabled, must still add tracker
			cartridgeTrackingInformationModel.addCartridgeCloggingFailure("Sample may have settled");

			return;
		}

		// Don't display cartridge/sample settling dialog if one is already active
		if (mOSVClogPromptOpen == true)
		{
			return;
		}
		
		// Several runLater tasks can be queued before any of them runs, so the flag is checked
		// again on the FX thread. Only that inner check reliably keeps a second prompt from
		// stacking.
		HelperMethods.runLater(() ->
		{		
			// The sorting state is read when the task runs, not when the event arrived. The prompt
			// shown depends on the state at that moment.
			if (mSingleCellSettings.isSingleCellOn() && WorkflowStatus.SORTING.equals(NanoGUIModel.getWolfStatus())) {

				if (mOSVClogPromptOpen == false) {
					
					// Set prompt to open and save that state
					mOSVClogPromptOpen = true;
					
					// Prompt the user to cancel plate
					int selection = HelperMethods.JFXTwoOptionSelect("Sample may have settled", null,
							"Your sample may have settled.  Your efficiency may be affected, and total time may be increased.",
							"Continue", "Cancel Plate");
					
					// Prompt has closed, set prompt state accordingly
					mOSVClogPromptOpen = false;
					
					// Options are indexed in the order given. Here index 1 is "Cancel Plate",
					// because "Continue" comes first.
					if (selection == 1) {
						resetSorter_UIThread();
					}
				}
			} else {
				
				if (mOSVClogPromptOpen == false) {
					
					// Set prompt to open and save that state
					mOSVClogPromptOpen = true;
					
					int selection = HelperMethods.JFXTwoOptionSelect("Sample may have settled", null, theInfo, "Pause",
							"Continue");
					
					// Prompt has closed, set prompt state accordingly
					mOSVClogPromptOpen = false;
					
					// In this prompt index 0 is "Pause". The option order is the reverse of the
					// sorting prompt above.
					if (selection == 0) {
						pauseSorter();
					}	
				}		
			}
		});
	}

	// Handles a detected clog during single cell sorting or analysis
	public void minorClogDetected()
	{	
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
		// The failure and the counter are recorded before any checks, so they are kept even when
		// clog detection is off or a prompt is already open.
		cartridgeTrackingInformationModel.addCartridgeCloggingFailure("Unexpected events detected in sorting channel during Single Cell");

		// Count detected clog events even if Enable Clog Detection is disabled
		mUserInteractionTracker.incClogDetectionCounter();
		
		if (!(mScanForClogs_fx_controller.ClogDetectionisChecked())) {
			return;
		}
		
		if (mOSVClogPromptOpen == true)
		{
			return;
		}
		
		// Unlike the settling handler, the branch is chosen when the event arrives. The queued
		// prompt does not recheck the workflow status.
		if(mSingleCellSettings.isSingleCellOn() && WorkflowStatus.SORTING.equals(NanoGUIModel.getWolfStatus())) {
			
			// Clog Dialog for Single Cell sorting
			HelperMethods.runLater(() -> {
				
				if (mOSVClogPromptOpen == false) {
					
					// Set prompt to open and save that state
					mOSVClogPromptOpen = true;
					
					// Prompt the user to cancel plate
					int selection = HelperMethods.JFXTwoOptionSelect("Clog Detected", null, "Potential clog detected, cancel plate to scan for clogs?", "Cancel Plate", "Continue");
					
					// Prompt has closed, set prompt state accordingly
					mOSVClogPromptOpen = false;
					
					// Index 0 is "Cancel Plate" here. Any other return continues.
					if(selection == 0) {
						resetSorter_UIThread();
					}
				}
			});

		} else {// Clog Dialog for ANALYSIS
			
			HelperMethods.runLater(() -> {
				
				if (mOSVClogPromptOpen == false) {
					
					// Set prompt to open and save that state
					mOSVClogPromptOpen = true;
					
					// Prompt the user to run scan for clogs
					int rtn = HelperMethods.JFXTwoOptionSelect("Clog Detected", null, "Potential clog detected", "Scan For Clogs", "Continue Analysis");
					
					// Prompt has closed, set prompt state accordingly
					mOSVClogPromptOpen = false;
					
					if (rtn == 0) {
	                    // Runs only when the user chooses "Scan For Clogs" (index 0).
	                    scanForClogs(true, false);
					}
				}
			});
		}
	}

	private void setupControlPanels(ApplicationLaserCombo appLaserCombo) {

		// Left button panel
		mLeftButtonPanel_fx_controller = new LeftButtonPanel_fx_controller(this);
		// All buttons are fetched from the panel before the analyze observer is created, because
		// the observer needs mAnalyzeButtonFX.
		mAlignChipBtnFX = mLeftButtonPanel_fx_controller.getAlignChipBtnFX();
		mCalculateOffsetBtnFX = mLeftButtonPanel_fx_controller.getCalculateOffsetBtnFX();
		mCalibrateSortDelayBtnFX = mLeftButtonPanel_fx_controller.getCalibrateSortDelayBtnFX();
		mNewCartridgeBtnFX = mLeftButtonPanel_fx_controller.getNewCartridgeBtnFX();
		mSingleCellBtnFX = mLeftButtonPanel_fx_controller.getSingleCellBtnFX();
		mAnalyzeButtonFX = mLeftButtonPanel_fx_controller.getAnalyzeButtonFX();
		mSortButtonFX = mLeftButtonPanel_fx_controller.getSortButtonFX();
		mStopBtnFX = mLeftButtonPanel_fx_controller.getStopBtnFX();
		mToggleSheathBtnFX = mLeftButtonPanel_fx_controller.getToggleSheathBtnFX();
		
		// Create an observer for enabling and disabling the Analyze button
		successfulAlignmentObserver = new SuccessfulAlignmentAndPrimingObserver(mAnalyzeButtonFX);
		
		// New cartridge button
		mLeftButtonPanel_fx_controller.setBtnColor(mNewCartridgeBtnFX, "NanoBlue");
		mNewCartridgeBtnFX.setOnAction(event -> {

			onNewCartridgeClicked(event);
			
		});
		
		// Single cell button
		mLeftButtonPanel_fx_controller.setBtnColor(mSingleCellBtnFX, "NanoBlue");
		log.info("Setting single cell button to blue");
		mSingleCellBtnFX.setDisable(true);
		mSingleCellBtnFX.setOnAction(event -> {

			onSingleCellClicked(event);
			
		});
		
		// Buffer priming and re-priming (in progress) button
		{
			// Cleared first so that running setup again does not queue the re-prime action twice.
			rePrimeActionCOC.clear();
			rePrimeActionCOC.add(
					new TimedRunnable(() -> {
						CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
						
						// Disable New Cartridge while re-priming
						mNewCartridgeBtnFX.setDisable(true);	
						setNewWolfStatus(WorkflowStatus.PRIMING);						

						// Turn the sheath on at the re-prime flow rate, button now offers Sheath OFF
						final float sheathReprimeRate = latestCartridgeReaderData.getSheathReprimeFlowRate();
						hardwareConnectionController.setPumpRates(0.0f, sheathReprimeRate);
						mSheathOn = true;
						mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");

						// Start measuring RFID idle time (time that priming is executing)
						cartridgeTrackingInformationModel.startIdleTimeWatch();

						// Raise the PZT tone rate while re-priming
						synchronized (hardwareConnectionController) {
							SettingsHousing theSettings = hardwareConnectionController.getSettings();
							theSettings.setPZTToneRate(697.5f);
							hardwareConnectionController.setNewSettings(theSettings);
						}				
					}, PRIME_TIME_SECS));

			// The TimedButtonFX must exist before it is handed to the panel. The panel builds the
			// visible button from it, so getRePrimeCOCBtnFX only works after setReprimeCOC.
			mRePrimeCOCButtonFX = new TimedButtonFX(this, "Re-Prime", afterRePrimeRunnable, rePrimeActionCOC, false, stage);
			mRePrimeCOCButtonFX.addPaneFX("Proceed to align and calibrate the cartridge", "Priming is finished", 1, null, Alert.AlertType.INFORMATION);

			// Hand the re-prime button to the left button panel
			mLeftButtonPanel_fx_controller.setReprimeCOC(mRePrimeCOCButtonFX);
			
			// Get button created in LeftButtonPanel
			mRePrimeCOCChipBtnFX = mLeftButtonPanel_fx_controller.getRePrimeCOCBtnFX();
			
			// Move button to appropriate positions on the front panel
			mLeftButtonPanel_fx_controller.setRePrimeCOCLocation();
			
			mLeftButtonPanel_fx_controller.setBtnColor(mRePrimeCOCChipBtnFX, "NanoBlue");
			mRePrimeCOCChipBtnFX.setOnAction(event -> {
				
				onRePrimeClicked(event);
			
			});
		}

		// Application Initial Priming Buffer button
		{
			// Create a TimedButtonFX
			primeCOCButtonFX = new TimedButtonFX(this, "Prime", afterPrimeRunnable, primeActionCOC, false, stage);

			// Create ImageView for Tube Image
			final ImageView tubeCloseSmallerPic = new ImageView(new Image("images/TubeCloseSmaller.png"));

			// As with re-prime, this must run before getPrimeCOCBtnFX, which returns the button
			// the panel creates.
			mLeftButtonPanel_fx_controller.setprimeCOC(primeCOCButtonFX);
			
			// Get button created in LeftButtonPanel
			mPrimeCOCChipBtnFX = mLeftButtonPanel_fx_controller.getPrimeCOCBtnFX();
			
			// Move button to appropriate positions on the front panel
			mLeftButtonPanel_fx_controller.setPrimeCOCLocation();
			
			mLeftButtonPanel_fx_controller.setBtnColor(mPrimeCOCChipBtnFX, "NanoBlue");
			mPrimeCOCChipBtnFX.setOnAction(event -> {
				
				onPrimeClicked(tubeCloseSmallerPic, event);
			
			});
		}
		
		// Align button
		mLeftButtonPanel_fx_controller.setBtnColor(mAlignChipBtnFX, "NanoBlue");
		mAlignChipBtnFX.setOnAction(event -> {
					
			onOpenAlignmentClicked(event);
		});

		// Chip Alignment Calculate Center button
		{
			mLeftButtonPanel_fx_controller.setBtnColor(mCalculateOffsetBtnFX, "NanoBlue");
			mCalculateOffsetBtnFX.setDisable(true);
			mCalculateOffsetBtnFX.setOnAction(event -> {

				onCalculateOffsetsClicked(event);
			});
		}

		// Calibrate Sort Delay button
		{
			mLeftButtonPanel_fx_controller.setBtnColor(mCalibrateSortDelayBtnFX, "NanoBlue");
			// Sort delay calibration starts enabled only in debug mode.
			if (!NanoGUIModel.isDebug()) {
				mCalibrateSortDelayBtnFX.setDisable(true);
			}
			mCalibrateSortDelayBtnFX.setOnAction(event -> {
				
				onCalibrateClicked(appLaserCombo, event);
			});
		}
		
		// Flush / BackFlush button
		{

			// Create a TimedButtonFX
			flushFX = new TimedButtonFX(this, "Flush / Backflush ", flushAbort, flushAction, false, stage);

			// Must run before getFlushChipBtnFX, for the same reason as the prime buttons.
			mLeftButtonPanel_fx_controller.setFlush(flushFX);
			
			// Get button created in LeftButtonPanel
			mFlushChipBtnFX = mLeftButtonPanel_fx_controller.getFlushChipBtnFX();
			
			// Move button to appropriate position on the front panel
			mLeftButtonPanel_fx_controller.setFlushLocation();
			
			mLeftButtonPanel_fx_controller.setBtnColor(mFlushChipBtnFX, "NanoBlue");

			mFlushChipBtnFX.setOnAction(event -> {

				onBackflushClicked(event);
			});
		}

		// Add to left panel
		LeftPanelBox.getChildren().add(0, mLeftButtonPanel_fx_controller.getRealRoot());
		
		// Collection Criteria Panel
		mCollectionCriteriaPanel_fx_controller = new CollectionCriteriaPanel_fx_controller();
		// The left box order is collection criteria, then sorting controls, then compensation
		// options.
		mLeftComponentsBox.getChildren().add(mCollectionCriteriaPanel_fx_controller.getRealRoot());
		
		// Sorting Controls panel
		mSortingControlsController = new SortingControlsController(this, mSingleCellSettings.isSingleCellOn(), selectedGateCount, appLaserCombo);
		mLeftComponentsBox.getChildren().add(mSortingControlsController.getRealRoot());

		// Analyze button
		mLeftButtonPanel_fx_controller.setBtnColor(mAnalyzeButtonFX, "NanoBlue");
		mAnalyzeButtonFX.setOnAction(e -> {
			
			onAnalyzeButtonClicked(e);
		});
		
		// Sort button
		mLeftButtonPanel_fx_controller.setBtnColor(mSortButtonFX, "NanoBlue");
		mSortButtonFX.setOnAction(e -> {			
			
			onSortButtonClicked(e);
		});
		
		// Stop
		mLeftButtonPanel_fx_controller.setBtnColor(mStopBtnFX, "NanoBlue");
		mStopBtnFX.setOnAction(e -> {
				
			onStopClicked(e);
		});
		// Disable until sorting
		mStopBtnFX.setDisable(true);
		
		// Toggle sheath
		mLeftButtonPanel_fx_controller.setBtnColor(mToggleSheathBtnFX, "NanoBlue");
		mToggleSheathBtnFX.setOnAction(e -> {
				
			onSheathToggleClicked(e);
		});
		// Disable initially until chip is aligned and primed
		mToggleSheathBtnFX.setDisable(true);
				
		// Start the application in its "Original" state
		createOriginalLeftButtonPanel();
		
		// Reset count button
		mCompensationOptions_fx_controller.getResetCountButton().setOnAction(event -> {
			
			onResetCountsClicked(event);
		});

		// Plot Stats button
		mCompensationOptions_fx_controller.getPlotStatsButton().setOnAction(event -> {
			
			onStatsPanelClicked(event);
		});
		
		// Gate Stats button
		mCompensationOptions_fx_controller.getGateStatsButton().setOnAction(event -> {
			
			onGateStatsClicked(event);
		});

		// View Compensation matrix
		mCompensationOptions_fx_controller.getViewCompMatrix().setOnAction(event -> {
				
			onViewCompensationMatrixClicked(event);
		});

		mLeftComponentsBox.getChildren().add(mCompensationOptions_fx_controller.getRealRoot());
		//
		// Right component panel
		//
		// Hardware connection indicator
		mConnectionIndicator_fx_controller = new ConnectionIndicator_fx_controller(hardwareConnectionController);
		RightPanelBox.getChildren().add(mConnectionIndicator_fx_controller.getRealRoot());

		// Light source options
		mLightSourceOption_fx_controller = new LightSourceOption_fx_controller(this);
		RightPanelBox.getChildren().add(mLightSourceOption_fx_controller.getRealRoot());

		// Chip Alignment Advanced Settings controller
		AdvancedSettingsController.getInstance().setVisible(true);
		RightPanelBox.getChildren().add(AdvancedSettingsController.getInstance().getRealRoot());

		// Alignment camera image view
		mCameraImageView = new CameraImageView(false);
		// Registered as an observer so the camera view receives updates from the shared alignment
		// data.
		mChipAlignmentDataHousing.addObserver(mCameraImageView);
		mCameraImageViewFX = new CameraImageViewFX(mCameraImageView);
		// Camera image click handler
		mCameraImageViewFX.getBox().setOnMouseClicked(event -> {
			
			handleChipAlignmentClick((MouseEvent)(Object)event);
		});
		RightPanelBox.getChildren().add(mCameraImageViewFX.getRealRoot());

		// Scan for clogs
		mScanForClogs_fx_controller = new ScanForClogs_fx_controller(this);
		RightPanelBox.getChildren().add(mScanForClogs_fx_controller.getRealRoot());

		// Chiller Stirrer
		cs1Model = new Cs1Model();
		cs1UdpClient = new Cs1UdpClient();
		cs1Controller = new Cs1Controller(cs1Model, cs1UdpClient);
		// The chiller stirrer controller gets its own new Stage. Only its side pane is placed in
		// this window.
		cs1Controller.initialize(new Stage());
		RightPanelBox.getChildren().add(cs1Controller.getNanoGuiSidePane());

		// In debug mode, collection and the sorting controls are left enabled.
		if (!NanoGUIModel.isDebug()) {
			// Outside debug mode, start with collection disabled
			disableCollection();
			mSortingControlsController.setEnabledAll(false);
		}
	}

	// Reopen the compensation matrix view if any matrices exist
	private void keepDialogOpen() {
		// fire() runs the same handler as a click. With no matrices the view is not reopened.
		if (CompensationMatrixInfo.getCompensationMatrices().size() > 0) {
			mCompensationOptions_fx_controller.getViewCompMatrix().fire();
		}
	}

	// Checks firmware support and cartridge RFID data before saving the priming time
	private void sendPrimingTimeStamp() {
		// version housing not set
		if (versionHousing == null) {
			log.info("Can't save priming time to the cartridge RFID tag, Version Housing is null.");
			return;
		}

		// Requires Wolf FW v3.1.33 or greater
		if ((versionHousing.getMajorVersion() < 3)
				|| (versionHousing.getMajorVersion() == 3 && versionHousing.getMinorVersion() < 1)
				|| (versionHousing.getMajorVersion() == 3 && versionHousing.getMinorVersion() == 1
						&& versionHousing.getBuildNumber() < 33)) {

			String strTime = UtilityMethods.convertCalendarDateToString(Calendar.getInstance(),
					"MM/dd/yyyy HH:mm:ss");
			log.info("Trying to save priming time " + strTime + " to cartridge RFId tag, but FW version "
					+ versionHousing.getVersionString() + " doesn't support writing priming time."
					+ " Need FW ver 3.1.33 or higher");
			return;
		}

		// The label is read from the cartridge only when none is cached. A cached label, including
		// an error dummy, is used as is.
		if (latestCartridgeReaderData == null) {
			try {
				// Retrieve latestCartridgeReaderData from Cartridge
				latestCartridgeReaderData = requestRFIdCartridgeInfo();

				// Stop if no cartridge configuration is present
				if (!hasCartridgeConfiguration()) {
					// latestCartridgeReaderData has already been assigned at this point, so
					// returning here still keeps what was read.
					return;
				}

			} catch (CartridgeFormatException ex) {
				// Fall back to a dummy cartridge marked as an error
				latestCartridgeReaderData = UdiLabel.createDummyCartridge();
				latestCartridgeReaderData.setError();
				log.error("RFID read error: ", ex);
			}
		}

		// The null check also covers a read that returned null.
		if ((latestCartridgeReaderData == null) || (latestCartridgeReaderData.isError())) {
			log.error("Error getting cartridge RFId data from Wolf");
			return;
		}
	}//sendPrimingTimeStamp

    /**
     * Shows the flush choices and, once confirmed, starts a timed flush or backflush. Two buttons
     * share the "1-minute" label. The LEFT one starts the backflush and the OTHER one starts the
     * normal flush, so every branch below tests ButtonData, not the label.
     */
    private void createFlushDialog() {
        
        // Create the custom dialog.
        Alert flushOptionsAlert = AlertFactory.getInstance().createAlert(
                        "Flush Options", 
                        null,
                        "Select a flush option:",
                        "images/microWolf.png", "images/microWolf.png",
                        new ButtonType("1-minute", ButtonBar.ButtonData.LEFT),
                        new ButtonType("1-minute", ButtonBar.ButtonData.OTHER),
                        new ButtonType("3-minute", ButtonBar.ButtonData.OTHER),
                        new ButtonType("10-minute", ButtonBar.ButtonData.OTHER),
                        new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)                        
                        );
        
        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

        DialogPane pane = flushOptionsAlert.getDialogPane();
        pane.getHeight();
        pane.getWidth();
        pane.setPrefSize(500, 150);
        // These pixel rectangles frame the button groups for the 500x150 size set above. The wide
        // one frames the three OTHER buttons and the narrow one frames the LEFT button. Changing
        // the size or button order means moving both.
        GuiWidgets.drawBorderWithTitle(154, 105, 414, 146, "Normal Flush", pane, 115);
        GuiWidgets.drawBorderWithTitle(4, 105, 93, 146, "Backflush", pane, 70);
        
        Optional<ButtonType> flushResult = flushOptionsAlert.showAndWait();
        // Brings the main window back in front after each modal dialog closes.
        stage.toFront();
        if (flushResult.get().getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE) {
            //if dialog canceled do nothing
            return;
        }
        
        // Needs a cartridge read beforehand, because latestCartridgeReaderData is dereferenced
        // here. The analysis sheath rate is what both flush paths leave the sheath running at.
        float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
        mRunTimeTracker.start();
        
        if (flushResult.get().getButtonData() == ButtonBar.ButtonData.OTHER)
        {
            log.info("User clicked normal flush option");
            
            String text = flushResult.get().getText();
            // Any label other than "3-minute" or "1-minute" falls through to 600 s, which is the
            // 10-minute button.
            int flushSecs = 60 * 10;
            if (text.equals("3-minute"))
                flushSecs = 180;
            else if (text.equals("1-minute"))
                flushSecs = 60;
            float samplePumpSpeedOneMinuteFlush = latestCartridgeReaderData.getSampleOneMinuteFlushFlowRate();
            float sampleNormalFlush = latestCartridgeReaderData.getSampleFlushFlowRate();
            float sheathPumpSpeedOneMinuteFlush = latestCartridgeReaderData.getSheathOneMinuteFlushFlowRate();
            float sheathNormalFlush = latestCartridgeReaderData.getSheathFlushFlowRate();
            // Only the 1-minute flush uses the dedicated one-minute rates; the 3- and 10-minute
            // flushes share the normal flush rates. The int cast truncates, so a rate of 12.7 is
            // sent as 12.
            int sheathPumpRate = (int)(text.equals("1-minute") ? sheathPumpSpeedOneMinuteFlush : sheathNormalFlush);
            int samplePumpRate = (int)(text.equals("1-minute") ? samplePumpSpeedOneMinuteFlush : sampleNormalFlush);
            
            Alert primingAlert = AlertFactory.getInstance().createAlert(
                "Flushing System",
                null,
                "Please load priming buffer into sample tube",
                "images/microWolf.png", "images/microWolf.png",
                new ButtonType("OK", ButtonBar.ButtonData.YES),
                new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)
            );
            primingAlert.dialogPaneProperty().get().lookup(".dialog-pane > .content.label").setStyle("-fx-text-fill: #FF0000;");
            Optional<ButtonType> primingResult = primingAlert.showAndWait();
            stage.toFront();
            if (primingResult.get().getButtonData() != ButtonBar.ButtonData.YES)
                //if dialog canceled do nothing
                return;
    
            log.info("Begin Flushing Chip.");

            // The sheath toggle becomes usable once the user confirms the priming step.
            mToggleSheathBtnFX.setDisable(false);

            // The list is reused across flushes, so it is cleared first; otherwise earlier steps
            // would run again.
            flushAction.clear();
            // The first step holds the flush pump rates for flushSecs seconds. The second step,
            // lasting 1 s, stops the sample pump but keeps the sheath at its analysis rate. That
            // is why mSheathOn becomes true and idle-time tracking restarts.
            flushAction.add(new TimedRunnable(() -> {
                log.info("Started Flush");
                mNewCartridgeBtnFX.setDisable(true);
                setNewWolfStatus(WorkflowStatus.FLUSHING);
                hardwareConnectionController.setPumpRates(samplePumpRate,sheathPumpRate);
            }, flushSecs));

            flushAction.add(new TimedRunnable(() -> {
                hardwareConnectionController.setPumpRates(0f,sheathFlowRate);
                mRunTimeTracker.stop();
                mSheathOn = true;
                cartridgeTrackingInformationModel.startIdleTimeWatch();
                setNewWolfStatus(WorkflowStatus.IDLE);
            }, 1));
                    
            // The flush ends with the sheath running, so the toggle is labelled to turn it off.
            mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");

            flushFX = new TimedButtonFX(this, "Flush / Backflush ", flushAbort, flushAction, false, stage);
            flushFX.addPaneFX("Flush is complete. Please load sample into sample tube. #ff0000", "Flushing System", 1, null, Alert.AlertType.INFORMATION);
            flushFX.setImageButton(mFlushChipBtnFX);
    
            flushFX.start();
    
            // The flush count is recorded when the flush starts, not when it completes.
            if (text.equals("3-minute"))
                cartridgeTrackingInformationModel.add3MinuteFlush();
            else if (text.equals("1-minute"))
                cartridgeTrackingInformationModel.add1MinuteFlush();
            else
                cartridgeTrackingInformationModel.add10MinuteFlush();
            
            flushChip();
            
        }
        //Backflush
        else if (flushResult.get().getButtonData() == ButtonBar.ButtonData.LEFT) {
            log.info("User clicked Backflush option");
            
            backflushAction.clear();
            // The backflush is a single 60 s step. The sample pump runs at the "prime speed
            // sample" setting, which must parse as an integer, and the sheath runs at the analysis
            // rate. No second step is added to stop the sample pump.
            backflushAction.add(new TimedRunnable(() -> {
                mNewCartridgeBtnFX.setDisable(true);
                setNewWolfStatus(WorkflowStatus.FLUSHING);
                hardwareConnectionController.setPumpRates(Integer.parseInt(HelperMethods.getConfigSetting("prime speed sample")),sheathFlowRate);
            }, 60));
            flushFX = new TimedButtonFX(this, "Flush / Backflush ", backflushAbort, backflushAction, false, stage);
            
            // The N1 moves to waste on its own thread so the FX thread is not blocked. The move
            // starts before the warning is answered, so it also happens when the backflush is then
            // cancelled.
            if (mSingleCellSettings.isSingleCellOn() && mSingleCellPrinterController.isConnected()) {
                (new Thread(() -> {
                    mSingleCellPrinterController.moveToWastePosition();
                }, "N1 Waste Movement")).start();
            }
            
            Alert backFlushAlert = AlertFactory.getInstance().createAlert(
                "Backflush Warning",
                null,
                "CAUTION : This will run the sample pump backwards. Fluid will enter sample tube.",
                "images/microWolf.png", "images/microWolf.png"
            );
            backFlushAlert.dialogPaneProperty().get().lookup(".dialog-pane > .content.label").setStyle("-fx-text-fill: #FF0000;");
            Optional<ButtonType> backFlushResult = backFlushAlert.showAndWait();
            stage.toFront();
            // Any answer other than OK, including closing the dialog, leaves the backflush
            // unstarted.
            if (backFlushResult.get() != ButtonType.OK)
                // if dialog canceled do nothing
                return;
    
            log.info("Begin Flushing Chip.");
            flushFX.setImageButton(mFlushChipBtnFX);
            flushFX.start();
            mToggleSheathBtnFX.setDisable(false);
        }
    }
    
    /**
     * On Gen2 hardware this requests the serial and polls for the reply up to 7 times, 300 ms
     * apart, which is about 2.1 s at most. An interrupt stops polling early. On timeout,
     * interruption or non-Gen2 hardware it returns a dummy label marked as an error, so it never
     * returns null.
     */
    private UdiLabel requestRFIdCartridgeInfo() 
            throws CartridgeFormatException {
        final int MAX_MILLISECONDS_PER_TRY    = 300;
        final int MAX_TRIES                   = 7;
        
        UdiLabel newRFIdCartInfo = null;
        
        if (mWolfConfig.isGen2Config()) {
        
            sendRfIdCartrigeRequestMessage();

            // Wait for a response for up to ${MAX_TRIES} tries, each try
            // waiting ${MAX_MILLISECONDS_PER_TRY} milliseconds.
            int i = 0;
            while (i < MAX_TRIES) 
            {
                try {
                    TimeUnit.MILLISECONDS.sleep(MAX_MILLISECONDS_PER_TRY);
                }
                catch (InterruptedException ex) 
                {
                    break;
                }
                
                newRFIdCartInfo = hardwareConnectionController.getResponseRfIdMessage();
                    
                if (newRFIdCartInfo != null)
                {
                    return newRFIdCartInfo;
                }
                
                i += 1;
            }

            // no response on timeout/interrupt - 
            // assume that cartridge is invalid in this case.
        }
                            
        newRFIdCartInfo = UdiLabel.createDummyCartridge();
        newRFIdCartInfo.setError();                                     
        return newRFIdCartInfo;
    }
    
    /**
     * Returns a tracker only for a good read that the user continues with (option 0). Otherwise it
     * returns null. An auto-detected failed read additionally asks for manual serial entry.
     */
    private CartridgeTrackingInformationModel processRFIdCartridgeTrackerInfo(
            UdiLabel newRFIdCartInfo, boolean isAutoDetected) {
        
        if (!newRFIdCartInfo.isError()) {
            String serialNum = newRFIdCartInfo.getCartridgeId();
                String options[] = {"Continue", "Cancel"};
                int selected = 
                        HelperMethods.JFXTwoOptionSelect(
                                "Cartridge detected", 
                                null,
                                "Serial number scanned: " + serialNum + ". Would you like to continue?", 
                                options[0], options[1]);
                if (selected == 0) {
                    return createRFIdCartTrackingInfoModel(newRFIdCartInfo);
                } else {
                    return null;
                }
        } else if (isAutoDetected) {                                                
             
            HelperMethods.getInstance().JFXInformationDialogModal("Please enter the cartridge serial number.", stage);
        }

        return null;
    }
    
    private CartridgeTrackingInformationModel createRFIdCartTrackingInfoModel(UdiLabel newRFIdCartInfo) {
        
        String serialNum = newRFIdCartInfo.getCartridgeId();
        CartridgeTrackingInformationModel cartridgeTracker;
        cartridgeTracker = new CartridgeTrackingInformationModel(serialNum);

        // Ordinal 0 of the flow-direction enum is taken to mean faster, so reordering that enum
        // changes this flag.
        boolean fasterFlowRate = (newRFIdCartInfo.getCartridgeFlowRateSpeedDirection().ordinal() == 0);

        cartridgeTracker.setFasterFlowRate(fasterFlowRate);
        cartridgeTracker.setCartridgeMaterialType(newRFIdCartInfo.getCartridgeMaterialType());
        cartridgeTracker.setFasterFlowRateRate(newRFIdCartInfo.getCartridgeFlowRateAdjustment());

        // A COC cartridge aligns as EPI on Gen2 hardware. Materials not listed here, such as GOLD,
        // leave the previous mChipAlignmentMode in place. Gen2 is read from ChipAlignmentModel
        // here, while the dash-delimited entry path reads mWolfConfig.
        if (newRFIdCartInfo.getCartridgeMaterialType() == CartridgeMaterialType.COC) {
            if (ChipAlignmentModel.getIsGen2()) {
                mChipAlignmentMode = AlignmentMode.EPI;
            } else {
                mChipAlignmentMode = AlignmentMode.COC;
            }
        } else if (newRFIdCartInfo.getCartridgeMaterialType() == CartridgeMaterialType.PDMS) {
            mChipAlignmentMode = AlignmentMode.PDMS;
        } else if (newRFIdCartInfo.getCartridgeMaterialType() == CartridgeMaterialType.BUBBLE) {
            mChipAlignmentMode = AlignmentMode.BUBBLE;
        }
        
        return cartridgeTracker;
    }
    
    /**
     * Prompts until an entry yields a tracker. Formats are tried in this order: a UDI of 16 or
     * more characters, a 9-digit ID, then a dash-delimited ID. Returns null when the dialog is
     * cancelled, the entry is blank, the scan dialog is cancelled or a dash-derived UDI is
     * rejected.
     */
    private CartridgeTrackingInformationModel getManualCartrigeTrackerInfo() {
        
        CartridgeTrackingInformationModel tempCartridgeTracker = new CartridgeTrackingInformationModel("NULL");

        TextInputDialog QRdialog = new TextInputDialog();
        QRdialog.setGraphic(new ImageView(new Image("images/microWolf.png")));

        final Stage stage = (Stage) QRdialog.getDialogPane().getScene().getWindow();
        // Add a custom icon.
        stage.getIcons().add(new Image("images/microWolf.png"));
        QRdialog.setTitle("Scan QR Code");
        QRdialog.setHeaderText("Scan cartridge QR code or type ID.");
        QRdialog.setContentText("Example: 123 456 789");
        
        AlignmentMode mode = AlignmentMode.GOLD;

        // Traditional way to get the response value.
        String qrCode = null;
        boolean isInvalid = true;
        while (isInvalid) {
            // These two fields are reset before every showing of the dialog, including re-prompts.
            mCanUpdateWebapp = false;
            mNumTimesMajorDialogShown = 0;
            Optional<String> result = QRdialog.showAndWait();
            if (result.isPresent()) {
                // Spaces are stripped, so the example "123 456 789" becomes the 9-digit
                // "123456789". An entry of only spaces ends up empty and returns null, the same as
                // cancelling.
                qrCode = result.get().replaceAll(" ", "");
                if (qrCode != null && !qrCode.isEmpty()) {
                    // If the entry does not parse as a UDI, it falls through to the older formats.
                    // If it parses but has no configuration, the user is re-prompted.
                    if (qrCode.length() >= 16) {
                        try {
                            latestCartridgeReaderData = new UdiLabel(qrCode);
                            log.info("UDI String(Manual Entry): {}", qrCode);
                            log.info("Manually typed RFID: {}", latestCartridgeReaderData);
                            if (hasCartridgeConfiguration()) {
                                return createRFIdCartTrackingInfoModel(latestCartridgeReaderData);
                            } else {
                                continue;
                            }
                        } catch (CartridgeFormatException e) {
                            log.info("Manually typed cartridge is not a UDI string, falling back to old formats. Reason: {}", e.getMessage());
                        }
                    }

                    boolean isValidFormat = cartridgeIdFormatCheck(qrCode);
                    if (isValidFormat) {
                        log.info("Manually Entered Cartridge ID: {}", qrCode);
                        // Each material gets a 7-character prefix that brings the 9 digits to a
                        // 16-character UDI. For example, a COC "123456789" becomes
                        // "0400000123456789". All three materials use a faster flow rate with
                        // modifier 22.
                        if (qrCode.length() == 9 && !qrCode.contains("-")) {
                            // a 9 digit ID without - is a bubble, pdms or coc cartridge;
                            // store qrCode value in tempCartridgeTracker and change 
                            // mChipAlignmentMode
                            String prefix;
                            if (UtilityMethods.bubbleCartridgeCheck(qrCode)) {
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(qrCode);
                                tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.BUBBLE);
                                mChipAlignmentMode = AlignmentMode.BUBBLE;
                                tempCartridgeTracker.setFasterFlowRateRate(22);
                                tempCartridgeTracker.setFasterFlowRate(true);
                                prefix = "0600000";
                            } else if (UtilityMethods.isPdmsNineDigitCheck(qrCode)) {
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(qrCode);
                                tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.PDMS);
                                mChipAlignmentMode = AlignmentMode.PDMS;
                                tempCartridgeTracker.setFasterFlowRateRate(22);
                                tempCartridgeTracker.setFasterFlowRate(true);
                                prefix = "0200000";
                            } else {
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(qrCode);
                                tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.COC);
                                if (ChipAlignmentModel.getIsGen2()) {
                                    mChipAlignmentMode = AlignmentMode.EPI;
                                } else {
                                    mChipAlignmentMode = AlignmentMode.COC;
                                }
                                prefix = "0400000";
                                tempCartridgeTracker.setFasterFlowRateRate(22);
                                tempCartridgeTracker.setFasterFlowRate(true);
                            }
                            try {
                                latestCartridgeReaderData = new UdiLabel(prefix + qrCode);
                                latestCartridgeReaderData.setIs9Digit();
                                if (!hasCartridgeConfiguration()) {
                                    continue;
                                }
                                return createRFIdCartTrackingInfoModel(latestCartridgeReaderData);
                            } catch (CartridgeFormatException e) {
                                // A 9-digit ID whose padded UDI is rejected escapes the dialog
                                // loop as an unchecked exception.
                                throw new RuntimeException(e);
                            }
                        } 

                        if (qrCode.contains("-")) {
                            // if qrCode contains - then we can assume that it is a dash delimited format
                            String splitter[] = result.get().split("-");
                            String prefix = "0400000";
                            if (splitter.length >= 2) {
                                //assume 2nd index = tracking number
                               
                                boolean cancel = true;
                                // check if cartridge QR code contains C, if so then alignment mode should be set to COC
                                AtomicBoolean b = new AtomicBoolean(true);
                                // A true result from the scan dialog means cancel, and that
                                // abandons manual entry entirely.
                                ScanDialog scanDialog = new ScanDialog();
                                scanDialog.showDialog();
                                b.set(scanDialog.wasCancelled());
                                cancel = b.get();    
                                if (cancel)
                                    return null;
                                
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(splitter[1]);
                                // The second part picks the material. C is checked before G, so a
                                // part containing both is COC. Anything else is PDMS, which alone
                                // switches to the "0200000" prefix.
                                if (splitter[1].contains("C") || splitter[1].contains("c")) {
                                    tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.COC);
                                    if (mWolfConfig.isGen2Config()) {
                                        mode = AlignmentMode.EPI;
                                    } else {
                                        mode = AlignmentMode.COC;
                                    }
                                    
                                } else if (splitter[1].contains("G") || splitter[1].contains("g")) {
                                    tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.GOLD);
                                    mode = AlignmentMode.GOLD;                                  
                                } else {
                                    tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.PDMS);
                                    prefix = "0200000";
                                    mode = AlignmentMode.PDMS;
                                } 
                                mChipAlignmentMode = mode;
                            }
                            boolean cartridgeFlowRateFaster = false;
                            int cartridgeFlowRateModifier = 0;
                            // The third part's F or S sets the faster flag; neither letter leaves
                            // it false. Its digits form the modifier, so "F15" gives faster with
                            // 15. A part with no digits, or digits beyond int range, gives
                            // modifier 0 and an error log.
                            if (splitter.length == 3) {
                                // attempt to get absolute flow rate here
                                //assume 3rd index = flow rate modifier
                                if (splitter[2].contains("F") || splitter[2].contains("f")) {
                                    cartridgeFlowRateFaster = true;
                                } else if (splitter[2].contains("S") || splitter[2].contains("s")) {
                                    cartridgeFlowRateFaster = false;
                                }

                                try {
                                    cartridgeFlowRateModifier = Integer.parseInt(splitter[2].replaceAll("\\D", ""));
                                } catch (NumberFormatException ex) {
                                    cartridgeFlowRateModifier = 0;
                                    log.error("error reading cartridge flow rate modifier", ex);
                                }
                                
                                if (tempCartridgeTracker != null) {
                                    tempCartridgeTracker.setFasterFlowRateRate(cartridgeFlowRateModifier);
                                    tempCartridgeTracker.setFasterFlowRate(cartridgeFlowRateFaster);
                                }
                            } else {
                                mChipAlignmentMode = mode;
                            }
                            
                            String suffix;
                            try {
                                // The second part's digits are left-padded with zeros so prefix
                                // plus suffix is 16 characters. For example, "C12345" gives
                                // "0400000" + "000012345". Longer suffixes are not trimmed.
                                suffix = splitter[1].replaceAll("\\D", "");

                                // pad with leading zeros to a 16 character UDI
                                final int prefixAndSuffixLength = prefix.length() + suffix.length();
                                for (int i = prefixAndSuffixLength; i < 16; i++) {
                                    suffix = "0" + suffix;
                                }
                                latestCartridgeReaderData = new UdiLabel(prefix + suffix); 
                                if (!hasCartridgeConfiguration()) {
                                    continue;
                                }
                            } catch (CartridgeFormatException e) {
                                log.error("Error creating UDI label", e);
                                return null;
                            }

                            if (qrCode != null && qrCode.isEmpty()) {
                                HelperMethods.JFXInformationDialog("Cartridge ID required, please re-scan or manually type cartridge ID.");
                                continue;
                            }

                            // The dash path returns the tracker built from the entered parts, not
                            // one derived from the UDI's configuration.
                            isInvalid = false;
                        } else {
                            // No continue is needed; the loop shows the prompt again.
                            HelperMethods.JFXInformationDialog("Invalid QR code, must contain -");
                        }

                    } else {
                        HelperMethods.getInstance().JFXInformationDialogModal("Invalid Cartridge ID #, please re-enter/scan.");
                        continue;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        
        return tempCartridgeTracker;        
    }
    
    /**
     * A null configuration means the UDI has no supported cartridge entry. The user is told, and
     * callers re-prompt.
     */
    private boolean hasCartridgeConfiguration() {
        String originalUdi = latestCartridgeReaderData.getOriginalUdi();
        if (latestCartridgeReaderData.getConfigurationDto() != null) {
            return true;
        } else {
            // null means that a cartridge configuration could not be found
            log.error("Cartridge: {} not supported", originalUdi);
            HelperMethods.getInstance().JFXInformationDialogModal("Unsupported cartridge ID: " + originalUdi + ". Please contact support.");
            return false;
        }
    }
    
    /**
     * The reply is not returned here; it is polled through getResponseRfIdMessage.
     */
    private void sendRfIdCartrigeRequestMessage() {
        
        RFIdRequestMessage requestMsg = 
                    new RFIdRequestMessage(RFIdRequestMessage.RFIdRequestCmd.GET_NANO_SN);
        
        hardwareConnectionController.sendRFIdRequestMessage(requestMsg);
    }


    /**
     * Returns true once the cartridge tracker is installed. Returns false on a configuration miss,
     * a laser mismatch, or a cancelled prompt. In the derived-label branch, false can come back
     * after createCartridgeTracker has already replaced the tracker and reset the buttons.
     */
    private boolean setupNewCartridge(boolean isRFIdData, UdiLabel newRFIdCartridgeInfo) {
        CartridgeTrackingInformationModel tempCartridgeTracker = null;

        /* Get cartridge tracking data */
        if (isRFIdData || !newRFIdCartridgeInfo.isError()) {
            // With no configuration, this branch returns at once and does not fall back to manual
            // entry.
            if(!hasCartridgeConfiguration()){
                return false;
            }
            tempCartridgeTracker = processRFIdCartridgeTrackerInfo(newRFIdCartridgeInfo, isRFIdData);
            if (tempCartridgeTracker != null) {
                log.info("Scanned Cartridge ID: " + tempCartridgeTracker.getCartridgeID());
            }
        }

        if (tempCartridgeTracker == null) {
            tempCartridgeTracker = getManualCartrigeTrackerInfo();
        }

        if (tempCartridgeTracker == null) {
            return false;
        }

        // Effectively-final copy so the dialog lambdas below can write the chosen cartridge and
        // experiment type into it.
        final CartridgeTrackingInformationModel finalCartridgeTracker = tempCartridgeTracker;

        // A PDMS cartridge is refused on a 488/405 laser combo before any crash-recovery check or
        // user prompt.
        if(tempCartridgeTracker.getMaterialType() == CartridgeMaterialType.PDMS && (getWolfConfig().getWolfLaserCombo() instanceof LaserComboChNomenclature_488_405)) {
            HelperMethods.JFXInformationDialogModal("Cartridge mismatch.  Please contact support@device-maker.example.",
                    "Cartridge Mismatch");
            return false;
        }

        // check for crash recovery
        checkForCrashRecoveryData(tempCartridgeTracker);

        /**
         * get the cartridge type from the user
         */
        java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(true);
        PlatformImpl.runAndWait(()-> {
            Alert alert = AlertFactory.getInstance().createAlert("Cartridge Type?", null, "What type of cartridge is used?",
                    "images/microWolf.png", "images/SmallIcon.png");

            ButtonType buttonTypeSingleCell = new ButtonType("Single Cell");
            ButtonType buttonTypeSorting = new ButtonType("Bulk Sorting");

            ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

            alert.getButtonTypes().setAll(buttonTypeSingleCell, buttonTypeSorting, buttonTypeCancel);

            Optional<ButtonType> cellTypeResult = alert.showAndWait();
            // Closing the window yields the Cancel button, because it is the CANCEL_CLOSE button,
            // so this get() has a value on that path too.
            if (cellTypeResult.get() == buttonTypeSingleCell) {
                finalCartridgeTracker.setCartridgeType(CartridgeType.SINGLE_CELL);
                mSingleCellBtnFX.setDisable(false);
                log.info("Enabling single cell button");
                cancelled.set(false);
            } else if (cellTypeResult.get() == buttonTypeSorting) {
                finalCartridgeTracker.setCartridgeType(CartridgeType.SORTING);
                cancelled.set(false);
            } else {
                alert.close();
                cancelled.set(true);
            }
        });
        if(cancelled.get()){
            return false;
        }

        // The experiment type is asked for only in the internal version. The first enum constant
        // is preselected, and cancelling aborts setup.
        if(NanoGUIModel.isInternalVersion()){
            Object[] choiceList = EnumUtils.getEnumList(ExperimentType.class).toArray();
            List<ExperimentType> choices = new ArrayList<>();
            for(Object choice : choiceList){
                choices.add((ExperimentType) choice);
            }
            // One-element array so the FX-thread lambda can report a cancel back to this thread.
            boolean[] retValue = {true};
            PlatformImpl.runAndWait(() -> {

                ChoiceDialog dialog = new ChoiceDialog(choices.get(0), choices);
                dialog.setTitle("Experiment Type");
                dialog.setHeaderText(null);
                dialog.setContentText(null);
                dialog.setGraphic(new ImageView(new Image("images/microWolf.png")));
                Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                dialogStage.getIcons().add(new Image("images/Icon.png"));
                dialogStage.setAlwaysOnTop(true);
                // Modality must be set before the dialog is first shown, so this has to stay ahead
                // of showAndWait.
                dialogStage.initModality(Modality.APPLICATION_MODAL);
                Optional result = dialog.showAndWait();
                if (result.isPresent()) {
                    finalCartridgeTracker.setExpType((ExperimentType) result.get());
                }else{
                    retValue[0] = false;
                }
            });

            if(!retValue[0]){
                return false;
            }
        }

        // Cartridge data is valid - create it
        createCartridgeTracker(finalCartridgeTracker);


        /**
         * set mNewCartridgeInserted true so chip alignment workflow runs on next calibration
         */
        mNewCartridgeInserted.set(true);

        // if using recovery, then add an alignment
        if (crashRecoveryFileManager.useRecoveryData()) {
            // Records the recovered alignment on the new tracker. createCartridgeTracker has just
            // replaced the tracker, so this must follow it.
            nanoGUIModel.getCartridgeTrackingInformationModel().addAlignment(true);
            // restored only now: the new tracker resets the calibration and the centre channel
            restoreAlignmentCrashRecovery();
            if (crashRecoveryFileManager.getCrashRecoverySettingsData().isCalibrationDataValid()) {
                restoreCalibrationDataCrashRecovery();
            }
        }

        /* Determine if priming/flushing etc is supported */
        if (finalCartridgeTracker.getMaterialType() == CartridgeMaterialType.PDMS || finalCartridgeTracker.getMaterialType() == CartridgeMaterialType.GOLD) {
            HelperMethods.createAlertOnTop("Priming, analyzing, and sorting of cartridge type " + finalCartridgeTracker.getMaterialType() + " is not supported in this version of WolfViewer",
                    "Unsupported Cartridge Type", Alert.AlertType.INFORMATION).show();
            mPrimeCOCChipBtnFX.setDisable(true);
            flushFX.setDisabled(true);
        }
        isNewCartridge = true;

        /* Generate UDI label using cartridge serial id if the UDI label read is in error and is not a 9-digit label */
        if (newRFIdCartridgeInfo.isError() && latestCartridgeReaderData != null && !latestCartridgeReaderData.is9Digit()) {
            String derivedUdi = "";
            CartridgeType type = finalCartridgeTracker.getType();
            String serialNumber = finalCartridgeTracker.getCartridgeID();
            // Example for a COC single-cell cartridge: serial "AB-123" becomes "123", then "%06d"
            // gives "000123", and the label is "0300000000123".
            serialNumber = serialNumber.replaceAll("[^\\d.]", ""); // remove all characters other than digits and dots from the serial Number
            serialNumber = String.format("%06d", Integer.parseInt(serialNumber));

            /* handle various cartridge types */
            switch (finalCartridgeTracker.getMaterialType()) {
                case BUBBLE:
                    if (type == CartridgeType.SINGLE_CELL) {
                        derivedUdi = "0500000" + serialNumber;
                    } else {
                        derivedUdi = "0600000" + serialNumber;
                    }
                    break;
                case COC:
                    if (type == CartridgeType.SINGLE_CELL) {
                        derivedUdi = "0300000" + serialNumber;
                    } else {
                        derivedUdi = "0400000" + serialNumber;
                    }
                    break;
                case GOLD:
                case PDMS:
                    derivedUdi = "0200000" + serialNumber;
                    break;
                default:
                    break;
            }
            try {
                latestCartridgeReaderData = new UdiLabel(derivedUdi);
                // The method's result depends on whether a configuration exists for the derived
                // label, even though the tracker has already been created.
                if(hasCartridgeConfiguration()){
                    return true;
                }else{
                    return false;
                }
            } catch (CartridgeFormatException e) {
                log.error("Error creating derived UDI", e);
            }
        }
        return true;
    }

    private void checkForCrashRecoveryData(CartridgeTrackingInformationModel tempCartridgeTracker) {
        // check for saved cartridge data
        CrashRecoverySettingsData crashData = crashRecoveryFileManager.getCrashRecoverySettingsData();

        // A new or different cartridge overwrites the saved recovery data and stamps it with this
        // ID. useRecoveryData is not changed on this path.
        if (!crashData.isDataValid() || !tempCartridgeTracker.getCartridgeID().equals(crashData.getCartridgeId())) {
            crashData.clearData();
            crashData.setCartridgeId(tempCartridgeTracker.getCartridgeID());
            return;
        }

        boolean isCalibrationDataValid = crashData.isCalibrationDataValid();
        boolean isAlignedDataValid = crashData.isAlignmentDataValid();
        PlatformImpl.runAndWait(() -> {
            String msg = "";
            if (isAlignedDataValid) {
                msg = "This cartridge ID is the same as the last run cartridge. The following settings were recovered:"
                        + " \n"
                        + "  1) Cartridge alignment data"
                        + (isCalibrationDataValid ? "\n" + "  2) Calibration Data " : "")
                        + "\n\nThis data is invalid if " +
                        "you removed the cartridge " +
                        "and re-inserted it or turned " +
                        "off the unit. \n\n" +
                        "Would you like to use this settings data? ";
            } else {
                msg = "This cartridge ID is the same as the last run cartridge. Unfortunately, none of the settings for the calibration or alignment was recovered. Please continue with the normal setup process.";
            }

            Alert alert = AlertFactory.getInstance().createAlert("", "Cartridge Settings Recovery", msg,
                    "images/microWolf.png", "images/SmallIcon.png");

            if (isAlignedDataValid) {
                ButtonType yesButton = new ButtonType("Yes");
                ButtonType noButton = new ButtonType("No");
                alert.getButtonTypes().setAll(yesButton, noButton);
                Optional<ButtonType> dialogResult = alert.showAndWait();

                // Only "Yes" turns recovery on. "No" and the Ok-only notice both fall through and
                // turn it off.
                if (dialogResult.get() == yesButton) {
                    /* set alignment data */
                    crashRecoveryFileManager.setUseRecoveryData(true);
                    nanoGUIModel.setCartridgeId(tempCartridgeTracker.getCartridgeID());
                    return;
                }
            } else {
                ButtonType okButton = new ButtonType("Ok");
                alert.getButtonTypes().setAll(okButton);
                alert.showAndWait();
            }
            crashRecoveryFileManager.setUseRecoveryData(false);
        });

    }

    /**
     * Pushes the saved channel movement, X/Z positions and sort delays back to the hardware, and
     * marks calibration as succeeded.
     */
    private void restoreCalibrationDataCrashRecovery() {
        CrashRecoverySettingsData settingsData = crashRecoveryFileManager.getCrashRecoverySettingsData();
        ChipAlignmentGUI.getController().crashRecoverySetCalibration(
                settingsData.getCalibratedChannelYMovement(),
                settingsData.getOptimizedPositionX(),
                settingsData.getOptimizedPositionZ());
        setSortingDelay(settingsData.getDelayA(), settingsData.getDelayC());
        CalibrationThread.mCalibrationSuccessful = true;
        CalibrationThread.mCalibrationEverSuccessful = true;
    }

    private void restoreAlignmentCrashRecovery() {
        log.info("Restoring Alignment from crash recovery");
        CrashRecoverySettingsData settingsData = crashRecoveryFileManager.getCrashRecoverySettingsData();
        if (ChipAlignmentGUI.getController() != null)
            ChipAlignmentGUI.getController().crashRecoverySetAlignment(settingsData.getChipAlignmentModelCenterChannel());
        else
            log.warn("Can't set alignment for crash recovery, chip controller is null");
    }


    /**
     * Builds a fresh tracker from the scanned or entered values. It then returns the sheath,
     * pumps, calibration flags and buttons to their first-step state: align, flush and prime are
     * enabled, and later steps are disabled.
     */
    private void createCartridgeTracker(CartridgeTrackingInformationModel tempCartridgeTracker) {
        CartridgeTrackingInformationModel cartridgeTracker = new CartridgeTrackingInformationModel(tempCartridgeTracker.getCartridgeID());
        cartridgeTracker.setCartridgeMaterialType(tempCartridgeTracker.getMaterialType());
        cartridgeTracker.setFasterFlowRateRate(tempCartridgeTracker.getFasterFlowRateRate());
        cartridgeTracker.setFasterFlowRate(tempCartridgeTracker.getFasterFlowRateTag());
        cartridgeTracker.setCartridgeType(tempCartridgeTracker.getType());
        cartridgeTracker.setExpType(tempCartridgeTracker.getExpType());

        nanoGUIModel.setCartridgeTrackingInformationModel(cartridgeTracker);
        nanoGUIModel.setCartridgeId(cartridgeTracker.getCartridgeID());
        nanoGUIModel.setWasteContainerDumped(false);
        mCalculateOffsetsSuccessful = false;
        mRunTimeTracker.clear();
        mFreshCartridge = true;
        nanoGUIModel.setCartridgeDecayTracker(false);

        mSheathOn = false;
        mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath ON");
        // Pump rates go to zero to match the sheath being marked off above.
        hardwareConnectionController.setPumpRates(0, 0);

        // Set calibration successful flag to false
        CalibrationThread.mCalibrationSuccessful = false;
        CalibrationThread.mCalibrationEverSuccessful = false;

        // Clear out the calibration result mapping
        mCalibrationMapping.clearFailureMap();

        // Reset the single-cell panel
        resetSingleCellWorkflow();

        // Reset the left button panel
        createOriginalLeftButtonPanel();

        // Reset button states
        mAlignChipBtnFX.setDisable(false);

        mFlushChipBtnFX.setDisable(false);
        mPrimeCOCChipBtnFX.setDisable(false);
        mRePrimeCOCChipBtnFX.setDisable(true);
        mCalculateOffsetBtnFX.setDisable(true);
        mToggleSheathBtnFX.setDisable(true);

        mAnalyzeButtonFX.setDisable(true);
        mSortButtonFX.setDisable(true);
        mCalibrateSortDelayBtnFX.setDisable(true);

        mOptimizationResult = null;

        /* Load and move chip controller to saved calibrated values */
        if (ChipAlignmentGUI.getController() != null) {
            ChipAlignmentGUI.getController().deleteCalibratedCenterChannel();
            ChipAlignmentGUI.getController().getModel().setOptimizedPositionX(0);
            ChipAlignmentGUI.getController().setAlignmentMode(mChipAlignmentMode);
            ChipAlignmentGUI.getController().loadIniFile();
            // Moving to the saved center channel depends on homing operations being enabled.
            if(ChipAlignmentModel.isEnabledAllHomingOperations()){
                ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();
            }
            ChipAlignmentGUI.getController().getModel().setCartridgeId(cartridgeTracker.getCartridgeID());
            ChipAlignmentGUI.getAutoAlignmentWebInterfaceController().setNewCartridge(cartridgeTracker.getCartridgeID());
        }

        /* Track bringup and idle time */

        cartridgeTracker.startIdleTimeWatch();
        cartridgeTracker.startBringupTimeWatch();

        /* Load calibration settings */
        loadSortCalibrationSettings();
        //Cartridge button initiation for if a single cell cartridge is used
        if (cartridgeTracker.getType() == CartridgeType.SINGLE_CELL) {
            singleCellButtonPressed(true);
        }

        mCanUpdateWebapp = true;

        /* Begin the process of uploading the cartridge tracking info */
        WebInterface cartridgeTrackingRequest = new WebRequestCartridgeTrackingInfo(
                mWolfConfig,
                cartridgeTracker,
                hardwareConnectionController,
                true);
        // The new-cartridge upload passes true. The re-upload in setupChipAlignment passes false.
        cartridgeTrackingRequest.execute();
    }

    /**
     * Holds the controller's lock for the whole read-modify-write, so other code synchronizing on
     * it cannot interleave a settings update.
     */
    private void setSortingDelay(float delayA, float delayC) {
        synchronized (hardwareConnectionController) {
            SettingsHousing housing = hardwareConnectionController.getSettings();
            housing.setSortingDelayA(delayA);
            housing.setSortingDelayC(delayC);
            hardwareConnectionController.setNewSettings(housing);
        }
    }

    private boolean setupChipAlignment() {
        // Gives up only when there is neither an alignment window nor a connected sorter.
        if (getChipAlignmentGUI() == null && !(getHardwareConnectionController().isSorterConnected())) return false;
        /* Chip Alignment. */
        openChipAlignmentWorkflow();

        if (getChipAlignmentGUI() != null) {
            HelperMethods.runLater(() -> {
                getChipAlignmentGUI().minimizeWindow(true);
                getChipAlignmentGUI().stage.hide();
            });
        }

        // A new cartridge workflow is refused while servos are aligning or movement is blocked.
        if (getChipAlignmentGUI() != null && (ChipAlignmentGUI.getController().getModel().isAligning() || !hardwareConnectionController.isMovementAllowed())) {
            showMessageDialog("Cancel or wait until servo movement is complete before starting New Cartridge Workflow.");
            return false;
        }

        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
        // The literal "NULL" cartridge ID means there is no tracker to upload.
        if (!"NULL".equals(cartridgeTrackingInformationModel.getCartridgeID())) {
            WebInterface trackingRequest = new WebRequestCartridgeTrackingInfo(mWolfConfig, cartridgeTrackingInformationModel, hardwareConnectionController, false);
            trackingRequest.execute();
        }

        ChipAlignmentGUI.getController().getModel().setIsHoming(false);
        return true;
    }

    /**
     * Updates the motor home state in the background and, if homing is still needed,
     * asks the user to remove the cartridge and then homes the motors while showing
     * an abortable progress bar.
     */
    public AtomicBoolean homingMotorInitialization() {
        // Set to true only if the user aborts the homing progress bar. It is returned at once,
        // before the background work runs, so callers must poll it.
        AtomicBoolean userAborted = new AtomicBoolean();
        if (mChipAlignmentGUI == null)
            return userAborted;

        // While homing is already running, the shared isHoming flag is returned instead of a new
        // abort flag.
        if(isHoming.get()){
            return isHoming;
        }

        //Gen2 homing will have a 60 second window.
        int threadTime = 60;
        //If it's not a gen2 it will only have a 30 second window.
        if (!ChipAlignmentModel.getIsGen2()) {
            threadTime = 30;
        }

        Task homingTask = HelperMethods.createSecWorker(threadTime);

        // Servo queries run off the FX thread. An interruption is only logged, and the homing
        // check still runs.
        new Thread(() -> {
            try {
                IServoCommunicator servoCommunicator = ChipAlignmentGUI.getController().getServoCom();
                servoCommunicator.updateNumberHomes(servoCommunicator.getXAxis());
                servoCommunicator.updateNumberHomes(servoCommunicator.getYAxis());
                servoCommunicator.updateNumberHomes(servoCommunicator.getZAxis());
                servoCommunicator.ensureMovementGetsClose();
            } catch (InterruptedException e) {
                log.info("Failed to update motor state on chip alignment initialization.", e);
            }
            // No prompt is shown when homing is already done or homing operations are disabled.
            if(ChipAlignmentGUI.getController().getModel().hasCompletedHoming() || !ChipAlignmentModel.isEnabledAllHomingOperations()){
                return;
            }
            PlatformImpl.runAndWait(() -> {
                // Checked again on the FX thread so that two background threads cannot each open
                // the remove-cartridge dialog.
                if(isHoming.get()){
                    return;
                }
                isHoming.set(true);
                Alert noCartridge = new Alert(Alert.AlertType.NONE, "Motors will home. No cartridge should be present at this time, press " +
                        "OK when removed.", ButtonType.OK);
                ((Stage) noCartridge.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
                Optional<ButtonType> result = noCartridge.showAndWait();
                noCartridge.close();
                // Closing the dialog counts as a cancel. Homing may also have finished while the
                // dialog was open.
                if (ChipAlignmentGUI.getController().getModel().hasCompletedHoming() || !result.orElse(ButtonType.CANCEL).equals(ButtonType.OK)) {
                    isHoming.set(false);
                    return;
                }
                // Homing runs on its own thread so the FX thread stays free to show the progress
                // bar.
                new Thread(this::homeWolf).start();
                if (ChipAlignmentModel.isEnabledAllHomingOperations()){
                    HelperMethods.showProgressBarFX("Motors Are Homing", homingTask, () -> {userAborted.set(true); isHoming.set(false);});
                }
                isHoming.set(false);
            });
        }).start();

        return userAborted;
    }

    /**
     * Gen2 units stay where homeAll leaves them. Other units then move to (0, 0, 2). The moving,
     * aligning and homing flags are cleared only after these moves.
     */
    private void homeWolf(){
        ChipAlignmentGUI.getController().homeAll();
        if(!ChipAlignmentModel.getIsGen2()){
            ChipAlignmentGUI.getController().moveAllAbsoluteParallelThreadPrecise(0,0,2);
        }
        ChipAlignmentGUI.getController().getModel().setAllMoving(false);
        ChipAlignmentGUI.getController().getModel().setIsAligning(false);
        ChipAlignmentGUI.getController().getModel().setIsHoming(false);
    }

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
        WOLFSettings caliSettings =  WOLFSettings.createSettings("CALIBRATION",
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
            rightThresholdGate.update1DMax(NanoGate.MAXIMUM_GATE_VALUE);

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

    /**
     * Shows nothing when no file lacks axis names, and uses singular wording for exactly one file.
     * Each name is indented four spaces, one per line; for a.fcs and b.fcs the list is "
     * a.fcs", line separator, "    b.fcs".
     */
    public void displayWarningDialogMissingAxisNames(FCSFileManager fcsFileManager) {
        if (fcsFileManager.getMissingAxisNamesFiles().size() > 0) {
            Function<File, String> getFileNameString = file -> "    " + file.getName();
            Collector<CharSequence, ?, String> linebreakCollector = Collectors.joining(System.lineSeparator());
            int missingAxisNamesFileLength = fcsFileManager.getMissingAxisNamesFiles().size();
            String filesMissingAxisNames = fcsFileManager
                    .getMissingAxisNamesFiles()
                    .stream()
                    .map(getFileNameString)
                    .collect(linebreakCollector);
            String singleFile = "The following FCS file has been updated to the latest version. Custom axis names may need to be recreated. "
                    +System.lineSeparator()+System.lineSeparator()+filesMissingAxisNames
                    +"\n\nTo keep the changes, please re-save your file when closing WOLFViewer.";
            String multipleFiles = "The following FCS files have been updated to the latest version. Custom axis names may need to be recreated. "
                    +System.lineSeparator()+System.lineSeparator()+filesMissingAxisNames
                    +"\n\nTo keep the changes, please re-save your files when closing WOLFViewer.";
            if (missingAxisNamesFileLength>1) {
                HelperMethods.getInstance().JFXInformationDialogOnTop(multipleFiles, "FCS Files With Missing Axis Names");
            } else {
                HelperMethods.getInstance().JFXInformationDialogOnTop(singleFile, "FCS File With Missing Axis Names");
            }
        }
    }

    /**
     * Outside debug mode the wizard opens only if the N1 spec loads; otherwise it logs and
     * returns. setupSingleCellModule(false) runs first so the printer controller is created or its
     * run aborted before the wizard receives it, unless single cell is already on.
     */
    public void loadN1AlignmentWizard()
    {
        if (!(NanoGUIModel.isDebug()))
        {
            if (!loadN1SpecFromN1())
            {
                log.error("loadN1AlignmentWizard() - Can't load N1 Spec from N1");
                return;
            }
        }
        setupSingleCellModule(false);
        final N1AlignmentWizardFX view = new N1AlignmentWizardFX(mSingleCellPrinterController, mSingleCellSettings);
        view.showDialog();
    }

    @Override
    public void showErrorDialog(String message)
    {
        HelperMethods.getInstance().JFXInformationDialogModal(message);
    }

    @Override
    public void showErrorDialog(String message, String title)
    {
        HelperMethods.getInstance();
        HelperMethods.JFXInformationDialogModal(message, title);
    }

    @Override
    public void showMessageDialog(String message, int secs)
    {
        HelperMethods.getInstance();
        HelperMethods.JFXInformationDialogModal(message, secs);

    }

    @Override
    public void showMessageDialog(String message)
    {
        HelperMethods.getInstance().JFXInformationDialogModal(message);
    }

    @Override
    public void showMessageDialog(String message, Stage stage)
    {
          HelperMethods.getInstance().JFXInformationDialogModal(message, stage);
    }

    @Override
    public void showMessageDialog(String message, String title)
    {
        HelperMethods.getInstance();
        HelperMethods.JFXInformationDialogModal(message, title);
    }

    @Override
    public void showWarningDialog(String message)
    {
        HelperMethods.getInstance().JFXInformationDialogModal(message);
    }

    @Override
    public void showWarningDialog(String message, String title)
    {
        HelperMethods.getInstance();
        HelperMethods.JFXInformationDialogModal(message, title);
    }

    //Check if there is internet access on the computer WOLF is running on
    private boolean isInternetAccess() {
        //Remove the ".exe from the version
        String cleanedVersionNumber = wolfVersionName.replaceAll(".exe", "");
        //Remove the letters from the version
        String numericVersionNumber = cleanedVersionNumber.replaceAll("[^\\d.]", "");
        InternetConnectivity internetConnectivity = new InternetConnectivity(mWolfConfig.getSerialNumber(), numericVersionNumber);

        return internetConnectivity.isInternetUp();
    }

    /**
     * Index 0 of the stored delays feeds delay A and index 1 feeds delay C, so the array needs at
     * least two entries. The settings are read, changed and written back while holding the
     * controller's lock, so other blocks locking it cannot interleave. The controller must be
     * non-null, because synchronizing on null throws NullPointerException.
     */
    private void initializeCalibrationSortingDelayA_C() {
        int[] delays = TempFileStorageSystem.getSortDelays();
        synchronized (hardwareConnectionController) {
            SettingsHousing settings = hardwareConnectionController.getSettings();
            settings.setSortingDelayA(delays[0]);
            settings.setSortingDelayC(delays[1]);
            mOldOffsets = TempFileStorageSystem.getPriorBaselineRestoreOffsets();
            hardwareConnectionController.setNewSettings(settings);
        }
    }

    /**
     * If a sort is running or paused with single cell on, the sorter is reset first. With single
     * cell on, toggle=true switches it off and rebuilds below, while toggle=false returns right
     * after that reset without rebuilding. With single cell off, the existing run is aborted, or
     * the controller is created on first use. The progress grid is replaced in both cases.
     */
    public void setupSingleCellModule(boolean toggle)
    {
        WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
        if ((WorkflowStatus.SORTING.equals(currentWorkflowStatus) || WorkflowStatus.SORTING_PAUSED.equals(currentWorkflowStatus)) && mSingleCellSettings.isSingleCellOn()) {
            resetSorter_UIThread();
        }

        if (mSingleCellSettings.isSingleCellOn() && toggle)
        {
            mLeftButtonPanel_fx_controller.
                setBtnColor(mSingleCellBtnFX, "NanoGray");
            log.info("Setting single cell button to gray");
            mSingleCellSettings.setSingleCellOn(false);
            disableSingleCellPanel();

        }
        else if (mSingleCellSettings.isSingleCellOn() && !toggle) {
            return;
        }

        if (mSingleCellPrinterController != null)
        {
            mSingleCellPrinterController.abortRun();
        }
        else
        {
            mSingleCellPrinterController = new SingleCellN1TCPController(mSingleCellSettings, hardwareConnectionController);
        }
        if (mSingleCellProgressGridController != null)
        {
            // The old grid root is detached before the reference is overwritten; otherwise it
            // would stay in the panel with nothing pointing to it.
            RightPanelBox.getChildren().remove(mSingleCellProgressGridController.getRealRoot());
        }
        mSingleCellProgressGridController = new SingleCellProgressGridController(this);
        RightPanelBox.getChildren().remove(mSingleCellProgressGridController.getRealRoot());

        log.debug("Making new SingleCellController");
        platingController = PlatingController.getInstance();
    }

    private void setupListeners()
    {
        // Closing goes through handleWindowClosing so that handler can consume the event and keep
        // the window open. requestFocus lets this pane receive the key presses.
        this.stage.setOnCloseRequest(this::handleWindowClosing);
        this.setOnKeyPressed(e ->
        {
            if (e.getCode() == KeyCode.S && e.isControlDown() && e.isAltDown())
            {
                shutDownCs1();
            }
            handleKeyPressed(e);
        });
        this.requestFocus();
    }

    private void shutDownCs1() {
        Alert cs1Alert = AlertFactory.getInstance().createModalAlert("CS1 Shutdown?", null, "Shut off the CS1?", "images/microWolf.png", "images/SmallIcon.png", ButtonType.YES, ButtonType.NO);

        Optional<ButtonType> result = cs1Alert.showAndWait();
        // Only an explicit YES shuts the CS1 down.
        if (result.get() == ButtonType.YES) {
            cs1Controller.shutdown();
        }
    }

    public void openSecretMenu() {
        ApplicationMenuBarController.getInstance().setShowHiddenMenuItems(true);
    }

    public void openPasswordWindow() {
        mPasswordDialogFX = new PasswordDialogFX(this);
        mPasswordDialogFX.showDialog();
    }

    public void addProcessingEvents(ArrayList<int[]> events) {

        // Events arriving after collection has stopped are logged and dropped. The second argument
        // tells appendDataPoint whether the collecting file is the currently selected one.
        if (collectingFCS != NullFCSFacade.NULL_INSTANCE)
        {
            List points = collectingFCS.getNanoFCS()
                .appendDataPoint(events, collectingFCS.hasSameFCS(getSelectedFCS()));
            SingleCellEventAdapter.getInstance().evaluateEvents(points);
        } else
        {
            log.error(events.size() + " Event(s) received after Collection stopped");
        }
    }

    public void fireProcessEvents(){

        // Nothing is refreshed until a gallery exists. The gallery and tree refresh are queued
        // through HelperMethods.runLater rather than run inline.
        if (gallery == null)
            return;
        HelperMethods.runLater(()->{
            gallery.updateAll();
            filePaneFX.getFilePane().getTreeView().refresh();
        });
    }
    /**
     * Requires at least one matrix overall, but the dialog lists only matrices compatible with
     * this file. Returns quietly if the dialog fails setup or no matrix is picked. The false flag
     * means compensate, while decompensateFile passes true.
     */
    public void createCompensatedFile(IFCSFacade facade)
    {
        if(CompensationMatrixInfo.getCompensationMatrices().size() < 1)
        {
            showMessageDialog("Must create or load matrix in-order to apply compensation");
            return;
        }
        SelectCompensationMatrixDialogMetadata applyCompensationMetadata
                = CompensationMatrixDialogMetaDataFactory.getInstance().createApplyCompensationMetadata(CompensationMatrixInfo.getCompensationMatricesCompatibleWithFCS(facade));
        final SelectCompensationMatrix_fx_controller dlg = new SelectCompensationMatrix_fx_controller(null, applyCompensationMetadata);
        if (dlg.failedSetup())
            return;
        dlg.showDialog();
        final CompensationMatrixInfo matrix = dlg.getSelectedMatrix();
        if (matrix == null)
            return;

        Compensator.compensate(facade, matrix, false);
    }
    /**
     * Reverses compensation using the matrix recorded on the file itself, and refuses when none is
     * recorded.
     */
    public void decompensateFile(IFCSFacade facade){
        if (facade.getMatrixUsed() == null)
        {
            showMessageDialog("Requires Matrix To Be Selected.", this.stage);
            return;
        }
        Compensator.compensate(facade, facade.getMatrixUsed(), true);
    }
    /**
     * Adds a new facade and leaves the source file in place. Advanced setting values are copied
     * from the source so the derived file keeps them.
     */
    public void addCompensatedFile(ArrayList<int[]> compensatedData, IFCSFacade fcsFacade, CompensationMatrixInfo matrixUsed, boolean decomp)
    {
        IFCSFacade compensatedFile
                = FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(fcsFacade.getNanoFCS().createCompensatedFile(compensatedData, matrixUsed, decomp, hardwareConnectionController));
        copyAdvancedSettingValuesFromFCS(compensatedFile, fcsFacade);
        filePaneFX.getFilePane().addFCS(compensatedFile, true);
        gallery.updateAll();
    }
    /**
     * An empty Optional is reported as an unsupported laser configuration and returns Corrupt. A
     * present file is validated against the already loaded files and added only on Success. Any
     * other outcome shows the mismatch dialog and is returned to the caller.
     */
    public FileLoadOutcome addPlateAnalyzerFile(Optional<IFCSFacade> nanoFcs)
    {
        if(nanoFcs.isPresent()) {
            IFCSFacade fcsFacade = nanoFcs.get();
            FCSFileManager fcsFileManager = new FCSFileManager(new FCSFileLoader(new RunDataHousing()));
            FCSFileLoadResult validationResult = fcsFileManager.validateNanoFCS(fcsFacade, getFCSFiles());
            if (validationResult.getOutcome() == FileLoadOutcome.Success) {
                filePaneFX.getFilePane().addFCS(fcsFacade, true);
                gallery.updateAll();
            } else {
                HelperMethods.getInstance();
                HelperMethods.JFXInformationDialogModal("The CSV file was not loaded due to mismatched parameters with an FCS file. WOLFViewer supports loading files from a single WOLF model at " +
                        "a time.", "CSV File Parameter Mismatch");
            }
            return validationResult.getOutcome();
        } else {
            HelperMethods.getInstance().JFXInformationDialogModal("The laser configuration of the selected file is unsupported. The data has not been loaded.");
            return FileLoadOutcome.Corrupt;
        }
    }

    /**
     * The waste move runs on its own named thread so the caller is not blocked while the N1 moves.
     * The printer controller must exist whenever single cell is on, since it is dereferenced
     * without a null check.
     */
    private void flushChip() {
        if (mSingleCellSettings.isSingleCellOn() && mSingleCellPrinterController.isConnected()) {
            new Thread(() -> {
                mSingleCellPrinterController.moveToWastePosition();
            }, "N1 Waste Movement").start();
        }
    }

    /*
    openChipAlignmentWorkflow()
    Opens Chip Alignment Window
    If it has been opened before, simply set the window to visible, and set on top
    If ChipAlignmentGUI not yet setup, then setup the connections
    Pass in the needed observers from the Alignment Model
     */
    public void openChipAlignmentWorkflow() {
        // Check if this is allowed
        if (getChipAlignmentGUI() != null && getChipAlignmentGUI().openedBefore())
        {
            // On reopen, the pogo LED is switched on only when no analyze, sort or calibrate
            // workflow is active, both lasers are off, a hardware controller exists and no
            // alignment is in progress. Both the light-source view and the hardware are updated so
            // they stay in step.
            WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
            if (currentWorkflowStatus != WorkflowStatus.ANALYZING &&
                    currentWorkflowStatus != WorkflowStatus.SORTING &&
                    currentWorkflowStatus != WorkflowStatus.CALIBRATING &&
                    !mLightSourceOption_fx_controller.isLaser1Enabled() &&
                    !mLightSourceOption_fx_controller.isLaser2Enabled() &&
                    hardwareConnectionController != null) {
                if (ChipAlignmentGUI.getController().getModel().isAligning()) {
                    //do nothing
                } else {
                    mLightSourceOption_fx_controller.updatePogoLedStatus(true);
                    hardwareConnectionController.setPogoLedStatus(true);
                }
            }

            //make sure window isn't minimized
            getChipAlignmentGUI().stage.setIconified(false);
            getChipAlignmentGUI().stage.show();
            getChipAlignmentGUI().stage.toFront();
        }
        else
        {
            // This path runs the first time, or after the previous window was never opened. Camera
            // settings are sent before the sorter connection check, so they go out even if the
            // check then fails.
            mAlignChipBtnFX.setDisable(false);
            hardwareConnectionController.sendCameraSettings((short)0, -1.0, 0.0);
            hardwareConnectionController.sendCameraSettings((short)1, 0.0, 5.0);

            if (hardwareConnectionController.isSorterConnected())
            {
                // A new alignment window is built only if none exists or the previous one is
                // CLOSED. The success observer is attached before the GUI is stored, and the
                // controller's mode and ini file are applied only once a controller exists.
                if (getChipAlignmentGUI() == null || ChipAlignmentGUI.getController().getStatus().equals(ChipAlignmentModel.ProgramStatus.CLOSED))
                {
                    WebRequestAutoAlignmentStatistics alignmentStatistics = new WebRequestAutoAlignmentStatistics(mWolfConfig.getSerialNumber(),
                            nanoGUIModel.getCartridgeTrackingInformationModel().getCartridgeID());

                    ChipAlignmentGUI chipAlignmentGUI = new ChipAlignmentGUI(
                            hardwareConnectionController,//Pass in the HardwareComm
                            alignmentStatistics,
                            mSingleCellSettings.isSingleCellOn(), //initial value for singlecell on
                            NanoGUIModel.isDebug(),
                            NanoGUIModel.isInternalVersion(),
                            false,
                            appLaserCombo,
                            NanoGUIModel.isInternalVersion()
                    );
                    chipAlignmentGUI.getChipAlignmentModel().addObserver(successfulAlignmentObserver);
                    setChipAlignmentGUI(chipAlignmentGUI);
                    chipAlignmentGUI.getChipAlignmentModel().setWolfSerial(mWolfConfig.getSerialNumber());
                    getChipAlignmentGUI().stage.getIcons().add(new Image("images/Icon.png"));
                    hardwareConnectionController.connectChipAlignment();
                    if(ChipAlignmentGUI.getController() != null) {
                        ChipAlignmentGUI.getController().setAlignmentMode(mChipAlignmentMode);
                        ChipAlignmentGUI.getController().loadIniFile();
                    }
                }
                if (ChipAlignmentGUI.getController() != null)
                {
                    // These observers take the stored mChipAlignmentGUI field, so they are created
                    // after setChipAlignmentGUI.
                    alignmentStatusDisablePogoLedObserver = new AlignmentStatusDisableLEDObserver(mLightSourceOption_fx_controller, mChipAlignmentGUI);
                    ChipAlignmentGUI.getController().getModel().addObserver(alignmentStatusDisablePogoLedObserver);
                    alignmentSuccessSaveDataObserver = new AlignmentSuccessSaveDataObserver(mChipAlignmentGUI, returnGUI());
                    ChipAlignmentGUI.getController().getModel().addObserver(alignmentSuccessSaveDataObserver);
                }
            }
            else
            {
                showMessageDialog("Chip Alignment Window Requires TCP connections with WOLF", "Error message");
            }
        }
    }
    /**
     * A version name containing "GUI" or "class" appends a successful alignment, so the alignment
     * checks below pass. In debug mode the sorter and alignment checks are skipped entirely.
     * Otherwise an empty alignment list or a failed last alignment blocks calibration.
     */
    private void runSortCalibration(ApplicationLaserCombo appLaserCombo) {
        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
        if(wolfVersionName.contains("GUI")|| wolfVersionName.contains("class")) {
            cartridgeTrackingInformationModel.getAllAlignments().add(true);
        }

        if (!NanoGUIModel.isDebug()) {
            if (!hardwareConnectionController.isSorterConnected()) {
                showMessageDialog("Please make sure the sorter is connected!", "No Sorter Found");
                return;
            }

        if(cartridgeTrackingInformationModel.getAllAlignments().isEmpty()) {
            showMessageDialog("Alignment of cartridge required before continuing.");
            return;
        }

        if (!(cartridgeTrackingInformationModel.getAllAlignments().get(cartridgeTrackingInformationModel.getAllAlignments().size() - 1))){
            showMessageDialog("Alignment of cartridge required before continuing.");
            return;
        }
        }

        //ask user if they want to continue
        if (hardwareConnectionController.getSettings().getSortingDelayA() != 5 || hardwareConnectionController.getSettings().getSortingDelayC() != 5) {
            final String[] options = {"Continue", "Cancel"};
            int n = HelperMethods.JFXTwoOptionSelect("Calibration Overwrite?", null,
                    "This will overwrite your previous calibration would you like to continue?", options[0], options[1]);
            if (n != 0)
                return;

        }

        // In the internal version this branch always returns. 0 opens optimization, -1 does
        // nothing, and any other choice runs calibration.
        if (NanoGUIModel.isInternalVersion()){
            final boolean alreadyOptimized = mOptimizationResult != null;
            final String[] options = { (alreadyOptimized ?  "Select Optimization Channel" : "Optimize CV"), "Calibration"};

            int dlg = HelperMethods.JFXTwoOptionSelect("Calibration", null,
                    alreadyOptimized ? "Select your optimization channel, or start calibration." : "Optimize CV takes longer to complete.",
                    options[0], options[1], stage);
            if (dlg == 0) {
                // The optimized X position is set from the stored result even when the selection
                // was not successful. Only the message differs.
                if(alreadyOptimized) {
                    final OptimizationSettingsDlgFX optimizationDlg = new OptimizationSettingsDlgFX(mUserSelectedOptimizationPosition, mOptimizationResult, nanoGUIModel.getCVOptimizationSettings());
                    mUserSelectedOptimizationPosition = optimizationDlg.userSelected();
                    final float movement = calculateOptimizedPosition(mOptimizationResult);
                    final boolean success = optimizationDlg.successfulSelection();
                    ChipAlignmentGUI.getController().getModel().setOptimizedPositionX(movement);
                    if(success)
                        showMessageDialog("Optimization Position Adjusted.");
                    else
                        showMessageDialog("No Change To Optimization.");
                    return;
                }
                final String[] opt_options = {"FL1", "FL2", "FL3", "FSC", "BSC", "Cancel"};
                final int rtn = HelperMethods.JFXFiveOptionSelect("Optimization Channel?", null,
                        "Which Channel would you like to optimize for?", opt_options[0],
                        opt_options[1], opt_options[2], opt_options[3], opt_options[4], opt_options[5]);
                // 0..4 map to FL1..BSC; Cancel (5) or a negative result aborts.
                if (rtn < 0 || rtn > 4) {
                    showMessageDialog("Advanced Calibration Cancelled.");
                    return;
                }
                mUserSelectedOptimizationPosition = OptimizationPosition.values()[rtn];
                showMessageDialog("Please place the Calibration Beads in sample holder, pressing OK" +
                        " will start CV Optimization.");
                // The single-thread executor is passed into startTelteMex. A failure is reported
                // on the UI side through runLater.
                final ExecutorService service = Executors.newSingleThreadExecutor();
                service.submit(()->{
                    try {
                        ChipAlignmentGUI.getController().startTelteMex(service);
                    } catch (Exception ex) {
                        HelperMethods.runLater(() -> {
                            UtilityMethods.printStackTrace(ex);
                            showMessageDialog("Advanced Calibration failed, contact support@company.example");
                        });
                    }
                });
            } else if(dlg != -1)
                prepareCalibration(appLaserCombo);
            return;
        }
        prepareCalibration(appLaserCombo);
    }

    /**
     * If CS1 is not connected, the printer is marked cartridge-out and closed first, with errors
     * ignored so closing continues. The confirmation is then asked only when the sorter is
     * connected, or in debug mode, and no unsafe shutdown was recorded; otherwise the app exits
     * without a prompt. If CS1 is connected, the user is only asked to confirm, and this handler
     * shuts nothing down.
     */
    private EventHandler<WindowEvent> getUserConfirmation()
    {

        return (WindowEvent windowEvent) -> {
            if(!cs1Controller.isConnected()) {
                try {
                    mSingleCellPrinterController.setCartridgeOut(true);
                    mSingleCellPrinterController.close();
                } catch (Exception e) {

                }
                synchronized (hardwareConnectionController) {
                    if ((hardwareConnectionController.isSorterConnected() || NanoGUIModel.isDebug()) && !NanoGUIModel.isUnsafeShutdownOccurred()) {
                        String[] options = {"Shutdown", "Cancel"};
                        int rtn = HelperMethods.JFXTwoOptionSelect("Exit?", null,
                                "Are you sure you would like to close WOLF Software?",
                                options[0], options[1]);
                        if (rtn != 0) {
                            // Consuming the close request keeps the window open.
                            windowEvent.consume();
                            return;
                        } else {
                            // The flag is cleared before hardware shutdown starts, so it is
                            // already false if any shutdown step throws. Those errors are logged
                            // and do not stop the exit.
                            NanoGUIModel.setUnsafeShutdown(false);
                            log.info("Application exiting.");
                            try {
                                hardwareConnectionController.shutdown();
                                hardwareConnectionController.disconnect();
                                mSingleCellPrinterController.close();
                                cs1Controller.closeConnections();
                            } catch (Exception ex) {
                                UtilityMethods.printStackTrace(ex);
                                log.error("Error while app closing and the shutting down sorter", ex);
                            }
                        }
                    } else {
                        log.info("Application still exiting if sorter is not connected");
                    }
                    // Reached on confirmed exit and on the no-prompt path alike, so the alignment
                    // window closes with the main window.
                    if (ChipAlignmentGUI.getController() != null) {
                        ChipAlignmentGUI.getController().closeWindow();
                    } else
                        log.info("ChipAlignmentController not closed due to an error");
                }
            } else {
                final String[] options = {"Shutdown", "Cancel"};
                int rtn = HelperMethods.JFXTwoOptionSelect("Exit?", null,
                        "Are you sure you would like to close WOLF Software?",
                        options[0], options[1]);
                if (rtn != 0) {
                    windowEvent.consume();
                    return;
                }
            }
        };

    }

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
        if (CalibrationThread.mCalibratingChannel == CalibrationChannel.NONE && isCalibrating) {
            mLeftButtonPanel_fx_controller.setmCalibrateSortDelayBtnFXText("Calibrating");
            mCalibrateSortDelayBtnFX.setDisable(true);
            try {
                int beadChoice = HelperMethods.JFXTwoOptionSelectWithoutCancel("Load calibrating solution", null, "Load solution into sample tube", "OK", "Cancel", stage);
                // Only -1 counts as a refusal. Any other return value goes ahead with calibration.
                if (beadChoice != -1) {
                    CalibrationThread.mCalibratingChannel = CalibrationChannel.A;
                    log.info("Now Calibrating Channel: " + CalibrationThread.mCalibratingChannel.toString());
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
            ArrayList<NanoGate> tempGates = new ArrayList<>(gallery.getPlots().get(i).getNanoFilter().getGates());
            allGateCopy.addAll(tempGates);
        }

        ArrayList<NanoGate> G1GateCopy = new ArrayList<NanoGate>(mSortingControlsController.getModel().getG1Gates());
        ArrayList<NanoGate> G2GateCopy = new ArrayList<NanoGate>(mSortingControlsController.getModel().getG2Gates());

        HashMap<String, String> gateMap = gatesToMapHelper(allGateCopy);
        HashMap<String, String> G1GateMap = gatesToMapHelper(G1GateCopy);
        HashMap<String, String> G2GateMap = gatesToMapHelper(G2GateCopy);

        //create rules map
        Map<String, String> collectionCriteriaMap = new HashMap<String, String>();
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

	public void enableSingleCellPanel() {
		for (int i = 0; i < mLeftComponentsBox.getChildren().size(); i++) {
			// The left panel is rebuilt only when the current sorting controls are in it. A new
			// controller is built so it picks up the current single cell flag and gate count.
			if (mLeftComponentsBox.getChildren().get(i).equals(mSortingControlsController.getRealRoot())) {
				mSortingControlsController = new SortingControlsController(this, mSingleCellSettings.isSingleCellOn(), selectedGateCount, appLaserCombo);

				HelperMethods.runLater(() -> {
					// Clearing and re-adding keeps the order criteria, sorting and compensation.
					mLeftComponentsBox.getChildren().clear();
					mLeftComponentsBox.getChildren().add(mCollectionCriteriaPanel_fx_controller.getRealRoot());
					mLeftComponentsBox.getChildren().add(mSortingControlsController.getRealRoot());
					mLeftComponentsBox.getChildren().add(mCompensationOptions_fx_controller.getRealRoot());
				});
				break;
			}
		}
		HelperMethods.runLater(() ->
				RightPanelBox.getChildren().add(RightPanelBox.getChildren().size() - 1, mSingleCellProgressGridController.getRealRoot()));
		// Runs right away, not inside runLater, so it can take effect before the grid is added to
		// the panel. It also assumes the progress grid controller exists, which
		// disableSingleCellPanel checks but this method does not.
		mSingleCellProgressGridController.getRealRoot().setExpanded(true);

	}

	public void disableSingleCellPanel() {
		for (int i = 0; i < mLeftComponentsBox.getChildren().size(); i++) {
			if (mLeftComponentsBox.getChildren().get(i).equals(mSortingControlsController.getRealRoot())) {
				mSortingControlsController = new SortingControlsController(this, mSingleCellSettings.isSingleCellOn(), selectedGateCount, appLaserCombo);

				HelperMethods.runLater(() -> {
					mLeftComponentsBox.getChildren().clear();
					mLeftComponentsBox.getChildren().add(mCollectionCriteriaPanel_fx_controller.getRealRoot());
					mLeftComponentsBox.getChildren().add(mSortingControlsController.getRealRoot());
					mLeftComponentsBox.getChildren().add(mCompensationOptions_fx_controller.getRealRoot());
				});

				// Clears the new controller straight away, while adding its root to the panel is
				// still queued on the UI thread.
				mSortingControlsController.clearNGS(null);
				break;
			}
		}
		if (mSingleCellProgressGridController != null) {
			RightPanelBox.getChildren().remove(mSingleCellProgressGridController.getRealRoot());
		}
	}

	public String getTriggerChannelWidth() {
		String defaultStr = AdvancedSettingsController.getInstance().getTriggerChannelBox();
		// With no trigger channel selected the plain label is used. A channel named X gives
		// "X-Width".
		if (defaultStr == null)
			return "Width";
		return defaultStr + "-Width";
	}

	public WolfIVersionUpdater getWolfVersionUpdater() {
		return wVU;
	}

	public ApplicationLaserCombo getAppLaserCombo() {
		return appLaserCombo;
	}

	public NanoFileFolderSelectorController getFilePaneFX() {
		return filePaneFX;
	}

	/** Checks for duplicate names and renames the file using the first number, starting at 2, that doesn't have a conflict. */
	public void duplicateNameUpdate(IFCSFacade facadeToCheck) {
		List<String> duplicates = StreamSupport.stream(getFCSFiles().spliterator(), false)
				.filter(d -> d.getOriginalName().equals(facadeToCheck.getFileName()))
				.map(IFCSFacade::getFileName)
				.collect(Collectors.toList());
		if (!duplicates.isEmpty()) {
			OptionalInt optionalInt = IntStream.range(2, duplicates.size() + 2)
					.filter(i -> duplicates.stream().noneMatch(d -> d.equals(facadeToCheck.getFileName(i)))).findFirst();

			if (optionalInt.isPresent())
				facadeToCheck.setFileName(facadeToCheck.getFileName(optionalInt.getAsInt()), true);
		}
		updateTriggerEventCount(facadeToCheck, true);
	}

	public float[] getOldOffsets() {
		return mOldOffsets;
	}

	public void setOffsetsCalculation() {
		mCollectionCriteriaPanel_fx_controller.setEnableAll(true, mSingleCellSettings.isSingleCellOn());
		mAnalyzeButtonFX.setDisable(false);
		mCalibrateSortDelayBtnFX.setDisable(false);
		// Once offsets are calculated, analysis and sort delay calibration are enabled and offset
		// calculation is disabled.
		mCalculateOffsetBtnFX.setDisable(true);
	}

	public IFCSFacade getCurrentFCS() {
		return currentFCS;
	}

	public void setCurrentFCS(IFCSFacade currentFCS) {
		// The null facade carries no channel names, so custom names are copied only from a real
		// file.
		if (currentFCS != NullFCSFacade.NULL_INSTANCE) {
			appLaserCombo.getFCSLaserCombo().setCustomChannelNames(currentFCS.getChannelRenamedMap());
		}
		// The parameter hides the static field, so the class name is needed here. The field is
		// static and volatile, so every NanoGUI instance and thread sees the same current file.
		NanoGUI.currentFCS = currentFCS;
	}

	/**
	 * Stores the first three values of the given array as the OSV thresholds.
	 */
	public void setNewOSVThresholds(float[] arr) {
		// The array must hold at least three values. Any values past the third are ignored.
		mOldOSVThresholds[0] = arr[0];
		mOldOSVThresholds[1] = arr[1];
		mOldOSVThresholds[2] = arr[2];
	}

	/**
	 * Simulates stop button fire if enabled.
	 */
	public void checkStopButtonEnabled() {
		// The stop button's enabled state is used as the sign that there is something to stop.
		if (!mStopBtnFX.isDisable()) {
			fireStopButton();
		}
	}

	/**
	 * Stops the current sort, asking for confirmation first during a single cell run.
	 */
	private void fireStopButton() {
		log.info("User clicked Stop button");
		// A bulk sort resets at once and then tells the user to swap the tubes for the waste
		// container. Any state other than sorting only resets.
		if (!mSingleCellSettings.isSingleCellOn() && WorkflowStatus.SORTING == NanoGUIModel.getWolfStatus()) {
			resetSorter_UIThread();
			HelperMethods.getInstance().JFXInformationDialogModal(
					"Please remove collection tubes and replace with the waste container.", stage);
		} else if (mSingleCellSettings.isSingleCellOn() && WorkflowStatus.SORTING == NanoGUIModel.getWolfStatus()) {
			Alert alert = AlertFactory.getInstance().createAlert("Continue?", null, "Cancelling a single cell run, some well data may be lost.\n Are you sure you want to cancel?", "images/microWolf.png", "images/microWolf.png",
					new ButtonType("Continue Sort", ButtonBar.ButtonData.YES), new ButtonType("Cancel Sort", ButtonBar.ButtonData.CANCEL_CLOSE));

			// Closing the dialog yields the CANCEL_CLOSE button, so it counts as Cancel Sort.
			Optional<ButtonType> result = alert.showAndWait();
			// Continue Sort returns early, so the collection fields are not reset and the burn-in
			// monitor keeps running.
			if (result.get().getButtonData() == ButtonBar.ButtonData.YES) {
				// do nothing
				return;
			}

			try {
				disableCollection();
				platingController.stopSingleCellPlating();
			} catch (SingleCellException e) {
				// If plating cannot be stopped, collection is turned back on so the run stays
				// controllable.
				log.warn("Error stopping single cell plating", e);
				enableCollection();
			}
		} else {
			resetSorter_UIThread();
		}

		mCollectionCriteriaPanel_fx_controller.resetFields();
		laserBurnInMonitor.stop();
	}

	@Override
	public SingleCellSettings getSingleCellSettings() {
		return mSingleCellSettings;
	}

	public PumpSettings getPumpSettings() {
		return mPumpSettings;
	}

	public void setLEDStatus(boolean ledStatus) {
		hardwareConnectionController.setPogoLedStatus(ledStatus);
	}

	public NanoGallery getGalleryUsed() {
		return gallery;
	}

	public ArrayList<NanoGate> getOverlayGates() {
		return overlayGates;
	}

	public LightSourceOption_fx_controller getLightSourceOptions() {
		return mLightSourceOption_fx_controller;
	}

	public boolean isCalculatingOffsets() {
		return mCalculateOffsetsRunning;
	}

	public void setIsCalibrating(boolean isCal) {
		isCalibrating = isCal;
	}

	public void setCalibrationConfigParameters(String triggerChannel, int triggerThreshold) {
		CalibrationOptions calibrationOptions = nanoGUIModel.getCalibrationOptions();
		calibrationOptions.setCalibrationChannel(triggerChannel);
		calibrationOptions.setCalibrationTriggerThreshold(triggerThreshold);

	}

	public void setScene(Scene scene) {
		this.scene = scene;
	}

	/** @return the JavaFX scene associated with this NanoGUI instance */
	public Scene getGUIScene() {
		return scene;
	}

	/** @return the JavaFX stage associated with this NanoGUI instance */
	@Override
	public Stage getStage() {
		return stage;
	}

	public WolfConfiguration getWolfConfig() {
		return mWolfConfig;
	}

	@Override
	public CollectionCriteriaPanel_fx_controller getCollectionCriteriaPanel_fx_controller() {
		return mCollectionCriteriaPanel_fx_controller;
	}

	public RfIdCartridgeSetup getRfIdCartridgeSetup() {
		return rfIdCartridgeSetup;
	}

	/**
	 * Logs the Wolf serial number, the software version and information about the host system.
	 */
	private void logSystemInfo() {
		SystemStatistics systemStatistics = SystemStatistics.getInstance();
		log.info("Wolf serial number: " + mWolfConfig.getSerialNumber());
		log.info("Wolf Viewer version: " + getWolfVersionNumber());
		log.info("PC on time: " + systemStatistics.getPcOnTime());
		log.info("Windows version number: " + systemStatistics.getOsVersion());
		log.info("Java version number: " + systemStatistics.getJavaVersion());
		log.info("Image version: " + systemStatistics.getImageVersion());
		log.info("Image date: " + systemStatistics.getImageDate());
		log.info("System Manufacture: " + systemStatistics.getComputerManufacturer());
		log.info("System Model: " + systemStatistics.getComputerModel());
		log.info("System SKU: " + systemStatistics.getComputerSkuNumber());
		log.info("System serial: " + systemStatistics.getComputerSerialNumber());
	}

	public AbstractLaserComboTypeParameters getWolfLaserCombo() {
		return appLaserCombo.getWolfLaserCombo();
	}

	@Override
	public NanoGUIModel getModel() {
		return nanoGUIModel;
	}

	@Override
	public IFCSFacade getCalibrationPlotFCS() {
		return calibrationPlotFCS;
	}

	@Override
	public StopWatch getRunTimeTracker() {
		return mRunTimeTracker;
	}

	@Override
	public Button getToggleSheathBtnFX() {
		return mToggleSheathBtnFX;
	}

	public SortingControlsController getSortingControlsController() {
		return mSortingControlsController;
	}

	public ISingleCellN1Controller getSingleCellPrinterController() {
		return mSingleCellPrinterController;
	}

	public SingleCellProgressGridController getSingleCellProgressGridController() {
		return mSingleCellProgressGridController;
	}

	public void testLeakSensor(boolean isLeakSensorOk) {

		// Only Gen2 hardware is checked. The flag keeps a second dialog from being queued while
		// one is open.
		if (!isLeakDialogShowing && !isLeakSensorOk && NanoGUI.this.getWolfLaserCombo().getGeneration().equals(WolfGeneration.Gen2)) {
			// show the leak dialog at most once every 10 minutes
			if (lastLeakSensorPopup == null || Instant.now().isAfter(lastLeakSensorPopup.plus(10, ChronoUnit.MINUTES))) {
				// The timestamp is set only when a dialog is about to show, so suppressed reports
				// do not push the window back.
				lastLeakSensorPopup = Instant.now();
				log.error("Leak Sensor has detected a leak.");
			} else {
				return;
			}
			isLeakDialogShowing = true;
			Platform.runLater(() -> {
				HelperMethods.JFXInformationDialogModalGetResult("Cartridge leak detected. Please remove the cartridge and clean the cartridge fixture.", "Leak Detected");
				// Cleared only after the modal dialog returns, so new reports are ignored while it
				// is open.
				isLeakDialogShowing = false;
			});
		}

	}

	public void setEditableCompensationGalleryPanel(CompensationEditableMatrixController controller) {
		manualCompensationEditableMatrixController = controller;
	}

	public CartridgeMaterialType getCartridgeMaterialType() {
		if (nanoGUIModel != null && nanoGUIModel.getCartridgeTrackingInformationModel() != null) {
			return nanoGUIModel.getCartridgeTrackingInformationModel().getMaterialType();
		}
		// NONE is returned when either the model or its tracking information is missing.
		return CartridgeMaterialType.NONE;
	}

	public UdiLabel getLatestCartridgeReaderData() {
		return latestCartridgeReaderData;
	}

	public boolean ismSheathOn() {
		return mSheathOn;
	}

	public void setmSheathOn(boolean mSheathOn) {
		this.mSheathOn = mSheathOn;
	}

	public LeftButtonPanel_fx_controller getmLeftButtonPanel_fx_controller() {
		return mLeftButtonPanel_fx_controller;
	}

	public Button getmToggleSheathBtnFX() {
		return mToggleSheathBtnFX;
	}

	public boolean getmFreshCartridge() {
		return mFreshCartridge;
	}

	public void setmFreshCartridge(boolean isFresh) {
		mFreshCartridge = isFresh;
	}

	public SuccessfulAlignmentAndPrimingObserver getSuccessfulAlignmentObserver() {
		return successfulAlignmentObserver;
	}

	private void handleKeyPressed(KeyEvent e) {
		if (e.isControlDown() && e.isShiftDown() && e.getCode() == KeyCode.M) {
			openSecretMenu();
			// The watchdog is created on the first use of the shortcut and reused after that.
			if (watchDogThread == null) {
				watchDogThread = new WatchDogThread(getHardwareConnectionController());
				watchDogThread.start();
			}
			if (getChipAlignmentGUI() != null) {
				getChipAlignmentGUI().enableInternalMode(e);
			}
		} else if (e.getCode() == KeyCode.ESCAPE) {
			if (gallery.getCurrent_plot() != null && gallery.getCurrent_plot().getNanoFilter() != null) {
				if (!gallery.getCurrent_plot().isActivePlot() || gallery.getCurrent_plot().getNanoGraph() == null) {
					return;
				}
				// Setting the zoom corners to -1 and clearing every gate flag drops any zoom or
				// gate drawing in progress.
				gallery.getCurrent_plot().getNanoGraph().mouseMode = NanoGraph.MouseMode.NORMAL;
				gallery.getCurrent_plot().getNanoGraph().zoomx1 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomx2 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomy1 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomy2 = -1;
				gallery.getCurrent_plot().getNanoGraph().zoomUse = false;
				gallery.getCurrent_plot().getNanoGraph().undoZoomUse = false;
				gallery.getCurrent_plot().getNanoGraph().recGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().oneDGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().polyGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().vertGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().quadGateUse = false;
				gallery.getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
				scene.setCursor(Cursor.DEFAULT);
			}
			gallery.getCurrent_plot().getNanoGraph().setCurrentNanoGate(null);
			gallery.repaint();
			if (gallery.getCurrent_plot().getNanoFilter() != null) {
				gallery.getCurrent_plot().enabledAllButtons();
			}
		}

	}

	private void handleWindowClosing(WindowEvent e) {
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel
				.getCartridgeTrackingInformationModel();

		gallery.closeBlockingWindows();

		Alert alert = AlertFactory.getInstance().createModalAlert("Quit?", null, "Are you sure? Unsaved data will be lost!",
				"images/microWolf.png", "images/SmallIcon.png");

		if(cs1UdpClient.isConnected()) {
			shutDownCs1();
		}

		Optional<ButtonType> result = alert.showAndWait();

		if (result.get() == ButtonType.OK) {
			// Set only here, once the user confirms the quit.
			isShuttingDown = true;

			if (hardwareConnectionController.isSorterConnected()) {
				// Pumps are set to zero before the lasers are switched off and the hardware is
				// disconnected.
				hardwareConnectionController.setPumpRates(0.0f, 0.0f);
			}

			mLightSourceOption_fx_controller.updateLasersStatus(false);

			// The string "NULL" means no cartridge is being tracked, so no tracking request is
			// sent.
			if (!"NULL".equals(cartridgeTrackingInformationModel.getCartridgeID())) {
				WebInterface cartridgeTrackingRequest = new WebRequestCartridgeTrackingInfo(mWolfConfig, cartridgeTrackingInformationModel, hardwareConnectionController, true);
				cartridgeTrackingRequest.execute();
			}

			if (osvCheckEnabled && !NanoGUIModel.isDebug() && hardwareConnectionController.isSorterConnected()) {
				if (hardwareConnectionController.isSorterConnected())
					showMessageDialog("Turn WOLF device off.");
			}

			if (hardwareConnectionController.isSorterConnected()) {
				hardwareConnectionController.disconnect();
				log.info("Disconnected All Hardware.");
			}
			WolfTracer wolfTracer = WolfTracer.getInstance();
			wolfTracer.dumpJsonData();
			UtilityMethods.purgeDirectory(new File("temp"));
			try {
				// The short pause before exit gives pending hardware messages time to go out.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				log.error("Thread sleep interrupted sending mesage to pump thread", e1);
			}

			// Ends the JVM directly, so nothing after this line runs.
			System.exit(0);

		} else {
			// Consuming the event keeps the window open when the user declines.
			e.consume();
		}
	}

	private void handleChipAlignmentClick(MouseEvent e) {
		openChipAlignmentWorkflow();
	}

    /**
     * Lets the user view the workspace matrices and optionally remove the one chosen.
     */
    private void onViewCompensationMatrixClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked view comp matrix button");
        // A matrix is preselected only when a real FCS file is current and its matrix is still in
        // the workspace list. Otherwise the dialog opens with nothing selected.
        final CompensationMatrixInfo selectedMatrix = currentFCS != NullFCSFacade.NULL_INSTANCE && CompensationMatrixInfo.getCompensationMatrices().contains(currentFCS.getMatrixUsed()) ? currentFCS
                .getMatrixUsed() : null;
        final SelectCompensationMatrixDialogMetadata viewMatrixMetadata = CompensationMatrixDialogMetaDataFactory
                .getInstance().createViewMetadata(CompensationMatrixInfo.getCompensationMatrices());
        final SelectCompensationMatrix_fx_controller selectCompensationMatrix_fx_controller =
                new SelectCompensationMatrix_fx_controller(selectedMatrix, viewMatrixMetadata);
        if (selectCompensationMatrix_fx_controller.failedSetup()) {
            return;
        }
        selectCompensationMatrix_fx_controller.showDialog();
        final CompensationMatrixInfo selectedComp  = selectCompensationMatrix_fx_controller.getSelectedMatrix();
        if (null == selectedComp) {
            return;
        }
        log.info("User selected matrix " + selectedComp.getMatrixName());
        // A matrix used by any loaded FCS file is never removed. The check runs before the
        // confirmation prompt, so the user is not asked first.
        for (final IFCSFacade FCSFile: getFCSFiles()) {
            if (selectedComp.equals(FCSFile.getMatrixUsed())) {
                HelperMethods.JFXInformationDialog("\"" + selectedComp.getMatrixName() + "\" is part of a compensated file and cannot be removed.\r\n" +
                        "Remove the compensated FCS file and try again.");
                return;
            }
        }
        // Confirm with the user that they wish to remove the selected matrix.
        final String s = "Remove Matrix \"" + selectedComp.getMatrixName() + "\" From Workspace?";
        final int resultVal = HelperMethods.JFXTwoOptionSelect("Remove Matrix From Workspace", null,
                s,
                "Yes", "No");
        // The first option ("Yes") returns 0. Any other result leaves the list unchanged.
        if (0 == resultVal) { //yes
            log.info("User removed matrix " + selectedComp.getMatrixName());
            CompensationMatrixInfo.getCompensationMatrices().remove(selectedComp);
        }
        keepDialogOpen();
    }


    private void onGateStatsClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked gate stats button");
        final IFCSFacade selectedFCS = getSelectedFCS();
        if (selectedFCS == NullFCSFacade.NULL_INSTANCE) {
            HelperMethods.JFXInformationDialog("Must Have FCS File Selected.");
        } else {
            // The gate dialog is created once, on the first click where gates exist. Later clicks
            // close it if shown, or reshow it and fire a refresh so its contents match the current
            // gates.
            if (!gallery.getGateRefModel().getTreeElements().isEmpty() && mGateGraphicDialog_fx == null) {
                mGateGraphicDialog_fx = new GateGraphicDialog(gallery, false);
                mGateGraphicDialog_fx.showDialog();
                log.info("Gate Dialog Opened.");
            } else if (mGateGraphicDialog_fx != null && mGateGraphicDialog_fx.isShown()) {
                mGateGraphicDialog_fx.closeDialog();
            } else if (gallery.getGateRefModel().getTreeElements().isEmpty()) {
                HelperMethods.getInstance().JFXInformationDialogModal("Gates Required For Operation.", stage);
            }
            else {
                mGateGraphicDialog_fx.showDialog();
                mGateGraphicDialog_fx.getGateRefresh().fire();
            }
        }
    }

    private void onStatsPanelClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked Stats Panel button");
        final StatsScrollPanelController scrollPanelController = StatsScrollPanelController.getInstance();
        // With no file selected, an open panel is still closed by the click rather than refused.
        if (getSelectedFCS() == NullFCSFacade.NULL_INSTANCE && isStatsPanelDisplayed) {
            isStatsPanelDisplayed = false;
            mMiddlePanel.getItems().remove(scrollPanelController.getRoot());
            log.info("Stats Panel Closed.");
        } else if (getSelectedFCS() == NullFCSFacade.NULL_INSTANCE) {
            HelperMethods.JFXInformationDialog("Please select FCS file at bottom left");
        } else if (!isStatsPanelDisplayed) {
            isStatsPanelDisplayed = true;
            scrollPanelController.refreshButtonClick();
            // Index 1 places the stats panel second in the split pane. The divider at .7 leaves
            // 70% of the width to the first item.
            mMiddlePanel.getItems().add(1, scrollPanelController.getRoot());
            mMiddlePanel.setDividerPositions(.7);
            log.info("Stats Panel Opened.");
        }
        else {
            isStatsPanelDisplayed = false;
            log.info("Stats Panel Closed.");
            mMiddlePanel.getItems().remove(scrollPanelController.getRoot());
        }
    }

    private void onResetCountsClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        resetCounts();
    }


    private void onSheathToggleClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked Sheath On/Off button");

        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel
                .getCartridgeTrackingInformationModel();
        // The sheath toggle is allowed only while IDLE, so pumps are never switched during a run.
        if (WorkflowStatus.IDLE != NanoGUIModel.getWolfStatus()) {
            HelperMethods.JFXInformationDialog("Can only turn pumps off while Idle.");
        }

        else if (hardwareConnectionController != null && hardwareConnectionController.isSorterConnected() == true) {
            //Sheath pump
            mSheathOn = !mSheathOn;

            float sheathFlowRate = 0; //Default
            // The catch covers a null anywhere in the chain, including when no cartridge has been
            // read yet.
            try {
                sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
            } catch (NullPointerException ex) {
                HelperMethods.JFXInformationDialog("Cartridge pump parameters not available. Please scan cartridge. ");
                return;
            }
            if (mSheathOn) {
                // The idle timer runs only while the sheath pump is on and is stopped together
                // with it.
                cartridgeTrackingInformationModel.startIdleTimeWatch();
                log.info("Sheath Pump Started");
                hardwareConnectionController.setPumpRate(2, sheathFlowRate);
                mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
            }

            else {
                cartridgeTrackingInformationModel.stopIdleWatch();
                log.info("Sheath Pump Stopped");
                // Stopping sets the same pump index to a rate of 0 rather than calling a separate
                // stop.
                hardwareConnectionController.setPumpRate(2, 0);
                mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath ON");
            }
        }

        else {
            HelperMethods.JFXInformationDialog("Pumps not accessible while WOLF is disconnected.");
        }
    }

    private void onStopClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        fireStopButton();
    }

    /**
     * Checks connection, alignment, offsets and gate schemes, then starts, pauses or resumes
     * sorting depending on the current status.
     */
    private void onSortButtonClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked " + mSortButtonFX.getText() + " button");
        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel
                .getCartridgeTrackingInformationModel();

        // Both LEDs are switched off before the connection check, so they go off even when the
        // start is refused.
        hardwareConnectionController.setPogoLedStatus(false);
        hardwareConnectionController.setEpiLedStatus(false);

        if (hardwareConnectionController.isSorterConnected() == false) {
            HelperMethods.getInstance().JFXInformationDialogModal("Must Have Wolf Connected to start.", stage);
        } else {
            // Debug mode skips both the alignment and the offset checks and goes straight to the
            // gate checks.
            if (NanoGUIModel.isDebug() == false) {
                // check for cartridge alignment
                //-----------------------------
                if (cartridgeTrackingInformationModel.getAllAlignments().isEmpty()) {
                    showMessageDialog("Alignment of cartridge required before continuing.");
                    return;
                }

                // Only the most recent alignment result counts. An earlier successful alignment
                // does not satisfy this check if the last attempt failed.
                if (cartridgeTrackingInformationModel.getAllAlignments()
                        .get(cartridgeTrackingInformationModel.getAllAlignments().size() - 1) == false) {
                    showMessageDialog("Alignment of cartridge required before continuing.");
                    return;
                }

                // check for alignment offset completion (done in firmware)
                //----------------------------------------------------------
                if ((mCalculateOffsetsSuccessful || hardwareConnectionController.checkOffsetCalculation() || mWolfConfig
                        .isGen2Config()) == false) {
                    showMessageDialog("Calculate offsets required before continuing.");
                    return; //alignment needed before they can sort
                }
            }

            // Negative gate scheme issue
            final HashSet allPushGates = new HashSet<>();
            final HashSet allPullGates = new HashSet<>();
            // collect the gate references of each G1 gate
            for (final NanoGate gate : mSortingControlsController.getModel().getG1Gates()) {
                allPullGates.addAll(gallery.getGateRefModel().findGate(gate));
            }
            for (final NanoGate mG2Gate : mSortingControlsController.getModel().getG2Gates()) {
                allPushGates.addAll(gallery.getGateRefModel().findGate(mG2Gate));
            }
            // if gate graphic and sort button contains error
            if (gallery.getGateRefModel().hasSameAxisGateIssue(allPushGates)
                    && gallery.getGateRefModel()
                    .hasSameAxisGateIssue(allPullGates)) {
                HelperMethods.JFXAxisIssuePopupDialog("Gate Scheme Issue In Channel A and Channel C");
                return;
            } else if (gallery.getGateRefModel().hasSameAxisGateIssue(allPullGates)) {
                HelperMethods.JFXAxisIssuePopupDialog("Gate Scheme Issue In Channel A");
                return;
            } else if (gallery.getGateRefModel().hasSameAxisGateIssue(allPushGates)) {
                HelperMethods.JFXAxisIssuePopupDialog("Gate Scheme Issue In Channel C");
                return;
            }

            List allSortGates = new ArrayList<>();

            allSortGates.addAll(allPushGates);
            allSortGates.addAll(allPullGates);

            // Warn if the sort gates or their parents may contain events with negative values.
            GateNegativeSpaceChecker checker = new GateNegativeSpaceChecker();
            WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
            // The negative-value warning is skipped while already SORTING, since that click pauses
            // or is refused. In other states it only warns and the sort still goes ahead.
            if (currentWorkflowStatus != WorkflowStatus.SORTING &&
                    checker.checkIfContainsNegativeData(gallery.getGateRefModel(), allSortGates)) {
                HelperMethods.JFXInformationDialogModal(
                        "Your sort gate or a parent of that gate may contain events with negative values. Those events will not be sorted.", "Warning");
            }

            // A fresh collection model replaces the old one before the voltage prompt, so it is
            // replaced even when the user cancels there.
            mOSVDataCollectionModel = new OSVDataCollectionModel();

            // The voltage prompt is offered only when starting or resuming from IDLE or a paused
            // state. A true result means the user cancelled and nothing starts.
            if (WorkflowStatus.IDLE.equals(currentWorkflowStatus)
                    || WorkflowStatus.ANALYZING_PAUSED.equals(currentWorkflowStatus)
                    || WorkflowStatus.SORTING_PAUSED.equals(currentWorkflowStatus)) {
                final boolean cancelled = promptVoltageChangeFromUser();
                if (cancelled) {
                    return;
                }
            }

            // The file name prompt applies to a fresh sort (IDLE, or SORTING_PAUSED while the
            // button does not say "Resume") and to switching from analysis into sorting. Returning
            // false from the dialog aborts the start.
            if ((currentWorkflowStatus == WorkflowStatus.SORTING_PAUSED ||
                    currentWorkflowStatus == WorkflowStatus.ANALYZING ||
                    currentWorkflowStatus == WorkflowStatus.IDLE)
                    && (!mSortButtonFX.getText().contains("Resume") || currentWorkflowStatus == WorkflowStatus.ANALYZING)) {
                // If touchpad printing is disabled, prompt for a file name
                if ( !mSingleCellSettings.isSingleCellOn()) {
                    IFCSFacade fcsFacade = getSelectedFCS();
                    if (fcsFacade != NullFCSFacade.NULL_INSTANCE && fcsFacade.getSingleCellMode() == SingleCellMode.NONE && !newFCSFileNameSortingDialog()) {
                        return;
                    }
                }
            }

            // This runs before the state dispatch below. A new plate is built on every click with
            // single cell on, including the SORTING case that is then refused.
            if (mSingleCellSettings.isSingleCellOn() ) {
                mSingleCellSettings.setPlate(PlateFactory.getInstance().buildPlate(mSingleCellSettings));
                laserBurnInMonitor.moveOnNewPlate();
            }

            // runSorter(true) starts a sort. The analyze handler calls runSorter(false) for
            // analysis only.
            if (currentWorkflowStatus == WorkflowStatus.IDLE) {
                runSorter(true);
            } else if (currentWorkflowStatus == WorkflowStatus.SORTING && mSingleCellSettings.isSingleCellOn()) {
                HelperMethods.JFXInformationDialog("Can't Pause While In Single Cell Mode");
            } else if (currentWorkflowStatus == WorkflowStatus.SORTING) {
                pauseSorter();
            } else if (currentWorkflowStatus == WorkflowStatus.SORTING_PAUSED) {
                resumeSorter();
            } else if (currentWorkflowStatus == WorkflowStatus.ANALYZING || currentWorkflowStatus == WorkflowStatus.ANALYZING_PAUSED) {
                analyzeToSort();
            }
        }
    }




    /**
     * Checks connection, alignment and offsets, then starts, pauses or resumes analysis depending
     * on the current status.
     */
    private void onAnalyzeButtonClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked " + mAnalyzeButtonFX.getText() + " button");
        latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
        // The printer goes to its waste position on every analyze click, before any of the checks
        // below.
        if (mSingleCellPrinterController != null) {
            mSingleCellPrinterController.moveToWastePosition();
        }

        final WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
        final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel
                .getCartridgeTrackingInformationModel();

        hardwareConnectionController.setPogoLedStatus(false);
        hardwareConnectionController.setEpiLedStatus(false);

        if (hardwareConnectionController.isSorterConnected() == false) {
            HelperMethods.getInstance().JFXInformationDialogModal("Must Have Wolf Connected to start.", stage);
            return;
        }

        else {
            if (NanoGUIModel.isDebug() == false) {
                // check for cartridge alignment
                //-----------------------------
                if (cartridgeTrackingInformationModel.getAllAlignments().isEmpty()) {
                    showMessageDialog("Alignment of cartridge required before continuing.", stage);
                    return;
                }

                if (cartridgeTrackingInformationModel.getAllAlignments()
                        .get(cartridgeTrackingInformationModel.getAllAlignments().size() - 1) == false) {
                    showMessageDialog("Alignment of cartridge required before continuing.", stage);
                    return;
                }

                // check for alignment offset completion (done in firmware)
                //----------------------------------------------------------
                if ((mCalculateOffsetsSuccessful || hardwareConnectionController.checkOffsetCalculation() || mWolfConfig
                        .isGen2Config()) == false) {
                    showMessageDialog("Calculate offsets required before continuing.", stage);
                    return;
                }
            }

            mOSVDataCollectionModel = new OSVDataCollectionModel();

            if(WorkflowStatus.IDLE.equals(currentWorkflowStatus)
                    || WorkflowStatus.ANALYZING_PAUSED.equals(currentWorkflowStatus)
                    || WorkflowStatus.SORTING_PAUSED.equals(currentWorkflowStatus))
            {
                final boolean cancelled = promptVoltageChangeFromUser();
                if(cancelled){
                    return;
                }
            }

            // if IDLE - start sorter
            if (currentWorkflowStatus == WorkflowStatus.IDLE) {
                // Only the first file in the list is compared. An empty list passes the check.
                for (final IFCSFacade FCSFile : filePaneFX.getFilePane().getListFCS()) {
                    if (!FCSDataCompatibilityUtilities.getInstance().parameterTypesMatch(mWolfConfig.getWolfLaserCombo()
                            .getParameterTypes(), FCSFile.getParameterTypes())) {
                        displayParameterMismatchDialog();
                        return;
                    } else {
                        // Only compare against the first FCS file in our list
                        break;
                    }
                }

                final IFCSFacade selectedFCS = getSelectedFCS();
                // Ask whether to add to or delete the existing data
                if ((selectedFCS != NullFCSFacade.NULL_INSTANCE && selectedFCS.getSingleCellMode() == SingleCellMode.NONE)  && !mAnalyzeButtonFX.getText().contains("Resume")) {
                    final Alert alert = HelperMethods.createAlertOnTop("Would you like to Add Data, Delete Existing Data, or cancel?", "Add or Delete?", Alert.AlertType.CONFIRMATION);
                    ButtonType buttonTypeOne = new ButtonType("Add Data", ButtonBar.ButtonData.YES);
                    ButtonType buttonTypeTwo = new ButtonType("Delete", ButtonBar.ButtonData.NO);
                    ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
                    alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeCancel);
                    final Optional<ButtonType> result = alert.showAndWait();
                    stage.toFront();
                    // Closing the alert any other way falls to the last branch and counts as
                    // Cancel.
                    if (result.get() == buttonTypeOne) {
                        // no code needed here - just run the analysis
                    } else if (result.get() == buttonTypeTwo) {
                        // "Delete" clears the existing counts before the analysis starts.
                        resetCounts();
                    } else {
                        return; //cancel button pushed
                    }
                }
                runSorter(false);
            }

            // if ANALYZING - stop sorter
            else if (currentWorkflowStatus == WorkflowStatus.ANALYZING) {
                pauseSorter();
            }
            // if PAUSED - start sorter
            else if (currentWorkflowStatus == WorkflowStatus.ANALYZING_PAUSED) {
                //check if paramter types match on first file - otherwise don't allow to resume analysis
                for (final IFCSFacade FCSFile : filePaneFX.getFilePane().getListFCS()) {
                    if (!FCSDataCompatibilityUtilities.getInstance().parameterTypesMatch(
                            mWolfConfig
                                    .getWolfLaserCombo()
                                    .getParameterTypes(), FCSFile
                                    .getParameterTypes())) {
                        displayParameterMismatchDialog();
                        return;
                    } else {
                        // Only compare against the first FCS file in our list
                        break;
                    }
                }
                resumeSorter();
            }

        }
        // This runs on every path that does not return early, including the pause from ANALYZING.
        createDefaultPlot();
    }

    private void onBackflushClicked(final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked backflush/ flush button");

        final WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();

        // A new flush is refused while priming or flushing is already in progress.
        if (WorkflowStatus.PRIMING == currentWorkflowStatus
                || WorkflowStatus.FLUSHING == currentWorkflowStatus) {
            HelperMethods.JFXInformationDialog("Priming or backflush is ongoing now.");
            return;
        } else {
            createFlushDialog();
        }

    }

    /**
     * Calibration requires a completed auto-alignment and completed offsets.
     */
    private void onCalibrateClicked(final ApplicationLaserCombo appLaserCombo, final ActionEvent e) {
        UIActivityLogUtil.buttonClicked(e);
        log.info("User clicked calibrate button");
        // The status is set before the checks, so it reads CALIBRATING even when a check below
        // stops calibration from starting.
        NanoGUIModel.setWolfStatus(WorkflowStatus.CALIBRATING);

        if (getChipAlignmentGUI() == null) {
            HelperMethods.JFXInformationDialog("Must Run Auto-Alignment Before Starting Calibration");
        } else if ((mCalculateOffsetsSuccessful || hardwareConnectionController.checkOffsetCalculation() || mWolfConfig
                .isGen2Config()) == false) {
            showMessageDialog("Calculate offsets required before starting calibration.");
        }else{
            // Other threads can see this volatile flag. It stays true from the calibration load
            // until runSortCalibration returns.
            mFileSwapping = true;
            AdvancedSettingsController.getInstance().getmCalibrationLoadBtn().fire();
            runSortCalibration(appLaserCombo);
            mFileSwapping = false;
        }

    }

	private static JoinPoint.StaticPart rePrimeAlertJoinPoint;
	private static JoinPoint.StaticPart pumpAlertJoinPoint;

	private void onCalculateOffsetsClicked(ActionEvent event) {
		UIActivityLogUtil.buttonClicked(event);
		log.info("User clicked Calculate offsets button");

		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

		// Gen2 returns early. It skips the sorter, alignment and clog-scan checks and the offset
		// dialog, marks offsets successful and leaves mOldOffsets and the temp file untouched.
		if (mWolfConfig.isGen2Config()) {
			loadSortCalibrationSettings();
			if (ChipAlignmentGUI.getController() != null && !nanoGUIModel.getCustomerModuleSettings().getAlignmentModeEnabled()) {
				ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();
			}
			mCollectionCriteriaPanel_fx_controller.setEnableAll(true, mSingleCellSettings.isSingleCellOn());
			mAnalyzeButtonFX.setDisable(false);
			mCalibrateSortDelayBtnFX.setDisable(false);
			mCalculateOffsetsSuccessful = true;
			return;
		}

		if (! hardwareConnectionController.isSorterConnected()) {
			HelperMethods.JFXInformationDialog("Unable to connect to Sorter, please connect before calculating offsets.");
		} else {
			// Offsets need a successful alignment: the alignment list must be non-empty and its
			// last entry true. An empty list, or a failed latest attempt, shows the
			// alignment-required message.
			if (getChipAlignmentGUI() != null && !cartridgeTrackingInformationModel.getAllAlignments().isEmpty() && cartridgeTrackingInformationModel.getAllAlignments().get(cartridgeTrackingInformationModel.getAllAlignments().size() - 1)) {
				if (getChipAlignmentGUI() != null && (ChipAlignmentGUI.getController().getModel().isAligning() || !hardwareConnectionController.isMovementAllowed())) {
					showMessageDialog("Cancel or wait until alignment is complete before starting Calculate Offsets Workflow.");
				} else {
					if (mScanningForClogs) {
						showMessageDialog("Scan for clogs must complete before starting calculate offsets.");
					} else {
						loadSortCalibrationSettings();
						if (ChipAlignmentGUI.getController() != null && !nanoGUIModel.getCustomerModuleSettings().getAlignmentModeEnabled()) {
							ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();
						}
						HelperMethods.getInstance().JFXInformationDialogModal("Ensure Door Closed.", stage);
						log.info("Calculate Offsets Started.");
						mCalculateOffsetsRunning = true;
						CalculateOffsetsDialogFX dialogFX = new CalculateOffsetsDialogFX(hardwareConnectionController);
						mLeftButtonPanel_fx_controller.setmCalculateOffsetBtnFXText("Calculating Offsets");
						mCalculateOffsetBtnFX.setDisable(true);
						mCalculateOffsetBtnFX.setVisible(true);
						// turn the LEDs off while the offsets are calculated
						setLEDStatus(false);
						// The calculation is launched before the dialog is shown. wasSuccessful()
						// is read only after showDialog() returns, so the code below expects the
						// run to be over by then.
						hardwareConnectionController.launchOffsetCalculation(dialogFX, false);
						dialogFX.showDialog();
						mLightSourceOption_fx_controller.updateLasersStatus(false);
						mLeftButtonPanel_fx_controller.setmCalculateOffsetBtnFXText("Calculate Offsets");
						mCalculateOffsetBtnFX.setDisable(false);

						if (dialogFX.wasSuccessful()) {
							if (mWolfConfig.isGen2Config()) {
								cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCaseGen2(17);
							} else {
								cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(8);
							}
							mCalculateOffsetsSuccessful = true;
							// The offsets and both sort delays are read under the controller's
							// monitor, so they come from one consistent settings state. The delays
							// are truncated to int when saved, e.g. 12.7 becomes 12.
							synchronized (hardwareConnectionController) {
								mOldOffsets = hardwareConnectionController.getSettings().getRIOOffsets();
								TempFileStorageSystem.saveTempInfo((int)hardwareConnectionController.getSettings().getSortingDelayA(),
										(int)hardwareConnectionController.getSettings().getSortingDelayC(), mOldOffsets);
							}
							mCollectionCriteriaPanel_fx_controller.setEnableAll(true, mSingleCellSettings.isSingleCellOn());
							mAnalyzeButtonFX.setDisable(false);
							mCalibrateSortDelayBtnFX.setDisable(false);
							HelperMethods.JFXInformationDialog("Calculating Cartridges Offsets Successful.");
							log.info("Cartridge Offsets Successfully Calculated.");
						} else {
							log.error("Cartridge Offsets Failed To Calculate.");
							mCalculateOffsetBtnFX.setDisable(false);
						}

						// The running flag is cleared on both success and failure, but only on
						// this path. Every earlier refusal leaves it untouched.
						mCalculateOffsetsRunning = false;
					}
				}
			} else {
				HelperMethods.JFXInformationDialog("Successful cartridge alignment required in order to Calculate Offsets.");
			}
		}
	}

	private void onOpenAlignmentClicked(ActionEvent event) {
		UIActivityLogUtil.buttonClicked(event);
		log.info("User clicked open alignment button");

		// The printer moves to waste before alignment only when single cell mode is on.
		if (mSingleCellPrinterController!=null){
			if(mSingleCellSettings.isSingleCellOn()){
				mSingleCellPrinterController.moveToWastePosition();
			}
		}
		openChipAlignmentWorkflow();
		mCalculateOffsetBtnFX.setDisable(false);
	}

	private void onPrimeClicked(ImageView tubeCloseSmallerPic, ActionEvent event) {

		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

		// The N1 controller is set up before anything else, so the waste move below can use it.
		setupN1ControllerAndMoveMagHeadCloser();
		UIActivityLogUtil.buttonClicked(event);
		log.info("User clicked prime button");

		if (mSingleCellPrinterController != null){
			mSingleCellPrinterController.moveToWastePosition();
		}

		COCPrimingProtocol protocol = new COCPrimingProtocol(this.latestCartridgeReaderData);

		// Both the stage list and the button's dialogs are cleared before rebuilding. Without
		// this, repeated clicks would stack duplicate stages. The rebuild happens even if priming
		// is then refused below.
		primeActionCOC.clear();
		primeCOCButtonFX.clearDialogs();
		primeActionCOC.addAll(protocol.getStageActions());

		// With auto pinch on Gen2, an extra timed stage shows a 4 second message and closes the
		// valve itself. Otherwise the user gets a manual close dialog in slot 4.
		if (mWolfConfig.isGen2Config() && hardwareConnectionController.getSettings().isAutoPinchSolenoidEnabled()) {
			final int alertDurationSeconds = 4;
			log.info("Adding COC auto pinch solenoid msg");
			primeActionCOC.add(new TimedRunnable(() -> {
				this.showMessageDialog("The purge valve is closing", alertDurationSeconds);
				hardwareConnectionController.closePurgeValveSolenoid();
			}, alertDurationSeconds));
		} else {
			primeCOCButtonFX.addPaneFX("Close The Purge Valve", "Close The Purge Valve", 4, tubeCloseSmallerPic,
					Alert.AlertType.INFORMATION);
			log.info("Adding COC manual pinch solenoid msg");
		}

		// The closing dialog goes one slot later (5) when auto pinch is enabled, since the timed
		// valve stage occupies slot 4.
		final int endDialogNumber = hardwareConnectionController.getSettings().isAutoPinchSolenoidEnabled() ? 5 : 4;
		primeCOCButtonFX.addPaneFX("Proceed to align and calibrate the cartridge", "Priming is finished", endDialogNumber, null, Alert.AlertType.INFORMATION);

		WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();

		// PRIMING and FLUSHING both block a new prime, since the pumps are already in use.
		if (WorkflowStatus.PRIMING == currentWorkflowStatus || WorkflowStatus.FLUSHING == currentWorkflowStatus) {
			HelperMethods.JFXInformationDialogModal("Flushing is ongoing now.", "Warning");
		} else if(!hardwareConnectionController.isSorterConnected()){
			showMessageDialog("Pumps are required to run priming, please connect to WOLF.", stage);
		} else {
			showMessageDialog("Make sure a tube containing PBS is placed in sample tube holder.", stage);
			mNewCartridgeBtnFX.setDisable(true);
			// The prime is counted before the timed sequence starts, so it is recorded even if the
			// sequence is later interrupted.
			cartridgeTrackingInformationModel.addPrime();
			primeCOCButtonFX.start();
			sendPrimingTimeStamp();
		}
	}

	private void onRePrimeClicked(ActionEvent event) {
		WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
		UIActivityLogUtil.buttonClicked(event);
		log.info("User clicked re-prime button");

		if (WorkflowStatus.PRIMING == currentWorkflowStatus || WorkflowStatus.FLUSHING == currentWorkflowStatus) {
			HelperMethods.JFXInformationDialogModal("Flushing is ongoing now.", "Warning", stage);
		} else if(!hardwareConnectionController.isSorterConnected()){
			showMessageDialog("Pumps are required to run priming, please connect to WOLF.", stage);
		} else {
			final Alert alert = HelperMethods.createAlertOnTop("Make sure 5mL is PBS tube placed in sample tube holder.", "Message", Alert.AlertType.INFORMATION);
			// The join point is built by hand around showAndWait so the UI activity aspect records
			// the alert. The finally block makes that record even if showAndWait throws.
			JoinPoint joinPoint = Factory.makeJP(rePrimeAlertJoinPoint, this, alert);
			Optional result;
			try {
				result = alert.showAndWait();
			} finally {
				UIActivityAspect.aspectOf().afterShowAntWait(joinPoint);
			}
			// Closing the alert without a button, or choosing anything but OK, starts nothing and
			// counts no prime.
			if (result.isPresent()){
				if (result.get() == ButtonType.OK) {
					mNewCartridgeBtnFX.setDisable(true);
					cartridgeTrackingInformationModel.addPrime();
					mRePrimeCOCButtonFX.start();
				}
			}
		}
	}

	private void onSingleCellClicked(ActionEvent event) {
		UIActivityLogUtil.buttonClicked(event);
		log.info("Single cell button clicked");
		singleCellButtonPressed(true);
	}

	private void onNewCartridgeClicked(ActionEvent event) {
		UIActivityLogUtil.buttonClicked(event);
		log.info("User clicked new cartridge button");

		// Priming is marked unfinished as soon as the workflow begins, even if it is later
		// cancelled.
		successfulAlignmentObserver.setPrimingFinished(false);
		// Debug mode lets the workflow continue without a sorter connection.
		if (! hardwareConnectionController.isSorterConnected() && !NanoGUIModel.isDebug()) {
			showMessageDialog("Connect to WOLF to continue.", stage);
			this.rfIdCartridgeSetup.setAutoDetectCartridge(false);
		} else {

			initializeCalibrationSortingDelayA_C();

			final Alert dlg = AlertFactory.getInstance().createAlert("Pumps Stopping", null, "Pumps Will Stop!", "images/microWolf.png", "images/microWolf.png", ButtonType.OK, ButtonType.CANCEL);

			// The stop-pumps confirmation is asked only when pump 1 or pump 2 has a nonzero rate.
			if(hardwareConnectionController.getPumpRate(1) != 0 || hardwareConnectionController.getPumpRate(2) != 0) {

				// Same manual join point pattern as the re-prime alert, tied to
				// pumpAlertJoinPoint.
				JoinPoint joinPoint = Factory.makeJP(pumpAlertJoinPoint, this, dlg);
				Optional pumpDlgResult;
				try {
					pumpDlgResult = dlg.showAndWait();
				} finally {
					UIActivityAspect.aspectOf().afterShowAntWait(joinPoint);
				}
				if(pumpDlgResult.get() == ButtonType.OK) {

					// The connection is checked again because debug mode can reach this point
					// while disconnected.
					if (hardwareConnectionController.isSorterConnected()) {
						hardwareConnectionController.setPumpRates(0.0f, 0.0f);
					}

				} else {
					HelperMethods.JFXInformationDialogModalGetResult("New Cartridge Workflow Cancelled");
					stage.toFront();
					this.rfIdCartridgeSetup.setAutoDetectCartridge(false);
					return;
				}
			}

			// On Gen2 with auto pinch, the purge valve is opened before the user is asked to swap
			// cartridges.
			if ( mWolfConfig.isGen2Config() && hardwareConnectionController.getSettings().isAutoPinchSolenoidEnabled()){
				hardwareConnectionController.openPurgeValveSolenoid();
			}
			CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

			ButtonType noCartridgeButton = HelperMethods.JFXInformationDialogModalGetResult("Ensure there is no cartridge loaded in the system. Press OK to continue.");
			stage.toFront();
			if(noCartridgeButton != ButtonType.OK) {
				return;
			}
			this.rfIdCartridgeSetup.setAutoDetectCartridge(false);

			ButtonType insertCartridgeButton = HelperMethods.JFXInformationDialogModalGetResult("Insert Cartridge Now. Press OK when done.");
			if(insertCartridgeButton != ButtonType.OK) {
				return;
			}

			try {
				this.latestCartridgeReaderData = this.requestRFIdCartridgeInfo();

				// The configuration check runs only for a read without error. A missing
				// configuration aborts the workflow here.
				if (!latestCartridgeReaderData.isError()) {
					if (!hasCartridgeConfiguration()) {
						return;
					}
				}
			} catch (CartridgeFormatException ex) {
				// A format error is replaced by a dummy label marked as an error. Later code then
				// sees isError() instead of a stale or null label.
				this.latestCartridgeReaderData = UdiLabel.createDummyCartridge();
				this.latestCartridgeReaderData.setError();
				log.error("RFID read error: ", ex);
			}

			// Auto-detect is turned on only for a good read. It feeds setupNewCartridge and is
			// switched off again right after.
			if (!this.latestCartridgeReaderData.isError()) {
				this.rfIdCartridgeSetup.setAutoDetectCartridge(true);
			}

			final boolean isCartridgeEnteredCorrectly = setupNewCartridge(this.rfIdCartridgeSetup.isAutoDetectCartridge(), this.latestCartridgeReaderData);
			// A failed setup disables every workflow button. A successful one enables only sheath
			// and alignment, and later steps unlock the rest.
			if (isCartridgeEnteredCorrectly == false) {
				mPrimeCOCChipBtnFX.setDisable(true);
				mRePrimeCOCChipBtnFX.setDisable(true);
				mCalculateOffsetBtnFX.setDisable(true);
				mToggleSheathBtnFX.setDisable(true);
				mAnalyzeButtonFX.setDisable(true);
				mSortButtonFX.setDisable(true);
				mCalibrateSortDelayBtnFX.setDisable(true);
				mFlushChipBtnFX.setDisable(true);
				mAlignChipBtnFX.setDisable(true);
			} else {
				mToggleSheathBtnFX.setDisable(false);
				mAlignChipBtnFX.setDisable(false);
			}

			this.rfIdCartridgeSetup.setAutoDetectCartridge(false);
			this.laser2CartridgeInfo.setCartridgeId(cartridgeTrackingInformationModel.getCartridgeID());
			if (mChipAlignmentGUI.getAutoTabView() != null) {
				mChipAlignmentGUI.getAutoTabView().setAlignmentInstruction();
			}
		}
	}

	private void sendOsvDataAfterMeasurements(IFCSFacade savedFCS, OSVDataCollectionModel savedOSVDataCollectionModel) {
		// NULL_INSTANCE means no saved data. The medians are then not recomputed, but the OSV
		// request is still sent with the model's existing values.
		if (savedFCS != NullFCSFacade.NULL_INSTANCE) {
			savedOSVDataCollectionModel.setClogDetectionOn(this.mScanForClogs_fx_controller.ClogDetectionisChecked());
			savedOSVDataCollectionModel
					.setSettlingDetectionOn(this.mScanForClogs_fx_controller.mEnableSampleSettlingWarningisChecked());
			DataAwareIteratorInterface eventData = savedFCS.getEventDataIterator();
			ArrayList<Integer> fscPoints = new ArrayList<Integer>();
			ArrayList<Integer> bscPoints = new ArrayList<Integer>();
			// becomeNext() must come before getValue(). Each event adds one FSC and one BSC
			// height, so the two lists stay the same length.
			while (eventData.hasNext()) {
				eventData.becomeNext();
				fscPoints.add(eventData.getValue(savedFCS.getLaserCombo().getFSCHeightParameter()));
				bscPoints.add(eventData.getValue(savedFCS.getLaserCombo().getBSCHeightParameter()));
			}
			int fscMedian = GraphStatistics.calculateMedian(fscPoints);
			int bscMedian = GraphStatistics.calculateMedian(bscPoints);
			savedOSVDataCollectionModel.setFSCmedian(fscMedian);
			savedOSVDataCollectionModel.setBSCmedian(bscMedian);
		}

		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

		WebInterface osvDataCollection = new WebRequestOSVDataSend(this.mWolfConfig.getSerialNumber(),
				cartridgeTrackingInformationModel.getCartridgeID(), savedOSVDataCollectionModel.getBSCmedian(),
				savedOSVDataCollectionModel.getClogDetectionOn(), savedOSVDataCollectionModel.getFSCmedian(),
				savedOSVDataCollectionModel.getOSVCounts(),
				savedOSVDataCollectionModel.getSettlingDetectionOn());
		osvDataCollection.execute();
	}

	private void resetSorterOnUiThread() {
		resetSorter();
	}

	private void onCvDialogClosed(DialogEvent event) {
		abortCV();
	}

    /**
     * Classes accepted when reading a compensation matrix file
     */
    private static final ObjectInputFilter COMPENSATION_MATRIX_FILTER =
            ObjectInputFilter.Config.createFilter("java.base/*;compensation.**;model.*;!*");

	/**
	 * Handles a file drop. Each file is routed by the text after its last dot, compared
	 * case-sensitively, so "x.FCS" counts as a bad extension and a name without a dot uses the
	 * whole name as its extension.
	 */
	private void handleDragDropped(DragEvent event) {
		Dragboard db = event.getDragboard();
		boolean success = false;
		if (db.hasFiles()) {
			success = true;
			FCSFileManager fcsFileManager;
			try {
				boolean badFilesDetected = false;
				fcsFileManager = new FCSFileManager(
						new FCSFileLoader(hardwareConnectionController.getRunDataHousing()));
				// Only the final index passes true to addFCS, so if the last dropped file is not
				// an FCS file, none of the added FCS files is selected.
				for (int i = 0; i < db.getFiles().size(); i++) {
					String filename = db.getFiles().get(i).getName();
					String extension = filename.substring(filename.lastIndexOf(".") + 1);

					String fcsExt = "fcs";
					String gatesExt = "gates";
					String matrixExt = "cmat";

					if (fcsExt.equals(extension)) {
						FCSFileLoadResult newFCSFileLoadResult = fcsFileManager
								.validateFCS(db.getFiles().get(i), getFCSFiles());
						if (newFCSFileLoadResult.getOutcome() == FileLoadOutcome.Corrupt) {
							showMessageDialog("Failed to load FCS file, possibly corrupted or file too large");
							// A corrupt FCS file ends the whole drop here: later files are not
							// read, no warning dialogs appear, the default plot is not recreated
							// and the drop is never marked completed.
							return;
						} else if (newFCSFileLoadResult.getOutcome() != FileLoadOutcome.ParametersDoNotMatch) {

							// The file has loaded successfully
							IFCSFacade newfcs = newFCSFileLoadResult.getFCSFacade();
							// Names are made unique before the file joins the list.
							duplicateNameUpdate(newfcs);
							newfcs.getNanoFCS().setLoadedFile(true);
							// add to the list of FCS files, only the last dropped file gets selected
							filePaneFX.getFilePane().addFCS(newfcs, i == (db.getFiles().size() - 1));
						}
					} else if (gatesExt.equals(extension)) {
						TemplateReaderWriter.getInstance().loadTemplate(db.getFiles().get(i), appLaserCombo);
					} else if (matrixExt.equals(extension)) {
						ObjectInputStream in = null;
						FileInputStream fis = new FileInputStream(db.getFiles().get(i));
						try {
							in = new ObjectInputStream(fis);
							// The filter must be set before the first readObject. It accepts java.base
							// classes, anything under the compensation packages and the classes of the
							// model package a matrix holds (its generation, its offsets' parameter
							// types), and rejects every other class.
							in.setObjectInputFilter(COMPENSATION_MATRIX_FILTER);
							CompensationMatrixInfo compensationMatrixInfo = (CompensationMatrixInfo) in.readObject();
							// A matrix is registered as soon as it is read, before the remaining files
							// are handled.
							CompensationMatrixInfo.addCompensationMatrix(compensationMatrixInfo);
						} finally {
							// The file is closed whether or not its header and matrix could be read.
							if (in != null) {
								in.close();
							} else {
								fis.close();
							}
						}
					} else {
						badFilesDetected = true;
					}
				}
				if (badFilesDetected)
					showMessageDialog("Some files could not be loaded due to bad file extensions");

				// Warnings are shown once, after every dropped file has been handled.
				displayOmittedFCSFileWarningDialog(fcsFileManager);
				displayWarningDialogMissingAxisNames(fcsFileManager);
			} catch (IOException | ClassNotFoundException ex) {
				// An IOException or ClassNotFoundException stops the loop at that file; files
				// already loaded stay loaded, and the drop is still reported as successful.
				UtilityMethods.printStackTrace(ex);
			}
		}
		createDefaultPlot();
		event.setDropCompleted(success);
		event.consume();
	}

	/**
	 * Drag-over handler: only file drags are accepted, and only as MOVE; anything else is consumed
	 * so no drop follows.
	 */
	private static void handleDragOver(DragEvent event) {
		Dragboard db = event.getDragboard();
		if (db.hasFiles()) {
			event.acceptTransferModes(TransferMode.MOVE);
		} else {
			event.consume();
		}
	}

	/**
	 * Body of resetSorter_UIThread: runs the reset on the UI thread.
	 */
	static final void resetSorter_UIThread_aroundBody0(NanoGUI anInstance, JoinPoint aspectjTjp) {
		// Defers the reset to the JavaFX application thread.
		HelperMethods.runLater(() -> anInstance.resetSorterOnUiThread());
	}

	/**
	 * Body of resetSorter.
	 */
	static final void resetSorter_aroundBody2(NanoGUI anInstance, JoinPoint aspectjTjp) {
		// Reset runs in two halves with a 1.5 second wait between them, so measurements still
		// arriving after the hardware is returned to idle are in place before the OSV data is
		// handed off. The calling thread is blocked for the whole wait.
		anInstance.resetSorter_BeforeWaitingForMeasurements();
		try {
			Thread.sleep(1500L);
		} catch (InterruptedException e) {
		} // wait for the last measurements to arrive.
		anInstance.resetSorter_AfterWaitingForAllMeasurementsToArrive();
	}

    /**
     * Body of resetSorter_BeforeWaitingForMeasurements. Stops the running timers and returns the
     * hardware settings to their idle state.
     */
	static final void resetSorter_BeforeWaitingForMeasurements_aroundBody4(NanoGUI anInstance, JoinPoint aspectjTjp) {
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = anInstance.nanoGUIModel.getCartridgeTrackingInformationModel();
		// Needs cartridge reader data: the field starts null, and the flow rate is read before any
		// timer is stopped.
		float sheathFlowRate = anInstance.latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();

		anInstance.resetOSVCloggerCounts();
		anInstance.mLaserPausedTimeline.stop();
		anInstance.mRunTimeTracker.stop();
		cartridgeTrackingInformationModel.stopAnalysisWatch();
		cartridgeTrackingInformationModel.stopSortingWatch();
		cartridgeTrackingInformationModel.stopSCSortingWatch();
		log.info("Resetting Sorter");

		anInstance.mLightSourceOption_fx_controller.updateLasersStatus(false);

		// Locks the controller so this read-modify-write of the settings is not interleaved with
		// other code synchronized on it.
		synchronized (anInstance.hardwareConnectionController) {
			SettingsHousing housing = anInstance.hardwareConnectionController.getSettings();
			// Restores the white-out width (10000 until changed) and the three OSV high thresholds
			// (0.035 each), and turns run detection off.
			housing.setWhiteOutWidth(anInstance.mPreviousWhiteOutWidth);
			housing.setRunDetectionEnabled(false);
			housing.setOSVThresholdHighA(anInstance.mOldOSVThresholds[0]);
			housing.setOSVThresholdHighB(anInstance.mOldOSVThresholds[1]);
			housing.setOSVThresholdHighC(anInstance.mOldOSVThresholds[2]);
			anInstance.hardwareConnectionController.setNewSettings(housing);
		}

		try {
			// Short pause between pushing the settings and changing the pump rates.
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			log.error("Thread sleep interrupted after get pump rate", e);
		}

		// stop the sample pump and keep the sheath running at the analysis flow rate
		anInstance.hardwareConnectionController.setPumpRates(0.0F, sheathFlowRate);
		// The sheath is left running, so the flag reflects that.
		anInstance.mSheathOn = true;

		cartridgeTrackingInformationModel.startIdleTimeWatch();

		// reset the sorting gates to all outputs on
		anInstance.hardwareConnectionController.sendSortingGates(null, null);

		anInstance.mWolfStatusUpdaterTimeline.stop();
	}

    /**
     * Body of resetSorter_AfterWaitingForAllMeasurementsToArrive. Hands the OSV data to a
     * background thread and returns the gui to idle.
     */
	static final void resetSorter_AfterWaitingForAllMeasurementsToArrive_aroundBody6(NanoGUI anInstance, JoinPoint aspectjTjp) {
		// Both values are captured before the thread starts, because collectingFCS is replaced
		// below; the thread then works on this run's file and model.
		IFCSFacade savedFCS = collectingFCS;
		final OSVDataCollectionModel savedOSVDataCollectionModel = anInstance.mOSVDataCollectionModel;
		Thread osvDataCollectionThread = new Thread(() -> anInstance.sendOsvDataAfterMeasurements(savedFCS,
				savedOSVDataCollectionModel), "OSV Data Collection Sending Thread");
		osvDataCollectionThread.start();

		// last: update in UI:

		anInstance.resetSorter_UpdateUI();

		// Counts are paused on the run's file before it is cleared, so the file stops counting
		// once the run is reset.
		if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
			collectingFCS.getNanoFCS().pauseCounts();
		}
		if (collectingFCS != NullFCSFacade.NULL_INSTANCE) {
			collectingFCS = NullFCSFacade.NULL_INSTANCE;
		}

        Thread autoCacheThread = new Thread(new AutoCacher(), "Auto Caching in resetSorter");
        autoCacheThread.start();
        // The status must be IDLE before updateDetectionSettings reads it back two lines down.
        setNewWolfStatus(WorkflowStatus.IDLE);
		TCPClient.Status connectionStatus = anInstance.hardwareConnectionController.isSorterConnected()
				? TCPClient.Status.CONNECTED : TCPClient.Status.DISCONNECTED;
		AdvancedSettingsController.getInstance().updateDetectionSettings(NanoGUIModel.getWolfStatus(), connectionStatus, anInstance.filePaneFX.getFilePane().getSelectedFCS());
		// The slider is reset against whichever FCS file is selected now, not the collecting file.
		anInstance.resetSliderToOriginalFCS(anInstance.getSelectedFCS());
		// These flags are static, so they are shared by all instances and cleared only at the end
		// of each reset.
		mATriggerCheckBoxUsedThisRun = false;
		mCTriggerCheckBoxUsedThisRun = false;
	}

	/**
	 * Body of resetSorter_UpdateUI: re-enables the controls after a run.
	 */
	static final void resetSorter_UpdateUI_aroundBody8(NanoGUI anInstance, JoinPoint aspectjTjp) {
        anInstance.mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");
        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = anInstance.nanoGUIModel.getCartridgeTrackingInformationModel();

        // Only allow sorting when sort gates are defined
        if (anInstance.mSortingControlsController.getModel().getG2Gates().size() > 0 || anInstance.mSortingControlsController.getModel().getG1Gates().size() > 0) {
            anInstance.mSortButtonFX.setDisable(false);
        }

        anInstance.mLeftButtonPanel_fx_controller.setmSortButtonFXText("Sort");
        anInstance.mAnalyzeButtonFX.setDisable(false);
        anInstance.mLeftButtonPanel_fx_controller.setmAnalyzeButtonFXText("Analyze");
        // restore the original sort counts:
        anInstance.mCollectionCriteriaPanel_fx_controller.setASortField(anInstance.nanoGUIModel.getASortCountOriginal());
        anInstance.mCollectionCriteriaPanel_fx_controller.setCSortField(anInstance.nanoGUIModel.getCSortCountOriginal());
        anInstance.mStopBtnFX.setDisable(true);
        // allow the gates to be moved again
        anInstance.gallery.canMoveGates(true);
        // re-enable the gate buttons
        anInstance.mSortingControlsController.setG1GatesBtnEnabled(true);
        anInstance.mSortingControlsController.setG2GatesBtnEnabled(true);
        // return the sheath button to enabled (if it isn't already)
        anInstance.mToggleSheathBtnFX.setDisable(false);
        anInstance.mCollectionCriteriaPanel_fx_controller.setEnableAll(true, anInstance.mSingleCellSettings.isSingleCellOn());
        anInstance.primeCOCButtonFX.setDisabled(false);
        anInstance.mRePrimeCOCButtonFX.setDisabled(false);
        anInstance.mAlignChipBtnFX.setDisable(false);
        anInstance.mCalibrateSortDelayBtnFX.setDisable(false);
        anInstance.flushFX.setDisabled(false);
        anInstance.mNewCartridgeBtnFX.setDisable(false);
        // The single cell button is enabled only for single cell cartridges; for other types it is
        // left as it was.
        if (CartridgeType.SINGLE_CELL.equals(cartridgeTrackingInformationModel.getType())) {
            anInstance.mSingleCellBtnFX.setDisable(false);
        }

        anInstance.mCompensationOptions_fx_controller.setResetCountButtonEnabled(true);
        anInstance.mLightSourceOption_fx_controller.setEnabled();
	}

	@SuppressWarnings({"unused", "unchecked"})
	private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Builds every descriptor from one Factory, naming the kind of join point, the method
	 * signature and its position in NanoGUI.java.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory("NanoGUI.java", NanoGUI.class);

		ajc$tjp_0 = factory.makeSJP("method-execution", factory
				.makeMethodSig("1", "resetSorter_UIThread", "gui.NanoGUI", "", "", "", "void"), 2554);
		ajc$tjp_1 = factory
				.makeSJP("method-execution", factory.makeMethodSig("2", "resetSorter", "gui.NanoGUI", "", "", "", "void"), 2558);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory
				.makeMethodSig("2", "resetSorter_BeforeWaitingForMeasurements", "gui.NanoGUI", "", "", "", "void"), 2567);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory
				.makeMethodSig("2", "resetSorter_AfterWaitingForAllMeasurementsToArrive", "gui.NanoGUI", "", "", "", "void"), 2608);
		ajc$tjp_4 = factory.makeSJP("method-execution", factory
				.makeMethodSig("2", "resetSorter_UpdateUI", "gui.NanoGUI", "", "", "", "void"), 2677);
		ajc$tjp_5 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 4442);
		ajc$tjp_6 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 4480);
		ajc$tjp_7 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 4557);
		ajc$tjp_8 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.TextInputDialog", "", "", "", "java.util.Optional"), 4676);
		ajc$tjp_9 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 5590);
		ajc$tjp_10 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 6025);
		ajc$tjp_11 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 6908);
		ajc$tjp_12 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 5926);
		ajc$tjp_13 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 5298);
		ajc$tjp_14 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 5082);
		ajc$tjp_15 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 5097);
		ajc$tjp_16 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.ChoiceDialog", "", "", "", "java.util.Optional"), 4959);
		ajc$tjp_17 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 4921);
		ajc$tjp_18 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 4037);
		ajc$tjp_19 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 3726);
		ajc$tjp_20 = factory.makeSJP("method-call", factory
				.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 3593);
	}
}
