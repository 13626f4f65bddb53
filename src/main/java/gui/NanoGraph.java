package gui;

import com.sun.javafx.application.PlatformImpl;

import controller.wolf.ApplicationLaserCombo;

import data.structure.MeasurementsDistributeThread;

import enums.PointScale;

import graphing.DoubleDouble;
import graphing.ModifiedPoint;
import graphing.ModifiedPointGen1;
import graphing.ModifiedPointGen2;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Stack;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import model.WolfGeneration;
import model.data.IFCSFacade;
import model.data.NanoGate;
import model.data.ParameterType;

import utilities.Constants;

public class NanoGraph extends VBox implements INanoGraph {

    // Graph functions
    public static final float TIME_SCALE_FACTOR = (float) 1.25;

    // num gates used for top combo
    public int vertGateCount = 0;
    public int quadGateCount = 0;

    public boolean is1DGraph;
    /**
     * Tallest bin used to scale the y axis. It is reset to 10 before each recalculation and only
     * raised while binning.
     */
    protected double maxh = 1;
    // for overlays
    protected double unscaledMaxh = 1;

    public enum MouseMode {NORMAL, ZOOM, POLYGON, RECTANGLE, HORIZONTAL, EDITVERTEX, VERTICAL, QUAD, LABEL, SLIDEFSC, ELLIPSE};
    public MouseMode mouseMode = MouseMode.NORMAL;
    public double clickx;
    public double clicky;

    // top level nanoNodes passed from gal
    public NanoFilter nanoFilter = null;

    // Initial zoom var's
    public int zoomx1 = -1;
    public int zoomy1 = -1;
    public int zoomx2 = -1;
    public int zoomy2 = -1;

    // The image which is drawn.
    protected BufferedImage img = null;
    private NanoGate currentNanoGate = null;
    
    // keeps track of the vertex currently being edited, -1 if none
    public int currentVertex = -1;

    // number of events in the current plot
    public int events = 0;

    private NanoPlotterPanel parent;

    public boolean isZoomed = false;
    /**
     * True until a zoom is applied, so updateZoom starts from the full default range.
     */
    public boolean isMaxZoom = true;
    public boolean isUnifiedZoom = false;

    private GraphCornerPts defaultZoom;

    boolean canMoveGates = true;

    /**
     * -1 coordinates mean no pending zoom refresh; see updateZoom.
     */
    public DoubleDouble zoomRefreshA;
    public DoubleDouble zoomRefreshB;

    // setting and unsettingPolyGate vars
    public boolean zoomUse;
    public boolean undoZoomUse;
    public boolean polyGateUse;
    public boolean recGateUse;
    public boolean quadGateUse;
    public boolean oneDGateUse;
    public boolean vertGateUse;

    // Distances to the left and right lines of a vertical gate, used for resizing
    double leftDistance;
    double rightDistance;
    public int highestEventCount;
    
    // stack of previous zoom settings
    public Stack<GraphCornerPts> zoomList = new Stack<GraphCornerPts>();
    public int histoHeight;

    // Index values for corner points.  Top/Bottom refers to Y-Axis, Left/right refers to X-Axis
    public int tLeft = 0;
    public int bLeft = 1;
    public int bRight = 2;
    public int tRight = 3;

    public GraphPanel graphPanel;
    private PlotAxis xAxisPanel;
    private PlotAxis yAxisPanel;

    public static final String TIME_MIN_STR = "Time (min)";
    public static final String TIME_STR = "Time";

    public static final int MAN_COMP_GRAPH_HEIGHT = 173;
    public static final int MAN_COMP_GRAPH_WIDTH = 177;


    private boolean firstRedraw = true;
    /**
     * Set once calculateGraph finishes binning; read across threads.
     */
    public volatile boolean mPointsCalculated;

    public boolean isContour = false;
    private int graphWidth = 0;
    private int graphHeight = 0;


    private boolean isManualCompensation = false;

    private Label manualCompensationXAxisLabel = new Label();

    // ArrayList to hold multiple NanoFilter nodes for overlay histograms
    public ArrayList<NanoFilter> filterList;
    private ArrayList<IFCSFacade> fcsList;

    private ApplicationLaserCombo appLaserCombo;

    /**
     * Public constructor requires a parent reference as well as boolean
     * determining if this is a 2d or a 1D Graph.
     *
     * @param is1D : whether this is a 2d or a 1D Graph.
     */
    public NanoGraph(NanoFilter node, NanoPlotterPanel parent, boolean is1D, ApplicationLaserCombo appLaserCombo) {
        // The defaults are passed as height 304 and width 309.
        this(node, parent, is1D, appLaserCombo, Constants.graphHeight, Constants.graphWidth, false);

    }

