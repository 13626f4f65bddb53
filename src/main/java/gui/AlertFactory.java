package gui;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Builds the program's confirmation alerts: title, header, text, a graphic and a window icon
 * (both image resource paths, either may be null) and, when given, the buttons to offer instead of
 * OK and Cancel.
 */
public class AlertFactory
{
    private static final AlertFactory instance = new AlertFactory();

    private AlertFactory()
    {
    }

    public static AlertFactory getInstance()
    {
        return instance;
    }

    public Alert createAlert(AlertType alertType)
    {
        return new Alert(alertType);
    }

    public Alert createAlert(String title, String header, String content, String graphicPath, String iconPath,
            ButtonType... buttons)
    {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        if (graphicPath != null)
        {
            alert.setGraphic(new ImageView(new Image(graphicPath)));
        }
        if (iconPath != null)
        {
            ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(iconPath));
        }
        if (buttons.length > 0)
        {
            alert.getButtonTypes().setAll(buttons);
        }
        return alert;
    }

    /**
     * The same alert, blocking the whole application and kept on top until it is answered.
     */
    public Alert createModalAlert(String title, String header, String content, String graphicPath, String iconPath,
            ButtonType... buttons)
    {
        Alert alert = createAlert(title, header, content, graphicPath, iconPath, buttons);
        alert.initModality(Modality.APPLICATION_MODAL);
        ((Stage) alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
        return alert;
    }
}
