package gui;

import compensation.data.MatrixData;

import java.util.Observable;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import model.data.ParameterType;

/**
 * This works like a regular spinner, but also has a slider attached to it to change the value.
 * However, the slider doesn't cleanly map to the spinner range of [-100, 100].
 *
 * The logarithmic scale is calculated as follows. Let us define a scaling factor "a" of 50.
 * E.g. spinners of value 1, 2, 10, 50, or 100 will have slider values around 15, 24, 52, 85, and 100
 * on the slider.
 *
 * Spinner will range from -100 to 100, but slider will range from approximately -100.216 to +100.216
 * The value 100.216 ends up becoming 100 in the spinner range.
 *
 * Negative values on the slider will correlate to negative values on the spinner.
 */

public class SpinnerWithSlider extends Observable {
    /**
     * Slider and spinner values are related by slider = log10(|spinner| + 1) * FACTOR, with the
     * sign kept.
     */
    private final static float FACTOR = 50; //scaling factor
    /**
     * Equals log10(100 + 1) * FACTOR, so the slider ends map exactly to spinner values -100 and
     * 100: log10(101) ≈ 2.00432, times 50 ≈ 100.216.
     */
    private final static double SLIDER_MAX_VALUE = 100.216;
    private final static double SLIDER_MIN_VALUE = -100.216;
    private final static double SPINNER_MIN_VALUE = -100;
    private final static double SPINNER_MAX_VALUE = 100;
    private final Slider slider;
    private final Spinner spinner;
    private final double initialValue;
    private ParameterType xAxis;
    private  ParameterType yAxis;
    private VBox vbox = new VBox();
    private boolean updatingFromEditor = false;

    /**
     * Needs an optional leading minus and at least one digit, with an optional decimal point
     * before the last digit. "-12.5" and ".5" pass; "5.", "+5" and "1e3" do not.
     */
    private static final String numberMatcher = "-?[0-9]*\\.?[0-9]+";

