/*
 * JavaFX table showing one row per GateTableModel in four columns with headers from the caller's
 * array; each column reads a named model property by reflection, is centered, and is sized as a
 * fixed fraction of the table width.
 */
package gui;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import model.GateTableModel;

/**
 * TableView class displaying nanofilter stats(name, count, % of total, % of parent)
 */
public class GateTableView extends TableView<GateTableModel>
{

	/**
	 * columns needs at least four entries, or indexing throws ArrayIndexOutOfBoundsException;
	 * extra entries are ignored.
	 */
	public GateTableView(ArrayList<GateTableModel> datas, String[] columns)
	{

		// ArrayList to ObservableList
		ObservableList<GateTableModel> DataList = FXCollections.observableArrayList(datas);

		TableColumn nameColumn = new TableColumn(columns[0]);
		// PropertyValueFactory resolves a property method or getter from the name, e.g.
		// "totalCount" finds totalCountProperty() or getTotalCount(); if none exists the cell
		// stays empty.
		nameColumn.setCellValueFactory(new PropertyValueFactory<GateTableModel, String>("GateName"));

		TableColumn CountColumn = new TableColumn(columns[1]);
		CountColumn.setCellValueFactory(new PropertyValueFactory<GateTableModel, String>("totalCount"));

		TableColumn PercentColumnTotal = new TableColumn(columns[2]);
		PercentColumnTotal.setCellValueFactory(new PropertyValueFactory<GateTableModel, String>("ofDataTotal"));

		TableColumn PercentColumnParent = new TableColumn(columns[3]);
		PercentColumnParent.setCellValueFactory(new PropertyValueFactory<GateTableModel, String>("ofDataParent"));
		
		// set column formatting
		nameColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.225));
		// The four width fractions add to 0.99 (0.225 + 0.245 + 0.26 + 0.26) of the table width.
		CountColumn.prefWidthProperty().bind(this.widthProperty().multiply(0.245));
		PercentColumnTotal.prefWidthProperty().bind(this.widthProperty().multiply(0.26));
		PercentColumnParent.prefWidthProperty().bind(this.widthProperty().multiply(0.26));
		
		// center data
		nameColumn.setStyle("-fx-alignment: CENTER;"); 
		CountColumn.setStyle("-fx-alignment: CENTER;");
		PercentColumnTotal.setStyle("-fx-alignment: CENTER;");
		PercentColumnParent.setStyle("-fx-alignment: CENTER;");


		

		
		this.setItems(DataList);

		this.getColumns().addAll(nameColumn, CountColumn, PercentColumnTotal, PercentColumnParent);

	}

}
