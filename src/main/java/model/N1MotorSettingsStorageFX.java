package model;

import gui.FormattedDoubleStringConverter;
import gui.FormattedIntegerStringConverter;
import gui.HelperMethods;

import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import tcp.packets.IN1BodyPacket;
import tcp.packets.N1SettingsPacket;
import tcp.packets.SendN1Command;

/**
 * N1MotorSettingsStorageFX stores the X, Y and Z motor settings for the N1 and shows a dialog to edit them. This class is designed as a singleton.
 */
public class N1MotorSettingsStorageFX
{
    /**
     * Created lazily by getInstance. The constructor builds a Stage, which JavaFX requires on the
     * FX application thread, so the first getInstance call must come from that thread.
     */
    private static N1MotorSettingsStorageFX instance = null;
    private final String setFontBold = "-fx-font-weight : bold";
    /**
     * This fixed stepping mode goes into the packet for every axis, and no control in the dialog
     * edits it.
     */
    private final byte mSteppingMode = 0x10;
    VBox rootBox;
    Stage dialog;

    // Default X Settings
    private short mXFullStepsPerSecond = 1200;
    private int mXAcceleration = 12000;
    private float mXHoldCurrent = 0.1f;
    private float mXMoveCurrent = 0.6f;

    // Default Y Settings
    private short mYFullStepsPerSecond = 1200;
    private int mYAcceleration = 12000;
    private float mYHoldCurrent = 0.1f;
    private float mYMoveCurrent = 0.6f;

    // Default Z Settings
    private short mZFullStepsPerSecond = 1200;
    private int mZAcceleration = 12000;
    private float mZHoldCurrent = 0.1f;
    private float mZMoveCurrent = 0.6f;

    /**
     * Constructor. Builds the dialog stage and its scene.
     */
    public N1MotorSettingsStorageFX()
    {
        rootBox = new VBox();
        rootBox.setPrefSize(850, 145);
        dialog = new Stage();
        createScene();


        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
    }

    /**
     * Returns an instance of the this singleton
     * @return the instance of the this singleton
     */
    public static synchronized N1MotorSettingsStorageFX getInstance()
    {
        if (instance == null)
        {
            synchronized (N1MotorSettingsStorageFX.class)
            {
                if (instance == null)
                    instance = new N1MotorSettingsStorageFX();
            }
        }
        return instance;
    }

