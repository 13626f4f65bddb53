/*
 * Walks the user through preparing the instrument for transport: it checks the hardware link and
 * idle status, opens chip alignment if needed, stops both pumps, then alternates confirmation
 * dialogs with motor moves. Each move is started on its own thread, which is never joined. A
 * blocking progress dialog then holds the flow until its worker task ends or the user aborts. The
 * static aborted flag, set by that dialog's Abort button, is checked after every move to end the
 * sequence early. Confirming the last step fires a close request on the main window.
 */
package gui_controller;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import controller.wolf.ICommandPumps;

import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.NanoGUI;

import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.dialog.ProgressDialog;

import view.chipAlignment.ChipAlignmentGUI;

public class ShippingLockController {
    /**
     * Log4j2 logger.
     */
    private static final Logger log = LogManager.getLogger(ShippingLockController.class);

    /**
     * Shared by all instances and created lazily on the first call to start, so later runs reuse
     * the same images.
     */
    private static ImageView microWOLFImageView = null;
    private static Image microWOLFImage = null;

    /**
     * Written only by showProgressBar, which clears it when each dialog opens and sets it on
     * Abort; start reads it after every dialog returns.
     */
    private static boolean aborted = false;

    public void start() {
        NanoGUI gui = NanoGUI.returnGUI();
        HardwareConnectionController hardwareController = gui.getHardwareConnectionController();

        if (microWOLFImageView == null) microWOLFImageView = new ImageView(new Image("images/microWolf.png"));
        if (microWOLFImage == null) microWOLFImage = new Image("images/microWolf.png");

        // Checked after the images load, so a missing controller still leaves the images cached.
        if (hardwareController == null) {
            log.error("Error, hardwareController is hull!");
            return;
        }
        log.info("User Launched Shipping Lock Workflow");

        // Basic checks
        if (!hardwareController.isSorterConnected()) {
            HelperMethods.getInstance().JFXInformationDialogModal("Must connect to WOLF before continuing movement workflow.");
            return;
        }

        if (NanoGUIModel.getWolfStatus() != WorkflowStatus.IDLE) {
            HelperMethods.getInstance().JFXInformationDialogModal("System must be idle.");
            return;
        }

        // Later steps call ChipAlignmentGUI.getController() with no null check, so the workflow is
        // opened here first when no controller exists yet.
        if (ChipAlignmentGUI.getController() == null) {
            gui.openChipAlignmentWorkflow();
            NanoGUI.getChipAlignmentGUI().stage.toFront();
        }

        // Set flow rates to 0
        hardwareController.setPumpRate(ICommandPumps.SHEATH_PUMP_ADDRESS, 0);
        hardwareController.setPumpRate(ICommandPumps.SAMPLE_PUMP_ADDRESS, 0);

        // Ask user if they want to prepare the WOLF for transport
        int option = HelperMethods.JFXTwoOptionSelect("Moving WOLF?", null, "Do you want to prepare your WOLF for transport?", "YES", "NO");
        // Index 0 is the first button, YES; any other result, such as NO or closing the dialog,
        // ends the workflow before any motor moves.
        if (option != 0) {
            return;
        }

        int option2 = HelperMethods.JFXTwoOptionSelectWithoutCancel("Remove Cartridge", null, "Remove cartridge from fixture, press OK to continue.", "OK", "");
        if (option2 != 0) {
            return;
        }

        // Homing motors
        new Thread(() -> {
            ChipAlignmentGUI.getController().getModel().setForceHome(true);
            ChipAlignmentGUI.getController().homeAll();
        }).start();

        // The homing thread is not awaited; the flow moves on once this dialog closes, either when
        // the worker finishes or on Abort.
        Task tenSecondsWorker = HelperMethods.createSecWorker(10);
        showProgressBar("Motors Are Homing", tenSecondsWorker);

        if (aborted) return;

        float[] alignedChannel = ChipAlignmentGUI.getController().getModel().getCenterChannel();
        // Zeroing index 0 targets the centre channel with the first axis at zero, as the next move
        // expects.
        alignedChannel[0] = 0;

        // Moving motors to the center channel with the first axis at zero
        new Thread(() -> ChipAlignmentGUI.getController().moveAllAbsoluteParallelThreadPrecise(alignedChannel[0], alignedChannel[1], alignedChannel[2])).start();

        tenSecondsWorker = HelperMethods.createSecWorker(10);

        showProgressBar("Motors Are Moving", tenSecondsWorker);

        if (aborted) {
            return;
        }

        int option3 = HelperMethods.JFXTwoOptionSelectWithoutCancel("Retrieve Shipping Lock", null, "Retrieve Shipping Lock", "OK", "");
        if (option3 != 0) {
            return;
        }

        int option4 = HelperMethods.JFXTwoOptionSelectWithoutCancel("Screw In Lock", null, "Screw In Lock", "OK", "");
        if (option4 != 0) {
            return;
        }


        new Thread(() -> {
            ChipAlignmentGUI.getController().getModel().setForceHome(true);
            ChipAlignmentGUI.getController().homeAll();
        }).start();

        tenSecondsWorker = HelperMethods.createSecWorker(10);
        showProgressBar("Motors Are Homing", tenSecondsWorker);

        if (aborted) {
            return;
        }

        int option5 = HelperMethods.JFXTwoOptionSelectWithoutCancel("Shutdown Process", null, "Power off WOLF, then unplug WOLF from power supply and prepare for transport.", "OK", "");
        if (option5 != 0) {
            return;
        }

        // Sending a close request rather than closing the stage lets the main window's own close
        // handling run, as if the user had closed it.
        gui.getStage().fireEvent(new WindowEvent(gui.getStage(), WindowEvent.WINDOW_CLOSE_REQUEST));

    }

    /**
     * Blocks the caller until the task ends or Abort is pressed; the task runs on a new thread so
     * the dialog can track its progress.
     */
    private static void showProgressBar(String message, Task tasks) {
        aborted = false;

        ProgressDialog dialog = new ProgressDialog(tasks);
        new Thread(tasks).start();

        dialog.setTitle(message);
        dialog.setHeaderText(null);
        dialog.setGraphic(null);
        dialog.getDialogPane().getStylesheets().clear();
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();

        stage.getIcons().add(new Image("images/microWolf.png"));

        dialog.setOnCloseRequest(event -> tasks.cancel());

        DialogPane dialogPane = dialog.getDialogPane();
        ButtonType buttonTypeAbort = new ButtonType("Abort");
        dialogPane.getButtonTypes().add(buttonTypeAbort);

        final Button AbortButton = (Button) dialogPane.lookupButton(buttonTypeAbort);

        // Consuming the window close request disables the title bar close button, so Abort is the
        // only way to leave before the task ends.
        stage.setOnCloseRequest(event -> event.consume());

        AbortButton.setOnAction(event -> {
            UIActivityLogUtil.buttonClicked(event);
            tasks.cancel();
            dialog.close();
            // Set after close so start sees the abort as soon as showAndWait returns.
            aborted = true;
        });

        dialog.showAndWait();
    }
}
