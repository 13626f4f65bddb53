/*
 * Builds one StatsTable per plot of a NanoGallery and, when constructed, lays the tables out in a
 * FlowPane. A first pass recalculates each plot's points, and a second pass adds one row covering
 * all points, then one row per gate other than QUAD and VERTICAL gates. Statistics come from
 * StatsTableCalculator, and the rows are formatted by StatsTable.createDataColumn before being
 * wrapped in StatsModel objects. The row and table counts are kept in static fields that
 * createPlotStats resets and refills.
 */
package gui;

import data.structure.GraphStatistics;

import graphing.ModifiedPoint;

import gui_controller.StatsTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;

import model.StatsModel;
import model.data.NanoGate;
import model.data.ParameterType;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Calculates and returns Stats tables and data columns for other graphs
 *
 */
public class StatsTableViews {
    private FlowPane root = new FlowPane();
    /**
     * Static, so these counts are shared by every instance and reflect whichever createPlotStats
     * call ran last.
     */
    private static int rowCount = 0;
    private static int tableCount = 0;

    public StatsTableViews(NanoGallery gallery)
    {
        createPlotStats(gallery);
    }

    /**
     * Builds tables for every plot without the active-plot check or the asterisk marker, and
     * neither places them in the pane nor changes the counts.
     */
    public static List<TableView> getTableList(NanoGallery gallery)
    {
        return createStatsTable(gallery, false);
    }

    private static boolean is2DPlot(NanoGallery gallery, int i) {
        return gallery.getPlots().get(i).getNanoGraph().getNanoFilter().getYParameter().isPresent();
    }

    public void createPlotStats(NanoGallery gallery)
    {
        List<TableView> statPlots = createStatsTable(gallery, true);

        // Reset before summing so a second call does not add onto the previous totals.
        rowCount = 0;
        tableCount = 0;
        for (TableView plot : statPlots)
        {
            int count = plot.getItems().size();
            // One extra row per table for the header; for example, tables with 3 and 1 items give
            // 4 + 2 = 6.
            rowCount += (count+1);
            tableCount = tableCount + 1;
            plot.setPrefWidth(1240);
            plot.setFixedCellSize(25);
            // Height is 25 per row including the header, plus 10, matching the fixed cell size; 3
            // items give 25 * 4 + 10 = 110.
            plot.setPrefHeight((25*(count+1)+10));
            root.getChildren().addAll(plot);
        }

    }

