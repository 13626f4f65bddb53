/*
 * Shows a modal JavaFX dialog where the user picks how many points to display and, in the internal
 * build, a dot size, then reads the choice back. The constructor builds the whole window and
 * preselects the current settings. showDialog blocks the caller until the window closes.
 * Afterwards wasAccepted tells whether Apply was pressed, and the two getters return the chosen
 * values. Only Apply writes the fields, so closing the window another way leaves wasAccepted false
 * and the getters at their defaults.
 */
package gui_controller;

import com.sun.javafx.application.PlatformImpl;

import enums.PointScale;

import gui.HelperMethods;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdjustableGraphsDlgFX {
    private static final Logger log = LogManager.getLogger(AdjustableGraphsDlgFX.class);
	
	VBox rootBox;
	Stage dialog;
	
	private int mPointsToDisplay;
	private PointScale mScale;
	
	/**
	 * Set only by a successful Apply; stays false if the window is closed any other way.
	 */
	private boolean mNewValuesSubmitted;
	

	/*
	 * this list needs to contain num strings that can be parsed by 
	 * {@link java.text.NumberFormat#getNumberInstance(java.util.Locale)} with
	 * Locale=US
	 */
	private String[] numString = { "100", "1,000", "10,000", "100,000", "1,000,000", "10,000,000" };

	/**
	 * Indexed by PointScale ordinal in both directions, so its order must match the enum's
	 * constants.
	 */
	private String[] pointSizeString = { "Default", "Small", "Medium", "Large" };

	
	public AdjustableGraphsDlgFX(int currentDisplayedAmount, PointScale pointScaleSettings, boolean isInternalVersion){
		rootBox = new VBox();
		rootBox.setPrefSize(229, 77);
        
        dialog = new Stage();
        createScene();
         
        dialog.setTitle("Display Event Count");
        dialog.setAlwaysOnTop(false);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.getIcons().add(new Image("images/Icon.png"));
        dialog.setResizable(false);
        rootBox.setSpacing(5);
        rootBox.setAlignment(Pos.CENTER);
		

			//------------Top Half of The Window----------------------//
			
			HBox topBox = new HBox();
			Label topLabel = new Label("Points To Display : ");
						
			ComboBox<String> numPoints = new ComboBox<>();
			numPoints.getItems().addAll(numString);
			
			topBox.getChildren().addAll(topLabel, numPoints);
			
			// Parses each label with US grouping, so "10,000" becomes 10000, and selects the entry
			// equal to the current amount; if none matches, nothing is preselected.
			for(int i = 0; i < numPoints.getItems().size(); i++) {
				try {
					if (NumberFormat.getNumberInstance(Locale.US).parse(numString[i]).intValue() == currentDisplayedAmount) {
						numPoints.getSelectionModel().select(i);
					}
				} catch (ParseException e) {
					log.error(e.getMessage(), e);
				}
			}
			
			//--------------------------------------------------------//
			

			//-----------------Bottom Half of The Window--------------//
			
			HBox bottomBox = new HBox();
			Label bottomLabel = new Label("Dot Size ");
			ComboBox<String> pointSizeBox = new ComboBox<>();
			pointSizeBox.getItems().addAll(pointSizeString);		
			pointSizeBox.getSelectionModel().select(pointScaleSettings.ordinal());
			
			Button ApplyBtn = new Button("Apply");
			
			// With nothing selected in the points box, parse receives null and throws, so the user
			// sees the message and the dialog stays open.
			ApplyBtn.setOnAction(event -> {

						int num;
						try {
							num = NumberFormat.getNumberInstance(Locale.US)
									.parse(numPoints.getSelectionModel().getSelectedItem()).intValue();
				
							mPointsToDisplay = num;
							// The selected index maps straight back to the enum constant, the
							// reverse of the ordinal preselection above.
							mScale = PointScale.values()[pointSizeBox.getSelectionModel().getSelectedIndex()];
								
							mNewValuesSubmitted = true;
							dialog.close();
							} catch (NumberFormatException | ParseException | NullPointerException ex) {
								HelperMethods.JFXInformationDialog("Invalid Number.");
							} 

			});
			// Outside the internal build the dot size box is hidden but keeps its preselected
			// index, so Apply returns the passed-in scale unchanged.
			if(isInternalVersion) {
				bottomBox.getChildren().addAll(bottomLabel, pointSizeBox, ApplyBtn);
			}
			else {
				bottomBox.getChildren().addAll(ApplyBtn);
			}
			
			//--------------------------------------------------------//
					
			topBox.setSpacing(5);
			topBox.setAlignment(Pos.CENTER);
			
			bottomBox.setSpacing(5);
			bottomBox.setAlignment(Pos.CENTER);
			
			rootBox.getChildren().addAll(topBox, bottomBox);
	}
	
	public int getPointsToDisplay() {
		return mPointsToDisplay;
	}

	public boolean wasAccepted() {
		return mNewValuesSubmitted;
	}

	public PointScale getPointScaleSettings() {
		return mScale;
	}
	
	public void showDialog() {
		// runAndWait runs the block on the JavaFX thread and waits; showAndWait returns only when
		// the dialog closes, so the results are ready once this returns.
		PlatformImpl.runAndWait(() -> {
			dialog.showAndWait();
		});
	}
	
	public void createScene() {
		// Needs both rootBox and dialog to exist, which is why the constructor calls it right
		// after creating the stage.
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
	}

}
