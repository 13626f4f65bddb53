/*
 * Static hook methods with empty bodies. Calls to them are what UIActivityAspect intercepts and
 * logs, so calling one is how code records a click, a control change or a message.
 * addPropertyListenerForUIActivityLog attaches a listener suited to the control's type. Each
 * listener forwards before and after values as strings to logControlValue, and controls of any
 * other type get no listener.
 */
package com.weldezo.wolfi.aop;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

public class UIActivityLogUtil
{
    /**
     * Does nothing by itself; the aspect's after advice reads the event's Button target.
     */
    public static void buttonClicked(ActionEvent e)
    {}

    /**
     * Argument positions matter, because the aspect reads them as index 0, 1 and 2.
     */
    public static void logControlValue(String priorValue, String newValue, String controlLabel)
    {}

    public static void logMessage(String messageText)
    {}

    /**
     * Adds a listener to a specific JavaFX UI control that passes its
     * change events to logControlValue, where the UIActivityAspect logs them.
     *
     * @param uiControl The control to listen to.
     * @param labelText The label of the control that appears in log statements.
     */
    public static void addPropertyListenerForUIActivityLog(Control uiControl, String labelText)
    {
        // For a Button, this listens to the onAction handler property, so it fires when the
        // handler is replaced, not on a click. It logs "N/A" values with the button text as the
        // label, and labelText is not used.
        if (uiControl instanceof Button)
        {
            ((Button)uiControl).onActionProperty().addListener((observable, oldValue, newValue) -> {
                // This and the later checks compare references, not equals.
                if (oldValue != newValue)
                    logControlValue("N/A", "N/A", ((Button) uiControl).getText());
            });
        }
        else if (uiControl instanceof TextField)
        {
            // Gaining focus logs the current text as the old value, and losing focus logs it as
            // the new value. So typing "5" into an empty field gives one line with old "" and one
            // with new "5".
            uiControl.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue)
                    logControlValue("N/A", ((TextField) uiControl).getText(), labelText);
                else
                    logControlValue(((TextField) uiControl).getText(), "N/A", labelText);
            });
        }
        else if (uiControl instanceof Spinner)
        {
            ((Spinner)uiControl).valueProperty().addListener((observable, oldValue, newValue) -> {
                // String.valueOf turns a null old or new value into the text "null".
                if (oldValue != newValue)
                    logControlValue(String.valueOf(oldValue), String.valueOf(newValue), labelText);
            });
        }
        else if (uiControl instanceof ComboBox)
        {
            ((ComboBox)uiControl).getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                // Tracks the selected item, not the editor text, so typing into an editable
                // ComboBox is logged only once a selection changes.
                if (oldValue != newValue)
                    logControlValue(String.valueOf(oldValue), String.valueOf(newValue), labelText);
            });
        }
        else if (uiControl instanceof CheckBox)
        {
            ((CheckBox)uiControl).selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (oldValue != newValue)
                    logControlValue(String.valueOf(oldValue), String.valueOf(newValue), labelText);
            });
        }
        else if (uiControl instanceof RadioButton)
        {
            ((RadioButton)uiControl).selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (oldValue != newValue)
                    logControlValue(String.valueOf(oldValue), String.valueOf(newValue), labelText);
            });
        }

    }
}
