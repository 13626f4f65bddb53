package dialogs;

import controller.wolf.ICalibrationWorkflowManager;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Alert that shows calibration progress as a bar with a percentage overlay and a pause button.
 * Every public update method posts its work with Platform.runLater, so worker threads may call
 * them.
 */
public class CalibrationProgressDialog extends Alert {

	private static final long serialVersionUID = 1L;

	private Label mCalibrationLabel;
	private ProgressBar mCalibrationProgressBar;
	private Label mLabel;
	private Button mPauseButton;
	private Label percentage;
	private int mMin, mMax;
	private Stage stage;
	private ICalibrationWorkflowManager mWorkflow;

	/**
	 * Construct a CalibrationProgressDialog with title and label, and
	 * optionally make the dialog modal with the given min and max values.
	 *
	 * @param workflowManager the calibration workflow controlled by this CalibrationProgressDialog
	 * @param title the title of the dialog
	 * @param modal whether the CalibrationProgressDialog is modal
	 * @param min the minimum value of this CalibrationProgressDialog
	 * @param max the maximum value of this CalibrationProgressDialog
	 */
	public CalibrationProgressDialog(ICalibrationWorkflowManager workflowManager, String title, boolean modal, int min, int max) {
		// The stock graphic, header and content are cleared below and the buttons are replaced, so
		// only the custom content box is shown.
		super(Alert.AlertType.CONFIRMATION);

		// Workflow cannot be null, if it is there is an error
		mWorkflow = Objects.requireNonNull(workflowManager);

		mMin = min;
		mMax = max;

		// Setup Alert (dialog)
		setTitle(title);
		setGraphic(null);
		setHeaderText(null);
		setContentText(null);

		// If the CalibrationProgressDialog is modal
		if (modal) {
			// Make the CalibrationProgressDialog modal
			this.initModality(Modality.APPLICATION_MODAL);
		}

		VBox ContentBox = new VBox();

		//Create Calibration Label
		mCalibrationLabel = new Label("Calibration Progress...");
		mCalibrationLabel.setStyle("-fx-font-weight: bold");

		//Create Calibration ProgressionBar
		mCalibrationProgressBar = new ProgressBar(0.0);
		// Keeps the overlay label in step with the bar and truncates to a whole percent: progress
		// 0.456 shows "45 %". The lambda reads the percentage field only when it fires, and it is
		// assigned further down before the progress can change.
		mCalibrationProgressBar.progressProperty().addListener(
				(ChangeListener<Number>) (ov, oldValue, newValue) -> {
					percentage.setText(String.valueOf(
							(int)(newValue.doubleValue()*100)) + " %");
				});

		mCalibrationProgressBar.setPrefWidth(170);
		mCalibrationProgressBar.setPrefHeight(60);

		//Create Default Label under ProgressionBar
		mLabel = new Label("");
		mLabel.setStyle("-fx-font-weight: bold");

		//Create mPauseButton
		mPauseButton = new Button("Pause Between Runs");
		mPauseButton.setStyle("-fx-font-weight: bold");
		mPauseButton.setPrefWidth(170);
		mPauseButton.setPrefHeight(60);
		// Pausing is only requested here; the label tells the user it takes effect once the
		// current channel finishes.
		mPauseButton.setOnMouseClicked(e -> {
			mWorkflow.pauseCalibration();
			mLabel.setText("Calibration Will Pause After This Channel Completes.");
		});

		//Create Hbox for ProgressbarBox and mPauseButton

		HBox midBox = new HBox();

		//Create Stack pane for Calibration ProgressBar

		StackPane mStackPane = new StackPane();

		//Create Label for percentage of progress for calibration progressbar
		percentage = new Label("0 %");
		percentage.setStyle("-fx-font-weight: bold");

		//Add children to stackpane
		mStackPane.getChildren().addAll(mCalibrationProgressBar,percentage);
		midBox.getChildren().addAll(mStackPane,mPauseButton);

		//Add all components to the ContentBox
		ContentBox.getChildren().addAll(mCalibrationLabel, midBox, mLabel);

		// Add a hidden cancel button
		ButtonType Cancel = new ButtonType("", ButtonBar.ButtonData.CANCEL_CLOSE);
		// A dialog window can be closed from its title bar only if it has a CANCEL_CLOSE button,
		// so one is added and then hidden, leaving closing as the only way out.
		getButtonTypes().setAll(Cancel);

		getDialogPane().lookupButton(Cancel).setVisible(false);

		// Set content of this dialog pane to the content box
		getDialogPane().setContent(ContentBox);

		// Get stage of this dialog's content scene
		stage = (Stage) getDialogPane().getScene().getWindow();

		// Set Always on top to false in order to allow selection dialog on top
		stage.setAlwaysOnTop(false);

		// Add the application icon to the top of the dialog
		stage.getIcons().add(new Image("images/Icon.png"));

		// Any close request from the window cancels the running calibration.
		stage.setOnCloseRequest(e -> {
			//Closing the dialog cancels the calibration
			mWorkflow.cancelCalibration();
		});

	}

	/**
	 * Set the title of this CalibrationProgressDialog.
	 *
	 * @param title the new title of this CalibrationProgressDialog
	 */
	public void setDlgTitle(String title) {
		Platform.runLater(()->
		{
			setTitle(title);
		});
	}

	/**
	 * Set the progress value of this CalibrationProgressDialog.
	 *
	 * @param progress the new progress value of this CalibrationProgressDialog
	 */
	public void setProgressValue(int progress) {
		Platform.runLater(()->
		{
			// Integer arithmetic first, then scaling: with min 0, max 8 and progress 3, 300 / 8 =
			// 37, giving 0.37. Precision is whole percent, and progress is not offset by min. Max
			// must differ from min, or the integer division throws on the FX thread.
			float progressFraction = progress * 100 / (mMax - mMin)/100.0f;
			// Progress Range is 0.0 to 1.0
			mCalibrationProgressBar.setProgress(progressFraction);
		});
	}

	/**
	 * Close the CalibrationProgressDialog.
	 */
	public void shutdownCalibrationProgressDialog() {
		Platform.runLater(()->
		{
			// Hides the bar before closing, so it is hidden until the dialog is brought up again.
			if (mCalibrationProgressBar != null) {
				// Hide the progress bar
				mCalibrationProgressBar.setVisible(false);

				//Close the CalibrationProgressDialog
				close();
			}
		});
	}


	/**
	 * Open and show calibration progess to user
	 */
	public void bringupCalibrationProgressDialog() {
		// setProgressValue posts its own runLater, so the reset to zero runs after show() in this
		// block, not before it.
		Platform.runLater(() ->
		{
			// Reset the progress value, to prevent some weird progress bar from going from last calibration
			setProgressValue(0);
			// Reset the label text
			mLabel.setText("");
			// Show the progress bar
			mCalibrationProgressBar.setVisible(true);
			// Open the progress bar dialog
			show();
		});
	}

	/**
	 * Displays a message in the calibration label
	 * @param msg String to be dispayed
	 */
	public void setLastLabelMessage(String msg) {
		// Changes the bold heading above the bar, not the message label below it.
		Platform.runLater(() ->
				mCalibrationLabel.setText(msg));
	}

}
