/*
 * A slider that keeps the ParameterType it controls, so code handed only the slider can tell which
 * parameter its value sets.
 */
package view;

import javafx.scene.control.Slider;

import model.data.ParameterType;

public class PlateAnalyzerSlider extends Slider {

    private ParameterType parameterType;

    public PlateAnalyzerSlider(ParameterType parameterType, int min, int max, int value) {
        super(min, max, value);
        this.parameterType = parameterType;
    }

    public ParameterType getSliderParameterType() {
        return parameterType;
    }

}
