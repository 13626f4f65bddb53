/*
 * Shows gate models as a table with name, X and Y columns plus an "Add?" checkbox column whose
 * boxes write straight into each row's SortGateSelectModel. Checking any box clears the checked
 * flag on every other row. As a result, user edits leave at most one row checked, although rows
 * may start out with several checked.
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

import model.SortGateSelectModel;

public class NanoSortGateTableView extends TableView<SortGateSelectModel>
{
	/**
	 * Wraps the list passed in; the dialog later reads the checked flags back from these same
	 * models through getItems().
	 */
	private ObservableList<SortGateSelectModel> dataListObservable;
	
	//columns
	final TableColumn<SortGateSelectModel, String> nameColumn;
	final TableColumn<SortGateSelectModel, String> xColumn;
	final TableColumn<SortGateSelectModel, String> yColumn;
		
	public NanoSortGateTableView(ArrayList<SortGateSelectModel> datas){
		
		dataListObservable = FXCollections.observableArrayList(datas);
		
		//===INIT and connect to property
		nameColumn = new TableColumn<SortGateSelectModel, String>("Gate Name");
		// PropertyValueFactory looks up the model's displayName property or getter by this name; a
		// name that matches nothing leaves the column blank instead of failing.
		nameColumn.setCellValueFactory(new PropertyValueFactory<SortGateSelectModel, String>("displayName"));
		
        xColumn = new TableColumn<SortGateSelectModel, String>("X");
        xColumn.setCellValueFactory(new PropertyValueFactory<SortGateSelectModel, String>("x"));
               
        yColumn = new TableColumn<SortGateSelectModel, String>("Y");
        yColumn.setCellValueFactory(new PropertyValueFactory<SortGateSelectModel, String>("y"));
                
        //cell property of checked column
        final TableColumn<SortGateSelectModel, CheckBox> checkedColumn = new TableColumn<SortGateSelectModel, CheckBox>("Add?");
        // Each call builds a fresh CheckBox for the row, set from the model's checked and disabled
        // flags, so the model rather than any checkbox holds the state.
        checkedColumn.setCellValueFactory(
        		new Callback<TableColumn.CellDataFeatures<SortGateSelectModel, CheckBox>, ObservableValue<CheckBox>>(){
	        		@Override
	        		public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<SortGateSelectModel,CheckBox> param){
	        			SortGateSelectModel gateModelData = param.getValue();
	        			CheckBox checkBox = new CheckBox();
	        			checkBox.selectedProperty().setValue(gateModelData.isChecked());
	        			checkBox.setDisable(gateModelData.getIsDisabled());
	        			// Every toggle is written into the model first, so the change survives
	        			// when the cell is rebuilt.
	        			checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
	        			      @Override
	        			      public void changed(ObservableValue<? extends Boolean> ov,
	        			          Boolean old_val, Boolean new_val) {
	        			    	  	//model
	        				        gateModelData.setChecked(new_val);
	        				        
	        				        //uncheck the previous selected column
	        				        if(new_val == true){
	        				        	ObservableList<SortGateSelectModel> tempItems = getItems();
	        				      
	        				        	for (SortGateSelectModel gateData : tempItems){
	        				        		if(gateModelData.equals(gateData)){
	        				        		 
	        				        		}else{
	        				        			// getCellData runs this factory again for the other
	        				        			// row, yielding a new checkbox that starts from that
	        				        			// row's model; setting it false fires its listener
	        				        			// only if the model was checked, which then writes
	        				        			// false into that model.
	        				        			CheckBox cb0 = checkedColumn.getCellData(gateData);    
	        	        	     				cb0.selectedProperty().setValue(false);
	        				        		}
	        				        	}
	        				        	//resize column to fit the width
	        				        	getColumns().clear();
	        		        	     	// Removing and re-adding the columns makes the table
	        		        	     	// rebuild its cells, so the visible checkboxes are
	        		        	     	// recreated from the updated models.
	        		        	     	getColumns().addAll(nameColumn, xColumn, yColumn, checkedColumn);
	        		        	     
	        				        }
	        				        
	        			      }
	        			});
	        			
	        			return new SimpleObjectProperty<CheckBox>(checkBox);
	        		}
	        	});
        checkedColumn.setEditable(true);       
        setEditable(true);
              
        
        //setting column size
        nameColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.4));
        // The four shares sum to 0.99 of the table's width (0.4 + 0.2 + 0.2 + 0.19), so the
        // columns follow the table as it resizes.
        xColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.2));
        yColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.2));
        checkedColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.19));
  
        nameColumn.setStyle( "-fx-alignment: CENTER;");
        xColumn.setStyle( "-fx-alignment: CENTER;");
        yColumn.setStyle( "-fx-alignment: CENTER;");
        checkedColumn.setStyle( "-fx-alignment: CENTER;");
        
        
        //enable selectionModel
        this.getSelectionModel().setCellSelectionEnabled(true);
	        
        //add data to table;
        getColumns().addAll(nameColumn, xColumn, yColumn, checkedColumn);
		// Rows appear once the items are set, with one row per model in the list passed to the
		// constructor.
		setItems(dataListObservable);		
	}
}
