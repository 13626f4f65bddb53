/*
 * Lays out threshold sliders for plate-analysis parameters as a vertical stack of rows, three per
 * row. fill asks the statistics calculator for its parameter types and orders them with
 * SliderComparator. It keeps only those whose name contains "-h" or "width", then splits them into
 * groups of three. Each group becomes an HBox of threshold elements built from the calculator's
 * lowest and highest values for each type. The slider of each element is collected so that
 * getSliders can hand the set to callers.
 */
package view;

import controller.wolf.PlateAnalyzerStatisticsCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import model.data.ParameterType;

public class SliderBox extends VBox {

    /**
     * Replaced rather than cleared on each fill, so a list obtained from getSliders before a
     * refill still holds the old sliders.
     */
    private List<PlateAnalyzerSlider> sliders = new ArrayList<>();

    /**
     * The only way to create a box; it stays empty until fill is called.
     */
    public static SliderBox createEmpty() {
        return new SliderBox();
    }

    private SliderBox() {
    }

    public void fill(PlateAnalyzerStatisticsCalculator statsCalculator,
                     SingleCellPlateAnalyzerViewFX plateAnalyzerViewFX) {
        // Drops the previous rows so that repeated fills do not stack up.
        getChildren().clear();
        sliders = new ArrayList<>();

        final int numberOfSlidersPerRow = 3;
        final AtomicInteger counter = new AtomicInteger();

        // The counter numbers the kept types in sorted order, so the type at index i lands in row
        // i / 3; with seven kept types the rows hold 3, 3 and 1.
        final Collection<List<ParameterType>> rowParameterNames = statsCalculator.getParameterTypes().stream()
                .sorted(new SliderComparator())
                .filter(parameterType -> parameterType.getOriginalName().toLowerCase(Locale.US).contains("-h")
                        || parameterType.getOriginalName().toLowerCase(Locale.US).contains("width"))
                .collect(Collectors.groupingBy(parameterType -> counter.getAndIncrement() / numberOfSlidersPerRow))
                .values();

        final PlateAnalyzerThresholdElementListenerFactory listenerFactory =
                new PlateAnalyzerThresholdElementListenerFactory(plateAnalyzerViewFX);

        buildRows(statsCalculator, rowParameterNames, listenerFactory);
    }

    private void buildRows(PlateAnalyzerStatisticsCalculator statsCalculator,
                           Collection<List<ParameterType>> rowParameterTypes,
                           PlateAnalyzerThresholdElementListenerFactory listenerFactory) {
        for (List<ParameterType> parameterTypesInARow : rowParameterTypes) {
            final HBox rowHorizontalBox = new HBox();
            buildRowElements(statsCalculator, listenerFactory, parameterTypesInARow, rowHorizontalBox);
            getChildren().add(rowHorizontalBox);
        }
    }

    private void buildRowElements(PlateAnalyzerStatisticsCalculator statsCalculator,
                                  PlateAnalyzerThresholdElementListenerFactory listenerFactory,
                                  List<ParameterType> parameterNamesInARow,
                                  HBox hBox) {
        for (final ParameterType parameterName : parameterNamesInARow) {
            final int lowestValue = statsCalculator.getLowestValueForKey(parameterName);
            final int highestValue = statsCalculator.getHighestValueForKey(parameterName);
            final PlateAnalyzerThresholdElement thresholdElementForParam =
                    new PlateAnalyzerThresholdElement(parameterName, lowestValue, highestValue, lowestValue, listenerFactory);
            // Each element takes a third of its row's width, so a short last row leaves space
            // unused rather than stretching.
            thresholdElementForParam.prefWidthProperty().bind(hBox.widthProperty().multiply(0.33));
            hBox.getChildren().add(thresholdElementForParam);

            sliders.add(thresholdElementForParam.getSlider());
        }
    }

    public List<PlateAnalyzerSlider> getSliders() {
        return sliders;
    }

    class SliderComparator implements Comparator<ParameterType> {

        /**
         * An entry's position in this list is its rank: lower ranks sort first, and names matching
         * no entry get -1 and come before all others.
         */
        List<String> sortOrderList = new ArrayList<String>() {{
            add("FL");
            add("SC");
            add("Width");
        }};

        @Override
        public int compare(ParameterType o1, ParameterType o2) {
            final String o1OriginalName = o1.getOriginalName();
            final String o2OriginalName = o2.getOriginalName();

            // Equal ranks fall back to a case-insensitive name order; for example "FL2-H" (rank 0)
            // precedes "SSC-H" (rank 1), and "SSC-Width" contains both "sc" and "width" so it
            // takes rank 2.
            if (getSubstringIndex(o1OriginalName) == getSubstringIndex(o2OriginalName)) {
                return o1OriginalName.compareToIgnoreCase(o2OriginalName);
            } else {
                // Ranks lie between -1 and 2, so the subtraction cannot overflow.
                return getSubstringIndex(o1OriginalName) - getSubstringIndex(o2OriginalName);
            }
        }

        /**
         * Finds the sortOrderList items contained in the given string, ignoring case, and returns the highest
         * index among them in the sortOrderList.
         *
         * @param searchString String to search for a sorted substring.
         * @return -1 if none of the sortOrderComparisonString items in the sortOrderList found in the searchString,
         * otherwise the highest sortOrderList index of the items found in the search string.
         */
        private int getSubstringIndex(String searchString) {
            int highestIndex = -1;
            for (String sortOrderComparisonString : sortOrderList) {
                if (searchString.toLowerCase(Locale.ROOT).contains(sortOrderComparisonString.toLowerCase(Locale.ROOT))
                        &&
                        sortOrderList.indexOf(sortOrderComparisonString) > highestIndex) {
                    highestIndex = sortOrderList.indexOf(sortOrderComparisonString);
                }
            }
            return highestIndex;
        }
    }

}
