/*
 * Opens a modal window charting CV per step for each channel of an optimization run, with the
 * trigger channel and threshold shown above the chart. xResult holds one row per iteration and one
 * value per channel. Each channel becomes a named series whose x values are the step positions.
 * showDialog queues the window on the JavaFX thread and returns at once.
 */
package gui_controller;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CVOptimizationResultGraphFX
{
	VBox rootBox = new VBox();
	Stage dialog;
	
	private static final long serialVersionUID = 1L;
	LineChart lineChart;
	ArrayList<XYChart.Series> mDataSet;

	public CVOptimizationResultGraphFX(ArrayList<ArrayList<Double>> xResult,int xIteration,int xStepSize, int xStartingPosition, int threshold, String triggerChannel )
	{
		rootBox.setPrefSize(1007, 772);
        
        dialog = new Stage();
        createScene();
         
        dialog.setTitle("CV Optimization Result Graph");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        
		mDataSet = new ArrayList<XYChart.Series>();
		final NumberAxis xAxis = new NumberAxis();
		xAxis.setLabel("Step");
		final NumberAxis yAxis = new NumberAxis();
		yAxis.setLabel("CV");
		

		lineChart = new LineChart(xAxis, yAxis);
		lineChart.setHorizontalGridLinesVisible(false);
		lineChart.setVerticalGridLinesVisible(false);
		lineChart.setHorizontalZeroLineVisible(false);
		lineChart.setVerticalZeroLineVisible(false);
		lineChart.setTitle("CV Optimization Result");
		lineChart.setStyle("-fx-background-color: WHITE; -fx-font-weight: bold;");
		
		double xRangeMin = xStartingPosition;

		// Position of the last step. For example, 5 iterations with step 10 starting at 100 give
		// 140, so the axis runs from 99.5 to 140.5 with a tick every 10; the half-unit padding
		// keeps the end points off the edges.
		double xRangeMax = (xIteration -1)  * xStepSize + xStartingPosition ;

		xAxis.setAutoRanging(false);
		xAxis.setLowerBound( xRangeMin -0.5 );
		xAxis.setUpperBound( xRangeMax + 0.5);
		xAxis.setTickUnit(xStepSize);
		
		// With null results the chart is shown with axes only.
		if ( xResult != null )
		{
			ArrayList<XYChart.Series> mXResultSeries = new  ArrayList<XYChart.Series>();
			
			// The channel count comes from the first row, and series i takes the i-th name from
			// pmts, which lists the channels in column order.
			for (int i = 0; i < xResult.get(0).size(); i++)
			{
				String[] pmts = {"FL1","FL2","FL3", "FSC-H", "BSC-H"};
				mXResultSeries.add(new XYChart.Series());
				mXResultSeries.get(i).setName(pmts[i]);
				for (int j = 0; j < xResult.size(); j++)
					mXResultSeries.get(i).getData().add(new XYChart.Data(j * xStepSize + xStartingPosition, xResult.get(j).get(i)));

				mDataSet.add(mXResultSeries.get(i));
			}
		}
		
		 for (XYChart.Series data : mDataSet ) {
	    	 lineChart.getData().add(data);
	     }

		 final HBox topBox = new HBox();
		 Label channelLabel = new Label("Trigger Channel : " + triggerChannel + "   ");
		 Label thresholdLabel = new Label("//     Threshold : " + threshold);
		 topBox.setAlignment(Pos.CENTER);
		 topBox.setSpacing(10);
		 channelLabel.setStyle("-fx-font-weight: bold");
		 thresholdLabel.setStyle("-fx-font-weight: bold");
		 topBox.getChildren().addAll(channelLabel, thresholdLabel);
		 
		 rootBox.getChildren().addAll(topBox, lineChart);
		 
		 // Makes the chart follow the window's height.
		 lineChart.prefHeightProperty().bind(rootBox.heightProperty().multiply(1));
	}
	

	
	public void showDialog() {
		// runLater queues show and returns without waiting for the window to close.
		Platform.runLater(() -> {
			dialog.show();
		});
	}
		
	public void createScene() {
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}
}