    public NanoGraph(NanoFilter node, NanoPlotterPanel parent, boolean is1D, ApplicationLaserCombo appLaserCombo, int graphHeight, int graphWidth, boolean isManualComp) {

        this.nanoFilter = node;
        this.appLaserCombo = appLaserCombo;
        this.filterList = new ArrayList<NanoFilter>();
        this.fcsList = new ArrayList<IFCSFacade>();
        this.parent = parent;
        this.zoomRefreshA = new DoubleDouble(-1, -1);
        this.zoomRefreshB = new DoubleDouble(-1, -1);

        this.defaultZoom = new GraphCornerPts(0, 0, 0, 0, 0, PointScale.NONE);

        this.isManualCompensation = isManualComp;

        // Create Graph Panel
        if (!is1D) {
            if (isManualComp)
                graphPanel = new GraphPanel(false, this, MAN_COMP_GRAPH_WIDTH, MAN_COMP_GRAPH_HEIGHT);
            else
                graphPanel = new GraphPanel(false, this, Constants.graphWidth, Constants.graphHeight);
        } else {
            graphPanel = new GraphPanel(true, this, Constants.graphWidth, Constants.graphHeight);
        }

        if (isManualComp) {
            // Manual compensation plots show no axis panels; a single label sits under the graph
            // instead.
            this.xAxisPanel = new AxisPanelManualCompensationPlotDummy();
            this.yAxisPanel = new AxisPanelManualCompensationPlotDummy();
        } else {
            this.xAxisPanel = new AxisPanel(true, this, appLaserCombo, Constants.axesWidth, Constants.axesHeight);
            this.yAxisPanel = new AxisPanel(false, this, appLaserCombo, 63, Constants.graphHeight);
        }

        if (isManualComp) {

            VBox vBoxGraph = new VBox();
            vBoxGraph.setPrefSize(MAN_COMP_GRAPH_WIDTH, MAN_COMP_GRAPH_HEIGHT);
            vBoxGraph.setStyle("-fx-border-width : 1; -fx-border-color: BLACK;");
            vBoxGraph.getChildren().add(graphPanel);

            vBoxGraph.setMaxWidth(MAN_COMP_GRAPH_WIDTH);
            vBoxGraph.setPrefWidth(MAN_COMP_GRAPH_WIDTH);

            this.setMaxWidth(MAN_COMP_GRAPH_WIDTH);
            this.setPrefWidth(MAN_COMP_GRAPH_WIDTH);

            this.setAlignment(Pos.CENTER);

            this.getChildren().addAll(vBoxGraph, manualCompensationXAxisLabel);
        } else {
            HBox topBox = new HBox();

            topBox.getChildren().add(yAxisPanel);

            StackPane mStackPane = new StackPane();

            VBox graphBox = new VBox();
            // These are the constructor's size parameters, not the fields. The +2 leaves room for
            // the 1-pixel border on each side.
            graphBox.setPrefSize(graphWidth + 2, graphHeight + 2);
            graphBox.setStyle("-fx-border-width : 1; -fx-border-color: BLACK;");
            mStackPane.getChildren().addAll(graphBox, graphPanel);

            topBox.getChildren().add(mStackPane);

            HBox bottomBox = new HBox();

            bottomBox.getChildren().add(xAxisPanel);

            this.getChildren().add(topBox);
            this.getChildren().add(bottomBox);
        }

    }

    /**
     * Returns the string representation of this Graph's x label.
     *
     * @return : the x label
     */
    public String getXLabel() {
        return xAxisPanel.getLabel();
    }

    public String getYLabel() {
        return yAxisPanel.getLabel();
    }

    /**
     * Iterates through the set of four vertices for a rectangle gate and checks
     * the location relative to the graph. Swaps the vertices that need to be
     * changed in order to be consistent with the corner semantics defined by
     * the tLeft, bLeft, bRight, tRight constants
     */
    public void updateCornerVertices() {
        // Requires a current gate. Only rectangle gates are reordered.
        if (getCurrentNanoGate().getGateType() == NanoGate.GateType.RECTANGLE) {
            for (int i = 0; i < 4; i++) {
                // "Top" means the larger y value: points at maxx and maxy go to tRight, and points
                // left of maxx at or below miny go to bLeft.
                if (getCurrentNanoGate().polygon.xpoints[i] >= getCurrentNanoGate().polygon.maxx) {
                    if (getCurrentNanoGate().polygon.ypoints[i] >= getCurrentNanoGate().polygon.maxy) {
                        getCurrentNanoGate().switchPoint(tRight, i);
                    } else {
                        getCurrentNanoGate().switchPoint(bRight, i);
                    }
                } else {
                    if (getCurrentNanoGate().polygon.ypoints[i] <= getCurrentNanoGate().polygon.miny) {
                        getCurrentNanoGate().switchPoint(bLeft, i);
                    } else {
                        getCurrentNanoGate().switchPoint(tLeft, i);
                    }
                }
            }
        }
    }

    public void updateZoom() {

        // -1 in any zoomRefresh coordinate means no pending zoom. A pending zoom is applied once,
        // truncated to int, and then cleared.
        if (isZoomed && zoomRefreshA.x != -1 && zoomRefreshA.y != -1 && zoomRefreshB.x != -1 && zoomRefreshB.y != -1) {
            nanoFilter.setXMin((int) zoomRefreshA.x);
            nanoFilter.setXMax((int) zoomRefreshB.x);
            nanoFilter.setYMin((int) zoomRefreshA.y);
            nanoFilter.setYMax((int) zoomRefreshB.y);

            zoomRefreshA.x = -1;
            zoomRefreshA.y = -1;
            zoomRefreshB.x = -1;
            zoomRefreshB.y = -1;

        } else if (isMaxZoom) {

            // Minimums of 1 keep log10 of the axis minimum finite.
            nanoFilter.setXMin(1);
            nanoFilter.setYMin(1);

            int maxBound;
            ParameterType timeParameter = appLaserCombo.getCurrentLaserComboParameters().getTimeParameter();

            if (nanoFilter.getXParameter().equals(timeParameter)) {
                // Time axes span the largest time value, at least 100, plus 25% headroom. For
                // example, a largest time of 800 gives an axis maximum of 1000.
                maxBound = 100;

                for (ModifiedPoint point : nanoFilter.getPoints()) {
                    if (point.ps != null) {
                        if (point.getValue(timeParameter) > maxBound) {
                            maxBound = point.getValue(timeParameter);
                        }
                    }
                }

                nanoFilter.setXMax((int) (maxBound * TIME_SCALE_FACTOR));
            } else {
                nanoFilter.setXMax(NanoPlotterPanel.MAX_BOUNDS);
            }

            // The y parameter is an Optional, empty on 1D graphs, so it is compared against
            // Optional.of(timeParameter).
            if (nanoFilter.getYParameter().equals(Optional.of(timeParameter))) {
                maxBound = 100;

                for (ModifiedPoint point : nanoFilter.getPoints()) {

                    if (point.getValue(timeParameter) > maxBound) {
                        maxBound = point.getValue(timeParameter);
                    }
                }

                nanoFilter.setYMax((int) (maxBound * TIME_SCALE_FACTOR));
            } else {
                nanoFilter.setYMax(NanoPlotterPanel.MAX_BOUNDS);
            }
        }
    }

