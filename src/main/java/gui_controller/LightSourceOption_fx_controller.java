/*
 * Builds a collapsible "Light Source Options" panel from an FXML layout and wires three toggle
 * buttons: a pogo LED, a fixed 488 nm laser and a second laser whose wavelength comes from the
 * shared configuration. A click flips the button's local flag and forwards it to the hardware
 * connection controller, but only when a sorter is connected or debug mode is on. Other callers
 * push states in through the update and turn-off methods, which keep style classes in step, mostly
 * via Platform.runLater. Registered observers receive pogo or epi LED booleans on each update.
 * Hardware writes are made while holding the hardware controller's monitor.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import data.structure.NanoGUIModel;
import data.structure.SettingsHousing;

import enums.WaveLength;

import gui.HardwareConnectionController;
import gui.NanoGUI;

import java.io.IOException;
import java.util.Objects;
import java.util.Observer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

import model.WolfGeneration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

public class LightSourceOption_fx_controller {

    private static final Logger log =
            LogManager.getLogger(LightSourceOption_fx_controller.class);

    private static final long serialVersionUID = 1L;

    private static final String BUTTON_OFF_STR = "Button_off";
    private static final String BUTTON_ON_STR = "Button_on";
    private static final String BUTTON_405_ON_STR = "Laser405_on";
    private static final String BUTTON_488_ON_STR = "Laser488_on";
    private static final String BUTTON_561_ON_STR = "Laser561_on";
    private static final String BUTTON_637_ON_STR = "Laser637_on";

    /**
     * Created in the constructor and wraps mAP; getRealRoot hands it out and collapsePane toggles
     * its expansion.
     */
    private TitledPane Rootpane;
    
    /**
     * Injected by the FXMLLoader in init(), so it and the buttons are only usable after init() has
     * run.
     */
    @FXML
    private AnchorPane mAP;

    @FXML
    private Button mLaser1EnableButton;

    @FXML
    private Button mLaser2EnableButton;

    @FXML
    private Button pogoLedEnableButton;
    
    /**
     * Local view of laser 1, flipped by the click handler and set again inside
     * updateLaser1Status's runLater block.
     */
    private boolean mLaser1Enabled;

    private boolean mLaser2Enabled;

    /**
     * Starts false in the constructor; turnOffAllLasers sets it true after writing the laser 2
     * label, so it writes that label only on its first Gen2 call.
     */
    private boolean isLaserBtnInitialized;

    private boolean isPogoLedEnabled;
    
    /**
     * Has no button of its own; only updateEpiLedStatus changes it.
     */
    private boolean isEpiLedEnabled;

    /**
     * Static, so each constructed instance overwrites it; updatePogoLedStatus reads it to reach
     * the chip alignment view.
     */
    private static NanoGUI nanoGui;

    private HardwareConnectionController mHardwareController;

   /**
    * Null until the matching setter is called; the update methods skip notification while it is
    * null.
    */
   private Observer mObserver;
   private Observer epiLedObserver;

    /**
     * Controller for the Light Source Options featuring buttons for pogo LED,
     * laser 1 and laser 2.
     * @param nanoGui The main GUI providing the hardware connection controller
     */
    public LightSourceOption_fx_controller(NanoGUI nanoGui) {
        LightSourceOption_fx_controller.nanoGui = nanoGui;
        this.mHardwareController = nanoGui.getHardwareConnectionController();
        // Must come before the lines below, since the FXML load is what assigns mAP and the three
        // buttons.
        init();
        Rootpane = new TitledPane();
        Rootpane.getStylesheets().add("/css/LightSourceOption.css");
        Rootpane.setText("Light Source Options");
        Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
        Rootpane.setContent(mAP);

        /*
            Pogo LED button
         */
        pogoLedEnableButton.getStyleClass().clear();
        // Clearing first leaves exactly one style class on the button; the same clear-then-add
        // pattern is used for every restyle here.
        pogoLedEnableButton.getStyleClass().add(BUTTON_OFF_STR);
        pogoLedEnableButton.setOnAction(
                event -> {
                    UIActivityLogUtil.buttonClicked(event);
                    // Clicks are ignored without a connected sorter unless debug mode is on; the
                    // flag then stays as it was.
                    if (mHardwareController.isSorterConnected() || NanoGUIModel.isDebug()) {
                        this.isPogoLedEnabled = !isPogoLedEnabled;
                        log.info("Pogo LED On: " + isPogoLedEnabled);
                        // The handler only sends the new state to hardware; button style and the
                        // observer change only through updatePogoLedStatus or
                        // updateLEDStatusNoSettingsUpdate.
                        mHardwareController.setPogoLedStatus(isPogoLedEnabled);
                    }
                }
        );

        /*
            Laser 1 button
         */
        mLaser1EnableButton.setText(Integer.toString(WaveLength.FOUR_EIGHT_EIGHT.nanometerValue()) + "nm");
        mLaser1EnableButton.getStyleClass().clear();
        // mLaser1Enabled is still false at construction, so getStyle yields Button_off here.
        mLaser1EnableButton.getStyleClass().add(
                                getStyle(WaveLength.FOUR_EIGHT_EIGHT,
                                mLaser1Enabled));
        mLaser1EnableButton.setOnAction(
                event -> {
                    UIActivityLogUtil.buttonClicked(event);
                    if (mHardwareController.isSorterConnected() || NanoGUIModel.isDebug()) {
                        mLaser1Enabled = !mLaser1Enabled;
                        log.info("Laser 1 Turned On: " + mLaser1Enabled);
                        // updateLaser1Status both drives the hardware and restyles the button.
                        updateLaser1Status(mLaser1Enabled);
                    }
                });

        /*
            Laser 2 button
         */
        isLaserBtnInitialized = false;
        mLaser2EnableButton.getStyleClass().clear();
        WaveLength laser2 = WaveLength.getWaveLengthEnum(NanoGUI.mWolfConfig.getSecondLaser());
        // When the configured value gives WaveLength.INVALID, the button is hidden rather than
        // removed.
        toggleLaser2Visibility(laser2);
        mLaser2EnableButton.getStyleClass().add(getStyle(laser2,
                mLaser2Enabled));
        mLaser2EnableButton.setText(NanoGUI.mWolfConfig.getSecondLaser() + "nm");
        mLaser2EnableButton.setOnAction(
                event -> {
                    UIActivityLogUtil.buttonClicked(event);
                    if (mHardwareController.isSorterConnected() || NanoGUIModel.isDebug()) {
                        mLaser2Enabled = !mLaser2Enabled;
                        log.info("Laser Turned On: " + mLaser2Enabled);
                        updateLaser2Status(mLaser2Enabled);
                    }
                });
    }

    /**
     * Registers the observer notified of pogo LED state changes
     *
     * @param obs The observer, must not be null
     */
    public void setObserverForLightSource(Observer obs) {
        // requireNonNull throws on null; the observer is then sent the current state at once so it
        // starts in sync.
        this.mObserver = Objects.requireNonNull(obs);
        this.mObserver.update(null, isPogoLedEnabled);

    }

    /**
     * Registers the observer notified of epi LED state changes
     *
     * @param obs The observer, must not be null
     */
    public void setObserverForEpiLedSource(Observer obs) {
        this.epiLedObserver = Objects.requireNonNull(obs);
        // Same pattern as the pogo observer, using the epi LED state.
        this.epiLedObserver.update(null, isEpiLedEnabled);

    }

    
    public void turnOffAllLedButtons() {
        // Sends off to the hardware directly; local flags, observers and button styles are left
        // unchanged.
        mHardwareController.setEpiLedStatus(false);
        mHardwareController.setPogoLedStatus(false);
        
    }
    
    /**
     * Updates the state of the epi LED
     * @param isOn Set to true to turn the LED on 
     */
    public void updateEpiLedStatus(boolean isOn) {
        if (epiLedObserver != null) {
            // The observer is told before the field and settings change, so it sees the new value
            // while isEpiLedEnabled still holds the old one.
            this.epiLedObserver.update(null, isOn);
            
        }
        this.isEpiLedEnabled = isOn;
        // Only the settings object is updated here; setNewSettings is not called, unlike the pogo
        // path in updateLedButtonStatus.
        mHardwareController.getSettings().setEpiLedEnabled(isOn);

    }

    
    /**
     * Updates state of the pogo LED
     * @param isOn Set true to turn on LED
     */
    public void updatePogoLedStatus(boolean isOn) {
        if (mObserver != null) {
            mObserver.update(null, isOn);
            
        }
        this.isPogoLedEnabled = isOn;
        // Mirrors the state into the chip alignment view before the button is restyled and
        // settings are written.
        nanoGui.getChipAlignmentGUI().setPogoLedOn(isOn);
        updateLedButtonStatus(pogoLedEnableButton, true, isOn);
    }

    private void updateLedButtonStatus(Button ledEnableButton, boolean isPogoLEDButton, boolean isOn) {

        // Restyling is queued for the FX thread while the settings write below runs on the
        // caller's thread, so the two can finish in either order.
        Platform.runLater(() -> {
            ledEnableButton.getStyleClass().clear();
            if (isOn) {
                ledEnableButton.getStyleClass().add(BUTTON_ON_STR);
            } else {
                ledEnableButton.getStyleClass().add(BUTTON_OFF_STR);
            }
        });
        if (isPogoLEDButton) {
            // Locks the same monitor as the laser methods, so this read-modify-write of the
            // settings does not interleave with theirs.
            synchronized (mHardwareController) {
                mHardwareController.getSettings().setPogoLEDEnabled(isOn);
                mHardwareController.setNewSettings(mHardwareController.getSettings());
            }
        } 
    }

    /**
     * Like updatePogoLedStatus but without touching settings, hardware or the chip alignment view;
     * only the observer, the flag and the button style change.
     */
    public void updateLEDStatusNoSettingsUpdate(boolean on) {
        if (mObserver != null) {
                mObserver.update(null, on);
        }
       isPogoLedEnabled = on;

        Platform.runLater(() -> {
            pogoLedEnableButton.getStyleClass().clear();
            if (on) {
                pogoLedEnableButton.getStyleClass().add(BUTTON_ON_STR);
            } else {
                pogoLedEnableButton.getStyleClass().add(BUTTON_OFF_STR);
            }
        });
    }

    public void updateLaser1Status(boolean on) {
            synchronized (mHardwareController) {
                // Gen1 drives laser 1 through the laser-power flag in the settings, while Gen2
                // addresses the 488 nm laser by wavelength.
                if (!NanoGUI.mWolfConfig.isGen2Config()) {
                    SettingsHousing settingsHousing = mHardwareController.getSettings();
                    settingsHousing.setLaserPowerEnabled(on);
                    mHardwareController.setNewSettings(settingsHousing);

                } else {
                 // activate
                    mHardwareController.setLaserStatus(WaveLength.FOUR_EIGHT_EIGHT, on);
                }
            }

        log.info("Laser 1 Operation Enabled?:  " + on);
        Platform.runLater(() -> {
            // The flag is assigned inside runLater, so isLaser1Enabled shows the new value only
            // once the FX thread has run this block.
            mLaser1Enabled = on;
            mLaser1EnableButton.getStyleClass().clear();
            mLaser1EnableButton.getStyleClass().add(getStyle(WaveLength.FOUR_EIGHT_EIGHT, mLaser1Enabled));
        });
    }

    public void updateLaser2Status(boolean on) {
        WaveLength waveLength = NanoGUI.mWolfConfig.getSecondLaserWaveLength();
        log.info("Laser 2 Operation Enabled?:  " + on);
        // With no valid second laser nothing is sent to hardware and mLaser2Enabled keeps its old
        // value.
        if (waveLength != WaveLength.INVALID) {
            mLaser2Enabled = on;
                synchronized (mHardwareController) {
                    mHardwareController.setLaserStatus(waveLength, on);
                }
            Platform.runLater(() -> {
                mLaser2EnableButton.getStyleClass().clear();
                mLaser2EnableButton.getStyleClass().add(getStyle(waveLength, mLaser2Enabled));
            });


        } else {
            // This runs on the caller's thread; setEnabled later clears it again.
            mLaser2EnableButton.setDisable(true);
        }
    }

    
    /**
     * Allows the user to select the laser2 wavelength
     * @param waveLength The wavelength in nm
     */
    public void selectLaser2(int waveLength) {
        
        // Records the wavelength as a Gen2 laser configuration, which later calls to
        // getSecondLaserWaveLength use.
        NanoGUI.mWolfConfig.setLaserConfig(WolfGeneration.Gen2, waveLength);
        this.mLaser2EnableButton.getStyleClass().clear();
        WaveLength laser2 = WaveLength.getWaveLengthEnum(waveLength);
        // Style and visibility change on the caller's thread; only the label below is moved to the
        // FX thread when needed.
        this.mLaser2EnableButton.getStyleClass().add(getStyle(laser2, this.mLaser2Enabled));
        toggleLaser2Visibility(laser2);
        if (Platform.isFxApplicationThread()) {
            this.mLaser2EnableButton.setText(Integer.toString(waveLength) + "nm");
        } else {
            Platform.runLater(() -> this.mLaser2EnableButton.setText(Integer.toString(waveLength) + "nm"));
        }

    }

    public void updateLasersStatus(boolean on) {
        boolean isGen2 = NanoGUI.mWolfConfig.isGen2Config();
        if (on) {
            // Turning lasers on first forces the pogo LED off; turning them off leaves the LED
            // alone.
            updatePogoLedStatus(false);
        }
        updateLaser1Status(on);
        if (isGen2) {
            // Laser 2 is only driven in a Gen2 configuration.
            updateLaser2Status(on);
        }
    }

    public void turnOffAllLasers() {
        boolean isGen2 = NanoGUI.mWolfConfig.isGen2Config();
        // On Gen2 this already sends 488 off, so the block below sends it a second time.
        updateLaser1Status(false);
        if (isGen2) {
            int laser2 = NanoGUI.mWolfConfig.getSecondLaser();
            WaveLength laser2WaveLength = NanoGUI.mWolfConfig.getSecondLaserWaveLength();
            this.mLaser2Enabled = false;
            this.mLaser2EnableButton.getStyleClass().clear();
            // The flag is cleared first, so the style shows the laser as off.
            this.mLaser2EnableButton.getStyleClass().add(getStyle(laser2WaveLength, this.mLaser2Enabled));
            toggleLaser2Visibility(laser2WaveLength);
            // Example: the first Gen2 call writes the label, for example "637nm" when the
            // configured value is 637, and sets the flag, so later calls skip this block.
            if (!isLaserBtnInitialized) {
                if (Platform.isFxApplicationThread()) {
                    this.mLaser2EnableButton.setText(Integer.toString(laser2) + "nm");
                } else {
                    Platform.runLater(() -> this.mLaser2EnableButton.setText(Integer.toString(laser2) + "nm"));
                }
                isLaserBtnInitialized = true;
            }
            synchronized (mHardwareController) {
                mHardwareController.setLaserStatus(WaveLength.FOUR_EIGHT_EIGHT, false);
                // An INVALID second laser has no hardware channel, so only 488 is switched off.
                if (laser2WaveLength != WaveLength.INVALID) {
                    mHardwareController.setLaserStatus(laser2WaveLength, false);
                }
            }
        }
    }

    public boolean isPogoLedEnabled() {
        return isPogoLedEnabled;
    }

    
    /**
     * Reports the status of the epi LED
     * @return True if the epi LED is ON.
     */
    public boolean isEpiLedEnabled() {
        return isEpiLedEnabled;
    }

    public void setDisabled() {
        // Disables all three buttons together; setEnabled re-enables all three, including a laser
        // 2 button that updateLaser2Status disabled.
        mLaser1EnableButton.setDisable(true);
        mLaser2EnableButton.setDisable(true);
        pogoLedEnableButton.setDisable(true);
    }


    public void setDisablePogoLED(boolean isDisabled) {
        pogoLedEnableButton.setDisable(isDisabled);

    }

    public void setEnabled() {
        mLaser1EnableButton.setDisable(false);
        mLaser2EnableButton.setDisable(false);
        pogoLedEnableButton.setDisable(false);
    }

    /**
     * Collapses the LED panel or expands it
     * @param isCollapsed True means collapse the panel
     */
    public void collapsePane(boolean isCollapsed) {
        // Expanded is the inverse of the argument, so true collapses the panel.
        this.Rootpane.setExpanded(!isCollapsed);
    }

    public TitledPane getRealRoot() {
        return Rootpane;
    }

    private void toggleLaser2Visibility(WaveLength waveLen) {
        if (waveLen == WaveLength.INVALID) {
            mLaser2EnableButton.setVisible(false);
        } else {
            mLaser2EnableButton.setVisible(true);
        }
    }

    /**
     * Off always maps to Button_off; on maps to a wavelength-specific class, for example
     * FIVE_SIX_ONE with on gives Laser561_on.
     */
    private String getStyle(WaveLength wv, boolean on) {
        if (!on) {
            return BUTTON_OFF_STR;
        }

        switch (wv) {
            case FOUR_ZERO_FIVE:
                return BUTTON_405_ON_STR;
            case FOUR_EIGHT_EIGHT:
                return BUTTON_488_ON_STR;
            case FIVE_SIX_ONE:
                return BUTTON_561_ON_STR;
            case SIX_THREE_SEVEN:
                return BUTTON_637_ON_STR;
        }

        // on is always true at this point, so wavelengths outside the switch, such as INVALID, get
        // the generic Button_on.
        if (on) {
            return BUTTON_ON_STR;
        } else {
            return BUTTON_OFF_STR;
        }
    }

    private void init() {

        // The layout is read from the classpath; passing this as controller makes the loader fill
        // the @FXML fields.
        FXMLLoader loader = 
           new FXMLLoader(this.getClass().getClassLoader()
           .getResource("fxml/LightSourceOption.fxml"));

        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            // The IOException is logged, not rethrown, so the constructor carries on even if the
            // load failed.
            log.error("Error loading Light Source Option fxml",ex);
        } 
    
    }

    /**
     * Reflects the local flag only, not a state read back from the hardware.
     */
    public boolean isLaser1Enabled() {
        return this.mLaser1Enabled;
    }

    public boolean isLaser2Enabled() {
        return this.mLaser2Enabled;
    }

}
