/*
 * Runs a blocking noise check on the FX thread after a cartridge change. Each attempt is a task on
 * a single background thread: it samples the summed OSV impedance counts of the hardware
 * controller over six windows, fills a progress bar in a modal dialog and closes that dialog
 * itself. A failed check leads to one second attempt after a warning, and then to repeated
 * attempts for up to 30 minutes, with failure counts recorded in the user interaction tracker. Any
 * interruption, execution error or timeout while a result is read ends the check with false.
 */
package gui;

import com.sun.javafx.application.PlatformImpl;

import data.structure.RunDataHousing;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.UtilityMethods;

public class OSVDiagnosticGuidedWorkflow {
    private static final Logger log = LogManager.getLogger(OSVDiagnosticGuidedWorkflow.class);
    private HardwareConnectionController mHWC;
    private ExecutorService mExecService;

    public OSVDiagnosticGuidedWorkflow(HardwareConnectionController controller) {
        mHWC = Objects.requireNonNull(controller);
        // One worker thread makes the attempts run one after another, and as a daemon thread it
        // does not keep the JVM running.
        mExecService = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Returns true as soon as any attempt passes. It returns false when called off the FX thread,
     * when the first prompt is not answered with OK, when a result cannot be read, or when 30
     * minutes of retries all fail.
     */
    public boolean newCartridgeBlockingTest() {
        assert (Platform.isFxApplicationThread()) : "Invoked on non-JFX thread.";
        // The assert only fires when assertions are enabled, so this check also covers calls off
        // the FX thread when they are disabled.
        if (!Platform.isFxApplicationThread()) return false;

        ButtonType r = HelperMethods.JFXInformationDialogModalGetResult("Make sure door is closed.");
        if (r != ButtonType.OK) return false;


        ProgressBar progress = new ProgressBar(0);
        progress.setPrefWidth(210);
        progress.setPrefHeight(50);

        // create Alert needed to update status
        Alert dlg = new Alert(Alert.AlertType.CONFIRMATION);
        dlg.setTitle("System Check");
        dlg.setGraphic(null);
        dlg.setContentText(null);
        dlg.setHeaderText(null);

        StackPane mStackPane = new StackPane();
        Label percentage = new Label("0 %");
        percentage.setStyle("-fx-font-weight: bold");
        // The label shows the progress as a whole percentage, cut down rather than rounded: 0.332
        // shows as "33 %".
        progress.progressProperty().addListener((ov, oldValue, newValue) -> percentage.setText(String.valueOf((int) (newValue.doubleValue() * 100d)) + " %"));
        mStackPane.getChildren().addAll(progress, percentage);
        // set the scene panel on the Alert
        dlg.getDialogPane().setContent(mStackPane);

        // The dialog's only button is an invisible cancel-type button. JavaFX closes a dialog only
        // when it has such a button, and without a visible one the dialog closes through the
        // worker's dlg.close call.
        ButtonType Cancel = new ButtonType("", ButtonBar.ButtonData.CANCEL_CLOSE);
        dlg.getButtonTypes().setAll(Cancel);
        dlg.getDialogPane().lookupButton(Cancel).setVisible(false);


        // The task is submitted before the dialog is shown, because showAndWait blocks this thread
        // until the task closes the dialog.
        Future<Boolean> initialTask = mExecService.submit(createProgressBarWork(progress, dlg));
        Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.getIcons().add(new Image("images/Icon.png"));

        dlg.showAndWait();
        try {
            // The worker closes the dialog 500 ms after it decides its result, so when showAndWait
            // returns the future is normally already done and a zero timeout reads it without
            // waiting.
            if (initialTask.get(0, TimeUnit.SECONDS)) {
                return true;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            UtilityMethods.printStackTrace(e);
            return false;
        } finally {
            dlg.close();
        }

        // Second attempt after a noise warning; the same progress bar and dialog are reused, and
        // the task resets the bar to zero.
        HelperMethods.getInstance().JFXInformationDialogModal("High noise detected. \n\n Make sure WOLF is not near a vibration source and limit brightness of nearby lights.\n\n Press OK when issue resolved to try again.");
        Future<Boolean> secondTry = mExecService.submit(createProgressBarWork(progress,dlg));
        dlg.showAndWait();
        try {
            if (secondTry.get(0, TimeUnit.SECONDS)) {
                return true;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            UtilityMethods.printStackTrace(e);
            return false;
        } finally {
            dlg.close();
        }

        // Reached only after two failed attempts; the tracker counts it once here and once more if
        // the timed retries also fail.
        NanoGUI.mUserInteractionTracker.incOSVBegCheckFailureCounter();

        HelperMethods.getInstance().JFXInformationDialogModal("Clean cartridge fixture following procedure in instrument manual. \n\n Press OK to start testing cycle (up to 30 minutes).");
        dlg.close();

        //run for up to 30 minutes
        long startTime = System.currentTimeMillis();
        // Each attempt takes about 18 seconds, six windows of 3 seconds, so the 1 800 000 ms limit
        // allows roughly a hundred attempts; the limit is checked only between attempts.
        while (System.currentTimeMillis() - startTime <= 1800000) {
            Future<Boolean> retry = mExecService.submit(createProgressBarWork(progress,dlg));
            dlg.showAndWait();
            try {
                // Here the result may be read for up to one second instead of zero; a timeout
                // still ends the whole check with false.
                if (retry.get(1, TimeUnit.SECONDS)) {
                    return true;
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                UtilityMethods.printStackTrace(e);
                return false;
            } finally {
                dlg.close();
            }
        }

        NanoGUI.mUserInteractionTracker.incOSVBegCheckFailureCounter();

        HelperMethods.getInstance().JFXInformationDialogModal("Cartridge fixture still not clean after 30 minute test, please contact support@vendor.example");
        return false;
    }

    /**
     * Builds one check attempt. For each of six windows it waits 500 ms, reads the summed A, B and
     * C OSV impedance counts, waits 2500 ms and reads them again, then stores the increase. Two or
     * more windows with an increase of 1 or more fail the attempt. For example, increases
     * 0,1,0,3,0,0 give two failures and the result false.
     */
    private Callable<Boolean> createProgressBarWork(ProgressBar bar, Alert dlg) {
        return () -> {
            Platform.runLater(() -> bar.setProgress(0));
            // The threshold reset is done while holding the controller's monitor, so it does not
            // run at the same time as other code that synchronizes on the same controller.
            synchronized (mHWC) {
                mHWC.changeOSVThresholdsToDefault(false);
            }
            RunDataHousing temp;
            int startingValues;
            int finalValue;
            int[] binDeltas = new int[6];
            for (int i = 0; i < binDeltas.length; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    log.error("Thread sleep interrupted in create progress bar work",e);
                }
                temp = mHWC.getRunDataHousing();
                startingValues = (int) (temp.getOSVAImpedanceCount() + temp.getOSVBImpedanceCount() + temp.getOSVCImpedanceCount());
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    log.error("Thread sleep interrupted in create progress bar work", e);
                }
                temp = mHWC.getRunDataHousing();
                finalValue = (int) (temp.getOSVAImpedanceCount() + temp.getOSVBImpedanceCount() + temp.getOSVCImpedanceCount());
                binDeltas[i] = finalValue - startingValues;
                // The bar grows by 0.166 per window, on the FX thread. A value whose decimal text
                // contains 0.498 becomes 0.5 and one containing 0.998 becomes 1, because six plain
                // steps would reach only 0.996.
                Platform.runLater(() -> {
                    double progress = bar.getProgress();
                    progress += .166;
                if (String.valueOf(progress).contains("0.498")) {
                    progress = .5;
                } else if (String.valueOf(progress).contains("0.998")) {
                    progress = 1;
                }
                bar.setProgress(progress);
            });
            }
            // Every window's increase is logged, whether or not it counts as a failure.
            int failureCounter = 0;
            for (int i = 0; i < binDeltas.length; i++) {
                if (binDeltas[i] >= 1) {
                    failureCounter++;
                }
                log.info("OSV Noise " + i + " Calculation Delta: " + binDeltas[i]);
            }
            if (failureCounter >= 2) {
                // Both outcomes close the dialog the same way: a short-lived thread waits 500 ms
                // and then closes it on the FX thread, which lets the blocked showAndWait in the
                // caller return.
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        log.error("Thread sleep interrupted ",e1);
                    }
                    PlatformImpl.runLater(dlg::close);
                }).start();
                return false;
            } else {
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        log.error("Thread sleep interrupted ",e1);
                    }
                    Platform.runLater(dlg::close);
                }).start();
                return true;
            }
        };
    }
}
