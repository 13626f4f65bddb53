package gui_controller;

import data.structure.GraphStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import model.StatsModel;

/**
 * Table of gate statistics with one StatsModel per row and ten fixed columns, each filled from a
 * StatsModel property named by a string.
 */
public class StatsTable extends TableView<StatsModel> {
	private static final long serialVersionUID = 1L;

	/**
	 * Data Table to hold statistics for a gate.
	 * 
	 * @param plotList
	 *            , List of statistics for a gate. Each row consists of the
	 *            statistics of a plot.
	 * @param columnNames
	 *            , String which contains the names of the statistics columns (mean or CV)
	 */
	public StatsTable(ArrayList<StatsModel> plotList, String[] columnNames) {
		super();

		this.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// columnNames needs at least ten entries or this throws ArrayIndexOutOfBoundsException;
		// createColumns always returns exactly ten.
		ObservableList<StatsModel> DataList = FXCollections.observableArrayList(plotList);

		// every column takes an eleventh of the table width
		TableColumn gateColumn = new TableColumn(columnNames[0]);
		// PropertyValueFactory finds the getter by name ("gateName" looks for gateNameProperty()
		// or getGateName()), so renaming a StatsModel accessor leaves the column empty without any
		// error.
		gateColumn.setCellValueFactory(new PropertyValueFactory("gateName"));
		// Ten columns at one eleventh each add up to 10/11 of the width; the constrained resize
		// policy spreads out whatever width is left.
		gateColumn.prefWidthProperty().bind(this.widthProperty().divide(11));
		
		TableColumn nameColumn = new TableColumn(columnNames[1]);
		nameColumn.setCellValueFactory(new PropertyValueFactory("plotName"));
		nameColumn.prefWidthProperty().bind(this.widthProperty().divide(11));
		
		TableColumn CountColumn = new TableColumn(columnNames[2]);
		CountColumn.setCellValueFactory(new PropertyValueFactory("totalCount"));
		CountColumn.prefWidthProperty().bind(this.widthProperty().divide(11));
		
		TableColumn PercentColumn = new TableColumn(columnNames[3]);
		PercentColumn.setCellValueFactory(new PropertyValueFactory("ofParent"));
		PercentColumn.prefWidthProperty().bind(this.widthProperty().divide(11));

		TableColumn Mean1Column = new TableColumn(columnNames[4]);
		Mean1Column.setCellValueFactory(new PropertyValueFactory("mean1"));
		Mean1Column.prefWidthProperty().bind(this.widthProperty().divide(11));

		TableColumn CV1Column = new TableColumn(columnNames[5]);
		CV1Column.setCellValueFactory(new PropertyValueFactory("cv1"));
		CV1Column.prefWidthProperty().bind(this.widthProperty().divide(11));

		TableColumn Median1Column = new TableColumn(columnNames[6]);
		Median1Column.setCellValueFactory(new PropertyValueFactory("median1"));
		Median1Column.prefWidthProperty().bind(this.widthProperty().divide(11));

		TableColumn Mean2Column = new TableColumn(columnNames[7]);
		Mean2Column.setCellValueFactory(new PropertyValueFactory("mean2"));
		Mean2Column.prefWidthProperty().bind(this.widthProperty().divide(11));

		TableColumn CV2Column = new TableColumn(columnNames[8]);
		CV2Column.setCellValueFactory(new PropertyValueFactory("cv2"));
		CV2Column.prefWidthProperty().bind(this.widthProperty().divide(11));

		TableColumn Median2Column = new TableColumn(columnNames[9]);
		Median2Column.setCellValueFactory(new PropertyValueFactory("median2"));
		Median2Column.prefWidthProperty().bind(this.widthProperty().divide(11));
		
		this.setItems(DataList);
		this.getColumns().addAll(gateColumn, nameColumn, CountColumn,
				PercentColumn, Mean1Column, CV1Column, Median1Column, Mean2Column,
				CV2Column, Median2Column);
	}

