package view;

import data.structure.CVOptimizationSettings;

import gui.NanoGUI;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * Class that defines the pop up dialog box containing the check boxes for the Optimiiation Settings
 * Popout.
 */
public class OptimizationSettingsDlgFX
{
    VBox rootBox;
    Stage dialog;
    private ArrayList<ArrayList< Double>> mResult;
    private CVOptimizationSettings mCVOptimizationSettings;
    private boolean mSuccess;
    private int mUserSelectedPosition;
    private String setFontBold = "-fx-font-weight: bold;";
    /**
     * Constructor
     *
     * @param position           The position on which the user's cursor is placed initially
     * @param results            Results from the CV Optimization Protocol
     * @param optimizationSettings The settings used for the CV Optimization Protocol
     */
    public OptimizationSettingsDlgFX(NanoGUI.OptimizationPosition position, ArrayList<ArrayList<Double>> results, CVOptimizationSettings optimizationSettings)
    {
        rootBox = new VBox();
        rootBox.setPrefSize(448, 225);

        dialog = new Stage();
        createScene();
        dialog.setTitle("Select CV Optimization Channel");
        dialog.setAlwaysOnTop(true);
        dialog.getIcons().add(new Image("images/Icon.png"));

        dialog.setResizable(false);
        dialog.initModality(Modality.APPLICATION_MODAL);
        rootBox.setSpacing(10);
        rootBox.setAlignment(Pos.CENTER);
        // This is 35 pixels per position plus 2 pixels. For example, 6 positions give 212.
        rootBox.setPrefHeight(35 * (NanoGUI.OptimizationPosition.values().length) + 2);
        mCVOptimizationSettings = optimizationSettings;
        mResult = results;

        // Row 0 is the header, row ordinal + 1 belongs to each position, and the last row holds
        // the Apply button.
        HBox[] HBoxs = new HBox[NanoGUI.OptimizationPosition.values().length + 2];
        //setting up outer structure
        for(int i = 0; i < NanoGUI.OptimizationPosition.values().length + 2; i ++){
            HBoxs[i] = new HBox();
            HBoxs[i].setSpacing(5);
            HBoxs[i].setAlignment(Pos.CENTER);
            HBoxs[i].setPadding(new Insets(0,0,0,10));
        }
        //setting the labels on top of the displayed table
        ArrayList<Label> topLabel = new ArrayList<>();
        topLabel.add(new Label("Channel Selection"));
        topLabel.add(new Label("CV"));
        topLabel.add(new Label("Amount Moved(um)"));
        for(Label label:topLabel){
            label.setStyle(setFontBold);
            label.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
            HBoxs[0].getChildren().add(label);
        }

        ArrayList<CheckBox> boxes = new ArrayList<>();
        //creating and setting up the check boxes
        for (int i = 0; i < NanoGUI.OptimizationPosition.values().length; i++) {
            // The lambda below needs an effectively final copy of the loop index.
            final int x = i;
            CheckBox checkbox = new CheckBox(NanoGUI.OptimizationPosition.values()[i].toString());
            checkbox.setStyle(setFontBold);
            checkbox.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
            boxes.add(checkbox);
            // These check boxes act like radio buttons: ticking one clears the others and records
            // its index. Unticking a box leaves the last recorded index in place.
            boxes.get(x).setOnAction(event ->
            {
                if (boxes.get(x).isSelected()) {
                    mUserSelectedPosition = x;
                    for (int j = 0; j < boxes.size(); j++) {
                        if (x != j) {
                            boxes.get(j).setSelected(false);
                        }
                    }
                }
            });
        }
        //creating and laying out the different labels of the tables
        for (NanoGUI.OptimizationPosition pos : NanoGUI.OptimizationPosition.values()) {

            HBoxs[pos.ordinal() + 1].getChildren().add(boxes.get(pos.ordinal()));
            Pair<Double, Double> pair = calculateOptimizedPosition(pos);
            // Math.round returns a long, which is cast to double before dividing so the division
            // is not integer division. This keeps two decimals: 0.12345 becomes 0.12.
            Label cvLabel = new Label((double) Math.round(pair.getValue() * 100) / 100 + "");
            cvLabel.setStyle(setFontBold);
            cvLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
            HBoxs[pos.ordinal() + 1].getChildren().add(cvLabel);
            Label amountMovedLabel = new Label((double) Math.round(pair.getKey() * 100) / 100 + "");
            amountMovedLabel.setStyle(setFontBold);
            amountMovedLabel.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
            HBoxs[pos.ordinal() + 1].getChildren().add(amountMovedLabel);
        }
        //adding the apply button to the dialog box
        Button applyBtn = new Button("Apply");
        applyBtn.prefWidthProperty().bind(rootBox.widthProperty().multiply(0.33));
        applyBtn.setOnAction(event ->
        {
            mSuccess = true;
            closeDialog();
        });
        // The empty label fills the first column so Apply lines up under the second.
        HBoxs[HBoxs.length - 1].getChildren().addAll(new Label(""), applyBtn);
        //ticking the initial position
        boxes.get(position.ordinal()).setSelected(true);
        mUserSelectedPosition = position.ordinal();
        for (HBox box : HBoxs) {
            rootBox.getChildren().add(box);
        }
        // The dialog is shown via runLater, so the constructor returns before it is visible.
        // mSuccess becomes true only through Apply; closing the window any other way leaves it
        // false.
        showDialog();
    }

    /**
     * Method to calculate optimized position in terms of CV and amount moved
     *
     * @param position the position that is being calculate
     * @return {Pair} pair with the distance moved and CV
     */
    public Pair<Double, Double> calculateOptimizedPosition(NanoGUI.OptimizationPosition position)
    {
        int channelSelected = position.ordinal();
        if (position == NanoGUI.OptimizationPosition.NO_OPTIMIZATION) {
            return new Pair<>(0.0, 0.0);
        }
        double smallestCV = Double.MAX_VALUE;
        int ndx = 0;
        for (int i = 0; i < mResult.size(); i++) {
            if (mResult.get(i).get(channelSelected) < smallestCV) {
                smallestCV = mResult.get(i).get(channelSelected);
                ndx = i;
            }
        }
        float movement = (float) mCVOptimizationSettings.getXStartingPosition();
        for (int i = 0; i < ndx; i++) {
            movement += mCVOptimizationSettings.getXStepSize();
        }
        return new Pair<>((double) movement, smallestCV);
    }

    /**
     * Method to get the position selected by user
     *
     * @return {NanoGUI.OptimizationPosition}
     */
    public NanoGUI.OptimizationPosition userSelected()
    {
        // Returns the last ticked position whether or not Apply was pressed.
        return NanoGUI.OptimizationPosition.values()[mUserSelectedPosition];
    }

    /**
     * Method to determine if the user has successfully selected a channel
     *
     * @return true if a channel has been selected
     */
    public boolean successfulSelection()
    {
        return mSuccess;
    }
    /**
     * Closes the dialog box on the JavaFX application thread
     */
     public void closeDialog()
     {
         // runLater lets this be called from any thread.
         Platform.runLater(() ->
         {
             dialog.close();
         });
     }

     public void showDialog()
    {
        Platform.runLater(() ->
        {
            dialog.show();
        });
    }

    public void createScene()
    {
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }


}
