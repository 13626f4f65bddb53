/*
 * Lays out manual servo jog controls: a cross of X/Y arrow buttons, an optional pair of Z buttons,
 * and step size radio buttons with an optional custom micron field. The constructor builds only
 * the layout, and addController must then be called to wire every button to the controller and
 * send an initial step size of 500. Step changes flow from the radio buttons and the custom field
 * to controller.changeServoStepSize, while refreshStepSize works the other way, reading the
 * model's step size and selecting the matching button. As an Observer, the view disables or
 * re-enables the six movement buttons on alignment and homing messages.
 */
package view.chipAlignment;

import controller.chipAlignment.ChipAlignmentControllerInterface;

import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI for manual control of the servomotors.
 */
public class ServoControlView extends HBox implements Observer
{
	private static final Logger log = LogManager.getLogger(ServoControlView.class);

	private static final int BUTTON_SIZE = 54;
	private static final int PIXELS_FOR_TEXT_LABEL = 30;
	private static final int LEFT_RIGHT_PADDING = 54;

	// Movement buttons
	private Button moveToPositiveAxisX;
	private EventHandler<ActionEvent> moveToPositiveAxisXListener;
	private Button moveToPositiveAxisY;
	private EventHandler<ActionEvent> moveToPositiveAxisYListener;
	private Button moveToPositiveAxisZ;
	private EventHandler<ActionEvent> moveToPositiveAxisZListener;
	private Button moveToNegativeAxisX;
	private EventHandler<ActionEvent> moveToNegativeAxisXListener;
	private Button moveToNegativeAxisY;
	private EventHandler<ActionEvent> moveToNegativeAxisYListener;
	private Button moveToNegativeAxisZ;
	private EventHandler<ActionEvent> moveToNegativeAxisZListener;

	// Step Size
	private RadioButton stepSize1;
	private RadioButton stepSize2;
	private RadioButton stepSize3;
	private RadioButton stepSize4;
	private RadioButton stepSize5;
	private TextField customStepSizeField;				// Manual Step Size Input
	private ToggleGroup stepSizeGroup;					// Makes the ServoStepSize RadioButtons mutually exclusive
	private EventHandler<ActionEvent> presetStepSizeListener;
	private ChangeListener<String> customStepSizeListener;
	/**
	 * Holds the last custom step size sent to the controller, and -1 means none has been sent yet.
	 * The text listener compares against it so that it skips sending the same value twice in a
	 * row.
	 */
	private int previousStepSize = -1;

	private String setFontSize14px = "-fx-font-size:14px";
	private String setFontBoldSize15px = "-fx-font-weight:bold; -fx-font-size: 15px;";