    public void canMoveGates(boolean canMove) {
        canMoveGates = canMove;
    }


    public NanoFilter getNanoFilter() {
        return this.nanoFilter;
    }


    public NanoPlotterPanel getParentPanel() {
        return parent;
    }

    public void setParent(NanoPlotterPanel parent) {
        this.parent = parent;
    }


    public void addFCSData(IFCSFacade secondaryFCS, boolean is1DOverlay) {

        fcsList.add(secondaryFCS);
        NanoFilter newNanoFilter = parent.getParentGallery().nanoFilterFactory(is1DOverlay);
        newNanoFilter.setSourceFCS(secondaryFCS);

        if (is1DGraph) {
            newNanoFilter.changeYParameter(Optional.empty());
        } else {
            newNanoFilter.changeXParameter(secondaryFCS.getLaserCombo().getFSCHeightParameter());
            newNanoFilter.changeYParameter(Optional.of(secondaryFCS.getLaserCombo().getBSCHeightParameter()));
        }
        filterList.add(newNanoFilter);
        calculateGraphList();
    }

    public void removeFCSData(IFCSFacade secondaryFCSFacade) {
        
        for (IFCSFacade fcs : fcsList) {
            if (fcs.equals(secondaryFCSFacade)) {
                fcsList.remove(secondaryFCSFacade);
                // The break is required: removing from a list while iterating it with for-each
                // would throw ConcurrentModificationException on the next step. Only the first
                // match is removed.
                break;
            }
        }

        for (NanoFilter node : filterList) {
            if (node.getSourceFCS().hasSameFCS(secondaryFCSFacade)) {
                // Same rule as above. Only the first filter whose source has the same FCS is
                // removed.
                filterList.remove(node);
                break;
            }
        }

        graphPanel.clearGraphData();
        calculateGraphList();
    }

    public void resetFCSNodeLists() {
        filterList.clear();
        fcsList.clear();
        graphPanel.clearGraphData();
    }

    public ArrayList<IFCSFacade> getFCSList() {
        return fcsList;
    }

    public ArrayList<NanoFilter> getFilterList() {
        return filterList;
    }

    /**
     * Rounds the tallest bin up to the next multiple of its decade so the histogram has headroom.
     * For example, 347 has decade 2, so 100 - 47 = 53 is added, giving 400. An exact multiple
     * still moves up a full step: 300 becomes 400. Callers only pass counts above the current
     * maxh, so the input is at least 1.
     */
    private double scaleYAxis(int maxH) {
        int newMax = 0;

        // Reset the maximum height for this graph
        maxh = maxH;

        // Determine the decade for the height of this graph
        graphYdecade = (int) Math.log10(maxh);

        // Get amount greater than the current decade height need to set to next decade
        newMax = (int) (Math.pow(10, graphYdecade) - ((int) maxh % Math.pow(10, graphYdecade)));

        // Add the difference to the decade height so we have height with proper top roof
        newMax = (int) (newMax + maxh);

        maxh = newMax;
        highestEventCount = (int) maxh;

        return maxh;
    }

    @Override
    public boolean graphsReady() {
        return !firstRedraw;
    }

    public void setRedraw(boolean isRedraw) {
        firstRedraw = isRedraw;
    }

    private int graphYdecade = 0;
    /**
     * When set, 1D graphs use maxOverrideVal as their y scale instead of the tallest bin.
     */
    public boolean maxOverride1D;

    /**
     * Reorders all overlay graphs so that they properly stack.  Always iterates through the respective FCSNode list
     * to perform the ordering opertations.  THis will aloow us to keep the FCSNode list unchanged.
     *
     * @param fcsList : FCS files in the order the graphs should take
     */
    public void reorderGraphs(List<IFCSFacade> fcsList) {

        // Holds the selected FCS index value of FCSNode list
        int fcsListIndex = 0;

        // Swaps each filter whose source file name matches, ignoring case, into the position of
        // that file in the given list, then reverses the list. The given list's last file
        // therefore ends up first in filterList.
        graphPanel.clearGraphData();

        for (IFCSFacade fcs : fcsList) {

            // Used for finding index of filterList that needs to be swapped
            int filterListIndex = 0;

            for (NanoFilter filter : filterList) {
                if (filter.getSourceFCS().getFileName().equalsIgnoreCase(fcs.getFileName())) {
                    // Collections.swap only sets elements and does not change the list's
                    // structure, so the enclosing for-each keeps iterating.
                    Collections.swap(filterList, fcsListIndex, filterListIndex);
                }
                filterListIndex++;
            }
            fcsListIndex++;
        }

        // Reverse the order
        Collections.reverse(this.filterList);

        // Graph it again!!
        calculateGraphList();
    }

    /**
     * Refreshes all the graphs in the filterList for the current graph being used.
     */
    public void calculateGraphList() {

        // maxh and the negatives flag are reset even when there are no overlays to draw.
        this.maxh = 10;
        parent.setContainsNegs(false);

        // Do nothing if there are no added FCS's for Overlay
        if (filterList.isEmpty()) {return;}

        // Need to calculate the graph maxes for the super set of 1D overlays
        if (is1DGraph) {
            // 1D overlays first share one maxh taken over all overlay data, so every overlay is
            // drawn on the same y scale.
            calculateOverlayMaxes(this.nanoFilter);
        }

        // Iterate through each NanoFilter node and add at appropriate position and y height.
        for (NanoFilter node : filterList) {

            calculateGraph(node);
        }
    }

