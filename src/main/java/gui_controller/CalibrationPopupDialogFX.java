/*
 * Shows a non-modal JavaFX warning window when a calibration run reports a concentration problem,
 * and passes the user's choice back to the calibration thread. The constructor picks one of three
 * warning codes and builds the message and two buttons. It blocks the window's own close box, so
 * the dialog goes away only through Pause or Continue Anyway, and both buttons end in closeDialog.
 * showDialog and closeDialog queue their window work on the JavaFX application thread, so either
 * can be called from another thread.
 */
package gui_controller;

import controller.wolf.CalibrationThread;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class CalibrationPopupDialogFX {

    private VBox rootBox;         //main root
    private HBox buttonBox;     //button row

    private Stage dialog;

    private Label mMessageLabel;
    private Button mPauseButton, mContinueButton;
    /**
     * Static, so one value is shared by every dialog instance: -1 after Pause, 1 after Continue
     * Anyway.
     */
    private static int mReturnValue;
    /**
     * The three codes the constructor accepts as its label argument; index 0 is the
     * high-concentration case that closeDialog treats differently.
     */
    private static String[] mWarningTypes = {"SH", "BL", "BSL"};
    private String mWarningType;
    private CalibrationThread caliThread;

    public CalibrationPopupDialogFX(CalibrationThread thread, String label) {

        caliThread = thread;

        //root box creation
        rootBox = new VBox();
        rootBox.setAlignment(Pos.CENTER);
        rootBox.setPrefSize(700, 200);
        rootBox.setSpacing(10d);

        //dialog creation
        dialog = new Stage();
        // The scene wraps rootBox now; the label and buttons added to rootBox further down still
        // appear because the scene holds that same node.
        createScene();

        //buttonBox creation
        buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(30d);

        // The label must equal one of the three codes; any other value leaves mMessageLabel null
        // and the styling call after this chain throws.
        if (label.equals(mWarningTypes[0])) {
            dialog.setTitle("High Concentration");
            mMessageLabel = new Label("Sample concentration is high.\n"
                    + "Recommended to pause calibration and dilute sample or sort delay may not be accurate.");
            this.setWarningType(mWarningTypes[0]);
        } else if (label.equals(mWarningTypes[1])) {
            dialog.setTitle("Low Concentration");
            mMessageLabel = new Label("Bead concentration is low.\n"
                    + "Recommended to pause calibration and mix the bead vial");
            this.setWarningType(mWarningTypes[1]);
        } else if (label.equals(mWarningTypes[2])) {
            dialog.setTitle("Low Concentration");
            mMessageLabel = new Label("Bead concentration is still low and will result in extended calibration times.\n"
                    + "Recommended to load a new bead vial and contact support@vendor.example");
            this.setWarningType(mWarningTypes[2]);
        }
        mMessageLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px");
        mMessageLabel.setAlignment(Pos.CENTER);
        mMessageLabel.setPrefSize(680d, 100d);

        mPauseButton = new Button("Pause");
        mPauseButton.setPrefSize(180d, 20d);
        mPauseButton.setStyle("-fx-font-size: 16px");
        mPauseButton.setOnAction((ActionEvent e) -> {
            setReturnValue(-1);
            // Only Pause tells the thread to cancel; Continue Anyway records its choice and closes
            // without touching that flag.
            thread.setCalibrationCancelConcentration(true);
            closeDialog();
        });
        mContinueButton = new Button("Continue Anyway");
        mContinueButton.setPrefSize(180d, 20d);
        mContinueButton.setStyle("-fx-font-size: 16px");
        mContinueButton.setOnAction((ActionEvent e) -> {
            setReturnValue(1);
            closeDialog();
        });

        buttonBox.getChildren().addAll(mPauseButton, mContinueButton);
        rootBox.getChildren().addAll(mMessageLabel, buttonBox);

        //dialog icon
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        // Modality NONE leaves the other application windows usable while the warning is up.
        dialog.initModality(Modality.NONE);

        // Consuming the request keeps the window open when the user clicks its close box.
        dialog.setOnCloseRequest((WindowEvent event) -> {
            // do nothing so it can't be closed
            event.consume();
        });

    }

    /**
     * Close Dialog
     */
    public void closeDialog() {
        // The low-bead warnings (BL, BSL) raise the thread's attempt count each time they close;
        // the high-concentration warning does not.
        if (!this.mWarningType.equals("SH")) {
            caliThread.increaseConcentrationPompUpAttemps();
        }
        // Clearing the flag tells the thread that no prompt is showing, whichever button was
        // pressed.
        caliThread.setConcentrationPromptUp(false);
        // Window changes must happen on the JavaFX application thread, so the close is queued
        // there rather than called directly.
        Platform.runLater(() -> dialog.close());

    }

    /**
     * Show the dialog
     */
    public void showDialog() {
        Platform.runLater(() -> dialog.show());
    }

    /**
     * Create and set scene for dialog
     */
    public void createScene() {
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }

    public void setReturnValue(int retVal) {
        this.mReturnValue = retVal;
    }

    public int getReturnValue() {
        return this.mReturnValue;
    }

    public void setWarningType(String type) {
        this.mWarningType = type;
    }

    public String getWarningType() {
        return this.mWarningType;
    }
}
