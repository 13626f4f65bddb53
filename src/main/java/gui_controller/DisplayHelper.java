/*
 * Routes window and alert display onto the JavaFX application thread through one lazily created
 * shared instance. The stage methods can block their caller, while the alert methods only queue
 * work and return at once.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.HelperMethods;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class DisplayHelper {
	private static DisplayHelper instance = null;

	private DisplayHelper() {
	}

	public static DisplayHelper getInstance() {
		if (instance == null) {
			instance = new DisplayHelper();
		}

		return instance;
	}

	/**
	 * Blocks the caller twice over: runAndWait waits for the FX thread, and showAndWait inside it
	 * waits until the stage is closed.
	 */
	public void showAndWait(Stage stage) {
		PlatformImpl.runAndWait(() -> {
			stage.showAndWait();
		});
	}

	public void showAndWaitAlert(String pMessage, String pTitle, Alert.AlertType pAlertType, String pHeaderText) {
		Platform.runLater(() -> {
			Alert alert = HelperMethods.createAlertNotOnTop(pMessage, pTitle, pAlertType, pHeaderText);
			alert.showAndWait();
		});
	}

	public void showAndWaitAlertModal(String pMessage, String pTitle, Alert.AlertType pAlertType, String pHeaderText) {
		Platform.runLater(() -> {
			Alert alert = HelperMethods.createAlertNotOnTop(pMessage, pTitle, pAlertType, pHeaderText);
			alert.initModality(Modality.APPLICATION_MODAL);
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.setAlwaysOnTop(true);
			alert.showAndWait();
		});
	}

	/**
	 * Restores a minimized dialog rather than reshowing it, otherwise shows it and raises it. Runs
	 * inline when already on the FX thread and queues the change otherwise.
	 */
	public void showDialog(Stage dialog) {
		Runnable runnable = () -> {
			if (dialog.isIconified()) {
				dialog.setIconified(false);
			} else {
				dialog.show();
				dialog.toFront();
			}
		};
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			Platform.runLater(runnable);
		}
	}
}
