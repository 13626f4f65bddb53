/*
 * Builds a fixed-size test window for repeatedly running a 96-well plate routine on an N1 unit,
 * with cycle, run, positioning and routine controls placed beside a movement panel. Every button
 * passes its work to the shared ISingleCellN1Controller. Run, Initial Position and the sweeping
 * and dipping routines first write to the shared SingleCellSettings or reset the cycle counter.
 * The controller receives this view through updateTestDialog, and updateCyclesCompleted advances
 * mCurrentCycle and refreshes the progress label on the JavaFX thread. Closing the window aborts
 * any run and turns test mode off.
 */
package gui_controller;

import controller.wolf.ISingleCellN1Controller;

import data.structure.SingleCellSettings;

import gui.FormattedIntegerStringConverter;

import java.text.DecimalFormat;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SingleCellPrinterMovementPanelFX;

public class N1UnitTestViewFX {

    private static final  Logger log = LogManager.getLogger(N1UnitTestViewFX.class);
    HBox rootBox;
    Stage dialog;
    
    private Label mCyclesLabel;
    private Spinner<Integer> numCycles;
    /**
     * Cycle counter shown in the progress label; it starts below zero so the first increments
     * still display 0, as clamped in updateCyclesCompleted.
     */
    private int mCurrentCycle = -3;
    private SingleCellPrinterMovementPanelFX mMovementPanelFX;
    