    public SpinnerWithSlider(ParameterType xAxis, ParameterType yAxis, double initValue)
    {
        initialValue = initValue;
        // calculate initial slider value based on initial spinner value
        slider = new Slider(SLIDER_MIN_VALUE, SLIDER_MAX_VALUE, spinnerToSliderValue(initialValue));
        slider.setPadding(new Insets(0,0,15,0));//top 0, right 0, bottom 15, left 0

        spinner = new Spinner(SPINNER_MIN_VALUE,
                SPINNER_MAX_VALUE,
                initialValue,
                1); // increment value

        spinner.setEditable(true);
        spinner.setPrefWidth(80);
        spinner.setMaxWidth(80);
        // Fires on every keystroke. Invalid text only turns red here; the value is restored when
        // focus is lost.
        spinner.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
                    if(!spinnerTextValueIsValid(newValue)) {
                        spinner.getEditor().setStyle("-fx-text-fill: red;");
                    }
                    else {
                        // Valid text moves the slider at once and notifies observers; the spinner
                        // value itself is set when editing ends, so the text is not rewritten.
                        spinner.getEditor().setStyle("-fx-text-fill: black;");
                        double typedValue = Double.parseDouble(newValue);
                        // update the slider to match spinner value
                        updatingFromEditor = true;
                        try {
                            slider.setValue(spinnerToSliderValue(typedValue));
                        } finally {
                            updatingFromEditor = false;
                        }
                        postMessageToObservers(typedValue);
                    }
                }
        );

        spinner.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            //if the focus is lost
            if(!newValue)
            {
                String value = spinner.getEditor().getText();
                if (!spinnerTextValueIsValid(value)) {
                    // Restores the value given to the constructor, not the last valid value.
                    HelperMethods.getInstance().JFXInformationDialogModalOnTop("Value must be a valid number between " + SPINNER_MIN_VALUE + " and " + SPINNER_MAX_VALUE + "\nRestoring the original value");
                    // reset value to starting value
                    spinner.getValueFactory().setValue(initialValue);
                }
                else {
                    spinner.getValueFactory().setValue(Double.parseDouble(value));
                }
            }

        });

        this.xAxis = xAxis;
        this.yAxis = yAxis;

        vbox.setStyle("-fx-padding:5; -fx-font-size: 12; -fx-alignment: baseline-left;");
        // Must run after the slider and spinner exist. It also builds the layout: the slider above
        // the spinner and its "%" label.
        createListeners();
    }

    private boolean spinnerTextValueIsValid(String newValue) {
        // The regex test comes first, so short-circuiting keeps parseDouble from ever seeing
        // unparsable text and throwing NumberFormatException. The range is inclusive: -100 and 100
        // are valid.
        return !(!newValue.matches(numberMatcher) || newValue.isEmpty() || Double.parseDouble(newValue) < SPINNER_MIN_VALUE || Double.parseDouble(newValue) > SPINNER_MAX_VALUE);
    }

    /**
     * Adds value listeners to spinner and slider
     */
    private void createListeners()
    {
        // slider listener, updates the spinner
        slider.valueProperty().addListener(
                (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    // update the spinner to match slider value
                    if(oldValue.doubleValue() != newValue.doubleValue() && !updatingFromEditor) {
                        // The result is not rounded, so dragging gives fractional spinner values.
                        // For example, slider 60 gives 10^1.2 - 1 ≈ 14.85.
                        spinner.getValueFactory().setValue(sliderToSpinnerValue(newValue.doubleValue()));
                    }
                }
        );

        // spinner listener, updates the slider
        spinner.valueProperty().addListener(
                (observable, oldValue, newValue) -> {
                    // Observers hear of every spinner change, including those started by the
                    // slider or setValue. The slider-spinner cycle stops once a set value equals
                    // the current one, because JavaFX properties only notify on change.
                    postMessageToObservers(((Number) newValue).doubleValue());
                    // update the slider to match spinner value
                    slider.setValue(spinnerToSliderValue(((Number) newValue).doubleValue()));
                }
        );

        Label label = new Label(" %");
        label.setFont(new Font("Arial", 16));

        // 1. Put everything in a VBox
        vbox.getChildren().addAll(slider);

        HBox hbox = new HBox();
        hbox.setCenterShape(true);
        spinner.setCenterShape(true);
        hbox.setAlignment(Pos.CENTER);
        hbox.getChildren().addAll(spinner, label);

        vbox.getChildren().add(hbox);
    }

    /**
     *
     * @param textFieldVal the small Textfield value
     * @return the equivalent slider value in the big, logarithmic slider
     */
    private double spinnerToSliderValue(double textFieldVal)
    {
        // we can't calculate log of 0; instead just set the value to 0
        if(textFieldVal == 0)
            return 0;

        // Example: 10 gives log10(11) * 50 ≈ 52.07 and -10 gives -52.07. The log is taken of the
        // magnitude and the sign put back; the +1 maps 0 to 0.
        return Math.log10(Math.abs(textFieldVal) + 1) * FACTOR * (textFieldVal < 0 ? -1 : 1);
    }


    /**
     *
     * @param sliderValue the big, logarithmic slider value
     * @return the equivalent value for the spinner
     */
    private double sliderToSpinnerValue(double sliderValue)
    {
        // 10 is raised to the power of the slider value divided by the scaling factor
        double exp = Math.abs(sliderValue) / FACTOR;

        // This is the inverse of spinnerToSliderValue. Slider 52.07 gives 10^1.0414 - 1 ≈ 10, and
        // 100.216 gives 100.
        return ((Math.pow(10, exp) - 1))  * (sliderValue < 0 ? -1 : 1);
    }

    public void setXAxis(ParameterType xAxis) { this.xAxis = xAxis; }
    public void setYAxis(ParameterType yAxis) { this.yAxis = yAxis; }
    public VBox getVBox() {return vbox;}

    /**
     * Unboxes the factory's value; the constructor's double arguments give a Double-valued
     * factory.
     */
    public double getValue() { return (double) spinner.getValueFactory().getValue(); }


    public void setValue(double value)
    {
        // Goes through the value factory, so when the value changes the slider follows and
        // observers are notified.
        spinner.getValueFactory().setValue(value);
    }

    /**
     * setChanged must come before notifyObservers, or java.util.Observable sends nothing. The
     * message uses the current axes, so setXAxis and setYAxis only affect later messages.
     */
    private void postMessageToObservers(double value)
    {
        //our messages will always be of this type
        MatrixData matrixData = new MatrixData(xAxis, yAxis, value);

        //the observable
        setChanged();
        //notify its observers of the change
        notifyObservers(matrixData);
    }

    public void setDisabled(boolean isDisabled) {
        spinner.setDisable(isDisabled);
        slider.setDisable(isDisabled);
    }
}
