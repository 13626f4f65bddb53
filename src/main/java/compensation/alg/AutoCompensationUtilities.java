package compensation.alg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import model.CompensationParameterType;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * This class is a bunch of utilities used by the auto compensation class
 */
public class AutoCompensationUtilities {

	private static AutoCompensationUtilities instance;

	public static AutoCompensationUtilities getInstance() {

		if (instance == null) {
			instance = new AutoCompensationUtilities();
		}
		
		return instance;
	}

	private AutoCompensationUtilities() {
        //private constructor for singleton pattern
    }

    /**
     * Each offset is the absolute value of the lowest 1st percentile of compensated values across
     * all samples, clamped so it starts at 0. E.g. sample percentiles of -12 and -30 for one type
     * give an offset of 30; if all percentiles are positive, the offset stays 0.
     */
    public Map<CompensationParameterType, Integer> calculateOffsets(SortedMap<CompensationParameterType, ArrayList<int[]>> mapOfControlFileData, CompensationParameterType[] compensationParameterTypes, ReturnCompMatrix compMatrix) {

        //First, set all of the offsets initially to 0
        Map<CompensationParameterType, Integer> offsetsToReturn = new HashMap<>();
        for(CompensationParameterType compensationParameterType : compensationParameterTypes){
            offsetsToReturn.put(compensationParameterType, 0);
        }

        // With no samples, every type keeps an offset of 0.
        if(mapOfControlFileData.size() <= 0)
        {
            return offsetsToReturn;
        }

        //Apply the compensation matrix to the control file data, and then find the lowest 1st percentile for each parameter over all populations
        for(ArrayList<int[]> controlFileData : mapOfControlFileData.values()) {

            // pass an empty map, so no spillover is applied
            ArrayList<int[]> compensatedData = Compensation.getInstance().applyCompensation(compMatrix.getmFLHCompMatrix(), controlFileData, compensationParameterTypes, new HashMap<>());

            // getFCSIndex selects this type's column in each compensated row.
            for (CompensationParameterType compensationParameterType : compensationParameterTypes) {

                double[] valuesForParameter = new double[compensatedData.size()];
                for (int j = 0; j < compensatedData.size(); j++) {
                    valuesForParameter[j] = compensatedData.get(j)[compensationParameterType.getFCSIndex()];
                }

                Percentile percentile = new Percentile();
                percentile.setData(valuesForParameter);
                // Evaluates the 1st percentile. Empty data gives NaN, which fails the comparison
                // below and leaves the offset unchanged.
                double firstPercentileValue = percentile.evaluate(1);

                // Only lowers the stored value, which starts at 0, so stored offsets are never
                // positive. The int cast truncates toward zero, so -12.7 becomes -12.
                if(firstPercentileValue <= offsetsToReturn.getOrDefault(compensationParameterType, 0))
                {
                    offsetsToReturn.put(compensationParameterType,(int)firstPercentileValue);
                }
            }
        }

        //Make all of the offsets positive
        Set<Map.Entry<CompensationParameterType, Integer>> negativeOffsets = offsetsToReturn.entrySet();

        // A put on an existing key is not a structural change, so it is allowed while iterating
        // the entry set.
        for(Map.Entry<CompensationParameterType, Integer> negativeOffset : negativeOffsets)
        {
            offsetsToReturn.put(negativeOffset.getKey(), Math.abs(negativeOffset.getValue()));
        }

        return offsetsToReturn;
    }

}
