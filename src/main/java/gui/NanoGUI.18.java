package gui;

import compensation.alg.CompensationMatrixInfo;
import controller.wolf.ApplicationLaserCombo;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import data.structure.StopWatch;
import enums.CartridgeType;
import enums.FileLoadOutcome;
import enums.WorkflowStatus;

import file.FCSFileLoadResult;
import file.FCSFileLoader;
import file.FCSFileManager;
import gui.timeline.ITimeline;
import gui.timeline.LaserPausedTimeline;
import gui.timeline.WolfStatusUpdaterTimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.CompensationOptions_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.SortingControlsController;
import gui_controller.TimedButtonFX;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import javafx.scene.control.Button;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import model.CartridgeTrackingInformationModel;
import model.OSVDataCollectionModel;
import model.data.AutoCacher;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import tcp.TCPClient;
import utilities.TemplateReaderWriter;
import utilities.UtilityMethods;

/**
 * Represents the main gui
 *
 */
public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {
    final LaserPausedTimeline mLaserPausedTimeline = new LaserPausedTimeline(this);
    final WolfStatusUpdaterTimeline mWolfStatusUpdaterTimeline = new WolfStatusUpdaterTimeline(this);

    /**
     * Optimization positions of the main gui
     */
    public enum OptimizationPosition {
        FL1,
        FL2,
        FL3,
        /**
         * Optimizer position for forward scatter
         */
        FSC,
        /**
         * Optimizer position for backscatter
         */
        BSC,
        /**
         * No optimizer position
         */
        NO_OPTIMIZATION
	}

    /**
     * Used for keeping track of the OSV Counts
     */
    public static class OSVCountTracker {
        public String timeStamp;
        public double AOSVCounts;
        public double BOSVCounts;
        public double COSVCounts;
    }

    /**
     * Static and volatile, so the flags are shared by every instance and visible across threads.
     */
    public static volatile boolean mATriggerCheckBoxUsedThisRun = false;
    public static volatile boolean mCTriggerCheckBoxUsedThisRun = false;
    /**
     * OSV high thresholds that are restored when the sorter is reset
     */
    private final float[] mOldOSVThresholds = new float[] {0.035f, 0.035f, 0.035f};
	static final Logger log;
	NanoGUIModel nanoGUIModel;

    /**
     * Filepane controller that holds the list of FCS files
     */
    private final NanoFileFolderSelectorController filePaneFX;
    /**
     * Compensationpane controller that holds the list of Compensation Matrixes
     */
    private final CompensationOptions_fx_controller mCompensationOptions_fx_controller;
    /**
     * Track the total time spent running
     */
    private final StopWatch mRunTimeTracker = new StopWatch();

    /**
     * Hardware connection element
     */
    public HardwareConnectionController hardwareConnectionController = null;
    /**
     * Image tiling gallery
     */
    public NanoGallery gallery;

    /**
     * Button to align chip
     */
    public Button mAlignChipBtnFX;
    /**
     * Button to calibrate sort delay
     */
    public Button mCalibrateSortDelayBtnFX;
    /**
     * Button to load a new cartridge
     */
    public Button mNewCartridgeBtnFX;
    /**
     * Single cell button, enabled only for single cell cartridges
     */
    public Button mSingleCellBtnFX;

    /**
     * Button to analyze the current experiment
     */
    public Button mAnalyzeButtonFX;
    /**
     * Button to sort the current experiment
     */
    public Button mSortButtonFX;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
    LightSourceOption_fx_controller mLightSourceOption_fx_controller;
    private final ApplicationLaserCombo appLaserCombo;
    private TimedButtonFX flushFX;
    private TimedButtonFX primeCOCButtonFX;
    private TimedButtonFX mRePrimeCOCButtonFX;
    private Button mStopBtnFX;
    private Button mToggleSheathBtnFX;

    private UdiLabel latestCartridgeReaderData = null;

    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private SortingControlsController mSortingControlsController;
    private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
    private boolean mSheathOn = false;
    /**
     * White-out width restored on reset; starts at 10000.
     */
    private int mPreviousWhiteOutWidth = 10000;
    private OSVDataCollectionModel mOSVDataCollectionModel = new OSVDataCollectionModel();

    /**
     * Classes accepted when reading a compensation matrix file
     */
    private static final ObjectInputFilter COMPENSATION_MATRIX_FILTER =
            ObjectInputFilter.Config.createFilter("java.base/*;compensation.**;!*");

	/**
	 * Handles a file drop. Each file is routed by the text after its last dot, compared
	 * case-sensitively, so "x.FCS" counts as a bad extension and a name without a dot uses the
	 * whole name as its extension.
	 */
	private void _lambda$new$6(DragEvent event) {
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
						in = new ObjectInputStream(fis);
						// The filter must be set before the first readObject. It accepts java.base
						// classes and anything under the compensation packages and rejects every
						// other class.
						in.setObjectInputFilter(COMPENSATION_MATRIX_FILTER);
						CompensationMatrixInfo compensationMatrixInfo = (CompensationMatrixInfo) in.readObject();
						// A matrix is registered as soon as it is read, before the remaining files
						// are handled.
						CompensationMatrixInfo.addCompensationMatrix(compensationMatrixInfo);
						if (in != null) {
							in.close();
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
	private static void _lambda$new$5(DragEvent event) {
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
		HelperMethods.runLater(() -> anInstance._lambda$resetSorter_UIThread$23());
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
	 * Shared between threads, hence volatile. "No collection" is NullFCSFacade.NULL_INSTANCE, not
	 * null.
	 */
	static volatile IFCSFacade collectingFCS;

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
		Thread osvDataCollectionThread = new Thread(() -> anInstance._lambda$resetSorter_AfterWaitingForAllMeasurementsToArrive$24(savedFCS,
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
     * Static join point descriptors, one per advised method execution or Alert and dialog
     * showAndWait call. They stay null until ajc$preClinit fills them.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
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
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_20;

	private static JoinPoint.StaticPart ajc$tjp_3;

	private static JoinPoint.StaticPart ajc$tjp_4;

	private static JoinPoint.StaticPart ajc$tjp_5;

	private static JoinPoint.StaticPart ajc$tjp_6;

	private static JoinPoint.StaticPart ajc$tjp_7;

	private static JoinPoint.StaticPart ajc$tjp_8;

	private static JoinPoint.StaticPart ajc$tjp_9;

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
