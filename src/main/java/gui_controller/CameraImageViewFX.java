package gui_controller;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;

import view.chipAlignment.CameraImageView;

/**
 * Titled pane that shows the image view of a CameraImageView inside a fixed-size row.
 */
public class CameraImageViewFX {

    private TitledPane Rootpane;                //titlepane
    private HBox CameraBox = new HBox();

    /**
     * Constructor
     *
     * @param mCameraImageView view whose image is shown in the pane
     */
    public CameraImageViewFX(CameraImageView mCameraImageView) {

        CameraBox.setPrefSize(307, 190);

        Rootpane = new TitledPane();
        Rootpane.setText("Cartridge Image");
        Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;");

        Rootpane.setContent(CameraBox);

        CameraBox.setAlignment(Pos.CENTER_LEFT);
        // The margin is stored on the image view itself. Adding the view here detaches it from any
        // earlier parent, because a JavaFX node has only one parent.
        HBox.setMargin(mCameraImageView.getImageView(), new Insets(0, 0, 0, 27));
        CameraBox.getChildren().add(mCameraImageView.getImageView());

    }

    /**
     * Return the main box containing all the components
     *
     * @return Rootpane
     */
    public TitledPane getRealRoot() {
        return Rootpane;
    }

    public HBox getBox() {
        return CameraBox;
    }
}
