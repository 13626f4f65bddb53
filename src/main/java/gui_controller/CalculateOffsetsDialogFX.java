/*
 * Shows a modal window while DC offsets are calculated, and acts as the progress view that the
 * calculation reports to through the ICalculateOffsetsProgressView callbacks. The constructor
 * builds a label, an animated loading image and a line chart with one series per channel name,
 * taking the five-name or fourteen-name set from the configuration; the chart is added to the
 * window only in internal versions. displayRawValues redraws those series, the finish, cancel and
 * failure callbacks record the outcome and close the window, and wasSuccessful reports that
 * outcome afterwards. Window work is pushed to the JavaFX thread with runLater or runAndWait.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.HardwareConnectionController;
import gui.HelperMethods;
import gui.ICalculateOffsetsProgressView;
import gui.NanoGUI;

import java.util.List;
import java.util.Optional;
import java.util.Queue;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import model.DCOffsetMeasurements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalculateOffsetsDialogFX implements ICalculateOffsetsProgressView
{
    private static final Logger log = LogManager.getLogger(CalculateOffsetsDialogFX.class);

    VBox rootBox = new VBox();
    LineChart<NumberAxis,NumberAxis> lineChart;

    List<XYChart.Series> seriesForChart;
    
    /**
     * Outcome read by wasSuccessful: finishedProcessing sets it true, every other ending callback
     * sets it false, and it stays false until one of them runs.
     */
    private boolean mSuccessful;

    public CalculateOffsetsDialogFX( HardwareConnectionController controller )
    {
        rootBox.setPrefSize(600,400);
        dialog = new Stage();
        // The scene wraps rootBox before its children are added; they still appear because the
        // scene holds that same node.
        createScene();
        
        dialog.setTitle( "Calculating Offsets" );
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setAlwaysOnTop(false);
        dialog.getIcons().add( new Image( "images/Icon.png" ));
        dialog.setResizable( false );
        rootBox.setStyle("-fx-background-color: WHITE");
        rootBox.setAlignment( Pos.CENTER );
        rootBox.setSpacing( 5 );
        rootBox.setPadding( new Insets( 5, 0, 0, 0 ));
        final ImageView loadingImage = new ImageView( new Image( "images/Nano_Loader.gif" ) );
        
        rootBox.getChildren().add( new Label( "Calculating Offsets") );
        rootBox.getChildren().add( loadingImage );
        
        //Chart Setup
        NumberAxis xAxis = new NumberAxis();
        xAxis.setLabel( "Value" );
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel( "DC Value" );
        lineChart = new LineChart( xAxis, yAxis );
        lineChart.setTitle( "DC Offsets" );
        lineChart.setStyle( "-fx-background-color: WHITE; -fx-font-weight: bold;" );
        String[] gen1 = { "BSC", "FL1", "FL2", "FL3", "FSC" };
        String[] gen2 = { "BSCL1", "BSCL2", "FL1L1", "FL1L2", "FL2L1", "FL2L2", "FL3L1", "FL3L2", "FSCL1", "FSCL2", "FL4L1", "FL4L2", "FL5L1", "FL5L2" };
        
        // Series are added in list order, and displayRawValues relies on entry j of each
        // measurement list matching series j.
        if ( NanoGUI.mWolfConfig.isGen2Config() )
        {
            for ( String name: gen2 )
            {
                XYChart.Series temp = new XYChart.Series();
                temp.setName( name ); 
                lineChart.getData().add( temp );
            }
        }
        else
        {
            for ( String name: gen1 )
            {
                XYChart.Series temp = new XYChart.Series();
                temp.setName( name ); 
                lineChart.getData().add( temp );
            }
        }
        
        // The series exist either way, so displayRawValues fills them even when the chart is not
        // on screen.
        if ( NanoGUI.returnGUI().getModel().isInternalVersion() )
        {
            rootBox.getChildren().add( lineChart );
        }
        
        
        // Closing the window by hand stops the calculation; the calculate button is enabled again
        // only if checkOffsetCalculation then returns false.
        dialog.setOnCloseRequest( ( WindowEvent event ) ->
        {
            controller.stopOffsetCalculation();
            if ( !controller.checkOffsetCalculation() )
                NanoGUI.returnGUI().mCalculateOffsetBtnFX.setDisable( false );
        });
    }
    
    @Override
    public void userCancelled()
    {
        mSuccessful = false;
        closeDialog();
    }
    
    @Override
    public void finishedProcessing()
    {
        mSuccessful = true;
        closeDialog();
    }
    
    @Override
    public void operationTimedOut() 
    {
        mSuccessful = false;
        
        // The message and the close are queued on the JavaFX thread, so this callback returns
        // without waiting for the user to dismiss the message.
        Platform.runLater(() -> {
            NanoGUI.returnGUI().mCalculateOffsetBtnFX.setDisable( false );
            HelperMethods.JFXInformationDialog( "Make sure door is closed, avoid excessive vibration by turning off vortexers and centrifuges." );
            dialog.close();});    
    }

    
    @Override
    public void displayRawValues( Queue<List<DCOffsetMeasurements>> values ) 
    {
        // Runs on the JavaFX thread and makes the caller wait until the chart has been redrawn, so
        // the queue is read while the caller is blocked.
        PlatformImpl.runAndWait(() -> {
            String[] gen1 = { "BSC", "FL1", "FL2", "FL3", "FSC" };
            String[] gen2 = { "BSCL1", "BSCL2", "FL1L1", "FL1L2", "FL2L1", "FL2L2", "FL3L1", "FL3L2", "FSCL1", "FSCL2", "FL4L1", "FL4L2", "FL5L1", "FL5L2" };
            
            //clear previous data
            for ( int i = 0; i < lineChart.getData().size(); i++ ) {

                ( ( XYChart.Series ) lineChart.getData().get( i ) ).getData().clear();

            }
            // Each queue entry is one sample with one measurement per channel. If the first list
            // holds 14 entries, 14 series are filled; otherwise 5 are. An empty queue takes the
            // else branch and leaves the chart cleared.
            if ( !values.isEmpty() && values.peek().size() == 14 ) {
                final int[] i = { 0 };
                for ( List<DCOffsetMeasurements> mes: values ) {

                    // Sample k is plotted at x = 5k, so the third entry in the queue lands at x =
                    // 10 with each channel's average as y.
                    for ( int j = 0; j < gen2.length; j++ ) {
                        ( ( XYChart.Series ) lineChart.getData().get( j ) ).getData().add( new XYChart.Data( i[0] * 5, mes.get( j ).getAverage() ) );
                    }
                    i[0]++;
                }
            }
            else
            {
                // Same spacing as above, using only the first five entries of each list.
                final int[] i = { 0 };
                for ( List<DCOffsetMeasurements> mes: values )
                {
                    for ( int j = 0; j < gen1.length; j++ )
                    {
                        ( ( XYChart.Series ) lineChart.getData().get( j ) ).getData().add( new XYChart.Data( i[0] * 5, mes.get( j ).getAverage() ) );
                    }
                    i[0]++;
                }
            }
        });
    }

    @Override
    public void osvFailureCalibration() {
        mSuccessful = false;
        Platform.runLater(() -> {NanoGUI.returnGUI().mCalculateOffsetBtnFX.setDisable(false);
            HelperMethods.JFXInformationDialog("Please, make sure cartridge fixture "
                    + "and OSV detectors are clean. Follow cleaning procedure if needed and wait for detectors to be completely dry.");
           dialog.close();});     
    }

    @Override
    public boolean laserPowerFailureBypass( int count, int testPoints ) {
        // A one-element array so the nested lambdas below can set the result that is returned.
        final boolean[] bypassResult = {false};
     
        mSuccessful = false;
        NanoGUI.returnGUI().mCalculateOffsetBtnFX.setDisable( false );
        
        
        Alert initialErrorAlert = HelperMethods.createAlertOnTop(
        	"Unable to calculate offsets. Select bypass to continue, although, optical signals may shift. \n" +
        	"Please contact Technical Support at support@instrument.example or (555) 010-0199 ext 3 if you have any questions.",
        		"Offset Error", Alert.AlertType.INFORMATION);
     
        ButtonType bypass = new ButtonType("Bypass", ButtonType.OK.getButtonData());
        ButtonType cancel = new ButtonType("Cancel", ButtonType.CANCEL.getButtonData());

        initialErrorAlert.getButtonTypes().setAll( bypass, cancel );
        
        Alert areYouSureAlert = HelperMethods.createAlertOnTop(
        	"Are you sure you want to bypass the laser power check? Dim signals may not be detected.",
        		"Bypass Laser Power Check", Alert.AlertType.CONFIRMATION);
        
        // showAndWait blocks until the alert is closed. The method returns true only if the user
        // picks Bypass and then OK on the confirmation; Cancel, closing either alert, or declining
        // the confirmation all leave it false.
        Optional<ButtonType> result = initialErrorAlert.showAndWait();
	
        result.ifPresent(response ->
        {
            if (response == bypass)
            {		
                Optional<ButtonType> areYouSureResult = areYouSureAlert.showAndWait();
                
                areYouSureResult.ifPresent(areYouSureResp ->
                { 
                    if (areYouSureResp == ButtonType.OK) {
                    	bypassResult[0] = true;
                    }
                });
            }
            if ( bypassResult[0] ) {
            	log.info("User chose to bypass laser power check.");
            } else {
            	log.info("User chose to cancel offset calculation.");
            }
    	});
        
        return bypassResult[0];
    }
    
    public boolean wasSuccessful(){
        return mSuccessful;
    }
    
    public void closeDialog(){
        // runLater lets any thread call this; the window actually closes later on the JavaFX
        // thread.
        Platform.runLater(() -> dialog.close());
    }
    

    Stage dialog;

    public void showDialog()
    {
        // The calling thread waits here until the dialog is closed, whether by a callback, the
        // timeout path or the user.
        PlatformImpl.runAndWait(() -> dialog.showAndWait() );
    }
    
    public void createScene()
    {
        Scene dialogScene = new Scene(rootBox );
        dialog.setScene(dialogScene);
    }
}
