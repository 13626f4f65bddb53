/*
 * Estimates how many minutes filling a plate will take. getInstance keeps one shared dialog and
 * rebuilds its contents from SingleCellSettings on each call. With single-cell mode on, update
 * computes the estimate at once from the selected FCS file: it uses the event count, the volume
 * and the share of events inside the intersection of the G1 gates. It shows the result in an
 * information dialog and sets the cancelled flag. Otherwise update builds a form of numeric fields
 * whose Apply button feeds the entered values into the same calculatePlateTimeInMinutes formula.
 */
package gui_controller;

import data.structure.SingleCellSettings;

import gui.HelperMethods;
import gui.ISettingsDialog;
import gui.NanoGUI;

import java.util.ArrayList;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextFormatter.Change;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import model.data.EventDataIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.NullFCSFacade;

public class PlateTimeCalculatorDlg_fx_controller implements ISettingsDialog
{
	VBox rootBox = new VBox();
	Stage dialog;
	private boolean mCancelled;
	/**
	 * Single shared instance; later getInstance calls reuse its Stage and only rebuild the
	 * contents.
	 */
	private static PlateTimeCalculatorDlg_fx_controller instance = null;
	
	public static synchronized PlateTimeCalculatorDlg_fx_controller getInstance(SingleCellSettings settings) 
	{
		if (instance == null) 
		{
			instance = new PlateTimeCalculatorDlg_fx_controller(settings);
		}
		else
		{
			// The first call gets its update from the constructor, and every later call refreshes
			// the existing instance with the new settings.
			instance.update(settings);
		}
		return instance;
	}
	
	public PlateTimeCalculatorDlg_fx_controller(SingleCellSettings settings)
	{
		/*
		 * Set up Dialog.
		 */
		rootBox.setPrefSize(375, 175);
		dialog =  new Stage();
		createScene();
		dialog.setAlwaysOnTop(true);
		dialog.setTitle("Plate Time Calculator");
		dialog.getIcons().add(new Image("images/Icon.png"));
		update(settings);
	}
	
