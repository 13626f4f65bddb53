package compensation.alg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import model.CompensationParameterType;
import model.CompensationParameterType_Gen1;

import org.apache.commons.math3.fraction.BigFraction;
import org.apache.commons.math3.linear.Array2DRowFieldMatrix;
import org.apache.commons.math3.linear.FieldMatrix;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Singleton that builds compensation matrices from control-sample medians and applies them to
 * event data.
 */
public class Compensation {

	private static Compensation instance = null;

	public static Compensation getInstance() {

		if (instance == null) {
			synchronized (Compensation.class) {
				if (instance == null) {
					instance = new Compensation();
				}
			}
		}
		return instance;
	}

	private Compensation() {}

	/**
	 * 
	 * Get Matrix K Inverse.
	 * 
	 * @param samplesToCompensate
	 * @param allSampleTypesWithoutBlank
	 * @param blankParameterType
	 * @return
	 */
	public ReturnCompMatrix getKInverse(Map<CompensationParameterType, ArrayList<int[]>> samplesToCompensate,
			ArrayList<CompensationParameterType> allSampleTypesWithoutBlank, CompensationParameterType blankParameterType) {

		// Position i in this array, in the rows and in the columns of every matrix below refers to
		// allSampleTypesWithoutBlank.get(i).
		int[] targetColorChannelIndices = allSampleTypesWithoutBlank.parallelStream().mapToInt(sampleType -> sampleType.getFCSIndex()).toArray();

		// These are positions in allSampleTypesWithoutBlank, not FCS indices. FindMedian relies on
		// channel position i belonging to sample type i.
		ArrayList<Integer> unusedParameters = getUncompensatedParameters(allSampleTypesWithoutBlank, samplesToCompensate, blankParameterType);

		// Row j holds the medians of control j over every target channel. A control with no data
		// gives an all-zero row.
		int[][] CentroidArr = calculateFLMedians(samplesToCompensate, allSampleTypesWithoutBlank, targetColorChannelIndices, unusedParameters);

		// Find the median values of the blank sample.
		int[] blankValues = FindMedian(samplesToCompensate.get(blankParameterType), targetColorChannelIndices,
				unusedParameters);

		// Only the off-diagonal entries are read from this result.
		BruceCompensationAlgorithm1993 bruceAlgResults = new BruceCompensationAlgorithm1993(blankValues, CentroidArr);

		double[][] spilloverMatValues = new double[targetColorChannelIndices.length][targetColorChannelIndices.length];
		for (int i = 0; i < targetColorChannelIndices.length; i++) {
			for (int j = 0; j < targetColorChannelIndices.length; j++) {
				if (i == j)
					spilloverMatValues[i][j] = 1.0;
				else
					spilloverMatValues[i][j] = bruceAlgResults.getChannelValueRelativeKValue(i, j);
			}
		}

		BigFraction[][] rationalSpilloverMatrix = new BigFraction[targetColorChannelIndices.length][targetColorChannelIndices.length];

		for (int i = 0; i < targetColorChannelIndices.length; i++) {
			// region `rowSubtractionSpilloverSum` is a sum of all row spillover values
			// except the diagonal one
			double rowSubtractionSpilloverSum = 0;

			for (int j = 0; j < targetColorChannelIndices.length; j++) {
				if (i != j) {
					// new BigFraction(double) converts the exact binary value of the double, with
					// no rounding.
					rationalSpilloverMatrix[i][j] = new BigFraction(spilloverMatValues[i][j]);
					rowSubtractionSpilloverSum += spilloverMatValues[i][j];
				}
			}

			// The diagonal is 1 minus the row's off-diagonal sum, so each row sums to about 1. For
			// example, off-diagonals 0.1 and 0.05 give 0.85. This replaces the 1.0 set above.
			rationalSpilloverMatrix[i][i] = new BigFraction(1.0 - rowSubtractionSpilloverSum);
			// endregion
		}

		FieldMatrix<BigFraction> SpillOverKMatrixHeight = new Array2DRowFieldMatrix<>(rationalSpilloverMatrix);
		RealMatrix matrix = MatrixUtils.bigFractionMatrixToRealMatrix(SpillOverKMatrixHeight);

		// The SVD solver returns a pseudo-inverse, so a singular spillover matrix yields a result
		// rather than an exception. The returned matrix is the compensation matrix.
		return new ReturnCompMatrix(new SingularValueDecomposition(matrix).getSolver().getInverse());
	}