    /**
     * Both loops stop at size()-1, so the last entry of the plot list never gets a table.
     */
    private static List<TableView> createStatsTable(NanoGallery gallery,boolean shouldCheckActivePlot)
    {
        //Get ready to track all plots
        List<TableView> statPlots = new ArrayList<>();
        //go through each plot and recalculate points
        for(int i = 0; i < gallery.getPlots().size()-1; ++i)
        {
            // Points are recalculated first because the statistics below read the filter's
            // mAllCalculatedPoints; with the check on, only active plots are refreshed.
            if (!shouldCheckActivePlot || gallery.getPlots().get(i).isActivePlot()) { //if plot is active
                ArrayList<NanoPlotterPanel> plots = gallery.getPlots();
                NanoPlotterPanel nanoPlotterPanel = plots.get(i);
                NanoGraph nanoGraph = nanoPlotterPanel.getNanoGraph();
                NanoFilter nanoFilter = nanoGraph.getNanoFilter();
                //recalculate all points for plot
                nanoFilter.calculateAllPoints();
            }
        }
        //goes through every plot
        for(int i = 0; i < gallery.getPlots().size()-1; ++i)
        {
            String plotName = gallery.getPlots().get(i).plotName;
            String gateName = "-";
            double percent = 100.00; // total percentage
            boolean oneDimension = false;
            ArrayList<StatsModel> plotData = new ArrayList<>();

            // The asterisk marking plots that contain negative values is added only when building
            // for the pane.
            if(shouldCheckActivePlot && (gallery.getPlots().get(i)).isContainsNegs())
            {
                plotName = plotName + "*";
            }

            List<GraphStatistics> stats;
            String[] columns; // columns of stat table
            // A plot counts as 2D when its filter has a y parameter, which selects both the column
            // set and the row shape.
            if(is2DPlot(gallery, i)) { //for 2d graphs
                stats = calculate3Stats(i, oneDimension, gallery);
                columns = StatsTable.createColumns(gallery.getPlots().get(i)
                        .getNanoGraph().getXLabel(),gallery.getPlots().get(i).getNanoGraph().getYLabel());

                // This flag, set per plot, also decides the shape of every gate row built below
                // for the same plot.
                oneDimension = false;

                Vector<String> data = StatsTable.createDataColumn(stats, gateName
                        , plotName,gallery.getPlots().get(i).getNanoGraph().getNanoFilter().getAllCalculatedPointsSize()
                        , percent, oneDimension);

                // A 2D row uses all ten entries of the data vector, while a 1D row uses the first
                // seven and nulls for the y-axis columns.
                StatsModel dataModel = new StatsModel(data.get(0), data.get(1), data.get(2), data.get(3),
                        data.get(4), data.get(5), data.get(6), data.get(7), data.get(8),
                        data.get(9), oneDimension);
                plotData.add(dataModel);
            }
            else { //for 1d graphs
                stats = calculate3Stats(i, !oneDimension, gallery);
                columns = StatsTable.createColumns(gallery.getPlots().get(i)
                        .getNanoGraph().getXLabel(),null);

                oneDimension = true;

                Vector<String> data = StatsTable.createDataColumn(stats, gateName
                        , plotName,gallery.getPlots().get(i).getNanoGraph().getNanoFilter().getAllCalculatedPointsSize()
                        , percent, oneDimension);

                StatsModel dataModel = new StatsModel(data.get(0), data.get(1), data.get(2), data.get(3),
                        data.get(4), data.get(5), data.get(6),null, null,
                        null, oneDimension);
                plotData.add(dataModel);
            }


            //Step through every gate and calculate stats
            //2D: mean,median,CV for both axis
            //1D: mean,median,CV for active axis
            for(NanoGate gate: gallery.getPlots().get(i).getNanoGraph().getNanoFilter().getGates())
            {
                // Quad and vertical gates get no row at all.
                if(gate.getGateType() == NanoGate.GateType.QUAD || gate.getGateType() == NanoGate.GateType.VERTICAL)
                    continue;

                // With the check on, gate rows are added only for active plots, so an inactive
                // plot's table holds just the all-points row.
                if (!shouldCheckActivePlot || gallery.getPlots().get(i).isActivePlot()) {
                    NanoFilter nanoFilter = gallery.getPlots().get(i).getNanoFilter();

                    // Gate percents are refreshed before the gated points are taken for the
                    // statistics.
                    nanoFilter.updateGatePercents();

                    Pair<List<GraphStatistics>, Integer> gateStats = null;

                    gateStats = calculate3GateStats(i, oneDimension, gate, gallery);

                    // The share of the plot's points inside the gate; 30 gated of 120 gives 25.0,
                    // and Math.max keeps a plot with zero points from dividing by zero.
                    percent = (100 * ((double) gateStats.getRight() / Math.max(1, nanoFilter.getAllCalculatedPointsSize())));

                    Vector<String> data = StatsTable.createDataColumn(gateStats.getLeft(), gate.getName()
                            , plotName, gateStats.getRight(), percent, oneDimension);

                    StatsModel dataModel;
                    if(!oneDimension){
                        dataModel = new StatsModel(data.get(0), data.get(1), data.get(2), data.get(3),
                                data.get(4), data.get(5), data.get(6),
                                data.get(7), data.get(8),data.get(9), oneDimension);
                    }
                    else{
                        dataModel = new StatsModel(data.get(0), data.get(1), data.get(2), data.get(3),
                                data.get(4), data.get(5), data.get(6),
                                null, null,null, oneDimension);
                    }
                    plotData.add(dataModel);
                }
            }

            //plots the data table
            TableView table = new StatsTable(plotData, columns);
            statPlots.add(table);
        }
        return statPlots;
    }

    /**
     * Calculates stats for the points inside a gate of a certain plot
     * @param plotNumber plot number
     * @return the gate statistics and the number of gated points
     */
    private static Pair<List<GraphStatistics>,Integer> calculate3GateStats(final int plotNumber, final boolean oneDimensional
            , final NanoGate gate, final NanoGallery gallery)
    {
        // The gate selects its points from the plot's full calculated set, and their count is
        // returned on the right of the pair for the percentage above.
        ArrayList<ModifiedPoint> points = gate.getGatedPoints(gallery.getPlots().get(plotNumber)
                .getNanoFilter().mAllCalculatedPoints);

        ParameterType xParameter = gallery.getPlots().get(plotNumber).getNanoFilter().getXParameter();
        Optional<ParameterType> yParameter = gallery.getPlots().get(plotNumber).getNanoFilter().getYParameter();

        return Pair.of(StatsTableCalculator.getInstance().calculateGraphStatisics(points,xParameter, yParameter), points.size());
    }

    /**
     * Calculates stats for all calculated points of a certain plot
     * @param plotNumber plot number
     * @return the statistics per axis
     */
    private static List<GraphStatistics> calculate3Stats(final int plotNumber,
                                                         final boolean oneDimensional, final NanoGallery gallery)
    {
        // Uses every calculated point of the plot, so this row always reports the whole population
        // at 100 percent.
        ArrayList<ModifiedPoint> points = gallery.getPlots().get(plotNumber).getNanoFilter().mAllCalculatedPoints;

        ParameterType xParameter = gallery.getPlots().get(plotNumber).getNanoFilter().getXParameter();
        Optional<ParameterType> yParameter = gallery.getPlots().get(plotNumber).getNanoFilter().getYParameter();

        return StatsTableCalculator.getInstance().calculateGraphStatisics(points,xParameter, yParameter);
    }

    /**
     * Return all overall statistics table
     * @return the pane holding all tables
     */
    public FlowPane getRoot()
    {
        return root;
    }

    /**
     * Returns the number of rows in the table
     * @return the row count
     */
    public int getRowCount()
    {
        // Sum of item rows plus one header row per table from the last createPlotStats call.
        return rowCount;
    }

    /**
     * Returns the number of tables
     * @return the table count
     */
    public int getTableCount()
    {
        // Number of tables added by the last createPlotStats call.
        return tableCount;
    }
}
