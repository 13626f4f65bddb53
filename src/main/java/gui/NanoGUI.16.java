package gui;
import com.weldezo.wolfi.aop.UIActivityLogUtil;

import compensation.alg.CompensationMatrixInfo;
import controller.wolf.ApplicationLaserCombo;
import controller.wolf.ISingleCellN1Controller;
import data.structure.NanoGUIModel;
import data.structure.SingleCellSettings;
import enums.SingleCellMode;
import enums.WorkflowStatus;
import gui.timeline.ITimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.GateGraphicDialog;
import gui_controller.GateNegativeSpaceChecker;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.SelectCompensationMatrix_fx_controller;
import gui_controller.SortingControlsController;
import gui_controller.StatsScrollPanelController;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import model.CartridgeTrackingInformationModel;
import model.OSVDataCollectionModel;
import model.WolfConfiguration;
import model.data.FCSDataCompatibilityUtilities;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;

import n1.PlateFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import rfid.UdiLabel;

import tcp.IConnectionStatus;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {

    //----------------fields----------------------//
    final static Logger log = LogManager.getLogger(NanoGUI.class.getName());
    NanoGUIModel nanoGUIModel;
    /**
     * stores all information about the wolf and cartridge.
     */
    public final static WolfConfiguration mWolfConfig = WolfConfiguration.getInstance();
    public static volatile boolean mFileSwapping;
    /**
     * "No file" is represented by NullFCSFacade.NULL_INSTANCE and is compared by identity.
     */
    private static volatile IFCSFacade currentFCS;
    private final SplitPane mMiddlePanel;
    private final NanoFileFolderSelectorController filePaneFX;
    public HardwareConnectionController hardwareConnectionController;
    public NanoGallery gallery;
    public Button mAnalyzeButtonFX;
    public Button mSortButtonFX;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();

    private ISingleCellN1Controller mSingleCellPrinterController;

    /**
     * True exactly while the stats panel root is one of mMiddlePanel's items. It is read and
     * written on each toggle.
     */
    private volatile boolean isStatsPanelDisplayed;
    private UdiLabel latestCartridgeReaderData;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private Stage stage;
    private SortingControlsController mSortingControlsController;
    private GateGraphicDialog mGateGraphicDialog_fx;

    /**
     * Tracks the sheath pump state that the toggle button text mirrors ("Sheath OFF" while on).
     */
    private boolean mSheathOn = false;

    /**
     * This flag is one of three ways to pass the offset check before analyzing, sorting or
     * calibrating.
     */
    private boolean mCalculateOffsetsSuccessful = false;

    private OSVDataCollectionModel mOSVDataCollectionModel = new OSVDataCollectionModel();

    private final LaserBurnInMonitor laserBurnInMonitor;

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


}
