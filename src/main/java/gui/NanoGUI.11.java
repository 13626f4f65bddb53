package gui;
import com.sun.javafx.application.PlatformImpl;
import controller.chipAlignment.IServoCommunicator;
import controller.wolf.CalibrationThread;
import data.structure.CrashRecoverySettingsData;
import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;
import data.structure.StopWatch;

import enums.AlignmentMode;
import enums.CartridgeMaterialType;
import enums.CartridgeType;
import enums.ExperimentType;
import gui.timeline.ITimeline;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.TimedButtonFX;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.CalibrationResultMapping;
import model.CartridgeTrackingInformationModel;
import model.ICalibrationResultMapping;
import model.LaserComboChNomenclature_488_405;
import model.WolfConfiguration;
import model.chipAlignment.ChipAlignmentModel;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.CartridgeFormatException;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import view.chipAlignment.ChipAlignmentGUI;
import web.WebInterface;
import web.WebRequestCartridgeTrackingInfo;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {
    
    final static Logger log = LogManager.getLogger(NanoGUI.class);
    
    NanoGUIModel nanoGUIModel;
    
    public static final WolfConfiguration mWolfConfig = new WolfConfiguration();


    public static volatile AtomicBoolean mNewCartridgeInserted = new AtomicBoolean(false);

    private static ChipAlignmentGUI mChipAlignmentGUI;
    private final ICalibrationResultMapping mCalibrationMapping = CalibrationResultMapping.getCalibrationInstance();
    private final StopWatch mRunTimeTracker = new StopWatch();

    private final CrashRecoveryFileManager crashRecoveryFileManager;

    /**
     * This controls getting data to and from the microWolf
     */
    public HardwareConnectionController hardwareConnectionController = null;
    
    public Button mAlignChipBtnFX;
    public Button mCalculateOffsetBtnFX;
    public Button mCalibrateSortDelayBtnFX;
    public Button mSingleCellBtnFX;
    public Button mFlushChipBtnFX;
    public Button mPrimeCOCChipBtnFX;
    public Button mRePrimeCOCChipBtnFX;
    public Button mAnalyzeButtonFX;
    public Button mSortButtonFX;
    private volatile boolean mCanUpdateWebapp = true;
    private TimedButtonFX flushFX;

    private Button mToggleSheathBtnFX;
    private boolean mFreshCartridge = true;

    private AlignmentMode mChipAlignmentMode = AlignmentMode.EPI;
    private UdiLabel latestCartridgeReaderData = null;

    private boolean isNewCartridge = false;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private AtomicBoolean isHoming = new AtomicBoolean(false);
    private boolean mSheathOn = false;
 
    private ArrayList<ArrayList<Double>> mOptimizationResult;
    private boolean mCalculateOffsetsSuccessful = false;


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
                Stage stage3 = (Stage) dialog.getDialogPane().getScene().getWindow();
                stage3.getIcons().add(new Image("images/Icon.png"));
                stage3.setAlwaysOnTop(true);
                // Modality must be set before the dialog is first shown, so this has to stay ahead
                // of showAndWait.
                stage3.initModality(Modality.APPLICATION_MODAL);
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
                    restoreAlignmentCrashRecovery();

                    // if calibration data is valid, validate it
                    if (isCalibrationDataValid) {
                        restoreCalibrationDataCrashRecovery();
                    }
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
                if (ChipAlignmentGUI.getController().getModel().hasCompletedHoming() || !((ButtonType) result.orElse(ButtonType.CANCEL)).equals(ButtonType.OK)) {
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
}