    /**
     * Need to calculate all the maxes for the current graph based on the overall maximum bin values for all overlay data.  MAx's are used
     * to properly scale the y-axis of the graph as it is being drawn on screen.
     *
     * @param parentNode : The current graph being processed.
     */
    private void calculateOverlayMaxes(NanoFilter parentNode) {
        // One bin per pixel column of the graph panel, binned on the parent node's range and log
        // setting.
        int h[] = new int[(int) graphPanel.getWidth()];

        // Iterate through each node
        for (NanoFilter node : filterList) {
            h = new int[h.length];
            ArrayList<ModifiedPoint> ps = node.getPoints();

            Iterator<ModifiedPoint> itr = ps.iterator();
            while (itr.hasNext()) {

                ModifiedPoint p = itr.next();
                int x;

                x = p.getValue(node.getXParameter());

                double xmin2 = parentNode.getXmin();
                double xmax2 = parentNode.getXmax();

                // Rescale points for the log values
                int hx;
                if (parentNode.xlog) {
                    // log10 of a negative value is NaN, so negative values are left out of the
                    // maxima.
                    if (x < 0) continue;

                    xmin2 = Math.log10(parentNode.getXmin());
                    xmax2 = Math.log10(parentNode.getXmax());

                    double x2 = Math.log10(x);
                    double f = (x2 - xmin2) / (xmax2 - xmin2);
                    hx = (int) (f * h.length);
                } else {
                    if (x < 0) continue;
                    hx = (int) ((x - xmin2) / (xmax2 - xmin2) * h.length);
                }

                if (hx >= 0 && hx < h.length) {
                    h[hx]++;

                    if (maxOverride1D) {
                        maxh = maxOverrideVal;
                        highestEventCount = (int) maxh;
                    } else {
                        if (h[hx] > maxh) {
                            // Reassign the maximum height in order to have the graph histogram fit on screen properly
                            maxh = scaleYAxis(h[hx]);
                        }
                    }

                    // Tallest bin across all overlays, before rounding by scaleYAxis.
                    if (h[hx] > unscaledMaxh) {
                        unscaledMaxh = h[hx];
                    }

                    // Only used when calculating overlays
                    if (h[hx] > node.localMax) {
                        // Tallest bin of this overlay alone.
                        node.localMax = h[hx];
                    }
                }
            }
        }
    }

    // Max override value for 1D plot
    public double maxOverrideVal = 10;

