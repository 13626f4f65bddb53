package compensation.alg;

import data.structure.GateReferenceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.collections.ObservableList;

import model.CompensationMatrixRowModel;
import model.CompensationParameterType;
import model.data.AbstractLaserComboTypeParameters;
import model.data.EventDataIteratorInterface;
import model.data.IFCSFacade;
import model.data.NanoGate;

/**
 * This class is responsible for calculating Auto Compensation Matrices, Spillover Matrices, and Offsets
 *
 */
public class AutoCompensation {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static AutoCompensation instance;

	private AutoCompensation() { }

	public static AutoCompensation getInstance() {

		if (instance == null) {
			instance = new AutoCompensation();
		}

		return instance;
	}

	/**
	 * Calculates an ReturnCompMatrixAndOffset using the provided CompensationMatrixRowModels
	 *
	 * @param gateReferenceModel
	 * @param models			 an array with 1 model for each population
	 * @param scatterGates		 list of scatter gates. These gates will be applied to each sample
	 * @param shouldCalculateOffsets a boolean to calculate the offsets or return offsets set to 0
	 * @return AutoCompensationResult containing either an ReturnCompMatrixAndOffset or a Fail result containing an error message
	 */
	public AutoCompensationResult run(GateReferenceModel gateReferenceModel, ObservableList<CompensationMatrixRowModel> models, ArrayList<NanoGate> scatterGates, boolean shouldCalculateOffsets, AbstractLaserComboTypeParameters laserCombo)
	{		
		// Samples come back sorted by parameter type. A model without a sample type is dropped,
		// and a later model with the same type replaces an earlier one.
		SortedMap<CompensationParameterType, ArrayList<int[]>> flattenedListMap = flattenAndOrderSamplesForCompensation(gateReferenceModel, scatterGates, models);

		// Validate each sample has events matching the gates
		for(Map.Entry<CompensationParameterType, ArrayList<int[]>> sample : flattenedListMap.entrySet()){
			// Stops at the first empty sample in key order, so the message names that type's gate.
			if(sample.getValue().size() == 0){
				return AutoCompensationResult.Fail("Adjust " + sample.getKey() + " Gate, No Points Included");
			}
		}
		
		// Offsets and the matrix use the laser combo's types, not the sample keys. The list is
		// copied, so changes to it do not reach the combo's array.
		ArrayList<CompensationParameterType> types = new ArrayList<>(Arrays.asList(laserCombo.getCompensationParameterTypes()));
		
		// Pass a list of samples, types for samples, and blank sample
		ReturnCompMatrix compMatrix = Compensation.getInstance().getKInverse(flattenedListMap, types, laserCombo.getBlank());

		Map<CompensationParameterType, Integer> offsets;

		// Without calculation, every laser-combo type still gets an entry, set to 0, so callers
		// see the same keys either way.
		if(shouldCalculateOffsets) {
            offsets = AutoCompensationUtilities.getInstance().calculateOffsets(flattenedListMap,types.toArray(new CompensationParameterType[types.size()]),compMatrix);
        }else{
            offsets = new HashMap<>();
            for(CompensationParameterType pt : laserCombo.getCompensationParameterTypes()){
                offsets.put(pt, 0);
            }
        }
		return AutoCompensationResult.Success(new ReturnCompMatrixAndOffset(compMatrix, offsets));
	}

	//
	//  Private Calculations and Conversions
	//

	/**
	 * Iterate through all of the passed in models and create a map which contains
	 * a key of the sample type, and a value of points within the passed in gates for that sample
	 *
	 * @return a map of sample type to the gated points of that sample
	 */
	private SortedMap<CompensationParameterType, ArrayList<int[]>> flattenAndOrderSamplesForCompensation(GateReferenceModel gateReferenceModel, ArrayList<NanoGate> scatterGates, ObservableList<CompensationMatrixRowModel> models) {
		// A TreeMap gives the iteration order used by the validation and offset loops.
		SortedMap<CompensationParameterType, ArrayList<int[]>> sampleDataMap = new TreeMap<>();

		for (CompensationMatrixRowModel model : models) {

			Optional<CompensationParameterType> sampleType = model.getSampleType();
			if (sampleType.isPresent()) {

				// Scatter gates go first, then the model's own gates; only points within the
				// intersection of all of them are kept.
				ArrayList<NanoGate> gates = new ArrayList<>();
				gates.addAll(scatterGates);
				gates.addAll(model.getNanoGates());
				
				sampleDataMap.put(sampleType.get(), flattenModifiedPointList(gateReferenceModel, model.getFCSFacade(), gates));
			}
		}

		return sampleDataMap;
	}
	
	/**
	 * Gets the modified points that lie within the passed in gates
	 * @param gates
	 */
	private ArrayList<int[]> flattenModifiedPointList(GateReferenceModel gateReferenceModel, IFCSFacade fcsFacade, ArrayList<NanoGate> gates) {
		ArrayList<int[]> arr = new ArrayList<>();
		EventDataIteratorInterface pointsIterator = fcsFacade.getEventDataIterator();		
		EventDataIteratorInterface gatedPointsIterator = gateReferenceModel.calculateIntersectionGateLogic(pointsIterator, gates);
		while (gatedPointsIterator.hasNext())
		{
			// becomeNext must run before each getModifiedPoint read.
			gatedPointsIterator.becomeNext();
			// One int[] per gated event.
			arr.add(gatedPointsIterator.getModifiedPoint().ps);
		}
		
		return arr;
	}
}