	// Called each time to create the updated dialog.
	private void update(SingleCellSettings settings)
	{
		NanoGUI gui = NanoGUI.returnGUI();
		// Clearing first lets each call rebuild from scratch without duplicating rows, and
		// resetting mCancelled stops an earlier cancellation from carrying over.
		rootBox.getChildren().clear();
		mCancelled = false;
		
		
		if(settings.isSingleCellOn())
		{
			ArrayList<NanoGate> gates = gui.getSortingControlsController().getModel().getG1Gates();
			IFCSFacade tempFCS = gui.getSelectedFCS();
			// Errors
			if(gates.size() == 0)
			{
				HelperMethods.JFXInformationDialog("Select Gate Before Performing Automatic Single Cell Plate Time Calculation");
				mCancelled = true;
				return;
			}
			
			if(tempFCS == NullFCSFacade.NULL_INSTANCE)
			{
				HelperMethods.JFXInformationDialog("Select FCS File for Automatic Single Cell Plate Time Calculation");
				mCancelled = true;
				return;
			}
			
			// These zero checks protect the divisions below, by volume for cellsPerUL and by
			// numDataEvents for targetPopulation.
			if(tempFCS.getTotalNumberOfEventsFromFCS() == 0 || tempFCS.getVolume() == 0)
			{
				HelperMethods.JFXInformationDialog("FCS File requires points or greater than 0 volume before Performing Automatic Single Cell Plate Time Calculation");
				mCancelled = true;
				return;
			}
			
			// Get Percent Population
			int numDataEvents = tempFCS.getTotalNumberOfEventsFromFCS();
			// The result is truncated to an int, e.g. 10000 events in a volume of 3 gives 3333.
			int cellsPerUL = (int)(numDataEvents/tempFCS.getVolume());
			// The iterator is walked only to count the events that pass every gate.
			EventDataIteratorInterface parentsPointsIterator = gui.getGalleryUsed().getGateRefModel().calculateIntersectionGateLogic(tempFCS.getEventDataIterator(), gates);
			
			int parentsTotalPoints = 0;
			while(parentsPointsIterator.hasNext())
			{
				parentsPointsIterator.becomeNext();
				parentsTotalPoints++;
			}
			
			// The share lies between 0 and 1, e.g. 2500 of 10000 events gives 0.25.
			double targetPopulation = (double) parentsTotalPoints/numDataEvents;
			if(targetPopulation == 0)
			{
				HelperMethods.JFXInformationDialog("No Target Population Found");
				mCancelled = true;
				return;
			}
			
			// Find Plate Time
			int rows = settings.getEndRow() - settings.getStartRow() + 1;
			int cols = settings.getEndCol() - settings.getStartCol() + 1;
			
			// The plate analysis mode is passed as the analysis-wells flag.
			double minutesRequired = calculatePlateTimeInMinutes(cellsPerUL, targetPopulation, settings.getCellsPerWell(), rows*cols, settings.getDispensingDelay(), settings.getPlateAnalysisMode()); 
			// Truncates to two decimals rather than rounding, e.g. 12.3456 becomes 1234 and is
			// shown as 12.34.
			int roundedMinutes = (int) (minutesRequired * 100);
			HelperMethods.JFXInformationDialog("Plate Time In Minutes: " +((double)roundedMinutes/100.0));
			// Even a successful automatic calculation ends with mCancelled true and an empty form.
			mCancelled = true;
			return;
		}	
		
		// ROW 1
		HBox Hbox1 = new HBox();
		Hbox1.setSpacing(5);
		Hbox1.setAlignment(Pos.CENTER);
		TextField sampleConcentrationTextField = new TextField();
		sampleConcentrationTextField.setPrefWidth(180);
		// Accepts empty text, digits, or digits followed by a point and optional fraction such as
		// "12." while typing. Any edit whose result would not match is rejected whole, so a minus
		// sign or leading point cannot be entered.
		Pattern pattern = Pattern.compile("\\d*|\\d+\\.\\d*");
		TextFormatter formatter = new TextFormatter((UnaryOperator<Change>) change -> {
		    return pattern.matcher(change.getControlNewText()).matches() ? change : null;
		});
		sampleConcentrationTextField.setTextFormatter(formatter);
		
		Label label1 = new Label("Sample Concentration(event/uL)");
		label1.setPrefWidth(171);
		Hbox1.getChildren().addAll(sampleConcentrationTextField,label1);
		// ROW 2
		HBox Hbox2 = new HBox();
		Hbox2.setSpacing(5);
		Hbox2.setAlignment(Pos.CENTER);
		TextField targetPopulationTextField = new TextField();
		targetPopulationTextField.setPrefWidth(180);
		Pattern pattern2 = Pattern.compile("\\d*|\\d+\\.\\d*");
		TextFormatter formatter2 = new TextFormatter((UnaryOperator<Change>) change -> {
		    return pattern2.matcher(change.getControlNewText()).matches() ? change : null;
		});
		targetPopulationTextField.setTextFormatter(formatter2);
		Label label2 = new Label("Target Population %");
		label2.setPrefWidth(171);
		Hbox2.getChildren().addAll(targetPopulationTextField,label2);
		// ROW 3
		HBox Hbox3 = new HBox();
		Hbox3.setSpacing(5);
		Hbox3.setAlignment(Pos.CENTER);
		TextField cellsPerWellTextField = new TextField();
		cellsPerWellTextField.setPrefWidth(180);
		// Non-digits are stripped after the change, e.g. pasting "9a6" gives "96". The setText
		// call fires the listener again with text that now matches, so it stops.
		cellsPerWellTextField.textProperty().addListener((observable, oldValue, newValue) -> {
		    if (!newValue.matches("\\d*")) {
		        cellsPerWellTextField.setText(newValue.replaceAll("[^\\d]", ""));
		    }
		});
		Label label3 = new Label("Cell Per Well");
		label3.setPrefWidth(171);
		Hbox3.getChildren().addAll(cellsPerWellTextField,label3);
		// ROW 4
		HBox Hbox4 = new HBox();
		Hbox4.setSpacing(5);
		Hbox4.setAlignment(Pos.CENTER);
		TextField wellsPerPlateTextField = new TextField();
		wellsPerPlateTextField.setPrefWidth(180);
		wellsPerPlateTextField.textProperty().addListener((observable, oldValue, newValue) -> {
		    if (!newValue.matches("\\d*")) {
		        wellsPerPlateTextField.setText(newValue.replaceAll("[^\\d]", ""));
		    }
		});
		
		Label label4 = new Label("Wells Per Plate");
		label4.setPrefWidth(171);
		Hbox4.getChildren().addAll(wellsPerPlateTextField,label4);
		// ROW 5
		HBox Hbox5 = new HBox();
		Hbox5.setSpacing(5);
		Hbox5.setAlignment(Pos.CENTER);
		CheckBox analysisWellsEnabled = new CheckBox();
		analysisWellsEnabled.setPrefWidth(180);

		Label label5 = new Label("Deposit 100 cells into last wells");
		label5.setPrefWidth(171);
		Hbox5.getChildren().addAll(analysisWellsEnabled,label5);
		// ROW 6
		HBox Hbox6 = new HBox();
		Hbox6.setPadding(new Insets(0,10,0,0));
		Hbox6.setAlignment(Pos.CENTER_RIGHT);
		Button applyButton = new Button("Apply");
		applyButton.setPrefWidth(171);
		Hbox6.getChildren().addAll(applyButton);
		
		// Root Box Features
		rootBox.setPadding(new Insets(5,0,0,0));
		rootBox.setSpacing(5);
		rootBox.getChildren().addAll(Hbox1,Hbox2,Hbox3,Hbox4,Hbox5,Hbox6);
		
		// Set Default Values of Text Fields
		sampleConcentrationTextField.setText("1");
		targetPopulationTextField.setText("1");
		cellsPerWellTextField.setText("1");
		wellsPerPlateTextField.setText("96");
		
		/**
		 * Calculates and shows the plate time from the entered values.
		 */
		applyButton.setOnAction( e -> {
			
			double minutesRequired;
			try
			{
				// The percentage is divided by 100 to give the fraction used by the automatic
				// path. Empty fields, which the filters allow, and digit strings too long for an
				// int both raise NumberFormatException.
				minutesRequired = calculatePlateTimeInMinutes(Double.parseDouble(sampleConcentrationTextField.getText()), Double.parseDouble(targetPopulationTextField.getText())/100.0, Integer.parseInt(cellsPerWellTextField.getText()), Integer.parseInt(wellsPerPlateTextField.getText()), settings.getDispensingDelay(), analysisWellsEnabled.isSelected()); 
			}
			catch(NumberFormatException ex)
			{
				HelperMethods.JFXInformationDialog("Enter a valid number in every field");
				return;
			}
			int roundedMinutes = (int) (minutesRequired * 100);
			HelperMethods.JFXInformationDialog("Plate Time In Minutes: " +((double)roundedMinutes/100.0));
			// The dialog closes only after a valid calculation; on bad input it stays open for
			// correction.
			dialog.close();
		});
	}