    private static final int BUTTON_WIDTH = 120;
    private String setFontBold = "-fx-font-weight: bold;";

    
    public N1UnitTestViewFX(SingleCellSettings settings, ISingleCellN1Controller controller) {
         rootBox = new HBox();
        rootBox.setPrefSize(700.0, 190.0);
        dialog = new Stage();
        // The scene wraps rootBox here, and children added later in the constructor still appear
        // because the scene uses that same node.
        createScene();
       dialog.setTitle("N1 Unit Tester for 96 Well Plate");
       dialog.getIcons().add(new Image("images/Icon.png"));
       dialog.setResizable(false);
        rootBox.setSpacing(5.0);
        rootBox.setAlignment(Pos.CENTER);
        
		
		
		mMovementPanelFX = new SingleCellPrinterMovementPanelFX(controller);
		// Zeroes the prefill volume in the shared settings object as soon as the dialog is built,
		// not only when a run starts.
		settings.setPrefillVolumeUL(0);
		
		VBox leftBox = new VBox();
		leftBox.setSpacing(15);
		leftBox.setAlignment(Pos.CENTER);
		
		// The pattern has no grouping separator, so the spinner's largest value shows as 10000
		// rather than with a comma.
		FormattedIntegerStringConverter formattedIntegerStringConverter = new FormattedIntegerStringConverter( new DecimalFormat("#####"));
		
		HBox left1Box = new HBox();
		left1Box.setSpacing(5);
		left1Box.setAlignment(Pos.CENTER);
		left1Box.setPadding(new Insets(5,5,0,5));
		
		Label Cycles = new Label("Cycles: ");
		numCycles = new Spinner<>();
		// Range 1 to 10000 with a start of 100 and a step of 1; the progress label below starts at
		// 100 to match.
		SpinnerValueFactory<Integer> numCyclesvalueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, 100, 1);
		numCyclesvalueFactory.setConverter(formattedIntegerStringConverter);
		numCycles.setValueFactory(numCyclesvalueFactory);
		numCycles.setEditable(true);
		// Without a commit on focus loss, a typed count that was never confirmed with Enter would
		// leave getValue returning the previous value when Run is pressed.
		numCycles.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
			if (!newValue) {
				numCycles.increment(0); // won't change value, but commits text in the editor
			}
		});
		mCyclesLabel = new Label(" 0 / 100 Completed");
		Cycles.setStyle(setFontBold);
		mCyclesLabel.setStyle(setFontBold);
		left1Box.getChildren().addAll(Cycles, numCycles, mCyclesLabel);
		leftBox.getChildren().add(left1Box);
		
		HBox left2Box = new HBox();
		left2Box.setSpacing(5);
		left2Box.setAlignment(Pos.CENTER);
		left2Box.setPadding(new Insets(5,5,0,5));
		
		Button run = new Button("Run");
		Button abort = new Button("Abort");
		Button home = new Button("Home");
		
		run.setStyle(setFontBold);
		abort.setStyle(setFontBold);
		home.setStyle(setFontBold);
		left2Box.getChildren().addAll(run,abort,home);
		leftBox.getChildren().add(left2Box);
		
		run.setOnAction(event -> {
			mCyclesLabel.setText("0 / " + numCycles.getValue() + " Completed");
			settings.setDebuggingFlag(true);
            // Starting at -3 means the first three updateCyclesCompleted calls display 0 and the
            // fourth displays 1, so with 100 cycles the label reaches 100 / 100 after 103 calls.
            this.mCurrentCycle = -3;
            try {
                // The Z move defaults to -10; with a hardware spec it is the negated max travel
                // plus 5, so a max of 50.0 gives -45.
                int moveZAxis = -10;
                if (settings.getN1HardwareSpec() != null) {
					moveZAxis = -1*(int)settings.getN1HardwareSpec().getMaxZTravelLength()+5;
                }
                // Test mode is switched on here and switched off again only by the window's close
                // handler.
                controller.setIsTestMode(true);
				controller.runTestPlatesNoStopping(numCycles.getValue(), moveZAxis, null ,false);
            } catch (InterruptedException ex) {
                log.error("Interrupted during run plate test no stopping", ex);
            }
			
		});
		
		abort.setOnAction(event -> {
			controller.abortRun();
		});
		
		home.setOnAction(event -> {
			controller.homeSystem();
		});
		
		HBox left3Box = new HBox();
		left3Box.setSpacing(5);
		left3Box.setAlignment(Pos.CENTER);
		left3Box.setPadding(new Insets(5,5,0,5));
		
		Button initPos = new Button("Initial Position");
		initPos.setPrefWidth(BUTTON_WIDTH);
		Button oppositeCorner = new Button("Opposite Corner");
		oppositeCorner.setPrefWidth(BUTTON_WIDTH);
		
		initPos.setStyle(setFontBold);
		oppositeCorner.setStyle(setFontBold);
		
		left3Box.getChildren().addAll(initPos, oppositeCorner);
		leftBox.getChildren().add(left3Box);
		
		initPos.setOnAction(event -> {
			// Selects the whole plate, columns 1 to 12 and rows 1 to 8, which gives the 96 wells,
			// before moving to the start position.
			settings.setStartCol(1);
			settings.setEndCol(12);
			settings.setStartRow(1);
			settings.setEndRow(8);
			try {
				controller.initialPosition();
			} catch (InterruptedException ex) {
				log.error("Interrupted during returning to initial position", ex);
			}
		});
		
		oppositeCorner.setOnAction(event -> {
			controller.moveToOppositeCorner();
		});
		
		rootBox.getChildren().addAll(leftBox, mMovementPanelFX.getRootBox());
		controller.updateTestDialog(this);
		
		// Closing the window always aborts and leaves test mode, even when nothing is running.
		dialog.setOnCloseRequest(event -> {
			controller.abortRun();
            controller.setIsTestMode(false);
		});
		
		HBox left4HBox = new HBox();
		left4HBox.setSpacing(5);
		left4HBox.setAlignment(Pos.CENTER);
		left4HBox.setPadding(new Insets(5,5,0,5));
		
		Button sweepingButton = new Button("Sweeping Routine");
		sweepingButton.setPrefWidth(BUTTON_WIDTH);
		Button dippingButton = new Button("Dipping Routine");
		dippingButton.setPrefWidth(BUTTON_WIDTH);
		
		sweepingButton.setStyle(setFontBold);
		dippingButton.setStyle(setFontBold);
		
		left4HBox.getChildren().addAll(sweepingButton, dippingButton);
		leftBox.getChildren().add(left4HBox);
		
		dippingButton.setOnAction(event -> {
			runDippingRoutine(controller);
		});
		
		sweepingButton.setOnAction(event -> {
			runSweepingRoutine(controller);
		});
    }

     /**
      * Sets the counter to -1 so one update is absorbed before the label shows 1; the cycle count
      * is read from the spinner at click time.
      */
     private void runSweepingRoutine(ISingleCellN1Controller controller) {
        this.mCurrentCycle = -1;
        controller.runSweepingRoutine(numCycles.getValue());
    }

    /** Aborts the current run, homes the system and waits before returning.
     *
     * @return false if interrupted while waiting, true otherwise
     */
    private boolean abortCurrentRun(ISingleCellN1Controller controller) {
        controller.abortRun();
        controller.homeSystem();

        try {
            // Blocks the calling thread for five seconds after homing; the counter is reset only
            // if this wait finishes.
            Thread.sleep(5000); 
        } catch (InterruptedException ex) {
            log.warn("Thead sleep was interrupted", ex);
            return false;
        }
        this.mCurrentCycle = 0;
        return true;
    }

      /**
       * Like the sweeping routine, this starts the counter at -1 and takes the cycle count from
       * the spinner when the button is clicked.
       */
      private void runDippingRoutine(ISingleCellN1Controller controller) {
        this.mCurrentCycle = -1;
        controller.runDippingRoutine(numCycles.getValue());
    }
    
    /**
     * Increments on the calling thread but reads mCurrentCycle inside the posted task, so if
     * several updates arrive before it runs, the label shows the latest count; negative counts are
     * shown as 0.
     */
    public void updateCyclesCompleted() {
        mCurrentCycle++;
        Platform.runLater(() -> {
            int displayCycle = mCurrentCycle;
            if (displayCycle < 0) {
                displayCycle = 0;
            }
            mCyclesLabel.setText(" " + displayCycle + " / " + numCycles.getValue() + " Completed");
		});
    }
	
    public void showDialog() {
        Platform.runLater(() -> {
            dialog.show();
        });
    }
    
    /**
     * Must run after rootBox exists, as it does in the constructor, because the scene takes
     * rootBox as its root.
     */
    public void createScene() {
        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }

}
