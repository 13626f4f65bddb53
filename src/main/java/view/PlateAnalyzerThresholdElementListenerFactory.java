package view;

import java.text.DecimalFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the listeners that link a threshold text field to its slider and refresh the plate
 * analyzer view.
 */
public class PlateAnalyzerThresholdElementListenerFactory {

    private static final Logger log
            = LogManager.getLogger(PlateAnalyzerThresholdElementListenerFactory.class);


    private SingleCellPlateAnalyzerViewFX plateAnalyzerViewFX;

    /**
     * @param plateAnalyzerViewFX The single cell plate analyzer view which will update
     *                            the image in the JavaFX application thread after a slider
     *                            value is changed to give the user a real time visual
     *                            of the effect of the slider.
     */
    public PlateAnalyzerThresholdElementListenerFactory(SingleCellPlateAnalyzerViewFX plateAnalyzerViewFX) {
        this.plateAnalyzerViewFX = plateAnalyzerViewFX;
    }

    /**
     * Slider value changes only when enter key is pressed or after finished sliding
     *
     * @param textField The JavaFX textField that displays the value of the slider
     * @return the eventHandler that determines what should happen after a key is pressed
     */
    public EventHandler<KeyEvent> createEntryKeyPressHandler
    (final TextField textField, final PlateAnalyzerSlider plateAnalyzerSlider) {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Without braces, this if guards the whole try, so keys other than Enter do
                // nothing.
                if (keyEvent.getCode().equals(KeyCode.ENTER))
                    try {
                        int textVal = Integer.parseInt(textField.getText());
                        // The slider clamps the value to its min..max range. For example, typing
                        // 250 with a max of 100 sets 100.
                        plateAnalyzerSlider.setValue(textVal);
                        resetTextField(textField, plateAnalyzerSlider);
                    } catch (NumberFormatException ex) {
                        log.error("Parsing Error");
                        textField.setText(String.valueOf((int) plateAnalyzerSlider.getValue()));
                    }
            }
        };
    }

    /**
     * Reset value if the textField box is clicked out of
     *
     * @param textField The text field that displays the scale of the sliderr
     * @return the ChangeListener that determines the new value displayed in the slider
     */
    public ChangeListener<Boolean> createFocusedPropertyChangeListener
    (final TextField textField, final PlateAnalyzerSlider plateAnalyzerSlider) {
        return new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean>
                                        updatingStatus, Boolean oldValue, Boolean newValue) {

                // Acts only when focus is lost, not when it is gained.
                if (!newValue) {
                    try {
                        int textVal = Integer.parseInt(textField.getText());
                        plateAnalyzerSlider.setValue(textVal);
                        resetTextField(textField, plateAnalyzerSlider);
                    } catch (NumberFormatException ex) {
                        log.error("Parsing Error");
                        textField.setText(String.valueOf((int) plateAnalyzerSlider.getValue()));
                    }

                }
            }
        };

    }

    /**
     * Method that changes the value of the text field based on the slider's value
     * Unnecessary if the user clicks out of the textbox/ presses the enter key but is a quality of
     * life feature to show the user what the current value of the slider is.
     *
     * @param textField The text field that displays the scale of the slider
     * @return the ChangeListener that determines the new value displayed in the slider
     */
    public ChangeListener<Number> createSliderValueChangedListener
    (final TextField textField, final PlateAnalyzerSlider plateAnalyzerSlider) {
        return new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue,
                                Number oldValue, Number newValue) {
                //when the slider value is changed, the text field is updated and the view refreshed
                int rawValue = (int) plateAnalyzerSlider.getValue();
                String valueAsString = String.valueOf(rawValue);
                textField.setText(valueAsString);

                // Runs on every change of the value property.
                plateAnalyzerViewFX.refreshView();
            }
        };

    }

    /**
     * Helper method to reset he text field
     *
     * @param textField The text field that displays the scale of the slider
     */
    private void resetTextField(TextField textField, PlateAnalyzerSlider slider) {
        // Reset to the nearest legal value if slider value=minimum or maximum value
        if (slider.getValue() == slider.getMin()
                || slider.getValue() == slider.getMax()) {
            DecimalFormat decimalFormat = new DecimalFormat("#");
            textField.setText(decimalFormat.format(slider.getValue()));
        }
    }


}