	public ServoControlView(boolean showManualFeatures)
	{
		this.getStylesheets().add("css/ChipAlignmentButtons.css");
		this.setStyle("-fx-border-color:GRAY; -fx-border-width: 0.5px;");
		this.setPrefHeight(350);
		this.setPrefWidth(500);

		// Set up the color icons for the buttons.
		try {
			ImageView rightFilled = new ImageView(new Image("images/right_arrow_filled.png"));
			ImageView downFilled = new ImageView(new Image("images/down_arrow_filled.png"));
			ImageView inFilled = new ImageView(new Image("images/in_arrow_filled.png"));

			ImageView leftFilled = new ImageView(new Image("images/left_arrow_filled.png"));
			ImageView upFilled = new ImageView(new Image("images/up_arrow_filled.png"));
			ImageView outFilled = new ImageView(new Image("images/out_arrow_filled.png"));

			// Set icons for X/Y/Z buttons.
			moveToPositiveAxisX = new Button();
			moveToPositiveAxisX.setGraphic(rightFilled);
			moveToPositiveAxisX.getStyleClass().add("ImageButton");
			moveToPositiveAxisY = new Button();
			moveToPositiveAxisY.setGraphic(downFilled);
			moveToPositiveAxisY.getStyleClass().add("ImageButton");
			moveToPositiveAxisZ = new Button();
			moveToPositiveAxisZ.setGraphic(inFilled);
			moveToPositiveAxisZ.getStyleClass().add("ImageButton");

			moveToNegativeAxisX = new Button();
			moveToNegativeAxisX.setGraphic(leftFilled);
			moveToNegativeAxisX.getStyleClass().add("ImageButton");
			moveToNegativeAxisY = new Button();
			moveToNegativeAxisY.setGraphic(upFilled);
			moveToNegativeAxisY.getStyleClass().add("ImageButton");
			moveToNegativeAxisZ = new Button();
			moveToNegativeAxisZ.setGraphic(outFilled);
			moveToNegativeAxisZ.getStyleClass().add("ImageButton");

		} catch(RuntimeException e) {
			log.error("ERROR! ServoControlView was unable to load the image for one or more of the buttons.", e);
		}

		VBox innerControlXYBox = new VBox();
		VBox innerControlZBox = new VBox();
		VBox emptyBox = new VBox();
		VBox innerControlStep2Box = new VBox();
		innerControlXYBox.setAlignment(Pos.CENTER);
		innerControlZBox.setAlignment(Pos.CENTER);
		innerControlZBox.setSpacing(25);
		innerControlStep2Box.setAlignment(Pos.CENTER);

		// Bind sections to resize
		innerControlXYBox.prefWidthProperty().bind(widthProperty().multiply(.44));
		innerControlZBox.prefWidthProperty().bind(widthProperty().multiply(.23));
		emptyBox.prefWidthProperty().bind(widthProperty().multiply(.23));
		innerControlStep2Box.prefWidthProperty().bind(widthProperty().multiply(.33));

		// XY Controls
		GridPane innerControlXY = new GridPane();
		innerControlXY.setPadding(new Insets(10, 0, 0, 20));
		// GridPane.add takes (column, row), so +X sits right at (2,1), -X left at (0,1), -Y top at
		// (1,0) and +Y bottom at (1,2), forming a cross around an empty centre cell.
		innerControlXY.add(moveToPositiveAxisX, 2, 1);
		innerControlXY.add(moveToPositiveAxisY, 1, 2);
		innerControlXY.add(moveToNegativeAxisX, 0, 1);
		innerControlXY.add(moveToNegativeAxisY, 1, 0);		

		// Z Controls
		VBox innerControlZ = new VBox();
		innerControlZ.setSpacing(10);
		innerControlZ.setAlignment(Pos.CENTER);
		innerControlZ.getChildren().add(moveToPositiveAxisZ);
		innerControlZ.getChildren().add(moveToNegativeAxisZ);		
		
		// Step size selection
		VBox innerControlStep2 = new VBox();
		innerControlStep2.setSpacing(13);
		innerControlStep2.setPadding(new Insets(15, 0, 0, 25));
		stepSize1 = new RadioButton("500 µm");
		stepSize2 = new RadioButton("100 µm");
		stepSize3 = new RadioButton("10 µm");
		stepSize4 = new RadioButton("1 µm");
		// This button has no text. Its handler reads the value from customStepSizeField instead.
		stepSize5 = new RadioButton();

		stepSize1.setStyle(setFontSize14px);
		stepSize2.setStyle(setFontSize14px);
		stepSize3.setStyle(setFontSize14px);
		stepSize4.setStyle(setFontSize14px);
		stepSize5.setStyle(setFontSize14px);

		customStepSizeField = new TextField();
		customStepSizeField.setPrefWidth(60);
		stepSizeGroup = new ToggleGroup();
		stepSize1.setToggleGroup(stepSizeGroup);
		stepSize2.setToggleGroup(stepSizeGroup);
		stepSize3.setToggleGroup(stepSizeGroup);
		stepSize4.setToggleGroup(stepSizeGroup);
		stepSize5.setToggleGroup(stepSizeGroup);
		innerControlStep2.getChildren().add(stepSize1);
		innerControlStep2.getChildren().add(stepSize2);
		innerControlStep2.getChildren().add(stepSize3);
		innerControlStep2.getChildren().add(stepSize4);
		// The custom step row is shown only in manual mode, although stepSize5 and its field are
		// always created and are still wired by addController.
		if(showManualFeatures)
		{
			HBox step5Box = new HBox();
			step5Box.getChildren().add(stepSize5);
			step5Box.getChildren().add(customStepSizeField);
			step5Box.getChildren().add(new Label(" µm"));
			innerControlStep2.getChildren().add(step5Box);		
		}

		Label xyLabel = new Label("Chip XY Control");
		xyLabel.setStyle(setFontBoldSize15px);

		innerControlXYBox.getChildren().add(xyLabel);

		innerControlXYBox.getChildren().add(innerControlXY);
		this.getChildren().add(innerControlXYBox);
		// Without manual features the Z column is replaced by an empty spacer of the same width,
		// so the step size column stays in the same place.
		if(showManualFeatures)
		{
			Label zLabel = new Label("Z Focus");
			zLabel.setStyle(setFontBoldSize15px);
			innerControlZBox.getChildren().add(zLabel);
			innerControlZBox.getChildren().add(innerControlZ);
			this.getChildren().add(innerControlZBox);
		}else {
			this.getChildren().add(emptyBox);
		}
		
		Label stepLabel = new Label("Step Size");
		stepLabel.setStyle(setFontBoldSize15px);
		innerControlStep2Box.getChildren().add(stepLabel);
		innerControlStep2Box.getChildren().add(innerControlStep2);
		this.getChildren().add(innerControlStep2Box);
	}