	/**
	 * Creates the columns for the statsPanel table.
	 * 
	 * @param 
	 * 		xMarker, name of the marker on the x-axis
	 * @param 
	 * 		yMarker, name of the marker on the y-axis
	 * @return 
	 * 		columns, String array representing the names of the columns
	 */
	public static String[] createColumns(String xMarker, String yMarker) {
		String[] columns;
		// A one-axis plot has no y marker, so the last three headers stay empty and the array
		// keeps ten entries for the constructor.
		if (yMarker == null) {
			columns = new String[] { "Gate Name", "Plot Name", "Total Count",
					"% of Parent", "Mean " + xMarker, "CV " + xMarker, "Median " + xMarker,
					"", "", "" };
		} else {
			columns = new String[] { "Gate Name", "Plot Name", "Total Count",
					"% of Parent", "Mean " + xMarker, "CV " + xMarker, "Median " + xMarker,
					"Mean " + yMarker, "CV " + yMarker, "Median " + yMarker };
		}
		return columns;
	}

	/**
	 * Creates a new column for the stats table.
	 * 
	 * @param statsList
	 *            , List of Graph Statistics which contains the mean and CV values
	 * @param gateName
	 *            , The name of the gate.
	 * @param plotName
	 *            , The name of the plot.
	 * @param totalCount
	 *            , Total number of events in a plot.
	 * @param ofParent
	 *            , Percent of the parent this gate represents.
	 * @param oneDimensional
	 *            , Whether only the statistics of the first axis are used.
	 * @return dataColumn
	 * 		   , Vector of Strings containing all gate statistics to fill a data column in the stats table.
	 */
	public static Vector<String> createDataColumn(List<GraphStatistics> statsList,
			String gateName, String plotName, int totalCount, double ofParent,
			boolean oneDimensional) {
		Vector<String> dataColumn;
		// twoDec formats 1234.5 as "1,234.50" and 0.5 as ".50", because "#" allows no integer
		// digit. zeroDec rounds 1234567.8 to "1,234,568". Separators follow the default locale.
		DecimalFormat twoDec = new DecimalFormat("#,###.00");
		DecimalFormat zeroDec = new DecimalFormat("#,###");

		// The two-axis branch reads statsList indices 0 and 1, so it needs at least two entries.
		// The one-axis branch returns seven values instead of ten.
		if (!oneDimensional) {
			double mean1 = 0.0;
			double cv1 = 0.0;
			double mean2 = 0.0;
			double cv2 = 0.0;
			
			// Only positive means and CVs are shown; zero, negative and NaN values are shown as 0.
			// Medians are formatted as they are.
			if (statsList.get(0).getMean() > 0.0)
				mean1 = statsList.get(0).getMean();
			if (statsList.get(0).getCV() > 0.0)
				cv1 = statsList.get(0).getCV();
			if (statsList.get(1).getMean() > 0.0)
				mean2 = statsList.get(1).getMean();
			if (statsList.get(1).getCV() > 0.0)
				cv2 = statsList.get(1).getCV();

			// The value order matches the header order from createColumns.
			dataColumn = new Vector<String>(Arrays.asList(gateName, plotName,
					zeroDec.format(totalCount), twoDec.format(ofParent) + "%",
					zeroDec.format(mean1),
					twoDec.format(cv1) + "%",
					zeroDec.format(statsList.get(0).getMedian()),
					zeroDec.format(mean2),
					twoDec.format(cv2) + "%",
					zeroDec.format(statsList.get(1).getMedian())));
		} else {
			double mean = 0.0;
			double cv = 0.0;
			if (statsList.get(0).getMean() > 0.0)
				mean = statsList.get(0).getMean();
			if (statsList.get(0).getCV() > 0.0)
				cv = statsList.get(0).getCV();

			dataColumn = new Vector<String>(Arrays.asList(gateName, plotName,
					zeroDec.format(totalCount), twoDec.format(ofParent) + "%",
					zeroDec.format(mean),
					twoDec.format(cv) + "%",
					zeroDec.format(statsList.get(0).getMedian())));
		}
		return dataColumn;
	}
}
