/*
 * Builds a table with one row per sample, showing the sample name first, then one checkbox column
 * for each auto-compensation sample type of the current laser combo, then the gate names last. The
 * set of columns is fixed when the table is built, and the rows come from the list that is passed
 * in.
 */
package gui_controller;

import controller.wolf.ApplicationLaserCombo;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import model.CompensationMatrixRowModel;
import model.CompensationParameterType;

public class CompensationMatrixTable extends TableView<CompensationMatrixRowModel> {

    /**
     * Captured once in the constructor, so a later change of laser combo does not add or remove
     * columns.
     */
    private CompensationParameterType[] compensationParameterTypes;

    public CompensationMatrixTable(ObservableList<CompensationMatrixRowModel> DataList,
            ApplicationLaserCombo appLaserCombo) {
        compensationParameterTypes = appLaserCombo.getCurrentLaserComboParameters().getAutoCompensationSampleTypes();
        TableColumn<CompensationMatrixRowModel, String> nameColumn = new TableColumn<>("Sample Name");
        nameColumn.setCellValueFactory((Callback<TableColumn.CellDataFeatures<CompensationMatrixRowModel, String>, ObservableValue<String>>) (TableColumn.CellDataFeatures<CompensationMatrixRowModel, String> cellData) -> {
            return new ReadOnlyObjectWrapper<>(cellData.getValue().getSampleName());
        });
        nameColumn.setResizable(false);
        nameColumn.setSortable(false);
        // The name column is bound to a quarter of the table width and the gate column to at least
        // a fifth; the checkbox columns take the remaining space.
        nameColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.25));

        TableColumn<CompensationMatrixRowModel, String> gateColumn = new TableColumn<>("Gate");
        gateColumn.setCellValueFactory((Callback<TableColumn.CellDataFeatures<CompensationMatrixRowModel, String>, ObservableValue<String>>) (TableColumn.CellDataFeatures<CompensationMatrixRowModel, String> cellData) -> {
            return new ReadOnlyObjectWrapper<>(cellData.getValue().getGateNames());
        });
        gateColumn.setResizable(false);
        gateColumn.setSortable(false);
        gateColumn.minWidthProperty().bind(this.widthProperty().multiply(0.20));

        // The table shows the caller's list itself, so rows added to or removed from it appear in
        // the table.
        setItems(DataList);

        // The name column is added first and the gate column only after the loop, which places it
        // last.
        getColumns().add(nameColumn);

        for (CompensationParameterType compensationParameterType : compensationParameterTypes) {
            TableColumn<CompensationMatrixRowModel, CheckBox> tableColumnToAdd = new TableColumn<>(compensationParameterType.toString());
            tableColumnToAdd.setCellValueFactory((Callback<TableColumn.CellDataFeatures<CompensationMatrixRowModel, CheckBox>, ObservableValue<CheckBox>>) (TableColumn.CellDataFeatures<CompensationMatrixRowModel, CheckBox> cellData) -> {
                // Each cell shows the row model's own CheckBox node, so ticking it changes the
                // model's checkbox directly; a type missing from the map yields null and an empty
                // cell.
                return new ReadOnlyObjectWrapper<>(cellData.getValue().getCheckBoxMap().get(compensationParameterType));
            });
            tableColumnToAdd.setResizable(false);
            tableColumnToAdd.setSortable(false);
            tableColumnToAdd.setStyle("-fx-alignment: CENTER;");
            getColumns().add(tableColumnToAdd);
        }
        
        getColumns().add(gateColumn);
    }
}
