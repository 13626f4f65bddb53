package gui;
import com.weldezo.wolfi.aop.UIActivityAspect;
import com.weldezo.wolfi.aop.UIActivityLogUtil;
import controller.wolf.ISingleCellN1Controller;
import data.structure.GraphStatistics;
import data.structure.NanoGUIModel;
import data.structure.SingleCellSettings;
import dialogs.RfIdCartridgeSetup;
import enums.WorkflowStatus;
import gui.timeline.ITimeline;
import gui_controller.CalculateOffsetsDialogFX;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.ScanForClogs_fx_controller;
import gui_controller.SuccessfulAlignmentAndPrimingObserver;
import gui_controller.TimedButtonFX;
import gui_controller.priming.COCPrimingProtocol;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import model.CartridgeTrackingInformationModel;
import model.LaserBurnInCartridgeInfo;
import model.OSVDataCollectionModel;
import model.TempFileStorageSystem;
import model.TimedRunnable;
import model.WolfConfiguration;
import model.data.DataAwareIteratorInterface;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import rfid.CartridgeFormatException;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import view.chipAlignment.ChipAlignmentGUI;
import web.WebInterface;
import web.WebRequestOSVDataSend;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {

	final static Logger log = org.apache.logging.log4j.LogManager.getLogger();
	NanoGUIModel nanoGUIModel;
	public static final WolfConfiguration mWolfConfig = NanoGUIModel.getWolfConfiguration();
	private static ChipAlignmentGUI mChipAlignmentGUI;
	private final RfIdCartridgeSetup rfIdCartridgeSetup;
	private final LaserBurnInCartridgeInfo laser2CartridgeInfo = new LaserBurnInCartridgeInfo();
	private final List<TimedRunnable> primeActionCOC = new ArrayList<>();
	public HardwareConnectionController hardwareConnectionController = null;

	// begin JavaFX
	public Button mAlignChipBtnFX;
	public Button mCalculateOffsetBtnFX;
	public Button mCalibrateSortDelayBtnFX;
	public Button mNewCartridgeBtnFX;
	public Button mFlushChipBtnFX;
	public Button mPrimeCOCChipBtnFX;
	public Button mRePrimeCOCChipBtnFX;
	public Button mAnalyzeButtonFX;
	public Button mSortButtonFX;
	public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
	LightSourceOption_fx_controller mLightSourceOption_fx_controller;
	/**
	 * volatile so a change made on another thread is visible when a click handler checks it.
	 */
	private volatile boolean mScanningForClogs;

	/**
	 * Button for priming the chip with COC fluids paths
	 */
	private TimedButtonFX primeCOCButtonFX;

	/**
	 * Timed button for re-priming the chip while it is loaded into the system
	 */
	private TimedButtonFX mRePrimeCOCButtonFX;

	/**
	 * Toggle sheath button
	 */
	private Button mToggleSheathBtnFX;

	/**
	 * Controls the single cell printer machine
	 */
	private ISingleCellN1Controller mSingleCellPrinterController;

	/**
	 * Most recent data read from the cartridge RFID tag
	 */
	private UdiLabel latestCartridgeReaderData = null;

	private ScanForClogs_fx_controller mScanForClogs_fx_controller;
	private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
	private Stage stage;
	private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
	/**
	 * Offsets from the last successful offset calculation
	 */
	private float[] mOldOffsets = {0, 0, 0, 0, 0};
	private boolean mCalculateOffsetsRunning = false;
	private boolean mCalculateOffsetsSuccessful = false;
	private SuccessfulAlignmentAndPrimingObserver successfulAlignmentObserver;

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
}
