package gui;

import com.weldezo.wolfi.aop.UIActivityAspect;
import com.weldezo.wolfi.aop.UIActivityLogUtil;
import com.sun.javafx.application.PlatformImpl;

import config.ConfigSettings;

import enums.LightColor;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.controlsfx.dialog.ProgressDialog;

import utilities.UtilityMethods;

/**
 * The Helper Methods Class
 * <p>
 * Contains various helper methods used throughout the application's GUI elements.
 * Contains methods for creating Pop Up Dialogs in JavaFX
 * Contains methods for sanitizing file names.
 * Contains a method to obtain machine IP Address
 */

public class HelperMethods {

    private final static Logger log = LogManager.getLogger(HelperMethods.class);


    /**
     * returns a common IP address to connect to the board via UDP.
     */
    public static final String UDP_ADDRESS = "169.254.255.255";

    /**
     * Nano Logo Image
     */
    private final static ImageView microWOLFImageView = new ImageView(new Image("images/microWolf.png"));

    /**
     * Loading GIF.
     */
    private final static ImageView LoadingImageView = new ImageView(new Image("images/Nano_Loader.gif"));

    /**
     * Nano Logo Icon
     */
    private final static Image microWOLFImage = new Image("images/microWolf.png");

    /**
     * Concurrency Thread for IP Address Connections
     */
    private static ExecutorService mConnectionExecutorService;

    /**
     * Instance Holder
     */
    private static HelperMethods instance;

    /**
     * Array of Mezzanine Board Serial Numbers to determine whether a newer version exists or not.
     */
    private static String[] earlyMezzBoardNumbers = {"030D1D92",
                                                     "030D1D7C",
                                                     "030D1D86",
                                                     "030D1D77",
                                                     "030BB4AE",
                                                     "030D5B86",
                                                     "030D5B8C",
                                                     "0309820E",
                                                     "030D5B8D",
                                                     "030DD3BB",
                                                     "01BCE473",
                                                     "01BCE466",
                                                     "01BCE46F",
                                                     "01BCE44D",
                                                     "01BFF8EB",
                                                     "01C16187",
                                                     "01BCE459",
                                                     "01C450DC",
                                                     "01BE69E2",
                                                     "01C16159",
                                                     "01C16164",
                                                     "01C16173",
                                                     "01C1618E",
                                                     "01C1615B",
                                                     "01C16163",
                                                     "01CD42D3",
                                                     "01CD4268",
                                                     "01CD42DD",
                                                     "01CD42CB",
                                                     "01CD4281",
                                                     "01CD426F",
                                                     "01CD42BE",
                                                     "01CD4288",
                                                     "01CD4283",};



    /**
     * Getter method for the Pre-Defined instance of this class
     *
     * @return the Pre Defined instance of this class
     */
    public static HelperMethods getInstance(){
        if(null == instance){
            synchronized (HelperMethods.class){
                if(null == instance){
                    instance = new HelperMethods();
                }
            }
        }
        return instance;
    }

    /**
     * Handles shutting down any connection threads related to connecting to the boards IP Address.
     */
    public static void shutdownConnectingThreads(){
        // The field is null before the first search. shutdownNow interrupts both the listener and
        // the sender of the latest search.
        if(null != mConnectionExecutorService && !mConnectionExecutorService.isShutdown()){
            mConnectionExecutorService.shutdownNow();
        }
    }

    /**
     * Opens the URL in the default web browser
     *
     * @param url the url to send the web browser to.
     */
    @SuppressWarnings("SameParameterValue")
    public static void openURLViaWebBrower(String url) {
        Desktop desktop = Desktop.getDesktop();
        try {
            // An unparsable URL or a browser failure only prints a stack trace. The caller gets no
            // exception.
            desktop.browse(new URI(url));
        }
        catch (IOException | URISyntaxException e) {
            UtilityMethods.printStackTrace(e);
        }
    }