    /**
     * Calculates the binned data for a graph and hands it to the graph panel.
     *
     * @param nanoFilter : overlay filter to calculate; replaced by the top node when not in overlay mode
     */
    @Override
    public void calculateGraph(NanoFilter nanoFilter) {
        // Figure out if it's from overlay list (don't do much) or first node (re-calculate bounds, etc)
        if (!parent.getIsOverlay()) {
            // If we have not overlays then recalculate all parameters having to do with the top node
            parent.setContainsNegs(false);
            // Without overlays the argument is ignored and the top filter is always binned, with
            // maxh reset to 10.
            nanoFilter = this.nanoFilter;

            this.maxh = 10;

        } else {

            // A null overlay filter produces no graph data and leaves events and mPointsCalculated
            // unchanged.
            if (nanoFilter == null) return;

            // Now set current axes parameters as they may have changed for overlay view
            nanoFilter.setXMax(this.nanoFilter.getXmax());
            // The range and log flags are copied from the top filter so every overlay bins against
            // the same axes as the main graph.
            nanoFilter.setYMax(this.nanoFilter.getYmax());
            nanoFilter.setXMin(this.nanoFilter.getXmin());
            nanoFilter.setYMin(this.nanoFilter.getYmin());

            nanoFilter.setXlog(this.nanoFilter.isXlog());
            nanoFilter.setYlog(this.nanoFilter.isYlog());
        }

        Point selectedSingleCell = null;
        boolean isSingleCellSelected = nanoFilter.getSourceFCS().getCellSelected() != null;

        if (is1DGraph) {
            int h[] = new int[(int) graphPanel.getWidth()];
            int hr[] = new int[(int) graphPanel.getWidth()];
            int hg[] = new int[(int) graphPanel.getWidth()];
            int hb[] = new int[(int) graphPanel.getWidth()];

            ArrayList<ModifiedPoint> ps = nanoFilter.getPoints();

            if (isSingleCellSelected) {
                // Appended last so the final loop iteration identifies the selected cell's bin.
                ps.add(this.nanoFilter.getSourceFCS().getCellSelected());
            }

            Iterator<ModifiedPoint> itr = ps.iterator();
            while (itr.hasNext()) {

                ModifiedPoint p = itr.next();
                int x;

                x = p.getValue(nanoFilter.getXParameter());

                // Skip values outside the axis range
                double xmin2 = nanoFilter.getXmin();
                double xmax2 = nanoFilter.getXmax();
                // Values outside the current axis range are dropped before binning.
                if (x < xmin2 || x > xmax2) continue;

                // Rescale points for the log values
                int hx;
                if (nanoFilter.xlog) {
                    if (x < 0) {
                        parent.setContainsNegs(true);
                        continue;
                    }

                    // For example, with xmin 1, xmax 10,000,000 and 309 columns, x = 1000 gives 3
                    // / 7 of the width, which is column 132.
                    xmin2 = Math.log10(nanoFilter.getXmin());
                    xmax2 = Math.log10(nanoFilter.getXmax());

                    double x2 = Math.log10(x);
                    double f = (x2 - xmin2) / (xmax2 - xmin2);
                    hx = (int) (f * h.length);
                } else {
                    if (x < 0) {
                        parent.setContainsNegs(true);
                        continue;
                    }
                    // For example, with xmin 1, xmax 1001 and 309 columns, x = 501 gives 0.5 *
                    // 309, which is column 154.
                    hx = (int) ((x - xmin2) / (xmax2 - xmin2) * h.length);
                }
                if (hx >= 0 && hx < h.length) {
                    h[hx]++;

                    // With the override on, the y scale is fixed at maxOverrideVal instead of
                    // following the tallest bin.
                    if (maxOverride1D) {
                        maxh = maxOverrideVal;
                        highestEventCount = (int) maxh;
                    } else {
                        if (h[hx] > maxh) {
                            // Reassign the maximum height in order to have the graph histogram fit on screen properly
                            maxh = scaleYAxis(h[hx]);
                        }
                    }


                    // Now set the color for this bin
                    hr[hx] += p.getColor().getRed();
                    hg[hx] += p.getColor().getGreen();
                    hb[hx] += p.getColor().getBlue();
                }

                // The selected cell was appended to the list, so the last iteration is its point.
                // If it falls outside the axis range, or is negative, the continue statements skip
                // this check and selectedSingleCell stays null.
                if (!itr.hasNext() && isSingleCellSelected) {
                    selectedSingleCell = new Point(hx, h[hx]);
                }
            }

            // An empty overlay list means a single histogram; otherwise this filter's histogram is
            // added to the overlay stack, with its own localMax.
            if (filterList.isEmpty())
                graphPanel.construct1D(h, hr, hg, hb, maxh, selectedSingleCell);
            else
                graphPanel.constructAndAddGraphData(h, hr, hg, hb, maxh, nanoFilter.localMax, unscaledMaxh, nanoFilter);
        } else {
            // Every 2D array is indexed [pixel column][pixel row] of the graph panel.
            int h[][] = new int[(int) graphPanel.getWidth()][(int) graphPanel.getHeight()];
            int hr[][] = new int[(int) graphPanel.getWidth()][(int) graphPanel.getHeight()];
            int hg[][] = new int[(int) graphPanel.getWidth()][(int) graphPanel.getHeight()];
            int hb[][] = new int[(int) graphPanel.getWidth()][(int) graphPanel.getHeight()];
            boolean hl[][] = new boolean[(int) graphPanel.getWidth()][(int) graphPanel.getHeight()];
            ArrayList<ModifiedPoint> ps = nanoFilter.getPoints();
            if (isSingleCellSelected) {
                if (nanoFilter.getAppLaserCombo().getFCSLaserCombo().getGeneration() == WolfGeneration.Gen1) {
                    ModifiedPoint modpt = new ModifiedPointGen1(this.nanoFilter.getSourceFCS().getCellSelected());
                    ps.add(modpt);
                } else if (nanoFilter.getAppLaserCombo().getFCSLaserCombo().getGeneration() == WolfGeneration.Gen2) {
                    ModifiedPoint modpt = new ModifiedPointGen2(this.nanoFilter.getSourceFCS().getCellSelected());
                    ps.add(modpt);
                } else {
                    isSingleCellSelected = false;
                }
            }

            ModifiedPoint p = null;
            if (ps != null) {
                for (int k = 0; k < ps.size(); k++) {
                    p = ps.get(k);
                    double x = p.getValue(nanoFilter.getXParameter());
                    double y = p.getValue(nanoFilter.getYParameter().get());

                    double xmin2 = nanoFilter.getXmin();
                    double ymin2 = nanoFilter.getYmin();
                    double xmax2 = nanoFilter.getXmax();
                    double ymax2 = nanoFilter.getYmax();

                    // Rescale points for the log values

                    int hx, hy;
                    if (nanoFilter.xlog) {
                        if (x < 0) {
                            parent.setContainsNegs(true);
                        }

                        xmin2 = Math.log10(xmin2);
                        xmax2 = Math.log10(xmax2);

                        double x2 = Math.log10(x);
                        double f = (x2 - xmin2) / (xmax2 - xmin2);
                        hx = (int) (f * hr.length);
                    } else {
                        if (x < 0) {
                            parent.setContainsNegs(true);
                        }

                        hx = (int) (h.length * ((x - xmin2) / (xmax2 - xmin2)));
                    }
                    if (nanoFilter.ylog) {
                        if (y < 0) {
                            parent.setContainsNegs(true);
                        }
                        ymin2 = Math.log10(ymin2);
                        ymax2 = Math.log10(ymax2);

                        double y2 = Math.log10(y);
                        double f = (y2 - ymin2) / (ymax2 - ymin2);
                        hy = (int) (f * h[0].length);
                    } else {
                        if (y < 0) {
                            parent.setContainsNegs(true);
                        }

                        hy = (int) ((y - ymin2) / (ymax2 - ymin2) * h[0].length);
                    }
                    // Out-of-range coordinates are dropped here. A log10 of zero gives negative
                    // infinity, which casts to Integer.MIN_VALUE and fails this check.
                    if (hx > -1 && hx < h.length && hy > -1 && hy < h[hx].length) {
                        h[hx][hy]++;
                        // In 2D, maxh is the raw tallest bin count; it is not rounded by
                        // scaleYAxis as it is in 1D.
                        if (h[hx][hy] > maxh) {
                            maxh = h[hx][hy];
                        }
                        // Density colors compare each bin against the running maxh, not the final
                        // one, so a bin's color depends on the order the points arrive in. For
                        // example, a count of 25 against a maxh of 50 gives 0.5, which falls in
                        // the 0.4 to 0.8 band.
                        if (nanoFilter.getDensity()) {
                            double count = h[hx][hy];
                            float frac = ((float) count / (float) maxh);
                            if (frac > .8) {
                                if (hr[hx][hy] != 255) {
                                    hr[hx][hy] += 255;
                                }
                                hg[hx][hy] = 0;
                                hb[hx][hy] = 0;
                            } else if (frac > .4)
                            {
                                hr[hx][hy] += 255;
                                hg[hx][hy] += 69;
                                hb[hx][hy] = 0;
                            } else if (frac > .2)
                            {
                                hr[hx][hy] += 173;
                                hg[hx][hy] += 255;
                                hb[hx][hy] = 47;
                            } else if (frac > .1)
                            {
                                hr[hx][hy] = 0;
                                hg[hx][hy] += 191;
                                hb[hx][hy] += 255;
                            } else                        // all else
                            {
                                hr[hx][hy] = 0;
                                hg[hx][hy] = 0;
                                hb[hx][hy] += 255;
                            }

                        }

                        // Point colors are summed per bin alongside the count in h.
                        hr[hx][hy] += p.getColor().getRed();
                        hg[hx][hy] += p.getColor().getGreen();
                        hb[hx][hy] += p.getColor().getBlue();
                        // Each point overwrites this flag, so the last point to land in a bin
                        // decides it.
                        hl[hx][hy] = p.getLarge();  // Makes colored dots bigger.
                    }

                    // Now fix up selected single cell
                    if (k == ps.size() - 1 && isSingleCellSelected) {
                        selectedSingleCell = new Point(hx, hy);
                    }
                }
            }

            // if the current graph is in contour view, load the contour graph,
            // else proceed with regular construction of graph
            if (isContour) {
                // Contour view uses only the counts; the color arrays are not passed.
                nanoFilter.loadContourGraph(h, graphPanel, maxh);
                graphPanel.isContour = true;
            } else {
                if (filterList.isEmpty())
                    graphPanel.construct2D(h, hr, hg, hb, hl, maxh, selectedSingleCell);
                else
                    graphPanel.constructAndAdd2DGraphData(h, hr, hg, hb, hl, maxh, nanoFilter);

                graphPanel.isContour = false;
            }

        }

        if (nanoFilter != null) {
            events = nanoFilter.getPointsSize();
        }

        // Set last. Because the field is volatile, a thread that reads true also sees the
        // histogram and the events value written above.
        mPointsCalculated = true;
    }

