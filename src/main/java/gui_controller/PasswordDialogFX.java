/*
 * Shows a small application-modal, always-on-top window holding a password field, and checks the
 * entered text when the user presses Enter. The first constructor compares against a fixed
 * constant and, on a match, enables the flash menu. The second compares against a caller-supplied
 * password and runs the caller's success or failure callback. Every attempt closes the window,
 * whether it matches or not. showDialog and closeDialog queue the show and close onto the JavaFX
 * application thread.
 */
package gui_controller;

import gui.HelperMethods;
import gui.NanoGUI;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PasswordDialogFX
{
	private String contentStyle = "-fx-font-weight: bold; -fx-font-size: 16px";
	
	/**
	 * Compared only by the first constructor; the second constructor compares against mPassword
	 * instead.
	 */
	private static final String PASSWORD = "PLACEHOLDER_PASSWORD";
	VBox rootBox;
	Stage mainStage;
	/**
	 * Starts empty and is replaced by passwordReq in the second constructor.
	 */
	private String mPassword = "";
	private Runnable mActionPass;
	private Runnable mActionFail;
	
	public PasswordDialogFX(NanoGUI gui)
	{
		rootBox = new VBox();
		rootBox.setAlignment(Pos.CENTER);
		rootBox.setPrefSize(300, 100);
		rootBox.setSpacing(10);
		mainStage = new Stage();
		// Must follow the Stage creation because it attaches rootBox as the scene root; children
		// added to rootBox afterwards still appear, since the scene holds this same VBox.
		createScene();
		
		Label message = new Label("Enter your password to unlock");
		message.setStyle(contentStyle);
		PasswordField textfield = new PasswordField();
		textfield.setPrefWidth(100);
		// A match enables the flash menu through the menu-bar controller singleton; any mismatch
		// shows a modal notice instead.
		textfield.setOnAction((event) -> {
			 if(textfield.getText().equals(PASSWORD))
			 {
				 ApplicationMenuBarController.getInstance().setShowFlashN1Menu(true);
				 closeDialog();
			 }
			 else
			 {
				HelperMethods.getInstance().JFXInformationDialogModal("Invalid Password");
				closeDialog();
			 }
		});
		
		rootBox.getChildren().addAll(message,textfield);
		mainStage.isAlwaysOnTop();
		mainStage.setTitle("Enter The Password");
		mainStage.getIcons().add(new Image("images/Icon.png"));
		mainStage.setResizable(false);
		mainStage.initModality(Modality.APPLICATION_MODAL);
	}
	
	public PasswordDialogFX(NanoGUI gui, String passwordReq, Runnable actionPass, Runnable actionFail)
	{
        
		
		rootBox = new VBox();
		rootBox.setAlignment(Pos.CENTER);
		rootBox.setPrefSize(300, 100);
		rootBox.setMinWidth(300);
		rootBox.setSpacing(10);
		mainStage = new Stage();
		createScene();
		mPassword = passwordReq;
		mActionPass = actionPass;
		mActionFail = actionFail;
		
		Label message = new Label("Enter your password to unlock");
		message.setStyle(contentStyle);
		PasswordField textfield = new PasswordField();
		textfield.setPrefWidth(150);
		textfield.setMinWidth(150);
		textfield.setMaxWidth(150);
		textfield.setOnAction((event) -> {
			 // The comparison is exact and case-sensitive, so a trailing space counts as a
			 // mismatch.
			 if(textfield.getText().equals(mPassword))
			 {
				 // The callback runs before the close is queued, so the stage is still open while
				 // it executes.
				 mActionPass.run();
				 closeDialog();
			 }
			 else
			 {
				 mActionFail.run();
				// Owning the notice by mainStage keeps it above this always-on-top window.
				HelperMethods.getInstance().JFXInformationDialogModalOnTop("Invalid Password",mainStage);
				closeDialog();
			 }
		});

		// Closing the window counts as a failed attempt.
		mainStage.setOnCloseRequest(e -> {
			mActionFail.run();
			closeDialog();
		});
		
		
		rootBox.getChildren().addAll(message,textfield);
		mainStage.isAlwaysOnTop();
		mainStage.setTitle("Enter The Password");
		mainStage.getIcons().add(new Image("images/Icon.png"));
		mainStage.setResizable(false);
		mainStage.initModality(Modality.APPLICATION_MODAL);
	}
	
	
	public void showDialog()
	{
		// Deferring with runLater lets callers on any thread use this, but the window appears
		// after the method returns.
		Platform.runLater(() -> {
			mainStage.show();
		});
		
	}
	
	public void closeDialog()
	{
		Platform.runLater(() -> {
			mainStage.close();
		});
	}

	
	public void createScene()
	{
		Scene dialogScene = new Scene(rootBox);
		mainStage.setScene(dialogScene);
		// initModality is legal only before the stage is first shown, which holds because both
		// constructors call this straight after creating the Stage.
		mainStage.initModality(Modality.APPLICATION_MODAL);
		mainStage.setAlwaysOnTop(true);
	}


}