	/**
	 * 
	 * Get all the flourescence channel medians for samples to be compensated for
	 * the chosen parameters. Return a 2D Array with FL medians with 0s for not
	 * chosen parameters
	 * 
	 * @param samplesToCompensate           a Map with {@link CompensationParameterType}s keys and correspoding event data as their values
	 * @param allSampleTypes
	 * @param targetColorChannelIndices
	 * @param unusedParameters
	 * @return
	 */
	private int[][] calculateFLMedians(Map<CompensationParameterType, ArrayList<int[]>> samplesToCompensate,
			ArrayList<CompensationParameterType> allSampleTypes, int[] targetColorChannelIndices,
			ArrayList<Integer> unusedParameters) {
		// Square: one row per sample type and one column per channel. This relies on both lists
		// having the same length.
		int[][] CentroidArr = new int[allSampleTypes.size()][allSampleTypes.size()];
		for (int j = 0; j < allSampleTypes.size(); j++) {
			CompensationParameterType sampleType = allSampleTypes.get(j);
			if (samplesToCompensate.containsKey(sampleType)) {
				ArrayList<int[]> data = samplesToCompensate.get(sampleType);
				CentroidArr[j] = FindMedian(data, targetColorChannelIndices, unusedParameters);
			} else {
				Arrays.fill(CentroidArr[j], 0);
			}
		}
		return CentroidArr;
	}

	/**
	 * @param allSampleTypes
	 * @param samplesToCompensate
	 * @param blankParameterType
	 * @return an ArrayList with indices into allSampleTypes that are parameterTypes
	 *         which are not in samplesToCompensate (with the exclusion of the Blank sample name parameter) 
	 */
	private ArrayList<Integer> getUncompensatedParameters(ArrayList<CompensationParameterType> allSampleTypes,
			Map<CompensationParameterType, ArrayList<int[]>> samplesToCompensate, CompensationParameterType blankParameterType) {
		ArrayList<CompensationParameterType> keys = new ArrayList<>(samplesToCompensate.keySet());
		// The blank never counts as a compensated control, so if it appears in allSampleTypes its
		// position is reported as unused.
		keys.remove(blankParameterType);
		ArrayList<Integer> unusedParameters = new ArrayList<>();
		for (CompensationParameterType sampleType : allSampleTypes)
			if (!keys.contains(sampleType)) {
				// indexOf gives the first position, so a duplicated type reports the same index
				// twice.
				unusedParameters.add(allSampleTypes.indexOf(sampleType));
			}
		return unusedParameters;
	}

	/**
	 * 
	 * Find the median values for the given sample.
	 *
	 * @param BeadsAllFL
	 * @param targetColorChannels
	 * @param unusedChannels
	 * @return array with 0 at the indices contained in unusedChannels
	 * and the channel median at other indices.
	 */
	private int[] FindMedian(ArrayList<int[]> BeadsAllFL, int[] targetColorChannels, ArrayList<Integer> unusedChannels) {
		// The result is indexed by channel position, matching the positions in unusedChannels.
		int[] MedianArr = new int[targetColorChannels.length];
		int[][] sortedChannelValues = new int[targetColorChannels.length][];

		// Every channel is sorted, including unused ones, so every event must have an entry at
		// every target index.
		for (int i = 0; i < targetColorChannels.length; i++)
			sortedChannelValues[i] = ArrListIntArrToSortedIntArr(BeadsAllFL, targetColorChannels[i]);

		for (int channelIdx = 0; channelIdx < targetColorChannels.length; channelIdx++) {
			if (unusedChannels.contains(channelIdx)) {
				// These channels are not present, so their median is 0
				MedianArr[channelIdx] = 0;
			}

			else if (BeadsAllFL.size() % 2 == 0) {
				// Even count: the two middle values are averaged and rounded. For example, sorted
				// [1,3,5,8] gives (3+5)/2 = 4. An empty list has size 0, takes this branch and
				// reaches index -1, which throws.
				MedianArr[channelIdx] = (int) Math
						.round((sortedChannelValues[channelIdx][(int) (BeadsAllFL.size() / 2.0) - 1]
								+ sortedChannelValues[channelIdx][(int) (BeadsAllFL.size() / 2.0)]) / 2.0);
			} 
			else {
				// Odd count: the middle element. For example, 5 events gives index (6/2)-1 = 2.
				MedianArr[channelIdx] = sortedChannelValues[channelIdx][(int) ((BeadsAllFL.size() + 1.0) / 2.0) - 1];
			}
		}
		return MedianArr;
	}

