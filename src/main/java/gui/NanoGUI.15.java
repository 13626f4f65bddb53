package gui;
import zenvivik.Cs1UdpClient;
import com.weldezo.wolfi.singlecell.singlecell.PlatingController;
import com.weldezo.wolfi.singlecell.singlecell.model.SingleCellException;
import controller.wolf.ApplicationLaserCombo;
import controller.wolf.ISingleCellN1Controller;
import data.structure.CalibrationOptions;
import data.structure.NanoGUIModel;
import data.structure.PumpSettings;
import data.structure.SingleCellSettings;
import data.structure.StopWatch;
import data.structure.WatchDogThread;
import dialogs.RfIdCartridgeSetup;
import enums.CartridgeMaterialType;
import enums.WorkflowStatus;
import gui.timeline.ITimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.CompensationEditableMatrixController;
import gui_controller.CompensationOptions_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.SingleCellProgressGridController;
import gui_controller.SortingControlsController;
import gui_controller.SuccessfulAlignmentAndPrimingObserver;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;
import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import model.CartridgeTrackingInformationModel;
import model.WolfConfiguration;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import org.apache.logging.log4j.Logger;
import rfid.UdiLabel;

import system.SystemStatistics;

import tcp.IConnectionStatus;
import utilities.UtilityMethods;
import web.WebInterface;
import web.WebRequestCartridgeTrackingInfo;
import web.WolfIVersionUpdater;
import web.WolfTracer;

/** Main JavaFX interface for the Wolf Viewer. */
public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {
	static final Logger log;

	private WatchDogThread watchDogThread = null;
	NanoGUIModel nanoGUIModel;
	public static final WolfConfiguration mWolfConfig;
	public volatile boolean osvCheckEnabled = true;
	private final ArrayList<NanoGate> overlayGates = new ArrayList<>();
	/**
	 * One threshold per entry, all starting at 0.035.
	 */
	private final float[] mOldOSVThresholds = {0.035f, 0.035f, 0.035f};
	private final RfIdCartridgeSetup rfIdCartridgeSetup;
	private final VBox mLeftComponentsBox, RightPanelBox;

	public static boolean isShuttingDown = false;
	private static volatile IFCSFacade currentFCS;

	private final NanoFileFolderSelectorController filePaneFX;
	private final CompensationOptions_fx_controller mCompensationOptions_fx_controller;
	private final WolfIVersionUpdater wVU;
	private final LaserBurnInMonitor laserBurnInMonitor;
	private final StopWatch mRunTimeTracker = new StopWatch();
	private final ApplicationLaserCombo appLaserCombo;
	public HardwareConnectionController hardwareConnectionController = null;
	public NanoGallery gallery;
	public Button mCalculateOffsetBtnFX, mCalibrateSortDelayBtnFX,  mAnalyzeButtonFX;
	public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
	public PumpSettings mPumpSettings = new PumpSettings();

	LightSourceOption_fx_controller mLightSourceOption_fx_controller;
	private IFCSFacade calibrationPlotFCS = NullFCSFacade.NULL_INSTANCE;

	private volatile boolean isCalibrating = true;
	private Button mStopBtnFX, mToggleSheathBtnFX;

	private boolean mFreshCartridge = true;

	private ISingleCellN1Controller mSingleCellPrinterController;
	PlatingController platingController;
	SingleCellProgressGridController mSingleCellProgressGridController;

	/**
	 * -1 until a gate count has been set.
	 */
	private int selectedGateCount = -1;

	private UdiLabel latestCartridgeReaderData = null;
	private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;

	private Stage stage;
	private Scene scene;

	private SortingControlsController mSortingControlsController;
	private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
	private boolean mSheathOn = false;

	private float[] mOldOffsets = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
	private boolean mCalculateOffsetsRunning = false;

	private SuccessfulAlignmentAndPrimingObserver successfulAlignmentObserver;
	private CompensationEditableMatrixController manualCompensationEditableMatrixController;

	private boolean isLeakDialogShowing;

	/**
	 * Null until the first leak dialog has been shown, which lets the first leak through at once.
	 */
	private Instant lastLeakSensorPopup;

	private Cs1UdpClient cs1UdpClient;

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
		log.info("Windows version number: " + systemStatistics.getWindowsVersionNumber());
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
				WebInterface r = new WebRequestCartridgeTrackingInfo(mWolfConfig, cartridgeTrackingInformationModel, hardwareConnectionController, true);
				r.execute();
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

}
