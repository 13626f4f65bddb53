/*
 * Checks the mean, median and coefficient of variation in GraphStatistics on an unsorted
 * even-length list and on an odd-length list. It also checks an empty list, for which each of the
 * three returns zero instead of failing.
 */
package data.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GraphStatisticsTest {

    @Test
    void meanMedianAndCvOfAPopulation() {
        ArrayList<Integer> values = new ArrayList<>(Arrays.asList(40, 10, 30, 20));
        double mean = GraphStatistics.calculateMean(values);
        // (10 + 20 + 30 + 40) / 4 = 25; middle values 20 and 30 give 25; sample SD
        // sqrt((225 + 25 + 25 + 225) / 3) = 12.910, CV = 12.910 / 25 = 51.64 %
        assertEquals(25.0, mean, 1e-9);
        assertEquals(25, GraphStatistics.calculateMedian(values));
        assertEquals(100 * Math.sqrt(500.0 / 3) / 25, GraphStatistics.calculateCV(values, mean), 1e-9);
        // For an odd length the list is sorted first: 10, 30, 90 gives the middle value 30.
        assertEquals(30, GraphStatistics.calculateMedian(Arrays.asList(30, 90, 10)));
    }

    @Test
    void emptyPopulationGivesZeros() {
        // Zero values means no division by the count, so the zero results come from the methods'
        // own empty-list handling.
        ArrayList<Integer> none = new ArrayList<>();
        assertEquals(0.0, GraphStatistics.calculateMean(none));
        assertEquals(0, GraphStatistics.calculateMedian(none));
        assertEquals(0.0, GraphStatistics.calculateCV(none, 0));
    }
}
