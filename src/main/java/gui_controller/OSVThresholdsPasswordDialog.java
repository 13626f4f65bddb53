/*
 * Asks for a password in a modal dialog and returns true only when OK was pressed with text
 * exactly equal to the password given to the constructor. An event filter on the OK button runs
 * the comparison before the dialog closes, so the stored flag is current when the result converter
 * reads it.
 */
package gui_controller;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.stage.Modality;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog form object for capturing authorization for editing OSV thresholds.
 *
 */
public class OSVThresholdsPasswordDialog extends Dialog<Boolean> {
	private static final Logger log = LogManager.getLogger(OSVThresholdsPasswordDialog.class);

	private static final long serialVersionUID = UUID.randomUUID().getMostSignificantBits();

	public static final String DECIMAL_FIELD_REGEX = "(\\+|-)?[0-9]*\\.?[0-9]*";

	private final String password;
	/**
	 * Set again on each OK press, so a later wrong entry clears an earlier match.
	 */
	private boolean hasValidPassword;

	@FXML
	private PasswordField passwordField;
	@FXML
	private ButtonType btn_ok;

	public OSVThresholdsPasswordDialog(String password) {
		try {
			this.password = password;
			FXMLLoader loader = new FXMLLoader(
					getClass().getClassLoader().getResource("fxml/OsvThresholdsPasswordDialog.fxml"));
			loader.setController(this);
			DialogPane dialogPane = loader.load();
			getButtonNode(dialogPane, btn_ok).addEventFilter(ActionEvent.ANY, event ->  validatePassword(event));

			initModality(Modality.APPLICATION_MODAL);
			setResizable(false);
			setTitle("Enter Password to Enable OSV Thresholds Editing");
			setDialogPane(dialogPane);
			setResultConverter(buttonType -> {
				// Any button other than OK_DONE, such as cancel or close, gives false even if a
				// correct password was entered.
				if(!Objects.equals(ButtonBar.ButtonData.OK_DONE, buttonType.getButtonData())){
					return false;
				} else {
					return hasValidPassword;
				}
			});
			setOnShowing(dialogEvent -> Platform.runLater(passwordField::requestFocus));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private Node getButtonNode(DialogPane dialogPane, ButtonType buttonType) {
		return dialogPane.lookupButton(buttonType);
	}

	@FXML
	public void validatePassword(ActionEvent event) {
		log.info("Validating OSV Editing Password...");
		// Exact, case-sensitive comparison against the password given to the constructor.
		hasValidPassword = passwordField.getText().equals(password);
	}
}