    @Override
    public void refresh() {
        repaint();
    }

    @Override
    public void refresh(boolean updateAxes) {
        repaint(updateAxes);
    }

    protected void drawOnGraphics(boolean drawAxes) {

        // If this is our first time then let's calculate down the graph node eventz yo!
        if (firstRedraw) {
            // In non-overlay mode calculateGraph replaces the null with the top filter. In overlay
            // mode the null makes it return without binning.
            calculateGraph(null);
            firstRedraw = false;
        }

        // Need to set x and y parameter labels if we've switched
        ParameterType xParameterType = nanoFilter.getXParameter();

        // Without an x parameter nothing is labelled or repainted.
        if (xParameterType == null) {return;}

        if (drawAxes) {

            String xLabel = xParameterType.toString();

            // Check to see if we have an overlay and, if so, change up the x-axis name based on the last added FCS
            boolean isOverlay = parent.getIsOverlay();
            if (isOverlay && getFilterList().size() > 0) {
                // The axis name is taken from the last overlay's file. get() throws
                // NoSuchElementException if that file has no parameter equal to the current one.
                IFCSFacade lastOverlayFCSFacade = getFilterList().get(getFilterList().size() - 1).getSourceFCS();
                xLabel = Stream.of(lastOverlayFCSFacade.getParameterTypes()).filter(parameter -> parameter.equals(xParameterType)).findFirst().get().toString();
            }

            // A "Width" parameter is labelled with the trigger channel width instead.
            xAxisPanel.setLabel(xLabel.equals("Width") ? NanoGUIGetter.getInstance().getNanoGUI().getTriggerChannelWidth() : xLabel);

            boolean isXLabelTime = false;
            // Time is shown in minutes and never gets a log10 prefix.
            if (xLabel.equals("Time")) {
                xAxisPanel.setLabel(TIME_MIN_STR);
                isXLabelTime = true;
            }

            if (nanoFilter.getYParameter().isPresent()) {

                ParameterType yParameterType = nanoFilter.getYParameter().get();
                String yLabel = yParameterType.toString();

                // Same logic as above except for y-axis
                if (isOverlay && getFilterList().size() > 0) {
                    IFCSFacade lastOverlayFCSFacade = getFilterList().get(getFilterList().size() - 1).getSourceFCS();
                    yLabel = Stream.of(lastOverlayFCSFacade.getParameterTypes()).filter(parameter -> parameter.equals(yParameterType)).findFirst().get().toString();
                }

                yAxisPanel.setLabel(yLabel.equals("Width") ? NanoGUIGetter.getInstance().getNanoGUI().getTriggerChannelWidth() : yLabel);

                boolean isYLabelTime = false;
                if (yLabel.equals("Time")) {
                    yAxisPanel.setLabel(TIME_MIN_STR);
                    isYLabelTime = true;
                }

                // Store the original Y Axis label
                if (null != yAxisPanel.getLabel()) {

                    if (nanoFilter.ylog && !isYLabelTime) {
                        yAxisPanel.storeRotatedText("log10(" + yAxisPanel.getLabel() + ")",
                                25 - 8, (int) ((yAxisPanel.getHeight() / 2.0) + 50));
                    } else {
                        yAxisPanel.storeRotatedText(yAxisPanel.getLabel(),
                                25, (int) ((yAxisPanel.getHeight() / 2.0) + 25));
                    }
                }

                // Store the original X Axis Label
                if (null != xAxisPanel.getLabel()) {

                    if (nanoFilter.xlog && !isXLabelTime) {
                        xAxisPanel.storeLabelString("log10(" + xAxisPanel.getLabel() + ")",
                                (int) ((xAxisPanel.getWidth() / 2.0) - (xAxisPanel.getLabel().length() * 2) - 15),
                                (int) (xAxisPanel.getHeight() - 3));
                    } else {

                        xAxisPanel.storeLabelString(xAxisPanel.getLabel(),
                                (int) ((xAxisPanel.getWidth() / 2.0) - (xAxisPanel.getLabel().length() * 2) + 20),
                                (int) (xAxisPanel.getHeight() - 3));
                    }
                }

                // Draw the normal axis label font
                yAxisPanel.setDrawRotText(true);
                xAxisPanel.setDrawLabelText(true);
            } else {

                // 1D graphs always label the y axis with event counts.
                yAxisPanel.storeRotatedText("# Events", 25, (int) ((getHeight() / 2.0) + 10));
                yAxisPanel.setDrawRotText(true);
                yAxisPanel.setLabel(null);

                // Store the original X Axis Label
                if (null != xAxisPanel.getLabel()) {

                    if (nanoFilter.xlog && !isXLabelTime) {
                        xAxisPanel.storeLabelString("log10(" + xAxisPanel.getLabel() + ")",
                                (int) ((xAxisPanel.getWidth() / 2.0) - (xAxisPanel.getLabel().length() * 2) - 15),
                                (int) (xAxisPanel.getHeight() - 3));
                    } else {

                        xAxisPanel.storeLabelString(xAxisPanel.getLabel(),
                                (int) ((xAxisPanel.getWidth() / 2.0) - (xAxisPanel.getLabel().length() * 2) + 20),
                                (int) (xAxisPanel.getHeight() - 3));
                    }

                    xAxisPanel.setDrawLabelText(true);
                }
            }

            // Sets up the default tick height values for x-axis and y-axis
            int num_ticks = 5;
            // Each decade is the smallest d with max / 10^d <= 10. For example, an xmax of
            // 10,000,000 gives d = 6. 1D graphs use maxh; 2D graphs use the filter's y maximum.
            int xdecade = 0;

            // Calculates the proper number increases for the graph axis values
            while ((nanoFilter.getXmax() / Math.pow(10, xdecade)) > 10)
                xdecade++;
            int ydecade = 0;
            if (!is1DGraph)
                while ((nanoFilter.getYmax() / Math.pow(10, ydecade)) > 10)
                    ydecade++;
            else
                while ((maxh / Math.pow(10, ydecade)) > 10)
                    ydecade++;
            graphYdecade = ydecade;
            xAxisPanel.storeTickInfo(num_ticks, xdecade, maxh);
            yAxisPanel.storeTickInfo(num_ticks, ydecade, maxh);
            xAxisPanel.rebuildAxisMenu();
            yAxisPanel.rebuildAxisMenu();
            xAxisPanel.setDrawTicks(true);
            yAxisPanel.setDrawTicks(true);
        }

        // Repaint on the JavaFX application thread
        Platform.runLater(() -> {
            // drawOnGraphics may run off the JavaFX thread, so the repaints are queued and happen
            // after it returns.
            xAxisPanel.repaint();
            yAxisPanel.repaint();
            graphPanel.repaint();
        });
    }

