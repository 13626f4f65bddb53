/*
 * Builds a titled panel from an FXML layout where the user picks which stop conditions apply to a
 * collection run (a time limit, an event count, A and C sort counts, a volume) and enters a limit
 * for each. Each checkbox switches whether its fields are editable, and a text formatter on every
 * field rejects any edit that would leave anything but a bounded run of digits. When a field loses
 * focus its text is parsed, clamped and stored in a backing value, and resetFields writes those
 * stored values back to the fields. The setters change only text, so callers use commitFields to
 * adopt text set from code.
 */
package gui_controller;

import java.io.IOException;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollectionCriteriaPanel_fx_controller {

    private static final Logger log = LogManager.getLogger(CollectionCriteriaPanel_fx_controller.class);
    /**
     * Created after init, so it can take the FXML root as its content.
     */
    private final TitledPane Rootpane;

    @FXML
    private AnchorPane mAP;
    @FXML
    private CheckBox timeCheckBox, countCheckBox, ASortCheckBox, CSortCheckBox, volumeCheckBox;
    @FXML
    private TextField hrTextField, minTextField, secTextField, eventsTextField, ASortField,
            volumeTextField, CSortField;

    /**
     * Committed time split as shown in the fields; once setTimeTextField has run, minsVal is 0 to
     * 59 and hoursVal is at most MAX_HOURS.
     */
    private int minsVal, secsVal, hoursVal;
    /**
     * Committed values of the other four fields, updated on focus loss or by commitFields; held as
     * doubles but always whole numbers, as they come from Integer.parseInt or integer literals.
     */
    private double eventsVal, aSortVal, volumeVal, cSortVal;

    private static final String ZERO_STR = "0";
    /**
     * Upper bound for the hours part; in setTimeTextField any total of 720 minutes or more becomes
     * exactly 12:00:00.
     */
    private static final int MAX_HOURS = 12;

    public CollectionCriteriaPanel_fx_controller() {
        // init loads the FXML and injects the @FXML fields, so it must run before mAP or any
        // control is used below; if loading fails the error is only logged, the fields stay null
        // and the following lines throw.
        init();
        Rootpane = new TitledPane();
        Rootpane.setText("Collection Criteria");
        Rootpane.setStyle("-fx-background-color: #eeeeee; -fx-text-fill: #1b75bc; ");

        Rootpane.setContent(mAP);
        //make all fields read-only by default
        controlTextField(hrTextField, false);
        controlTextField(minTextField, false);
        controlTextField(secTextField, false);
        controlTextField(eventsTextField, false);
        controlTextField(ASortField, false);
        controlTextField(CSortField, false);
        controlTextField(volumeTextField, false);

        // Every field starts at 0, so the getters that parse the text succeed before the user
        // types anything.
        setTextField(eventsTextField, ZERO_STR);
        setTextField(ASortField, ZERO_STR);
        setTextField(CSortField, ZERO_STR);
        setTextField(volumeTextField, ZERO_STR);
        setTextField(hrTextField, ZERO_STR);
        setTextField(minTextField, ZERO_STR);
        setTextField(secTextField, ZERO_STR);

        // The time checkbox unlocks or locks the hours, minutes and seconds fields together.
        timeCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue) {
                controlTextField(hrTextField, true);
                controlTextField(secTextField, true);
                controlTextField(minTextField, true);
            } else {
                controlTextField(hrTextField, false);
                controlTextField(minTextField, false);
                controlTextField(secTextField, false);
            }
        });

        countCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            controlTextField(eventsTextField, newValue);
        });

        ASortCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            controlTextField(ASortField, newValue);
        });

        volumeCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            controlTextField(volumeTextField, newValue);
        });

        CSortCheckBox.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            controlTextField(CSortField, newValue);
        });

        /*Hours textfield*/
        Pattern pattern = Pattern.compile("\\d{0,2}"); // zero to two digits
        // Returning null vetoes the change, so a keystroke or paste that would leave a non-digit
        // or too many digits is dropped; empty text is still accepted.
        TextFormatter formatter = new TextFormatter<>((TextFormatter.Change change) -> {
            return pattern.matcher(change.getControlNewText()).matches() ? change : null;
        });

        hrTextField.setTextFormatter(formatter);
        // On focus loss the typed hours are combined with the stored minutes and renormalized:
        // hours 5 with minsVal 20 gives 320 total minutes, shown as 5 h 20 min, while hours 15
        // gives 920 minutes and is capped to 12:00:00.
        hrTextField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                try {
                    String hoursStr = hrTextField.getText();
                    int hrs = Integer.parseInt(hoursStr);
                    int totalMins = (hrs * 60) + minsVal;
                    setTimeTextField(totalMins, secsVal);
                } catch (NumberFormatException | DateTimeParseException ex) {
                    hrTextField.setText(ZERO_STR);
                    hoursVal = Integer.parseInt(ZERO_STR);
                }
            }
        });

        /*Min textfield*/
        Pattern pattern2 = Pattern.compile("\\d{0,2}"); // zero to two digits
        TextFormatter formatter2 = new TextFormatter<>((TextFormatter.Change change) -> {
            return pattern2.matcher(change.getControlNewText()).matches() ? change : null;
        });

        minTextField.setTextFormatter(formatter2);
        // Minutes above 59 carry into hours: with hoursVal 1, typing 75 gives 135 total minutes,
        // shown as 2 h 15 min.
        minTextField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                try {
                    String minStr = minTextField.getText();
                    int mins = Integer.parseInt(minStr);
                    int totalMins = (hoursVal * 60) + mins;
                    setTimeTextField(totalMins, secsVal);
                } catch (NumberFormatException | DateTimeParseException ex) {
                    minTextField.setText(ZERO_STR);
                    minsVal = Integer.parseInt(ZERO_STR);
                }
            }
        });

        /*Sec textfield*/
        Pattern pattern7 = Pattern.compile("\\d{0,2}"); // zero to two digits
        TextFormatter formatter7 = new TextFormatter<>((TextFormatter.Change change) -> {
            return pattern2.matcher(change.getControlNewText()).matches() ? change : null;
        });

        secTextField.setTextFormatter(formatter7);
        // Seconds do not carry: setTimeTextField turns any value above 59 into 0, so typing 75
        // leaves 0 seconds.
        secTextField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                try {
                    String secStr = secTextField.getText();
                    int secs = Integer.parseInt(secStr);
                    setTimeTextField((hoursVal * 60) + minsVal, secs);
                } catch (NumberFormatException | DateTimeParseException ex) {
                    secTextField.setText(ZERO_STR);
                    secsVal = Integer.parseInt(ZERO_STR);
                }
            }
        });
        /*Events textfield*/
        Pattern pattern3 = Pattern.compile("\\d{0,10}");// up to ten digits; values beyond int range fail to parse and reset to 0
        TextFormatter formatter3 = new TextFormatter<>((TextFormatter.Change change)
                -> pattern3.matcher(change.getControlNewText()).matches() ? change : null);
        eventsTextField.setTextFormatter(formatter3);
        // The stored value is set first, then clamped together with the text; 2100000000 still
        // parses as an int and is cut to 2000000000.
        eventsTextField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                try {
                    double newVal = Integer.parseInt(eventsTextField.getText());
                    eventsVal = newVal;
                    if (newVal < 0) {
                        eventsTextField.setText(ZERO_STR);
                        eventsVal = 0;
                    } else if (newVal > 2000000000) {
                        eventsTextField.setText("2000000000");
                        eventsVal = 2000000000;
                    }
                } catch (NumberFormatException e) {
                    eventsTextField.setText(ZERO_STR);
                    eventsVal = 0;
                }
            }
        });

        /*A Sort textfield*/
        Pattern pattern4 = Pattern.compile("\\d{0,10}");// up to ten digits; values beyond int range fail to parse and reset to 0
        TextFormatter formatter4 = new TextFormatter<>((TextFormatter.Change change)
                -> pattern4.matcher(change.getControlNewText()).matches() ? change : null);
        ASortField.setTextFormatter(formatter4);
        // Same parse, clamp and reset as the events field, with the same 2000000000 ceiling.
        ASortField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                try {
                    double newVal = Integer.parseInt(ASortField.getText());
                    aSortVal = newVal;
                    if (newVal < 0) {
                        ASortField.setText(ZERO_STR);
                        aSortVal = 0;
                    } else if (newVal > 2000000000) {
                        ASortField.setText("2000000000");
                        aSortVal = 2000000000;
                    }
                } catch (NumberFormatException e) {
                    ASortField.setText(ZERO_STR);
                    aSortVal = 0;
                }
            }
        });

        /*Volume textfield*/
        Pattern pattern5 = Pattern.compile("\\d{0,6}");// up to six digits
        TextFormatter formatter5 = new TextFormatter<>((TextFormatter.Change change)
                -> pattern5.matcher(change.getControlNewText()).matches() ? change : null);
        volumeTextField.setTextFormatter(formatter5);
        // Six digits allow up to 999999, so larger entries are cut back to 100000, e.g. 250000
        // becomes 100000.
        volumeTextField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                try {
                    double newVal = Integer.parseInt(volumeTextField.getText());
                    volumeVal = newVal;
                    if (newVal < 0) {
                        volumeTextField.setText(ZERO_STR);
                        volumeVal = 0;
                    } else if (newVal > 100000) {
                        volumeTextField.setText("100000");
                        volumeVal = 100000;
                    }
                } catch (NumberFormatException e) {
                    volumeTextField.setText(ZERO_STR);
                    volumeVal = 0;
                }
            }
        });

        /*C Sort textfield*/
        Pattern pattern6 = Pattern.compile("\\d{0,10}");// up to ten digits; values beyond int range fail to parse and reset to 0
        TextFormatter formatter6 = new TextFormatter<>((TextFormatter.Change change)
                -> pattern6.matcher(change.getControlNewText()).matches() ? change : null);
        CSortField.setTextFormatter(formatter6);
        // Same parse, clamp and reset as the events field.
        CSortField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (!newValue) {
                try {
                    double newVal = Integer.parseInt(CSortField.getText());
                    cSortVal = newVal;
                    if (newVal < 0) {
                        CSortField.setText(ZERO_STR);
                        cSortVal = 0;
                    } else if (newVal > 2000000000) {
                        CSortField.setText("2000000000");
                        cSortVal = 2000000000;
                    }
                } catch (NumberFormatException e) {
                    CSortField.setText(ZERO_STR);
                    cSortVal = 0;
                }
            }
        });

    }//end of method

    /**
     * Sets enable/disable for all fields and checkboxes in the collection
     * criteria panel
     *
     * @param isEnabled boolean
     * @param SingleCellMode
     */
    public void setEnableAll(boolean isEnabled, boolean SingleCellMode) {
        // Enabling in single-cell mode changes nothing, so the controls keep their current state;
        // (false, any) disables every control and (true, false) enables every control.
        if (!(isEnabled && SingleCellMode)) {
            timeCheckBox.setDisable(!isEnabled);
            countCheckBox.setDisable(!isEnabled);
            ASortCheckBox.setDisable(!isEnabled);
            CSortCheckBox.setDisable(!isEnabled);
            volumeCheckBox.setDisable(!isEnabled);

            hrTextField.setDisable(!isEnabled);
            minTextField.setDisable(!isEnabled);
            secTextField.setDisable(!isEnabled);
            eventsTextField.setDisable(!isEnabled);
            ASortField.setDisable(!isEnabled);
            volumeTextField.setDisable(!isEnabled);
            CSortField.setDisable(!isEnabled);
        }
    }//end method

    /**
     * Set text in field
     *
     * @param field
     * @param text
     */
    public void setTextField(TextField field, String text) {
        field.setText(text);
    }

    /**
     * Method to set the Text values for hours, minutes, and seconds.
     *
     * @param totalMins Total minutes in integer
     * @param totalSecs Total seconds in integer
     */
    public void setTimeTextField(int totalMins, int totalSecs) {

        //validate the seconds
        if (totalSecs > 59 || totalSecs < 0) {
            totalSecs = 0;
        }
        secsVal = totalSecs;

        //init minutes to 0 if the value is invalid and chop off any full hours if any
        minsVal = totalMins < 0 ? 0 : totalMins % 60;
        //calculate hours
        hoursVal = totalMins / 60;
        //validate hours for max possible value and reset all others to 0
        if (hoursVal >= MAX_HOURS) {
            hoursVal = MAX_HOURS;
            minsVal = 0;
            secsVal = 0;
        }

        String hrStr = String.valueOf(hoursVal);
        String minStr = String.valueOf(minsVal);
        String secStr = String.valueOf(secsVal);

        // The fields are rewritten with the normalized values, so what the user sees matches
        // hoursVal, minsVal and secsVal.
        hrTextField.setText(hrStr);
        minTextField.setText(minStr);
        secTextField.setText(secStr);
    }//end method

    //Set EventsTextField 
    public void setEventsTextField(int val) {
        eventsTextField.setText(String.valueOf(val));
    }//end method

    //Set ASortField 
    public void setASortField(int val) {
        ASortField.setText(String.valueOf(val));
    }//end method

    //set CSortField
    public void setCSortField(int val) {
        CSortField.setText(String.valueOf(val));
    }//end method

    //set VolumeTextField
    public void setvolumeTextField(int val) {
        volumeTextField.setText(String.valueOf(val));
    }//end method

    //take the values shown in the event, sort and volume fields as the committed values, e.g.
    //after a template set them; the setters alone only change the text
    public void commitFields() {
        // Each getter parses the field text, so an empty field makes this throw
        // NumberFormatException, and the values after it are not taken.
        eventsVal = geteventsTextField();
        aSortVal = getASortField();
        cSortVal = getCSortField();
        volumeVal = getvolumeTextField();
    }

    //get minutes
    public int getMinutes() {
        // The time limit is reported as total minutes plus separate seconds: 2 h 15 min 30 s gives
        // 135 here and 30 from getSeconds.
        return minsVal + (hoursVal * 60);
    }

    //get seconds
    public int getSeconds() {
        return secsVal;
    }

    //get eventsTextField as int
    public int geteventsTextField() {
        // Reads the displayed text, not eventsVal, so while the field still has focus the result
        // can differ from the stored value, and empty text makes the parse throw.
        return Integer.parseInt(eventsTextField.getText());
    }

    //get ASortField as int
    public int getASortField() {
        return Integer.parseInt(ASortField.getText());
    }

    //get CSortField as int
    public int getCSortField() {
        return Integer.parseInt(CSortField.getText());
    }

    //get volumeTextField as int
    public int getvolumeTextField() {
        return Integer.parseInt(volumeTextField.getText());
    }

    //get timeCheckBox
    public CheckBox getTimeCheckBox() {
        return timeCheckBox;
    }

    //get countCheckBox
    public CheckBox getCountCheckBox() {
        return countCheckBox;
    }

    //get ASortCheckBox
    public CheckBox getASortCheckBox() {
        return ASortCheckBox;
    }

    //get CSortCheckBox
    public CheckBox getCSortCheckBox() {
        return CSortCheckBox;
    }

    //get volumeCheckBox
    public CheckBox getVolumeCheckBox() {
        return volumeCheckBox;
    }

    //check if timeCheckBox is checked or not
    public boolean isTimeCheckBoxChecked() {
        return timeCheckBox.isSelected();
    }

    //check if countCheckBox is checked or not
    public boolean isCountCheckBoxChecked() {
        return countCheckBox.isSelected();
    }

    //check if ASortCheckBox is checked or not
    public boolean isASortCheckBoxChecked() {
        return ASortCheckBox.isSelected();
    }

    //check if CSortCheckBox is checked or not
    public boolean isCSortCheckBoxChecked() {
        return CSortCheckBox.isSelected();
    }

    //check if volumeCheckBox is checked or not
    public boolean isVolumeCheckBoxChecked() {
        return volumeCheckBox.isSelected();
    }

    //set ASortcheckbox true/false based on operateASort
    public void setASortCheckBox(boolean operateASort) {
        ASortCheckBox.setSelected(operateASort);
    }

    //set CSortcheckbox true/false based on operateCSort
    public void setCSortCheckBox(boolean operateCSort) {
        CSortCheckBox.setSelected(operateCSort);
    }

    //set timecheckbox
    public void setTimeCheckBox(boolean operateTime) {
        timeCheckBox.setSelected(operateTime);
    }

    //set countcheckbox
    public void setCountCheckBox(boolean operateCount) {
        countCheckBox.setSelected(operateCount);
    }

    //set volumecheckbox
    public void setVolumeCheckBox(boolean operateVolume) {
        volumeCheckBox.setSelected(operateVolume);
    }

    /**
     * Return the main box containing all the components
     *
     * @return Rootpane
     */
    public TitledPane getRealRoot() {
        return Rootpane;
    }

    //helper method to control a textfield
    public void controlTextField(TextField field, boolean state) {
        // Locking uses setEditable rather than setDisable, so a locked field still shows its
        // value; the grey background marks it as locked.
        field.setAlignment(Pos.BASELINE_RIGHT);//set text to the right of the textfield
        field.setEditable(state);
        if (state) {
            field.setStyle("-fx-control-inner-background: #ffffff;");
        } else {
            field.setStyle("-fx-control-inner-background: #eeeeee;");
        }
    }

    public void resetFields() {
        // Rewrites every field from the stored values and discards text typed but not yet
        // committed by a focus change; the time is renormalized through setTimeTextField.
        setTimeTextField(minsVal + (hoursVal * 60), secsVal);
        setvolumeTextField((int) volumeVal);
        setASortField((int) aSortVal);
        setEventsTextField((int) eventsVal);
        setCSortField((int) cSortVal);
    }

    // <editor-fold defaultstate="collapsed" desc="Initialize Fields">
    /**
     * Initialize class fields
     */
    private void init() {
        minsVal = 0;
        secsVal = 0;
        hoursVal = 0;
        eventsVal = 0;
        aSortVal = 0;
        volumeVal = 0;
        cSortVal = 0;
        // load the root node & set the controller
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/CollectionCriteriaPanel.fxml"));
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            log.error("error loading collection criteria panel", ex);
        }
    }
// </editor-fold>

}
