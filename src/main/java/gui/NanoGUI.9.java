package gui;

import zenvivik.Cs1Controller;
import zenvivik.Cs1Model;
import zenvivik.Cs1UdpClient;

import compensation.alg.CompensationMatrixInfo;
import controller.wolf.ApplicationLaserCombo;
import data.structure.ChipAlignmentDataHousing;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import data.structure.VersionHousing;
import enums.WorkflowStatus;
import gui.timeline.ITimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.CameraImageViewFX;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.CompensationOptions_fx_controller;
import gui_controller.ConnectionIndicator_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.ScanForClogs_fx_controller;
import gui_controller.SortingControlsController;
import gui_controller.SuccessfulAlignmentAndPrimingObserver;
import gui_controller.TimedButtonFX;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import model.CartridgeTrackingInformationModel;
import model.TimedRunnable;
import model.UserInteractionTrackingModel;
import org.apache.logging.log4j.Logger;

import rfid.CartridgeFormatException;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import utilities.UtilityMethods;
import view.chipAlignment.CameraImageView;

/**
 * Main window pane. It builds the left and right control panels and reacts to clog and sample
 * settling events. The clog handlers use mScanForClogs_fx_controller, so they rely on
 * setupControlPanels having run first.
 */
@SuppressWarnings("deprecation")
public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline
{
	static final Logger log;

	NanoGUIModel nanoGUIModel;
        
	public static ChipAlignmentDataHousing mChipAlignmentDataHousing;
	public static UserInteractionTrackingModel mUserInteractionTracker;

	private final VBox mLeftComponentsBox, LeftPanelBox, RightPanelBox;

	private final CompensationOptions_fx_controller mCompensationOptions_fx_controller;
	private final List<TimedRunnable> rePrimeActionCOC = new ArrayList<TimedRunnable>();
	private final List<TimedRunnable> primeActionCOC = new ArrayList<TimedRunnable>();
	private final List<TimedRunnable> flushAction = new ArrayList<TimedRunnable>();

	public HardwareConnectionController hardwareConnectionController = null;
	public Button mAlignChipBtnFX, mCalculateOffsetBtnFX, mCalibrateSortDelayBtnFX, mNewCartridgeBtnFX,
			mSingleCellBtnFX, mFlushChipBtnFX, mPrimeCOCChipBtnFX, mRePrimeCOCChipBtnFX, mAnalyzeButtonFX, mSortButtonFX;
	public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
	LightSourceOption_fx_controller mLightSourceOption_fx_controller;
	ConnectionIndicator_fx_controller mConnectionIndicator_fx_controller;

	private TimedButtonFX flushFX;
	private TimedButtonFX primeCOCButtonFX;
	private TimedButtonFX mRePrimeCOCButtonFX;
	private Button mStopBtnFX;
	private Button mToggleSheathBtnFX;
	private int selectedGateCount = -1;

	private UdiLabel latestCartridgeReaderData = null;

	private ScanForClogs_fx_controller mScanForClogs_fx_controller;

	private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;

	private Stage stage;
	private SortingControlsController mSortingControlsController;

	private CameraImageViewFX mCameraImageViewFX;
	private CameraImageView mCameraImageView;

	private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
	
	private VersionHousing versionHousing;
	
	private boolean mSheathOn = false;
	
	/**
	 * Volatile because the event handlers read it off the FX thread, while the prompt code sets it
	 * inside runLater tasks.
	 */
	private volatile boolean mOSVClogPromptOpen = false; // True while a clog or sample settling prompt is displayed
	
	private SuccessfulAlignmentAndPrimingObserver successfulAlignmentObserver; // Determines when all necessary conditions are met to enable analyze button
	
	private Cs1Controller cs1Controller;
	private Cs1UdpClient cs1UdpClient;
	private Cs1Model cs1Model;
	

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

			handleNewCartridgeAction((ActionEvent) event);
			
		});
		
		// Single cell button
		mLeftButtonPanel_fx_controller.setBtnColor(mSingleCellBtnFX, "NanoBlue");
		log.info("Setting single cell button to blue");
		mSingleCellBtnFX.setDisable(true);
		mSingleCellBtnFX.setOnAction(event -> {

			handleSingleCellAction((ActionEvent) event);
			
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
					}, 360));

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
				
				handleRePrimeCocAction((ActionEvent) event);
			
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
				
				handlePrimeCocAction(tubeCloseSmallerPic, (ActionEvent) event);
			
			});
		}
		
		// Align button
		mLeftButtonPanel_fx_controller.setBtnColor(mAlignChipBtnFX, "NanoBlue");
		mAlignChipBtnFX.setOnAction(event -> {
					
			handleAlignChipAction((ActionEvent) event);
		});

		// Chip Alignment Calculate Center button
		{
			mLeftButtonPanel_fx_controller.setBtnColor(mCalculateOffsetBtnFX, "NanoBlue");
			mCalculateOffsetBtnFX.setDisable(true);
			mCalculateOffsetBtnFX.setOnAction(event -> {

				handleCalculateOffsetAction((ActionEvent) event);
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
				
				handleCalibrateSortDelayAction(appLaserCombo, (ActionEvent) event);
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

				handleFlushChipAction((ActionEvent) event);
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
			
			handleAnalyzeAction((ActionEvent) e);
		});
		
		// Sort button
		mLeftButtonPanel_fx_controller.setBtnColor(mSortButtonFX, "NanoBlue");
		mSortButtonFX.setOnAction(e -> {			
			
			handleSortAction((ActionEvent) e);
		});
		
		// Stop
		mLeftButtonPanel_fx_controller.setBtnColor(mStopBtnFX, "NanoBlue");
		mStopBtnFX.setOnAction(e -> {
				
			handleStopAction((ActionEvent) e);
		});
		// Disable until sorting
		mStopBtnFX.setDisable(true);
		
		// Toggle sheath
		mLeftButtonPanel_fx_controller.setBtnColor(mToggleSheathBtnFX, "NanoBlue");
		mToggleSheathBtnFX.setOnAction(e -> {
				
			handleToggleSheathAction((ActionEvent) e);
		});
		// Disable initially until chip is aligned and primed
		mToggleSheathBtnFX.setDisable(true);
				
		// Start the application in its "Original" state
		createOriginalLeftButtonPanel();
		
		// Reset count button
		mCompensationOptions_fx_controller.getResetCountButton().setOnAction(event -> {
			
			handleResetCountAction((ActionEvent) event);
		});

		// Plot Stats button
		mCompensationOptions_fx_controller.getPlotStatsButton().setOnAction(event -> {
			
			handlePlotStatsAction((ActionEvent) event);
		});
		
		// Gate Stats button
		mCompensationOptions_fx_controller.getGateStatsButton().setOnAction(event -> {
			
			handleGateStatsAction((ActionEvent) event);
		});

		// View Compensation matrix
		mCompensationOptions_fx_controller.getViewCompMatrix().setOnAction(event -> {
				
			handleViewCompMatrixAction((ActionEvent) event);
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
			
			handleCameraImageClick((MouseEvent)(Object)event);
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

}//class
