package gui_controller;

import data.structure.Gen2LaserOffsets;
import data.structure.SettingsHousing;

import gui.FormattedDoubleStringConverter;
import gui.HardwareConnectionController;
import gui.ISettingsDialog;
import gui.NanoGUI;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.swing.text.NumberFormatter;

/**
 * Settings dialog with one column per laser and one spinner per offset, in the order BSC, FL-1 to
 * FL-5, FSC. Whenever a spinner's focus changes, or Apply is pressed, the offsets are pushed to
 * the controller.
 */
public class DCOffsetsDlgFX implements ISettingsDialog {

    //////////////////////////////////////////////////
    // Class variables
    //////////////////////////////////////////////////

    // root window
    VBox rootBox;

    // stage variables
    Stage dialog;

    private String setFontBold = "-fx-font-weight: bold;";
    private String setFontSize = "-fx-font-size: 12;";

    private Spinner<Double> mLaser1Spinners[];
    private Spinner<Double> mLaser2Spinners[];

    private Button applyButton;

    /** The number of trigger-offset (DC Baseline) settings that are available for adjustment:
        backscatter, the five fluorescence channels and forward scatter */
    private static final int NUM_OFFSETS = 7;

    // singleton instance
    private static DCOffsetsDlgFX instance = null;


    //////////////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////////////

    /**
     * Provides a reference to this singleton class.
     *
     * @return Reference to this singleton instance
     */
    public static synchronized DCOffsetsDlgFX getInstance(HardwareConnectionController controller){
        // The first call builds the dialog. Later calls rebuild its contents from the given
        // controller's current settings and return the same instance, so the values shown match
        // the settings at the time of the call.
        if (instance == null)
            instance = new DCOffsetsDlgFX(controller);
        else
            instance.update(controller);

        return instance;
    }

    /**
     * Constructor class that initializes and creates the JavaFX components and
     * formats the user interface presented to the user.
     */
    public DCOffsetsDlgFX(HardwareConnectionController controller)
    {
        rootBox = new VBox();
        // The stage is not resizable, so this preferred size is the window's size.
        rootBox.setPrefSize(580, 247);
        // initialize the stage with no specified style
        dialog = new Stage();
        createScene();

        // title bar of the window
        dialog.setTitle("Adjust DC Offsets");

        // the window is not kept on top
        dialog.setAlwaysOnTop(false);

        // adds the application icon to the window
        dialog.getIcons().add(new Image("images/Icon.png"));

        // disables the ability to maximize the window or change its size
        dialog.setResizable(false);

        // formats the root layout
        rootBox.setSpacing(5);
        rootBox.setAlignment(Pos.CENTER);

        // The same rebuild runs here and on every later getInstance call.
        update(controller);
    }

