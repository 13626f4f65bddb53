/*
 * Contract for showing error, plain and warning messages, each optionally titled; plain messages
 * can also take a Stage or a timeout type.
 */
package gui;

import javafx.stage.Stage;

public interface IMessageDialog {

	void showErrorDialog(String msg);

	void showErrorDialog(String msg, String title);

	void showMessageDialog(String msg);

	void showMessageDialog(String msg, Stage stage);

	void showMessageDialog(String msg, int timeoutType);

	void showMessageDialog(String msg, String title);

	void showWarningDialog(String msg);

	void showWarningDialog(String msg, String title);

}
