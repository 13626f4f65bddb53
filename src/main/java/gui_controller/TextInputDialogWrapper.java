package gui_controller;

import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Wrapper for the JavaFX TextInputDialog class which is used for storing user inputs/answers to questions. 
 * Used to apply an aspect which observes whether the dialog was shown (shows activity of user).
 */
public class TextInputDialogWrapper {

	/**
	 * Every dialog call goes through this wrapper, so an aspect on showAndWait can see each time
	 * the dialog is shown.
	 */
	private TextInputDialog textInputDialog;

	public TextInputDialogWrapper() {
		textInputDialog = new TextInputDialog();
	}

	public void setContentText(String message) {
		textInputDialog.setContentText(message);
	}

	public void setTitle(String message) {
		textInputDialog.setTitle(message);
	}

	public void setHeaderText(String message) {
		textInputDialog.setHeaderText(message);
	}

	public void setGraphic(ImageView graphic) {
		textInputDialog.setGraphic(graphic);
	}
	
	public ObservableList<Image> getIcons() {
		// The dialog's window is cast to Stage. Its icon list is returned live, so images added to
		// it become the dialog's icons.
		Stage stage = (Stage) textInputDialog.getDialogPane().getScene().getWindow();
		return stage.getIcons();
	}

	/**
	 * This blocks until the dialog closes and returns an empty Optional when it is cancelled.
	 */
	public Optional<String> showAndWait() {
		return textInputDialog.showAndWait();
	}

}
