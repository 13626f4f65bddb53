/*
 * Loads its FXML layout with this object as controller, then shows a dipper image and a step count
 * for a needle housing. Lengths and positions are turned into steps at four steps per unit, and
 * the image moves down a 300-pixel range as the aligned position grows.
 */
package view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class N1NeedleHousingGraphicFX {

    private static final Logger log = LogManager.getLogger(N1NeedleHousingGraphicFX.class);
    @FXML
    private HBox Root;
    @FXML
    private AnchorPane LeftPanel;
    @FXML
    private ImageView mDipperImageView;
    @FXML
    private Label alignPosLabel;
    @FXML
    private Label totalStepsLabel;

    private double currentAlignmentPosition = 0;
    private final double absoluteDipLength;

    public N1NeedleHousingGraphicFX(double absoluteDipLength) {
        this.absoluteDipLength = absoluteDipLength;
        // The FXML load must come first because it injects the image view and labels used below; a
        // load failure is only logged.
        init();
        mDipperImageView.setImage(new Image("images/Dipper.png"));
        // The cast binds before the multiply, so the length is truncated first: 2.7 gives 2 * 4 =
        // 8 steps.
        int totalSteps = (int) absoluteDipLength * 4;
        totalStepsLabel.setText("" + totalSteps + "\nSteps");
    }

    public void setCurrentAlignedPosition(double pos) {
        currentAlignmentPosition = pos;
        int alignPos = (int)(currentAlignmentPosition * 4);
        alignPosLabel.setText(alignPos + "");
        // Scales steps onto 300 pixels: with length 10 and pos 5, alignPos is 20 and Y is 20 * 300
        // / 40 = 150.
        mDipperImageView.setY((int) (alignPos * (300 / (absoluteDipLength * 4))));
    }

    public HBox getRoot() {
        return Root;
    }

    private void init()
    {
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/N1NeedleHousingGraphic.fxml"));
        loader.setController(this);
        try {
            loader.load();
        } catch(IOException ex) {
            log.error("Loading: fxml/N1NeedleHousingGraphic.fxml", ex);
        }
    }

    public double getCurrentAlignmentPosition() {
        return currentAlignmentPosition;
    }

}
