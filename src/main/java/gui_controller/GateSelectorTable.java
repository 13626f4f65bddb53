/*
 * Shows GateSelectModel rows in five columns (name, type, X, Y and a selection checkbox) and
 * allows at most one row to be checked at a time. Each row's checked flag lives in its model.
 * Checkboxes are rebuilt from the models whenever a cell is requested, and their listeners write
 * changes back. Checking one row clears the flag on all other rows, and the columns are then
 * re-added so every checkbox is redrawn from the updated models.
 */
package gui_controller;

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

import model.GateSelectModel;

public class GateSelectorTable extends TableView<GateSelectModel> {


    /**
     * Table of gates with a selection checkbox column.
     */

    public GateSelectorTable(final ArrayList<GateSelectModel> datas){

        // The new observable list holds the same model objects, so flags set here are read later
        // by GateSelectorDialogFX.getSelectedGates.
        ObservableList<GateSelectModel> DataList = FXCollections.observableArrayList(datas);

        TableColumn<GateSelectModel, String> nameColumn = new TableColumn("Gate");
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("DisplayName"));

        TableColumn<GateSelectModel, String> typeColumn = new TableColumn("Type");
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("Type"));

        TableColumn<GateSelectModel, String> XColumn = new TableColumn("X");
        XColumn.setCellValueFactory(new PropertyValueFactory<>("X"));

        TableColumn<GateSelectModel, String> YColumn = new TableColumn("Y");
        YColumn.setCellValueFactory(new PropertyValueFactory<>("Y"));

        TableColumn<GateSelectModel, CheckBox> checkedColumn = new TableColumn("Selection");
        // The factory runs each time a cell value is requested and returns a fresh CheckBox. The
        // checkbox only mirrors the model, which keeps the real state.
        checkedColumn.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<GateSelectModel,CheckBox>,ObservableValue<CheckBox>>() {

                    @Override
                    public ObservableValue<CheckBox> call(final TableColumn.CellDataFeatures<GateSelectModel, CheckBox> param) {
                        GateSelectModel gateModelData = param.getValue();
                        CheckBox checkBox = new CheckBox();
                        checkBox.selectedProperty().setValue(gateModelData.isChecked());
                        checkBox.setDisable(gateModelData.isDisabled());
                        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                            public void changed(ObservableValue<? extends Boolean> ov,
                                                Boolean old_val, Boolean new_val) {
                                // Written back first so that the model stays the source of truth
                                // before any other row is touched.
                                gateModelData.setChecked(new_val);
                                // Only a check starts the clearing pass. The unchecks it causes
                                // arrive here with false and do not run the loop again.
                                if (new_val){ // refresh the checkboxes only when a check box has been checked.
                                    ObservableList<GateSelectModel> tempItems = getItems();
                                    // Make sure only one is chacked
                                    for (GateSelectModel gateData : tempItems) {
                                        if (!(gateModelData.equals(gateData))) {
                                            // getCellData calls the factory again and gets a new
                                            // checkbox set from that row's model. Setting it to
                                            // false fires its listener only if the row was
                                            // checked, which clears that model's flag. Example: if
                                            // A is checked and the user checks B, A's new box goes
                                            // from true to false and A.setChecked(false) runs; an
                                            // unchecked row C sees no change.
                                            checkedColumn.getCellData(gateData).selectedProperty().setValue(false);
                                        }
                                    }
                                    // Re-add the columns to refresh the table.
                                    getColumns().clear();
                                    // Clearing and re-adding the columns makes the table rebuild
                                    // its cells, so the visible checkboxes match the models again.
                                    getColumns().addAll(nameColumn, typeColumn, XColumn, YColumn, checkedColumn);
                                }
                            }
                        });
                        return new SimpleObjectProperty<>(checkBox);
                    }
                });

        //set up the columns
        nameColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.39));
        // The shares add up to 0.99 of the table width (0.39 + 0.18 + 3 × 0.14).
        typeColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.18));
        XColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.14));
        YColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.14));
        checkedColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.14));
        nameColumn.setStyle("-fx-alignment: CENTER;");
        typeColumn.setStyle("-fx-alignment: CENTER;");
        XColumn.setStyle("-fx-alignment: CENTER;");
        YColumn.setStyle("-fx-alignment: CENTER;");
        checkedColumn.setStyle("-fx-alignment: CENTER;");
        this.setItems(DataList);
        this.getColumns().addAll(nameColumn, typeColumn, XColumn, YColumn, checkedColumn);

    }
}
