package gui;
import com.sun.javafx.application.PlatformImpl;
import controller.wolf.ApplicationLaserCombo;
import controller.wolf.HardwareInterfaceFactory;
import data.structure.CustomerModuleSettings;
import data.structure.GUIDataHousing;
import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;
import data.structure.RunDataHousing;
import data.structure.SettingsHousing;
import data.structure.SingleCellSettings;
import data.structure.VersionHousing;
import data.structure.WatchDogThread;
import dialogs.RfIdCartridgeSetup;
import enums.LightColor;
import enums.SingleCellMode;
import enums.WaveLength;
import enums.WorkflowStatus;

import gui.timeline.CartridgeTimeline;
import gui.timeline.FluidicsTimeline;
import gui.timeline.ITimeline;
import gui.timeline.LaserPausedTimeline;
import gui.timeline.WolfStatusUpdaterTimeline;

import gui_controller.AdvancedSettingsController;
import gui_controller.ApplicationMenuBarController;
import gui_controller.CalibrationCrashRecoverData;
import gui_controller.CollectionCriteriaPanel_fx_controller;
import gui_controller.CompensationOptions_fx_controller;
import gui_controller.ConnectionIndicator_fx_controller;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.LightSourceOption_fx_controller;
import gui_controller.NanoFileFolderSelectorController;
import gui_controller.SortingControlsController;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import javafx.animation.Animation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import model.ErrorMessage;
import model.LaserBurnInCartridgeInfo;
import model.N1MotorSettingsStorageFX;
import model.WolfConfiguration;
import model.WolfGeneration;
import model.data.IFCSFacade;
import model.data.NanoGate;
import org.apache.logging.log4j.Logger;
import rfid.UdiLabel;

import system.SystemStatistics;

import tcp.IConnectionStatus;
import tcp.TCPClient;
import tcp.WolfUDPClient;
import utilities.UtilityMethods;
import view.chipAlignment.ChipAlignmentGUI;

