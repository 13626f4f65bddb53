/*
 * Runs a chiller-stirrer device from a JavaFX settings window and a collapsible side pane, and
 * both are bound to this one controller through FXML loaders. Toggles, sliders and the pulse
 * fields turn user actions into command packets, built from Cs1Command format strings and handed
 * to client.send. A dedicated thread runs the client's send/receive loop, and replies come back to
 * update() through the model's observer list, which applies thermistor readings, the device ID and
 * disconnects on the FX thread. Background executors poll both thermistors every 500 ms, repeat
 * stir pulses, and in internal builds append temperatures to a CSV file every 30 seconds. The
 * connect toggle must be switched on first: it opens the client, starts the loop thread, registers
 * the observer and starts polling, and shutdown or closeConnections undo those steps.
 */
package zenvivik;

import static zenvivik.Cs1Command.*;

import com.sun.javafx.application.PlatformImpl;

import data.structure.NanoGUIModel;

import enums.LightColor;

import gui.HelperMethods;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.ToggleSwitch;

/**
 * Observes the model: update() receives either a connection status value or a Cs1CommandPacket
 * whose response buffer holds the device's reply.
 */
public class Cs1Controller implements Observer {

    private final IConnectionClient client;
    private final Cs1Model model;

    /**
     * A single-thread scheduler that is created on connect and replaced after each shutdown. It
     * also carries the temperature-log task, so stopping polling stops log rows too.
     */
    private ScheduledThreadPoolExecutor temperatureThreadPoolExecutor;
    /**
     * Recreated on every pulse start and set back to null when stopped, so null means no pulse
     * schedule is active.
     */
    private ScheduledThreadPoolExecutor pulseThreadPoolExecutor;
    /**
     * Null means no loop thread was started here; startSendReceiveThread only creates a thread
     * while this is null.
     */
    private Thread sendReceiveThread;

    private Stage stage;

    @FXML
    private ToggleSwitch connectButton;
    @FXML
    private ToggleSwitch stirrerOnButton;
    @FXML
    private ToggleSwitch chillerOnButton;

    @FXML
    private Label firmwareLabel;
    @FXML
    private Label serialLabel;

    @FXML
    private Group stirGroup;
    @FXML
    private Slider stirRpmSlider;

    @FXML
    private RadioButton pulseRadioButton;
    @FXML
    private GridPane pulseDurationGridPane;
    @FXML
    private TextField pulseIntervalTextField;
    @FXML
    private TextField pulseDurationTextField;

    @FXML
    private Button stirButton;
    @FXML
    private Label stirrerSetValueLabel;

    @FXML
    private Group chillerGroup;
    @FXML
    private Slider tempSlider;
    @FXML
    private Label sampleTempLabel;
    @FXML
    private Label sheathTempLabel;
    @FXML
    private Label tempSetValueLabel;


    @FXML
    private AnchorPane sideBarAnchorPane;
    @FXML
    private Label sidePaneChillerIndicator;
    @FXML
    private Label sidePaneStirrerIndicator;
    @FXML
    private Button cs1SidePaneButton;

    @FXML
    private Label sidePaneTemperatureLabelSetPoint;
    @FXML
    private Label sidePaneTemperatureLabelSample;
    @FXML
    private Label sidePaneTemperatureLabelSheath;

    @FXML
    private Label sidePaneModeLabel;
    @FXML
    private Label sidePaneSpeedLabel;
    @FXML
    private Label sidePaneIntervalLabel;
    @FXML
    private Label sidePaneDurationLabel;

    /**
     * Open only between startTempLog and stopTempLog, otherwise null. Access is guarded by the
     * controller's monitor, together with tempLogValues.
     */
    private BufferedWriter tempLog;
    /**
     * Holds the latest sample and sheath readings since the last log row. Both reset to "err"
     * after each row, so a row reads "err" for any thermistor that gave no reading below
     * ALARM_TEMP during that 30 second window.
     */
    private String[] tempLogValues = {"err", "err"};

    private final static Logger log = LogManager.getLogger(Cs1Controller.class);
    //Constants
    public static final double ALARM_TEMP = 60;
    /**
     * String.matches must match the whole text, so only one or more ASCII digits pass; signs,
     * spaces, decimals and the empty string fail.
     */
    public static final String NUMBER_FIELD_REGEX = "[0-9]+";
    /**
     * Pulse limits are in seconds and inclusive at both ends. They are checked by
     * isPulseIntervalValid and isPulseDurationValid, and the model is clamped to them by
     * pulseSettingsError.
     */
    public static final long PULSE_INTERVAL_MIN_VALUE = 10;
    public static final long PULSE_INTERVAL_MAX_VALUE = 1000;
    public static final long PULSE_DURATION_MIN_VALUE = 1;
    public static final long PULSE_DURATION_MAX_VALUE = 1000;
    private static final String TEMPERATURE_LABEL = "Set Temperature: ";
    private static final String SAMPLE_LABEL = "Sample: ";
    private static final String SHEATH_LABEL = "Sheath: ";
    private static final String MODE_LABEL_STIR = "Mode: Stir";
    private static final String MODE_LABEL_PULSE = "Mode: Pulse";
    private static final String SPEED_LABEL = "Speed: ";
    private static final String INTERVAL_LABEL = "Interval (sec): ";
    private static final String DURATION_LABEL = "Duration (sec): ";
    /**
     * DELAY is the wait in ms after a valid pulse edit before the pulse schedule restarts;
     * ERR_DELAY is the wait after any pulse keystroke before the range check and its dialog.
     */
    public static final int DELAY = 1500;
    public static final int ERR_DELAY = 2500;

    /**
     * The time the chiller alert was last shown, null until the first one. It limits the alert to
     * once per five minutes.
     */
    private Instant cs1ChillerErrorInstant;
    private boolean errorIsShowing;

    /**
     * A cancelled java.util.Timer cannot schedule again, so the pulse helpers cancel and replace
     * these timers. Each new schedule therefore discards the task that was still pending.
     */
    private Timer pulseChangeTimer = new Timer();
    private Timer pulseErrorTimer = new Timer();