	/**
	 * Adds all the component listeners from the MVC aspect
	 * 
	 * @param controller The ChipAlignmentController.
	 */
	public void addController(ChipAlignmentControllerInterface controller)
	{
		// Movement buttons
		moveToPositiveAxisXListener = e -> controller.moveServoPositiveAxisX();
		// Call this once after construction, since no button does anything before it runs; each
		// movement button just calls its own no-argument controller method.
		moveToPositiveAxisX.setOnAction(moveToPositiveAxisXListener);
		moveToPositiveAxisYListener = e -> controller.moveServoPositiveAxisY();
		moveToPositiveAxisY.setOnAction(moveToPositiveAxisYListener);
		moveToPositiveAxisZListener = e -> controller.moveServoPositiveAxisZ();
		moveToPositiveAxisZ.setOnAction(moveToPositiveAxisZListener);
		moveToNegativeAxisXListener = e -> controller.moveServoNegativeAxisX();
		moveToNegativeAxisX.setOnAction(moveToNegativeAxisXListener);
		moveToNegativeAxisYListener = e -> controller.moveServoNegativeAxisY();
		moveToNegativeAxisY.setOnAction(moveToNegativeAxisYListener);
		moveToNegativeAxisZListener = e -> controller.moveServoNegativeAxisZ();
		moveToNegativeAxisZ.setOnAction(moveToNegativeAxisZListener);

		
		// Set Step Sizes
		presetStepSizeListener = e -> {
			// Preset values come from the button label: the text is split on spaces and the first
			// token is parsed, so "500 µm" gives 500 and "1 µm" gives 1. A label whose first word
			// is not an integer would throw NumberFormatException here.
			StringTokenizer st = new StringTokenizer(((RadioButton) e.getTarget()).getText(), " ");
			int value = Integer.parseInt(st.nextToken()); // get the value of the step size
			controller.changeServoStepSize(value);
		};
		stepSize1.setOnAction(presetStepSizeListener);
		stepSize2.setOnAction(presetStepSizeListener);
		stepSize3.setOnAction(presetStepSizeListener);
		stepSize4.setOnAction(presetStepSizeListener);

		// stepSize5 has no label, so it reads the custom field instead; only -1 (an empty or
		// non-numeric field) is filtered here, while the 1..5000 range is enforced by the text
		// listener disabling the button.
		stepSize5.setOnAction(e -> {
			int value = getStepSizeValue();
			if (value != -1)
			{
				previousStepSize = value;
				controller.changeServoStepSize(value);
			}
		});

		// Runs on every edit of the field. It enables stepSize5 only for values from 1 to 5000, so
		// 0, -3, 5001 or "abc" disable it. If stepSize5 is enabled and already selected, it sends
		// the new value right away unless that value equals previousStepSize.
		customStepSizeListener = (obs, oldV, newV) -> {
			int value = getStepSizeValue();
			if(value > 0 && value <= 5000)
			{
				stepSize5.setDisable(false);
			}
			else
			{
				stepSize5.setDisable(true);
			}
			
			if(!stepSize5.isDisabled() && stepSize5.isSelected())
			{
				if (value != -1 && value != previousStepSize)
				{
					previousStepSize = value;
					controller.changeServoStepSize(value);
				}
			}
		};
		customStepSizeField.textProperty().addListener(customStepSizeListener);
		// The custom button starts disabled because the field is empty; firing stepSize1 selects
		// 500 µm and sends 500 to the controller as the initial step size.
		stepSize5.setDisable(true);
		stepSize1.fire();
	}

