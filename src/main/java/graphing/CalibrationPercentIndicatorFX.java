/*
 * Shows a fixed-size JavaFX dialog that charts A, B and C OSV efficiency against sort delay during
 * calibration. It also has a button that asks the workflow manager to pause between runs. The
 * constructor builds the chart and the scene; a caller then shows the dialog and feeds one point
 * per step through addNextStepPercentage, which moves the x position up from min by step until it
 * passes max. Showing, closing and title changes are queued through Platform.runLater so they run
 * on the JavaFX application thread.
 */
package graphing;

import controller.wolf.ICalibrationWorkflowManager;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class CalibrationPercentIndicatorFX {

    // ----------------------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------------------
    VBox rootBox = new VBox();

    Stage dialog;
    private static final long serialVersionUID = 1L;

    Queue<String> mLabels;

    LineChart lineChart;

    XYChart.Series aOSVEfficiency;
    XYChart.Series bOSVEfficiency;
    XYChart.Series cOSVEfficiency;

    /**
     * mMin is the x value of the next point and grows with each added step, so after the first
     * point it no longer holds the starting value.
     */
    int mMin;
    int mMax;
    int mStep;

    private boolean mExtraData;

    private ICalibrationWorkflowManager mWorkflowManager;

    // ----------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------
    public CalibrationPercentIndicatorFX(String title, int min, int max, int step, boolean extraData,
                                         ICalibrationWorkflowManager workflow) {

        rootBox.setPrefSize(602, 416);
        dialog = new Stage();

        // createScene must follow the Stage creation above, because it attaches the scene to
        // dialog.
        createScene();

        // A null workflow fails here with a NullPointerException instead of on the first pause
        // click.
        mWorkflowManager = Objects.requireNonNull(workflow);
        dialog.setTitle(title);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        mMin = min;
        mMax = max;
        mStep = step;
        mLabels = fillLabels();

        mExtraData = extraData;

        NumberAxis xAxis = new NumberAxis();
        xAxis.setLabel("Sort Delay");

        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Percent");

        lineChart = new LineChart(xAxis, yAxis);

        lineChart.setTitle(title);
        lineChart.setStyle("-fx-background-color: WHITE; -fx-font-weight: bold;");

        // aOSV Efficiency
        aOSVEfficiency = new XYChart.Series();
        aOSVEfficiency.setName("A OSV Efficiency");

        // bOSV Efficiency
        bOSVEfficiency = new XYChart.Series();
        bOSVEfficiency.setName("B OSV Efficiency");

        // cOSV Efficiency
        cOSVEfficiency = new XYChart.Series();
        cOSVEfficiency.setName("C OSV Efficiency");


        // Series order is A, C, B, and shouldHideBChannel relies on B being last when it appends
        // it again.
        lineChart.getData().addAll(aOSVEfficiency, cOSVEfficiency, bOSVEfficiency);

        rootBox.setStyle("-fx-background-color: WHITE");
        rootBox.setAlignment(Pos.CENTER);
        rootBox.setSpacing(5);
        rootBox.setPadding(new Insets(5, 0, 0, 0));
        rootBox.getChildren().add(lineChart);

        Button pauseButton = new Button("Pause Between Runs");
        pauseButton.setOnMouseClicked((MouseEvent e) -> mWorkflowManager.pauseCalibration());
        // multiply(1) binds the button width to the box width, so the button spans the dialog.
        pauseButton.prefWidthProperty().bind(rootBox.widthProperty().multiply(1));
        rootBox.getChildren().add(pauseButton);
    }

    // ------------------------------------------------------------------------
    // Method: getDialog
    // ------------------------------------------------------------------------

    public Stage getDialog() {
        return dialog;
    }

    public LineChart getLineChart() {
        return lineChart;
    }

    public void closeDialog() {
        Platform.runLater(() -> dialog.close());
    }

    // ----------------------------------------------------------------------------
    // Method: shouldHideBChannel
    // ----------------------------------------------------------------------------

    public void shouldHideBChannel(boolean hide) {
        // Acts only when the dialog was built with extraData. The contains checks make a repeated
        // hide or show do nothing, rather than removing a series that is absent or adding B twice.
        if (mExtraData) {
            if (hide) {
                if (lineChart.getData().contains(bOSVEfficiency)) {
                    lineChart.getData().remove(bOSVEfficiency);
                }
            } else {
                if (!lineChart.getData().contains(bOSVEfficiency)) {
                    // B is the last series, so re-add it at the end
                    lineChart.getData().add(bOSVEfficiency);
                }
            }
        }
    }

    public void addNextStepPercentage(double percentA, double percentC, double percentB, double aOSVEfficiency,
                                      double cOSVEfficiency, double bOSVEfficiency) {
        // Each call plots all three series at the same x, then moves x by mStep; once x passes
        // mMax, further calls are dropped. For example, min 5, max 100 and step 10 plot at 5, 15,
        // ..., 95, so the eleventh call is ignored.
        if (mMin <= mMax) {
            this.aOSVEfficiency.getData().add(new XYChart.Data(mMin, aOSVEfficiency));
            this.cOSVEfficiency.getData().add(new XYChart.Data(mMin, cOSVEfficiency));
            this.bOSVEfficiency.getData().add(new XYChart.Data(mMin, bOSVEfficiency));

            mMin += mStep;
        }
    }

    public void changeGraphTitle(String newTitle) {
        Platform.runLater(() -> {
            lineChart.setTitle(newTitle);
        });
    }

    /**
     * Runs in the constructor before any point is added, so it sees the original min; 5, 100 and
     * 10 give "5", "15", ..., "95". Step must be positive when min does not exceed max, or the
     * loop never ends.
     */
    private Queue<String> fillLabels() {
        Queue<String> labels = new ArrayDeque<>();
        int current = mMin;

        while (current <= mMax) {
            labels.add(Integer.toString(current));
            current += mStep;
        }
        return labels;
    }

    public void showDialog() {
        Platform.runLater(() -> dialog.show());
    }

    public void createScene() {
        // create a JavaFX scene with the root box as its root
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }
}