    private void update(HardwareConnectionController controller)
    {
        // This is read once per rebuild. applyConfig reads the flag again when it applies, so the
        // layout and the apply each follow the configuration at their own time.
        boolean isGen2 = NanoGUI.mWolfConfig.isGen2Config();
        // Clearing first lets a rebuild replace the old rows instead of stacking new ones under
        // them. The spinner arrays are also reassigned below, so applyConfig only ever reads the
        // newest spinners.
        rootBox.getChildren().clear();

        // Initialize all the graphical elements
        final HBox lasersBox = new HBox();
        lasersBox.setSpacing(5);
        lasersBox.setAlignment(Pos.CENTER);

        TitledPane laser1TitledBox = new TitledPane();
        laser1TitledBox.setCollapsible(false);
        laser1TitledBox.setText("  Laser 1");
        laser1TitledBox.setStyle("-fx-background-color: #eeeeee;"
                                 + " -fx-text-fill: #1b75bc; -fx-font-family: arial;"
                                 + " -fx-font-size: 15; -fx-font-weight: bold;");

        TitledPane laser2TitledBox = new TitledPane();
        laser2TitledBox.setCollapsible(false);
        laser2TitledBox.setText("  Laser 2");
        laser2TitledBox.setStyle("-fx-background-color: #eeeeee;"
                                 + " -fx-text-fill: #1b75bc; -fx-font-family: arial;"
                                 + " -fx-font-size: 15; -fx-font-weight: bold;");

        final VBox laser1Box = new VBox();
        final VBox laser2Box = new VBox();

        final HBox[] laser1HBoxs = new HBox[NUM_OFFSETS + 1];
        final HBox[] laser2HBoxs = new HBox[NUM_OFFSETS + 1];

        for (int i = 0; i < NUM_OFFSETS + 1; i++) {
            laser1HBoxs[i] = new HBox();
            laser1HBoxs[i].setSpacing(5);
            laser1HBoxs[i].setAlignment(Pos.CENTER);
            laser1HBoxs[i].setPadding(new Insets(0,5,3,5));

            laser2HBoxs[i] = new HBox();
            laser2HBoxs[i].setSpacing(5);
            laser2HBoxs[i].setAlignment(Pos.CENTER);
            laser2HBoxs[i].setPadding(new Insets(0,5,3,5));
        }

        // On non-Gen 2 hardware only indices 0 to 4 of this array are read, so it must hold at
        // least five values. On Gen 2 all seven are read. Laser 2 is always taken from its own
        // stored offsets, whatever the hardware, and needs seven values.
        float[] offsetsLaser1 = (!isGen2) ? controller.getSettings().getRIOOffsets() :
                                            controller.getSettings().getLaser1Offsets().getOffsetsInOrder();
        float[] offsetsLaser2 = controller.getSettings().getLaser2Offsets().getOffsetsInOrder();

        final String[] offsetNames = {"BSC", "FL-1", "FL-2", "FL-3", "FL-4", "FL-5", "FSC"};
        final Label laser1Labels[] = new Label[NUM_OFFSETS];
        final Label laser2Labels[] = new Label[NUM_OFFSETS];

        mLaser1Spinners = new Spinner[NUM_OFFSETS];
        mLaser2Spinners = new Spinner[NUM_OFFSETS];

        final SpinnerValueFactory.DoubleSpinnerValueFactory[] valueFactoriesLaser1
                = new SpinnerValueFactory.DoubleSpinnerValueFactory[NUM_OFFSETS];

        final SpinnerValueFactory.DoubleSpinnerValueFactory[] valueFactoriesLaser2
                = new SpinnerValueFactory.DoubleSpinnerValueFactory[NUM_OFFSETS];

        // One converter is shared by all fourteen value factories. The pattern shows at most three
        // fraction digits and no grouping, so 1234.5678 is shown as "1234.568".
        final FormattedDoubleStringConverter doubleStringConverter = new FormattedDoubleStringConverter(new DecimalFormat("#######.###"));

        // set up components allowed for adjustment no matter the hardware
        for (final int k : new int[]{0,1,2,3,4})
        {
            // Every spinner is limited to plus or minus 2^23 (8,388,608) and steps by 100 per
            // arrow click. The stored float offset is widened to double here. On non-Gen 2
            // hardware stored slot 4 is FSC's, so laser 1's FL-4 starts at zero there.
            valueFactoriesLaser1[k] = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                    -Math.pow(2,23), Math.pow(2,23), (isGen2 || k < 4) ? offsetsLaser1[k] : 0, 100);

            valueFactoriesLaser2[k] = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                    -Math.pow(2,23), Math.pow(2,23), offsetsLaser2[k], 100);


            valueFactoriesLaser1[k].setConverter(doubleStringConverter);
            valueFactoriesLaser2[k].setConverter(doubleStringConverter);

            laser1Labels[k] = new Label(offsetNames[k]);
            mLaser1Spinners[k] = new Spinner<Double>();
            mLaser1Spinners[k].setValueFactory(valueFactoriesLaser1[k]);
            mLaser1Spinners[k].setEditable(true);

            NumberFormat format = DecimalFormat.getInstance();
                format.setGroupingUsed(true);
                format.setMaximumFractionDigits(0);
            NumberFormatter formatter = new NumberFormatter(format);
                formatter.setCommitsOnValidEdit(true);

