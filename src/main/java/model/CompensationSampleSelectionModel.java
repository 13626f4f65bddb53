/*
 * Decides whether the chosen compensation samples are enough to proceed, checking the
 * CompensationMatrixRowModel list it was given and returns unchanged. hasRequiredSamplesSelected
 * needs a blank checked in some row and at least two rows with a non-blank checkbox selected.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;

public class CompensationSampleSelectionModel {
    private List<CompensationMatrixRowModel> models;

    public CompensationSampleSelectionModel(List<CompensationMatrixRowModel> models) {
        this.models = models;
    }


    public boolean hasRequiredSamplesSelected() {
        return (hasBlankSelected() && hasMinimumFLSelected());
    }

    /**
     * Each row is reduced to one flag by OR-ing the selected states of its non-blank checkboxes,
     * which gives false for a row with none. For example, rows with FL2 checked, with nothing
     * checked and with FL1 checked yield true, false, true, and the count of 2 passes.
     */
    private boolean hasMinimumFLSelected() {
        List<Boolean> checkedStates = new ArrayList<>();
        for (CompensationMatrixRowModel compensationMatrixModel : models) {
            Boolean hasAtLeastOneParameter = compensationMatrixModel.getCheckBoxMap()
                    .entrySet()
                    .stream()
                    .filter(entry -> !entry.getKey().isBlank())
                    .map(entry -> entry.getValue().isSelected())
                    .reduce(Boolean.valueOf(false), (prevValue, nextValue) -> prevValue || nextValue);
            checkedStates.add(hasAtLeastOneParameter);
        }
        return  checkedStates.stream().filter(bool -> bool).count() >= 2;
    }

    public boolean hasBlankSelected() {
        // Stops at the first row whose blank is checked; an empty list gives false.
        for (CompensationMatrixRowModel model : models) {
            if (model.getBlankchecked()){
                return true;
            }

        }
        return false;

    }

    public List<CompensationMatrixRowModel> getRowModels() {
        return models;
    }
}