    /**
     * Indices above the last label are clamped to it. A negative y index yields an empty y label,
     * as for a 1D graph.
     */
    private Pair<String, String> getParameterLabels(String[] customGraphAxisLabels, int xIndex, int yIndex) {

        // index value to see when Y axis should be disabled
        int maxIndexValue = customGraphAxisLabels.length - 1;

        // get normal value if not exceeding max, get max value if exceeding max index value
        xIndex = getParameterLabelIndex(xIndex, maxIndexValue);

        String xLabel = customGraphAxisLabels[xIndex];

        yIndex = getParameterLabelIndex(yIndex, maxIndexValue);

        //also check if this is 2D, if false, y index needs to be disabled (-1)
        // if 1D, we set the default width x and y as events
        boolean is2D = yIndex > -1;
        String yLabel = is2D ? customGraphAxisLabels[yIndex] : "";

        return new Pair<>(xLabel, yLabel);
    }

    private int getParameterLabelIndex(int index, int maxIndexValue) {
        return index > maxIndexValue ? maxIndexValue : index;
    }

    /**
     * Retuns the image that represents what is shown in the plot Panel
     *
     * @return : Buffered Image
     */
    public BufferedImage getCopyImage(boolean showGates, boolean showExperimentName) {

        // The extra 50 pixels hold the gate and file text below the plot.
        int offset = showGates ? 50 : 0;

        Canvas canvas = new Canvas();
        canvas.setWidth(this.getWidth());
        canvas.setHeight(this.getHeight() + offset);

        GraphicsContext g2 = canvas.getGraphicsContext2D();

        // Redraw the axes and the graph
        this.drawOnGraphics(true);
        this.xAxisPanel.repaint();
        this.yAxisPanel.repaint();
        this.graphPanel.repaint();

        if (showGates) {
            String header = "";

            for (int i = 0; i < this.getNanoFilter().getIncludeGates().size(); i++) {
                header += this.getNanoFilter().getIncludeGates().get(i).getName();

                // Will not contain commas if not needed
                if (i + 1 != this.getNanoFilter().getIncludeGates().size())
                    header += ", ";
            }

            // No include gates gives the header "Ungated"; several gates are joined with ", ".
            if (header.equals(""))

                header = "Ungated";

            g2.setFill(Color.WHITE);

            g2.fillRect(0, this.getHeight(), this.getWidth(), this.getHeight() + 50);

            g2.setFill(Color.BLACK);

            if (showExperimentName) {
                String experimentName = NanoGUI.returnGUI().getSelectedFCS().getFileName();
                // The text is drawn at fixed y positions 375 and 390, and the snapshot drawn
                // afterwards covers rows 0 to getHeight().
                g2.fillText("Gate: " + header, 25, 375);
                g2.fillText("File: " + experimentName, 25, 390);
            } else {
                g2.fillText("Gate: " + header, 25, 375);
            }

        }

        WritableImage wri = new WritableImage((int) this.getWidth(), (int) this.getHeight());

        // Node snapshots must be taken on the JavaFX thread; runAndWait blocks until the image is
        // filled.
        PlatformImpl.runAndWait(() -> this.snapshot(null, wri));

        g2.drawImage(wri, 0, 0);

        WritableImage finalWri = new WritableImage((int) this.getWidth(), (int) this.getHeight() + offset);

        PlatformImpl.runAndWait(() -> canvas.snapshot(null, finalWri));

        BufferedImage bi = new BufferedImage((int) this.getWidth(), (int) this.getHeight() + offset, BufferedImage.TYPE_INT_ARGB);

        SwingFXUtils.fromFXImage(finalWri, bi);

        return bi;
    }