            // add a listener to know when the input field has lost focus so the changes can be applied
            mLaser1Spinners[k].focusedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    // On focus loss, editor text that is empty or is not an optional minus sign
                    // followed by digits, with an optional fraction after the locale's decimal
                    // separator, becomes "0". For example, "abc" becomes 0, while "-300" and
                    // "12.5" (where the separator is a dot) are kept. The commit and apply below
                    // sit outside this check, so they also run when the field gains focus.
                    if (!newValue)
                    {
                        //if field is empty
                        if (mLaser1Spinners[k].getEditor().getText().equals("")) {
                            // An empty editor would make the parse below throw, so it is set to
                            // "0" first.
                            mLaser1Spinners[k].getEditor().setText("0");
                        }

                        // Whole numbers and numbers with a fraction after the locale's decimal
                        // separator pass this check, matching what the converter can display.
                        if (!mLaser1Spinners[k].getEditor().getText().matches("^-?[0-9]+("
                                + Pattern.quote(String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()))
                                + "[0-9]+)?$")){
                            mLaser1Spinners[k].getEditor().setText("0");
                        }

                    }
                    //otherwise set field value to be committed value
                    mLaser1Spinners[k].getValueFactory().setValue(mLaser1Spinners[k].getValueFactory().getConverter().fromString(mLaser1Spinners[k].getEditor().getText()));
                    // apply the new input to the DC offsets
                    applyConfig(controller);
                }
                                                      });

            // The label and the spinner each take 48% of the column width, which leaves room for
            // the row's spacing and padding.
            laser1Labels[k].prefWidthProperty().bind(laser1Box.widthProperty().multiply(0.48));
            mLaser1Spinners[k].prefWidthProperty().bind(laser1Box.widthProperty().multiply(0.48));

            laser1Labels[k].setStyle(setFontBold + " " + setFontSize);
            mLaser1Spinners[k].setStyle(setFontBold + " " + setFontSize);

            laser1HBoxs[k].getChildren().addAll(laser1Labels[k], mLaser1Spinners[k]);
            laser1Box.getChildren().add(laser1HBoxs[k]);

            laser2Labels[k] = new Label(offsetNames[k]);
            mLaser2Spinners[k] = new Spinner<>();
            mLaser2Spinners[k].setValueFactory(valueFactoriesLaser2[k]);
            mLaser2Spinners[k].setEditable(true);

            // add a listener to know when the input field has lost focus so the changes can be applied
            mLaser2Spinners[k].focusedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    if (!newValue)
                    {
                        NumberFormat format = DecimalFormat.getInstance();
                            format.setGroupingUsed(true);
                            format.setMaximumFractionDigits(0);
                        NumberFormatter formatter = new NumberFormatter(format);
                            formatter.setCommitsOnValidEdit(true);

                        //if field is empty
                        if (mLaser2Spinners[k].getEditor().getText().equals("")) {
                            mLaser2Spinners[k].getEditor().setText("0");
                        }

                        if (!mLaser2Spinners[k].getEditor().getText().matches("^-?[0-9]+("
                                + Pattern.quote(String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()))
                                + "[0-9]+)?$")){
                            mLaser2Spinners[k].getEditor().setText("0");
                        }

                    }
                    //otherwise set field value to be committed value
                    mLaser2Spinners[k].getValueFactory().setValue(mLaser2Spinners[k].getValueFactory().getConverter().fromString(mLaser2Spinners[k].getEditor().getText()));
                    // apply the new input to the DC offsets
                    applyConfig(controller);
                }
                                                      });

            laser2Labels[k].prefWidthProperty().bind(laser2Box.widthProperty().multiply(0.48));
            mLaser2Spinners[k].prefWidthProperty().bind(laser2Box.widthProperty().multiply(0.48));

            laser2Labels[k].setStyle(setFontBold + " " + setFontSize);
            mLaser2Spinners[k].setStyle(setFontBold + " " + setFontSize);

            laser2HBoxs[k].getChildren().addAll(laser2Labels[k], mLaser2Spinners[k]);
            laser2Box.getChildren().add(laser2HBoxs[k]);
        }

        // set up components that depend on whether hardware is Gen 2 or not
        for (final int k : new int[]{5,6})
        {
            // on non-Gen 2 hardware laser 1's FL-5 starts at zero and FSC shows stored slot 4,
            // the slot applyConfig fills from it
            valueFactoriesLaser1[k] = (isGen2) ?
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(-Math.pow(2, 23), Math.pow(2, 23), offsetsLaser1[k], 100) :
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(-Math.pow(2, 23), Math.pow(2, 23), (k == 6) ? offsetsLaser1[4] : 0, 100);

            // Laser 2's FL-5 and FSC come from the stored laser 2 offsets on every kind of
            // hardware.
            valueFactoriesLaser2[k] = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                    -Math.pow(2,23), Math.pow(2,23), offsetsLaser2[k], 100);


            valueFactoriesLaser1[k].setConverter(doubleStringConverter);
            valueFactoriesLaser2[k].setConverter(doubleStringConverter);

            laser1Labels[k] = new Label(offsetNames[k]);
            mLaser1Spinners[k] = new Spinner<>();
            mLaser1Spinners[k].setValueFactory(valueFactoriesLaser1[k]);
            mLaser1Spinners[k].setEditable(true);

            // add a listener to know when the input field has lost focus so the changes can be applied
            mLaser1Spinners[k].focusedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    if (!newValue)
                    {
                        NumberFormat format = DecimalFormat.getInstance();
                            format.setGroupingUsed(true);
                            format.setMaximumFractionDigits(0);
                        NumberFormatter formatter = new NumberFormatter(format);
                            formatter.setCommitsOnValidEdit(true);

                        //if field is empty
                        if (mLaser1Spinners[k].getEditor().getText().equals("")) {
                            mLaser1Spinners[k].getEditor().setText("0");
                        }

                        if (!mLaser1Spinners[k].getEditor().getText().matches("^-?[0-9]+("
                                + Pattern.quote(String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()))
                                + "[0-9]+)?$")){
                            mLaser1Spinners[k].getEditor().setText("0");
                        }

                    }
                    //otherwise set field value to be committed value
                    mLaser1Spinners[k].getValueFactory().setValue(mLaser1Spinners[k].getValueFactory().getConverter().fromString(mLaser1Spinners[k].getEditor().getText()));
                    // apply the new input to the DC offsets
                    applyConfig(controller);
                }
            });

            laser1Labels[k].prefWidthProperty().bind(laser1Box.widthProperty().multiply(0.48));
            mLaser1Spinners[k].prefWidthProperty().bind(laser1Box.widthProperty().multiply(0.48));

            laser1Labels[k].setStyle(setFontBold + " " + setFontSize);
            mLaser1Spinners[k].setStyle(setFontBold + " " + setFontSize);

            laser1HBoxs[k].getChildren().addAll(laser1Labels[k], mLaser1Spinners[k]);
            laser1Box.getChildren().add(laser1HBoxs[k]);


            laser2Labels[k] = new Label(offsetNames[k]);
            mLaser2Spinners[k] = new Spinner<>();
            mLaser2Spinners[k].setValueFactory(valueFactoriesLaser2[k]);
            mLaser2Spinners[k].setEditable(true);

            // add a listener to know when the input field has lost focus so the changes can be applied
            mLaser2Spinners[k].focusedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    if (!newValue)
                    {
                        NumberFormat format = DecimalFormat.getInstance();
                            format.setGroupingUsed(true);
                            format.setMaximumFractionDigits(0);
                        NumberFormatter formatter = new NumberFormatter(format);
                            formatter.setCommitsOnValidEdit(true);

                        //if field is empty
                        if (mLaser2Spinners[k].getEditor().getText().equals("")) {
                            mLaser2Spinners[k].getEditor().setText("0");
                        }

                        if (!mLaser2Spinners[k].getEditor().getText().matches("^-?[0-9]+("
                                + Pattern.quote(String.valueOf(new DecimalFormatSymbols().getDecimalSeparator()))
                                + "[0-9]+)?$")){
                            mLaser2Spinners[k].getEditor().setText("0");
                        }

                    }
                    //otherwise set field value to be committed value
                    mLaser2Spinners[k].getValueFactory().setValue(mLaser2Spinners[k].getValueFactory().getConverter().fromString(mLaser2Spinners[k].getEditor().getText()));
                    // apply the new input to the DC offsets
                    applyConfig(controller);
                }
            });

            laser2Labels[k].prefWidthProperty().bind(laser2Box.widthProperty().multiply(0.48));
            mLaser2Spinners[k].prefWidthProperty().bind(laser2Box.widthProperty().multiply(0.48));

            laser2Labels[k].setStyle(setFontBold + " " + setFontSize);
            mLaser2Spinners[k].setStyle(setFontBold + " " + setFontSize);

            laser2HBoxs[k].getChildren().addAll(laser2Labels[k], mLaser2Spinners[k]);
            laser2Box.getChildren().add(laser2HBoxs[k]);
        }

        applyButton = new Button("Apply");
        applyButton.setOnAction(event -> applyConfig(controller));

        laser1TitledBox.prefWidthProperty().bind(lasersBox.widthProperty().multiply(0.48));
        laser2TitledBox.prefWidthProperty().bind(lasersBox.widthProperty().multiply(0.48));

        final HBox bottomBox = new HBox();
        bottomBox.setSpacing(5);
        bottomBox.setAlignment(Pos.CENTER);

        // This empty label fills 73% of the bottom row so that Apply sits at the right.
        Label trashLabel = new Label("");

        applyButton.prefWidthProperty().bind(bottomBox.widthProperty().multiply(0.23));
        trashLabel.prefWidthProperty().bind(bottomBox.widthProperty().multiply(0.73));

        applyButton.setStyle(setFontBold);

        laser1TitledBox.setContent(laser1Box);
        laser2TitledBox.setContent(laser2Box);
        lasersBox.getChildren().addAll(laser1TitledBox, laser2TitledBox);

        bottomBox.getChildren().addAll(trashLabel, applyButton);

        rootBox.getChildren().addAll(lasersBox, bottomBox);
    }

    /**
     *  Apply the config to the instrument
     */
    private void applyConfig(HardwareConnectionController controller)
    {
        // Non-Gen 2 hardware takes five values, all from laser 1: BSC, FL-1, FL-2 and FL-3 from
        // spinners 0 to 3, then FSC. Laser 2's spinners and laser 1's FL-4 and FL-5 spinners are
        // not sent.
        if (!NanoGUI.mWolfConfig.isGen2Config()) {
            // NUM_OFFSETS - 2 is 5 slots.
            final float[] newOffsets = new float[NUM_OFFSETS - 2];

            //laser offsets in order
            //BSC, FL1, FL2, FL3, FL4, FL5, FSC
            for (int i = 0; i < NUM_OFFSETS - 3; i++)
                newOffsets[i] = (mLaser1Spinners[i].getValue()).floatValue();

            // With seven offsets, slot 4 (NUM_OFFSETS - 3) is the last slot and receives spinner
            // 6, which is FSC.
            newOffsets[NUM_OFFSETS - 3] = (mLaser1Spinners[NUM_OFFSETS - 1].getValue()).floatValue();

            // Holding the controller's lock makes reading, changing and storing the settings one
            // step for every other block that synchronizes on the same controller.
            synchronized(controller) {
                SettingsHousing settings = controller.getSettings();

                settings.setRIOOffsets(newOffsets);
                controller.setNewSettings(settings);
            }
        }
        else
        {
            // Fresh offset objects are built on every apply, and all seven values of each are set
            // in the loop below.
            Gen2LaserOffsets laser1Offsets = new Gen2LaserOffsets();
            Gen2LaserOffsets laser2Offsets = new Gen2LaserOffsets();

            //laser offsets in order
            //BSC, FL1, FL2, FL3, FL4, FL5, FSC
            for (int i = 0; i < mLaser1Spinners.length; i++)
            {
                // cases fall through; later iterations overwrite the remaining offsets
                switch (i)
                {
                    // With fall-through, iteration i writes spinner i's value into every setter
                    // from case i onward. The last write to a setter comes from its own index, so
                    // after i = 6 each offset holds its own spinner's value. For example, FL-2 is
                    // written at i = 0, 1 and 2, and keeps spinner 2's value.
                    case 0: laser1Offsets.setBSCOffset(((mLaser1Spinners[i].getValue()).floatValue()));
                            laser2Offsets.setBSCOffset(((mLaser2Spinners[i].getValue()).floatValue()));
                    case 1: laser1Offsets.setFL1Offset(((mLaser1Spinners[i].getValue()).floatValue()));
                            laser2Offsets.setFL1Offset(((mLaser2Spinners[i].getValue()).floatValue()));
                    case 2: laser1Offsets.setFL2Offset(((mLaser1Spinners[i].getValue()).floatValue()));
                            laser2Offsets.setFL2Offset(((mLaser2Spinners[i].getValue()).floatValue()));
                    case 3: laser1Offsets.setFL3Offset(((mLaser1Spinners[i].getValue()).floatValue()));
                            laser2Offsets.setFL3Offset(((mLaser2Spinners[i].getValue()).floatValue()));
                    case 4: laser1Offsets.setFL4Offset(((mLaser1Spinners[i].getValue()).floatValue()));
                            laser2Offsets.setFL4Offset(((mLaser2Spinners[i].getValue()).floatValue()));
                    case 5: laser1Offsets.setFL5Offset(((mLaser1Spinners[i].getValue()).floatValue()));
                            laser2Offsets.setFL5Offset(((mLaser2Spinners[i].getValue()).floatValue()));
                    case 6: laser1Offsets.setFSCOffset(((mLaser1Spinners[i].getValue()).floatValue()));
                            laser2Offsets.setFSCOffset(((mLaser2Spinners[i].getValue()).floatValue()));

                }
            }

            // This block is after the loop, so setNewSettings is called once per apply, with
            // every offset from its own spinner.
            synchronized(controller) {
                SettingsHousing housing = controller.getSettings();

                housing.setLaser1Offsets(laser1Offsets);
                housing.setLaser2Offsets(laser2Offsets);
                controller.setNewSettings(housing);
            }



        }
    }

    /**
     * Get a reference to the dialog
     * @return the dialog
     */
    @Override
    public Stage getDialog()
    {
        return dialog;
    }

    /**
     * The scene wraps rootBox once. Rebuilds only swap rootBox's children, so the scene and stage
     * are kept.
     */
    private void createScene() {
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }
}
