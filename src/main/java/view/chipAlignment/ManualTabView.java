/*
 * Builds the non-closable "Manual" tab: on the left the manual alignment view and the interactive
 * chip map sit above the servo controls, and on the right an LED button bar sits above the live
 * camera image. The LED buttons talk to the communicator held by the static ChipAlignmentGUI
 * controller, which also registers them as its pogo and EPI LED observers. Each click turns the
 * LED on or off depending on the button's current style. All layout and wiring happen in the
 * constructor, so the controller and the laser combo parameters must exist before this tab is
 * created.
 */
package view.chipAlignment;

import controller.chipAlignment.AlignmentUtil;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import model.WolfGeneration;
import model.chipAlignment.ChipAlignmentModel;

import view.ResponsiveLEDButton;

public class ManualTabView extends Tab{

	private HBox rootBox;
	private HBox leftTopBox;
	private VBox leftBox;
	private VBox chipMapBox;
	private VBox rightBox;
	private HBox LEDButtonBox;
	/**
	 * These sub-views are created during field initialization, before the constructor body runs,
	 * so they already exist when the constructor places them; the servo view gets true so that its
	 * Z focus and custom step size controls are shown.
	 */
	public ManualAlignmentView manualAlignmentView = new ManualAlignmentView();
	public ChipMapView chipMapViewManual = new ChipMapView();
	public ServoControlView servoControlViewManual = new ServoControlView(true);
	public CameraImageView cameraImageViewManual = new CameraImageView(false);
	public ResponsiveLEDButton pogoLedButton;
	public ResponsiveLEDButton epiLedButton;
	
	public ManualTabView()
	{
		rootBox = new HBox();
		rootBox.setPrefSize(1300, 620);
		setClosable(false);
		setText("  Manual  ");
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
		chipMapBox.getChildren().add(chipMapViewManual);			
		leftTopBox.getChildren().add(manualAlignmentView);	
		leftTopBox.getChildren().add(chipMapBox);	
		leftBox.getChildren().add(leftTopBox);
		leftBox.getChildren().add(servoControlViewManual);
		
		// Both LED buttons are built with the communicator from the static
		// ChipAlignmentGUI.chipAlignmentController, which must already be set when this tab is
		// constructed; the communicator is then given each button as its LED observer.
		pogoLedButton = new ResponsiveLEDButton("Pogo LED", ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator());
		ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().setPogoLedObserver(pogoLedButton);
		// The click picks its direction from the button's current "LEDon" style class: if the
		// class is present the handler requests off, otherwise on; nothing is sent while
		// analysis/sorting mode is active.
		pogoLedButton.setOnAction(e -> {
			if(ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().isAnalysisSortingModeActive())
			{
				AlignmentUtil.showInfoMessage("Can`t utilize Pogo LED while analyzing/sorting", "No Pogo LED Allowed");
				return;
			}
			if(pogoLedButton.getStyleClass().contains("LEDon"))
			{
				ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().setPogoLedStatus(false);	
			}
			else
			{
				ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().setPogoLedStatus(true);
			}		
		});	
		
		epiLedButton = new ResponsiveLEDButton("EPI LED", ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator());
		ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().setEpiLedObserver(epiLedButton);
		epiLedButton.setOnAction(e -> {
			if(ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().isAnalysisSortingModeActive())
			{
				AlignmentUtil.showInfoMessage("Can`t utilize EPI LED while analyzing/sorting", "No Epi LED Allowed");
				return;
			}
			// Even when the EPI button is shown, clicks do nothing unless the model reports a Gen2
			// setup.
			if(!ChipAlignmentModel.getIsGen2())
			{
				return;
			}
			if(epiLedButton.getStyleClass().contains("LEDon"))
			{
				ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().setEpiLedStatus(false);	
			}
			else
			{
				ChipAlignmentGUI.chipAlignmentController.getWolfCommunicator().setEpiLedStatus(true);
			}		
		});	
		
		Label LEDLabel = new Label("Interactive Live Chip Image");
		LEDLabel.setStyle("-fx-font-weight:bold; -fx-font-size: 15px;");
		LEDButtonBox.getChildren().add(pogoLedButton);			
		
		// The EPI button is placed in the bar and made visible only when the current laser combo
		// is Gen2 and the app is the internal version; otherwise it is never added and is also set
		// invisible.
		if(ChipAlignmentGUI.getAppLaserCombo().getCurrentLaserComboParameters().getGeneration() == WolfGeneration.Gen2 && ChipAlignmentGUI.isInternalVersion())
		{
			LEDButtonBox.getChildren().add(epiLedButton);			
		}

		if(ChipAlignmentGUI.getAppLaserCombo().getCurrentLaserComboParameters().getGeneration() == WolfGeneration.Gen2 && ChipAlignmentGUI.isInternalVersion())
		{			
			epiLedButton.setVisible(true);
		}
		else
		{
			epiLedButton.setVisible(false);
		}
		
		LEDButtonBox.getChildren().add(LEDLabel);
		rightBox.getChildren().add(LEDButtonBox);
		cameraImageViewManual.setDrawXYBox(true);
		rightBox.getChildren().add(cameraImageViewManual);
		rootBox.getChildren().add(leftBox);		
		rootBox.getChildren().add(rightBox);		
		setContent(rootBox);
	}
	
}
