/*
 * Shows a single-column, unsortable table of file names in which several rows can be selected,
 * including by pressing on one row and dragging across others. The constructor installs a cell
 * factory that gives each cell its own mouse handlers. A drag that starts in one cell becomes a
 * full press-drag gesture, so every cell the pointer then enters selects its row too.
 */
package gui_controller;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

import model.MultiFileTableModel;

public class MultipleFileTable extends TableView<MultiFileTableModel>
{
	/**
	 * Creates a table listing the files selected by the user when
	 * adding multiple FCS files. Several rows can be selected, also by
	 * dragging the mouse over them.
	 * 
	 * @param datas
	 *            the file entries shown in the table.
	 */
	public MultipleFileTable(ArrayList<MultiFileTableModel> datas)
	{
        ObservableList<MultiFileTableModel> DataList = FXCollections.observableArrayList(datas);
        TableColumn nameColumn = new TableColumn("File Name");
        // PropertyValueFactory with "Name" reads each row's value through the model's nameProperty
        // or getName accessor, found by reflection.
        nameColumn.setCellValueFactory(new PropertyValueFactory<MultiFileTableModel,String>("Name"));
        nameColumn.setResizable(false);
        // Binding to the full table width makes the only column fill the table and follow its
        // resizing.
        nameColumn.prefWidthProperty().bind(this.widthProperty().multiply(1));
        setPrefSize(300, 280);
       
        setItems(DataList);
        
        nameColumn.setSortable(false);
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        
        Callback < TableColumn < MultiFileTableModel, String >, TableCell < MultiFileTableModel, String >> cellFactory = new DragSelectionCellFactory();
        
        nameColumn.setCellFactory(cellFactory);
        
        this.getColumns().addAll(nameColumn);

	}
	public static class DragSelectionCell extends TableCell<MultiFileTableModel, String>
	{
		public DragSelectionCell()
		{
			setOnDragDetected(new EventHandler<MouseEvent>()
			{
				@Override
				public void handle(MouseEvent event)
				{
					// startFullDrag makes JavaFX deliver mouse drag events to the other nodes the
					// pointer crosses, which is what lets the entered handler below fire on other
					// cells. The row where the drag began is then selected.
					startFullDrag();                    
			  getTableColumn().getTableView().getSelectionModel().select(getIndex(), getTableColumn());
				}
			});
			setOnMouseDragEntered(new EventHandler<MouseDragEvent>()
			{        
				@Override
				public void handle(MouseDragEvent event)
				{
					// In multiple selection mode, select adds each entered row to the selection
					// without clearing it, so dragging over three rows leaves all three selected.
					getTableColumn().getTableView().getSelectionModel().select(getIndex(), getTableColumn());
				}
			});
		}
		@Override
		public void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);
			// Cells are reused for different rows, so an empty cell must clear any text left from
			// its previous row.
			if (empty) setText(null);
			else
				setText(item);
		}
	}
	public static class DragSelectionCellFactory implements Callback < TableColumn < MultiFileTableModel,
	String >, TableCell < MultiFileTableModel, String >>
	{
		@Override
		public TableCell<MultiFileTableModel, String> call(TableColumn<MultiFileTableModel, String> col)
		{
			// Each call returns a new cell, so every cell gets its own pair of drag handlers.
			return new DragSelectionCell();
		}
	}
}
