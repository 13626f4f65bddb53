package view.chipAlignment;

import com.weldezo.wolfi.aop.UIActivityLogUtil;

import controller.chipAlignment.AlignmentUtil;
import controller.chipAlignment.ChipAlignmentControllerInterface;

import enums.AlignmentMode;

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

/**
 * This is the view used for manual alignment. It allows users to do the following: <ul> <li>Start manual alignment by
 * clicking Manual Alignment button.</li> <li>Stop alignment.</li> </ul>
 */
public class ManualAlignmentView extends VBox implements Observer
{
	private Button manualAlignmentButton;
	private EventHandler<ActionEvent> manualAlignmentListener;

	private Button stop;
	private EventHandler<ActionEvent> stopListener;

	private Label instructionLabel;

	/** Constructor: Add components to view, and disable the stop button. */
	public ManualAlignmentView()
	{
		getStylesheets().add("css/ChipAlignmentButtons.css");

		// Add manual alignment button.
		manualAlignmentButton = new Button("Manual Alignment");
		manualAlignmentButton.setPrefWidth(240);
		manualAlignmentButton.setPrefHeight(30);
		manualAlignmentButton.getStyleClass().add("BlueSmallButton");

		stop = new Button("Stop");
		stop.setPrefWidth(240);
		stop.setPrefHeight(30);
		stop.getStyleClass().add("GrayButton");

		instructionLabel = new Label("");
		instructionLabel.setStyle("-fx-font-weight:normal; -fx-font-size: 12px;");

		// The instruction label sits between the start and stop buttons.
		getChildren().addAll(manualAlignmentButton, instructionLabel, stop);
		setAlignment(Pos.CENTER);
		setSpacing(15);

		// Instruction:
		setInstructionLabel();

		// Disable the stop button on startup.
		stop.setDisable(true);

	}

	/**
	 * Assign event listeners to the manual/stop buttons
	 * @param controller - {@link ChipAlignmentControllerInterface}
	 */
	public void addController(ChipAlignmentControllerInterface controller)
	{
		// Start manual alignment if the current state allows it.
		manualAlignmentListener = e -> {
			UIActivityLogUtil.buttonClicked(e);
			// If movement is not allowed, cannot start alignment mode.
			if (!ChipAlignmentGUI.getController().getWolfCommunicator().isMovementAllowed())
			{
				AlignmentUtil.showInfoMessage("Alignment Can't Start In This Mode");
			}
			else if (ChipAlignmentGUI.getController().getWolfCommunicator().isScanningForClogs())
			{
				AlignmentUtil.showInfoMessage("Alignment Can't Start Until Bubble Scan Finishes");
			}
			else if (ChipAlignmentGUI.getController().getModel().isAnyMoving() || ChipAlignmentGUI.getController().getModel().areServosBusy())
			{
				AlignmentUtil.showInfoMessage("Alignment Cannot Start Until Movement Finished");
			}
			else if (ChipAlignmentGUI.getController().getWolfCommunicator().isAnalysisSortingModeActive())
			{
				AlignmentUtil.showInfoMessage("Can't run alignment while sorter analyzing/sorting.");
			}
			else
			{
				controller.manualAlignmentViewAlign();
			}
		};
		manualAlignmentButton.setOnAction(manualAlignmentListener);

		// Stop the alignment process.
		stopListener = e -> {
			UIActivityLogUtil.buttonClicked(e);
			// Manual alignment is stopped through the same controller call as auto alignment. The
			// alignment mode saved before manual alignment is then restored.
			controller.autoAlignmentViewStop();
			ChipAlignmentGUI.getController().getModel().resetAlignModeBeforeManualAlignment();
		};
		stop.setOnAction(stopListener);
	}

	/** Update view per chip alignment. */
	@Override
	public void update(Observable o, Object arg)
	{
		if (arg instanceof String)
		{
			// Model notifications can arrive off the JavaFX thread, so button changes go through
			// runLater.
			Platform.runLater(() -> {
				String str = (String) arg;
				if (str.equals("aligningTrue"))
				{
					// Disable Manual Alignment button
					manualAlignmentButton.setDisable(true);
					stop.setDisable(false);
				}
				else if (str.equals("aligningFalse"))
				{
					// Enable Manual Alignment button if the current mode allows it
					setInstructionLabel();
					stop.setDisable(true);
				}
				// The aligning and homing strings are checked separately, so a homing string is
				// still handled. "notHoming" re-enables only the start button and leaves stop as
				// it is.
				if (str.equals("isHoming"))
				{
					// Disable Manual Alignment button
					manualAlignmentButton.setDisable(true);
					stop.setDisable(true);
				}
				else if (str.equals("notHoming"))
				{
					// Enable Manual Alignment button if the current mode allows it
					setInstructionLabel();
				}
			});
		}
		else if (arg instanceof AlignmentMode)
		{
			Platform.runLater(() -> {
				// GOLD also refreshes the label, but setInstructionLabel() treats it as having no
				// manual alignment.
				if (arg.equals(AlignmentMode.COC) || arg.equals(AlignmentMode.PDMS) || arg.equals(AlignmentMode.GOLD)
						|| arg.equals(AlignmentMode.BUBBLE))
				{
					setInstructionLabel();
				}
			});
		}
	}

	/** Determine which manual alignment button to allow based on the alignment mode. */
	private void setInstructionLabel()
	{

		AlignmentMode mode = ChipAlignmentGUI.getController().getModel().getAlignMode();

		// The Gen2 check comes before the mode check, so on Gen2 the button stays disabled
		// whatever the mode.
		if (ChipAlignmentModel.getIsGen2())
		{
			// There's no manual alignment on Gen2, disable the button
			instructionLabel.setText("No manual alignment available.");
			manualAlignmentButton.setDisable(true);
		}
		else if (mode == AlignmentMode.COC || mode == AlignmentMode.BUBBLE)
		{
			instructionLabel.setText("Bring the XY marker (bottom left square)\ninto focus before aligning.");
			manualAlignmentButton.setDisable(false);
		}
		else if (mode == AlignmentMode.PDMS)
		{
			instructionLabel.setText("Bring the Z marker (top left triangle)\ninto focus before aligning.");
			manualAlignmentButton.setDisable(false);
		}
		else
		{
			instructionLabel.setText("No manual alignment available.");
			manualAlignmentButton.setDisable(true);
		}
	}
}