    /**
     * Only stores its collaborators; no UI exists until initialize loads the FXML.
     */
    public Cs1Controller(Cs1Model cs1Model, IConnectionClient udpClient) {
        client = udpClient;
        model = cs1Model;
    }

    @FXML
    public void initialize(Stage stage) {
        setupCs1(stage);
        setupTemperatureSlider();
        setupStirSlider();
        setupPulseFields();
        disableUI();

        stirrerOnButton.setDisable(true);
        chillerOnButton.setDisable(true);
    }

    /**
     * temp is the raw reply text or "Err", not a formatted number.
     */
    private void updateSidePaneTemperatureLabels(Label label, String labelText, String temp) {
        label.setText(labelText + temp + "°");
    }

    /**
     * Called from the FXML and also with a null event from toggleButtonStirrerOnClicked. Selected
     * stops continuous stirring and schedules the range check and the delayed pulse start.
     * Deselected stops pulses and restores either the slider speed or zero, following the stirrer
     * toggle.
     */
    @FXML
    void pulseRadioButtonClicked(ActionEvent event) {
        if (pulseRadioButton.isSelected()) {
            // Stirring stops at once; pulses only begin DELAY ms later, and only if
            // pulseSettingsChanged finds the settings valid.
            setStirRpm(0);
            pulseSettingsError();
            pulseSettingsChanged();
            sidePaneModeLabel.setText(MODE_LABEL_PULSE);
            sidePaneIntervalLabel.setText(INTERVAL_LABEL + model.getPulseInterval());
            sidePaneDurationLabel.setText(DURATION_LABEL + model.getPulseDuration());
        } else {
            // Cancels future pulses and interrupts a pulse in progress. The lines below then send
            // the speed that matches the stirrer toggle.
            stopPulseThread();
            if (stirrerOnButton.isSelected()) {
                setStirRpm((int) stirRpmSlider.getValue());
            } else {
                setStirRpm(0);
            }
            sidePaneModeLabel.setText(MODE_LABEL_STIR);
            sidePaneIntervalLabel.setText(INTERVAL_LABEL);
            sidePaneDurationLabel.setText(DURATION_LABEL);
        }
    }

    /**
     * The chiller group is enabled only while the toggle is on. On switches to closed-loop control
     * at the slider setpoint; off switches to open loop at zero duty.
     */
    @FXML
    void toggleButtonChillerOnClicked() {
        chillerGroup.setDisable(!chillerOnButton.isSelected());
        if (chillerOnButton.isSelected()) {
            startChiller();
            setIconColor(sidePaneChillerIndicator, LightColor.GREEN);
            // Side-pane values come from the model and are shown with one decimal, e.g. 4.25 shows
            // as "4.3°" (HALF_UP rounding).
            sidePaneTemperatureLabelSetPoint.setText(String.format(TEMPERATURE_LABEL + "%.1f°", model.getTemperature()));
            sidePaneTemperatureLabelSample.setText(String.format(SAMPLE_LABEL + "%.1f°", model.getSampleThermistor()));
            sidePaneTemperatureLabelSheath.setText(String.format(SHEATH_LABEL + "%.1f°", model.getSheathThermistor()));
        } else {
            setIconColor(sidePaneChillerIndicator, LightColor.GRAY);
            stopChiller();
        }
    }

    @FXML
    void toggleButtonConnectClicked() {
        if (connectButton.isSelected()) {
            try {
                // The link is opened only once. Toggling while the client is still connected skips
                // reopening and does not restart the loop thread, the observer or polling.
                if (!client.isConnected()) {
                    // the same setting as the sorter discovery, tcp.WolfUDPClient
                    client.connect(new DatagramSocket(), System.getProperty("wolf.broadcast.address", "169.254.255.255"), 5025, model);
                    // Order: the loop thread must run before commands can be exchanged, the
                    // observer must be registered before replies arrive, and the ID query's reply
                    // later fills the firmware and serial labels.
                    startSendReceiveThread();
                    model.addObserver(this);
                    startTemperaturePolling();
                    queryID();
                }

                // startTempLog schedules onto the temperature executor, so it has to follow
                // startTemperaturePolling.
                if (NanoGUIModel.isInternalVersion()) {
                    startTempLog();
                }
            } catch (SocketException ex) {
                log.error("Error trying to connect", ex);
                connectButton.setSelected(false);
                return;
            }
            // Both toggles are reset to off but enabled, so the two handler calls at the end send
            // stop commands and disable both groups.
            stirrerOnButton.setSelected(false);
            chillerOnButton.setSelected(false);
            stirrerOnButton.setDisable(false);
            chillerOnButton.setDisable(false);
        } else {
            // shutdown itself ends by calling both toggle handlers, so on disconnect those
            // handlers run twice.
            shutdown();
        }
        // With both toggles off, these send stir speed 0 and open loop at zero duty, and they grey
        // out both groups.
        toggleButtonStirrerOnClicked();
        toggleButtonChillerOnClicked();
    }

