package gui;

import zenvivik.Cs1Controller;
import com.weldezo.wolfi.singlecell.singlecell.PlatingController;

import compensation.alg.CompensationMatrixInfo;
import controller.wolf.ApplicationLaserCombo;
import controller.wolf.ISingleCellN1Controller;
import controller.wolf.SingleCellEventAdapter;
import data.structure.NanoGUIModel;
import data.structure.RunDataHousing;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;

import enums.AlignmentMode;
import enums.FileLoadOutcome;
import enums.WorkflowStatus;

import file.FCSFileLoadResult;
import file.FCSFileLoader;
import file.FCSFileManager;
import gui.timeline.ITimeline;
import gui_controller.AlignmentStatusDisableLEDObserver;
import gui_controller.AlignmentSuccessSaveDataObserver;
import gui_controller.ApplicationMenuBarController;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.N1AlignmentWizardFX;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.PasswordDialogFX;
import gui_controller.SelectCompensationMatrix_fx_controller;
import gui_controller.SingleCellProgressGridController;
import gui_controller.SuccessfulAlignmentAndPrimingObserver;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import model.CartridgeTrackingInformationModel;
import model.TempFileStorageSystem;
import model.WolfConfiguration;
import model.chipAlignment.ChipAlignmentModel;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import n1.SingleCellN1TCPController;
import org.apache.logging.log4j.Logger;

import tcp.IConnectionStatus;
import utilities.UtilityMethods;

import view.OptimizationSettingsDlgFX;
import view.chipAlignment.ChipAlignmentGUI;
import web.InternetConnectivity;
import web.WebRequestAutoAlignmentStatistics;

/**
 * Main window pane. Also acts as the connection-status, message-dialog and timeline target for
 * code holding it through those interfaces.
 */
public class NanoGUI extends BorderPane
    implements IConnectionStatus, IMessageDialog, ITimeline
{
    final static Logger log = HelperMethods.getLogger();
    NanoGUIModel nanoGUIModel;

    public static final WolfConfiguration mWolfConfig = WolfConfiguration.getInstance();
    public static String wolfVersionName = "";

    private static ChipAlignmentGUI mChipAlignmentGUI = null;
    /**
     * NULL_INSTANCE marks that no collection is running, and addProcessingEvents compares against
     * it by identity. Volatile so threads delivering events see the latest assignment without
     * locking.
     */
    static volatile IFCSFacade collectingFCS = NullFCSFacade.NULL_INSTANCE;

    private final VBox RightPanelBox;
    private final NanoFileFolderSelectorController filePaneFX;
    private final ApplicationLaserCombo appLaserCombo;
    public HardwareConnectionController hardwareConnectionController = null;
    public NanoGallery gallery;
    public Button mAlignChipBtnFX;
    public Button mSingleCellBtnFX;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
    LightSourceOption_fx_controller mLightSourceOption_fx_controller;
    private ISingleCellN1Controller mSingleCellPrinterController;
    private PasswordDialogFX mPasswordDialogFX;
    PlatingController platingController;

    SingleCellProgressGridController mSingleCellProgressGridController;
    private AlignmentMode mChipAlignmentMode = AlignmentMode.EPI;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private Stage stage;
    private AlignmentStatusDisableLEDObserver alignmentStatusDisablePogoLedObserver;
    private AlignmentSuccessSaveDataObserver alignmentSuccessSaveDataObserver;
    /**
     * Five zero offsets until initializeCalibrationSortingDelayA_C replaces them with the stored
     * baseline-restore offsets.
     */
    private float[] mOldOffsets = new float[]{0, 0, 0, 0, 0};
    private OptimizationPosition mUserSelectedOptimizationPosition = OptimizationPosition.FL1;
    private ArrayList<ArrayList<Double>> mOptimizationResult;
    private SuccessfulAlignmentAndPrimingObserver successfulAlignmentObserver;
    private Cs1Controller cs1Controller;

    /**
     * Keep the first five constants in this order. runSortCalibration maps dialog index 0..4
     * straight to values()[index], matching the labels FL1, FL2, FL3, FSC, BSC. NO_OPTIMIZATION is
     * last and cannot be reached from that dialog.
     */
    public enum OptimizationPosition
    {
        FL1,
        FL2,
        FL3,
        FSC,
        BSC,
        NO_OPTIMIZATION;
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
        String cleanedVersionNumber1 = wolfVersionName.replaceAll(".exe", "");
        //Remove the letters from the version
        String cleanedVersionNumber2 = cleanedVersionNumber1.replaceAll("[^\\d.]", "");
        InternetConnectivity internetConnectivity = new InternetConnectivity(mWolfConfig.getSerialNumber(), cleanedVersionNumber2);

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
        // Closing goes through getUserConfirmation so that handler can consume the event and keep
        // the window open. requestFocus lets this pane receive the Ctrl+Alt+S key press.
        this.stage.setOnCloseRequest(getUserConfirmation());
        this.setOnKeyPressed(e ->
        {
            if (e.getCode() == KeyCode.S && e.isControlDown() && e.isAltDown())
            {
                shutDownCs1();
            }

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
                                hardwareConnectionController.stopConnection();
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
}
