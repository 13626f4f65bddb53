package gui;

import com.weldezo.wolfi.aop.N1LoggingAspect;
import com.sun.javafx.application.PlatformImpl;
import controller.wolf.SingleCellPlateAnalyzerController;
import data.structure.CalibrationOptions;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import enums.SingleCellMode;
import enums.WorkflowStatus;
import file.configs.WOLFSettings;
import graphing.FCSSetting;
import gui.timeline.ITimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.ApplicationMenuBarController;
import gui_controller.CompensationEditableMatrixController;
import gui_controller.CompensationOptions_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import model.FluorescentChannel;
import model.WolfConfiguration;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import model.data.SettingsHousingLoggingInfo;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import tcp.IConnectionStatus;
import tcp.TCPClient;
import view.SingleCellPlateAnalyzerViewFX;

/***
 * The primary UI view of the application.
 * This class contains the components of the UI and wraps calls to the various controllers.
 */
public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {


	static final Logger log;

	NanoGUIModel nanoGUIModel;

	public static final WolfConfiguration mWolfConfig;

	public static volatile boolean mFileSwapping = false;

	static volatile IFCSFacade collectingFCS;

	private static volatile IFCSFacade currentFCS;

	private static SingleCellPlateAnalyzerViewFX mPlateAnalyzerViewFX;
	private static SingleCellPlateAnalyzerController mPlateAnalyzerController;

	private final Rectangle2D dim;

	private final NanoFileFolderSelectorController filePaneFX;

	private final CompensationOptions_fx_controller mCompensationOptions_fx_controller;

	public HardwareConnectionController hardwareConnectionController = null;

	public NanoGallery gallery;

	public NanoIntroScreenFX mIntroScreenFX;

	private Stage stage;
	private Scene scene;

	private int mPreviousWhiteOutWidth = 10_000;

	private volatile boolean isUpdating = false;

	private CompensationEditableMatrixController manualCompensationEditableMatrixController;

	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;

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


}
