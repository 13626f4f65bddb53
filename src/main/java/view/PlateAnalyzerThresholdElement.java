package view;

import java.util.Locale;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import model.data.ParameterType;

/**
 * A label and text-field row above a slider. Three listeners from the factory keep the text and
 * the slider in step.
 */
public class PlateAnalyzerThresholdElement extends VBox {


    private ParameterType parameterName;

    private PlateAnalyzerSlider slider;

    /**
     * Constructor.
     *
     * @param parameterName Name of the parameter that identifies what this slider is controls
     * @param min The lower bound of the slider
     * @param max The upper bound of the slider
     * @param value The current value of the slider
     */
    public PlateAnalyzerThresholdElement(ParameterType parameterName, int min, int max,
            int value, PlateAnalyzerThresholdElementListenerFactory listenerFactory) {
        // This must be set before buildTextField, which reads it to choose the digit limit.
        this.parameterName = parameterName;
        setPadding(new Insets(10,10,10,10));

        //creating the top line with label and text box
        HBox topBox = new HBox();

        //setting slider name and properties
        Label parameterNameLabel = buildLabel(parameterName);
        topBox.getChildren().add(parameterNameLabel);

        //formating the sliderTextField to appear right of the sliderLabel and have a certain size.
        TextField textField = buildTextField(value);
        topBox.getChildren().add(textField);


        getChildren().add(topBox);

        //creating the slider and adding it to the rootSliderBox; also setting the max and min value
        slider = new PlateAnalyzerSlider(parameterName, min, max, value);
        getChildren().add(slider);

        //added a listener to the adjust the slider to whatever value is inputted into the slideField
        EventHandler<KeyEvent> enterKeyListener = listenerFactory
                .createEntryKeyPressHandler(textField, slider);
        // Pressing Enter pushes the typed value to the slider.
        textField.setOnKeyPressed(enterKeyListener);

        //added a listener to the sliderTextField to reset the slider if a value
        //outside of the min and max value is entered
        ChangeListener<Boolean> focusedPropertyChangeListener =
                listenerFactory.createFocusedPropertyChangeListener(textField, slider);
        ReadOnlyBooleanProperty focusedProperty = textField.focusedProperty();
        // Losing focus also pushes the typed value to the slider.
        focusedProperty.addListener(focusedPropertyChangeListener);

        //added a listener to keep the text field and slider field updated
        ChangeListener<Number> sliderValueChangedListener =
                listenerFactory.createSliderValueChangedListener(textField, slider);
        // Slider changes write back to the text field and refresh the view.
        slider.valueProperty().addListener(sliderValueChangedListener);
    }

    private Label buildLabel(ParameterType parameterName) {
        String customName = parameterName.toString();
        Label parameterNameLabel = new Label(customName);
        parameterNameLabel.setPrefWidth(80);
        parameterNameLabel.setStyle( "-fx-font-weight: bold");
        return parameterNameLabel;
    }

    private TextField buildTextField(int value) {
        TextField textField = new TextField();
        Pattern pattern;
        // Names containing "width" allow up to 4 digits and all others up to 8. Locale.ROOT keeps
        // the lowercase check independent of the user's locale. Only digits pass, so signs cannot
        // be typed, and 8 digits always fit in an int when parsed. Empty text is allowed.
        if (parameterName.getOriginalName().toLowerCase(Locale.ROOT).contains("width")) {
            pattern = Pattern.compile("\\d{0,4}");
        } else {
            pattern = Pattern.compile("\\d{0,8}");
        }
        textField.setTextFormatter(new TextFormatter<>(new PatternFilter(pattern)));
        textField.setText(String.valueOf(value));
        textField.setPrefWidth(70);
        return textField;
    }

    public PlateAnalyzerSlider getSlider() {
        return slider;
    }


}
