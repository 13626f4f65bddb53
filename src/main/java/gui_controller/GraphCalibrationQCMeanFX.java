/*
 * Shows a fixed-size, non-resizable window with one line chart that plots five mean values per
 * date as the FL1, FL2, FL3, FSC and BSC series. The constructor does all the work: it builds the
 * scene, puts the two bounding dates in order, sets up a padded numeric x axis, and adds only the
 * points whose date falls inside that range. Dates become x values through toNumber. showDialog
 * can then open the window from any thread.
 */
package gui_controller;

import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class GraphCalibrationQCMeanFX  {

	private static final long serialVersionUID = 1L;
	VBox rootBox = new VBox();
	Stage dialog;
	LineChart lineChart;

	public GraphCalibrationQCMeanFX(List<Double[]> yAxis, List<Date> xAxis, Date startDate, Date endDate) {
		rootBox.setPrefSize(602, 416);
		dialog = new Stage();
		createScene();
		rootBox.setStyle("-fx-background-color: WHITE");
		dialog.getIcons().add(new Image("images/Icon.png"));
		dialog.setResizable(false);
		dialog.setX(250);
		dialog.setY(300);
		
		Date newStartDate = startDate, newEndDate = endDate;
		// Swaps reversed bounds, so passing (end, start) plots the same range as (start, end).
		if (startDate.compareTo(endDate) > 0) {
			newStartDate = endDate;
			newEndDate = startDate;
		}
		String fl1 = "FL1", fl2 = "FL2", fl3 ="FL3", fsc="FSC", bsc = "BSC";
		
		// This is checked only when the JVM runs with assertions enabled. Each Double[] must also
		// hold at least five values, because indices 0 to 4 are read below.
		assert(xAxis.size() == yAxis.size());

		// Defining the axes
		
		NumberAxis yMainAixs = new NumberAxis();
		yMainAixs.setLabel("Mean");
			// The axis runs from toNumber(start) - 5 to toNumber(end) + 5 with a tick unit of 5.
			// The ticks and labels are hidden, so the raw day numbers never appear.
			NumberAxis xMainAixs = new NumberAxis(toNumber(newStartDate) - 5.f,  toNumber(newEndDate) + 5.f, 5); 
			xMainAixs.setMinorTickVisible(false);
			xMainAixs.setTickLabelsVisible(false);
			xMainAixs.setTickMarkVisible(false); // all the ticks, minor and major

		// Creating the line chart
		lineChart = new LineChart(xMainAixs, yMainAixs);
		lineChart.setTitle("QC Calibration Mean");

		// Prepare XYChart.Series objects by setting data
		XYChart.Series FL1 = new XYChart.Series();
		FL1.setName(fl1);
		XYChart.Series FL2 = new XYChart.Series();
		FL2.setName(fl2);
		XYChart.Series FL3 = new XYChart.Series();
		FL3.setName(fl3);
		XYChart.Series FSC = new XYChart.Series();
		FSC.setName(fsc);
		XYChart.Series BSC = new XYChart.Series();
		BSC.setName(bsc);
		
		// Setting the data to Line chart
		lineChart.getData().addAll(FL1,FL2,FL3,FSC,BSC);

		// Set data in series
	    for(int i = 0; i<xAxis.size(); i++){

	    	Date date = xAxis.get(i);
	    	// Both ends of the range are inclusive; points outside it are skipped for all five
	    	// series together.
	    	if (date.compareTo(newStartDate)>=0 && date.compareTo(newEndDate)<=0) {

		    	FL1.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[0]));
		    	FL2.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[1]));
		    	FL3.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[2]));
		    	FSC.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[3]));
		    	BSC.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[4]));
	    	}
	    }
	    rootBox.getChildren().add(lineChart);
	   }
	
	/**
	 * The same day number as the CV graph's, so both graphs place a day alike.
	 */
	public static float toNumber(Date now) {
		return GraphCalibrationQCCVFX.toNumber(now);
	}
	
	public void showDialog() {
		// Posting to the FX thread lets callers outside the JavaFX application thread open the
		// window.
		Platform.runLater(() -> dialog.show()); 
		
	}
	
	/**
	 * Runs from the constructor before any styling, making rootBox the scene's root.
	 */
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
