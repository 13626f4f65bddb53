/*
 * Computes each parameter's minimum, maximum and median over the wells read from a plate CSV, all
 * in the constructor, and serves them through getters keyed by ParameterType. Stored values are
 * clamped to at least 1, while parameters absent from every well read back as 0.
 */
package controller.wolf;

import data.structure.GraphStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.data.ParameterType;

public class PlateAnalyzerStatisticsCalculator {

    private Map<ParameterType, Integer> lowestValueMap = new HashMap<>();
    private Map<ParameterType, Integer> highestValueMap = new HashMap<>();
    private Map<ParameterType, Integer> medianValueMap = new HashMap<>();

    public PlateAnalyzerStatisticsCalculator(List<SingleCellCSVWell> tuples) {

        HashMap<ParameterType, List<Integer>> allValuesMap = new HashMap<>();

        // Groups values by parameter across all wells; a parameter missing from some wells is
        // summarised only over the wells that have it.
        for (SingleCellCSVWell singleCellCSVTuple : tuples) {
            for(Map.Entry<ParameterType, Integer> parameterAndValueEntry: singleCellCSVTuple.getParameterValues().entrySet()) {
                ParameterType parameterName = parameterAndValueEntry.getKey(); // only parameters are added to the map
                List<Integer> valueList = allValuesMap.getOrDefault(parameterName, new ArrayList<>());
                valueList.add(parameterAndValueEntry.getValue());
                allValuesMap.put(parameterName, valueList);
            }

        }

        for (Map.Entry<ParameterType, List<Integer>> entry: allValuesMap.entrySet()) {
            Integer min = entry.getValue().stream().mapToInt(v -> v).min().orElse(0);
            Integer max = entry.getValue().stream().mapToInt(v -> v).max().orElse(Integer.MAX_VALUE);
            Integer median = GraphStatistics.calculateMedian(entry.getValue());
            // Clamping means a column holding 0, 5 and 9 stores a lowest value of 1, a highest of
            // 9 and a median no lower than 1.
            lowestValueMap.put(entry.getKey(), Math.max(min, 1));
            highestValueMap.put(entry.getKey(), Math.max(max, 1));
            medianValueMap.put(entry.getKey(), Math.max(median, 1));

        }
    }

    public int getLowestValueForKey(ParameterType parameterType) {
        // Returns 0 for a parameter that never appeared, a value the clamped entries can never
        // hold, so 0 marks absence.
        return lowestValueMap.getOrDefault(parameterType, 0);
    }

    public int getMedianValueForKey(ParameterType parameterType) {
        return medianValueMap.getOrDefault(parameterType, 0);
    }

    public int getHighestValueForKey(ParameterType parameterType) {
        return highestValueMap.getOrDefault(parameterType, 0);
    }

    public List<ParameterType> getParameterTypes() {
        return new ArrayList<>(lowestValueMap.keySet()); // all 3 maps should have same keys
    }
}
