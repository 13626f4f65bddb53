/*
 * Focus listener that asks the gallery panel to plot one x/y pair of parameter types when the
 * watched control gains focus. The pair is resolved from the compensation types once, at
 * construction.
 */
package compensation.tables;

import gui.EditableCompensationGalleryPanel;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import model.CompensationParameterType;
import model.data.ParameterType;

public class CompensationPlotAxisChangeListener implements ChangeListener<Boolean> {

    private EditableCompensationGalleryPanel panel;
    private Optional<ParameterType> xParameterType;
    private Optional<ParameterType> yParameterType;

    public CompensationPlotAxisChangeListener(EditableCompensationGalleryPanel panel,
            CompensationParameterType xParameterType,
            CompensationParameterType yParameterType) {

        this.panel = panel;
        // A compensation type may have no plain parameter type; an empty result is kept, and
        // changed then does nothing.
        this.xParameterType = xParameterType.getParameterType();
        this.yParameterType = yParameterType.getParameterType();
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean hadFocus, Boolean hasFocus) {
        // Losing focus, where hasFocus is false, is ignored, as is any pair with a missing type.
        if (hasFocus && this.xParameterType.isPresent() && this.yParameterType.isPresent()) {
            this.panel.updatePlotAxis(this.xParameterType.get(), this.yParameterType.get());
        }
    }
}
