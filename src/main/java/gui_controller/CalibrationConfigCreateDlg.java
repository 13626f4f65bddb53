/*
 * Modal dialog that collects calibration trigger settings and passes them to the NanoGUI. The
 * trigger channel is fixed at FSC. The threshold text is cleaned when Enter is pressed or the
 * field loses focus: non-digits are stripped, and anything empty, unparsable or outside 100,000 to
 * 10,000,000 becomes 1,000,000. Continue marks the GUI as calibrating, stores the threshold and
 * sends channel and threshold on, while Cancel and the window's close request mark it as not
 * calibrating. showDialog blocks until the window is hidden.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import gui.NanoGUI;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.text.NumberFormatter;

public class CalibrationConfigCreateDlg {
	
    private VBox rootBox = new VBox();
	private Stage dialog;
    private ComboBox<String> mTriggerChannelComboBox;
    private TextField mTriggerThresholdTextField;
    private Button mContinueButton;
    private Button mCancelButton;
    /**
     * Channel names offered in the combo box; the box starts on FSC and is disabled, so the user
     * cannot choose another.
     */
    public static final String[] TRIGGER_CHANNEL = { "BSC", "FL-1", "FL-2", "FL-3", "FSC", "FL-4", "FL-5" };
    /**
     * Set from the text field only when Continue is pressed, so it is 0 before that.
     */
    private int mTriggerThreshold;
    
    
    public CalibrationConfigCreateDlg( NanoGUI gui )
    {
    	rootBox.setAlignment( Pos.CENTER );
    	rootBox.setPrefSize( 300, 150 );
    	dialog = new Stage();
    	// The scene is created on the still-empty root; the rows added below still show because
    	// the scene holds rootBox itself.
    	createScene();
        
        final HBox mTriggerChannelBox = new HBox();
        				 mTriggerChannelBox.setAlignment( Pos.CENTER );
        				 mTriggerChannelBox.setSpacing( 5 );

        final HBox mTriggerThresholdBox = new HBox();
        				   mTriggerThresholdBox.setAlignment( Pos.CENTER );
        				   mTriggerThresholdBox.setSpacing( 5 );
                           
        final HBox mButtonBox = new HBox();
        				   mButtonBox.setAlignment( Pos.CENTER );
        				   mButtonBox.setSpacing( 5 );
                           
        final Label mTriggerChannelLabel = new Label( "Trigger CH" );
        mTriggerChannelComboBox = new ComboBox<>();
                                  mTriggerChannelComboBox.getItems().addAll( TRIGGER_CHANNEL );
                                  mTriggerChannelComboBox.setValue( "FSC" );
                                  mTriggerChannelComboBox.setDisable(true);
              
        final Label mTriggerThresholdLabel = new Label( "Threshold" );
        mTriggerThresholdTextField = new TextField();
                                     mTriggerThresholdTextField.setAlignment( Pos.CENTER_LEFT );
                                     mTriggerThresholdTextField.setPrefWidth( 75 );
        											  // Enter applies the same cleanup as losing focus, so
        											  // the field is normalised without leaving it.
        											  mTriggerThresholdTextField.setOnKeyPressed((KeyEvent evt) ->
                                                                             {
                                                                                 if ( evt.getCode().equals( KeyCode.ENTER ) ) 
                                                                                 {
                                                                                    NumberFormat format = DecimalFormat.getInstance();
                                                                                                 format.setGroupingUsed( true );
                                                                                                 format.setMaximumFractionDigits( 0 );
                                                                                    NumberFormatter formatter = new NumberFormatter( format );
                                                                                                    formatter.setCommitsOnValidEdit( true );
                                                                                                    formatter.setMinimum( 100000 );
                                                                                                    formatter.setMaximum( 10000000 );
                                                                                    Integer newValue;
                                                                                      
                                                                                    if ( mTriggerThresholdTextField.getText() == null ) { mTriggerThresholdTextField.setText( "1000000" ); }
                                                                                    // Text containing anything but digits is reduced to
                                                                                    // digits: first every character other than digits
                                                                                    // and dots is removed, then the dots. "1,500,000"
                                                                                    // becomes "1500000", while "12.5" becomes "125",
                                                                                    // which the range check then replaces.
                                                                                    if ( ! mTriggerThresholdTextField.getText().matches( "^[0-9]+$" ))
                                                                                    {
                                                                                        mTriggerThresholdTextField.setText( mTriggerThresholdTextField.getText().replaceAll( "[^\\d.]", "" ));
                                                                                        mTriggerThresholdTextField.setText( mTriggerThresholdTextField.getText().replaceAll( "\\.", "" ));
                                                                                    }
                                                                                    // Input made only of symbols is empty after
                                                                                    // stripping and gets the default here.
                                                                                    if ( mTriggerThresholdTextField.getText().equals( "" )) { mTriggerThresholdTextField.setText( "1000000" ); }
                                                                                    try 
                                                                                    {
                                                                                        // Parsed as a long so values beyond the int range,
                                                                                        // such as "99999999999", fail the range check before
                                                                                        // the cast instead of wrapping.
                                                                                        long parsedValue = ( ( Number ) format.parseObject( mTriggerThresholdTextField.getText() ) ).longValue();
                                                                                        // Values outside 100,000 to 10,000,000 fall back to
                                                                                        // the default: "50" becomes 1000000, while "2500000"
                                                                                        // is kept.
                                                                                        newValue = ( parsedValue < 100000 || parsedValue > 10000000 ) ? 1000000 : ( int ) parsedValue;
                                                                                        if ( newValue < 100000 || newValue > 10000000 || newValue == null ) {
                                                                                            newValue = 1000000;
                                                                                        }
                                                                                    } catch ( ParseException e) 
                                                                                    {
                                                                                        newValue = 1000000;
                                                                                    }
                                                                                    // Writes the cleaned number back so the field shows
                                                                                    // exactly what Continue will parse.
                                                                                    mTriggerThresholdTextField.setText( Integer.toString( newValue ));
                                                                                 }
                                                                            });
                                              				  // Losing focus runs the same rules as Enter, so
                                              				  // moving away from the field also normalises it.
                                              				  mTriggerThresholdTextField.focusedProperty().addListener( new ChangeListener<Boolean>()
                                                                  {
                                                                    @Override
                                                                    public void changed( ObservableValue<? extends Boolean> observable, 
                                                                                         Boolean oldPropertyValue, Boolean newPropertyValue )
                                                                    {
                                                                        // Only focus loss triggers the cleanup; gaining
                                                                        // focus does nothing.
                                                                        if ( ! newPropertyValue )
                                                                        {
                                                                            NumberFormat format = DecimalFormat.getInstance();
                                                                                         format.setGroupingUsed( true );
                                                                                         format.setMaximumFractionDigits( 0 );
                                                                            NumberFormatter formatter = new NumberFormatter( format );
                                                                                            formatter.setCommitsOnValidEdit( true );
                                                                                            formatter.setMinimum( 100000 );
                                                                                            formatter.setMaximum( 10000000 );
                                                                            Integer newValue;
                                                                            
                                                                            if ( mTriggerThresholdTextField.getText() == null ) { mTriggerThresholdTextField.setText( "1000000" ); }
                                                                            // Same stripping as the Enter handler: "abc" becomes
                                                                            // empty and then 1000000.
                                                                            if ( ! mTriggerThresholdTextField.getText().matches( "^[0-9]+$" ))
                                                                            {
                                                                            	mTriggerThresholdTextField.setText( mTriggerThresholdTextField.getText().replaceAll( "[^\\d.]", "" ));
                                                                            	mTriggerThresholdTextField.setText( mTriggerThresholdTextField.getText().replaceAll( "\\.", "" ));
                                                                            }
                                                                            if ( mTriggerThresholdTextField.getText().equals( "" )) { mTriggerThresholdTextField.setText( "1000000" ); }
                                                                            try {
                                                                                // The long parse and the range check guard against
                                                                                // overflow just as in the Enter handler.
                                                                                long parsedValue = ( ( Number ) format.parseObject( mTriggerThresholdTextField.getText() ) ).longValue();
                                                                                newValue = ( parsedValue < 100000 || parsedValue > 10000000 ) ? 1000000 : ( int ) parsedValue;
                                                                                if ( newValue < 100000 || newValue > 10000000 || newValue == null ) {
                                                                                    newValue = 1000000;
                                                                                }
                                                                            } catch ( ParseException e ) {
                                                                                newValue = 1000000;
                                                                            }
                                                                            
                                                                            // The field always ends up holding a digits-only
                                                                            // value within the range.
                                                                            mTriggerThresholdTextField.setText( Integer.toString( newValue ));
                                                                        }
                                                                    }
                                                                });
        
        mContinueButton = new Button( "Continue" );
        mContinueButton.setPrefWidth( 70 );
        mContinueButton.setTextAlignment( TextAlignment.CENTER );
        // Order matters: the calibrating flag is set, then the threshold is stored, and only then
        // are the parameters read back through the getters and sent to the GUI.
        mContinueButton.setOnAction((ActionEvent event) ->
                                    {
                                        gui.setIsCalibrating( true );
                                        // Integer.parseInt needs the field to hold digits that fit
                                        // an int, which the cleanup handlers produce.
                                        setTriggerThreshold( Integer.parseInt( mTriggerThresholdTextField.getText() ) );
                                        gui.setCalibrationConfigParameters( getTriggerChannel(), getTriggerThreshold() );
                                        // hide ends showAndWait in the same way that close does,
                                        // so showDialog returns here.
                                        dialog.hide();
                                    });
        
        mCancelButton = new Button( "Cancel" );
        mCancelButton.setPrefWidth( 70 );
        mCancelButton.setTextAlignment( TextAlignment.CENTER );
        mCancelButton.setOnAction((ActionEvent event) -> { 
            gui.setIsCalibrating( false );
            dialog.close(); 
        });
        
        mTriggerChannelBox.getChildren().addAll( mTriggerChannelLabel, mTriggerChannelComboBox );
        mTriggerThresholdBox.getChildren().addAll( mTriggerThresholdLabel, mTriggerThresholdTextField );
        mButtonBox.getChildren().addAll( mContinueButton, mCancelButton );
        
        rootBox.getChildren().addAll( mTriggerChannelBox, mTriggerThresholdBox, mButtonBox );
        
        dialog.setTitle( "Calibration Configuration" );
        dialog.getIcons().add( new Image( "images/Icon.png" ));
        dialog.setResizable( false );
        dialog.initModality( Modality.APPLICATION_MODAL );
        // Closing from the title bar clears the calibrating flag, the same as Cancel.
        dialog.setOnCloseRequest( (WindowEvent event) -> { PlatformImpl.runAndWait( () -> {
            gui.setIsCalibrating( false );
            dialog.close();
        });
    });
}

    public String getTriggerChannel(){
        return mTriggerChannelComboBox.getValue();
    }
    
    /**
     * Returns the value stored when Continue was pressed, not the live text of the field.
     */
    public int getTriggerThreshold(){
        return mTriggerThreshold;
    }
    
    public void setTriggerThreshold( int threshold ){
        mTriggerThreshold = threshold;
    }
    
    public void showDialog() {
        // Blocks until Continue, Cancel or the window's close hides the stage.
        dialog.showAndWait();
    }
    
    public void createScene()
    {
        Scene dialogScene = new Scene(rootBox );
        dialog.setScene(dialogScene);
    }
}
