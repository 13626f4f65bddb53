package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.HelperMethods;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal, always-on-top chart of triggers against delays. It is closed by either test outcome.
 */
public class DilutionInformationViewFX {
    //////////////////////////////////////////////////
    // Class variables
    //////////////////////////////////////////////////

    VBox rootBox;

    // stage variables
    Stage dialog;

    private LineChart mChart;
    private XYChart.Series mSeries;

    //////////////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////////////


    public DilutionInformationViewFX() {
        rootBox = new VBox();
        rootBox.setPrefSize(600, 400);

        // initialize the stage
        dialog = new Stage();
        createScene();

        // title bar of the window
        dialog.setTitle("Dilution Calculator");

        // sets the window to be always on top and modal to the software.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setAlwaysOnTop(true);

        // adds the application icon to the window
        dialog.getIcons().add(new Image("images/Icon.png"));

        // the window is not resizable
        dialog.setResizable(false);

        rootBox.setStyle("-fx-background-color: WHITE");

        // centers the components in the middle of the window with 5px of spacing between components
        rootBox.setAlignment(Pos.CENTER);
        rootBox.setSpacing(5);

        final NumberAxis xAxis = new NumberAxis();
        xAxis.setLabel("Delays");

        final NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Triggers");

        mChart = new LineChart(xAxis, yAxis);
        mChart.setTitle("Dilution Stats");
        mChart.setStyle("-fx-background-color: WHITE; -fx-font-weight: bold;");

        mSeries = new XYChart.Series();
        mSeries.setName("Triggers Over Time");

        mChart.getData().add(mSeries);

        rootBox.getChildren().add(mChart);

    }

    /**
     * The x value is i and the y value is numTriggeredPoints. Points are appended to the single
     * series added in the constructor, on the JavaFX thread as the calculator calls from its own.
     */
    public void addPointToGraph(int i, int numTriggeredPoints) {
        Platform.runLater(() -> mSeries.getData().add(new XYChart.Data(i, numTriggeredPoints)));
    }

    public void passedDilutionTest() {
        // The message is shown first, and only then is the close queued.
        HelperMethods.getInstance().JFXInformationDialogModal("Dilution is correct for single cell.");
        closeDialog();
    }

    public void failedDilutionTest() {
        HelperMethods.getInstance().JFXInformationDialogModal("Sample too dilute, continue at own risk.");
        closeDialog();
    }

    public void closeDialog() {
        // runLater queues the close on the JavaFX application thread, so this may be called from
        // any thread.
        Platform.runLater(() -> {
            dialog.close();
        });
    }

    public void showDialog() {

        // showAndWait runs on the JavaFX thread, and runAndWait blocks the caller until the window
        // is closed.
        PlatformImpl.runAndWait(() -> {
            dialog.showAndWait();
        });

    }

    public void createScene() {
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }
}
