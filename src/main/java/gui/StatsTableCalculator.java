/*
 * Computes per-axis summary statistics for a list of plotted points through one lazily created
 * shared instance. The x value of each point, and the y value when a y parameter is given, are
 * read into integer lists and handed to GraphStatistics for the mean, median and coefficient of
 * variation.
 */
package gui;

import data.structure.GraphStatistics;

import graphing.ModifiedPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import model.data.ParameterType;

/**
 * Singleton class
 */
public class StatsTableCalculator
{

    /**
     * Stays null until the first getInstance call creates it; every later call returns that same
     * object.
     */
    private static StatsTableCalculator STATS_TABLE_CALCULATOR;

    private StatsTableCalculator(){}

    public static StatsTableCalculator getInstance()
    {
        if(STATS_TABLE_CALCULATOR == null)
        {
            STATS_TABLE_CALCULATOR = new StatsTableCalculator();
        }
        return STATS_TABLE_CALCULATOR;
    }


    /**
     * Returns the x-axis entry first and adds a second entry for the y axis only when yType is
     * present, so a 1D caller gets a one-element list.
     */
    public List<GraphStatistics> calculateGraphStatisics(ArrayList<ModifiedPoint> points, ParameterType xType
            , Optional<ParameterType> yType)
    {
        double mean1 = 0;
        double  mean2 = 0;
        int median1 = 0;
        int median2 = 0;
        double CV1 = 0;
        double CV2 = 0;

        ArrayList<Integer> axis1 = new ArrayList<>();
        for (int j = 0; j < points.size(); j++) {
            axis1.add(points.get(j).getValue(xType));
        }

        if (yType.isPresent()) {
            ArrayList<Integer> axis2 = new ArrayList<>();
            for (int j = 0; j < points.size(); j++) {
                axis2.add(points.get(j).getValue(yType.get()));
            }

            mean2 = GraphStatistics.calculateMean(axis2);
            median2 = GraphStatistics.calculateMedian(axis2);
            // The CV is computed from the mean already found for the same axis, so the mean must
            // be calculated first.
            CV2 = GraphStatistics.calculateCV(axis2, mean2);
        }

        mean1 = GraphStatistics.calculateMean(axis1);
        median1 = GraphStatistics.calculateMedian(axis1);
        CV1 = GraphStatistics.calculateCV(axis1,mean1);
        //median of both axis is calculated separately for both axis

        List<GraphStatistics> stats = new ArrayList<>();
        stats.add(new GraphStatistics(mean1,median1,CV1));
        if (yType.isPresent()) {
            stats.add(new GraphStatistics(mean2,median2,CV2));
        }

        return stats;
    }

}
