/*
 * Builds the Auto tab: the alignment buttons and interactive chip map at the top left, an
 * instruction label and servo controls below them, and on the right a bar of LED toggle buttons
 * above the live camera image. The child views are public fields so other code can wire
 * controllers and observers to them. The constructor reads the controller's communicator to
 * register the LED buttons as its observers, so the GUI controller must be available before this
 * tab is built. setAlignmentInstruction refreshes the instruction text from the generation and the
 * current alignment mode.
 */
package view.chipAlignment;

import controller.chipAlignment.AlignmentUtil;

import enums.AlignmentMode;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import model.WolfGeneration;
import model.chipAlignment.ChipAlignmentModel;

import view.ResponsiveLEDButton;

public class AutoTabView extends Tab {

	private Label alignmentMessage;

	private HBox rootBox;
	private HBox leftTopBox;
	private VBox leftBox;
	private VBox chipMapBox;
	private VBox rightBox;
	private HBox LEDButtonBox;

	public AutoAlignmentView autoAlignmentView = new AutoAlignmentView();
	public ChipMapView chipMapView = new ChipMapView();
	public ServoControlView servoControlView = new ServoControlView(true);
	/**
	 * The false argument gives the 640x480 camera canvas rather than the smaller settings-view
	 * size.
	 */
	public CameraImageView cameraImageView = new CameraImageView(false);

	public ResponsiveLEDButton pogoLedButton;
	public ResponsiveLEDButton epiLedButton;

	private static final String		GEN2_INSTRUCTIONS_PDMS				=	"Bring the Z marker (top left triangle) into focus before aligning";
	private static final String		GEN2_INSTRUCTIONS_EPI				=	"Bring the XY marker (bottom left square) into focus before aligning";
	public AutoTabView() {

		rootBox = new HBox();
		// Fixed preferred size for the whole tab; the padding and spacing below are tuned to fit
		// the camera canvas and chip map inside it.
		rootBox.setPrefSize(1300, 620);
		this.setClosable(false);
		this.setText("  Auto  ");

		leftTopBox = new HBox();
		leftBox = new VBox();
		chipMapBox = new VBox();
		rightBox = new VBox();
		LEDButtonBox = new HBox();

		rootBox.setPadding(new Insets(15, 35, 35, 45));
		rootBox.setSpacing(45);
		leftTopBox.setSpacing(30);
		leftBox.setSpacing(20);

		chipMapBox.setAlignment(Pos.CENTER);

		LEDButtonBox.setAlignment(Pos.CENTER);
		LEDButtonBox.setSpacing(15);
		LEDButtonBox.setStyle("-fx-background-color:#eeeeee");
		LEDButtonBox.setPrefHeight(50);

		rightBox.setPadding(new Insets(35, 0, 0, 0));
		rightBox.setSpacing(3);

		chipMapBox.setSpacing(5);

		Label chipLabel = new Label("Interactive Chip Map");
		chipLabel.setStyle("-fx-font-weight:bold; -fx-font-size: 18px;");
		chipMapBox.getChildren().add(chipLabel);

		chipMapBox.getChildren().add(chipMapView);
		leftTopBox.getChildren().add(autoAlignmentView);
		leftTopBox.getChildren().add(chipMapBox);

		alignmentMessage = new Label("");
		alignmentMessage.setStyle("-fx-font-weight:bold; -fx-font-size: 16px;");

		leftBox.getChildren().add(leftTopBox);
		leftBox.getChildren().add(alignmentMessage);

		leftBox.getChildren().add(servoControlView);

		// Registering the button with the communicator lets the communicator report the LED state
		// back to it.
		pogoLedButton = new ResponsiveLEDButton("Pogo LED", ChipAlignmentGUI.getController().getWolfCommunicator());
		ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedObserver(pogoLedButton);
		// The button's "LEDon" style class is taken as the current LED state, so a click requests
		// the opposite state; during analysis/sorting the click only shows a message and changes
		// nothing.
		pogoLedButton.setOnAction(e -> {
			if (ChipAlignmentGUI.getController().getWolfCommunicator().isAnalysisSortingModeActive()) {
				AlignmentUtil.showInfoMessage("Can`t utilize Pogo LED while analyzing/sorting", "No Pogo LED Allowed");
			} else if (pogoLedButton.getStyleClass().contains("LEDon")) {
				ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(false);
			} else {
				ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
			}
		});
		
		// EPI LED button, handled like the Pogo button
		epiLedButton = new ResponsiveLEDButton("EPI LED", ChipAlignmentGUI.getController().getWolfCommunicator());
		ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedObserver(epiLedButton);
		epiLedButton.setOnAction(e -> {
			if (ChipAlignmentGUI.getController().getWolfCommunicator().isAnalysisSortingModeActive()) {
				AlignmentUtil.showInfoMessage("Can`t utilize EPI LED while analyzing/sorting", "No Epi LED Allowed");
			} else if (epiLedButton.getStyleClass().contains("LEDon")) {
				ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(false);
			} else {
				ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(true);
			}
		});

		Label LEDLabel = new Label("Interactive Live Chip Image");
		LEDLabel.setStyle("-fx-font-weight:bold; -fx-font-size: 15px;");
		LEDButtonBox.getChildren().add(pogoLedButton);
		
		// Gen2 system with internal version: show the epiLed button
		//  or if Gen1 or external make it hidden
		if(ChipAlignmentGUI.getAppLaserCombo().getCurrentLaserComboParameters().getGeneration() == WolfGeneration.Gen2
				&& ChipAlignmentGUI.isInternalVersion()) {
			epiLedButton.setVisible(true);
		} else {
			epiLedButton.setVisible(false);
		}

		LEDButtonBox.getChildren().add(epiLedButton);

		LEDButtonBox.getChildren().add(LEDLabel);
		rightBox.getChildren().add(LEDButtonBox);
		rightBox.getChildren().add(cameraImageView);

		rootBox.getChildren().add(leftBox);
		rootBox.getChildren().add(rightBox);
		this.setContent(rootBox);

	}

	/**
	 * Only enables or disables the button; the LED state itself is left as it is.
	 */
	public void disablePogoLED(boolean isDisabled) {
		pogoLedButton.setDisable(isDisabled);
	}
	
	public void disableEpiLED(boolean isDisabled) {
		epiLedButton.setDisable(isDisabled);
	}

	/**
	 * Lets callers override the generation-based visibility chosen in the constructor.
	 */
	public void setVisibleEpiLED(boolean isVisible) {
		epiLedButton.setVisible(isVisible);
	}
	/**
	 * Queued to the JavaFX thread, so it may be called from any thread. On Gen2, PDMS mode asks
	 * for the Z marker and EPI or BUBBLE mode asks for the XY marker; any other mode or generation
	 * clears the text.
	 */
	public void setAlignmentInstruction() {
		Platform.runLater(() -> {
			if (ChipAlignmentModel.getIsGen2() && ChipAlignmentGUI.getController().getModel().getAlignMode().equals(AlignmentMode.PDMS)) {
				alignmentMessage.setText(GEN2_INSTRUCTIONS_PDMS);
			} else if (ChipAlignmentModel.getIsGen2() && (ChipAlignmentGUI.getController().getModel().getAlignMode().equals(AlignmentMode.EPI) || ChipAlignmentGUI.getController().getModel().getAlignMode().equals(AlignmentMode.BUBBLE))) {
				alignmentMessage.setText(GEN2_INSTRUCTIONS_EPI);
			} else {
				alignmentMessage.setText("");
			}
		});
	}
}