	/**
	 * Convert arraylist of all FL values of the beads into an array of the selected
	 * fluorescence channel only.
	 * 
	 * @param ColorBeadsAllFL which is an arrayList of arrays
	 * @param SelectedCh the index into each array that represents the chosen color channel
	 * @return
	 */
	private int[] ArrListIntArrToSortedIntArr(ArrayList<int[]> ColorBeadsAllFL, int SelectedCh) {

		// convert all FLH values into an array
		int[] SortedArr = new int[ColorBeadsAllFL.size()];
		for (int i = 0; i < SortedArr.length; i++) {
			SortedArr[i] = ColorBeadsAllFL.get(i)[SelectedCh];
		}
		// Sorts the new array only; the source events keep their order.
		Arrays.sort(SortedArr);

		return SortedArr;
	}

	/**
	 * 
	 * Applies the compensation matrix, using the Gen1 multiplication when the number
	 * of parameter types matches Gen1 and the generalized one otherwise.
	 * 
	 * @return
	 */
	public ArrayList<int[]> applyCompensation(double[][] compMatrix, List<int[]> observedValues,
			CompensationParameterType[] channelMatrixParameterTypes, Map<CompensationParameterType, Integer> offsets) {
		
		ArrayList<int[]> compensatedData;

		// The path is chosen only by the number of parameter types. The Gen1 path ignores offsets.
		if (channelMatrixParameterTypes.length == CompensationParameterType_Gen1.values().length)
			compensatedData = matrixMultiplicationGen1(compMatrix, observedValues);
		else {
			// false: offsets are added back after multiplying.
			compensatedData = matrixMultiplicationGen2(compMatrix, observedValues, channelMatrixParameterTypes, offsets, false);
		}
		return compensatedData;
	}

	/**
	 * Same dispatch as applyCompensation. The Gen2 path subtracts offsets before multiplying and
	 * does not add them back.
	 */
	public ArrayList<int[]> applyDecompensation(double[][] spillOverMatrix, List<int[]> actualValues,
			CompensationParameterType[] channelMatrixParameterTypes, Map<CompensationParameterType, Integer> offsets) {

		ArrayList<int[]> compensatedData;

		if (channelMatrixParameterTypes.length == CompensationParameterType_Gen1.values().length)
			compensatedData = matrixMultiplicationGen1(spillOverMatrix, actualValues);
		else
			compensatedData = matrixMultiplicationGen2(spillOverMatrix, actualValues, channelMatrixParameterTypes, offsets, true);
		
		return compensatedData;
	}

	/**
	 * Matrix multiplication for Gen 1 for decompensation and compensation.
	 * 
	 * @param compMatrix
	 * @param oldValues
	 * @return a copy of oldValues with the first three parameters
	 * replaced with the value generated by `[oldValue[0], oldValue[1], oldValue[2]] * compMatrix`
	 */
	private ArrayList<int[]> matrixMultiplicationGen1(double[][] compMatrix, List<int[]> oldValues) {

		ArrayList<int[]> newValues = new ArrayList<>();
		for (int[] value : oldValues) {
			int temp[] = new int[3];
			for (int i = 0; i < 3; i++) {
				// Row vector times matrix: new[i] = sum over k of value[k]*M[k][i], always on
				// event positions 0 to 2. The cast truncates toward zero: 12.9 gives 12 and -0.7
				// gives 0.
				temp[i] = (int) (value[0] * compMatrix[0][i] + value[1] * compMatrix[1][i] + value[2] * compMatrix[2][i]);
			}
			// Returns new arrays; positions 3 and up are copied unchanged.
			int restructuredArr[] = new int[value.length];

			restructuredArr[0] = temp[0];
			restructuredArr[1] = temp[1];
			restructuredArr[2] = temp[2];
			for (int i = 3; i < value.length; i++) {
				restructuredArr[i] = value[i];
			}
			newValues.add(restructuredArr);
		}
		return newValues;
	}

