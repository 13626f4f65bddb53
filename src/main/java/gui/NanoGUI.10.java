package gui;
import controller.wolf.ISingleCellN1Controller;
import data.structure.NanoGUIModel;
import data.structure.SingleCellSettings;
import data.structure.StopWatch;

import enums.AlignmentMode;
import enums.CartridgeMaterialType;
import enums.WorkflowStatus;
import gui.timeline.ITimeline;
import gui_controller.LeftButtonPanel_fx_controller;
import gui_controller.ScanDialog;
import gui_controller.TimedButtonFX;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import model.CartridgeTrackingInformationModel;
import model.TimedRunnable;
import model.WolfConfiguration;
import model.chipAlignment.ChipAlignmentModel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.CartridgeFormatException;
import rfid.UdiLabel;

import tcp.IConnectionStatus;
import tcp.packets.RFIdRequestMessage;
import utilities.GuiWidgets;
import utilities.UtilityMethods;

public class NanoGUI extends BorderPane implements IConnectionStatus,
        IMessageDialog, ITimeline {

    static final Logger log = LogManager.getLogger();

    NanoGUIModel nanoGUIModel;
    public static final WolfConfiguration mWolfConfig = HelperMethods.getWolfConfiguration();

    private final StopWatch mRunTimeTracker = new StopWatch();
    
    private final List<TimedRunnable> flushAction = new ArrayList<>();
    private final List<TimedRunnable> backflushAction = new ArrayList<>();
    
    public HardwareConnectionController hardwareConnectionController = null;

    public Button mNewCartridgeBtnFX;
    public Button mFlushChipBtnFX;

    public SingleCellSettings mSingleCellSettings = new SingleCellSettings();

    private volatile boolean mCanUpdateWebapp = true;

    private TimedButtonFX flushFX;
    private Button mToggleSheathBtnFX;
    private ISingleCellN1Controller mSingleCellPrinterController;
    private AlignmentMode mChipAlignmentMode = AlignmentMode.EPI;
    private UdiLabel latestCartridgeReaderData = null;
    private LeftButtonPanel_fx_controller mLeftButtonPanel_fx_controller;

    private Stage stage;
    
    private boolean mSheathOn = false;

    private volatile int mNumTimesMajorDialogShown = 0;

    /**
     * Shows the flush choices and, once confirmed, starts a timed flush or backflush. Two buttons
     * share the "1-minute" label. The LEFT one starts the backflush and the OTHER one starts the
     * normal flush, so every branch below tests ButtonData, not the label.
     */
    private void createFlushDialog() {
        
        // Create the custom dialog.
        Alert flushOptionsAlert = AlertFactory.getInstance().createAlert(
                        "Flush Options", 
                        null,
                        "Select a flush option:",
                        "images/microWolf.png", "images/microWolf.png",
                        new ButtonType("1-minute", ButtonBar.ButtonData.LEFT),
                        new ButtonType("1-minute", ButtonBar.ButtonData.OTHER),
                        new ButtonType("3-minute", ButtonBar.ButtonData.OTHER),
                        new ButtonType("10-minute", ButtonBar.ButtonData.OTHER),
                        new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)                        
                        );
        
        CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();

        DialogPane pane = flushOptionsAlert.getDialogPane();
        pane.getHeight();
        pane.getWidth();
        pane.setPrefSize(500, 150);
        // These pixel rectangles frame the button groups for the 500x150 size set above. The wide
        // one frames the three OTHER buttons and the narrow one frames the LEFT button. Changing
        // the size or button order means moving both.
        GuiWidgets.drawBorderWithTitle(154, 105, 414, 146, "Normal Flush", pane, 115);
        GuiWidgets.drawBorderWithTitle(4, 105, 93, 146, "Backflush", pane, 70);
        
        Optional<ButtonType> flushResult = flushOptionsAlert.showAndWait();
        // Brings the main window back in front after each modal dialog closes.
        stage.toFront();
        if (flushResult.get().getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE) {
            //if dialog canceled do nothing
            return;
        }
        
        // Needs a cartridge read beforehand, because latestCartridgeReaderData is dereferenced
        // here. The analysis sheath rate is what both flush paths leave the sheath running at.
        float sheathFlowRate = latestCartridgeReaderData.getConfigurationDto().getSheathPump().getAnalysisFlowRate();
        mRunTimeTracker.start();
        
        if (flushResult.get().getButtonData() == ButtonBar.ButtonData.OTHER)
        {
            log.info("User clicked normal flush option");
            
            String text = flushResult.get().getText();
            // Any label other than "3-minute" or "1-minute" falls through to 600 s, which is the
            // 10-minute button.
            int flushSecs = 60 * 10;
            if (text.equals("3-minute"))
                flushSecs = 180;
            else if (text.equals("1-minute"))
                flushSecs = 60;
            float samplePumpSpeedOneMinuteFlush = latestCartridgeReaderData.getSampleOneMinuteFlushFlowRate();
            float sampleNormalFlush = latestCartridgeReaderData.getSampleFlushFlowRate();
            float sheathPumpSpeedOneMinuteFlush = latestCartridgeReaderData.getSheathOneMinuteFlushFlowRate();
            float sheathNormalFlush = latestCartridgeReaderData.getSheathFlushFlowRate();
            // Only the 1-minute flush uses the dedicated one-minute rates; the 3- and 10-minute
            // flushes share the normal flush rates. The int cast truncates, so a rate of 12.7 is
            // sent as 12.
            int tempSheathPumpRate = (int)(text.equals("1-minute") ? sheathPumpSpeedOneMinuteFlush : sheathNormalFlush);
            int tempSamplePumpRate = (int)(text.equals("1-minute") ? samplePumpSpeedOneMinuteFlush : sampleNormalFlush);
            
            Alert primingAlert = AlertFactory.getInstance().createAlert(
                "Flushing System",
                null,
                "Please load priming buffer into sample tube",
                "images/microWolf.png", "images/microWolf.png",
                new ButtonType("OK", ButtonBar.ButtonData.YES),
                new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)
            );
            primingAlert.dialogPaneProperty().get().lookup(".dialog-pane > .content.label").setStyle("-fx-text-fill: #FF0000;");
            Optional<ButtonType> primingResult = primingAlert.showAndWait();
            stage.toFront();
            if (primingResult.get().getButtonData() != ButtonBar.ButtonData.YES)
                //if dialog canceled do nothing
                return;
    
            log.info("Begin Flushing Chip.");

            // The sheath toggle becomes usable once the user confirms the priming step.
            mToggleSheathBtnFX.setDisable(false);

            // The list is reused across flushes, so it is cleared first; otherwise earlier steps
            // would run again.
            flushAction.clear();
            int sheathPumpRate = tempSheathPumpRate;
            int samplePumpRate = tempSamplePumpRate;
            // The first step holds the flush pump rates for flushSecs seconds. The second step,
            // lasting 1 s, stops the sample pump but keeps the sheath at its analysis rate. That
            // is why mSheathOn becomes true and idle-time tracking restarts.
            flushAction.add(new TimedRunnable(() -> {
                log.info("Started Flush");
                mNewCartridgeBtnFX.setDisable(true);
                setNewWolfStatus(WorkflowStatus.FLUSHING);
                hardwareConnectionController.setPumpRates(samplePumpRate,sheathPumpRate);
            }, flushSecs));

            flushAction.add(new TimedRunnable(() -> {
                hardwareConnectionController.setPumpRates(0f,sheathFlowRate);
                mRunTimeTracker.stop();
                mSheathOn = true;
                cartridgeTrackingInformationModel.startIdleTimeWatch();
                setNewWolfStatus(WorkflowStatus.IDLE);
            }, 1));
                    
            // The flush ends with the sheath running, so the toggle is labelled to turn it off.
            mLeftButtonPanel_fx_controller.setmToggleSheathBtnFXText("Sheath OFF");

            flushFX = new TimedButtonFX(this, "Flush / Backflush ", flushAbort, flushAction, false, stage);
            flushFX.addPaneFX("Flush is complete. Please load sample into sample tube. #ff0000", "Flushing System", 1, null, Alert.AlertType.INFORMATION);
            flushFX.setImageButton(mFlushChipBtnFX);
    
            flushFX.start();
    
            // The flush count is recorded when the flush starts, not when it completes.
            if (text.equals("3-minute"))
                cartridgeTrackingInformationModel.add3MinuteFlush();
            else if (text.equals("1-minute"))
                cartridgeTrackingInformationModel.add1MinuteFlush();
            else
                cartridgeTrackingInformationModel.add10MinuteFlush();
            
            flushChip();
            
        }
        //Backflush
        else if (flushResult.get().getButtonData() == ButtonBar.ButtonData.LEFT) {
            log.info("User clicked Backflush option");
            
            backflushAction.clear();
            // The backflush is a single 60 s step. The sample pump runs at the "prime speed
            // sample" setting, which must parse as an integer, and the sheath runs at the analysis
            // rate. No second step is added to stop the sample pump.
            backflushAction.add(new TimedRunnable(() -> {
                mNewCartridgeBtnFX.setDisable(true);
                setNewWolfStatus(WorkflowStatus.FLUSHING);
                hardwareConnectionController.setPumpRates(Integer.parseInt(HelperMethods.getConfigSetting("prime speed sample")),sheathFlowRate);
            }, 60));
            flushFX = new TimedButtonFX(this, "Flush / Backflush ", backflushAbort, backflushAction, false, stage);
            
            // The N1 moves to waste on its own thread so the FX thread is not blocked. The move
            // starts before the warning is answered, so it also happens when the backflush is then
            // cancelled.
            if (mSingleCellSettings.isSingleCellOn() && mSingleCellPrinterController.isConnected()) {
                (new Thread(() -> {
                    mSingleCellPrinterController.moveToWastePosition();
                }, "N1 Waste Movement")).start();
            }
            
            Alert backFlushAlert = AlertFactory.getInstance().createAlert(
                "Backflush Warning",
                null,
                "CAUTION : This will run the sample pump backwards. Fluid will enter sample tube.",
                "images/microWolf.png", "images/microWolf.png"
            );
            backFlushAlert.dialogPaneProperty().get().lookup(".dialog-pane > .content.label").setStyle("-fx-text-fill: #FF0000;");
            Optional<ButtonType> backFlushResult = backFlushAlert.showAndWait();
            stage.toFront();
            // Any answer other than OK, including closing the dialog, leaves the backflush
            // unstarted.
            if (backFlushResult.get() != ButtonType.OK)
                // if dialog canceled do nothing
                return;
    
            log.info("Begin Flushing Chip.");
            flushFX.setImageButton(mFlushChipBtnFX);
            flushFX.start();
            mToggleSheathBtnFX.setDisable(false);
        }
    }
    
    /**
     * On Gen2 hardware this requests the serial and polls for the reply up to 7 times, 300 ms
     * apart, which is about 2.1 s at most. An interrupt stops polling early. On timeout,
     * interruption or non-Gen2 hardware it returns a dummy label marked as an error, so it never
     * returns null.
     */
    private UdiLabel requestRFIdCartridgeInfo() 
            throws CartridgeFormatException {
        final int MAX_MILLISECONDS_PER_TRY    = 300;
        final int MAX_TRIES                   = 7;
        
        UdiLabel newRFIdCartInfo = null;
        
        if (mWolfConfig.isGen2Config()) {
        
            sendRfIdCartrigeRequestMessage();

            // Wait for a response for up to ${MAX_TRIES} tries, each try
            // waiting ${MAX_MILLISECONDS_PER_TRY} milliseconds.
            int i = 0;
            while (i < MAX_TRIES) 
            {
                try {
                    TimeUnit.MILLISECONDS.sleep(MAX_MILLISECONDS_PER_TRY);
                }
                catch (InterruptedException ex) 
                {
                    break;
                }
                
                newRFIdCartInfo = hardwareConnectionController.getResponseRfIdMessage();
                    
                if (newRFIdCartInfo != null)
                {
                    return newRFIdCartInfo;
                }
                
                i += 1;
            }

            // no response on timeout/interrupt - 
            // assume that cartridge is invalid in this case.
        }
                            
        newRFIdCartInfo = UdiLabel.createDummyCartridge();
        newRFIdCartInfo.setError();                                     
        return newRFIdCartInfo;
    }
    
    /**
     * Returns a tracker only for a good read that the user continues with (option 0). Otherwise it
     * returns null. An auto-detected failed read additionally asks for manual serial entry.
     */
    private CartridgeTrackingInformationModel processRFIdCartridgeTrackerInfo(
            UdiLabel newRFIdCartInfo, boolean isAutoDetected) {
        
        if (!newRFIdCartInfo.isError()) {
            String serialNum = newRFIdCartInfo.getCartridgeId();
                String options[] = {"Continue", "Cancel"};
                int selected = 
                        HelperMethods.JFXTwoOptionSelect(
                                "Cartridge detected", 
                                null,
                                "Serial number scanned: " + serialNum + ". Would you like to continue?", 
                                options[0], options[1]);
                if (selected == 0) {
                    return createRFIdCartTrackingInfoModel(newRFIdCartInfo);
                } else {
                    return null;
                }
        } else if (isAutoDetected) {                                                
             
            HelperMethods.getInstance().JFXInformationDialogModal("Please enter the cartridge serial number.", stage);
        }

        return null;
    }
    
    private CartridgeTrackingInformationModel createRFIdCartTrackingInfoModel(UdiLabel newRFIdCartInfo) {
        
        String serialNum = newRFIdCartInfo.getCartridgeId();
        CartridgeTrackingInformationModel cartridgeTracker;
        cartridgeTracker = new CartridgeTrackingInformationModel(serialNum);

        // Ordinal 0 of the flow-direction enum is taken to mean faster, so reordering that enum
        // changes this flag.
        boolean fasterFlowRate = (newRFIdCartInfo.getCartridgeFlowRateSpeedDirection().ordinal() == 0);

        cartridgeTracker.setFasterFlowRate(fasterFlowRate);
        cartridgeTracker.setCartridgeMaterialType(newRFIdCartInfo.getCartridgeMaterialType());
        cartridgeTracker.setFasterFlowRateRate(newRFIdCartInfo.getCartridgeFlowRateAdjustment());

        // A COC cartridge aligns as EPI on Gen2 hardware. Materials not listed here, such as GOLD,
        // leave the previous mChipAlignmentMode in place. Gen2 is read from ChipAlignmentModel
        // here, while the dash-delimited entry path reads mWolfConfig.
        if (newRFIdCartInfo.getCartridgeMaterialType() == CartridgeMaterialType.COC) {
            if (ChipAlignmentModel.getIsGen2()) {
                mChipAlignmentMode = AlignmentMode.EPI;
            } else {
                mChipAlignmentMode = AlignmentMode.COC;
            }
        } else if (newRFIdCartInfo.getCartridgeMaterialType() == CartridgeMaterialType.PDMS) {
            mChipAlignmentMode = AlignmentMode.PDMS;
        } else if (newRFIdCartInfo.getCartridgeMaterialType() == CartridgeMaterialType.BUBBLE) {
            mChipAlignmentMode = AlignmentMode.BUBBLE;
        }
        
        return cartridgeTracker;
    }
    
    /**
     * Prompts until an entry yields a tracker. Formats are tried in this order: a UDI of 16 or
     * more characters, a 9-digit ID, then a dash-delimited ID. Returns null when the dialog is
     * cancelled, the entry is blank, the scan dialog is cancelled or a dash-derived UDI is
     * rejected.
     */
    private CartridgeTrackingInformationModel getManualCartrigeTrackerInfo() {
        
        CartridgeTrackingInformationModel tempCartridgeTracker = new CartridgeTrackingInformationModel("NULL");

        TextInputDialog QRdialog = new TextInputDialog();
        QRdialog.setGraphic(new ImageView(new Image("images/microWolf.png")));

        final Stage stage = (Stage) QRdialog.getDialogPane().getScene().getWindow();
        // Add a custom icon.
        stage.getIcons().add(new Image("images/microWolf.png"));
        QRdialog.setTitle("Scan QR Code");
        QRdialog.setHeaderText("Scan cartridge QR code or type ID.");
        QRdialog.setContentText("Example: 123 456 789");
        
        AlignmentMode mode = AlignmentMode.GOLD;

        // Traditional way to get the response value.
        String qrCode = null;
        boolean isInvalid = true;
        while (isInvalid) {
            // These two fields are reset before every showing of the dialog, including re-prompts.
            mCanUpdateWebapp = false;
            mNumTimesMajorDialogShown = 0;
            Optional<String> result = QRdialog.showAndWait();
            if (result.isPresent()) {
                // Spaces are stripped, so the example "123 456 789" becomes the 9-digit
                // "123456789". An entry of only spaces ends up empty and returns null, the same as
                // cancelling.
                qrCode = result.get().replaceAll(" ", "");
                if (qrCode != null && !qrCode.isEmpty()) {
                    // If the entry does not parse as a UDI, it falls through to the older formats.
                    // If it parses but has no configuration, the user is re-prompted.
                    if (qrCode.length() >= 16) {
                        try {
                            latestCartridgeReaderData = new UdiLabel(qrCode);
                            log.info("UDI String(Manual Entry): {}", qrCode);
                            log.info("Manually typed RFID: {}", latestCartridgeReaderData);
                            if (hasCartridgeConfiguration()) {
                                return createRFIdCartTrackingInfoModel(latestCartridgeReaderData);
                            } else {
                                continue;
                            }
                        } catch (CartridgeFormatException e) {
                            log.info("Manually typed cartridge is not a UDI string, falling back to old formats. Reason: {}", e.getMessage());
                        }
                    }

                    boolean isValidFormat = cartridgeIdFormatCheck(qrCode);
                    if (isValidFormat) {
                        log.info("Manually Entered Cartridge ID: {}", qrCode);
                        // Each material gets a 7-character prefix that brings the 9 digits to a
                        // 16-character UDI. For example, a COC "123456789" becomes
                        // "0400000123456789". All three materials use a faster flow rate with
                        // modifier 22.
                        if (qrCode.length() == 9 && !qrCode.contains("-")) {
                            // a 9 digit ID without - is a bubble, pdms or coc cartridge;
                            // store qrCode value in tempCartridgeTracker and change 
                            // mChipAlignmentMode
                            String prefix;
                            if (UtilityMethods.bubbleCartridgeCheck(qrCode)) {
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(qrCode);
                                tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.BUBBLE);
                                mChipAlignmentMode = AlignmentMode.BUBBLE;
                                tempCartridgeTracker.setFasterFlowRateRate(22);
                                tempCartridgeTracker.setFasterFlowRate(true);
                                prefix = "0600000";
                            } else if (UtilityMethods.isPdmsNineDigitCheck(qrCode)) {
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(qrCode);
                                tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.PDMS);
                                mChipAlignmentMode = AlignmentMode.PDMS;
                                tempCartridgeTracker.setFasterFlowRateRate(22);
                                tempCartridgeTracker.setFasterFlowRate(true);
                                prefix = "0200000";
                            } else {
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(qrCode);
                                tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.COC);
                                if (ChipAlignmentModel.getIsGen2()) {
                                    mChipAlignmentMode = AlignmentMode.EPI;
                                } else {
                                    mChipAlignmentMode = AlignmentMode.COC;
                                }
                                prefix = "0400000";
                                tempCartridgeTracker.setFasterFlowRateRate(22);
                                tempCartridgeTracker.setFasterFlowRate(true);
                            }
                            try {
                                latestCartridgeReaderData = new UdiLabel(prefix + qrCode);
                                latestCartridgeReaderData.setIs9Digit();
                                if (!hasCartridgeConfiguration()) {
                                    continue;
                                }
                                return createRFIdCartTrackingInfoModel(latestCartridgeReaderData);
                            } catch (CartridgeFormatException e) {
                                // A 9-digit ID whose padded UDI is rejected escapes the dialog
                                // loop as an unchecked exception.
                                throw new RuntimeException(e);
                            }
                        } 

                        if (qrCode.contains("-")) {
                            // if qrCode contains - then we can assume that it is a dash delimited format
                            String splitter[] = result.get().split("-");
                            String prefix = "0400000";
                            if (splitter.length >= 2) {
                                //assume 2nd index = tracking number
                               
                                boolean cancel = true;
                                // check if cartridge QR code contains C, if so then alignment mode should be set to COC
                                AtomicBoolean b = new AtomicBoolean(true);
                                // A true result from the scan dialog means cancel, and that
                                // abandons manual entry entirely.
                                ScanDialog scanDialog = new ScanDialog();
                                scanDialog.showDialog();
                                b.set(scanDialog.getResult());
                                cancel = b.get();    
                                if (cancel)
                                    return null;
                                
                                tempCartridgeTracker = new CartridgeTrackingInformationModel(splitter[1]);
                                // The second part picks the material. C is checked before G, so a
                                // part containing both is COC. Anything else is PDMS, which alone
                                // switches to the "0200000" prefix.
                                if (splitter[1].contains("C") || splitter[1].contains("c")) {
                                    tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.COC);
                                    if (mWolfConfig.isGen2Config()) {
                                        mode = AlignmentMode.EPI;
                                    } else {
                                        mode = AlignmentMode.COC;
                                    }
                                    
                                } else if (splitter[1].contains("G") || splitter[1].contains("g")) {
                                    tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.GOLD);
                                    mode = AlignmentMode.GOLD;                                  
                                } else {
                                    tempCartridgeTracker.setCartridgeMaterialType(CartridgeMaterialType.PDMS);
                                    prefix = "0200000";
                                    mode = AlignmentMode.PDMS;
                                } 
                                mChipAlignmentMode = mode;
                            }
                            boolean cartridgeFlowRateFaster = false;
                            int cartridgeFlowRateModifier = 0;
                            // The third part's F or S sets the faster flag; neither letter leaves
                            // it false. Its digits form the modifier, so "F15" gives faster with
                            // 15. A part with no digits, or digits beyond int range, gives
                            // modifier 0 and an error log.
                            if (splitter.length == 3) {
                                // attempt to get absolute flow rate here
                                //assume 3rd index = flow rate modifier
                                if (splitter[2].contains("F") || splitter[2].contains("f")) {
                                    cartridgeFlowRateFaster = true;
                                } else if (splitter[2].contains("S") || splitter[2].contains("s")) {
                                    cartridgeFlowRateFaster = false;
                                }

                                try {
                                    cartridgeFlowRateModifier = Integer.parseInt(splitter[2].replaceAll("\\D", ""));
                                } catch (NumberFormatException ex) {
                                    cartridgeFlowRateModifier = 0;
                                    log.error("error reading cartridge flow rate modifier", ex);
                                }
                                
                                if (tempCartridgeTracker != null) {
                                    tempCartridgeTracker.setFasterFlowRateRate(cartridgeFlowRateModifier);
                                    tempCartridgeTracker.setFasterFlowRate(cartridgeFlowRateFaster);
                                }
                            } else {
                                mChipAlignmentMode = mode;
                            }
                            
                            String suffix;
                            try {
                                // The second part's digits are left-padded with zeros so prefix
                                // plus suffix is 16 characters. For example, "C12345" gives
                                // "0400000" + "000012345". Longer suffixes are not trimmed.
                                suffix = splitter[1].replaceAll("\\D", "");

                                // pad with leading zeros to a 16 character UDI
                                final int prefixAndSuffixLength = prefix.length() + suffix.length();
                                for (int i = prefixAndSuffixLength; i < 16; i++) {
                                    suffix = "0" + suffix;
                                }
                                latestCartridgeReaderData = new UdiLabel(prefix + suffix); 
                                if (!hasCartridgeConfiguration()) {
                                    continue;
                                }
                            } catch (CartridgeFormatException e) {
                                log.error("Error creating UDI label", e);
                                return null;
                            }

                            if (qrCode != null && qrCode.isEmpty()) {
                                HelperMethods.JFXInformationDialog("Cartridge ID required, please re-scan or manually type cartridge ID.");
                                continue;
                            }

                            // The dash path returns the tracker built from the entered parts, not
                            // one derived from the UDI's configuration.
                            isInvalid = false;
                        } else {
                            // No continue is needed; the loop shows the prompt again.
                            HelperMethods.JFXInformationDialog("Invalid QR code, must contain -");
                        }

                    } else {
                        HelperMethods.getInstance().JFXInformationDialogModal("Invalid Cartridge ID #, please re-enter/scan.");
                        continue;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        
        return tempCartridgeTracker;        
    }
    
    /**
     * A null configuration means the UDI has no supported cartridge entry. The user is told, and
     * callers re-prompt.
     */
    private boolean hasCartridgeConfiguration() {
        String originalUdi = latestCartridgeReaderData.getOriginalUdi();
        if (latestCartridgeReaderData.getConfigurationDto() != null) {
            return true;
        } else {
            // null means that a cartridge configuration could not be found
            log.error("Cartridge: {} not supported", originalUdi);
            HelperMethods.getInstance().JFXInformationDialogModal("Unsupported cartridge ID: " + originalUdi + ". Please contact support.");
            return false;
        }
    }
    
    /**
     * The reply is not returned here; it is polled through getResponseRfIdMessage.
     */
    private void sendRfIdCartrigeRequestMessage() {
        
        RFIdRequestMessage requestMsg = 
                    new RFIdRequestMessage(RFIdRequestMessage.RFIdRequestCmd.GET_NANO_SN);
        
        hardwareConnectionController.sendRFIdRequestMessage(requestMsg);
    }
}
