/*
 * Shows a small window with the sorting rates of channels A and C and their total, in events per
 * second. Each sample passed to updatePZTSortingSpeed is copied into a 50-entry rolling window.
 * The rate comes from the change in trigger count between the oldest and newest entries, divided
 * by the time between them. The queue is guarded by its own lock, while label changes are deferred
 * to the FX thread. One shared instance is handed out by getInstance, though the public
 * constructor can still build others.
 */
package gui_controller;

import com.getsentry.raven.util.CircularFifoQueue;

import data.structure.RunDataHousing;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class PZTSortingSpeedDialogController {
    VBox rootBox;
    Stage dialog;

    private Label mLabelMaxSpeed;

    private Label mASortingSpeed;
    private Label mCSortingSpeed;
    private Label mTotalRate;
    private Label mSumSortingSpeed;

    private double mSumOfSpeed;

    /**
     * Rolling window of recent samples; per the method comment, once 50 are held each add drops
     * the oldest.
     */
    private CircularFifoQueue<RunDataHousing> queue = new CircularFifoQueue<>(50);

    private static PZTSortingSpeedDialogController instance = null;

    /**
     * Creates the instance on first call; the check and assignment are not synchronized.
     */
    public static PZTSortingSpeedDialogController getInstance() {
        if (instance == null) {
            instance = new PZTSortingSpeedDialogController();
        }
        return instance;
    }

    public PZTSortingSpeedDialogController() {
        rootBox = new VBox();
        rootBox.setPrefSize(650, 120);

        dialog = new Stage();
        // The scene wraps rootBox before its children are added; nodes added later still appear
        // because the scene holds the same box.
        createScene();

        rootBox.setSpacing(20);

        HBox topHBox = new HBox();
        topHBox.setSpacing(10);
        topHBox.setPadding(new Insets(5,0,0,0));
        topHBox.setAlignment(Pos.CENTER);

        Label ASpeedLabel = new Label("Speed : ");
        mASortingSpeed = new Label("     ");
        Label ASpeedUnitLabel = new Label(" /s");

        ASpeedLabel.setStyle("-fx-font-family: arial; -fx-font-size: 13;");
        mASortingSpeed.setStyle("-fx-font-family: arial; -fx-font-size: 13;");
        ASpeedLabel.setStyle("-fx-font-family: arial; -fx-font-size: 13;");

        FlowPane ASortingSpeedPane = new FlowPane();
        ASortingSpeedPane.setPrefSize(300, 50);
        ASortingSpeedPane.setAlignment(Pos.CENTER);
        ASortingSpeedPane.getChildren().addAll(ASpeedLabel, mASortingSpeed, ASpeedUnitLabel);

        Label CSpeedLabel = new Label("Speed : ");
        mCSortingSpeed = new Label("     ");
        Label CSpeedUnitLabel = new Label(" /s");

        CSpeedLabel.setStyle("-fx-font-family: arial; -fx-font-size: 13;");
        mCSortingSpeed.setStyle("-fx-font-family: arial; -fx-font-size: 13;");
        CSpeedLabel.setStyle("-fx-font-family: arial; -fx-font-size: 13;");

        FlowPane CSortingSpeedPane = new FlowPane();
        CSortingSpeedPane.setPrefSize(300, 50);
        CSortingSpeedPane.setAlignment(Pos.CENTER);
        CSortingSpeedPane.getChildren().addAll(CSpeedLabel, mCSortingSpeed, CSpeedUnitLabel);

        TitledPane ASortingSpeedTitledPane = new TitledPane();
        ASortingSpeedTitledPane.setCollapsible(false);
        ASortingSpeedTitledPane.setText("   A");
        ASortingSpeedTitledPane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc; -fx-font-family: arial; -fx-font-size: 15; -fx-font-weight: bold;");
        ASortingSpeedTitledPane.setContent(ASortingSpeedPane);

        TitledPane CSortingSpeedTitledPane = new TitledPane();
        CSortingSpeedTitledPane.setCollapsible(false);
        CSortingSpeedTitledPane.setText("   C");
        CSortingSpeedTitledPane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc;  -fx-font-family: arial; -fx-font-size: 15; -fx-font-weight: bold;");
        CSortingSpeedTitledPane.setContent(CSortingSpeedPane);

        Pane spacing = new Pane();
        spacing.setPrefSize(10,10);

        topHBox.getChildren().addAll(ASortingSpeedTitledPane, spacing, CSortingSpeedTitledPane);

        HBox bottomHBox = new HBox();
        bottomHBox.setSpacing(10);
        bottomHBox.setAlignment(Pos.CENTER);

        mTotalRate = new Label("Total rate : ");

        mTotalRate.setStyle("-fx-font-family: arial; -fx-font-size: 13; -fx-font-weight: bold;");
        mSumSortingSpeed = new Label("");
        mSumSortingSpeed.setStyle("-fx-font-family: arial; -fx-font-size: 13; -fx-font-weight: bold;");
        Label bottomUnitAndSpacingLabel = new Label(" /s        ");
        bottomUnitAndSpacingLabel.setStyle("-fx-font-family: arial; -fx-font-size: 13; -fx-font-weight: bold;");
        mLabelMaxSpeed = new Label("A Channel + C Channel = 300 event maximal sort speed");
        mLabelMaxSpeed.setStyle("-fx-font-family: arial; -fx-font-size: 13; -fx-font-weight: bold;");


        /*
         Add all widgets to the rootBox.
         */
        bottomHBox.getChildren().addAll(mTotalRate, mSumSortingSpeed, bottomUnitAndSpacingLabel, mLabelMaxSpeed);
        rootBox.getChildren().addAll(topHBox, bottomHBox);

        dialog.setTitle("PZT Sorting Speed, for Optimization");
        dialog.setResizable(false);
        dialog.getIcons().add(new Image("images/Icon.png"));

        // The close is queued on the FX thread; the stage and its labels are kept, so showDialog
        // can open it again with the same content.
        dialog.setOnCloseRequest((dialogEvent) -> {
            Platform.runLater(() -> {
                dialog.close();
            });
        });
    }

    /**
     * Uses a circular fifo of size 50 to compute an average speed over 50 points of the raw speed.
     *
     * @param runData the latest run data sample
     */
    public void updatePZTSortingSpeed(RunDataHousing runData) {
        // The samples are copied, so later changes to the caller's object do not alter the window.
        synchronized (queue) {
            //Put a copy of the new RunDataHousing object in the queue.
            queue.add(new RunDataHousing(runData));
            //Calculate the difference between newest and oldest event in queue.
            int totalACount = Math.abs((int) (queue.get(queue.size() - 1).getATriggerCount() - queue.get(0).getATriggerCount()));
            int totalCCount = Math.abs((int) (queue.get(queue.size() - 1).getCTriggerCount() - queue.get(0).getCTriggerCount()));
            //Absolute time span between the oldest and newest entry in the queue.
            long timeDelta = Math.abs(queue.get(0).getTimeStamp() - queue.get(queue.size() - 1).getTimeStamp());
            //Just to avoid NaN..
            if (timeDelta == 0) {
                return;
            }
            //Calculate average events per second over the queued events.
            double aEventsPerSecond = ((double) totalACount / (double) timeDelta) * 1000;
            double cEventsPerSecond = ((double) totalCCount / (double) timeDelta) * 1000;

            /*
                Store the total rate of channels A and C, to be obtained later when getSumOfSpeed is called.
            */

            setSumOfSpeed(Math.round((aEventsPerSecond + cEventsPerSecond)));
            /*
                FX update of the labels.
             */
            Platform.runLater(() -> {
                mASortingSpeed.setText(Math.round(aEventsPerSecond) + "");
                mCSortingSpeed.setText(Math.round(cEventsPerSecond) + "");
                // mSumOfSpeed is read when the runnable runs, so it shows the latest stored sum
                // rather than a copy taken here.
                mSumSortingSpeed.setText(Math.round(mSumOfSpeed) + "");
            });
        }
    }

    /**
     * Clears the window and shows zeros, so the next rate is measured only from samples that
     * arrive after this call.
     */
    public void blankOutDialog() {
        Platform.runLater(() -> {
            // Runs on the FX thread but still takes the queue lock, so it cannot interleave with
            // an update in progress.
            clearQueue();
            mASortingSpeed.setText("0");
            mCSortingSpeed.setText("0");
            mSumSortingSpeed.setText("0");
        });
    }

    public void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Rounded total of the A and C rates from the last update with a non-zero time span; 0 before
     * any such update.
     */
    public double getSumOfSpeed() {
        return mSumOfSpeed;
    }

    public void setSumOfSpeed(double sum) {
        this.mSumOfSpeed = sum;
    }

    /**
     * Safe to call from any thread, since the show is queued on the FX thread.
     */
    public void showDialog() {
        Platform.runLater(() -> {
            dialog.show();
        });
    }

    public void createScene() {
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }

}