	/**
	 * Matrix multiplication for Gen 2 and generalized 
	 * for decompensation and compensation.
	 * 
	 * @param compMatrix
	 * @param oldEvents
	 * @param channelMatrixParameterTypes
	 * @param offsets
	 * @param isDecompensation
	 * @return copies of oldEvents with the values for channelMatrixParameterTypes replaced with `oldEvent[channelMatrixParameterTypes] * compMatrix`
	 */
	private ArrayList<int[]> matrixMultiplicationGen2(double[][] compMatrix, List<int[]> oldEvents,
			CompensationParameterType[] channelMatrixParameterTypes, Map<CompensationParameterType, Integer> offsets, boolean isDecompensation) {

		ArrayList<int[]> newValues = new ArrayList<>();

		// Convert the chosen parameters into indexes into the actual data
		Integer[] gen2Indexes = Arrays.stream(channelMatrixParameterTypes).map(parameterType -> parameterType.getFCSIndex()).toArray(Integer[]::new);

		// subtract offsets which have been previously compensated
		if (isDecompensation && offsets != null && offsets.size() > 0) {
			// This subtraction writes into the caller's event arrays in place, before any copying.
			// Every channel type needs an offset entry, or unboxing the missing value throws.
			for (int[] row : oldEvents) {
				for (int parameterIndex = 0; parameterIndex < gen2Indexes.length; parameterIndex++) {
					int offsetVal = offsets.get(channelMatrixParameterTypes[parameterIndex]);					
					row[gen2Indexes[parameterIndex]] = row[gen2Indexes[parameterIndex]] - offsetVal;					
				}
			}
		}

		for (int[] oldEvent : oldEvents) {

			// Apply the chosen compensation matrix to the event, where `compensatedParameters`
			// is the new event with only the chosen parameters
			int[] compensatedParameters = new int[gen2Indexes.length];

			for (int targetIndex = 0; targetIndex < gen2Indexes.length; targetIndex++) {
				// for each parameter of the current event
				double sumOfCompensationValues = 0;

				// Sum up all of the compensation parameters for that parameter
				for (int sourceIndex = 0; sourceIndex < gen2Indexes.length; sourceIndex++) {
					// for each parameter to that contributes compensation to
					// that parameter, multiply it by the appropriate factor
					// which is given by the compensation matrix, and sum the
					// resulting values
					int indexIntoData = gen2Indexes[sourceIndex];
					// Same orientation as Gen1: the source is the matrix row and the target is the
					// matrix column.
					double compensationValue = compMatrix[sourceIndex][targetIndex];

					sumOfCompensationValues += oldEvent[indexIntoData] * compensationValue;
				}
				// truncate the adjusted value to an int
				compensatedParameters[targetIndex] = (int) sumOfCompensationValues;
			}

			// Reinsert the chosen parameters into the original event
			int[] newEvent = new int[oldEvent.length];
			for (int oldEventIndex = 0; oldEventIndex < oldEvent.length; oldEventIndex++) {
				newEvent[oldEventIndex] = oldEvent[oldEventIndex];
			}

			for (int parameterIndex = 0; parameterIndex < gen2Indexes.length; parameterIndex++) {				
				// Offsets are added only when compensating. For example, compensated 50 with
				// offset 100 is stored as 150. When decompensating they were already subtracted
				// above.
				if (offsets == null || offsets.size() <= 0 || isDecompensation) {
					newEvent[gen2Indexes[parameterIndex]] = compensatedParameters[parameterIndex];		
				}
				else {
					// A missing offset entry for this type makes the unboxing throw.
					int offsetVal = offsets.get(channelMatrixParameterTypes[parameterIndex]);
					newEvent[gen2Indexes[parameterIndex]] = compensatedParameters[parameterIndex] + offsetVal;
				}
			}

			newValues.add(newEvent);
		}
		return newValues;
	}

}