import web.CheckS3XMLFiles;
import web.WolfIVersionUpdater;
import web.WolfTracer;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {
      
    
    static final Logger log;
    
    private WatchDogThread watchDogThread = null;    
    
    NanoGUIModel nanoGUIModel;
    public static final WolfConfiguration mWolfConfig;
    public static String wolfVersionName;        
    public static boolean mExtraSpecial2LaserMode;
    private static ChipAlignmentGUI mChipAlignmentGUI; 
   
    /**
     * This is static and volatile because the collecting file is set and read from different
     * threads.
     */
    static volatile IFCSFacade collectingFCS;
    private static NanoGUI mReference;

    //TIMELINES
    final LaserPausedTimeline mLaserPausedTimeline = new LaserPausedTimeline(this);
    final CartridgeTimeline mCartridgeTimeline = new CartridgeTimeline(this);
    final FluidicsTimeline mFluidicsTimeline = new FluidicsTimeline(this);
    final WolfStatusUpdaterTimeline mWolfStatusUpdaterTimeline = new WolfStatusUpdaterTimeline(this);
    //TIMELINES
    
    private final Rectangle2D dim;                            
    
    private final SplitPane mMiddlePanel;
    
    private final RfIdCartridgeSetup rfIdCartridgeSetup;
    
    //left side of gui
    private final VBox mLeftComponentsBox;
    
    private final VBox LeftPanelBox;  //left side
    private final VBox RightPanelBox; //right side
    private final NanoFileFolderSelectorController filePaneFX;
    private final CompensationOptions_fx_controller mCompensationOptions_fx_controller;
    private final WolfIVersionUpdater wVU;
    private final LaserBurnInCartridgeInfo laser2CartridgeInfo = new LaserBurnInCartridgeInfo();
    private final ScheduledThreadPoolExecutor laserBurnInExecutor = LaserBurnInMonitor.buildScheduledThreadPoolExecutor();
    private final LaserBurnInMonitor laserBurnInMonitor;
    private final ArrayList<ErrorMessage> mReceiveErrorsList = new ArrayList<>();
    private final CrashRecoveryFileManager crashRecoveryFileManager;
    private final ApplicationLaserCombo appLaserCombo;
    
    public HardwareConnectionController hardwareConnectionController = null;
    
    public NanoGallery gallery;
    public NanoIntroScreenFX mIntroScreenFX;
    
    public Button mAlignChipBtnFX;
    public Button mFlushChipBtnFX;    
    public Button mAnalyzeButtonFX;
    public Button mSortButtonFX;
    public  SingleCellSettings mSingleCellSettings  = new SingleCellSettings();
    LightSourceOption_fx_controller mLightSourceOption_fx_controller;
    ConnectionIndicator_fx_controller mConnectionIndicator_fx_controller;
    private volatile ArrayList<NanoGate> gates = new ArrayList<>();
    private Button mStopBtnFX;
    private UdiLabel latestCartridgeReaderData = null;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;
    private Stage stage;
    private SortingControlsController mSortingControlsController;
    private CollectionCriteriaPanel_fx_controller mCollectionCriteriaPanel_fx_controller;
    
    
    //crash recovery attributes;
    private CalibrationCrashRecoverData calibrationSuccessCrashRecoveryData;
    
    private VersionHousing versionHousing;

      
    public NanoGUI(boolean debug, boolean extraData, boolean flashMode, boolean extraSpecial2LaserMode, Stage stage) {        
        // This is set first, so returnGUI gives this instance to anything run from later in the
        // constructor.
        mReference = this;
        NanoGUIModel.setDebug(debug);
        // Until a real cartridge read arrives, the latest cartridge data is a placeholder marked
        // as an error.
        this.latestCartridgeReaderData = UdiLabel.createDummyCartridge();
        this.latestCartridgeReaderData.setError();

        N1MotorSettingsStorageFX.getInstance();
                
        nanoGUIModel = new NanoGUIModel();  
        if (extraData) {
            NanoGUIModel.setInternalVersion(true);
        }
        nanoGUIModel.setCustomerModuleSettings(new CustomerModuleSettings(NanoGUIModel.isInternalVersion()));
        NanoGUIModel.setFlashModeEnabled(flashMode);
        
        mExtraSpecial2LaserMode = extraSpecial2LaserMode;
        this.stage = stage;        
        
        dim = Screen.getPrimary().getBounds();
         
        LeftPanelBox = new VBox();
        LeftPanelBox.setPrefWidth(310);
        RightPanelBox = new VBox();
        RightPanelBox.setPrefWidth(310);
        RightPanelBox.setAlignment(Pos.TOP_CENTER);
        
        mLeftComponentsBox = new VBox();
        LeftPanelBox.getChildren().add(mLeftComponentsBox);
             
        
        // Only the fluidics timeline starts here. The cartridge timeline starts near the end of
        // the constructor, and the other two are only set to repeat.
        mWolfStatusUpdaterTimeline.setCycleCount(Animation.INDEFINITE);
        mCartridgeTimeline.setCycleCount(Animation.INDEFINITE);
        mFluidicsTimeline.setCycleCount(Animation.INDEFINITE);
        mFluidicsTimeline.playFromStart();
        
        mLaserPausedTimeline.setCycleCount(Animation.INDEFINITE);      
        
        mCompensationOptions_fx_controller =  new CompensationOptions_fx_controller();
        
        // The hardware configuration is requested before ApplicationLaserCombo is built from
        // mWolfConfig.
        WolfUDPClient.getInstance().getWolfConfigurationFromHardware();
        appLaserCombo = new ApplicationLaserCombo(mWolfConfig);
        AdvancedSettingsController.setInstance(new AdvancedSettingsController(this,appLaserCombo));
        
        //update the temp nano file to default
        try {
            FileOutputStream out = null;
            out = new FileOutputStream("files/temp.nano");
            // This always writes the default line. The serial number is appended only when the
            // reported last known IP string equals the serial number.
            out.write("5, 5, -0.1, 1999.8, 1999.7, 1999.6, 0.5\r\n".getBytes());
            String wolfOutput = WolfUDPClient.getInstance().getWolfConfigurationFromHardware().getLastKnownIP();
            if(wolfOutput != null) {
                if(wolfOutput.equals(mWolfConfig.getSerialNumber())) {
                    out.write(mWolfConfig.getSerialNumber().getBytes());
                }
            }
            out.close();
        }
        catch (IOException e){
            log.error("error writing to files/temp.nano", e);
        }
        
        logSystemInfo();

        //clean up the version string
        String cleanedVersionNumber = wolfVersionName.replaceAll(".exe","");
        // Only digits and dots are kept. For example "WOLFViewer_3.2.1.exe" gives "3.2.1".
        String numericVersionNumber = cleanedVersionNumber.replaceAll("[^\\d.]", "");
        wVU = new WolfIVersionUpdater(mWolfConfig.getSerialNumber(),numericVersionNumber);
        
        // This controller must exist before the measurement thread, the burn-in monitor and the
        // watchdog, which all take it.
        hardwareConnectionController = new HardwareConnectionController(this,new RunDataHousing(), new SettingsHousing(), new HardwareInterfaceFactory());
        new MeasurementsDistributeThread(hardwareConnectionController).start();
        
        laserBurnInMonitor = new LaserBurnInMonitor(laserBurnInExecutor,laser2CartridgeInfo,mSingleCellSettings, hardwareConnectionController);
        
        laser2CartridgeInfo.setLaser(WaveLength.getWaveLengthEnum(mWolfConfig.getSecondLaser()));
        hardwareConnectionController.setLaserBurnInCartridgeInfo(laser2CartridgeInfo);
        
        //WATCH DOG
        if (NanoGUIModel.isInternalVersion()) {
            watchDogThread = new WatchDogThread(hardwareConnectionController);
            watchDogThread.start();
        }
        
        filePaneFX = new NanoFileFolderSelectorController(this, appLaserCombo);
                
        //controller panels
        setupControlPanels(appLaserCombo);
        
        //welcome/landing view
        setupIntroScreen();
        
        //connect input listeners to the corresponding buttons
        setupListeners();
         
        gallery = new NanoGallery("" + wolfVersionName, this, appLaserCombo);


        LeftPanelBox.getChildren().add(filePaneFX.getRealRoot());

        // The gallery width leaves room for the two 310-wide side panels. On a 1920x1080 screen
        // the gallery is 1295x990 and the flow pane is 880 high.
        gallery.setPrefSize(dim.getWidth() - 625, dim.getHeight() - 90);
        gallery.getmGalleryFlowPane().setPrefHeight(dim.getHeight() - 200);
        ScrollPane galleryBars = new ScrollPane(gallery);

        mMiddlePanel = new SplitPane();
        mMiddlePanel.setOrientation(Orientation.VERTICAL);

        mMiddlePanel.getItems().add(galleryBars);

        ScrollPane leftScrollPane = new ScrollPane();
        leftScrollPane.setContent(LeftPanelBox);
        leftScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        ScrollPane rightScrollPane = new ScrollPane();
        rightScrollPane.setContent(RightPanelBox);
        rightScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        
        setPrefSize(dim.getWidth(), dim.getHeight() - 30);
        
        setTop(HelperMethods.loadFXML("applicationMenuBar"));
        setCenter(mMiddlePanel);
        setLeft(leftScrollPane);
        setRight(rightScrollPane);
        
        //update settings with saved settings
        PlatformImpl.runAndWait(this::loadSortCalibrationSettings);

        //discover the sorter
        if (mWolfConfig.getLastKnownIP()!=null && !"127.0.0.1".equals(mWolfConfig.getLastKnownIP())) {

            hardwareConnectionController.connectToSorter(mWolfConfig.getLastKnownIP());
            hardwareConnectionController.connectToPumps();
            hardwareConnectionController.connectToLaser();
            mIntroScreenFX.finishedProcessing();
        }    
        
        
        // This retries once when a last known IP exists but the sorter is still not connected,
        // which covers the loopback address and a failed first attempt. finishedProcessing may
        // then run twice.
        if(mWolfConfig.getLastKnownIP() != null && !hardwareConnectionController.isSorterConnected()) {
            hardwareConnectionController.connectToSorter(mWolfConfig.getLastKnownIP());
            hardwareConnectionController.connectToPumps();            
            hardwareConnectionController.connectToLaser();
            mIntroScreenFX.finishedProcessing();
        }
        else if(!hardwareConnectionController.isSorterConnected()) {
            this.showMessageDialog("Software is not connected, please click on \"Connect\" in the Connection Status panel to reconnect.");   
            this.setSorterConnectionStatus(TCPClient.Status.DISCONNECTED);
            mIntroScreenFX.finishedProcessing();
        }  

        initializeCalibrationSortingDelayA_C();
        
        // Example: "WOLFViewer3.2.1.exe" gives the title "WeldeZo WOLFViewer 3.2.1
        // FW:<version> ©<current year>". The FW part appears only when connected, showing " N/A"
        // if no version was returned.
        String version = wolfVersionName.replace("WOLFViewer", "");
        version = version.replace(".exe", "");
        String wvTitle = "WeldeZo WOLFViewer " + version;
        if (this.hardwareConnectionController.isSorterConnected()) {
            versionHousing = hardwareConnectionController.getRecentFirmwareVersion();
            wvTitle = wvTitle + " FW:" + ((versionHousing != null)?  versionHousing.getVersionString() : " N/A");
        }
        wvTitle = wvTitle + " " + "©" + Year.now().getValue();
        stage.setTitle(wvTitle);

        // In debug mode the update check is skipped. Otherwise it runs after 5 s on its own
        // thread, so startup is not held up.
        if(!debug) {
            new Thread(() -> {
                try {
                    Thread.sleep(5000);

                    if (isInternetAccess()) {
                        wVU.newWolfVersionDownloadProcess();
                    }
                } catch (InterruptedException e) {
                    log.error("Timed Out During WolfViewer Download Check: " + e);
                }
            }).start();

        }
        
        setVisible(true);

        setOnDragOver(event -> _lambda$new$5(event));
        setOnDragDropped(event -> _lambda$new$6(event));

        // This syncs with the status stream before resetting hardware counts, so the counts start
        // from the first packet. A failure is only logged.
        Executors.newSingleThreadExecutor().submit(new Thread(() -> {
            try {
                this.hardwareConnectionController.getDataQuerier().syncStatusStream();
                resetHardwareCounts();
            } catch (InterruptedException | IOException e) {
                log.error("Retrieving first data packet failed");
            }
        }));
        
        // The S3 file check runs only when the sorter is connected and internet access is
        // available.
        if (this.hardwareConnectionController.isSorterConnected() && isInternetAccess()) {
            new Thread(() -> {
                CheckS3XMLFiles fileChecker = new CheckS3XMLFiles(mWolfConfig.getSerialNumber());
                fileChecker.execute();
            }).start();
        }

        mCartridgeTimeline.playFromStart();
        
        WolfTracer tracer = WolfTracer.getInstance();
        tracer.start();
        
        // This runs after the connection attempts, so in debug mode with the extra laser mode the
        // Gen2 laser config overrides what was read from the hardware.
        if (NanoGUIModel.isDebug() && mExtraSpecial2LaserMode) {
            mWolfConfig.setLaserConfig(WolfGeneration.Gen2, 0);
        }
        
        rfIdCartridgeSetup = new RfIdCartridgeSetup(this);
        this.crashRecoveryFileManager = CrashRecoveryFileManager.getInstance();
        SystemStatistics systemStatistics = SystemStatistics.getInstance();
        systemStatistics.checkScreenResolutionSetting();
    }
    
    /**
     * Sets the new wolf workflow status.
     * @param status    new wolf workflow status
     */
    public static void setNewWolfStatus(WorkflowStatus status)  {
        NanoGUIModel.setWolfPreviousStatus(NanoGUIModel.getWolfStatus());
        NanoGUIModel.setWolfStatus(status);
        ApplicationMenuBarController.getInstance().updateLoadTemplateMenuItem();

        if(WorkflowStatus.IDLE.equals(status))  {
            switch (NanoGUIModel.getWolfPreviousStatus())   {
                case PRIMING:
                case FLUSHING:
                case CALIBRATING:
                case ANALYZING:
                case SORTING:
                    NanoGUIModel.setJustFinished(true);
                    break;
                default:
                    NanoGUIModel.setJustFinished(false);
                    break;
            }
        }
        else {
            NanoGUIModel.setJustFinished(false);
        }
    }
    
    /**
     * Gets the finished status of the previous workflow if it just finished,
     * otherwise the current wolf status.
     */
    public static WorkflowStatus getWolfFinishStatus()  {
        if(NanoGUIModel.isJustFinished())   {
            NanoGUIModel.setJustFinished(false);
            switch (NanoGUIModel.getWolfPreviousStatus())   {
                case PRIMING:
                    return WorkflowStatus.PRIMING_FINISHED;
                case FLUSHING:
                    return WorkflowStatus.FLUSHING_FINISHED;
                case CALIBRATING:
                    return WorkflowStatus.CALIBRATING_FINISHED;
                case ANALYZING:
                    return WorkflowStatus.ANALYZING_FINISHED;
                case SORTING:
                    return WorkflowStatus.SORTING_FINISHED;
                default:
                    return NanoGUIModel.getWolfStatus();
            }
        }
        else {      
            return NanoGUIModel.getWolfStatus();
        }
    }

    public static Iterable<IFCSFacade> getFCSFiles() {
        return NanoGUIGetter.getInstance().getNanoGUI().getFilePaneFX().getFilePane().getListFCS();
    }

    public static IFCSFacade getCollectingFCS() {
        return collectingFCS;
    }

    public static void setCollectingFCS(IFCSFacade fcsFacade) {
        collectingFCS = fcsFacade;
    }

    public static NanoGUI returnGUI() {
        return mReference;
    }
    
    /**
     * This uses the same cleanup as the constructor, so the version passed to the updater matches
     * this value.
     */
    public static String getWolfVersionNumber() {
        //define the version number
        String cleanedVersionNumber = wolfVersionName.replaceAll(".exe","");
        return cleanedVersionNumber.replaceAll("[^\\d.]", "");
    }

    public static ChipAlignmentGUI getChipAlignmentGUI() {
        return mChipAlignmentGUI;
    }

    public static void setChipAlignmentGUI(ChipAlignmentGUI mChipAlignmentGUI) {
        NanoGUI.mChipAlignmentGUI = mChipAlignmentGUI;
    }   

    /**
     * Spaces are removed before matching, so "123 456 789" is checked as "123456789". An all-digit
     * ID must be exactly 9 digits and also pass UtilityMethods.RFIDTagCheck, which is given the
     * untrimmed argument. Any other ID needs a dash: digits, then optional "digits+C/P/G", then
     * optional "digits+F/S". For example "12-3C-4F" passes and "12-3X" fails. Null input throws,
     * and an empty string returns false.
     */
    public static boolean cartridgeIdFormatCheck(String cartridgeId)   {
        String trimmedCartridgeId = cartridgeId.trim();
        trimmedCartridgeId = trimmedCartridgeId.replace(" ", "");
        if(trimmedCartridgeId.matches("\\d+"))   {
            return trimmedCartridgeId.length() == 9 && UtilityMethods.RFIDTagCheck(cartridgeId);
        }
        else if(!trimmedCartridgeId.contains("-")) {
            return false;
        }
        else   {
            String[] splitter = trimmedCartridgeId.split("-");
            // split drops trailing empty strings, so "-" or "---" gives length 0, and "12-" gives
            // just ["12"] and is accepted.
            if (splitter.length > 3 || splitter.length == 0) {
                return false;
            } else if (!splitter[0].matches("\\d+")) {
                return false;
            } else if (splitter.length > 1 && !splitter[1].matches("\\d+[CcPpGg]")) {
                return false;
            } else if (splitter.length == 3) {
                return splitter[2].matches("\\d+[FfSs]");
            }
            return true;
        }
    }

    /**
     * This is created on the first call, and later calls return the same instance.
     */
    public CalibrationCrashRecoverData getCalibrationCrashRecoverData() {
        if(calibrationSuccessCrashRecoveryData == null) {
            calibrationSuccessCrashRecoveryData = new CalibrationCrashRecoverData(mChipAlignmentGUI, this.crashRecoveryFileManager, returnGUI());
        }
        return calibrationSuccessCrashRecoveryData;
    }

    private volatile boolean isUpdating = false;

    public boolean isGUIUpdating() {
        return isUpdating;
    }

    /**
     * Gets the hardware connection controller.
     */
    @Override
    public HardwareConnectionController getHardwareConnectionController(){   
        return this.hardwareConnectionController;
    }
    
    /**
     * Callers get the live list held here, not a copy.
     */
    public ArrayList<NanoGate> getGates() {
        return gates;
    }

    /**
     * The field is volatile, so other threads see the replaced list.
     */
    public void setGates(ArrayList<NanoGate> gates) {
        this.gates = gates;
    }

    /**
     * This must toggle the same controls as enableCollection so the two stay symmetric.
     */
    private void disableCollection() {
        mCollectionCriteriaPanel_fx_controller.setEnableAll(false, mSingleCellSettings.isSingleCellOn());
        mAlignChipBtnFX.setDisable(true);
        mSortButtonFX.setDisable(true);
        mAnalyzeButtonFX.setDisable(true);
        mStopBtnFX.setDisable(true);
        mFlushChipBtnFX.setDisable(true);
    }

    private void enableCollection() {
        mCollectionCriteriaPanel_fx_controller.setEnableAll(true, mSingleCellSettings.isSingleCellOn());
        mAlignChipBtnFX.setDisable(false);
        mSortButtonFX.setDisable(false);
        mAnalyzeButtonFX.setDisable(false);
        mStopBtnFX.setDisable(false);
        mFlushChipBtnFX.setDisable(false);
    }
    
    @Override
    public void updateSelector() {
        if(filePaneFX != null) {
            filePaneFX.getFilePane().updateCurrentSelection();
        }
    }

    @Override
    public void updateTriggerEventCount(IFCSFacade fcsFacade, boolean isInitialize) {
        long aTriggerCount;
        long cTriggerCount;
        if(isInitialize) {
            aTriggerCount = fcsFacade.getNanoFCS().getCollectionStats().getATriggerPreviousCount();
            cTriggerCount = fcsFacade.getNanoFCS().getCollectionStats().getCTriggerPreviousCount();
        }
        else {
            aTriggerCount = fcsFacade.getATriggerLatestCount();
            cTriggerCount = fcsFacade.getCTriggerLatestCount();
        }
        // In NORMAL single-cell mode G1 shows the sum and G2 is left unchanged. For example A=120
        // and C=30 show G1 "150". In all other cases G1=A and G2=C.
        if(mSingleCellSettings.isSingleCellOn() && SingleCellMode.NORMAL.equals(mSingleCellSettings.getSingleCellMode())) {
            mSortingControlsController.setG1ChannelCounter(String.valueOf(aTriggerCount + cTriggerCount));
        }
        else {
            mSortingControlsController.setG1ChannelCounter(String.valueOf(aTriggerCount));
            mSortingControlsController.setG2ChannelCounter(String.valueOf(cTriggerCount));
        }
    }

    @Override
    public void setSorterConnectionStatus(TCPClient.Status status) {
        // The whole body runs on the FX thread, because this may be called from network threads.
        // Statuses other than CONNECTED and DISCONNECTED only refresh detection settings and
        // repaint.
        HelperMethods.runLater(() -> {
            if(status == TCPClient.Status.CONNECTED) {
            //update status of connection button to green
            mConnectionIndicator_fx_controller.setSorterIndicator(LightColor.GREEN);
            mLeftButtonPanel_fx_controller.setTitle("WOLF Sorter");
            
            //get the firmware version
            this.hardwareConnectionController.getFirmwareVersion();
            if (mWolfConfig.isGen2Config()) {
                mLeftButtonPanel_fx_controller.refreshGen2Buttons();
            } else {
                mLeftButtonPanel_fx_controller.refreshGen1Buttons();
            }
            
            // When the sorter reconnects mid-run, this return skips camera, alignment, homing and
            // light source setup. It also skips the detection settings update and the indicator
            // repaint at the end of this lambda.
            if(NanoGUIModel.getWolfStatus() != WorkflowStatus.IDLE) {
                return;
            }
            
            this.hardwareConnectionController.sendCameraSettings((short)1, 0.0, 5.0);
                
            ChipAlignmentGUI.onReconnect();
            this.setupChipAlignment();

            this.homingMotorInitialization();
            
            mLightSourceOption_fx_controller.setEnabled();
            mLightSourceOption_fx_controller.collapsePane(false);
            }
            else if (status == TCPClient.Status.DISCONNECTED) {
            //update status of connection button to red
                        
                cacheFilePointsOnReset();
                log.info("Sorter Disconnected");
                mConnectionIndicator_fx_controller.setSorterIndicator(LightColor.RED);
                mLeftButtonPanel_fx_controller.setTitle("WOLF Sorter (NOT READY)");
                
                mLightSourceOption_fx_controller.setDisabled();
                mLightSourceOption_fx_controller.collapsePane(true); 
            }

            IFCSFacade selectedFCS = this.getFilePaneFX().getFilePane().getSelectedFCS();

            AdvancedSettingsController.getInstance().updateDetectionSettings(NanoGUIModel.getWolfStatus(), status, selectedFCS);

            mConnectionIndicator_fx_controller.repaint();               
        });
    }

    /**
     * This replaces the cached errors with the current ones. An element that is not an
     * ErrorMessage throws ClassCastException.
     */
    public void updateErrors() {

        List list = GUIDataHousing.getErrors();
        mReceiveErrorsList.clear();

        for (Object msg : list) {
            mReceiveErrorsList.add((ErrorMessage)msg);
        }
    }

    /**
     * Clearing also turns the error indicator back to green.
     */
    @Override
    public void clearErrors() {
        mReceiveErrorsList.clear();
        mConnectionIndicator_fx_controller.setErrorIndicator(LightColor.GREEN);
    }
}
