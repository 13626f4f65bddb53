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

/**
 * Gate table with a type column and an "Apply" checkbox column that allows at most one checked
 * row.
 */
public class NanoTopGraphSelectorTable extends TableView<GateSelectModel> {
	
	/* Columns that we need to display in the table */
	final TableColumn<GateSelectModel, String> nameColumn;
	final TableColumn<GateSelectModel, String> typeColumn;
	final TableColumn<GateSelectModel, String> xColumn;
	final TableColumn<GateSelectModel, String> yColumn;
	
	/* A data structure that can be backed by array (create DataList by calling ObservableList), and holds that information */
	public NanoTopGraphSelectorTable(ArrayList<GateSelectModel> datas ){
		
		/* We prepare dataList by giving it our ArrayList so we can populate the columns */
		ObservableList<GateSelectModel> DataList = FXCollections.observableArrayList(datas);
		
		nameColumn = new TableColumn<GateSelectModel, String>("Gate");
		// With a capital first letter, only getDisplayName() can match, not displayNameProperty().
		// The same holds for "Type", "X" and "Y".
		nameColumn.setCellValueFactory(new PropertyValueFactory<GateSelectModel, String>("DisplayName"));

		typeColumn = new TableColumn<GateSelectModel, String>("Type");
		typeColumn.setCellValueFactory(new PropertyValueFactory<GateSelectModel, String>("Type"));
	
		xColumn = new TableColumn<GateSelectModel, String>("X");
		xColumn.setCellValueFactory(new PropertyValueFactory<GateSelectModel, String>("X"));
	
		yColumn = new TableColumn<GateSelectModel, String>("Y");
		yColumn.setCellValueFactory(new PropertyValueFactory<GateSelectModel, String>("Y"));
	    
		final TableColumn<GateSelectModel, CheckBox> checkedColumn = new TableColumn<GateSelectModel, CheckBox>("Apply");
		checkedColumn.setCellValueFactory(
			new Callback<TableColumn.CellDataFeatures<GateSelectModel, CheckBox>,
				ObservableValue<CheckBox>>() {
					
				/* Builds the checkbox shown in the "Apply" cell of a row */
				@Override
				public ObservableValue<CheckBox> call(
						TableColumn.CellDataFeatures<GateSelectModel, CheckBox> param) {
					GateSelectModel gateModelData = param.getValue();
					// A new box is built on every call, seeded from the model's checked and
					// disabled flags.
					CheckBox checkBox = new CheckBox();
					checkBox.selectedProperty().setValue(gateModelData.isChecked());
					checkBox.setDisable(gateModelData.isDisabled());
					checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> ov,
							Boolean old_val, Boolean new_val) {
							gateModelData.setChecked(new_val);
							
							/* uncheck the previous selected column */
							if(new_val == true){
								// Checking one row unchecks all the others.
								ObservableList<GateSelectModel> tempItems = getItems();
								for (GateSelectModel gateData : tempItems){
									if(gateModelData.equals(gateData))
									{
									} else {
										// getCellData runs the factory again and returns a fresh
										// box for that row. Setting it to false fires its
										// listener, which clears that model's flag only if it was
										// set.
										CheckBox cb0 = checkedColumn.getCellData(gateData);    
										cb0.selectedProperty().setValue(false);
									}
								}
								/* resize column to fit the width */
								getColumns().clear();
								getColumns().addAll(nameColumn, typeColumn, xColumn, yColumn, checkedColumn);
							}
						}
					});
					return new SimpleObjectProperty<CheckBox>(checkBox);
				} //end callback function
			}
		);
			
	// The fractions 0.39 + 0.18 + 3 × 0.14 = 0.99 of the table width.
	nameColumn.prefWidthProperty().bind( this.widthProperty().multiply(0.39) );
		
		typeColumn.prefWidthProperty().bind( this.widthProperty().multiply(0.18) );
		xColumn.prefWidthProperty().bind( this.widthProperty().multiply(0.14) );
		yColumn.prefWidthProperty().bind( this.widthProperty().multiply(0.14) ); 
		checkedColumn.prefWidthProperty().bind( this.widthProperty().multiply(0.14) );		
		
		nameColumn.setStyle( "-fx-alignment: CENTER;"); //we centered the columns
		typeColumn.setStyle( "-fx-alignment: CENTER;");
		xColumn.setStyle( "-fx-alignment: CENTER;");
		yColumn.setStyle( "-fx-alignment: CENTER;");
		checkedColumn.setStyle( "-fx-alignment: CENTER;");

		/* Creates and populates the table with the given arraylist datas */
		setItems(DataList); //populates the table with the given datas
		
		/* We add columns */
		getColumns().addAll(nameColumn, typeColumn, xColumn, yColumn, checkedColumn);
		}

		
}
