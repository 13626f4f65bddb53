/*
 * Provides the Align, Stop and bubble-scan buttons of the auto alignment panel and keeps their
 * enabled state and labels in step with the model. Click handlers exist only after addController;
 * each checks instrument and model state through ChipAlignmentGUI's controller before it delegates
 * to the controller passed in. The model's observer notifications come back through update as
 * string events or BubbleScanState values, and every UI change is moved onto the JavaFX thread.
 * The bubble-scan button's text doubles as its state: Start, Pause or Resume decides what the next
 * click does.
 */
package view.chipAlignment;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import controller.chipAlignment.AlignmentUtil;
import controller.chipAlignment.ChipAlignmentControllerInterface;

import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import model.chipAlignment.ChipAlignmentModel;

public class AutoAlignmentView extends VBox implements Observer {

	/**
	 * The three labels the bubble-scan button cycles through; the click handler compares the
	 * current text against them, so changing a label also changes which action a click triggers.
	 */
	private static final String		START_BUBBLE_SCAN_TEXT				= "Scan For Bubbles";
	private static final String		PAUSE_BUBBLE_SCAN_TEXT				= "Pause Bubble Scan";
	private static final String		RESUME_BUBBLE_SCAN_TEXT				= "Resume Bubble Scan";
	private Button	align;
	private EventHandler<ActionEvent>	alignListner;
	private Button	stop;
	private EventHandler<ActionEvent>	stopListner;
	
	private Button	bubbleScan;
	private EventHandler<ActionEvent>	bubbleScanListner;

	/**
	 * Stop and bubble scan start disabled; only update's "aligningTrue", "alignFinished" or
	 * STARTED events enable them again.
	 */
	public AutoAlignmentView() {

		getStylesheets().add("css/ChipAlignmentButtons.css");
		
		align = new Button("Align");
		align.setPrefWidth(240);
		align.setPrefHeight(30);
		align.getStyleClass().add("BlueButton");

		stop = new Button("Stop");
		stop.setPrefWidth(240);
		stop.setPrefHeight(30);
		stop.getStyleClass().add("GrayButton");

		this.bubbleScan = new Button(START_BUBBLE_SCAN_TEXT);
		bubbleScan.setPrefWidth(240);
		bubbleScan.setPrefHeight(30);
		bubbleScan.getStyleClass().add("GrayButton");
		
		// The empty label acts as a spacer between the alignment buttons and the bubble-scan
		// button.
		this.getChildren().addAll(align, stop, new Label(""), bubbleScan);

		this.setAlignment(Pos.CENTER);
		this.setSpacing(15);
		stop.setDisable(true);
		bubbleScan.setDisable(true);
	}

