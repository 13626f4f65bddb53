/*
 * JavaFX controller behind the application's top menu bar, where each menu action becomes a
 * dialog, a file operation or a hardware command. initialize publishes the controller as a static
 * instance, starts two single-thread background schedules (memory usage every 5 seconds,
 * AutoCacher every 5 minutes) and sets which menus are visible from static model flags. Most
 * handlers fetch the shared NanoGUI through NanoGUI.returnGUI(), check a precondition such as
 * loaded files, a selected file, device power or workflow status, and tell the user through
 * HelperMethods dialogs when it fails. After changing data that the plots depend on, handlers set
 * MeasurementsDistributeThread.mShouldUpdateFilters and call completeUpdate on the gallery so the
 * plots are recomputed. The public setters let other code change menu visibility, the memory label
 * and the template item while the application runs.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityAspect;
import com.weldezo.wolfi.singlecell.singlecell.PlatingController;
import com.weldezo.wolfi.singlecell.singlecell.model.config.welltypes.WellType;
import com.sun.javafx.application.PlatformImpl;

import compensation.alg.CompensationMatrixInfo;

import controller.wolf.ApplicationLaserCombo;
import controller.wolf.DilutionCalculator;
import controller.wolf.ISingleCellN1Controller;
import controller.wolf.SingleCellPlateAnalyzerController;

import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.SingleCellSettings;

import dialogs.Dialogs;

import enums.FileLoadOutcome;
import enums.PointScale;
import enums.SingleCellMode;
import enums.WorkflowStatus;

import exception.CreatingMatrixException;

import file.FCSFileLoadResult;
import file.FCSFileLoader;
import file.FCSFileManager;

import gui.AlertFactory;
import gui.CompensationMatrixDialogMetaDataFactory;
import gui.FCSReportCreator;
import gui.FileSystemHelper;
import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;
import gui.NanoGUIGetter;
import gui.NanoGallery;
import gui.NanoPlotterPanel;
import gui.PowerUserSettingsFX;
import gui.SelectCompensationMatrixDialogMetadata;
import gui.UserClogReportDialog;

import java.awt.Desktop;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import model.N1DeviceSpecification;
import model.N1MotorSettingsStorageFX;
import model.UnknownLaserComboTypeParameters;
import model.data.AutoCacher;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;
import model.data.sortedWellData.preSlug.SingleCellDataAggregator;

import n1.PlateFactory;
import n1.SingleCellN1TCPController;
import n1.WellGroupType;

import teltemex.TelteMex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tcp.TCPClient;
import tcp.packets.N1SetBytesPacket;

import utilities.TemplateReaderWriter;
import utilities.UtilityMethods;

import view.SingleCellPlateAnalyzerViewFX;

import web.WolfIVersionUpdater;

/**
 * The single live controller is published through getInstance once FXMLLoader has run initialize;
 * before that, getInstance returns null.
 */
public class ApplicationMenuBarController {

    private final static Logger log = LogManager.getLogger(ApplicationMenuBarController.class);
    /**
     * Assigned in initialize rather than in a constructor, so it refers to the most recently
     * initialized controller.
     */
    private static ApplicationMenuBarController instance = null;
    WolfIVersionUpdater wolfIVersionUpdater;
    ApplicationLaserCombo appLaserCombo;
    /**
     * Created on the first rename-axes click and then reused; later clicks only refresh it through
     * updateDialog.
     */
    private PlotAxisNamingDialogController plotAxisNamingDialogController;
    /**
     * Looked up in initialize from the model's CV optimization settings;
     * onCVOptimizationMenuItemClick depends on that having happened.
     */
    private CVOptimizationSettingsDialogController cVOptimizationSettingsDialogController;
    /**
     * Replaced by a new controller on each click of the moving menu item.
     */
    private ShippingLockController shippingLockPanelController;
    /**
     * Written by onDisplayEventsMenuItemClick at the same time as
     * NanoGUIModel.setPointScaleSettings, so both hold the value last accepted in that dialog.
     */
    public PointScale pointScaleSettings = PointScale.NONE;
    /**
     * Auto compensation needs at least this many loaded files: with 2 files, 2 < 3 blocks the
     * dialog; with 3 it opens.
     */
    private final static int MINIMUM_FILE_VALIDATION_LIMIT = 3;
    /**
     * Shown by manualOverridePinchValve before both the open and the close command, so either
     * direction needs the user's OK.
     */
    private static final String MANUAL_PINCH_VALVE_OVERRIDE_MSG_WARNING = "Overriding the pinch valve could possibly break " +
            "the workflow, depending on the state it is in. Please click on new cartridge to reset the pinch valve " +
            "and workflow state when you are ready to restart the workflow.";
    /**
     * Relative path, resolved against the process working directory; displayFile checks that it
     * exists before opening it.
     */
    private static final String WOLF_GEN1_MANUAL_LOCATION = "files/WOLF Instrument Guide.pdf";
    private static final String WOLF_GEN2_MANUAL_LOCATION = "files/WOLF G2 Instrument Guide.pdf";
    /**
     * Package-private FXML field that mirrors WolfIVersionUpdater's checkbox value; it is set from
     * that value in initialize and written back in onIgnoreUpdatesMenuItemClick.
     */
    @FXML CheckMenuItem ignoreUpdatesCheckMenuItem;
    @FXML
    private HBox applicationMenuBarRootNode;
    @FXML
    private MenuBar topMenuBar;
    @FXML
    private Label memoryUsageLabel;
    @FXML
    private Button updateAvailableButton;
    @FXML
    private Menu flashN1Menu;
    @FXML
    private Menu settingsMenu;
    @FXML
    private Menu testMenu;
    @FXML
    private Menu compensationMenu;
    @FXML
    private CheckMenuItem areasOnAxesCheckMenuItem;
    /**
     * A CustomMenuItem rather than a plain item, because updateLoadTemplateMenuItem installs its
     * tooltip on the item's content node.
     */
    @FXML
    private CustomMenuItem loadTemplateMenuItem;
    /**
     * Attached only while the template item is disabled, and removed again when it is enabled.
     */
    private final Tooltip loadTemplateTooltip = new Tooltip("Function disabled during sample acquisition.");

    /**
     * One view and one controller are built with this object and reused on every plate-analyzer
     * open; the controller is constructed around this same view instance.
     */
    private final SingleCellPlateAnalyzerViewFX plateAnalyzerViewFX = new SingleCellPlateAnalyzerViewFX();
    private final SingleCellPlateAnalyzerController plateAnalyzerController = new SingleCellPlateAnalyzerController(plateAnalyzerViewFX);
    /**
     * Created lazily by onOptimizeCVnMenuItemClick and kept for later clicks.
     */
    private TelteMex telteMex;

    public static ApplicationMenuBarController getInstance(){
        return instance;
    }

    @FXML
    public void initialize(){
        instance = this;
        NanoGUI nanoGui = NanoGUI.returnGUI();

        wolfIVersionUpdater = nanoGui.getWolfVersionUpdater();
        this.appLaserCombo = nanoGui.getAppLaserCombo();

        // The thread factory gives the single worker a readable name; the memory runnable starts
        // at once and then repeats every 5 seconds at a fixed rate.
        ScheduledExecutorService memoryUsageService = Executors.newScheduledThreadPool(1, run -> new Thread(run, "Memory Tracker Thread"));
        memoryUsageService.scheduleAtFixedRate(MemoryManager.getInstance(nanoGui).createMemoryUsageRunnable(), 0, 5, TimeUnit.SECONDS);
        cVOptimizationSettingsDialogController = CVOptimizationSettingsDialogController.getInstance(nanoGui.getModel().getCVOptimizationSettings());
        // The menu bar width follows the root HBox: a 1000-pixel root gives the menu bar 810
        // pixels, leaving the remaining 19% to the box's other children.
        topMenuBar.prefWidthProperty().bind(applicationMenuBarRootNode.widthProperty().multiply(0.81));

        // DiscardPolicy makes tasks rejected by this executor be dropped silently instead of
        // throwing RejectedExecutionException.
        ScheduledExecutorService mFileSavingService = new ScheduledThreadPoolExecutor(1, run -> new Thread(run, "Auto-File Caching Thread"),new ThreadPoolExecutor.DiscardPolicy() );
        // The first auto-cache run starts 5 minutes after initialization, and later runs follow
        // every 5 minutes.
        mFileSavingService.scheduleAtFixedRate(new AutoCacher(), 5, 5, TimeUnit.MINUTES);
        ignoreUpdatesCheckMenuItem.setSelected(WolfIVersionUpdater.getCheckboxValue());
        // The settings and test menus are shown together only in the internal version;
        // setShowHiddenMenuItems can change both later.
        settingsMenu.setVisible(NanoGUIModel.isInternalVersion());
        testMenu.setVisible(NanoGUIModel.isInternalVersion());
        // The update button shows only when a newer version is flagged and the user has not chosen
        // to ignore updates; either condition failing hides it.
        updateAvailableButton.setVisible(WolfIVersionUpdater.isNewVersionAvailable && !WolfIVersionUpdater.getCheckboxValue());
        flashN1Menu.setVisible(NanoGUIModel.isFlashModeEnabled());
    }