    /**
     * displays the GUI for the user to specify values for the X, Y and Z motors.
     */
    public void displayDlg()
    {
        // Every call builds new spinners, labels and buttons, so clearing first keeps rows from
        // stacking up on repeated opens. The scene and stage themselves are built only once.
        rootBox.getChildren().clear();
        rootBox.setSpacing(5);
        rootBox.setAlignment(Pos.CENTER);

        HBox[] HBoxs = new HBox[5];
        for (int i = 0; i < HBoxs.length; i++)
        {
            HBoxs[i] = new HBox();
            HBoxs[i].setSpacing(5);
            HBoxs[i].setAlignment(Pos.CENTER);
            HBoxs[i].setPadding(new Insets(0, 5, 0, 5));
        }

        // Need to store the originals values on screen creation if the user wants to reset the values. Also pre-loads values when it's displayed.
        short oldXFullStepsPerSecond = mXFullStepsPerSecond;
        // The Reset handler captures these snapshots, so Reset returns to the values stored when
        // this particular call ran, not to the defaults.
        int oldXAcceleration = mXAcceleration;
        float oldXHoldCurrent = mXHoldCurrent;
        float oldXMoveCurrent = mXMoveCurrent;

        short oldYFullStepsPerSecond = mYFullStepsPerSecond;
        int oldYAcceleration = mYAcceleration;
        float oldYHoldCurrent = mYHoldCurrent;
        float oldYMoveCurrent = mYMoveCurrent;

        short oldZFullStepsPerSecond = mZFullStepsPerSecond;
        int oldZAcceleration = mZAcceleration;
        float oldZHoldCurrent = mZHoldCurrent;
        float oldZMoveCurrent = mZMoveCurrent;

        // Format strings which are applied to the spinners.
        FormattedIntegerStringConverter formattedIntegerStringConverter = new FormattedIntegerStringConverter(new DecimalFormat("#####"));
        // Acceleration goes up to 500000, which has six digits, so it gets the six-place
        // converter; FSPS tops out at 20000, which fits the five-place one.
        FormattedIntegerStringConverter largerFormattedIntegerStringConverter = new FormattedIntegerStringConverter(new DecimalFormat("######"));
        // Formatting rounds to three decimals. A float default such as 0.1f widens to about
        // 0.10000000149 as a double and still shows as 0.1.
        FormattedDoubleStringConverter formattedDoubleStringConverter = new FormattedDoubleStringConverter(new DecimalFormat("#.###"));

        //XSettings
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        Spinner<Integer> xFSPSSpinner = new Spinner<>();
        // The upper bound of 20000 fits in a short (maximum 32767), so shortValue() in Apply keeps
        // the number intact. Raising this bound past 32767 would make the stored value wrap to a
        // negative.
        SpinnerValueFactory<Integer> xFSPSSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, 20000, oldXFullStepsPerSecond, 100);
        xFSPSSpinnerValueFactory.setConverter(formattedIntegerStringConverter);
        xFSPSSpinner.setValueFactory(xFSPSSpinnerValueFactory);
        xFSPSSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        xFSPSSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            // This runs only when focus leaves the spinner. An editable Spinner keeps typed text
            // uncommitted until Enter, so without this getValue(), which Apply reads, would still
            // return the previous number.
            if (!newValue)
            {
                xFSPSSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Integer> xAccelSpinner = new Spinner<>();
        SpinnerValueFactory<Integer> xAccelSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                3000, 500000, oldXAcceleration, 1000);
        xAccelSpinnerValueFactory.setConverter(largerFormattedIntegerStringConverter);
        xAccelSpinner.setValueFactory(xAccelSpinnerValueFactory);
        xAccelSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        xAccelSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                xAccelSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Double> xHCurrentSpinner = new Spinner<>();
        // The range is 0.0 to 1.0 in steps of 0.1. The chosen double is narrowed back to float
        // when Apply stores it.
        SpinnerValueFactory<Double> xHCurrentSpinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0, 1.0, oldXHoldCurrent, 0.1);
        xHCurrentSpinnerValueFactory.setConverter(formattedDoubleStringConverter);
        xHCurrentSpinner.setValueFactory(xHCurrentSpinnerValueFactory);
        xHCurrentSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        xHCurrentSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                xHCurrentSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Double> xMCurrentSpinner = new Spinner<>();
        SpinnerValueFactory<Double> xMCurrentSpinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0, 1.0, oldXMoveCurrent, 0.1);
        xMCurrentSpinnerValueFactory.setConverter(formattedDoubleStringConverter);
        xMCurrentSpinner.setValueFactory(xMCurrentSpinnerValueFactory);
        xMCurrentSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        xMCurrentSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                xMCurrentSpinner.increment(0); // won't change value, but will commit editor
            }
        });
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        //YSettings
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        Spinner<Integer> yFSPSSpinner = new Spinner<>();
        SpinnerValueFactory<Integer> yFSPSSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, 20000, oldYFullStepsPerSecond, 100);
        yFSPSSpinnerValueFactory.setConverter(formattedIntegerStringConverter);
        yFSPSSpinner.setValueFactory(yFSPSSpinnerValueFactory);
        yFSPSSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        yFSPSSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                yFSPSSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Integer> yAccelSpinner = new Spinner<>();
        SpinnerValueFactory<Integer> yAccelSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                3000, 500000, oldYAcceleration, 1000);
        yAccelSpinnerValueFactory.setConverter(largerFormattedIntegerStringConverter);
        yAccelSpinner.setValueFactory(yAccelSpinnerValueFactory);
        yAccelSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        yAccelSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                yAccelSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Double> yHCurrentSpinner = new Spinner<>();
        SpinnerValueFactory<Double> yHCurrentSpinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0, 1.0, oldYHoldCurrent, 0.1);
        yHCurrentSpinnerValueFactory.setConverter(formattedDoubleStringConverter);
        yHCurrentSpinner.setValueFactory(yHCurrentSpinnerValueFactory);
        yHCurrentSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        yHCurrentSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                yHCurrentSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Double> yMCurrentSpinner = new Spinner<>();
        SpinnerValueFactory<Double> yMCurrentSpinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0, 1.0, oldYMoveCurrent, 0.1);
        yMCurrentSpinnerValueFactory.setConverter(formattedDoubleStringConverter);
        yMCurrentSpinner.setValueFactory(yMCurrentSpinnerValueFactory);
        yMCurrentSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        yMCurrentSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                yMCurrentSpinner.increment(0); // won't change value, but will commit editor
            }
        });
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        //ZSettings
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        Spinner<Integer> zFSPSSpinner = new Spinner<>();
        SpinnerValueFactory<Integer> zFSPSSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, 20000, oldZFullStepsPerSecond, 100);
        zFSPSSpinnerValueFactory.setConverter(formattedIntegerStringConverter);
        zFSPSSpinner.setValueFactory(zFSPSSpinnerValueFactory);
        zFSPSSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        zFSPSSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                zFSPSSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Integer> zAccelSpinner = new Spinner<>();
        SpinnerValueFactory<Integer> zAccelSpinnerValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                3000, 500000, oldZAcceleration, 1000);
        zAccelSpinnerValueFactory.setConverter(largerFormattedIntegerStringConverter);
        zAccelSpinner.setValueFactory(zAccelSpinnerValueFactory);
        zAccelSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        zAccelSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                zAccelSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Double> zHCurrentSpinner = new Spinner<>();
        SpinnerValueFactory<Double> zHCurrentSpinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0, 1.0, oldZHoldCurrent, 0.1);
        zHCurrentSpinnerValueFactory.setConverter(formattedDoubleStringConverter);
        zHCurrentSpinner.setValueFactory(zHCurrentSpinnerValueFactory);
        zHCurrentSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        zHCurrentSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                zHCurrentSpinner.increment(0); // won't change value, but will commit editor
            }
        });

        Spinner<Double> zMCurrentSpinner = new Spinner<>();
        SpinnerValueFactory<Double> zMCurrentSpinnerValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                0.0, 1.0, oldZMoveCurrent, 0.1);
        zMCurrentSpinnerValueFactory.setConverter(formattedDoubleStringConverter);
        zMCurrentSpinner.setValueFactory(zMCurrentSpinnerValueFactory);
        zMCurrentSpinner.setEditable(true);

        // These listener changes the listened to field when the user tabs off the axis settings
        zMCurrentSpinner.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                zMCurrentSpinner.increment(0); // won't change value, but will commit editor
            }
        });
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        Label emptyLabel = new Label("");
        Label XMotor = new Label("X Motor");
        Label YMotor = new Label("Y Motor");
        Label ZMotor = new Label("Z Motor");

        XMotor.setStyle(setFontBold);
        YMotor.setStyle(setFontBold);
        ZMotor.setStyle(setFontBold);

        Label spaceLabel = new Label("");
        // Each row splits the root width into one 0.15 label column, three 0.15 axis columns and a
        // 0.40 spacer, which totals 1.0. At the preferred 850 px each column is 127.5 px and the
        // spacer is 340 px, before the 5 px spacing and padding.
        emptyLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        XMotor.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        YMotor.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        ZMotor.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        spaceLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));

        HBoxs[0].getChildren().addAll(emptyLabel, XMotor, YMotor, ZMotor, spaceLabel);

        Label FSPS = new Label("FSPS");
        FSPS.setStyle(setFontBold);
        Label spaceLabel1 = new Label("");
        FSPS.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        xFSPSSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        yFSPSSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        zFSPSSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        spaceLabel1.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));

        HBoxs[1].getChildren().addAll(FSPS, xFSPSSpinner, yFSPSSpinner, zFSPSSpinner, spaceLabel1);

        Label Acceleration = new Label("Acceleration");
        Acceleration.setStyle(setFontBold);
        Acceleration.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        xAccelSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        yAccelSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        zAccelSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));

        HBoxs[2].getChildren().addAll(Acceleration, xAccelSpinner, yAccelSpinner, zAccelSpinner);

        Label holdCurrent = new Label("Hold Current");
        holdCurrent.setStyle(setFontBold);
        Label spaceLabel2 = new Label("");
        holdCurrent.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        xHCurrentSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        yHCurrentSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        zHCurrentSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        spaceLabel2.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));

        HBoxs[3].getChildren().addAll(holdCurrent, xHCurrentSpinner, yHCurrentSpinner, zHCurrentSpinner, spaceLabel2);

        Label moveCurrent = new Label("Move Current");
        moveCurrent.setStyle(setFontBold);
        Label spaceLabel3 = new Label("");
        moveCurrent.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        xMCurrentSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        yMCurrentSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        zMCurrentSpinner.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.15));
        spaceLabel3.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.40));

        HBoxs[4].getChildren().addAll(moveCurrent, xMCurrentSpinner, yMCurrentSpinner, zMCurrentSpinner, spaceLabel3);

        Button restoreButton = new Button("Restore To Defaults");
        Button resetButton = new Button("Reset");
        Button applyButton = new Button("Apply");

        restoreButton.setStyle(setFontBold);
        resetButton.setStyle(setFontBold);
        applyButton.setStyle(setFontBold);

        restoreButton.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.2));
        resetButton.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.1));
        applyButton.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.1));

        // Row 2 has no spacer. These buttons take its place at 0.2 + 0.1 + 0.1 = 0.4 of the width,
        // matching the spacer in the other rows.
        HBoxs[2].getChildren().addAll(restoreButton, resetButton, applyButton);

        //restore button resets the axis settings to their default values
        restoreButton.setOnAction(event ->
        {
            //XSettings
            mXFullStepsPerSecond = 1200;
            // Restore writes the stored fields directly and leaves the spinners untouched. The
            // dialog then closes, and the next displayDlg builds its spinners from these values.
            // These numbers must stay equal to the field initialisers.
            mXAcceleration = 12000;
            mXHoldCurrent = 0.1f;
            mXMoveCurrent = 0.6f;

            //YSettings
            mYFullStepsPerSecond = 1200;
            mYAcceleration = 12000;
            mYHoldCurrent = 0.1f;
            mYMoveCurrent = 0.6f;

            //ZSettings
            mZFullStepsPerSecond = 1200;
            mZAcceleration = 12000;
            mZHoldCurrent = 0.1f;
            mZMoveCurrent = 0.6f;

            //get the Helper methods dialog to notify the user that settings have been restored
            HelperMethods.getInstance().JFXInformationDialogModal("Motor Settings Reverted To Original Values");

            //close the dialog
            closeDialog();
        });

        // resetButton reverts back to the settings prior to when the screen was presented.
        resetButton.setOnAction(event ->
        {
            // Reset only moves the spinners, and the stored fields keep their values until Apply
            // is pressed. The casts give each factory the Integer or Double it holds.
            xFSPSSpinner.getValueFactory().setValue((int) oldXFullStepsPerSecond);
            xAccelSpinner.getValueFactory().setValue(oldXAcceleration);
            xHCurrentSpinner.getValueFactory().setValue((double) oldXHoldCurrent);
            xMCurrentSpinner.getValueFactory().setValue((double) oldXMoveCurrent);

            yFSPSSpinner.getValueFactory().setValue((int) oldYFullStepsPerSecond);
            yAccelSpinner.getValueFactory().setValue(oldYAcceleration);
            yHCurrentSpinner.getValueFactory().setValue((double) oldYHoldCurrent);
            yMCurrentSpinner.getValueFactory().setValue((double) oldYMoveCurrent);

            zFSPSSpinner.getValueFactory().setValue((int) oldZFullStepsPerSecond);
            zAccelSpinner.getValueFactory().setValue(oldZAcceleration);
            zHCurrentSpinner.getValueFactory().setValue((double) oldZHoldCurrent);
            zMCurrentSpinner.getValueFactory().setValue((double) oldZMoveCurrent);

            HelperMethods.getInstance().JFXInformationDialogModal("Motor Settings Reverted To Prior Opening");
        });

        //applyButton stores the values currently shown in the spinners
        applyButton.setOnAction(event ->
        {
            //XSettings
            mXFullStepsPerSecond = xFSPSSpinner.getValue().shortValue();
            // Apply reads each spinner's committed value. The focus listeners keep that value in
            // step with text typed into a spinner the user has left.
            mXAcceleration = xAccelSpinner.getValue();
            mXHoldCurrent = xHCurrentSpinner.getValue().floatValue();
            mXMoveCurrent = xMCurrentSpinner.getValue().floatValue();
            //YSettings
            mYFullStepsPerSecond = yFSPSSpinner.getValue().shortValue();
            mYAcceleration = yAccelSpinner.getValue();
            mYHoldCurrent = yHCurrentSpinner.getValue().floatValue();
            mYMoveCurrent = yMCurrentSpinner.getValue().floatValue();
            //ZSettings
            mZFullStepsPerSecond = zFSPSSpinner.getValue().shortValue();
            mZAcceleration = zAccelSpinner.getValue();
            mZHoldCurrent = zHCurrentSpinner.getValue().floatValue();
            mZMoveCurrent = zMCurrentSpinner.getValue().floatValue();

            HelperMethods.getInstance().JFXInformationDialogModal("Motor Settings Applied.");
        });

        for (HBox box : HBoxs)
        { rootBox.getChildren().add(box); }

        // Showing is queued with runLater, so the window appears only after this method returns.
        showDialog();
    }

    /**
     * Builds a settings packet for the Z position motor
     * @return IN1BodyPacket with the Z motor settings
     */
    public IN1BodyPacket getZPositionMotorSettings()
    {
        // The packet takes the fields as they are at call time, so only values stored by Apply or
        // Restore are sent, never unapplied spinner edits.
        return (IN1BodyPacket) new N1SettingsPacket(SendN1Command.N1Servo.Z, mSteppingMode, mZFullStepsPerSecond, mZAcceleration, mZHoldCurrent, mZMoveCurrent);
    }

    /**
     * Builds a settings packet for the Y position motor
     * @return IN1BodyPacket with the Y motor settings
     */
    public IN1BodyPacket getYPositionMotorSettings()
    {
        return (IN1BodyPacket) new N1SettingsPacket(SendN1Command.N1Servo.Y, mSteppingMode, mYFullStepsPerSecond, mYAcceleration, mYHoldCurrent, mYMoveCurrent);
    }

    /**
     * Builds a settings packet for the X position motor
     * @return IN1BodyPacket with the X motor settings
     */
    public IN1BodyPacket getXPositionMotorSettings()
    {
        return (IN1BodyPacket) new N1SettingsPacket(SendN1Command.N1Servo.X, mSteppingMode, mXFullStepsPerSecond, mXAcceleration, mXHoldCurrent, mXMoveCurrent);
    }

    /**
     * Hide the dialog
     */
    public void closeDialog()
    {
        //the application needs to run in the context of the FX application thread in order to close the dialog
        Platform.runLater(() ->
        {
            // Closing is queued, not immediate. Even when called on the FX thread, the window
            // stays open until the current event handler returns.
            dialog.close();
        });

    }

    /**
     * Show the dialog
     */
    public void showDialog()
    {
        //the application needs to run in the context of the FX application thread in order to show the dialog
        Platform.runLater(() ->
        {
            dialog.show();
        });

    }

    /**
     * Create and add the scene content
     */
    public void createScene()
    {
        //define the dialog scene with all relevant content
        Scene dialogScene = new Scene(rootBox);
        // The scene wraps rootBox once. displayDlg only replaces rootBox's children, so the same
        // scene and stage are reused on every open.
        dialog.setScene(dialogScene);
    }
}