	/**
	 * Until this is called the buttons have no handlers, so clicks do nothing. The align, stop and
	 * scan commands go to the controller argument, while the state checks go through
	 * ChipAlignmentGUI.getController().
	 */
	public void addController(ChipAlignmentControllerInterface controller) {

		alignListner = new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
			    UIActivityLogUtil.buttonClicked(event);
				// Checks run in order and the first failing one shows its message: movement not
				// allowed, bubble scan running, any axis moving or servos busy, then
				// analysis/sorting mode active.
				if (!ChipAlignmentGUI.getController().getWolfCommunicator().isMovementAllowed()) {
					AlignmentUtil.showInfoMessage("Alignment Can't Start In This Mode");
				} else if (ChipAlignmentGUI.getController().getWolfCommunicator().isScanningForClogs()) {
					AlignmentUtil.showInfoMessage("Alignment Can't Start Until Bubble Scan Finishes");
				} else if(!ChipAlignmentGUI.getController().getModel().isAnyMoving() && !ChipAlignmentGUI.getController().getModel().areServosBusy()) {
					if(ChipAlignmentGUI.getController().getWolfCommunicator().isAnalysisSortingModeActive()) {
						AlignmentUtil.showInfoMessage("Can't run alignment while sorter analyzing/sorting.");
					} else {
						// Clears any stop request left by the Stop handler and marks alignment
						// active before the controller starts aligning.
						ChipAlignmentGUI.getController().getModel().setStopAlign(false);
						ChipAlignmentGUI.getController().getModel().setIsAligning(true);
						controller.autoAlignmentViewAlign();
					}
				} else {
					AlignmentUtil.showInfoMessage("Alignment Cannot Start Until Movement Finished");
				}
			}
		};

		align.setOnAction(alignListner);

		stopListner = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			    UIActivityLogUtil.buttonClicked(event);
				// Only raises the model's stop flag and tells the controller; the buttons change
				// later through update's events.
				ChipAlignmentGUI.getController().getModel().setStopAlign(true);
				controller.autoAlignmentViewStop();
			}
		};

		stop.setOnAction(stopListner);

		this.bubbleScanListner = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			    UIActivityLogUtil.buttonClicked(event);
				// While a scan runs the text reads Pause, so this click pauses without the idle
				// checks; otherwise the instrument must be idle before a Start or Resume click
				// starts the scan.
				if (AutoAlignmentView.this.bubbleScan.getText().equals(PAUSE_BUBBLE_SCAN_TEXT)) {
					controller.autoAlignmentViewPauseBubbleScan();
				} else if (!ChipAlignmentGUI.getController().getWolfCommunicator().isMovementAllowed()
						|| ChipAlignmentGUI.getController().getWolfCommunicator().isScanningForClogs()
						|| ChipAlignmentGUI.getController().getModel().isAnyMoving()
						|| ChipAlignmentGUI.getController().getModel().areServosBusy()) {
					AlignmentUtil.showInfoMessage("WOLF must be idle before starting a bubble scan.");
				} else if (AutoAlignmentView.this.bubbleScan.getText().equals(START_BUBBLE_SCAN_TEXT) || AutoAlignmentView.this.bubbleScan.getText().equals(RESUME_BUBBLE_SCAN_TEXT)) {
					controller.autoAlignmentViewStartBubbleScan();
				}		
			}
		};

		this.bubbleScan.setOnAction(AutoAlignmentView.this.bubbleScanListner);
	}

	@Override
	public void update(Observable o, Object arg) {

		Platform.runLater(() -> {
			if (arg instanceof String) {
				String str = (String) arg;
				if (str.equals("aligningTrue")) {
					align.setDisable(true);
					stop.setDisable(false);
					bubbleScan.setDisable(true);
				} else if (str.equals("aligningFalse")) {
					align.setDisable(false);
					stop.setDisable(true);
				} else if (str.equals("alignFinished")) {
					bubbleScan.setDisable(false);
					align.setDisable(false);
					stop.setDisable(true);
				} else if (str.equals("alignAborted")) {
					bubbleScan.setDisable(true);
					align.setDisable(false);
					stop.setDisable(true);
				}
				if (str.equals("isHoming")) {
					align.setDisable(true);
					stop.setDisable(true);
				} else if (str.equals("notHoming")) {
					align.setDisable(false);
				}
			} else if (arg instanceof ChipAlignmentModel.BubbleScanState) {
				final ChipAlignmentModel.BubbleScanState state = (ChipAlignmentModel.BubbleScanState) arg;
				// A started scan keeps the scan button enabled so it can be used to pause, and its
				// text becomes Pause.
				if (state == ChipAlignmentModel.BubbleScanState.STARTED) {
					this.update(null, true);
					AutoAlignmentView.this.bubbleScan.setDisable(false);
					Platform.runLater(() -> AutoAlignmentView.this.bubbleScan.setText(PAUSE_BUBBLE_SCAN_TEXT));
				} else if (state == ChipAlignmentModel.BubbleScanState.PAUSED) {
					Platform.runLater(() -> AutoAlignmentView.this.bubbleScan.setText(RESUME_BUBBLE_SCAN_TEXT));
				} else if (state == ChipAlignmentModel.BubbleScanState.STOPPED) {
					// A stopped scan resets the label to Start and returns Align and Stop to their
					// idle state.
					AutoAlignmentView.this.bubbleScan.setText(START_BUBBLE_SCAN_TEXT);
					align.setDisable(false);
					stop.setDisable(true);
				}
			}
		});
	}
}