    /**
     * repaints the axes and the plot panel
     */
    public void repaint() {
        this.drawOnGraphics(true);
    }

    public void repaint(boolean drawAxes){
        this.drawOnGraphics(drawAxes);
    }

    public Stack<GraphCornerPts> getZoomList() {
        return this.zoomList;
    }

    public boolean isZoomed() {
        return isZoomed;
    }

    public void setZoomed(boolean isZoomed) {
        this.isZoomed = isZoomed;
    }

    public void setUnifiedZoomed(boolean isUnifiedZoomed) {
        this.isUnifiedZoom = isUnifiedZoomed;
    }

    public GraphCornerPts getDefaultZoom() {
        return this.defaultZoom;
    }

    public void setDefaultZoom(GraphCornerPts defaultZoom) {
        this.defaultZoom = defaultZoom;
    }


    public void loadTemplateZoom(int xMin, int yMin, int xMax, int yMax) {

        // A bound equal to a default (0 or 10,000,000) means the template carries no zoom, so
        // nothing is pushed or changed.
        if (xMin == 0 || yMin == 0 || xMax == NanoPlotterPanel.MAX_BOUNDS || yMax == NanoPlotterPanel.MAX_BOUNDS)
            return;

        int histoHeight = 0;
        if (is1DGraph)
            histoHeight = parent.getNanoGraph().highestEventCount;
        GraphCornerPts zoomSetting = new GraphCornerPts(parent.getNanoGraph().nanoFilter.getXmin(), parent.getNanoGraph().nanoFilter.getXmax(), parent.getNanoGraph().nanoFilter.getYmin(), parent.getNanoGraph().nanoFilter.getYmax(), histoHeight, PointScale.NONE);
        // The current bounds are saved on the zoom stack before being replaced, so they can be
        // restored later.
        parent.getNanoGraph().getZoomList().push(zoomSetting);
        parent.getNanoGraph().nanoFilter.setXMin(xMin);
        parent.getNanoGraph().nanoFilter.setYMin(yMin);
        parent.getNanoGraph().nanoFilter.setXMax(xMax);
        parent.getNanoGraph().nanoFilter.setYMax(yMax);

        parent.getNanoGraph().zoomPlotSpecsCleanup();
        parent.getNanoGraph().repaint();
    }

    public void loadTemplateType(String plotType) {

        // "Contour" and "Density" are matched exactly. Any other name selects the plain 2D mode,
        // and on 1D graphs it changes nothing.
        if (plotType.equals("Contour")) {
            parent.densityBtn.setGraphic(new ImageView(new Image("images/mode.png")));
            parent.getNanoGraph().isContour = true;
            parent.getNanoGraph().nanoFilter.setDensity(false);
        } else if (plotType.equals("Density")) {
            parent.densityBtn.setGraphic(new ImageView(new Image("images/mode2.png")));
            parent.getNanoGraph().isContour = false;
            parent.getNanoGraph().nanoFilter.setDensity(true);
        } else if (is1DGraph) {
            return;
        } else {
            parent.densityBtn.setGraphic(new ImageView(new Image("images/mode1.png")));
            parent.getNanoGraph().isContour = false;
            parent.getNanoGraph().nanoFilter.setDensity(false);
        }

        // The shared flag is set so the filters are updated again for the new plot type.
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
        parent.parentUpdateAll();
        parent.getNanoGraph().repaint();
    }

    //"Cleanup" graph elements that need to be adjusted due to the current zoom settings.
    public void zoomPlotSpecsCleanup() {

        // isMaxZoom must be cleared and isZoomed set before updateZoom. Otherwise, with no pending
        // zoomRefresh values, updateZoom would take the max-zoom branch and overwrite the bounds
        // the caller just set with the full-range defaults.
        isMaxZoom = false;
        isZoomed = true;
        updateZoom();
        setUnifiedZoomed(false);
        parent.updateButtonParams();
        parent.isInitialDefaultZoom = false;
        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
        parent.parentUpdateAll();
        repaint();
    }

    public NanoGate getCurrentNanoGate() {
        return currentNanoGate;
    }

    public void setCurrentNanoGate(NanoGate currentNanoGate) {
        this.currentNanoGate = currentNanoGate;
    }

    public PlotAxis getXAxisPanel() {
        return xAxisPanel;
    }

    public void setxAxisPanel(PlotAxis xAxisPanel) {
        this.xAxisPanel = xAxisPanel;
    }

    public PlotAxis getYAxisPanel() {
        return yAxisPanel;
    }

    public void setyAxisPanel(PlotAxis yAxisPanel) {
        this.yAxisPanel = yAxisPanel;
    }

    public boolean getIsManualCompensation() {
        return isManualCompensation;
    }


    public Label getManualCompensationXAxisLabel() {
        return manualCompensationXAxisLabel;
    }

}