    /**
     * Tears down the device, the threads and the UI state together, for example on the connect
     * toggle or a DISCONNECTED status from update.
     */
    public void shutdown() {
        if (NanoGUIModel.isInternalVersion()) {
            stopTempLog();
        }
        setIconColor(sidePaneStirrerIndicator, LightColor.RED);
        setIconColor(sidePaneChillerIndicator, LightColor.RED);
        stirrerOnButton.setSelected(false);
        chillerOnButton.setSelected(false);
        stirrerOnButton.setDisable(true);
        chillerOnButton.setDisable(true);
        // The stop commands go out before polling, the loop thread and the client are stopped,
        // while the link is still open.
        stopChiller();
        stopStirrer();
        stopTemperaturePolling();
        // Sends an ID query, then waits at most 150 ms for the loop thread before dropping the
        // reference.
        stopSendReceiveThread();
        client.disconnect();
        model.deleteObserver(this);
        // Refresh the controls into their off state now that both toggles are deselected and
        // disabled.
        toggleButtonStirrerOnClicked();
        toggleButtonChillerOnClicked();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Stops polling and the send/receive loop and closes the link, without touching the UI.
     */
    public void closeConnections() {
        // Cancelling drops any pending pulse restart or range check, so neither fires after the
        // link closes. Later edits create fresh timers through the pulse helpers.
        pulseChangeTimer.cancel();
        pulseErrorTimer.cancel();
        stopPulseThread();
        stopTemperaturePolling();
        if (NanoGUIModel.isInternalVersion()) {
            stopTempLog();
        }
        stopSendReceiveThread();
        client.disconnect();
        model.deleteObserver(this);
    }

    /**
     * Opens a new append-mode file named CS1Temps plus the epoch milliseconds with a .csv suffix,
     * and writes a header. It then schedules a row every 30 seconds, starting at once, on the
     * polling executor. If that executor is already shut down, no rows are written, but the file
     * stays open until stopTempLog.
     */
    private void startTempLog() {
        try {
            tempLog = new BufferedWriter(new FileWriter("CS1Temps" + Instant.now().toEpochMilli() + ".csv", true));
            tempLog.write("Time, Sample, Sheath");
            tempLog.newLine();
            if (!temperatureThreadPoolExecutor.isShutdown()) {
                temperatureThreadPoolExecutor.scheduleWithFixedDelay(() -> writeTempsToLog(), 0, 30, TimeUnit.SECONDS);
            }
        } catch (IOException e) {
            // The temperature log is optional, so a failure here is only logged at debug level and
            // the connection continues.
            log.debug("Unable to create temp log.", e);
        }
    }

    /**
     * Synchronized on the same monitor as writeTempsToLog, so the writer is not closed in the
     * middle of a row. Setting it to null makes later ticks skip writing.
     */
    private synchronized void stopTempLog() {
        try {
            if (tempLog != null) {
                tempLog.close();
            }
            tempLog = null;
        } catch (IOException e) {
            log.debug("Unable to close temp log.", e);
        }
    }

    /**
     * Continuous stirring. On sends the slider speed and disables the momentary stir button; off
     * sends 0 and re-enables it.
     */
    @FXML
    void toggleButtonStirrerOnClicked() {
        stirGroup.setDisable(!stirrerOnButton.isSelected());
        if (stirrerOnButton.isSelected()) {
            setStirRpm((int) stirRpmSlider.getValue());
            model.setStirRpm((int) stirRpmSlider.getValue());
            sidePaneModeLabel.setText(MODE_LABEL_STIR);
            sidePaneSpeedLabel.setText(SPEED_LABEL + model.getStirRpm());
            sidePaneDurationLabel.setText(DURATION_LABEL);
            sidePaneIntervalLabel.setText(INTERVAL_LABEL);
            stirButton.setDisable(true);
            setIconColor(sidePaneStirrerIndicator, LightColor.GREEN);
        } else {
            setStirRpm(0);
            setIconColor(sidePaneStirrerIndicator, LightColor.GRAY);
            stirButton.setDisable(false);
        }
        // Any change of the stirrer toggle leaves pulse mode. The pulse handler's deselected
        // branch then resends the speed or 0, so with the stirrer on the speed command goes out
        // twice.
        pulseRadioButton.setSelected(false);
        pulseRadioButtonClicked(null);
    }

    /**
     * Press-and-hold stirring, which works without the continuous toggle. It connects first if
     * needed, then stirs at the slider speed until release.
     */
    @FXML
    void stirButtonPressed(MouseEvent e) {
        if (!client.isConnected()) {
            // Selecting before calling the handler makes it take the connect branch. That branch
            // also resets the stirrer and chiller toggles to off.
            connectButton.setSelected(true);
            toggleButtonConnectClicked();
        }
        setIconColor(sidePaneStirrerIndicator, LightColor.GREEN);
        stirButton.setStyle("-fx-background-color: #7fba00");
        setStirRpm((int) stirRpmSlider.getValue());
    }

    /**
     * Release always sends 0, whatever the stirrer toggle or pulse mode shows.
     */
    @FXML
    void stirButtonReleased(MouseEvent e) {
        setIconColor(sidePaneStirrerIndicator, LightColor.GRAY);
        stirButton.setStyle("");
        setStirRpm(0);
    }


    /*---------------Private Helpers --------------*/

    private void setupCs1(Stage stage) {
        // Loads the settings window with this object as controller, which fills the window's @FXML
        // fields, then configures the given stage. If loading fails, the error is logged and root
        // stays null.
        this.stage = stage;
        Parent root = null;
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/Cs1.fxml"));
        loader.setController(this);
        try {
            root = loader.load();
        } catch (IOException ex) {
            log.error("Unable to load cs1 settings", ex);
        }
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle("Chiller Stirrer (CS1) Settings");
        try{
        // A missing icon resource gives a null stream, which surfaces as NullPointerException from
        // Image. It is only logged, and the window has no icon.
        stage.getIcons().add(new Image(this.getClass().getClassLoader().getResourceAsStream("images/CS1.png")));
        }catch(NullPointerException e){
            log.error("Unable set CS1 Icon.", e);
        }
        stage.resizableProperty().setValue(Boolean.FALSE);
        // Closing is consumed and the window is hidden instead, so the same stage and controller
        // can be shown again from the side-pane button.
        stage.setOnCloseRequest(event -> {
            if (event!=null)event.consume();
            stage.hide();
        });

    }

    private void setupPulseFields() {
        setupPulseInterval();
        setupPulseDuration();
    }

    /**
     * The initial text is set before the formatter is installed, so it bypasses the filter and
     * schedules no timers.
     */
    private void setupPulseInterval() {
        pulseIntervalTextField.setText(Long.toString(model.getPulseInterval()));

        // Runs on every edit: it marks the text red and restarts the 2.5 s range check. Digit-only
        // text is parsed and written to the model even when out of range, so the check can clamp
        // it later. Empty text is accepted and leaves the model unchanged, and any other text is
        // rejected by returning null. Example: typing "5" gives a model interval of 5, red text,
        // and after 2.5 s a dialog saying it must be at least 10 while the field resets to 10.
        UnaryOperator<TextFormatter.Change> filterForPulseInterval = (UnaryOperator<TextFormatter.Change>) change -> {
            String newText = change.getControlNewText();
            pulseIntervalTextField.setStyle("-fx-text-inner-color:red;");
            pulseSettingsError();

            if (newText.matches(Cs1Controller.NUMBER_FIELD_REGEX)) {
                try {
                    // Only digit strings too long for a long reach this catch, e.g. 20 digits, and
                    // that edit is rejected.
                    long value = Long.parseLong(change.getControlNewText());
                    long previousValue = model.getPulseInterval();
                    model.setPulseInterval(value);
                    // In range restores black text. The delayed pulse restart is only requested
                    // when the value actually differs from the model's previous one.
                    if (isPulseIntervalValid(value)) {
                        pulseIntervalTextField.setStyle("-fx-text-inner-color:black;");
                        if (value != previousValue) {
                            log.info("Pulse interval changed to: " + model.getPulseInterval());
                            pulseSettingsChanged();
                            return change;
                        }
                        return change;
                    }
                    return change;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (newText.isEmpty()) {
                // Lets the user clear the field to retype. The model keeps its last value and the
                // text stays red.
                return change;
            }
            return null;
        };
        pulseIntervalTextField.setTextFormatter(new TextFormatter<>(filterForPulseInterval));
    }

    /**
     * Same filter rules as the interval field, with the duration limits. Example: typing "0"
     * stores 0, and after 2.5 s a dialog resets it to 1.
     */
    private void setupPulseDuration() {
        pulseDurationTextField.setText(Long.toString(model.getPulseDuration()));

        UnaryOperator<TextFormatter.Change> filterForPulseDuration = (UnaryOperator<TextFormatter.Change>) change -> {
            String newText = change.getControlNewText();
            pulseDurationTextField.setStyle("-fx-text-inner-color:red;");
            pulseSettingsError();

            if (newText.matches(Cs1Controller.NUMBER_FIELD_REGEX)) {
                try {
                    long value = Long.parseLong(change.getControlNewText());
                    long previousValue = model.getPulseDuration();
                    model.setPulseDuration(value);
                    if (isPulseDurationValid(value)) {
                        pulseDurationTextField.setStyle("-fx-text-inner-color:black;");
                        if (value != previousValue) {
                            log.info("Pulse duration changed to: " + model.getPulseDuration());
                            pulseSettingsChanged();
                            return change;
                        }
                        return change;
                    }
                    return change;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (newText.isEmpty()) {
                return change;
            }
            return null;
        };
        pulseDurationTextField.setTextFormatter(new TextFormatter<>(filterForPulseDuration));
    }

    /**
     * Inclusive range from PULSE_DURATION_MIN_VALUE to PULSE_DURATION_MAX_VALUE, i.e. 1 to 1000
     * seconds.
     */
    private boolean isPulseDurationValid(long value) {
        if (value < Cs1Controller.PULSE_DURATION_MIN_VALUE || value > Cs1Controller.PULSE_DURATION_MAX_VALUE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Inclusive range of 10 to 1000 seconds.
     */
    private boolean isPulseIntervalValid(long value) {
        if (value < Cs1Controller.PULSE_INTERVAL_MIN_VALUE || value > Cs1Controller.PULSE_INTERVAL_MAX_VALUE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Strictly greater, so an equal duration and interval still pass the guard in
     * pulseSettingsChanged.
     */
    private boolean isPulseDurationGreaterThanInterval() {
        return model.getPulseDuration() > model.getPulseInterval();
    }

    /**
     * A debounced check: each call cancels the pending check and schedules a new one ERR_DELAY ms
     * later, so only the last edit inside 2.5 s is checked. On the FX thread it handles the first
     * failure in a fixed order (interval low, interval high, duration low, duration high), shows
     * one dialog, and clamps both the model and the field. Setting the field text passes through
     * the filter again, which schedules another check, so a second violation is reported 2.5 s
     * later.
     */
    private void pulseSettingsError() {
        pulseErrorTimer.cancel();
        pulseErrorTimer = new Timer();
        pulseErrorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    if (model.getPulseInterval() < Cs1Controller.PULSE_INTERVAL_MIN_VALUE) {
                        HelperMethods.getInstance().JFXInformationDialogModal(String.format("Pulse Interval must be >= %s.",Cs1Controller.PULSE_INTERVAL_MIN_VALUE));
                        model.setPulseInterval(Cs1Controller.PULSE_INTERVAL_MIN_VALUE);
                        pulseIntervalTextField.setText(Long.toString(Cs1Controller.PULSE_INTERVAL_MIN_VALUE));
                    } else if (model.getPulseInterval() > Cs1Controller.PULSE_INTERVAL_MAX_VALUE) {
                        HelperMethods.getInstance().JFXInformationDialogModal(String.format("Pulse Interval must be <= %s.", Cs1Controller.PULSE_INTERVAL_MAX_VALUE));
                        model.setPulseInterval(Cs1Controller.PULSE_INTERVAL_MAX_VALUE);
                        pulseIntervalTextField.setText(Long.toString(Cs1Controller.PULSE_INTERVAL_MAX_VALUE));
                    } else if (model.getPulseDuration() < Cs1Controller.PULSE_DURATION_MIN_VALUE) {
                        HelperMethods.getInstance().JFXInformationDialogModal(String.format("Pulse Duration must be >= %s.", Cs1Controller.PULSE_DURATION_MIN_VALUE));
                        model.setPulseDuration(Cs1Controller.PULSE_DURATION_MIN_VALUE);
                        pulseDurationTextField.setText(Long.toString(Cs1Controller.PULSE_DURATION_MIN_VALUE));
                    } else if (model.getPulseDuration() > Cs1Controller.PULSE_DURATION_MAX_VALUE) {
                        HelperMethods.getInstance().JFXInformationDialogModal(String.format("Pulse Duration must be <= %s.", Cs1Controller.PULSE_DURATION_MAX_VALUE));
                        model.setPulseDuration(Cs1Controller.PULSE_DURATION_MAX_VALUE);
                        pulseDurationTextField.setText(Long.toString(Cs1Controller.PULSE_DURATION_MAX_VALUE));
                    } else if (isPulseDurationValid(model.getPulseDuration()) && isPulseIntervalValid(model.getPulseInterval())) {
                        // Only reached when both values are in range. It warns when the duration
                        // is at least the interval, e.g. both 30, but changes nothing.
                        if (model.getPulseDuration() >= model.getPulseInterval()) {
                            HelperMethods.getInstance().JFXInformationDialogModal("Your pulse duration is >= your pulse interval. \nThis will cause the stir bar to stir continuously.");
                        }
                    }
                });
            }
        }, ERR_DELAY);
    }

    /**
     * Schedules nothing unless both values are in range and the duration does not exceed the
     * interval. Example: interval 60 with duration 5 passes, while duration 70 returns early. It
     * also cancels the pending range check, so an edit that passes this guard shows no dialog.
     */
    private void pulseSettingsChanged() {
        if (!isPulseIntervalValid(model.getPulseInterval()) || !isPulseDurationValid(model.getPulseDuration()) || isPulseDurationGreaterThanInterval()) {
            return;
        }
        pulseErrorTimer.cancel();
        pulseChangeTimer.cancel();
        pulseChangeTimer = new Timer();
        pulseChangeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    // The mode is checked again when the timer fires, so leaving pulse mode within
                    // the 1.5 s delay prevents the start.
                    if (pulseRadioButton.isSelected()) {
                        startPulseThread();
                    }
                });
            }
        }, DELAY);
    }

    private void setupStirSlider() {
        // The slider value is snapped to a multiple of 5 before use. A command is sent only when
        // no drag is in progress and pulse mode is off.
        stirRpmSlider.setValue(model.getStirRpm());
        stirRpmSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Example: 1237.4 / 5 = 247.48, which rounds to 247, so 1235 is stored and shown.
            int value = (int) (5 * Math.round(newValue.doubleValue() / 5));
            stirrerSetValueLabel.setText(String.format("%d", value));
            sidePaneSpeedLabel.setText(String.format(SPEED_LABEL + "%d", value));
            model.setStirRpm(value);
            // During a drag this listener only updates the labels and the model; the valueChanging
            // listener below sends once on release. In pulse mode the new model speed takes effect
            // at the next pulse.
            if (!stirRpmSlider.isValueChanging() && !pulseRadioButton.isSelected()) {
                setStirRpm(model.getStirRpm());
            }
        });
        stirRpmSlider.valueChangingProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && !pulseRadioButton.isSelected()) {
                setStirRpm(model.getStirRpm());
            }
        });

        stirrerSetValueLabel.setText(model.getStirRpm() + "");
    }

    /**
     * The setpoint goes to the device only while the chiller toggle is on, but the model and
     * labels follow every move of the slider.
     */
    private void setupTemperatureSlider() {
        tempSlider.setValue(model.getTemperature());
        tempSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            tempSetValueLabel.setText(String.format("%.1f°", newValue));
            sidePaneTemperatureLabelSetPoint.setText(String.format(TEMPERATURE_LABEL + "%.1f°", newValue));
            model.setTemperature(newValue.doubleValue());
            if (!tempSlider.isValueChanging() && chillerOnButton.isSelected()) {
                setTemperature(tempSlider.getValue());
            }
        });
        tempSlider.valueChangingProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && chillerOnButton.isSelected()) {
                setTemperature(tempSlider.getValue());
                model.setTemperature(tempSlider.getValue());
            }
        });

        tempSetValueLabel.setText(String.format("%.1f°", model.getTemperature()));
    }


    /**
     * Sends power-on defaults to the device: startup stir speed 0, startup duty cycle 0, and an
     * open feedback loop at startup.
     */
    private void setStartupValues() {
        setStartupStirRpm(0);
        setStartupDutyCycle(0);
        setStartUpDutyFeedbackState(true);
    }

    /**
     * Only sends a zero speed; a running pulse schedule is stopped separately by stopPulseThread.
     */
    private void stopStirrer() {
        setStirRpm(0);
    }

    /**
     * shutdown lets a poll already in progress finish. Periodic tasks, including the
     * temperature-log writer on this executor, do not run again.
     */
    private void stopTemperaturePolling() {
        if (temperatureThreadPoolExecutor != null && !temperatureThreadPoolExecutor.isShutdown()) {
            temperatureThreadPoolExecutor.shutdown();
            log.info("CS1 Temperature Polling Thread Stopped.");
        }
    }

    /**
     * Does nothing if polling already runs. A new executor is built after each shutdown, since a
     * shut-down executor cannot accept tasks. Both thermistors are queried at once and then every
     * 500 ms, and the readings arrive later through update.
     */
    private void startTemperaturePolling() {
        if (temperatureThreadPoolExecutor == null || temperatureThreadPoolExecutor.isShutdown()) {
            temperatureThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "CS1 Temperature Thread"));
            temperatureThreadPoolExecutor.scheduleAtFixedRate(temperaturePollingRunnable(), 0, 500, TimeUnit.MILLISECONDS);
            log.info("CS1 Temperature Polling Thread Started.");
        }
    }

    /**
     * Stops any running schedule first, so only one is active. Each run starts interval seconds
     * after the previous one and stirs for duration seconds. Example: interval 60 and duration 5
     * stir for 5 s of every 60 s. On one thread, a run longer than the period delays the next
     * start rather than overlapping it.
     */
    private void startPulseThread() {
        stopPulseThread();
        pulseThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "CS1 Pulse Thread"));
        pulseThreadPoolExecutor.scheduleAtFixedRate(pulseRunnable(), 0, model.getPulseInterval() * 1000, TimeUnit.MILLISECONDS);
        log.info("CS1 Temperature Pulse Thread Started. Duration(sec): " + model.getPulseDuration() + " Interval(sec): " + model.getPulseInterval());
    }

    /**
     * shutdownNow interrupts a pulse that is sleeping, and its catch sends speed 0. The field is
     * cleared so the next start builds a fresh executor.
     */
    private void stopPulseThread() {
        if (pulseThreadPoolExecutor != null && !pulseThreadPoolExecutor.isShutdown()) {
            pulseThreadPoolExecutor.shutdownNow();
            pulseThreadPoolExecutor = null;
            log.info("CS1 Pulse Thread Stopped.");
        }
    }

    /**
     * Reads the speed and duration from the model on each run, so slider or field changes apply at
     * the next pulse.
     */
    private Runnable pulseRunnable() {
        return () -> {
            try {
                setStirRpm(model.getStirRpm());
                Thread.sleep(model.getPulseDuration() * 1000);
                setStirRpm(0);
            } catch (InterruptedException e) {
                setStirRpm(0);
                log.error("Error during CS1 pulse wait", e);
            }
        };
    }

    /**
     * Only sends the two queries; update parses the replies as sample (thermistor 1) and sheath
     * (thermistor 2).
     */
    private Runnable temperaturePollingRunnable() {
        return () -> {
            queryThermistor1();
            queryThermistor2();
        };
    }

    /**
     * Keeps both control groups inactive until their toggles are switched on.
     */
    private void disableUI() {
        chillerGroup.setDisable(true);
        stirGroup.setDisable(true);
    }

    /*-----------------Cs1 Commands------------------------*/

    public void setTemperature(double temp) {
        // Formats temp into the SET_CHILL_TEMP command string. The model is updated even when the
        // send throws.
        Cs1CommandPacket p = new Cs1CommandPacket();
        p.message = String.format(SET_CHILL_TEMP.getCommand(), temp).getBytes();
        p.cs1CommandType = SET_CHILL_TEMP;
        try {
            client.send(p);
        } catch (IOException e) {
            log.error("Error sending CS1 set temperature command.", e);
        }
        model.setTemperature(temp);

    }

    /**
     * Sends the value unscaled, unlike setStirRpm, which divides by 15 first.
     */
    private void setStartupStirRpm(int stirStartRpm) {
        Cs1CommandPacket packet = new Cs1CommandPacket();
        packet.cs1CommandType = SET_STIR_SPEED_STARTUP;
        packet.message = String.format(SET_STIR_SPEED_STARTUP.getCommand(), stirStartRpm).getBytes();
        try {
            client.send(packet);
        } catch (IOException e) {
            log.error("Error setting startup stir rpm.");
        }
    }

    /**
     * Called from the FX thread and from the pulse thread. The speed is divided by 15 with integer
     * division, e.g. 1235 becomes 82 (82 × 15 = 1230) with the remainder dropped, and 0 stays 0.
     */
    private void setStirRpm(int value) {
        Cs1CommandPacket p = new Cs1CommandPacket();
        value /= 15;
        p.message = String.format(SET_STIR_SPEED.getCommand(), value).getBytes();
        p.cs1CommandType = SET_STIR_SPEED;
        try {
            client.send(p);
        } catch (IOException e) {
            log.error("Error sending CS1 set stir rpm command.", e);
        }
    }

    /**
     * The reply is split by processDeviceQueryResponse into firmware and serial.
     */
    public void queryID() {
        Cs1CommandPacket p = new Cs1CommandPacket();
        p.message = GET_DEVICE_ID.getCommand().getBytes();
        p.cs1CommandType = GET_DEVICE_ID;
        try {
            client.send(p);
        } catch (IOException e) {
            log.error("Error sending CS1 query device id command.", e);
        }
    }

    /**
     * Thermistor 1 is the one update treats as the sample temperature.
     */
    private void queryThermistor1() {
        Cs1CommandPacket queryThermistor1 = new Cs1CommandPacket();
        queryThermistor1.cs1CommandType = GET_THERMISTOR_ONE_TEMP;
        queryThermistor1.message = GET_THERMISTOR_ONE_TEMP.getCommand().getBytes();
        try {
            client.send(queryThermistor1);
        } catch (IOException e) {
            log.error("Error sending CS1 query thermistor 1 command.", e);
        }
    }

    /**
     * Switches to closed-loop control before sending the setpoint, which is read from the slider
     * rather than the model.
     */
    private void startChiller() {
        changeToClosedLoopMode();
        setTemperature(tempSlider.getValue());
    }

    /**
     * Switches to open loop and then sends a zero duty cycle.
     */
    private void stopChiller() {
        changeToOpenLoopMode();
        setDutyCycle(0);
    }

    /**
     * powerPercentage is formatted unchanged into the SET_DUTY_CYCLE command string.
     */
    private void setDutyCycle(int powerPercentage) {
        Cs1CommandPacket packet = new Cs1CommandPacket();
        packet.cs1CommandType = SET_DUTY_CYCLE;
        packet.message = String.format(SET_DUTY_CYCLE.getCommand(), powerPercentage).getBytes();
        try {
            client.send(packet);
        } catch (IOException e) {
            log.error("Error setting duty cycle.");
        }
    }

    private void setStartupDutyCycle(int powerPercentage) {
        Cs1CommandPacket packet = new Cs1CommandPacket();
        packet.cs1CommandType = SET_DUTY_CYCLE_STARTUP;
        packet.message = String.format(SET_DUTY_CYCLE_STARTUP.getCommand(), powerPercentage).getBytes();
        try {
            client.send(packet);
        } catch (IOException e) {
            log.error("Error setting startup duty cycle.");
        }
    }

    /**
     * Chooses one of two fixed startup commands; neither takes a parameter.
     */
    private void setStartUpDutyFeedbackState(boolean isFeedbackLoopOpen) {
        Cs1CommandPacket packet = new Cs1CommandPacket();
        if (isFeedbackLoopOpen) {
            packet.cs1CommandType = SET_CHILL_FEEDBACK_LOOP_STARTUP_OPEN;
            packet.message = SET_CHILL_FEEDBACK_LOOP_STARTUP_OPEN.getCommand().getBytes();
        } else {
            packet.cs1CommandType = SET_CHILL_FEEDBACK_LOOP_STARTUP_CLOSED;
            packet.message = SET_CHILL_FEEDBACK_LOOP_STARTUP_CLOSED.getCommand().getBytes();
        }
        try {
            client.send(packet);
        } catch (IOException e) {
            log.error("Error setting startup feedback loop mode.");
        }
    }

    /**
     * Sends the fixed open-loop command; stopChiller follows it with a zero duty cycle.
     */
    private void changeToOpenLoopMode() {
        Cs1CommandPacket packet = new Cs1CommandPacket();
        packet.cs1CommandType = SET_CHILL_FEEDBACK_LOOP_STATE_OPEN;
        packet.message = SET_CHILL_FEEDBACK_LOOP_STATE_OPEN.getCommand().getBytes();
        try {
            client.send(packet);
        } catch (IOException e) {
            log.error("Error swapping chiller to open loop mode");
        }
    }

    /**
     * Sends the fixed closed-loop command; startChiller follows it with the setpoint.
     */
    private void changeToClosedLoopMode() {
        Cs1CommandPacket packet = new Cs1CommandPacket();
        packet.cs1CommandType = SET_CHILL_FEEDBACK_LOOP_STATE_CLOSED;
        packet.message = SET_CHILL_FEEDBACK_LOOP_STATE_CLOSED.getCommand().getBytes();
        try {
            client.send(packet);
        } catch (IOException e) {
            log.error("Error swapping chiller to closed loop mode");
        }
    }

    /**
     * Thermistor 2 is the one update treats as the sheath temperature.
     */
    private void queryThermistor2() {
        Cs1CommandPacket queryThermistor2 = new Cs1CommandPacket();
        queryThermistor2.cs1CommandType = GET_THERMISTOR_TWO_TEMP;
        queryThermistor2.message = GET_THERMISTOR_TWO_TEMP.getCommand().getBytes();
        try {
            client.send(queryThermistor2);
        } catch (IOException e) {
            log.error("Error sending CS1 query thermistor 2 command.", e);
        }
    }

    /*----------------Receive and Send--------------------*/

    private void startSendReceiveThread() {
        // The loop runs on its own named thread until it returns or throws; errors are only
        // logged. The field stays set until stopSendReceiveThread clears it, so no second thread
        // starts meanwhile.
        if (sendReceiveThread == null) {
            sendReceiveThread = new Thread(() -> {
                try {
                    client.sendReceiveLoop();
                } catch (IOException | InterruptedException e) {
                    log.error("Error starting CS1 message communication Thread.", e);
                }
            }, "CS1 Send/Receive Thread");
            sendReceiveThread.start();
        }
    }

    private void stopSendReceiveThread() {
        queryID();
        try {
            if (sendReceiveThread != null) {
                sendReceiveThread.join(150);
                sendReceiveThread = null;
            }
        } catch (InterruptedException e) {
            log.error("Error stopping CS1 message communication Thread.", e);
        }
    }


    /*---------------Observer Callback------------*/

    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    @Override
    public void update(Observable o, Object arg) {
        // Runs on whichever thread notifies the observers. A DISCONNECTED status switches the
        // connect toggle off and runs its handler on the FX thread, which calls shutdown. Any
        // other status is ignored.
        if (arg instanceof Cs1UdpClient.ConnectionStatus) {
            if (arg == Cs1UdpClient.ConnectionStatus.DISCONNECTED) {
                Platform.runLater(() -> {
                    connectButton.setSelected(false);
                    toggleButtonConnectClicked();
                });
            }
            return;
        }
        // Any other argument is cast to a packet. The reply text runs from index 0 up to the
        // buffer's limit and is decoded with the platform default charset.
        final Cs1CommandPacket packet = (Cs1CommandPacket) arg;
        String response = new String(packet.response.array(), 0, packet.response.limit());
        // Replies containing BAD or ERROR are logged and dropped before any UI work, so an error
        // reply to a thermistor query leaves the labels as they were.
        if (response.contains("BAD") || response.contains("ERROR")) {
            logBadCommand("", packet, response);
            return;
        }

        // UI and model updates run on the FX thread. The flag is set when a reading reaches
        // ALARM_TEMP, which then triggers the chiller alert.
        Platform.runLater(() -> {
            boolean errorWithChiller = false;
            switch (packet.cs1CommandType) {
                case GET_THERMISTOR_ONE_TEMP:
                    double temp;
                    try {
                        temp = Double.parseDouble(response);
                    } catch (NumberFormatException e) {
                        logBadCommand("Error parsing Thermistor 1 temp, ", packet, response);
                        return;
                    }
                    // Readings below 60 are accepted, e.g. "21.5" sets the model to 21.5, shows
                    // "21.5°" and "Sample: 21.5°", and is kept for the log. At 60 or above the
                    // labels show "Err" and the log value is left unchanged.
                    if (temp < ALARM_TEMP) {
                        model.setSampleThermistor(temp);
                        processThermistorResponse(response, sampleTempLabel);
                        updateSidePaneTemperatureLabels(sidePaneTemperatureLabelSample, SAMPLE_LABEL, response);
                        // Guarded because writeTempsToLog reads and resets these values on the
                        // temperature executor thread.
                        synchronized (Cs1Controller.this) {
                            tempLogValues[0] = response;
                        }
                    } else {
                        processThermistorResponse("Err", sampleTempLabel);
                        updateSidePaneTemperatureLabels(sidePaneTemperatureLabelSample, SAMPLE_LABEL, "Err");
                        errorWithChiller = true;
                    }
                    break;
                case GET_THERMISTOR_TWO_TEMP:
                    double temp2;
                    try {
                        temp2 = Double.parseDouble(response);
                    } catch (NumberFormatException e) {
                        logBadCommand("Error parsing Thermistor 2 temp, ", packet, response);
                        return;
                    }
                    if (temp2 < ALARM_TEMP) {
                        model.setSheathThermistor(temp2);
                        processThermistorResponse(response, sheathTempLabel);
                        updateSidePaneTemperatureLabels(sidePaneTemperatureLabelSheath, SHEATH_LABEL, response);
                        synchronized (Cs1Controller.this) {
                            tempLogValues[1] = response;
                        }
                    } else {
                        processThermistorResponse("Err", sheathTempLabel);
                        updateSidePaneTemperatureLabels(sidePaneTemperatureLabelSheath, SHEATH_LABEL, "Err");
                        errorWithChiller = true;
                    }
                    break;
                case GET_DEVICE_ID:
                    processDeviceQueryResponse(response);
                    break;
            }
            // Runs after every packet handled here, but only acts when a thermistor reading
            // reached the alarm limit.
            showChillerConnectionError(errorWithChiller);
        });
    }

    /**
     * The sent command bytes are trimmed before logging, and the values fill the three {}
     * placeholders.
     */
    private void logBadCommand(String errorAction, Cs1CommandPacket packet, String response) {
        log.error(errorAction + "Bad Command Received.\n Command Sent:{},\n CommandType:{},\n CommandResponse:{}", new String(packet.message).trim(), packet.cs1CommandType.toString(), response);
    }

    /**
     * Shows the alert only when the flag is set, no alert is marked as showing, and five minutes
     * have passed since the last one.
     */
    private void showChillerConnectionError(boolean errorWithChiller) {
        if (errorWithChiller && !errorIsShowing) {
            // Example: an error at time T shows the alert and stores T; further errors before T
            // plus 5 minutes are ignored, and the next one after that shows it again.
            if (cs1ChillerErrorInstant == null || Instant.now().isAfter(cs1ChillerErrorInstant.plus(5, ChronoUnit.MINUTES))) {
                cs1ChillerErrorInstant = Instant.now();
                PlatformImpl.runAndWait(() -> {
                    errorIsShowing = true;
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Connection Issue: CS1 to Control Board");
                    alert.setContentText("An error with CS1 Chiller-Stirrer connection and the Control Board has occurred. Please check the connection between the CS1 and Control Board. If the error persists, contact Tech Support.");
                    alert.show();
                    alert.getResult();
                    errorIsShowing = false;
                });
            }
        }
    }

    /**
     * Writes a row of the form instant, sample, sheath, where Instant.toString is ISO-8601 in UTC.
     * Each row is flushed at once, then both values reset to "err" for the next window.
     */
    private synchronized void writeTempsToLog() {
        if (NanoGUIModel.isInternalVersion() && tempLog != null) {
            try {
                tempLog.write(Instant.now(Clock.systemDefaultZone()).toString() + ", " + tempLogValues[0] + ", " + tempLogValues[1]);
                tempLog.newLine();
                tempLog.flush();
                tempLogValues[0] = "err";
                tempLogValues[1] = "err";
            } catch (IOException e) {
                log.debug("Unable to write temps to log.", e);
            }
        }
    }

    /**
     * The reply is comma-separated. Field 2 without its first two characters is the serial; field
     * 3 without its first character and with "COMMAND ERROR" removed is the firmware. A reply with
     * fewer than four fields throws ArrayIndexOutOfBoundsException on the FX thread.
     */
    private void processDeviceQueryResponse(String response) {
        model.setFirmware(response.split(",")[3].substring(1).replaceAll("COMMAND ERROR", ""));
        model.setSerial(response.split(",")[2].substring(2));
        firmwareLabel.setText("Firmware: " + model.getFirmware());
        serialLabel.setText("Serial: " + model.getSerial());
    }

    private void processThermistorResponse(String response, Label thermistorLabel) {

        thermistorLabel.setText(response + "°");
    }

    public Node getNanoGuiSidePane() {
        loadSidePaneFxml();
        return buildSidePane();
    }

    /**
     * Returns a collapsed pane that wraps the loaded side bar, with both indicators starting gray.
     */
    private TitledPane buildSidePane() {
        TitledPane titledPane = new TitledPane();
        titledPane.getStylesheets().add("/css/cs1SidePane.css");
        titledPane.setText("Chiller Stirrer (CS1) Settings");
        titledPane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");
        setIconColor(sidePaneChillerIndicator, LightColor.GRAY);
        setIconColor(sidePaneStirrerIndicator, LightColor.GRAY);
        titledPane.setContent(sideBarAnchorPane);
        // Clearing the default style classes leaves only cs1SidePaneButton from the side-pane
        // stylesheet.
        cs1SidePaneButton.getStyleClass().clear();
        cs1SidePaneButton.getStyleClass().add("cs1SidePaneButton");
        setupSidePaneSettingsButton();
        titledPane.setExpanded(false);
        return titledPane;
    }

    private void setupSidePaneSettingsButton() {
        // Visible and not minimised: hide then show, bringing the window forward. Minimised:
        // restore it. Hidden: show it.
        cs1SidePaneButton.setOnAction(event -> {
            if (stage.isShowing() && !stage.isIconified()) {
                stage.hide();
                stage.show();
            } else if (stage.isIconified()) {
                stage.setIconified(false);
            } else {
                stage.show();
            }
        });
    }

    private void loadSidePaneFxml() {
        // Only the field injection matters, so the loaded root is discarded. On failure the error
        // is logged and the side-pane fields stay null.
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/Cs1SideBar.fxml"));
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException ex) {
            log.error("Unable to load CS1 side bar inside Nanogui", ex);
        }

    }

    /**
     * Builds a new ImageView from a classpath image on each call. Any other colour value leaves
     * the label's graphic unchanged.
     */
    private void setIconColor(Label comp, LightColor color) {
        switch (color) {
            case RED:
                ImageView redLightImage = new ImageView(new Image("images/redLight.png"));
                comp.setGraphic(redLightImage);
                break;
            case GRAY:
                ImageView grayLightImage = new ImageView(new Image("images/grayLight.png"));
                comp.setGraphic(grayLightImage);
                break;
            case GREEN:
                ImageView greenLightImage = new ImageView(new Image("images/greenLight.png"));
                comp.setGraphic(greenLightImage);
                break;
        }
    }


}