	/**
	 * Returns true after an error or any automatic calculation, and false once the manual form has
	 * been built.
	 */
	public boolean wasCancelled()
	{
		return mCancelled;
	}
	
	/**
	 * Target cells per second are cellsPerUL times targetPopulation times 0.4 uL/s, and wells are
	 * filled two at a time. Example: 1000 cells/uL at 0.5 gives 200 cells/s; 1 cell per well gives
	 * 0.01 s per pair; 96 wells give (96+8)/2 = 52 pairs, so 0.52 s plus 52 delays. With a delay
	 * of 1 s the total is 52.52 s, or about 0.875 minutes.
	 */
	private double calculatePlateTimeInMinutes(double cellsPerUL, double targetPopulation, int cellsPerWell, int wellsPerPlate, double delayPerWell, boolean analysisWells)
	{
		double targetPopulationInCellsPerUL = cellsPerUL*targetPopulation ;
		double flowRate = 0.4; // uL per second.
		double cellsPerSec = targetPopulationInCellsPerUL*flowRate;
		
		// Two Wells are collected at the same time.
		double timePer2WellsInSeconds = cellsPerWell*2/cellsPerSec;
		// The pair count uses integer division, so an odd sum drops the half, e.g. 95 wells give
		// 103/2 = 51.
		double timePerPlate = timePer2WellsInSeconds*((8+wellsPerPlate)/2) + delayPerWell*((8+wellsPerPlate)/2) ;
		if(analysisWells)
		{
			/*
			 * Two Analysis Wells are collected for a total of 200 sorts.
			 */
			timePerPlate -= timePer2WellsInSeconds;
			timePerPlate += 200.0/cellsPerSec;
			
			
		}
		// Converts seconds to minutes.
		return timePerPlate/60.0;
	}

	@Override
	public Stage getDialog() {
		return dialog;
	}

	
	private void createScene()
	{
		Scene dialogScene = new Scene(rootBox);
		dialog.setScene(dialogScene);
		
	}
}
