package gui;
import com.weldezo.wolfi.singlecell.daq.DAQDevice;
import com.weldezo.wolfi.singlecell.daq.DAQDeviceFactory;
import com.weldezo.wolfi.singlecell.daq.DAQException;
import com.weldezo.wolfi.singlecell.daq.WolfDaqDeviceG1;
import com.weldezo.wolfi.singlecell.daq.WolfDaqDeviceG2;
import com.weldezo.wolfi.singlecell.singlecell.PlatingController;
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
import com.sun.javafx.application.PlatformImpl;
import controller.wolf.ISingleCellN1Controller;
import data.structure.NanoGUIModel;
import data.structure.SingleCellSettings;

import dialogs.Dialogs;
import enums.SingleCellMode;
import gui.timeline.ITimeline;
import gui_controller.SingleCellProgressGridController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.prefs.Preferences;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import model.N1DeviceSpecification;
import model.WolfConfiguration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.IFCSFacade;
import model.data.ParameterType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import rfid.UdiLabel;

import tcp.IConnectionStatus;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {

    static final Logger log = LogManager.getLogger();

    NanoGUIModel nanoGUIModel;
    public HardwareConnectionController hardwareConnectionController = null;

    public final static WolfConfiguration mWolfConfig =
                                    new WolfConfiguration();

    /**
     * Read from plating listener callbacks when each plate starts. It is volatile so those reads
     * see the latest value.
     */
    private static volatile IFCSFacade currentFCS;
    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();

    private Button mStopBtnFX;

    private ISingleCellN1Controller mSingleCellPrinterController;
    PlatingController platingController;
    SingleCellProgressGridController mSingleCellProgressGridController;

    /**
     * Set by plating errors and by cancelling the new-sample wait.
     */
    private boolean mSorterAborted;


    private UdiLabel latestCartridgeReaderData = null;

    private Timer newSampleTimer;


    /**
     * The per-user preference node holds the last CSV folder under the key
     * "singleCellCSVLocation".
     */
    private static final Preferences singleCellCsvPreferences = Preferences.userNodeForPackage(NanoGUI.class);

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
            SingleCellListener singleCellListener = new SingleCellListener() {
                @Override
                public void onPlatingStarted() {
                    log.info("Single Cell Plating Started From NanoGUI Plating Started" + platingParameters.getPlate().getSizeZ());
                }

                @Override
                public void onSlugBegin(Slug slug) {
                    log.debug("Single Cell Slug Started: " + slug.getWell().id());
                    // The plate validity is checked at both slug start and slug end, so an invalid
                    // plate stops plating before and after each well.
                    if (platingController.isPlateInvalid()) {
                        platingController.handleStop();
                    }
                }

                @Override
                public void onSlugEnd(Slug slug, RunData runData) {
                    // A null runData means the slug is discarded. Nothing is saved, and the
                    // collection mode is switched to Discarding.
                    if(runData != null){
                        PlatformImpl.runAndWait(() -> {
                            Map<ParameterType, Integer> mapForGrid = createWellDataMap(slug, sortingFCS.getLaserCombo());
                            mSingleCellProgressGridController.updateRowWithSlugData(slug.getWell(), mapForGrid);
                        });

                        log.debug("Single Cell Slug Ended: " + slug.getWell().id());

                        if (wolfCollectMode == WolfCollectionMode.Saving) {
                            // Slug is saving ended
                            log.debug(String.format("Slug with well id %s ready to be saved", slug.getWell().id()));

                            // Slug CSVs go into a folder named after the run data file's stem,
                            // inside the folder already made at plate start. Choosing /d/run1.csv
                            // gives mRunDataFile /d/run1/run1.csv and slug files
                            // /d/run1/run1/run1_<gtin>_r2_c5.csv. split("\\.")[0] keeps only the
                            // text before the first dot.
                            File parentDir = new File(mRunDataFile.getParent()
                                                        + File.separator +mRunDataFile.getName().split("\\.")[0]);
                            if(!parentDir.exists()) {
                                parentDir.mkdirs();
                            }
                            String baseFilename = String.format("%s_%s_r%d_c%d", mRunDataFile.getName().split("\\.")[0], runData.getUdiGtin(), slug.getWell().row(), slug.getWell().col());
                            generateCSVFile(new File(parentDir.getAbsolutePath() + File.separator + baseFilename + ".csv"));

                        } else {
                            // Slug is discarded on collection end
                            log.debug(String.format("Slug with well id %s discarded", slug.getWell().id()));
                        }
                    }else{
                        log.debug("Slug to be discarded: " + slug.getWell().id());
                        setWolfCollectionMode(WolfCollectionMode.Discarding);
                    }
                    if (platingController.isPlateInvalid()) {
                        platingController.handleStop();
                    }
                }

                @Override
                public void onPlateStart(Plate plate) {
                    log.info("Single Cell Plate Started: " + plate.getPlateMetaData().getPlateId());
                    sortingFCS.setCollectionStatus(CollectionStatus.COLLECTING);

                    CartridgeTrackingInformationModel cartModel = nanoGUIModel.getCartridgeTrackingInformationModel();
                    String collectionModeStr = wolfCollectMode == WolfCollectionMode.Discarding ? "Discard" : "Save";
                    RunDataBuilder runDataBuilder = new RunDataBuilder();
                    runDataBuilder.startRunData();
                    RunData runData = runDataBuilder.getCurrentRunData();

                    runData.setCollectionMode(collectionModeStr);
                    runData.setSettingName(NanoGUI.currentFCS.getSettingName());
                    runData.setCartridgeSerial(platingParameters.getCartridgeId());
                    runData.setUdiGtin(cartModel.getUDI());
                    runData.setSamplePressureDuringPlate(NanoGUI.currentFCS.getSamplePressure());
                    runData.setSamplePressureUnit(NanoGUI.currentFCS.getSamplePressureUnit());
                    runData.setInstrumentSoftwareVersion(PlatformConfiguration.getInstance().getVersion());
                    runData.setInstrumentId(PlatformConfiguration.getInstance().getInstrumentId());
                    runData.setUserId(PlatformConfiguration.getInstance().getUserName());
                    runData.setSorterId(NanoGUI.currentFCS.getSingleCellSelection().getSorterId());
                    runData.setRfidSampleVolume(NanoGUI.currentFCS.getSampleVolume());

                    runData.setBufferPreSortVolume(NanoGUI.currentFCS.getSingleCellSelection().getSlugPreVolume());
                    runData.setBufferPostSortVolume(NanoGUI.currentFCS.getSingleCellSelection().getSlugPostVolume());
                    runData.setTransitTimeA(NanoGUI.currentFCS.getSingleCellSelection().getTransitTimeA());
                    runData.setTransitTimeC(NanoGUI.currentFCS.getSingleCellSelection().getTransitTimeC());

                    runData.setPlateId(plate.getPlateMetaData().getPlateId());
                    runData.setPlateNumber(String.valueOf(plate.getPlateMetaData().getPlateNumber()));
                    runData.setBarcode(plate.getPlateMetaData().getBarcode());
                    runData.setPlateType(plate.getPlateMetaData().getPlateType().getDescription());
                    runData.setWellMapping(platingParameters.getWellMapping());
                    runData.setSlugSeparation(String.valueOf(platingParameters.getSlugSeparation()));
                    runData.setFirstAttemptedWell(platingParameters.getWellSelection().getStartWell().id());
                    runData.setLastAttemptedWell(platingParameters.getWellSelection().getEndWell().id());

                    String runDataIdentifier = wolfCollectMode == WolfCollectionMode.Saving ? "Save" : "Discard";
                    // The save dialog opens only in Saving mode. If it is cancelled, mRunDataFile
                    // stays as it was, which is null after the previous plate's finally block.
                    File[] selectedFile = runDataIdentifier.toLowerCase().contains("save") ? saveSingleCellCSVDialog(plate.getBarcode()) : null;

                    if (selectedFile != null && selectedFile[0] != null) {
                        File parentDir = new File(selectedFile[0].getParentFile().getAbsolutePath()
                                                    + File.separator + selectedFile[0].getName().split("\\.")[0]);
                        if(!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        mRunDataFile = new File(parentDir.getAbsolutePath()
                                + File.separator + selectedFile[0].getName());
                    }

                    // The progress bar and grid are set up only after the file choice, so the
                    // dialog appears before the grid is redrawn.
                    PlatformImpl.runAndWait(() -> {
                        mSingleCellProgressGridController.initializeProgressBar(plate);
                        createPlateGrid(null, plate);
                    });
                }

                @Override
                public void onError(Exception e) {
                    log.error("Single Cell Error", e);
                    showErrorDialog(e.getMessage(), "Single Cell Error");
                    if (mSingleCellPrinterController.isConnected()) {
                        mSingleCellPrinterController.stopMicScope();
                    }
                    mSorterAborted = true;
                    sortingFCS.setCollectionStatus(CollectionStatus.COLLECTION_ENDED);
                    platingController.handleStop();
                }

                @Override
                public void onWait(String line) {
                    PlatformImpl.runAndWait(() -> HelperMethods.showModelessInformationDialog(line,
                            "Waiting"));
                }

                @Override
                public void onPlateComplete(Plate plate, RunData runData) {
                    log.info("Single Cell Plate Completed: " + plate.getPlateMetaData().getPlateId());
                    sortingFCS.setCollectionStatus(CollectionStatus.WASHING);
                    // With the printer still connected, only the microscope is stopped. Otherwise
                    // the DAQ devices are closed, and a failure there is only logged.
                    if (mSingleCellPrinterController.isConnected()) {
                        mSingleCellPrinterController.stopMicScope();
                    }  else {
                        try {
                            DAQDeviceFactory.close();
                        } catch (DAQException e) {
                            log.error("Error closing DAQ devices", e);
                        }
                    }

                    PlatformImpl.runAndWait(() -> {
                        HelperMethods.showModelessInformationDialog("Wash and shut down the sample line",
                                "Single Cell Plating Complete");
                    });

                    sortingFCS.setCollectionStatus(CollectionStatus.IDLE);
                    // Plating is disconnected before the valve switch, and the switch is sent to
                    // the hardware and mirrored in the fluidics view together on the FX thread.
                    platingController.disconnect();

                    PlatformImpl.runAndWait(() -> {
                        hardwareConnectionController.switchValveCommand(Valve.SWITCH);
                        FluidicsController.toggleValveSwitch(Valve.SWITCH);
                    });

                    try {
                        String runDataIdentifier = wolfCollectMode == WolfCollectionMode.Saving ? "Save" : "Discard";
                        File parentFolder;
                        // No file was chosen when the plate started, either in Discard mode or
                        // because the dialog was cancelled, so ask now, named by barcode. A
                        // missing barcode throws into the catch below and shows a file error.
                        if (mRunDataFile == null) {
                            if (runData.getBarcode() == null || runData.getBarcode().isEmpty()) {
                                throw new SingleCellException("Run Data The plate does not have a barcode. Try Again.");
                            }
                            parentFolder = saveSingleCellCSVDialog(runData.getBarcode())[0];
                            if(parentFolder == null) {
                                return ;
                            }
                            String parentDirFilePath = parentFolder.getParentFile().getAbsolutePath();
                            String fileName = parentFolder.getName().split("\\.")[0];
                            parentFolder = new File(parentDirFilePath + File.separator + fileName);
                            // Create the directory if it doesn't exist
                            if (!parentFolder.exists()){
                                parentFolder.mkdirs();
                            }
                        } else {
                            parentFolder = new File(mRunDataFile.getParentFile().getAbsolutePath()
                                                    + File.separator + mRunDataFile.getName().split("\\.")[0]);
                        }
                        // Uses the folder name for a file chosen just now, and the run data file's
                        // stem otherwise. Both come from the same base name.
                        String baseFileName = mRunDataFile == null
                                                ? parentFolder.getName() : mRunDataFile.getName().split("\\.")[0];

                        if (runDataIdentifier.toLowerCase().contains("save") ) {
                            generateRunDataFile(runData, parentFolder, baseFileName);
                            generatePlateDispenseMapFile(parentFolder, baseFileName);
                        }

                    } catch (Exception e) {
                        log.error("Error saving run data and plate map files", e);
                        PlatformImpl.runAndWait(() -> showErrorDialog("Error saving run data and plate map files", "File Error"));
                    } finally {
                        mRunDataFile = null;
                        sortingFCS.setCollectionStatus(CollectionStatus.PLATING_COMPLETE);
                        PlatformImpl.runAndWait(() -> enableCollection());
                    }
                }
            };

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

}