	/**
	 * Triggers a refresh the radio button  that is associated with the step size. 
	 */
	public void refreshStepSize()
	{
		// The model's step size is multiplied by 1000 and truncated to int, so 0.1 gives 100 and
		// selects the 100 µm button, while 0.25 gives 250 and goes to the custom field.
		int stepSizeButtonValue = (int) (ChipAlignmentGUI.getController().getModel().getStepSize() * 1000);

		if (stepSizeButtonValue == 500) {
			stepSize1.fire();
		} else if (stepSizeButtonValue == 100) {
			stepSize2.fire();
		} else if (stepSizeButtonValue == 10) {
			stepSize3.fire();
		} else if (stepSizeButtonValue == 1) {
			stepSize4.fire();
		} else {
			// The text is set before firing so that the text listener can first enable stepSize5,
			// because fire() on a disabled toggle does nothing; a value above 5000 leaves the
			// button disabled, so the selection does not change.
			customStepSizeField.setText(Integer.toString(stepSizeButtonValue));
			stepSize5.fire();
		}
	}

	/**
	 * Gets the step size entered by the user for the custom step size value.
	 * @return The value in microns of the custom step size. Returns -1 if there is an 
	 * input error, i.e. the value is empty or not a number.
	 */
	private int getStepSizeValue()
	{
		String text = customStepSizeField.getText();
		if (text == null || text.equals(""))
			return -1;

		int value = -1;
		try {
			// Negative numbers parse normally and are returned as they are, so "-5" gives -5, not
			// -1.
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			// not a number: keep -1
		}
		return value;
	}

	/**
	 * Sets the movement buttons based on the input parameter
	 * @param enabled : True if the buttons should be enabled for use.
	 * False if they should be disabled. 
	 */
	private void setButtonsEnabled(boolean enabled) {
		// This work is posted to the JavaFX application thread, because update runs on whichever
		// thread notifies this observer.
		Platform.runLater(() -> {
			// XY Buttons
			moveToPositiveAxisX.setDisable(!enabled);
			moveToNegativeAxisX.setDisable(!enabled);
			moveToPositiveAxisY.setDisable(!enabled);
			moveToNegativeAxisY.setDisable(!enabled);

			// Z Buttons
			moveToPositiveAxisZ.setDisable(!enabled);
			moveToNegativeAxisZ.setDisable(!enabled);
		});
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Arguments that are not Strings are ignored. Alignment and homing messages toggle the
		// same six buttons, so the last message to arrive decides their state; for example,
		// "notHoming" re-enables them even during alignment.
		if(arg instanceof String)
		{
			String str = (String) arg;
			if (str.equals("aligningTrue")) {
				setButtonsEnabled(false);
			} else if (str.equals("aligningFalse")) {
				setButtonsEnabled(true);
			} 
			
			if(str.equals("isHoming")) {
				setButtonsEnabled(false);
			} else if (str.equals("notHoming")) {
				setButtonsEnabled(true);
			}
		}
	}
}
