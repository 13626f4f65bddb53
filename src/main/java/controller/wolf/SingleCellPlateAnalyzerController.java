/*
 * Coordinates a single-cell plate view with well data loaded from a CSV file or an FCS facade.
 * Loading replaces the shared well list and the statistics calculator, then pushes slider ranges,
 * dropdown parameters and min/max values to the view before refreshing it. The view then asks for
 * plate grids: thresholdSearch marks wells whose values pass every slider, heatMapSearch colours
 * each well by one channel, and getIndexTuple finds the well at a grid position. Row letters
 * become row indices and the digits of a well position become zero-based columns, with grid
 * dimensions taken from the selected file's plate size.
 */
package controller.wolf;

import enums.FileLoadOutcome;

import gui.HelperMethods;
import gui.NanoGUIGetter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import model.data.IFCSFacade;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;
import model.data.SingleCellCSVData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.PlateAnalyzerSlider;
import view.SingleCellPlateAnalyzerViewFX;

public class SingleCellPlateAnalyzerController 
{
	private static final Logger log = LogManager.getLogger(SingleCellPlateAnalyzerController.class);
	/**
	 * Wells of the last load; grid searches, hit tests and threshold updates all iterate this
	 * list, and updateGrid rewrites each well's mContained flag in place.
	 */
	private List<SingleCellCSVWell> mWellValues;
    private SingleCellPlateAnalyzerViewFX mView;
    /**
     * Rebuilt from the wells on each load, so slider ranges and heat-map bounds follow the wells
     * currently held.
     */
    private PlateAnalyzerStatisticsCalculator statsCalculator;

    public SingleCellPlateAnalyzerController(SingleCellPlateAnalyzerViewFX view)
    {
        // Registers itself with the view and starts with an empty well list and calculator, so
        // resets and searches can run before any file is loaded.
        mView = Objects.requireNonNull(view);
        mView.setController(this);
        mWellValues = new ArrayList<>();
        statsCalculator = new PlateAnalyzerStatisticsCalculator(new ArrayList<>());
    }
    
    public boolean isShown() {
	    return mView.isShown();
    }
	
	public void loadCSV(SingleCellCSVReader singleCellCSVReader, File selectedFile) 
	{
		// A null file shows a dialog and leaves the current wells and calculator untouched.
		if (selectedFile == null) {
			HelperMethods.getInstance().JFXInformationDialogModal("Empty Plate or File Selected");
			return;
		}
		List<SingleCellCSVWell> tuples = new ArrayList<>();
		SingleCellCSVData singleCellCSVData;
		// try-with-resources closes the scanner on every path, including the early return below.
		try (Scanner scanner = new Scanner(selectedFile)) {
			singleCellCSVData = singleCellCSVReader.readAndCreateFCS(scanner);
			
			Optional<IFCSFacade> optionalFcs = FCSFromHeatmapCSVBuilder.getInstance().buildFCSFileFromHeatMapCSV(
					selectedFile.getName(), singleCellCSVData, new FCSFactory());

			FileLoadOutcome fcsOutcome = NanoGUIGetter.getInstance().getNanoGUI().addPlateAnalyzerFile(optionalFcs);

			// Only continue when the file was added successfully
			if (fcsOutcome != FileLoadOutcome.Success) {
				// Returning here leaves mWellValues and statsCalculator at their previous values.
				return;
			}

			// The CSV's own tuples drive the sliders first; when the facade is present,
			// loadFromTuples below replaces them with the facade's tuples and also fills the
			// parameter dropdown.
			tuples = singleCellCSVData.getSingleCellCSVTuples();
			statsCalculator = new PlateAnalyzerStatisticsCalculator(tuples);
			mView.updateSliderSettings(statsCalculator);
			mWellValues = tuples;

			mView.changeMinMax();
			mView.refreshView();
			
			if(optionalFcs.isPresent()) {
				loadFromTuples(optionalFcs.get());
			}
		} catch (FileNotFoundException ex) {
			if(selectedFile != null) {
				log.error("Failed To Parse File: " + selectedFile.toString() + "  " + ex.toString());
			}
			HelperMethods.getInstance().JFXInformationDialogModal("Failed To Single Cell CSV Portion Of File. ");
		} catch (CSVReaderException e) {
			HelperMethods.getInstance().JFXInformationDialogModal(e.getMessage());
		}
	}
	
