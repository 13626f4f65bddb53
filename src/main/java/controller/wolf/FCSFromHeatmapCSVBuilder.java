package controller.wolf;

import data.structure.RunDataHousing;

import enums.SingleCellMode;

import graphing.FCSSetting;
import graphing.ModifiedPoint;
import graphing.ModifiedPointGen1;
import graphing.ModifiedPointGen2;

import gui.FCSPadder;
import gui.NanoGUIGetter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import model.UnknownLaserComboTypeParameters;
import model.WolfGeneration;
import model.data.AbstractLaserComboTypeParameters;
import model.data.FCSFacade;
import model.data.IFCSFacade;
import model.data.NanoFCS;
import model.data.ParameterType;
import model.data.SingleCellCSVData;

import utilities.Constants;

/**
 * FCSFromHeatmapCSVBuilder is responsible for using all the Singleton objects needed
 * to generate an FCS as this FCS is being generated from CSV data, rather than from collecting data from the Wolf.
 */
public class FCSFromHeatmapCSVBuilder {


    private static FCSFromHeatmapCSVBuilder instance = null;

    private FCSFromHeatmapCSVBuilder(){ }

    public static FCSFromHeatmapCSVBuilder getInstance() {
        if(instance == null) {
            instance = new FCSFromHeatmapCSVBuilder();
        }
        return instance;
    }

    public Optional<IFCSFacade> buildFCSFileFromHeatMapCSV(String csvFileName, SingleCellCSVData singleCellCSVData, FCSFactory fcsFactory) throws FileNotFoundException {

        AbstractLaserComboTypeParameters laserComboTypeParameters = singleCellCSVData.getLaserCombo();

        // With an unknown combo, nothing else is read and an empty Optional is returned.
        if (laserComboTypeParameters.equals(UnknownLaserComboTypeParameters.getInstance()))
            return Optional.empty();

        // Only the last extension is removed. For example, "run.v2.csv" becomes "run.v2".
        String fcsFileName = csvFileName.replaceAll("\\.[^.]*$","");
        // The parameter count comes from the combo's axis names, not from the CSV columns.
        int numberOfParameters = laserComboTypeParameters.getOriginalAxisNames().length;

        // TODO: Remove coupling and use dependency injection for this
        RunDataHousing runDataHousing = NanoGUIGetter.getInstance().getNanoGUI().getHardwareConnectionController().getRunDataHousing();

        NanoFCS nanoFCS = fcsFactory.buildFCS(fcsFileName, numberOfParameters, new FCSSetting(), runDataHousing
                , laserComboTypeParameters.getLaser1(),laserComboTypeParameters.getLaser2());

        // We have lots of default values that aren't from the original file
        nanoFCS.setTriggerStatus(singleCellCSVData.getTriggerChannel(), 50000,"");
        nanoFCS.setSingleCellMode(SingleCellMode.NORMAL.toString());
        nanoFCS.setFocusingWellsStatus("Off");
        // Any plate size other than NINETY_SIX is written as "384".
        if(singleCellCSVData.getPlateSize() == SingleCellCSVData.PlateSize.NINETY_SIX)
            nanoFCS.setSingleCellPlateSize("96");
        else
            nanoFCS.setSingleCellPlateSize("384");
        nanoFCS.setSelection(singleCellCSVData.getSingleCellSelection());

        // Having all the point data instead of just binned data properly initializes a lot of data like the
        // dynamic plate
        nanoFCS.initializeMaxesToDefault();
        List<ModifiedPoint> translateEventData = translateEventData(singleCellCSVData.getSingleCellCSVTuples(), numberOfParameters, laserComboTypeParameters);
        nanoFCS.appendPlateAnalysisPoints(translateEventData);

        // Some analysis needs the actual parameter values
        nanoFCS.setTuples(singleCellCSVData.getSingleCellCSVTuples());

        // The system looks for this to determine whether or not the FCS was generated from the CSV
        // TODO: Should probably do this differently
        nanoFCS.setGeneratedFromSingleCellCSV(true);

        // get the A and C triggers so if the user opens an FCS, it will get the percentages with the triggers
        ParameterType determination = Arrays.stream(laserComboTypeParameters.getParameterTypes()).filter( p -> p.getOriginalName().equals("Determination")).findAny().get();

        int aTriggers = 0;
        int cTriggers = 0;

        for(SingleCellCSVWell tup : singleCellCSVData.getSingleCellCSVTuples()) {
            // Map.get unboxes here, so a well without a Determination value throws
            // NullPointerException. Values other than 1 and 6 are not counted.
            if(tup.getParameterValues().get(determination) == Constants.DETERMINATION_A_TRIGGER_FLAG) {
                aTriggers++;
            } else if (tup.getParameterValues().get(determination) == Constants.DETERMINATION_C_TRIGGER_FLAG) {
                cTriggers++;
            }
        }
        nanoFCS.getCollectionStats().setATriggerPreviousCount(aTriggers);
        nanoFCS.getCollectionStats().setCTriggerPreviousCount(cTriggers);

        return Optional.of(FCSFacade.FCSFacadeFactory.getInstance().buildFCSFacade(nanoFCS));
    }

    private List<ModifiedPoint> translateEventData(List<SingleCellCSVWell> parameterTuples, int numParams,
                                                   AbstractLaserComboTypeParameters laserComboTypeParameters) {
        List<ModifiedPoint> translatedPoints = new ArrayList<>();

        // have to get the same parameter order as is expected by the generation / pogo combo

        ParameterType[] parameterTypes = laserComboTypeParameters.getParameterTypes();
        // parameter type sort is based on how FCS files expect their parameter ordering
        Arrays.sort(parameterTypes);

        for(SingleCellCSVWell tuple : parameterTuples) {
            int[] intArray = new int[parameterTypes.length];
            Map<ParameterType, Integer> parameterValues = tuple.getParameterValues();
            for(int i = 0; i < parameterTypes.length; ++i) {
                ParameterType parameterType = parameterTypes[i];
                // A parameter missing from a well becomes 0, so every array has the full length.
                intArray[i] = parameterValues.getOrDefault(parameterType, 0);
            }
            // Only Gen1 points are used as is; every other generation is padded by FCSPadder.
            if(laserComboTypeParameters.getGeneration() == WolfGeneration.Gen1) {
                translatedPoints.add(new ModifiedPointGen1(intArray));
            } else {
                ModifiedPoint paddedPoint = FCSPadder.getInstance().padPoint(new ModifiedPointGen2(intArray), laserComboTypeParameters);
                translatedPoints.add(paddedPoint);
            }
        }

        return translatedPoints;
    }
}
