package view;

import javafx.scene.control.Slider;

import model.data.ParameterType;

/**
 * Slider tagged with the ParameterType it adjusts, readable through getSliderParameterType.
 */
public class PlateAnalyzerSlider extends Slider {

    private ParameterType sliderName;

    public PlateAnalyzerSlider(ParameterType sliderName, int min, int max, int value) {
        super(min, max, value);
        this.sliderName = sliderName;
    }

    public ParameterType getSliderParameterType() {
        return sliderName;
    }

}