	/**
	 * Replaces wells and calculator from the facade, then updates sliders, dropdown and min/max
	 * before redrawing, in that order.
	 */
	public void loadFromTuples(IFCSFacade fcsFacade) {
		List<SingleCellCSVWell> tuples = fcsFacade.getTuples();
		mWellValues = tuples;
		statsCalculator = new PlateAnalyzerStatisticsCalculator(tuples);
		mView.updateSliderSettings(statsCalculator);
		mView.changeDropdownItems(filterForDropDown(fcsFacade.getLaserCombo().getParameterTypes()));
		mView.changeMinMax();
		mView.refreshView();
	}

    /**
     * Only height parameters reach the dropdown, in their natural sort order; area parameters are
     * dropped.
     */
    private List<ParameterType> filterForDropDown(ParameterType[] parameterTypes) {
		return Stream.of(parameterTypes).filter(parameterType -> {
			if(parameterType.getParameterHeightAreaProperty() == ParameterHeightAreaProperty.HEIGHT)
				return true;
			
			return false;
		}).sorted().collect(Collectors.toList()); 
	}
    
    /**
     * Resets sliders to the ranges of the current calculator without reloading any wells.
     */
    public void resetThresholds() {
    	mView.updateSliderSettings(statsCalculator);
        mView.refreshView();
        mView.changeMinMax();
    }
    
    public boolean is96WellPlate() {
    	// Fewer than two wells counts as a 96-well plate. The wells are keyed by parameter, so the
    	// sort channel is looked up by the current file's determination parameter.
    	ParameterType sortChannel = NanoGUIGetter.getInstance().getNanoGUI().getCurrentFCS().getLaserCombo().getDeterminationParameter();
    	if(mWellValues.size() >= 2 && mWellValues.get(0).getParameterValues().get(sortChannel) == mWellValues.get(1).getParameterValues().get(sortChannel))
    		return false;
    	else
    		return true;
    }
    
    public boolean[][] thresholdSearch() {
    	 // Refreshes every well's mContained flag from the current sliders before the grid is
    	 // built.
    	 updateGrid();
         List<String> labelList = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P"));
         IFCSFacade selectedFCS = NanoGUIGetter.getInstance().getNanoGUI().getSelectedFCS();
         String plateSize = selectedFCS.getSingleCellPlateSize();
         
         if (plateSize == null || plateSize.equals("")) {
         	plateSize = "96";
         }
         // Any plate size other than "96" yields the 16 by 24 grid.
         boolean[][] containedWells = plateSize.equals("96") ? new boolean[8][12] : new boolean[16][24];
         
         for (SingleCellCSVWell tuple: mWellValues)
         {
             if (tuple.mContained)
             {
                 // The last listed letter found in the position wins, so "C7" gives row 2; a
                 // position with no listed letter stays in row 0.
                 int labelPosition = 0;
                 for(String label : labelList)
                     if(tuple.getWellPostion().contains(label))
                         labelPosition = labelList.indexOf(label);
                 String wellPosition = tuple.getWellPostion();
                 // All digits are joined and made zero-based, so "C07" and "C7" both map to column
                 // 6.
                 int column = Integer.parseInt(wellPosition.replaceAll("[^0-9]", "")) - 1;
                 containedWells[labelPosition][column] = true;
             }
         }
         
         return containedWells;
    }
    
