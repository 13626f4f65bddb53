/*
 * Plots QC calibration CV values for five channels (FL1, FL2, FL3, FSC, BSC) over a date range as
 * a line chart in a non-modal window. Each date becomes a number through toNumber and is used as
 * the X value on a NumberAxis. Samples outside the range are left out. The chart is built fully in
 * the constructor, and showDialog only shows the window.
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

public class GraphCalibrationQCCVFX {

    private static final long serialVersionUID = 1L;
    VBox rootBox = new VBox();
    Stage dialog;
    LineChart lineChart;

    public GraphCalibrationQCCVFX(final List<Double[]> yAxis, final List<Date> xAxis,
                                  final Date startDate, final Date endDate) {

        rootBox.setPrefSize(602, 416);
        dialog = new Stage();
        createScene();
        rootBox.setStyle("-fx-background-color: WHITE");
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        dialog.setX(1000);
        dialog.setY(300);
        // Dates are plotted as numbers built from year, month and day.

        Date newStartDate = startDate;
        Date newEndDate = endDate;
        // Swapping the dates means the caller can pass them in either order. The axis bounds and
        // the range filter both use the swapped pair.
        if (startDate.compareTo(endDate)>0){
            newStartDate = endDate;
            newEndDate = startDate;
        }
        String fl1="FL1";
        String fl2="FL2";
        String fl3="FL3";
        String fsc="FSC";
        String bsc="BSC";

        // The assert is checked only when assertions are enabled. Index i links xAxis.get(i) to
        // yAxis.get(i).
        assert xAxis.size()==yAxis.size();


        NumberAxis yMainAixs = new NumberAxis();
        yMainAixs.setLabel("CV");
        // The axis is padded by 5 on each side with a tick step of 5. For March 5 to March 20, 2025, the
        // values 1250205 to 1250220 give an axis from 1250200 to 1250225.
        NumberAxis xMainAixs = new NumberAxis(toNumber(newStartDate)-5, toNumber(newEndDate)+5,5);
        xMainAixs.setMinorTickVisible(false);
        // Tick labels, marks and minor ticks are hidden, so the encoded date numbers never appear
        // on the axis.
        xMainAixs.setTickLabelsVisible(false);
        xMainAixs.setTickMarkVisible(false);

        lineChart = new LineChart(xMainAixs, yMainAixs);
        lineChart.setTitle("QC Calibration CV");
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
        lineChart.getData().addAll(FL1,FL2,FL3,FSC,BSC);
        // The range test compares whole Date values, time of day included, and both ends are
        // inclusive. Each Double[] needs at least five entries, in the order FL1, FL2, FL3, FSC,
        // BSC.
        for (int i=0;i<xAxis.size();i++){
            Date date=xAxis.get(i);
            if (date.compareTo(newStartDate)>=0&&date.compareTo(newEndDate)<=0) {
                FL1.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[0]));
                FL2.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[1]));
                FL3.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[2]));
                FSC.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[3]));
                BSC.getData().add(new XYChart.Data(toNumber(xAxis.get(i)), yAxis.get(i)[4]));
            }
        }

        rootBox.getChildren().add(lineChart);

    }

    public static float toNumber(final Date now){

        // Month and day padded to two digits so that year, month and day stay apart.
        String dateText = String.format("%d%02d%02d", now.getYear(), now.getMonth(), now.getDate());
        // getYear counts from 1900 and getMonth from 0. For example, 31 December 2024 gives year
        // 124, month 11 and day 31, which makes "1241131" and the value 1241131.0.
        return Float.parseFloat(dateText);
    }

    /**
     * Show the dialog.
     */
    public void showDialog() {

        // runLater returns at once, so the caller does not wait for the window to appear or close.
        Platform.runLater(() -> {
            dialog.show();
        });

    }

    public void createScene() {

        Scene dialogScene = new Scene(rootBox);
        dialog.setScene(dialogScene);
    }
}