    /**
     * Helper class to determine if the IP address of WOLF is pingable or not.
     * This will create a sender and receiver socket to Mr. Wolf and await a handshake
     * between the two sockets.
     * Implementation is backed by a Runnable and Thread.
     * This will attempt to find wolf for a max of 60 seconds.
     *
     * @param view progress view notified when Wolf is found or the search times out
     */
    public static void getWOLFIPAddressLongWait(IProgressView view) {
        // Each call makes a new pool and stores it in the shared field, so
        // shutdownConnectingThreads stops the most recent search.
        mConnectionExecutorService = Executors.newCachedThreadPool();
        // Set once the search has an outcome, so the outcome is reported to the view only once
        // and the sender stops pinging.
        final AtomicBoolean searchFinished = new AtomicBoolean(false);
        // Thread 1: Listen for packets from Wolf
        mConnectionExecutorService.submit(() -> {
            DatagramSocket recSocket = null;
            try {
                // The listener binds local port 1438. If that port is already bound, for example
                // by a search that is still running, the constructor throws a SocketException and
                // the catch below reports a timeout.
                recSocket = new DatagramSocket(1438);
                byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                // we will wait for 12, 5 second sockets then we will consider that wolf timed out
                recSocket.setSoTimeout(5000);
                //None packets to process.
                boolean packetReceived = false;
                // The loop stops at the first packet received. The address and payload read below
                // come from that packet.
                for (int i = 0; i < 12; i++) {
                    // The interrupt sent by shutdownConnectingThreads is only noticed here,
                    // between receives. A blocked receive is not interrupted, so the listener can
                    // take up to one 5 s timeout to stop.
                    if (Thread.interrupted()) {
                        // Keeping this to know if we killed this or not
                        return;
                    }
                    try {
                        recSocket.receive(receivePacket);
                        packetReceived = true;
                        break;
                    } catch (IOException ignored) {
                    }
                }
                if (!packetReceived && Thread.interrupted()) {
                    throw new SocketException("Timed Out.");
                }
                if (!packetReceived) {
                    throw new SocketException("Timed Out.");
                }
                log.info("Received Datagram from IP: " + receivePacket.getAddress().getHostAddress() + " Which we believe to be Wolf's IP.");
                NanoGUI.mWolfConfig.setLastKnownIP(receivePacket.getAddress().getHostAddress());
                searchFinished.set(true);
                view.finishedProcessing();
                if (NanoGUI.mWolfConfig.getLastKnownIP() != null) {
                    byte[] data = receivePacket.getData();
                    // Only the bytes of the received payload are decoded. trim removes every
                    // leading and trailing char at or below U+0020.
                    String xml = new String(data, receivePacket.getOffset(), receivePacket.getLength());
                    xml = xml.trim();
                    List<String> elements = new ArrayList<String>();
                    //Tokenize the message based on spaces and double quotes
                    Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(xml);
                    while (m.find())
                        elements.add(m.group(1).replace("\"", ""));
                    for (String str : elements) {
                        //remove the key SerialNumber
                        if (str.contains("SerialNumber")) {
                            String serialNumber = str.replace("SerialNumber=", "");
                            NanoGUI.mWolfConfig.setSerialNumber(serialNumber);
                            break;
                        }
                    }
                }
            } catch (SocketException e) {
                // A failed search clears the last known IP so that later code does not reuse an
                // address from an earlier connection.
                NanoGUI.mWolfConfig.setLastKnownIP(null);
                // Otherwise socket timed out.
                if (!searchFinished.getAndSet(true)) {
                    view.operationTimedOut();
                }
            } finally {
                // tidy this on exception or on end of block
                if (recSocket != null) {
                    recSocket.close();
                }
            }
        });
        // Thread 2: Start sending packets to Wolf once per second
        mConnectionExecutorService.submit(() -> {
            DatagramSocket sendSocket = null;
            try {
                // The sender binds local port 1437 and broadcasts to port 1436. Replies are
                // expected on 1438, where the listener above waits.
                sendSocket = new DatagramSocket(1437);
                // try and count to 60 by 1 seconds
                final long startTime = System.currentTimeMillis();
                // The sleep comes first, so the first ping goes out after 1 s and up to about 60
                // pings are sent in the window.
                while (!searchFinished.get() && (System.currentTimeMillis() - startTime) < 60 * 1000) {
                    try {
                        //Wait 1 sec.
                        Thread.sleep(1000);
                        // construct a new packet
                        InetAddress IPAddress = InetAddress.getByName(UDP_ADDRESS);
                        // The payload is the single byte '!'.
                        byte[] sendData = new byte[1];
                        sendData[0] = '!';
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 1436);
                        // prevents crashing if wolf does not exist.
                        sendSocket.send(sendPacket);
                    } catch (IOException io) {
                        log.error("Failed To Find Wolfs IP Address.");
                        UtilityMethods.printStackTrace(io);
                    } catch (InterruptedException e) {
                        // shutdownNow interrupts the sleep, and that ends the sender at once
                        // without a timeout report from this point.
                        return;
                    }
                }
            } catch (SocketException e) {
                // Should never arrive here as we only need to check if we are off network.
                if (!searchFinished.getAndSet(true)) {
                    view.operationTimedOut();
                }
            } finally {
                // tidy this on exception or on end of block
                if (sendSocket != null) {
                    sendSocket.close();
                }
            }
            if (!searchFinished.getAndSet(true)) {
                view.operationTimedOut();
            }
        });
    }

    /**
     * Replaces invalid Characters in a File Name with an underscore
     *
     * @param name Current File Name
     * @return Sanitized File Name
     */
    public static String sanitizeName(String name) {
        // The characters \ / : * ? " < > | become underscores, so "a:b?.txt" becomes "a_b_.txt". A
        // null name throws NullPointerException.
        return name.replaceAll("[\\\\\\/:*?\"<>|]", "_");
    }

    /**
     * Replaces spaces with an underscore as spaces cannot be used in the Template Name.
     *
     * @param name Current Template Name
     * @return Sanitized File Name
     */
    public static String sanitizeTemplateName(String name) {
        // The name is trimmed first, then each run of spaces becomes one underscore: "  my  tmpl "
        // becomes "my_tmpl". Tabs and other whitespace inside are kept.
        return name.trim().replaceAll(" +", "_");
    }

    /**
     * Draws text with an angle
     *
     * @param g2d GraphicsContext2D object
     * @param x x index
     * @param y y index
     * @param angle angle to rotate the text. Positive numbers implies clockwise.
     * @param text text
     */
    public static void drawRotateText(GraphicsContext g2d, double x, double y, int angle, String text) {
        // GraphicsContext.rotate takes degrees. Translating first makes the text rotate about (x,
        // y) instead of the canvas origin. Because y grows downward, a positive angle turns
        // clockwise.
        g2d.translate((float) x, (float) y);
        g2d.rotate(angle);
        g2d.fillText(text, 0, 0);
        // Rotation and translation are undone in reverse order, so the context's transform is back
        // to where it was after the call.
        g2d.rotate(-angle);
        g2d.translate(-(float) x, -(float) y);
    }

    /**
     * Set the color of a light Icon
     *  @param comp the Label control
     * @param color the color
     */
    public static void setIconColor(Label comp, LightColor color) {
        // A null color throws NullPointerException. A new Image is loaded on every call.
        switch(color) {
            case RED:
                comp.setGraphic(new ImageView(new Image("images/redLight.png")));
                break;
            case GRAY:
                comp.setGraphic(new ImageView(new Image("images/grayLight.png")));
                break;
            case GREEN:
                comp.setGraphic(new ImageView(new Image("images/greenLight.png")));
                break;
            default:
                // Only effective when assertions are enabled. Otherwise the label keeps its
                // current graphic.
                assert(false);
        }
    }

    /**
     * Blocking code for waiting 'x' seconds
     * @param sec seconds to wait
     * @return A Task
     */
    public static Task createSecWorker(final int sec) {
        // Each step blocks for 1 s, so the task must run off the JavaFX Application Thread. For
        // sec = 4, the first update is "1/4s. (25.00 %)" with progress 1 of 4. For sec = 0, it
        // returns true at once with no updates.
        return new Task<Object>() {
            @Override
            protected Object call() throws InterruptedException {
                for(int i = 0; i < sec; i++) {
                    Thread.sleep(1000);
                    double rate = (double)(i+1)/(double)(sec) * 100;
                    updateMessage(String.valueOf(i+1) +
                        "/" + sec + "s. (" + String.format("%.2f", rate) + " %)");
                    updateProgress(i+1, sec);
                }
                return true;
            }
        };
    }

    /**
     * Show Progress Bar Dialog (JavaFX)
     *
     * @param message    Message for user
     * @param tasks      Task
     * @param abortOption an abort option runnable
     */
    public static void showProgressBarFX(String message, Task tasks, Runnable abortOption) {
        ProgressDialog dialog = new ProgressDialog(tasks);
        // The task is started before the dialog is shown, so progress updates can arrive before
        // the window appears.
        new Thread(tasks).start();
        // Set text for the task bar
        dialog.setTitle(message);
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        dialog.getDialogPane().getStylesheets().clear();
        Stage stage = ((Stage) dialog.getDialogPane().getScene().getWindow());
        stage.getIcons().add(new Image("images/microWolf.png"));
        dialog.setOnCloseRequest((event -> {
            tasks.cancel();
        }));
        DialogPane dialogPane = dialog.getDialogPane();
        ButtonType buttonTypeAbort = new ButtonType("Abort");
        dialogPane.getButtonTypes().add(buttonTypeAbort);
        Button abortButton = (Button) dialogPane.lookupButton(buttonTypeAbort);
        dialog.initModality(Modality.APPLICATION_MODAL);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setAlwaysOnTop(true);
        // Consuming the stage's close request keeps the window's close control from closing the
        // dialog. Abort is the only way the user can close it.
        stage.setOnCloseRequest(event -> {
            event.consume();
        });
        // abortOption runs before the task is cancelled, so it still sees the task running. A null
        // abortOption is skipped.
        abortButton.setOnAction(evt -> {
            UIActivityLogUtil.buttonClicked(evt);
            if (null != abortOption) {
                abortOption.run();
            }
            tasks.cancel();
            dialog.close();
        });
        stage.toFront();

        ProgressDialog shownDialog = dialog;
        // The join point describes this showAndWait call. UIActivityAspect receives it in the
        // finally block, so the activity is logged even when showAndWait throws.
        JoinPoint jp = Factory.makeJP(ajc$tjp_0, null, shownDialog);
        try {
            // showAndWait blocks until the dialog closes and must be called on the JavaFX
            // Application Thread.
            shownDialog.showAndWait();
        } finally {
            UIActivityAspect.aspectOf().afterShowAntWait(jp);
        }
    }

    /**
     * Modeless Message Dialog
     *
     * @param title Title
     * @param msg   Message
     */
    public static void showModalessMessageDialog(String title, String msg) {
        // The call returns at once. The alert is built and shown later on the JavaFX Application
        // Thread and does not block any window.
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(msg);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(false);
            // Modality must be set before show.
            stage.initModality(Modality.NONE);
            alert.show();
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param stage primary stage.
     */
    public static void JFXInformationDialog(String message, Stage stage) {
        // Queued with runLater, so the caller does not wait for the dialog even though it is modal
        // to the user.
        Platform.runLater(() -> {
             Alert alert = createAlertNotOnTop(message, "Message", AlertType.INFORMATION, null);
             alert.initModality(Modality.APPLICATION_MODAL);
             stage.setAlwaysOnTop(true);
             // initOwner has to come before showAndWait. JavaFX rejects it once the alert is
             // showing.
             alert.initOwner(stage);
             Alert shownAlert = alert;
             JoinPoint jp = Factory.makeJP(ajc$tjp_1, null, shownAlert);
             try {
                 shownAlert.showAndWait();
             } finally {
                 UIActivityAspect.aspectOf().afterShowAntWait(jp);
             }
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     */
    public static void JFXInformationDialog(String message) {
        Platform.runLater(() -> {
             Alert alert = createAlertNotOnTop(message, "Message", AlertType.INFORMATION, null);
             alert.initModality(Modality.APPLICATION_MODAL);
             Alert shownAlert = alert;
             JoinPoint jp = Factory.makeJP(ajc$tjp_2, null, shownAlert);
             try {
                 shownAlert.showAndWait();
             } finally {
                 UIActivityAspect.aspectOf().afterShowAntWait(jp);
             }
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param title   Dialog Title
     * @param stage primary stage.
     */
    public static void JFXInformationDialogOnTop(String message, String title, Stage stage) {
        // Non-blocking for the caller. The stage is brought to the front only after the user
        // closes the alert, and a null stage is skipped.
        Platform.runLater(() -> {
            Alert alert = createAlertOnTop(message, title, AlertType.INFORMATION);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_3, null, shownAlert);
            try {
                shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if(stage != null){
                stage.toFront();
            }
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param title   Dialog Title
     */
    public void JFXInformationDialogOnTop(String message, String title) {
        JFXInformationDialogOnTop(message, title, null);
    }

    /**
     * Create alert not on top
     * @param message message
     * @param title title
     * @param alertType the alert type
     * @param header header
     * @return alert object
     */
    public static Alert createAlertNotOnTop(String message, String title, AlertType alertType, String header){
        Alert alert = createAlert(message, title, alertType, header);
        Stage stage = ((Stage) alert.getDialogPane().getScene().getWindow());
        stage.getIcons().add(microWOLFImage);
        stage.setAlwaysOnTop(false);
        return alert;
    }

    /**
     * Create alert on top
     * @param message message
     * @param title title
     * @param alertType the alert type
     * @return alert object
     */
    public static Alert createAlertOnTop(String message, String title, AlertType alertType){
        Alert alert = createAlert(message, title, alertType, null);
        Stage stage = ((Stage) alert.getDialogPane().getScene().getWindow());
        stage.getIcons().add(microWOLFImage);
        stage.setAlwaysOnTop(true);
        stage.initModality(Modality.APPLICATION_MODAL);
        return alert;
    }

    /**
     * Create an alert dialog
     *
     * @param message message
     * @param title title
     * @param alertType the alert type
     * @param header header
     * @return alert object
     */
    private static Alert createAlert(String message, String title, AlertType alertType, String header){
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        // microWOLFImageView is a single shared node, and a node can have only one parent. When
        // two of these alerts exist, the logo shows only in the one built last.
        alert.setGraphic(microWOLFImageView);
        return alert;
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     */
    public void JFXInformationDialogModal(String message, Stage stage) {
        // The blocking dialog closes before the stage is raised. A null stage is skipped.
        JFXInformationDialogModal(message);
        if(stage != null){
            stage.toFront();
        }

    }

    /**
     * JavaFX Warning Dialog
     *
     * @param message Dialog Message
     */
    public void JFXWarningDialogModal(String title, String message) {
        // The caller blocks until the user closes the warning.
        PlatformImpl.runAndWait(() -> {
            try {
                // AtomicBoolean gives the key frame handler a mutable flag, because the lambda may
                // only capture effectively final locals.
                AtomicBoolean active = new AtomicBoolean(true);
                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(microWOLFImage);
                stage.setAlwaysOnTop(true);
                // initModality must be called before the alert is shown. JavaFX rejects it
                // afterwards.
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.dialogPaneProperty().get().lookup(".dialog-pane > .content.label")
                    .setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold; -fx-font-size: 20.0px");
                alert.dialogPaneProperty().get().lookup(".dialog-pane")
                    .setStyle("-fx-border-color:#f4f4f4; -fx-border-width:2.0px;");

                //Set up blinking border
                final Timeline timeline = new Timeline();
                // One key frame at 0.5 s with an indefinite cycle count toggles the border every
                // half second: red, then grey, a full blink each second. active starts true, so
                // the first change, at 0.5 s, turns the border red.
                timeline.setCycleCount(Animation.INDEFINITE);
                timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(.5),
                    event -> {
                        if (active.get()) {
                            alert.dialogPaneProperty().get().lookup(".dialog-pane")
                            .setStyle("-fx-border-color:red; -fx-border-width:2.0px;");
                            active.set(!active.get());
                        } else {
                            alert.dialogPaneProperty().get().lookup(".dialog-pane")
                            .setStyle("-fx-border-color:#f4f4f4; -fx-border-width:2.0px;");
                            active.set(!active.get());
                        }
                    }));
                timeline.playFromStart();
                Alert shownAlert = alert;
                JoinPoint jp = Factory.makeJP(ajc$tjp_4, null, shownAlert);
                try {
                    shownAlert.showAndWait();
                } finally {
                    UIActivityAspect.aspectOf().afterShowAntWait(jp);
                }
            } catch (Throwable t) {
                // Any exception ends here, including a null from either lookup. In that case the
                // alert is not shown and only stack traces are printed.
                UtilityMethods.printAllStackTraces();
            }
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     */
    public void JFXInformationDialogModalOnTop(String message) {
        JFXInformationDialogModalOnTop(message, null);
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param mainStage main stage
     */
    public void JFXInformationDialogModalOnTop(String message, Stage mainStage) {
        // A null mainStage leaves the alert without an owner, so it is modal to the whole
        // application rather than tied to one window.
        PlatformImpl.runAndWait(() -> {
            Alert alert = createAlertOnTop(message, "Message", AlertType.INFORMATION);
            alert.initModality(Modality.APPLICATION_MODAL);
            if(mainStage != null){
                alert.initOwner(mainStage);
            }
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_5, null, shownAlert);
            try {
                shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     */
    public void JFXInformationDialogModal(String message) {
        PlatformImpl.runAndWait(() -> {
            Alert alert = createAlertNotOnTop(message, "Message", AlertType.INFORMATION, null);
            alert.initModality(Modality.APPLICATION_MODAL);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_6, null, shownAlert);
            try {
                shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
        });
    }
    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param title   Dialog Title
     */
    public static void JFXInformationDialogModal(String message,  String title, Stage mainStage) {
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            // WINDOW_MODAL with no owner set blocks no particular window.
            alert.initModality(Modality.WINDOW_MODAL);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_7, null, shownAlert);
            try {
                shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if(mainStage != null){
                mainStage.toFront();
            }
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param title   Dialog Title
     */
    public static void JFXInformationDialogModal(String message, String title) {
        JFXInformationDialogModal(message, title, null);
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message    Dialog Message
     * @param timeOutSecs Seconds to Wait, before we kill this message dialog box.
     */
    public static void JFXInformationDialogModal(String message, int timeOutSecs) {
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.NONE);
            alert.setTitle("Message");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(false);
            alert.initModality(Modality.APPLICATION_MODAL);
            // show does not block. runAndWait returns as soon as the alert is up, and the
            // PauseTransition closes the stage after timeOutSecs seconds. A value of 0 closes it
            // on the next pulse.
            alert.show();
            PauseTransition wait = new PauseTransition(Duration.seconds(timeOutSecs));
            wait.setOnFinished((e) -> {
                // Closing the stage works even though the alert has no buttons (AlertType.NONE).
                stage.close();
            });
            wait.play();
        });
    }

    /**
     * JavaFX Information Dialog for Axis Issue Popup
     *
     * @param title   Dialog Title
     */
    public static void JFXAxisIssuePopupDialog(String title) {

        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            // With no content text, the image set as the graphic is the whole message.
            alert.setContentText(null);
            alert.setGraphic(new ImageView(new Image("images/AxisIssuePopup.png")));
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.setAlwaysOnTop(false);
            // Index 0 is the default OK button of an INFORMATION alert. It is replaced with one
            // whose ButtonData places it on the left of the button bar.
            alert.getButtonTypes().set(0, new ButtonType("OK", ButtonData.LEFT));
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.getDialogPane().setMaxWidth(200);
            stage.getIcons().add(microWOLFImage);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_8, null, shownAlert);
            try {
                shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
        });
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     */
    public static ButtonType JFXInformationDialogModalGetResult(String message) {
        return JFXInformationDialogModalGetResult(message, "Message");
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param title   Dialog Title
     */
    public static ButtonType JFXInformationDialogModalGetResult(String message, String title) {
        return JFXInformationDialogModalGetResult(message, title, null);
    }

    /**
     * JavaFX Information Dialog
     *
     * @param message Dialog Message
     * @param title   Dialog Title
     */
    public static ButtonType JFXInformationDialogModalGetResult(String message, String title, Stage mainStage) {
        // Array holders let the lambda hand its result back. runAndWait has finished before the
        // value is read.
        final ButtonType[] result = {null};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            alert.initModality(Modality.APPLICATION_MODAL);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_9, null, shownAlert);
            try {
                shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            // The result is whatever button closed the alert. The method returns null only if the
            // alert produced none.
            result[0] = alert.getResult();
            if(null != mainStage) {
                mainStage.toFront();
            }
        });
        return result[0];
    }

    /**
     * Information Diaglog
     *
     * @param message Dialog Message
     * @param title   Dialog Title
     */
    public static void JFXInformationDiaglogModal(String message, String title) {
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            alert.initModality(Modality.WINDOW_MODAL);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_10, null, shownAlert);
            try {
                shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
        });
    }

    /**
     * JavaFX Two Option Select
     *
     * @param title   Title
     * @param header  Header
     * @param message Message
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @param stage   stage brought to the front after the dialog closes
     * @return Option Chosen
     */
    public static int JFXTwoOptionSelect(String title, String header, String message, String opt1, String opt2,
        Stage stage) {
        // stage must be non-null. It is raised after the blocking dialog returns.
        int result = JFXTwoOptionSelect(title, header, message, opt1, opt2);
        stage.toFront();
        return result;
    }


    /**
     * JavaFX Two Option Select
     *
     * @param title   Title
     * @param Header  Header
     * @param message Message
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @return Option Chosen
     */
    public static int JFXTwoOptionSelect(String title, String Header, String message, String opt1, String opt2) {
        // -1 stays only if the lambda did not run to the assignment.
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_11, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            // The second button is CANCEL_CLOSE. Closing the window or pressing Escape therefore
            // yields buttonTypeTwo, so the Optional is present and anything except option 1 maps
            // to 1.
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else {
                resultR[0] = 1;
            }
        });
        return resultR[0];
    }


    /**
     * JavaFX Two Option Select
     *
     * @param title   Title
     * @param header  Header
     * @param message Message
     * @param grid    Grid Layout
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @return 0 on Option 1, 1 on Option 2
     */
    public static int JFXTwoOptionSelectWithGrid(String title, String Header, String message, GridPane grid,
        String opt1, String opt2) {
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(false);
            alert.getDialogPane().setContent(grid);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_12, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            // Closing the window yields the CANCEL_CLOSE button (opt2), which maps to 1.
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else {
                resultR[0] = 1;
            }
        });
        return resultR[0];
    }


    /**
     * JavaFX Three Option Select
     *
     * @param title   Title
     * @param header  Header text
     * @param message Message
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @param opt3    Option 3 Text
     * @param stage   stage brought to the front after the dialog closes
     * @return Option Chosen, 0 for Opt 1, 1 for Opt 2, 2 for Opt3
     */
    public static int JFXThreeOptionSelect(String title, String header, String message, String opt1,
        String opt2,String opt3, Stage stage) {
        // stage must be non-null. It is raised after the user picks an option.
        int returnResult = JFXThreeOptionSelect(title, header, message, opt1, opt2, opt3);
        stage.toFront();
        return returnResult;
    }

    /**
     * JavaFX Three Option Select
     *
     * @param title   Title
     * @param Header  Header
     * @param message Message
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @param opt3    Option 3 Text
     * @return Option Chosen, 0 for Opt 1, 1 for Opt 2, 2 for Opt3
     */
    public static int JFXThreeOptionSelect(String title, String Header, String message, String opt1,
        String opt2, String opt3) {
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.OK_DONE);
            ButtonType buttonTypeThree = new ButtonType(opt3, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_13, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else if(result.get() == buttonTypeTwo){
                resultR[0] = 1;
            }else{
                resultR[0] = 2;
            }
        });
        return resultR[0];
    }

    /**
     * JavaFX Three Option Select (Without Cancel)
     *
     * @param title   Title
     * @param Header  Header
     * @param message Message
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @param opt3    Option 3 Text
     * @return Option Chosen, 0 for Opt 1, 1 for Opt 2, 2 for Opt 3
     */
    public static int JFXThreeOptionSelectWithoutCancel(String title, String Header, String message, String opt1,
        String opt2, String opt3) {
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.OK_DONE);
            ButtonType buttonTypeThree = new ButtonType(opt3, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree);
            // The cancel button is hidden but not removed. The window's close control still closes
            // the dialog with buttonTypeThree, which maps to 2.
            alert.getDialogPane().lookupButton(buttonTypeThree).setVisible(false);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_14, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else if(result.get() == buttonTypeTwo){
                resultR[0] = 1;
            }else{
                resultR[0] = 2;
            }
        });
        return resultR[0];
    }

    /**
     * JavaFX Five Option Select, With Cancel
     *
     * @param title    Title
     * @param Header   Header
     * @param message  Message
     * @param opt1     Option 1 text
     * @param opt2     Option 2 text
     * @param opt3     Option 3 text
     * @param opt4     Option 4 text
     * @param opt5     Option 5 text
     * @param opt6     Cancel text
     * @return an integer value of the option chosen. 0 for Opt 1, 1 for Opt2, ... 5 for Cancel
     */
    public static int JFXFiveOptionSelect(String title, String Header, String message, String opt1,
        String opt2, String opt3, String opt4, String opt5, String opt6) {
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.OK_DONE);
            ButtonType buttonTypeThree = new ButtonType(opt3, ButtonData.OK_DONE);
            ButtonType buttonTypeFour = new ButtonType(opt4, ButtonData.OK_DONE);
            ButtonType buttonTypeFive = new ButtonType(opt5, ButtonData.OK_DONE);
            ButtonType buttonTypeCancel = new ButtonType(opt6, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree,
                buttonTypeFour, buttonTypeFive, buttonTypeCancel);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_15, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else if(result.get() == buttonTypeTwo){
                resultR[0] = 1;
            }else if(result.get() == buttonTypeThree){
                resultR[0] = 2;
            }else if(result.get() == buttonTypeFour){
                resultR[0] = 3;
            }else if(result.get() == buttonTypeFive){
                resultR[0] = 4;
            }else{
                resultR[0] = 5;
            }
        });

        return resultR[0];
    }

    /**
     * JavaFX Four Option Select, With Cancel
     *
     * @param title    Title
     * @param Header   Header
     * @param message  Message
     * @param opt1     Option 1 text
     * @param opt2     Option 2 text
     * @param opt3     Option 3 text
     * @param opt4     Option 4 text
     * @param opt5     Option 5 text
     * @return an integer value of the option chosen.  Cancel on -1
     */
    public static int JFXFourOptionSelect(String title, String Header, String message, String opt1, String opt2,
        String opt3, String opt4, String opt5) {
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.OK_DONE);
            ButtonType buttonTypeThree = new ButtonType(opt3, ButtonData.OK_DONE);
            ButtonType buttonTypeFour = new ButtonType(opt4, ButtonData.OK_DONE);
            ButtonType buttonTypeCancel = new ButtonType(opt5, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree,
                buttonTypeFour, buttonTypeCancel);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_16, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else if(result.get() == buttonTypeTwo){
                resultR[0] = 1;
            }else if(result.get() == buttonTypeThree){
                resultR[0] = 2;
            }else if(result.get() == buttonTypeFour){
                resultR[0] = 3;
            }else{
                resultR[0] = -1;
            }
        });
        return resultR[0];
    }

    /**
     * JavaFX Four Option Select, WithOut Cancel
     *
     * @param title    Title
     * @param Header   Header
     * @param message  Message
     * @param opt1     Option 1 text
     * @param opt2     Option 2 text
     * @param opt3     Option 3 text
     * @param opt4     Option 4 text
     * @param opt5     Option 5 text
     * @return an integer value of the option chosen.
     */
    public static int JFXFourOptionSelectWithoutCancel(String title, String Header, String message, String opt1, String opt2,
        String opt3, String opt4, String opt5) {
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.OK_DONE);
            ButtonType buttonTypeThree = new ButtonType(opt3, ButtonData.OK_DONE);
            ButtonType buttonTypeFour = new ButtonType(opt4, ButtonData.OK_DONE);
            ButtonType buttonTypeCancel = new ButtonType(opt5, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeThree,
                buttonTypeFour, buttonTypeCancel);
            // The hidden cancel button still lets the window's close control close the dialog.
            // That close yields buttonTypeCancel, which maps to -1.
            alert.getDialogPane().lookupButton(buttonTypeCancel).setVisible(false);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_17, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else if(result.get() == buttonTypeTwo){
                resultR[0] = 1;
            }else if(result.get() == buttonTypeThree){
                resultR[0] = 2;
            }else if(result.get() == buttonTypeFour){
                resultR[0] = 3;
            }else{
                resultR[0] = -1;
            }
        });
        return resultR[0];
    }

    /**
     * Two Option Select (No Cancel)
     *
     * @param title   Title
     * @param header  Header
     * @param message Message
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @param stage   primary stage
     * @return Option Chosen
     */
    public static int JFXTwoOptionSelectWithoutCancel(String title, String header, String message, String opt1,
        String opt2, Stage stage) {
        // stage must be non-null.
        int result = JFXTwoOptionSelectWithoutCancel(title, header, message, opt1, opt2);
        stage.toFront();
        return result;
    }


    /**
     * JavaFX Two Option Select
     *
     * @param title   Title
     * @param Header  Header
     * @param message Message
     * @param opt1    Option 1 Text
     * @param opt2    Option 2 Text
     * @return Option Chosen
     */
    public static int JFXTwoOptionSelectWithoutCancel(String title, String Header, String message, String opt1, String opt2) {
        final int[] resultR = {-1};
        PlatformImpl.runAndWait(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            ButtonType buttonTypeOne = new ButtonType(opt1, ButtonData.OK_DONE);
            ButtonType buttonTypeTwo = new ButtonType(opt2, ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo);
            // With opt2 hidden, the user can only pick opt1 (0) or close the window, which yields
            // the hidden cancel type and maps to -1.
            alert.getDialogPane().lookupButton(buttonTypeTwo).setVisible(false);
            Alert shownAlert = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_18, null, shownAlert);
            Optional<ButtonType> result;
            try {
                result = shownAlert.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            if (result.get() == buttonTypeOne) {
                resultR[0] = 0;
            } else {
                resultR[0] = -1;
            }
        });
        return resultR[0];
    }

    /**
     * Creates a loading dialog whose only (cancel) button is hidden.
     *
     * @param title   Title
     * @param message Message
     * @return the alert, not yet shown
     */
    public static Alert JFXLoadingWithoutCancelDlg(String title, String message) {
        // The alert is built but not shown. The caller shows it, closes it, and must do both on
        // the JavaFX Application Thread.
        Alert alert = new Alert(AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.setGraphic(LoadingImageView);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(microWOLFImage);
        stage.setAlwaysOnTop(false);
        stage.initModality(Modality.APPLICATION_MODAL);
        ButtonType buttonTypeCancel = new ButtonType("cancel", ButtonData.CANCEL_CLOSE);
        // setAll replaces the default OK button of an INFORMATION alert.
        alert.getButtonTypes().setAll(buttonTypeCancel);
        // The dialog is left closable by close() and by the window's close control, through the
        // hidden CANCEL_CLOSE button, while no button is visible. A JavaFX dialog without a cancel
        // button cannot be closed that way.
        alert.getDialogPane().lookupButton(buttonTypeCancel).setVisible(false);
        return alert;
    }


    /**
     * JavaFX Input Dialog
     *
     * @param title   Title
     * @param Header  Header
     * @param message Message
     * @param text    Text label
     * @return String of text
     */
    public static String JFXInputDialog(String title, String Header, String message, String text) {
        final String[] resultString = {null};
        PlatformImpl.runAndWait(() -> {
            TextInputDialog alert = new TextInputDialog(text);
            alert.setTitle(title);
            alert.setHeaderText(Header);
            alert.setContentText(message);
            alert.setGraphic(microWOLFImageView);
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.getIcons().add(microWOLFImage);
            stage.setAlwaysOnTop(true);
            TextInputDialog dialog = alert;
            JoinPoint jp = Factory.makeJP(ajc$tjp_19, null, dialog);
            Optional<String> result;
            try {
                result = dialog.showAndWait();
            } finally {
                UIActivityAspect.aspectOf().afterShowAntWait(jp);
            }
            // Cancel or close leaves the Optional empty, so the method returns null. OK with an
            // empty field returns "".
            result.ifPresent((r) -> {
                resultString[0] = r;
            });
        });
        return resultString[0];
    }

    /**
     * Retrieves a BufferedImage from the Classloader Resource.
     * <p>
     * for example:
     * <p>
     * BufferedImage image = HelperMethods.getImageFromResource("Roman.jpg");
     *
     * @param name Path to the resource
     * @return BufferedImage if it could be read, a placeholder image if reading failed
     */
    public final static BufferedImage getImageFromResource(String name) {
        try {
            // ImageIO.read returns null when no installed reader recognises the format, so the result can
            // be null. An IOException or a missing resource leads to the placeholder.
            return ImageIO.read(HelperMethods.class.getClassLoader().getResource(name));
        } catch (IOException | IllegalArgumentException e) {
            // draw a placeholder showing the name crossed out in red
            BufferedImage img = new BufferedImage(150, 150, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D) img.getGraphics();
            g2.setColor(Color.BLACK);
            g2.setFont(new Font("Calibri", Font.PLAIN, 10));
            g2.drawString(name, 2, 1);
            g2.setColor(Color.RED);
            g2.drawLine(0, 0, img.getWidth(), img.getHeight());
            g2.drawLine(img.getWidth(), 0, 0, img.getHeight());
            return img;
        }
    }

    /**
     * Obtains an integer wavelength to a string
     *
     * @param wavelength integer wavelength
     * @return a string
     */

    public static String getLaserByNameFromWavelength(int wavelength){
        String laserByname;
        // Only the exact wavelengths 405, 488, 561 and 637 are named. Any other value, such as
        // 640, gives "None".
        switch(wavelength){
            case(405):
                laserByname = "Violet";
                break;
            case(488):
                laserByname = "Blue";
                break;
            case(561):
                laserByname = "Yellow";
                break;
            case(637):
                laserByname = "Red";
                break;
            default:
                laserByname = "None";
        }
        return laserByname;
    }

    /**
     * Determines if a machine with the args serialnumber is not one of the early mezzanine boards
     *
     * @param currentSerialNumber serial number of the machine
     * @return false if the serial number belongs to an early mezzanine board, true otherwise
     */
    public static boolean isMachine35Plus(String currentSerialNumber){
        for(String serial : earlyMezzBoardNumbers){
            // The comparison is exact and case-sensitive. A null or unknown serial number returns
            // true.
            if(serial.equals(currentSerialNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the runnable later on the JavaFX Application Thread if called from another thread.
     * If already on the JavaFX Application Thread, then this will act as the run it now method.
     * @param runnable the code to run
     */
    public static void runLater(Runnable runnable) {
        // On the JavaFX Application Thread, the runnable finishes before this method returns. From
        // any other thread it is queued and this method returns at once.
        if (Platform.isFxApplicationThread())
            runnable.run();
        else
            Platform.runLater(runnable);
    }

    /**
     * Attempts to get a config setting from the Config Settings Singleton.
     * @param name Config Setting Name
     * @return Good System Parameter
     */
    public static String getConfigSetting(String name) {
        String configValue = ConfigSettings.get(name);
        // A missing entry shows a blocking error dialog and then throws NumberFormatException,
        // which callers have to handle. An empty string is returned unchanged.
        if (configValue == null) {
            JFXInformationDialogModal("Failed to Load Config File for Entry: " + name, "Config File Error");
            log.error("Invalid Config File for Entry:  " + name);
            // The exception carries no message. The entry name is only in the log line above.
            throw new NumberFormatException();
        }
        return configValue;
    }

    /**
     * Loads up the FXML View
     * @param name name of the FXML file without folder and extension
     * @return Parent, or null if loading failed
     */
    public static Parent loadFXML(String name) {
        // The resource is looked up as fxml/<name>.fxml through WolfLauncher's class loader. An
        // IOException while loading is logged and gives null.
        FXMLLoader fxmlLoader = new FXMLLoader(WolfLauncher.class.getClassLoader().getResource("fxml/"+name+".fxml"));
        try {
            return fxmlLoader.<Parent>load();
        } catch (IOException ex) {
            log.error("Loading: fxml/"+name+".fxml", ex);
        }
        return null;
    }

    private static JoinPoint.StaticPart ajc$tjp_0;

    private static JoinPoint.StaticPart ajc$tjp_1;

    private static JoinPoint.StaticPart ajc$tjp_10;

    private static JoinPoint.StaticPart ajc$tjp_11;

    private static JoinPoint.StaticPart ajc$tjp_12;

    private static JoinPoint.StaticPart ajc$tjp_13;

    private static JoinPoint.StaticPart ajc$tjp_14;

    private static JoinPoint.StaticPart ajc$tjp_15;

    private static JoinPoint.StaticPart ajc$tjp_16;

    private static JoinPoint.StaticPart ajc$tjp_17;

    private static JoinPoint.StaticPart ajc$tjp_18;

    private static JoinPoint.StaticPart ajc$tjp_19;

    private static JoinPoint.StaticPart ajc$tjp_2;

    private static JoinPoint.StaticPart ajc$tjp_3;

    private static JoinPoint.StaticPart ajc$tjp_4;

    private static JoinPoint.StaticPart ajc$tjp_5;

    private static JoinPoint.StaticPart ajc$tjp_6;

    private static JoinPoint.StaticPart ajc$tjp_7;

    private static JoinPoint.StaticPart ajc$tjp_8;

    private static JoinPoint.StaticPart ajc$tjp_9;

    static {
        // The static parts must exist before any dialog method runs, because each one passes its
        // ajc$tjp field to Factory.makeJP.
        ajc$preClinit();
    }

    private static void ajc$preClinit() {
        // Each static part describes one showAndWait call site. The number in the field name has
        // to match the one used at that site, or the activity log records the wrong call.
        Factory factory = new Factory("HelperMethods.java", HelperMethods.class);
        ajc$tjp_0 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "org.controlsfx.dialog.ProgressDialog", "", "", "", "java.util.Optional"), 281);
        ajc$tjp_1 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 316);
        ajc$tjp_2 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 325);
        ajc$tjp_3 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 333);
        ajc$tjp_4 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 430);
        ajc$tjp_5 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 456);
        ajc$tjp_6 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 466);
        ajc$tjp_7 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 484);
        ajc$tjp_8 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 541);
        ajc$tjp_9 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 570);
        ajc$tjp_10 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 594);
        ajc$tjp_11 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 621);
        ajc$tjp_12 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 648);
        ajc$tjp_13 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 684);
        ajc$tjp_14 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 714);
        ajc$tjp_15 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 747);
        ajc$tjp_16 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 785);
        ajc$tjp_17 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 822);
        ajc$tjp_18 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.Alert", "", "", "", "java.util.Optional"), 864);
        ajc$tjp_19 = factory.makeSJP("method-call", factory.makeMethodSig("11", "showAndWait", "javafx.scene.control.TextInputDialog", "", "", "", "java.util.Optional"), 904);
    }
}