    @FXML
    private void onLoadFCSFileMenuItemClick() {
        log.info("User clicked load FCS files");
        NanoGUI nanoGUI = NanoGUI.returnGUI();
        Scene scene = nanoGUI.getScene();
        Stage stage = nanoGUI.getStage();
        HardwareConnectionController hardwareConnectionController = nanoGUI.getHardwareConnectionController();
        File[] files = Dialogs.getOpenFilesFX(".fcs", "Load one or more WOLF FCS data files from the flow cytometer.");

        // The wait cursor is set before any file work, so every early return below restores the
        // default cursor first.
        scene.setCursor(Cursor.WAIT);

        // One manager is used for the whole batch, so it can report omitted files and missing axis
        // names for all files in the warning dialogs after the loop.
        FCSFileManager fcsFileManager = new FCSFileManager(new FCSFileLoader(hardwareConnectionController.getRunDataHousing()));
        NanoGallery gallery = nanoGUI.getGalleryUsed();
        ArrayList<NanoGate> nanoGates = nanoGUI.getGates();

        MemoryManager memManager = MemoryManager.getInstance(nanoGUI);
        for (int i = 0; i < files.length; i++) {
            // A file that would push memory into the critical range stops the rest of the batch;
            // files added earlier in the loop stay loaded.
            if(memManager.isFCSMemoryCriticalDisplayMessage(files[i], stage))
            {
                scene.setCursor(Cursor.DEFAULT);
                return;
            }
            // A wrong extension skips only this file, after a modal message, and the loop moves on
            // to the next one.
            if (!files[i].getName().endsWith(".fcs")) {
                HelperMethods.getInstance().JFXInformationDialogModal("Failed to load " + files[i].getName() + ". It must be .fcs format", stage);
                continue;
            }
            // Validation compares the new file with the files already loaded through
            // NanoGUI.getFCSFiles().
            FCSFileLoadResult newFCSFileLoadResult = fcsFileManager.validateFCS(files[i], NanoGUI.getFCSFiles());
            // A corrupt result ends the whole batch, while a parameter mismatch below skips only
            // this file without a message here.
            if(newFCSFileLoadResult.getOutcome() == FileLoadOutcome.Corrupt)
            {
                HelperMethods.getInstance().JFXInformationDialogModal("Failed to load FCS file, possibly corrupted or file too large", stage);
                scene.setCursor(Cursor.DEFAULT);
                return;
            } else if(newFCSFileLoadResult.getOutcome() == FileLoadOutcome.ParametersDoNotMatch)
            {
                continue;
            }

            IFCSFacade newfcs = newFCSFileLoadResult.getFCSFacade();

            // Called before the file is added to the pane, so a name that collides with a loaded
            // file is adjusted first.
            nanoGUI.duplicateNameUpdate(newfcs);
            newfcs.getNanoFCS().setLoadedFile(true);
            // Only the last index passes true: with three files, indices 0 and 1 pass false and
            // index 2 passes true.
            boolean isLastFile = (i == files.length-1);
            nanoGUI.getFilePaneFX().getFilePane().addFCS(newfcs, isLastFile);

            // With no plots or no gates there is nothing to reattach, so a default plot is created
            // and the gate pass is skipped.
            if (gallery.getPlots().isEmpty() || nanoGates.isEmpty()) {
                nanoGUI.createDefaultPlot();
                continue;
            }

            // Quad gates set their graph's quad counters directly. Vertical gates first move their
            // plotter to the first gallery plot whose filter holds the gate and then set the
            // vertical counters. If no plot holds the gate, the gate keeps its previous plotter.
            for(int j = 0; j < nanoGates.size(); j++)
            {
                if(nanoGates.get(j).getGateType() == NanoGate.GateType.QUAD)
                {
                    nanoGates.get(j).plotter.getNanoGraph().quadGateCount = 1;
                    nanoGates.get(j).plotter.getNanoGraph().quadGateUse = true;
                } else if(nanoGates.get(j).getGateType() == NanoGate.GateType.VERTICAL)
                {
                    for(NanoPlotterPanel plotter : gallery.getPlots())
                    {
                        if(plotter.getNanoGraph().getNanoFilter().getGates().contains(nanoGates.get(j)))
                        {
                            nanoGates.get(j).plotter = plotter;
                            break;
                        }
                    }
                    //redirect delete to original
                    nanoGates.get(j).plotter.getNanoGraph().vertGateCount = 1;
                    nanoGates.get(j).plotter.getNanoGraph().vertGateUse = true;
                }
            }

            // Runs for each file that reaches this point, so the gallery is refreshed and a
            // default plot is created once per loaded file.
            gallery.updateAll();
            nanoGUI.createDefaultPlot();

        }

        // Both warning dialogs run before the empty check below, so they also run when no file was
        // chosen.
        nanoGUI.displayOmittedFCSFileWarningDialog(fcsFileManager);
        nanoGUI.displayWarningDialogMissingAxisNames(fcsFileManager);

        // With zero files the loop above does nothing, and this returns before the selector and
        // filter refresh.
        if (files.length == 0) {
            scene.setCursor(Cursor.DEFAULT);
            return;
        }

        nanoGUI.updateSelector();
        // The filter flag is set before completeUpdate, so the measurement thread recomputes
        // filters for the newly loaded data.
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
        gallery.completeUpdate();

        scene.setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void onSaveFCSFileMenuItemClick() {
        log.info("User clicked save FCS files");
        Iterable<IFCSFacade> uiFCSFileList = NanoGUI.getFCSFiles();

        if (!uiFCSFileList.iterator().hasNext()) {
            HelperMethods.getInstance().JFXInformationDialogModal("Load FCS file first.", NanoGUI.returnGUI().getStage());
        }
        else {
            SelectMultipleFileDialog_fx_controller mSelectMultiFile = new SelectMultipleFileDialog_fx_controller(uiFCSFileList,
                    "Save Multiple Files", "Save", Optional.empty());
            mSelectMultiFile.showDialog();
            ArrayList<IFCSFacade> files = mSelectMultiFile.getSelectedFCSFiles();
            // A null or empty selection means the dialog was cancelled or nothing was ticked, and
            // nothing is saved.
            if (files != null && !files.isEmpty()) {

                File edir = Dialogs.getFolderFileFX("Please select a folder for save files");

                // A cancelled chooser (null) or a path that is not an existing directory ends the
                // action silently.
                if (edir != null && edir.exists() && edir.isDirectory()) {
                    Scene scene = NanoGUI.returnGUI().getScene();
                    // Remembers the folder so the next folder chooser can start there.
                    Dialogs.setRecentDirectoryPath(edir);

                    scene.setCursor(Cursor.WAIT);
                    // The duplicate check is done by FileSystemHelper for each file written into
                    // the chosen directory.
                    FileSystemHelper.getInstance().exportFCStoDirWithDuplicateCheck(edir, files);
                    scene.setCursor(Cursor.DEFAULT);
                    log.info("All FCS files saved");
                }
            }

        }
    }

    @FXML
    private void onExportFCSFileMenuItemClick() {
        if (NanoGUI.getFCSFiles().iterator().hasNext()) {
            File edir = Dialogs.getFolderFileFX("Please select a folder for export");
            if (edir == null) {
                return;
            }
            // A chosen path that is not an existing directory ends the action without a message.
            if (edir.exists() && edir.isDirectory()) {
                log.info("Exporting FCS files.");
                Scene scene = NanoGUI.returnGUI().getScene();
                scene.setCursor(Cursor.WAIT);
                FileSystemHelper.getInstance().exportFCStoDirWithDuplicateCheck(edir, NanoGUI.getFCSFiles());
                scene.setCursor(Cursor.DEFAULT);
                log.info("All FCS files exported");
            }
        }
        else {
            HelperMethods.getInstance().JFXInformationDialogModal("no FCS files loaded", NanoGUI.returnGUI().getStage());
        }
    }

    @FXML
    private void onLoadTemplateMenuItemClick() {
        log.info("User clicked load template button");
        File file = Dialogs.getOpenFileFX(".gates", "Load a previously saved template");
        if (file != null) {
            // The extension is checked again because the user can type any file name into the
            // chooser.
            if (!file.getName().endsWith(".gates")) {
                HelperMethods.getInstance().JFXInformationDialogModal("Failed to load " + file.getName() + ". It must be .gates format", NanoGUI.returnGUI().getStage());
                return;
            }
            log.info("Loading Gate Template File: " + file.getName());

            // A FileNotFoundException is logged and reported, and the success log and the gallery
            // update below are skipped.
            try {
                TemplateReaderWriter.getInstance().loadTemplate(file, appLaserCombo);
            } catch (FileNotFoundException e) {
                UtilityMethods.printStackTrace(e);
                HelperMethods.getInstance().JFXInformationDialogModal("Failed to load " + file.getName(), NanoGUI.returnGUI().getStage());
                return;
            }
            log.info("Gate Template File Successfully loaded.");
            NanoGUI nanoGUI = NanoGUI.returnGUI();
            NanoGallery gallery = nanoGUI.getGalleryUsed();
            ArrayList<NanoGate> nanoGates = nanoGUI.getGates();

            // Same flagging as in the FCS load path, but the vertical gates keep their current
            // plotter here rather than being matched to a plot.
            if (!gallery.getPlots().isEmpty() && !nanoGates.isEmpty()) {
                for (int j = 0; j < nanoGates.size(); j++) {
                    if (nanoGates.get(j).getGateType() == NanoGate.GateType.QUAD) {
                        nanoGates.get(j).plotter.getNanoGraph().quadGateCount = 1;
                        nanoGates.get(j).plotter.getNanoGraph().quadGateUse = true;
                    } else if (nanoGates.get(j).getGateType() == NanoGate.GateType.VERTICAL) {
                        nanoGates.get(j).plotter.getNanoGraph().vertGateCount = 1;
                        nanoGates.get(j).plotter.getNanoGraph().vertGateUse = true;
                    }
                }
            }
            // Runs even when there are no plots or gates, so the gallery is refreshed after every
            // successful load.
            gallery.completeUpdate();
        }
    }

    @FXML
    private void onSaveTemplateMenuItemClick() {
        log.info("User clicked save template button");
        File file = Dialogs.getSaveTemplateFileFX("*.gates", "Save template", Dialogs.createSafeFileChooser());
        if (file != null) {
            log.info("Saving Template File.");
            TemplateReaderWriter.getInstance().saveTemplate(file, NanoGUI.returnGUI());
            log.info("Finished Saving Template File.");
        }
    }

    @FXML
    private void onPlateAnalyzerMenuItemClick() {
        log.info("User clicked single cell plate view");
        IFCSFacade fcsFacade = NanoGUI.returnGUI().getSelectedFCS();
        createNewPlateAnalyzerView(fcsFacade);
    }

    @FXML
    private void onN1AlignmentWizardMenuItemClick() {
        NanoGUI nanoGUI = NanoGUI.returnGUI();
        if (!NanoGUIModel.isDebug()) {
            Stage stage = nanoGUI.getStage();
            try {
                // The power query can fail with an exception; that case gets its own message in
                // the catch block below.
                if (!nanoGUI.getHardwareConnectionController().getDataQuerier().singleCellDevicePoweredOn())
                {
                    HelperMethods.getInstance().JFXInformationDialogModal("N1 device disconnected from WOLF, check connection and power, then try again.", stage);
                    return;
                }
            } catch (HeadlessException | InterruptedException | IOException e) {
                HelperMethods.getInstance().JFXInformationDialogModal("Make sure N1 is powered on and the cables are properly connected.  Then restart Alignment Wizard");
                UtilityMethods.printStackTrace(e);
                return;
            }

            WorkflowStatus wolfStatus = NanoGUIModel.getWolfStatus();
            // Blocked only while single-cell mode is on and the workflow is SORTING or
            // SORTING_PAUSED; any other status lets the wizard open.
            if (nanoGUI.getSingleCellSettings().isSingleCellOn()
                    && (wolfStatus.equals(WorkflowStatus.SORTING) || wolfStatus.equals(WorkflowStatus.SORTING_PAUSED))) {
                HelperMethods.getInstance().JFXInformationDialogModal("Can't open Alignment Wizard while sorting in single cell mode", stage);
                return;
            }

            try {
                // Blocks the calling thread for 1500 ms before the wizard loads; an interrupt
                // during the wait cancels the wizard.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                HelperMethods.getInstance().JFXInformationDialogModal("Make sure N1 is powered on and the cables are properly connected.  Then restart Alignment Wizard", stage);
                return;

            }
        }
        nanoGUI.loadN1AlignmentWizard();
    }

    @FXML
    private void onN1PlateSetupMenuItemClick() {
        // check for errors
        NanoGUI nanoGUI = NanoGUI.returnGUI();
        SingleCellSettings singleCellSettings = nanoGUI.getSingleCellSettings();

        if (!NanoGUIModel.isDebug()) {
            Stage stage = nanoGUI.getStage();
            try {
                if (!nanoGUI.getHardwareConnectionController().getDataQuerier().singleCellDevicePoweredOn()) {
                    HelperMethods.getInstance().JFXInformationDialogModal("N1 device is disconnected from the WOLF, check connection and power, then try again.", stage);
                    return;
                }
            } catch (HeadlessException | InterruptedException | IOException e1) {
                HelperMethods.getInstance().JFXInformationDialogModal("Make sure N1 is powered on and the cables are properly connected.  Then restart N1 Plate Setup", stage);
                UtilityMethods.printStackTrace(e1);
                return;
            }


            WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
            // Same rule as the alignment wizard: single-cell mode together with SORTING or
            // SORTING_PAUSED prevents the setup.
            if (singleCellSettings.isSingleCellOn()
                    && (currentWorkflowStatus.equals(WorkflowStatus.SORTING) || currentWorkflowStatus.equals(WorkflowStatus.SORTING_PAUSED))) {
                HelperMethods.getInstance().JFXInformationDialogModal("Can't open Plate Setup while sorting in single cell mode", stage);
                return;
            }

            // Makes sure the hardware spec is set before the plate setup screen opens
            try {
                N1DeviceSpecification spec = nanoGUI.getHardwareConnectionController().getDataQuerier().getN1DeviceSpecBlock();
                // A null specification stops the setup, and its message is deferred to the FX
                // thread with Platform.runLater.
                if (spec == null) {
                    Platform.runLater(() -> HelperMethods.JFXInformationDialog("Could not read N1 Hardware specification, please make sure N1 is flashed and try again"));
                    return;
                }
                singleCellSettings.setN1HardwareSpec(spec);
            } catch (InterruptedException e1) {
                log.error("Thread interrupted getN1DeviceSpecBlock", e1);
            } catch (IOException e1) {
                log.error("Error getDataQuerier", e1);
            }
        }

        // Runs in debug mode too, before the wizard is built from the printer controller and the
        // settings.
        nanoGUI.setupSingleCellModule(false);


        N1PlateSetupWizardFX view = new N1PlateSetupWizardFX(nanoGUI.getSingleCellPrinterController(), singleCellSettings);

        view.showDialog();
    }

    @FXML
    private void onN1PlateTimeCalculatorMenuItemClick() {
        PlateTimeCalculatorDlg_fx_controller dlg = PlateTimeCalculatorDlg_fx_controller.getInstance(NanoGUI.returnGUI().getSingleCellSettings());
        if (dlg.wasCancelled()) {
            return;
        }
        dlg.showDialog();
    }

    @FXML
    private void onAutomaticCompensationMenuItemClick() {
        NanoGUI nanoGui = NanoGUI.returnGUI();
        Stage stage = nanoGui.getStage();

        // The unknown combo is detected by identity against
        // UnknownLaserComboTypeParameters.getInstance(), so this check depends on that class
        // returning one shared instance. The message mentions only the file count, although either
        // condition can trigger it.
        if(appLaserCombo.getCurrentLaserComboParameters() == UnknownLaserComboTypeParameters.getInstance() || nanoGui.getFilePaneFX().getFilePane().getNumberOfFiles() < MINIMUM_FILE_VALIDATION_LIMIT){
            log.info("Auto Compensation unable to be opened: incorrect laser parameters or invalid number of FCS Files");
            HelperMethods.getInstance().JFXInformationDialogModal("You must load at least "+MINIMUM_FILE_VALIDATION_LIMIT+" FCS files in order to perform Auto Compensation.", stage);
            return;
        }
        try {
            log.info("Compensation GUI Launched.");
            CompensationMatrixCreationController autoCompensationController = CompensationMatrixCreationController.getInstance(appLaserCombo,new CompensationMatrixFileWriter());
            autoCompensationController.showDialog();
        }catch(CreatingMatrixException ex){
            log.error("Error creating comp matrix: " + ex);
            HelperMethods.getInstance().JFXInformationDialogModal(ex.toString(),stage);
        }
    }

    @FXML
    private void onEditCompensationMatrixMenuItemClick() {
        log.info("User clicked edit matrix");

        NanoGUI nanoGUI = NanoGUI.returnGUI();
        IFCSFacade currentFCS = nanoGUI.getCurrentFCS();
        // NullFCSFacade.NULL_INSTANCE is the sentinel for no current file and is compared by
        // identity.
        if(currentFCS == NullFCSFacade.NULL_INSTANCE)
        {
            HelperMethods.getInstance().JFXInformationDialogModal("Must select FCS file to perform compensation.");
            return;
        }

        // A non-null matrix means the current file is already shown compensated, and editing is
        // refused.
        if(currentFCS.getMatrixUsed() != null)
        {
            HelperMethods.getInstance().JFXInformationDialogModal("Can't edit compensation matrix when already viewing a compensated file.");
            return;

        }
        log.info("Edit Compensation Matrix Launched.");

        CompensationMatrixInfo selectedMatrix = null;
        CompensationMatrixInfo info = currentFCS != NullFCSFacade.NULL_INSTANCE ? currentFCS.getMatrixUsed() : null;
        // The list offered comes from the matrices compatible with the file selected in the file
        // pane.
        SelectCompensationMatrixDialogMetadata editMatricesMetadata = CompensationMatrixDialogMetaDataFactory.getInstance().createEditMetadata((CompensationMatrixInfo.getCompensationMatricesCompatibleWithFCS(nanoGUI.getFilePaneFX().getFilePane().getSelectedFCS())));
        SelectCompensationMatrix_fx_controller dlg = new SelectCompensationMatrix_fx_controller(info, editMatricesMetadata);

        // If the dialog could not set itself up, the action ends without showing anything.
        if(dlg.failedSetup())
        {
            return;
        }

        dlg.showDialog();
        selectedMatrix = dlg.getSelectedMatrix();
        // A null selection means the dialog was closed without choosing a matrix.
        if(selectedMatrix != null) // if they selected one
        {
            // Matrices without a readable spillover matrix are rejected before the editor is
            // built.
            if(selectedMatrix.getSpillOverMatrixReadable() == null)
            {
                HelperMethods.getInstance().JFXInformationDialogModal("Older Matrix Detected, does not have a computed Spillover Matrix please try a newer Matrix.");
                return;
            }

            CompensationEditableMatrixController editor = new CompensationEditableMatrixController(nanoGUI,nanoGUI.getGalleryUsed(),nanoGUI.getHardwareConnectionController(), currentFCS, selectedMatrix, appLaserCombo);
            // The editor is registered with NanoGUI before it is shown, so the GUI can reach the
            // open compensation panel.
            nanoGUI.setEditableCompensationGalleryPanel(editor);
            editor.showDialog();
        }
    }

    @FXML
    private void onManualCompensationMenuItemClick() {
        log.info("User clicked manual compensation");
        NanoGUI nanoGUI = NanoGUI.returnGUI();
        IFCSFacade currentFCS = nanoGUI.getCurrentFCS();
        if(currentFCS == NullFCSFacade.NULL_INSTANCE)
        {
            HelperMethods.getInstance().JFXInformationDialogModal("Must select FCS file to perform compensation.");
            return;
        }

        if(currentFCS.getMatrixUsed() != null)
        {
            HelperMethods.getInstance().JFXInformationDialogModal("Can't edit compensation matrix when already viewing a compensated file.");
            return;
        }

        // The null matrix argument is what separates manual compensation from editing a selected
        // matrix.
        CompensationEditableMatrixController editor = new CompensationEditableMatrixController(nanoGUI, nanoGUI.getGalleryUsed(),nanoGUI.getHardwareConnectionController(),currentFCS, null, appLaserCombo);
        nanoGUI.setEditableCompensationGalleryPanel(editor);
        editor.showDialog();

    }

    @FXML
    private void onBulkCompensationMenuItemClick(){
        NanoGUI nanoGUI = NanoGUI.returnGUI();
        IFCSFacade currentFCS = nanoGUI.getCurrentFCS();
        BulkCompensationWizard_fx_controller bulkCompensation = new BulkCompensationWizard_fx_controller(currentFCS, NanoGUI.getFCSFiles(), CompensationMatrixInfo.getCompensationMatricesCompatibleWithFCS(currentFCS));
        bulkCompensation.run();
    }

    @FXML
    private void onDisplayEventsMenuItemClick() {
        NanoGUI nanoGUI = NanoGUI.returnGUI();

        // The dialog starts with the current static model values, so it shows the settings now in
        // use.
        AdjustableGraphsDlgFX dlg = new AdjustableGraphsDlgFX(NanoGUIModel.getPointsToDisplay(),
                NanoGUIModel.getPointScaleSettings(), NanoGUIModel.isInternalVersion());
        dlg.showDialog();
        if (dlg.wasAccepted()) {
            NanoGUIModel.setPointsToDisplay(dlg.getPointsToDisplay());
            // The plots read the point scale from NanoGUIModel, like points-to-display.
            this.pointScaleSettings = dlg.getPointScaleSettings();
            NanoGUIModel.setPointScaleSettings(dlg.getPointScaleSettings());
            // Both new values are stored before the filter flag and completeUpdate, so the redraw
            // uses them.
            MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
            nanoGUI.getGalleryUsed().completeUpdate();
        }
    }

    @FXML
    private void onAxisNameMenuItemClick() {
        final NanoGUI nanoGUI = NanoGUI.returnGUI();
        IFCSFacade currentFCS = nanoGUI.getCurrentFCS();
        Iterable<IFCSFacade> allFCSFacades = NanoGUI.getFCSFiles();
        final NanoFileFolderSelectorController filePaneFX = nanoGUI.getFilePaneFX();
        if (appLaserCombo.getCurrentLaserComboParameters() == UnknownLaserComboTypeParameters.getInstance()) {
            HelperMethods.JFXInformationDialog("To rename axes, first connect to the instrument or load a file.");
        } else {
            // The dialog is built once with the first click's files; later clicks only refresh it
            // through updateDialog.
            if (plotAxisNamingDialogController == null) {
                plotAxisNamingDialogController = new PlotAxisNamingDialogController(currentFCS, allFCSFacades, appLaserCombo, filePaneFX.getFilePane());
            }
            plotAxisNamingDialogController.updateDialog(currentFCS, allFCSFacades);
            plotAxisNamingDialogController.showDialog();
        }
    }

    @FXML
    private void onPowerUserSettingsMenuItemClick() {
        NanoGUI nanoGUI = NanoGUI.returnGUI();
        NanoGUIModel nanoGUIModel = nanoGUI.getModel();
        log.info("Power User Settings Launched.");
        PowerUserSettingsFX.getInstance(nanoGUI.getHardwareConnectionController().getSettings(), nanoGUIModel.getCalibrationOptions(), nanoGUIModel.getCustomerModuleSettings()).showDialog();
    }

    @FXML
    private void onCalibrationQCGraphsMenuItemClick() {
        log.info("QC Calibration Graphs Launched.");

        File f = null;
        // Without the file, the action ends after a message and no date dialog is shown.
        if (!Files.exists(Paths.get("files/CalibrationData.CSV"))) {
            HelperMethods.getInstance().JFXInformationDialogModal("No Calibration Data Found");
            return;
        } else {
            try {
                f = new File("files/CalibrationData.CSV");
            } catch (RuntimeException ex) {
                log.error("Failed to load CalibrationData.CSV File, either corrupted or file does not exist");
                log.error(ex.toString());
            }
        }

        List<Double[]> meanValues = new ArrayList<>();
        List<Double[]> cvValues = new ArrayList<>();
        List<Date> dates = new ArrayList<>();
        DateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm");
        // The first line is read and dropped as a header. Each later row must have at least 15
        // comma-separated fields.
        try (Scanner s = new Scanner(f)) {
            s.nextLine();
            while (s.hasNextLine()) {
                String str = s.nextLine();
                String[] split = str.split(",");

                Double[] CVArr = new Double[5];
                Double[] MeanArr = new Double[5];

                // Field 4 must match MM-dd-yyyy HH:mm; a ParseException here ends the parsing, but
                // rows read before it stay in the lists.
                Date date = format.parse(split[4]);
                dates.add(date);

                // Fields 5 to 14 alternate mean and CV for five slots. A row with fields 5 and 6
                // equal to 1200 and 3.1 gives mean 1200 and CV 3.1 in slot 0. The date is added
                // before the values, so the three lists stay index-aligned row by row.
                MeanArr[0] = Double.parseDouble(split[5]);
                MeanArr[1] = Double.parseDouble(split[7]);
                MeanArr[2] = Double.parseDouble(split[9]);
                MeanArr[3] = Double.parseDouble(split[11]);
                MeanArr[4] = Double.parseDouble(split[13]);
                meanValues.add(MeanArr);

                CVArr[0] = Double.parseDouble(split[6]);
                CVArr[1] = Double.parseDouble(split[8]);
                CVArr[2] = Double.parseDouble(split[10]);
                CVArr[3] = Double.parseDouble(split[12]);
                CVArr[4] = Double.parseDouble(split[14]);
                cvValues.add(CVArr);

            }
        } catch (FileNotFoundException | ParseException e) {
            log.error("Failed to Parse Date Time Format");
            log.error(e.toString());
        }

        // The alert serves as a modal date-range picker; its only visible control is the Finished
        // button.
        Alert dateSelector = AlertFactory.getInstance().createModalAlert("Select QC Calibration Range", null, null, null, "images/Icon.png");

        VBox dateBox = new VBox();
        HBox upperBox = new HBox();
        Label startLabel = new Label("Start Date");
        Label endLabel = new Label("End Date");
        startLabel.setStyle("-fx-font-weight: bold");
        endLabel.setStyle("-fx-font-weight: bold");
        startLabel.prefWidthProperty().bind(upperBox.widthProperty().multiply(0.5));
        endLabel.prefWidthProperty().bind(upperBox.widthProperty().multiply(0.5));
        upperBox.getChildren().addAll(startLabel, endLabel);

        HBox midBox = new HBox();
        // The range defaults to the last seven days, from today minus 7 through today.
        DatePicker startDate = new DatePicker(LocalDate.now().minusDays(7));
        DatePicker endDate = new DatePicker(LocalDate.now());
        midBox.getChildren().addAll(startDate, endDate);

        HBox bottomBox = new HBox();
        Button finishBtn = new Button("Finished");
        finishBtn.setStyle("-fx-font-weight: bold");
        finishBtn.prefWidthProperty().bind(bottomBox.widthProperty().multiply(1));
        bottomBox.getChildren().add(finishBtn);

        dateBox.getChildren().addAll(upperBox, midBox, bottomBox);
        dateSelector.getDialogPane().setContent(dateBox);

        // This flag tells Finished apart from closing the window; only Finished leads on to the
        // graphs.
        AtomicBoolean continuePressed = new AtomicBoolean(false);

        // One-element arrays let the button's lambda hand back dates, because a lambda can only
        // capture effectively final locals.
        final Date[] choosedStartDate = {null};
        final Date[] choosedEndDate = {null};
        finishBtn.setOnAction(event -> {
            continuePressed.set(true);
            dateSelector.close();
            // The start pick becomes midnight at the start of its day, and the end pick the last
            // instant of its day, both in the system zone, so the whole end day is included.
            Instant startInstant = startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
            choosedStartDate[0] = Date.from(startInstant);
            Instant endInstant = endDate.getValue().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant();
            choosedEndDate[0] = Date.from(endInstant);

        });

        // A JavaFX dialog can be closed from its window controls only when it has a cancel-type
        // button, so one with empty text is added and then hidden.
        ButtonType cancelButton = new ButtonType("", ButtonBar.ButtonData.CANCEL_CLOSE);
        dateSelector.getButtonTypes().setAll(cancelButton);
        dateSelector.getDialogPane().lookupButton(cancelButton).setVisible(false);

       // Blocks until the alert closes, either through Finished or through the window's close
       // control.
       dateSelector.showAndWait();

       if(!continuePressed.get()){
           return;
       }

        // Both graphs get the same dates and range; the mean graph is shown first and the CV graph
        // after it.
        GraphCalibrationQCMeanFX graphMean = new GraphCalibrationQCMeanFX(meanValues, dates, choosedStartDate[0], choosedEndDate[0]);
        graphMean.showDialog();

        GraphCalibrationQCCVFX graphCV = new GraphCalibrationQCCVFX(cvValues, dates, choosedStartDate[0], choosedEndDate[0]);
        graphCV.showDialog();
    }

    @FXML
    private void onCVOptimizationMenuItemClick() {
        log.info("CV Optimization setting Panel Launched.");
        cVOptimizationSettingsDialogController.updateGateList();
        cVOptimizationSettingsDialogController.showDialog();
        // Runs after showDialog returns, and marks the dialog as not being used within a
        // procedure.
        cVOptimizationSettingsDialogController.setIsOnProcedure(false);

    }

    @FXML
    private void onAdvancedSingleCellSettingsMenuItemClick() {
        SingleCellSettingsDlgFX.getInstance(NanoGUI.returnGUI().getSingleCellSettings()).showDialog();
    }

    @FXML
    private void onPumpSettingsMenuItemClick() {
        PumpSettingsDlgFX.getInstance(NanoGUI.returnGUI().getPumpSettings()).showDialog();
    }

    @FXML
    private void onDCOffSetsMenuItemClick() {
        log.info("DC Offset Panel Launched.");
        HardwareConnectionController hardwareConnectionController = NanoGUI.returnGUI().getHardwareConnectionController();
        DCOffsetsDlgFX.getInstance(hardwareConnectionController).showDialog();
    }

    @FXML
    private void onOSVThresholdsMenuItemClick() {
        log.debug("Showing the OSV thresholds dialog...");
        try {
            OSVThresholdsDialog dialog = new OSVThresholdsDialog(NanoGUI.returnGUI());
            Optional<Boolean> osvUpdated = dialog.showAndWait();
            // The confirmation appears only when the dialog returns a present, true value; an
            // empty or false result shows nothing.
            if (osvUpdated.isPresent() && osvUpdated.get()) {
                HelperMethods.getInstance().JFXInformationDialogModal("New OSV values have been sent to the hardware");
            }
        } catch (Exception e) {
            log.error("Unable to load the OSV Threshold Dialog.", e);
        }
    }

    @FXML
    private void onSaveRainbowBeadCVInfoMenuItemClick() {
        RainbowBeadsInformationStorageDlg.getInstance().showDialog();
    }

    @FXML
    private void onFluidicsTachometerMenuItemClick() {
        log.info("Fluidics Tachometer Launched.");
        FluidicsTachometerDialogController.getInstance().showDialog();
    }

    @FXML
    private void onFluidicsMonitorMenuItemClick() {
        log.info("Fluidics Monitor Launched.");
        FluidicsMonitorDialogController.getInstance().showDialog();
    }

    @FXML
    private void onPztSortingSpeedMenuItemClick() {
        log.info("PZT Sorting Speed Display launched.");
        PZTSortingSpeedDialogController.getInstance().showDialog();
    }

    @FXML
    private void onClosePinchValveMenuItemClick() {
        manualOverridePinchValve(false);
    }

    @FXML
    private void onOpenPinchValveMenuItemClick() {
        manualOverridePinchValve(true);
    }

    @FXML
    private void onFcsReportMenuItemClick() {
        NanoGUI nanoGui = NanoGUI.returnGUI();
        Scene scene = nanoGui.getScene();
        NanoGallery nanoGallery = nanoGui.getGalleryUsed();

        IFCSFacade selectedFCSFacade = nanoGui.getFilePaneFX().getFilePane().getSelectedFCS();

        if (selectedFCSFacade == NullFCSFacade.NULL_INSTANCE) {
            HelperMethods.getInstance().JFXInformationDialogModal("Please select an FCS file.");
            return;
        }
        FileChooser reportFileChooser = Dialogs.createSafeFileChooser();
        reportFileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PDF file", "*.pdf"));
        // The suggested report name is the selected file's name passed through
        // HelperMethods.sanitizeName.
        File selectedFCS = new File(selectedFCSFacade.getFileName());
        File[] selectedFile = {null};
        reportFileChooser.setInitialFileName(HelperMethods.sanitizeName(selectedFCS.getName()));
        // The save chooser runs through PlatformImpl.runAndWait and its result is carried out of
        // the lambda in the one-element array.
        PlatformImpl.runAndWait(() -> {
            selectedFile[0] = reportFileChooser.showSaveDialog(null);
        });
        if (selectedFile[0] == null) {
            return;
        }
        File file = selectedFile[0];
        String filePath = file.getAbsolutePath();
        // The extension check is case-sensitive: "report" becomes "report.pdf", and "REPORT.PDF"
        // becomes "REPORT.PDF.pdf".
        if (!filePath.endsWith(".pdf")) {
            file = new File(filePath + ".pdf");
        }

        scene.setCursor(Cursor.WAIT);
        // The stats panel image is produced before the report is created.
        StatsScrollPanelController.getInstance().makeImage();
        ArrayList<IFCSFacade> singleFacade = new ArrayList<>();
        singleFacade.add(selectedFCSFacade);
        FCSReportCreator.createReport(nanoGui, singleFacade, file, nanoGallery.getPlots(), NanoGUI.returnGUI().getSingleCellSettings().isSingleCellOn(), CompensationMatrixInfo.getCompensationMatricesCompatibleWithFCS(selectedFCSFacade));
        // The report's path and folder are stored as the recent file and directory in the shared
        // preferences.
        Dialogs.mPreferences.put("recent_file_path", file.getAbsolutePath());
        Dialogs.mPreferences.put("recent_directory_path", file.getParent());
        scene.setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void onBulkFcsReportMenuItemClick() {
        log.info("User clicked FCS bulk report");
        NanoGUI nanoGui = NanoGUI.returnGUI();
        Scene scene = nanoGui.getScene();
        Iterable<IFCSFacade> fcsFileList = nanoGui.getFilePaneFX().getFilePane().getListFCS();

        // With an empty file list, the action ends after a message and no chooser opens.
        if (!fcsFileList.iterator().hasNext()) {
            HelperMethods.getInstance().JFXInformationDialogModal("No FCS files loaded");
            return;
        }

        FileChooser reportFileChooser = Dialogs.createSafeFileChooser();
        reportFileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("PDF file", "*.pdf"));

        File[] selectedFile = {null};
        reportFileChooser.setInitialFileName("Bulk Report");
        PlatformImpl.runAndWait(() -> {
            selectedFile[0] = reportFileChooser.showSaveDialog(null);
        });
        if (selectedFile[0] == null) {
            return;
        }
        File file = selectedFile[0];
        String filePath = file.getAbsolutePath();
        if (!filePath.endsWith(".pdf")) {
            file = new File(filePath + ".pdf");
        }

        // The GUI and the file list are fetched again after the chooser closes, so files changed
        // while it was open are included in the report.
        nanoGui = NanoGUI.returnGUI();
        scene.setCursor(Cursor.WAIT);
        // The exporting flag is set only for the duration of createReport and cleared right after
        // it.
        nanoGui.getModel().setIsExporting(true);

        NanoGallery nanoGallery = nanoGui.getGalleryUsed();
        fcsFileList = nanoGui.getFilePaneFX().getFilePane().getListFCS();
        IFCSFacade fcsFacade = nanoGui.getFilePaneFX().getFilePane().getListFCS().iterator().next();
        FCSReportCreator.createReport(nanoGui, fcsFileList, file, nanoGallery.getPlots(), nanoGui.getSingleCellSettings().isSingleCellOn(), CompensationMatrixInfo.getCompensationMatricesCompatibleWithFCS(fcsFacade));
        nanoGui.getModel().setIsExporting(false);
        Dialogs.mPreferences.put("recent_file_path", file.getAbsolutePath());
        Dialogs.mPreferences.put("recent_directory_path", file.getParent());
        scene.setCursor(Cursor.DEFAULT);
    }

    @FXML
    private void onSaveSingleCellDataSheetMenuItemClick() {
        NanoGUI nanoGui = NanoGUI.returnGUI();
        IFCSFacade currentFCS = nanoGui.getCurrentFCS();
        // Both the NullFCSFacade sentinel and the gallery's null FCS count as no file selected.
        if (currentFCS != NullFCSFacade.NULL_INSTANCE && !NanoGallery.mNullFCS.hasSameFCS(currentFCS)) {
            // Files made from a single-cell CSV are refused, because a CSV cannot be rebuilt from
            // them.
            if (currentFCS.wasGeneratedFromSingleCellCSV()) {
                Alert alert = HelperMethods.createAlertOnTop("This FCS file was generated from a Single Cell CSV file. The request can not be completed.", "Unable to generate CSV file", Alert.AlertType.ERROR);
                alert.showAndWait();

            } else if (currentFCS.isSlugSW()) {
                // While this file is the one being collected and plating is in progress, the
                // export waits until the sort is over.
                if (currentFCS.equals(NanoGUI.getCollectingFCS())
                        && PlatingController.getInstance().isPlatingInProgress()) {
                    Alert alert = HelperMethods.createAlertOnTop("Please wait till sorting is finished.", "Sort in progress", Alert.AlertType.CONFIRMATION);
                    alert.showAndWait();
                    return;
                }
                List wellData = currentFCS.getTuples();
                // The CSV is built from the file's laser combo, plate size, selection and tuples.
                SingleCellCSVGenerator generator = SingleCellCSVGenerator.builder()
                        .laser1(String.valueOf(currentFCS.getLaserCombo().getLaser1()))
                        .laser2(String.valueOf(currentFCS.getLaserCombo().getLaser2()))
                        .plateSize(String.valueOf(currentFCS.getSingleCellPlateSize()))
                        .generation(String.valueOf(currentFCS.getLaserCombo().getGeneration()))
                        .selection(String.valueOf(currentFCS.getSingleCellSelection()))
                        .wellData(wellData)
                        .fcs(currentFCS)
                        .build();
                // The dialog returns an array whose first element is null when the user cancels,
                // and in that case nothing is written.
                File[] savefile = NanoGUI.saveSingleCellCSVDialog(currentFCS.getFileName());
                if (savefile[0] != null) {
                    // The CSV text is written as UTF-8, and try-with-resources closes the stream
                    // on both success and failure.
                    try (FileOutputStream fos = new FileOutputStream(savefile[0])) {
                        fos.write(generator.generateCSV().getBytes(StandardCharsets.UTF_8));
                    } catch (FileNotFoundException e) {
                        HelperMethods.JFXInformationDialog("No File Selected");
                    } catch (IOException e) {
                        HelperMethods.JFXInformationDialog("Unable to create CSV file.");
                    }
                }
            } else {
                // Other files go through SingleCellDataAggregator, which writes the CSV itself.
                SingleCellDataAggregator agg = new SingleCellDataAggregator(nanoGui, currentFCS);
                agg.saveCSVFile(true, true);
            }
        } else {
            HelperMethods.JFXInformationDialog("Must Have FCS File Selected.");
        }
    }
    @FXML
    private void onSendClogReportMenuItemClick() {
        UserClogReportDialog.getInstance().showDialog();
    }

    @FXML
    private void onChangeProStatusMenuItemClick() {
        NanoGUI nanoGui = NanoGUI.returnGUI();
        HardwareConnectionController hardwareConnectionController = nanoGui.getHardwareConnectionController();

        try {
            if (!hardwareConnectionController.getDataQuerier().singleCellDevicePoweredOn()) {
                HelperMethods.getInstance().JFXInformationDialogModal("N1 device disconnected from WOLF, check connection and power, then try again.");
                return;
            }
        } catch (HeadlessException | InterruptedException | IOException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal("Make sure N1 is powered on and the cables are properly connected.  Then Restart Flash Menu");
            UtilityMethods.printStackTrace(e1);
            return;
        }

        FlashMenuDialogFX dlg = new FlashMenuDialogFX(hardwareConnectionController);

        dlg.showDialog();
    }

    @FXML
    private void onScDilutionTestMenuItemClick() {
        NanoGUI nanoGui = NanoGUI.returnGUI();
        SingleCellSettings singleCellSettings = nanoGui.getSingleCellSettings();
        NanoGallery nanoGallery = nanoGui.getGalleryUsed();

        if (!singleCellSettings.isSingleCellOn()) {
            HelperMethods.getInstance().JFXInformationDialogModal("Single Cell Must Be Enabled");
            return;
        }

        // The printer moves to the waste position before the gate check, so it moves even when the
        // check below stops the action.
        nanoGui.getSingleCellPrinterController().moveToWastePosition();

        DilutionInformationViewFX view = new DilutionInformationViewFX();
        DilutionCalculator calc = new DilutionCalculator(singleCellSettings, view, nanoGallery.getGateRefModel());
        // An empty G1 gate list stops the action after a message.
        if (nanoGui.getSortingControlsController().getModel().getG1Gates().size() == 0) {
            HelperMethods.getInstance().JFXInformationDialogModal("Must Have Gates Selected To Calculate Dilution");
            return;
        }

        IFCSFacade fcsFacade = nanoGui.getFilePaneFX().getFilePane().getSelectedFCS();
        // Nothing is shown when no file is selected. Otherwise the calculation runs, the dialog is
        // shown, and the calculator is shut down after showDialog returns.
        if (fcsFacade != NullFCSFacade.NULL_INSTANCE) {
            calc.calculateSingleCellDilutionState(nanoGui.getSortingControlsController().getModel().getG1Gates(), fcsFacade);
            view.showDialog();
            calc.shutdownCalculator();
        }
    }

    @FXML
    private void onPumpCycleTestingMenuItemClick() {
        log.info("Pump Cycle Test Launched.");
        PumpCycleDlgFX.getInstance().showDialog();
    }




    /**
     * Fills the object returned by getSingleCellSettings with a full 96-well test layout: rows 1
     * to 8, columns 1 to 12, zero prefill and flat-bottom wells.
     */
    private SingleCellSettings createSingleCellSettingsForTest() {
        SingleCellSettings singleCellSettings = NanoGUI.returnGUI().getSingleCellSettings();
        singleCellSettings.setStartRow(1);
        singleCellSettings.setStartCol(1);
        singleCellSettings.setEndRow(8);
        singleCellSettings.setEndCol(12);
        singleCellSettings.setPrefillVolumeUL(0);
        singleCellSettings.setSizeOfPlate(96);
        singleCellSettings.setWellType(WellType.FLAT_BOTTOM);
        // The well array is sized from the end row and end column just set, giving 8 by 12, or 96
        // entries, which matches the plate size.
        singleCellSettings.setSelectedWells(new WellGroupType[singleCellSettings.getEndRow()][singleCellSettings.getEndCol()]);

        // The plate is built last, so it reads all the values set above.
        singleCellSettings.setPlate(PlateFactory.getInstance().buildPlate(singleCellSettings));
        return singleCellSettings;
    }

    @FXML
    private void onN1UnitTesterMenuItemClick() {
        NanoGUI nanoGui = NanoGUI.returnGUI();
        HardwareConnectionController hardwareConnectionController = nanoGui.getHardwareConnectionController();
        try {
            // In debug mode only the power check is skipped; the specification is still requested
            // from the device.
            if (!NanoGUIModel.isDebug()) {
                if (!hardwareConnectionController.getDataQuerier().singleCellDevicePoweredOn()) {
                    HelperMethods.getInstance().JFXInformationDialogModal("N1 device disconnected from WOLF, check connection and power, then try again.");
                    return;
                }
            }

            N1DeviceSpecification spec = hardwareConnectionController.getDataQuerier().getN1DeviceSpecBlock();
            // A specification read from the device is stored in the settings, and the XML fallback
            // is skipped.
            if (spec != null) {
                nanoGui.getSingleCellSettings().setN1HardwareSpec(spec);
            } else {
                File n1Configuration = new File("files/N1HardwareSpec.XML");
                if (!n1Configuration.exists()) {
                    HelperMethods.getInstance().JFXInformationDialogModal("Could Not Read N1HardwareSpec.XML, please close file and try again");
                    return;
                }

                try {
                    JAXBContext context = JAXBContext.newInstance(N1DeviceSpecification.class);
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    // The XML is unmarshalled with JAXB into the specification type and sent to
                    // the device in a set-bytes packet.
                    N1DeviceSpecification settings = (N1DeviceSpecification) unmarshaller.unmarshal(n1Configuration);
                    hardwareConnectionController.sendN1Command(new N1SetBytesPacket(settings));
                    //Give N1 time to download configuration
                    try {
                        // Blocks the calling thread for 10 seconds (1000 * 10 ms); an interrupt
                        // during the wait cancels the test view.
                        Thread.sleep(1000 * 10);
                    } catch (InterruptedException e) {
                        return;
                    }
                } catch (JAXBException ex) {
                    log.error("Failed to load N1 Configuration: " + ex);
                }
            }
        } catch (InterruptedException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal("Make sure N1 is powered on and the cables are properly connected.  Then restart N1 Unit Test View");
            return;
        }
        catch (IOException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal("Could Not Read N1HardwareSpec.XML, please close file and try again");
            return;
        }

        // The test layout is applied to the settings right before the view is built.
        SingleCellSettings singleCellSettings = createSingleCellSettingsForTest();
        ISingleCellN1Controller singleCellPrinterController = nanoGui.getSingleCellPrinterController();

        // When the GUI has no printer controller yet, a TCP controller is created for this view.
        if (singleCellPrinterController == null) {
            singleCellPrinterController = new SingleCellN1TCPController(singleCellSettings, hardwareConnectionController);
        }

        N1UnitTestViewFX viewFX = new N1UnitTestViewFX(singleCellSettings, singleCellPrinterController);
        viewFX.showDialog();
    }

    @FXML
    private void onN1MotorSettingsMenuItemClick() {
        N1MotorSettingsStorageFX.getInstance().displayDlg();
    }

    @FXML
    private void onAdvancedColoringMenuItemClick() {
        NanoGUI nanoGui = NanoGUI.returnGUI();
        NanoGUIModel nanoGuiModel = nanoGui.getModel();

        nanoGuiModel.setColoringDeterminationOn(!nanoGuiModel.isColoringDeterminationOn());

        // signal that filters should be updated
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

        nanoGui.fireProcessEvents();
    }

    @FXML
    private void onMovingWolfMenuItemClick() {
        shippingLockPanelController = new ShippingLockController();
        shippingLockPanelController.start();
    }

    @FXML
    private void onWolfManualFcsReportMenuItemClick() {
        if (NanoGUIGetter.getInstance().getNanoGUI().hardwareConnectionController.isSorterConnected()) {
            if (NanoGUIGetter.getInstance().getNanoGUI().getWolfConfig().isGen2Config()) {
                displayFile(WOLF_GEN2_MANUAL_LOCATION);
            } else {
                displayFile(WOLF_GEN1_MANUAL_LOCATION);
            }
        } else {
            // Without a connection the user picks a guide. Option 0 opens the first guide and
            // option 1 the G2 guide; any other value opens nothing.
            int option = HelperMethods.getInstance().JFXTwoOptionSelect("Select Instrument Guide", "", "Please choose the instrument guide you would like to open.", "WOLF", "WOLF G2");

            if (option == 0) {
                displayFile(WOLF_GEN1_MANUAL_LOCATION);
            } else if(option == 1){
                displayFile(WOLF_GEN2_MANUAL_LOCATION);
            }
        }
    }

    private void displayFile(String fileName) {
        // The file opens only if the platform supports Desktop and the file exists; otherwise a
        // message names the path.
        if(Desktop.isDesktopSupported() && new File(fileName).exists()) {
            try {
                File file = new File(fileName);
                // Opening uses the program the system associates with the file type; an
                // IOException from that call becomes a message.
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                HelperMethods.getInstance().JFXInformationDialogModal(fileName + " file doesn't exist or is currently opened.  If the user manual is missing from the directory then please contact: support@vendor.example");
            }
        } else {
            HelperMethods.getInstance().JFXInformationDialogModal(fileName + "  file doesn't exist or no program specified to open PDF's on computer.");
        }
    }

    @FXML
    private void onBundleDebugInformationMenuItemClick() {
        File userSelectedFile = Dialogs.getSaveFileFX(".zip", "Debug Zip Save Location");
        if (userSelectedFile == null) {
            return;
        }

        // A name without the extension gets ".zip" added, so "debug" becomes "debug.zip".
        if (!userSelectedFile.getName().endsWith(".zip")) {
            userSelectedFile = new File(userSelectedFile.getAbsolutePath() + ".zip");
        }

        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(userSelectedFile);
        } catch (FileNotFoundException e1) {
            HelperMethods.getInstance().JFXInformationDialogModal("Could Not Save File To Location");
            return;
        }

        try {
            List<File> paths = new ArrayList<>();
            paths.add(new File("files/"));
            paths.add(new File("logs/"));
            // Picks working-directory files ending in .log, plus any whose lower-cased name
            // contains hs_err_pid, the name used for JVM fatal error logs.
            File[] files = new File(".").listFiles((dir, name) -> name.endsWith(".log") || name.toLowerCase().contains("hs_err_pid"));
            // listFiles returns null when the directory cannot be listed, and then only the two
            // folders go into the zip.
            if (files != null) {
                Collections.addAll(paths, files);
            }
            UtilityMethods.pathToZip(paths, outputStream);
        } catch (IOException e1) {
            UtilityMethods.printStackTrace(e1);
            HelperMethods.getInstance().JFXInformationDialogModal("Failed To Save File: (Either invalid file permissions, try new location, if failure persists contact support@vendor.example");
        } finally {
            // The stream is closed in finally, so it is released whether zipping succeeds or
            // fails.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    log.error("error closing output stream", e1);
                }
            }
        }
    }

    @FXML
    private void onUpdateSoftwareMenuItemClick() {
        // The static availability flag decides between the update prompt and a non-modal alert
        // that says no update is available.
        if (WolfIVersionUpdater.isNewVersionAvailable){
            NanoGUI.returnGUI().getWolfVersionUpdater().initQuestionComponentOnMenu();
        } else {
            Alert noUpdate = new Alert(Alert.AlertType.NONE, "No updates available.", ButtonType.OK);
            noUpdate.setGraphic(new ImageView(new Image("images/microWolf.png")));
            noUpdate.show();
        }

    }

    @FXML
    private void onIgnoreUpdatesMenuItemClick() {
        // Stores the checkbox state in the updater, which initialize reads back when the menu is
        // next built.
        WolfIVersionUpdater.setCheckboxValue(ignoreUpdatesCheckMenuItem.isSelected());
    }

    @FXML
    private void onUpdateAvailableButtonClick() throws IOException {
        wolfIVersionUpdater.initQuestionComponentOnMenu();
    }

    public void setMemoryUsageLabel(int percent, int usedMB, int maxMB)
    {
        // Red starts above 80: a value of 80 stays black, and 81 with 1650 of 2048 MB shows "
        // Memory used: 81% (1650 of 2048 MB)" in red.
        if(percent > 80)
        {
            memoryUsageLabel.setStyle("-fx-text-fill: RED; -fx-font-weight: bold;");
        } else{
            memoryUsageLabel.setStyle("-fx-text-fill: BLACK; -fx-font-weight: bold;");
        }

        memoryUsageLabel.setText(" Memory used: " + percent + "% (" + usedMB + " of " + maxMB +" MB)");
    }

    public SingleCellPlateAnalyzerViewFX getPlateAnalyzerViewFX() {
        return plateAnalyzerViewFX;
    }

    public SingleCellPlateAnalyzerController getPlateAnalyzerController() {
        return plateAnalyzerController;
    }

    private void createNewPlateAnalyzerView(IFCSFacade fcsFacade) {
        // Brings the shared view forward and refreshes it, loads tuples only for files in NORMAL
        // single-cell mode, resets thresholds, then refreshes and shows the view.
        plateAnalyzerViewFX.toFront();

        plateAnalyzerViewFX.refreshView();
        try {
            // A RuntimeException while loading tuples is logged, and the view is still shown.
            if (fcsFacade.getSingleCellMode() == SingleCellMode.NORMAL)
                plateAnalyzerController.loadFromTuples(fcsFacade);
        } catch (RuntimeException e) {
            log.error("Unable to load FCS file tuples into plate analyzer.", e);
        }
        plateAnalyzerController.resetThresholds();

        plateAnalyzerViewFX.refreshView();
        plateAnalyzerViewFX.showDialog();
    }

    public void manualOverridePinchValve(boolean isOpen) {
        // The options are Cancel (0) and OK (1). Any result other than 1, including closing the
        // dialog, leaves the valve unchanged.
        int buttonNum = HelperMethods.getInstance().JFXTwoOptionSelect("Pinch Valve Override", "", MANUAL_PINCH_VALVE_OVERRIDE_MSG_WARNING, "Cancel", "OK");
        if (buttonNum != 1) {
            return;
        }
        HardwareConnectionController hardwareConnectionController = NanoGUI.returnGUI().getHardwareConnectionController();
        // true sends the open-solenoid command for the purge valve, and false sends the close
        // command.
        if (isOpen) {
            hardwareConnectionController.openPurgeValveSolenoid();
        } else {
            hardwareConnectionController.closePurgeValveSolenoid();
        }
    }

    public void setShowHiddenMenuItems(boolean showHiddenMenuItems) {
        // Shows or hides the settings and test menus together, the same pairing that initialize
        // uses.
        settingsMenu.setVisible(showHiddenMenuItems);
        testMenu.setVisible(showHiddenMenuItems);
    }

    public void setShowFlashN1Menu(boolean showFlashN1Menu) {
        flashN1Menu.setVisible(showFlashN1Menu);
    }

    public void setShowUpdateAvailableButton(boolean showUpdateAvailableButton) {
        updateAvailableButton.setVisible(showUpdateAvailableButton);
    }

    public void setIgnoreUpdatesCheckMenuItem(boolean value) {
        // Deferred through HelperMethods.runLater, while the other setters here change their nodes
        // directly.
        HelperMethods.runLater(()-> ignoreUpdatesCheckMenuItem.setSelected(value));
    }

    public void setIsCompensationMenuClickable(boolean isCompensationMenuClickable){
        // The argument is inverted because the node takes a disabled flag: passing false disables
        // the compensation menu.
        compensationMenu.setDisable(!isCompensationMenuClickable);
    }

    public void onToggleAreaOnAxesMenuItemClick(ActionEvent actionEvent) {
        NanoGUI nanoGUI = NanoGUI.returnGUI();
        NanoGallery gallery = nanoGUI.getGalleryUsed();
        // Passes the check item's current state to the gallery to switch area display on the
        // multi-plots.
        gallery.toggleMultiPlotAreas(areasOnAxesCheckMenuItem.isSelected());
    }

    public void onOptimizeCVnMenuItemClick(ActionEvent actionEvent) {
        // TelteMex is created and started once on its own Stage, and later clicks just show it
        // again. If start fails, the exception is rethrown unchecked, but telteMex stays
        // non-null.
        if(telteMex == null){
            telteMex = new TelteMex();
            try {
                telteMex.start(new Stage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // The Gen2 panel is enabled or disabled on every click to match the current configuration.
        if(NanoGUI.returnGUI().getWolfConfig().isGen2Config()){
            AdvancedSettingsController.getInstance().enableGen2Panel();
        }else {
            AdvancedSettingsController.getInstance().disableGen2Panel();
        }

        // With the sorter connected, detection settings are refreshed as if sorting had finished
        // on a connected client.
        if (NanoGUI.returnGUI().getHardwareConnectionController().isSorterConnected()) {
            AdvancedSettingsController.getInstance().updateDetectionSettings(WorkflowStatus.SORTING_FINISHED, TCPClient.Status.CONNECTED, null);
        }
        // The collection-criteria controls are enabled before the window is shown.
        NanoGUI.returnGUI().getCollectionCriteriaPanel_fx_controller().setEnableAll(true, false);
        telteMex.show();
    }

    public void updateLoadTemplateMenuItem() {
        // The template item is disabled only while the status is ANALYZING or SORTING; any other
        // status, SORTING_PAUSED included, enables it and removes the tooltip.
        if (NanoGUIModel.getWolfStatus() == WorkflowStatus.ANALYZING || NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING) {
            loadTemplateMenuItem.setDisable(true);
            Tooltip.install(loadTemplateMenuItem.getContent(), loadTemplateTooltip);
        }
        else{
            loadTemplateMenuItem.setDisable(false);
            Tooltip.uninstall((loadTemplateMenuItem.getContent()), loadTemplateTooltip);
        }
    }
}
