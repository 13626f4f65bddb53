package data.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Mean, median and CV of one axis of a population, and the static helpers that compute them.
 */
public class GraphStatistics {
    private final double mean;
    private final int median;
    private final double cv;

    public GraphStatistics(double mean, int median, double cv) {
        this.mean = mean;
        this.median = median;
        this.cv = cv;
    }

    public double getMean() {
        return mean;
    }

    public int getMedian() {
        return median;
    }

    /**
     * @return the coefficient of variation in percent
     */
    public double getCV() {
        return cv;
    }

    /**
     * @return the arithmetic mean, 0 for no values
     */
    public static double calculateMean(ArrayList<Integer> values) {
        if (values.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    /**
     * @return the middle value; for an even count the mean of the two middle values, truncated.
     *         0 for no values. The list itself is not reordered.
     */
    public static int calculateMedian(List<Integer> values) {
        if (values.isEmpty()) {
            return 0;
        }
        int[] sorted = values.stream().mapToInt(Integer::intValue).sorted().toArray();
        int middle = sorted.length / 2;
        if (sorted.length % 2 == 1) {
            return sorted[middle];
        }
        return (int) (((long) sorted[middle - 1] + sorted[middle]) / 2);
    }

    /**
     * @return the sample standard deviation over the mean, in percent; 0 when there are fewer than
     *         two values or the mean is 0
     */
    public static double calculateCV(ArrayList<Integer> values, double mean) {
        if (values.size() < 2 || mean == 0) {
            return 0;
        }
        double sumOfSquares = 0;
        for (int value : values) {
            sumOfSquares += (value - mean) * (value - mean);
        }
        return 100.0 * Math.sqrt(sumOfSquares / (values.size() - 1)) / mean;
    }
}
