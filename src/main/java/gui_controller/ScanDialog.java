package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal Ok/Cancel confirmation that a cartridge was recognized.
 */
public class ScanDialog {
	// Declare the components of the dialog
	// Initialize dialog object
	VBox rootBox = new VBox();
	Stage dialog;
	private Button okBtn;
	private Button cancelBtn;
	private Boolean cancelled;

	public ScanDialog() {
		// Setup the box parameters
		rootBox.setPrefSize(400, 95);
		// Setup the dialog
		dialog = new Stage();
		// Set the scene
		createScene();
		// Starts as cancelled, so closing the window without pressing a button counts as a cancel.
		cancelled = true;
		dialog.setTitle("Cartridge Successfully Recognized");
		dialog.setAlwaysOnTop(true);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.getIcons().add(new Image("images/Icon.png"));
		// Placed at a fixed screen position instead of being centred.
		dialog.setX(730);
		dialog.setY(330);
		// Un-resizable
		dialog.setResizable(false);

		// Set the box parameters
		rootBox.setSpacing(5);
		rootBox.setAlignment(Pos.CENTER);

		HBox topBox = new HBox();
		HBox bottomBox = new HBox();
		topBox.setSpacing(20);
		topBox.setPadding(new Insets(0, 0, 0, 30));
		bottomBox.setSpacing(10);
		bottomBox.setPadding(new Insets(0, 0, 0, 220));

		ImageView WOLFLogo = new ImageView(new Image("images/microWolf.png"));
		Label contentLabel = new Label("Cartridge successfully recognized");
		okBtn = new Button("Ok");
		cancelBtn = new Button("Cancel");
		okBtn.setPrefWidth(80);
		cancelBtn.setPrefWidth(80);

		// Attach to the button click listener
		okBtn.setOnAction(event ->
		{
			cancelled = false;
			dialog.close();
		});

		// Attach to the button click listener
		cancelBtn.setOnAction(event ->
		{
			cancelled = true;
			dialog.close();
		});

		// Add components to the root box
		topBox.getChildren().addAll(WOLFLogo, contentLabel);
		bottomBox.getChildren().addAll(okBtn, cancelBtn);
		rootBox.getChildren().addAll(topBox, bottomBox);

	}

	// Get the result from the dialog
	public boolean wasCancelled() {
		// Returns true when the dialog was cancelled. It is false only after Ok was pressed.
		return this.cancelled;
	}

	public void showDialog() {
		// Blocks the caller until the dialog closes, so wasCancelled is read afterwards.
		PlatformImpl.runAndWait(() -> dialog.showAndWait());
	}

	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