    public Color[][] heatMapSearch(ParameterType heatMapChannel) {
    	 List<String> labelList = new ArrayList<>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P"));
         IFCSFacade selectedFCS = NanoGUIGetter.getInstance().getNanoGUI().getSelectedFCS();
         String plateSize = selectedFCS.getSingleCellPlateSize();
         
         if (plateSize == null || plateSize.equals("")) {
         	plateSize = "96";
         }
         Color[][] coloredWells = plateSize.equals("96") ? new Color[8][12] : new Color[16][24];
         
         // Bounds come from all loaded data for the channel, and every well is coloured whether or
         // not it passes the thresholds.
         int max = statsCalculator.getHighestValueForKey(heatMapChannel);
         int min = statsCalculator.getLowestValueForKey(heatMapChannel);
         
         for (SingleCellCSVWell tuple : mWellValues)
         {
             int labelPosition = 0;
             for(String label : labelList)
                 if(tuple.getWellPostion().contains(label))
                     labelPosition = labelList.indexOf(label);
             String wellPosition = tuple.getWellPostion();
             int column = Integer.parseInt(wellPosition.replaceAll("[^0-9]", "")) - 1;
             coloredWells[labelPosition][column] =  calculateHeatMapValue(min, max, tuple, heatMapChannel);
         }
         
         return coloredWells;
    }

 	// Maps the value on a logarithmic scale between min and max to a blue-to-red color
 	private Color calculateHeatMapValue(int min, int max, SingleCellCSVWell tuple, ParameterType heatMapChannel) {
 		
 		Map<ParameterType, Integer> parameterValues = tuple.getParameterValues();
 		// A well without a value for the channel falls back to Integer.MAX_VALUE, which lies above
 		// max.
 		Integer value = parameterValues.getOrDefault(heatMapChannel, Integer.MAX_VALUE);
 		int colorVal;
 		double percent;
 		int blueVal, greenVal, redVal;
 		greenVal = 0;
 		// Example: min 10, max 1000 and value 100 give percent (2 - 1) / (3 - 1) = 0.5, so
 		// colorVal 127, red 127 and blue 128.
 		percent = (Math.log10(value) - Math.log10(min)) / (Math.log10(max) - Math.log10(min));
 		colorVal = (int) (percent * 255);
 		redVal = colorVal;
 		blueVal = 255 - colorVal;
 		
 		return new Color(redVal, greenVal, blueVal);
	}

	private List<SingleCellCSVWell> updateGrid() 
    {
        for (SingleCellCSVWell tuple: mWellValues)
        {
            boolean inThreshold = true;
            List<PlateAnalyzerSlider> sliders = this.mView.getSliders();

            for(PlateAnalyzerSlider slider: sliders) {
                // A missing parameter counts as 0, so any slider set above 0 excludes that well.
                Integer parameterValue = tuple.getParameterValues().getOrDefault(slider.getSliderParameterType(), 0);

                // A well fails when any slider exceeds its value, while negative values never
                // fail; with a slider at 500, a value of 300 excludes the well but -1 does not.
                if((slider.getValue() > parameterValue) && (parameterValue >= 0)){
                    inThreshold = false;
                    break;
                }
            }

            tuple.mContained = inThreshold;
        }
        
        return mWellValues;
    }

    public SingleCellCSVWell getIndexTuple(int xPos, int yPos)
    {
        for (SingleCellCSVWell tuple: mWellValues)
        {
            // Split the well position into its row letter and column number
       	    String[] arr = tuple.getWellPostion().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
            // Example: "B12" splits into "B" and "12", giving xIndex 1 and yIndex 11.
            int xIndex = arr[0].toCharArray()[0] - 65;
            int yIndex = Integer.parseInt(arr[1]) - 1;
            if(xPos == xIndex && yPos == yIndex)
                return tuple;
        }

        // Null when no loaded well sits at the requested position.
        return null;
    }
        
    public int getHighestValueForKey(ParameterType key) {
    	int max = statsCalculator.getHighestValueForKey(key);
        // A zero maximum is replaced by a fixed large ceiling; any other maximum passes through
        // unchanged.
        return (max == 0) ? 10000000:max;
    }

    public int getLowestValueForKey(ParameterType key) {
    	// Unlike the highest value, the lowest is returned as the calculator reports it, including
    	// 0.
    	return statsCalculator.getLowestValueForKey(key);
    }
}
