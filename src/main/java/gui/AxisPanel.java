/*
 * Draws one axis strip of a NanoGraph plot on its own canvas and lets the user pick which measured
 * parameter that axis shows. rebuildAxisMenu builds a context menu from getAxisParameterTypes.
 * Choosing an item first passes deleteGateFromGraph, which asks for confirmation and removes the
 * graph's gates, then changes the X or Y parameter of the graph's NanoFilter, and of every overlay
 * filter, and raises MeasurementsDistributeThread.mShouldUpdateFilters. Drawing is deferred:
 * callers store tick counts and text with storeTickInfo, storeLabelString and storeRotatedText,
 * then set the matching draw flags. repaint draws each flagged part once and clears its flag. Tick
 * drawing picks a linear, log, time or 1D-histogram routine per tick index and records tick pixel
 * positions in xAxisTicks or yAxisTicks.
 */
package gui;

import controller.wolf.ApplicationLaserCombo;

import data.structure.MeasurementsDistributeThread;
import data.structure.NanoGUIModel;

import enums.WorkflowStatus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;

import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

import model.SortingControlsModel;
import model.UnknownLaserComboTypeParameters;
import model.data.AbstractLaserComboTypeParameters;
import model.data.NanoGate;
import model.data.ParameterHeightAreaProperty;
import model.data.ParameterType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import overlay.OverlayDataHousingInterface;

import utilities.Constants;

public class AxisPanel extends PlotAxis {
    private static final Logger log = LogManager.getLogger(AxisPanel.class);
    /**
     * Both contexts come from this canvas. g2 is set in the constructor and g3 on each tick pass;
     * g3 draws the base "10" of log-axis labels.
     */
    private GraphicsContext  g2, g3;
    /**
     * One-shot requests consumed by repaint; each draw method resets its own flag after drawing.
     */
    private boolean          drawRotText, drawLabelText, drawTicks;
    protected boolean        isXAxis;
    private boolean          isAreaActive = false;
    private String           label;
    /**
     * Pixel positions of most drawn ticks, cleared and rebuilt on each tick pass. X positions are
     * measured from the 64-pixel left offset, Y positions from the top of the strip.
     */
    private ArrayList<Integer> xAxisTicks, yAxisTicks;
    private ApplicationLaserCombo appLaserCombo;
    /**
     * Deciseconds per time-axis unit; a span is divided by this to decide how many time ticks to
     * draw, up to five.
     */
    private static final int SIXTY_DECI_SECONDS = 60;
    /**
     * Position of the current parameter in the filtered parameter array, or -1 for none. On the Y
     * axis -1 also stands for the Histogram item, because each Y menu item sits one slot after its
     * parameter.
     */
    private int selectedMenuXIndex = -1;
    private int selectedMenuYIndex = -1;
    /**
     * Tick count set by storeTickInfo. The log routines overwrite it while drawing, which changes
     * how many times drawAxisTicks loops.
     */
    private int numTicks;
    private NanoGraph graph;
    /**
     * Largest value of the 1D histogram axis; it is scaled by each tick's fraction to produce that
     * tick's label.
     */
    private double maxh;
    private String rotatedStr;
    private int rotatedX;
    private int rotatedY;
    private String labelStr;
    private int labelX;
    private int labelY;
    private boolean isManualComp = false;

    /**
     * Thresholds for compact number labels in format(int); floorEntry picks the largest threshold
     * not above the value.
     */
    private static final NavigableMap<Integer, String> suffixes = new TreeMap<Integer, String>();
    static {
        suffixes.put(1_000, "k");
        suffixes.put(1_000_000, "M");
        suffixes.put(1_000_000_000, "G");
    }

    /**
     * The X strip is made 2 pixels shorter than requested. Press handling closes open menus, and
     * release handling opens them.
     */
    public AxisPanel(boolean isXAxis, NanoGraph graph, ApplicationLaserCombo appLaserCombo, int width, int height) {
        this.appLaserCombo = appLaserCombo;

        if (isXAxis == true) {
            setWidth(width);
            setHeight(height-2);
        } else {
            setWidth(width);
            setHeight(height);
        }

        g2 = getGraphicsContext2D();

        this.isXAxis = isXAxis;
        this.graph = graph;
        xAxisTicks = new ArrayList<Integer>();
        yAxisTicks = new ArrayList<Integer>();

        setOnMousePressed(evt -> pmousePressed(evt));
        setOnMouseReleased(evt -> pmouseReleased(evt));
    }

    @Override
    public void rebuildAxisMenu() {
        //Do not rebuild menu if the plot is a manual comp plot
        if (!graph.getParentPanel().isManualCompPlot()) {
            // Menus are rebuilt from the current filtered parameter list, so item positions match
            // indices into parameterTypes. A manual comp plot keeps whatever menus it already had.
            ParameterType[] parameterTypes = getAxisParameterTypes();

            // If xMenu
            if (isXAxis) {
                xmenu = new ContextMenu();
                for (int i = 0; i < parameterTypes.length; i++) {
                    String axisLabel;
                    // The Width parameter is listed under the trigger channel's width name from
                    // the main GUI rather than under its own name.
                    if ((parameterTypes[i].getOriginalName()).equals("Width")) {
                        axisLabel = NanoGUIGetter.getInstance().getNanoGUI().getTriggerChannelWidth();
                    } else {
                        axisLabel = parameterTypes[i].toString();
                    }
                    MenuItem menuItem = new MenuItem(axisLabel);
                    menuItem.setMnemonicParsing(false);
                    xmenu.getItems().add(menuItem);

                    // Captured per item so the handler knows which parameter it stands for;
                    // choosing the parameter that is already selected does nothing.
                    int parameterIndex = i;
                    menuItem.setOnAction(e -> {
                        if (parameterIndex == selectedMenuXIndex) {
                            return;
                        }

                        // Gates are tied to the current axes, so a refused confirmation leaves the
                        // axis unchanged.
                        if (!deleteGateFromGraph()) {
                            log.info("X - unable to delete from graph");
                            return;
                        }

                        // Items were added in array order, so the item's menu position equals
                        // parameterIndex.
                        selectedMenuXIndex = xmenu.getItems().indexOf(e.getTarget());

                        // Clears the graph's mPointsCalculated flag before the parameter change
                        // and then raises the shared filter-update flag. Overlay filters are
                        // switched as well, so all overlaid data uses the same X parameter.
                        graph.mPointsCalculated = false;
                        graph.getNanoFilter().changeXParameter(parameterTypes[parameterIndex]);

                        if (graph.getParentPanel().getIsOverlay()) {
                            for (NanoFilter node : graph.filterList) {
                                node.changeXParameter(parameterTypes[parameterIndex]);
                            }
                        }

                        MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

                        graph.repaint();
                    });
                }
                // Handle switching x Axis without changing Y axis
                setDefaultSelectedMenuItem(graph.getNanoFilter().getXParameter());
                // setDefaultSelectedMenuItem changes the index only when the current parameter is
                // in the new list. Otherwise the old index remains and may be past the end, so it
                // is clamped to the last parameter: an old index 9 with a 6-item list selects
                // parameterTypes[5].
                if (selectedMenuXIndex >= 0) {
                    if (selectedMenuXIndex < parameterTypes.length) {
                        graph.getNanoFilter().changeXParameter(parameterTypes[selectedMenuXIndex]);
                    } else {
                        graph.getNanoFilter().changeXParameter(parameterTypes[parameterTypes.length-1]);
                    }
                }
            } // If yMenu
            else {
                ymenu = new ContextMenu();
                // One extra pass: item 0 is Histogram, and item i stands for parameterTypes[i-1].
                for (int i = 0; i <= parameterTypes.length; i++) {
                    MenuItem menuItem;
                    if (i == 0) {
                        menuItem = new MenuItem("Histogram");
                    } else {
                        String axisLabel;
                        if ((parameterTypes[i-1].getOriginalName()).equals("Width")) {
                            axisLabel = NanoGUIGetter.getInstance().getNanoGUI().getTriggerChannelWidth();
                        } else {
                            axisLabel = parameterTypes[i-1].toString();
                        }
                        menuItem = new MenuItem(axisLabel);
                    }

                    menuItem.setMnemonicParsing(false);
                    ymenu.getItems().add(menuItem);

                    // -1 for Histogram, which matches selectedMenuYIndex after Histogram is
                    // chosen, so picking it twice is a no-op.
                    int parameterIndex = i - 1;
                    if (i == 0) {
                        menuItem.setOnAction(e -> {
                            if (parameterIndex == selectedMenuYIndex) {
                                return;
                            }

                            // Histogram mode is refused for a 2D overlay before any gate is
                            // touched.
                            if (graph.getParentPanel().getIsOverlay() && !graph.getParentPanel().getIs1D()) {
                                HelperMethods.getInstance().JFXInformationDialogModal("Histogram in 2D Overlay is not supported.");
                                return;
                            }

                            // Axis changes are allowed only in NORMAL mouse mode, and only after
                            // the gates are deleted or when there were none.
                            if (graph.mouseMode != NanoGraph.MouseMode.NORMAL || !deleteGateFromGraph()) {
                                return;
                            }

                            // Menu position minus one, giving -1 for Histogram.
                            selectedMenuYIndex = ymenu.getItems().indexOf(e.getTarget()) - 1;
                            histogramActionHandler(graph);
                        });
                    } else {
                        menuItem.setOnAction(e -> {
                            if (parameterIndex == selectedMenuYIndex) {
                                return;
                            }

                            if (graph.mouseMode != NanoGraph.MouseMode.NORMAL || !deleteGateFromGraph()) {
                                return;
                            }

                            selectedMenuYIndex = ymenu.getItems().indexOf(e.getTarget()) - 1;

                            graph.mPointsCalculated = false;
                            graph.getNanoFilter().changeYParameter(Optional.of(parameterTypes[parameterIndex]));

                            MeasurementsDistributeThread.mShouldUpdateFilters.set(true);

                            if (graph.getParentPanel().getIsOverlay()) {
                                for (NanoFilter node : graph.filterList) {
                                    node.changeYParameter(Optional.of(parameterTypes[parameterIndex]));
                                }
                            }

                            // Choosing a parameter leaves histogram mode: the graph and its graph
                            // panel both become 2D, and the parent panel gets 2D gate buttons.
                            graph.is1DGraph = false;
                            graph.graphPanel.is1DGraph = false;
                            graph.getParentPanel().add2DGateButtons();
                            graph.getParentPanel().updateButtonParams();
                            graph.repaint();
                        });
                    }
                }
                // Handle switching y Axis without changing X axis
                graph.getNanoFilter().getYParameter().ifPresent(this::setDefaultSelectedMenuItem);
                // Same clamp as for the X menu: a stale Y index past the new list selects the last
                // parameter. In histogram mode the Y parameter is empty, so the index stays -1 and
                // this is skipped.
                if (selectedMenuYIndex >= 0) {
                    if (selectedMenuYIndex < parameterTypes.length) {
                        graph.getNanoFilter().changeYParameter(Optional.of(parameterTypes[selectedMenuYIndex]));
                    } else {
                        graph.getNanoFilter().changeYParameter(Optional.of(parameterTypes[parameterTypes.length-1]));
                    }
                }
            }
        }
    }

    /**
     * Switches the graph to a 1D histogram by emptying the filter's Y parameter, marking graph and
     * graph panel as 1D, swapping in 1D gate buttons and raising the filter-update flag. The 2D
     * overlay check repeats the menu handler's guard, so a direct call is refused as well;
     * mPointsCalculated is cleared even then.
     */
    private void histogramActionHandler(NanoGraph parent) {
        parent.mPointsCalculated = false;

        if (parent.getParentPanel().getIsOverlay() && !parent.getParentPanel().getIs1D()) {
            HelperMethods.getInstance().JFXInformationDialogModal("Histogram in 2D Overlay is not supported.");
        } else {
            parent.getNanoFilter().changeYParameter(Optional.empty());
            parent.is1DGraph = true;
            parent.graphPanel.is1DGraph = true;
            parent.getParentPanel().add1DGateButtons();
            MeasurementsDistributeThread.mShouldUpdateFilters.set(true);
            parent.getParentPanel().updateButtonParams();
            parent.repaint();
        }
    }

    /**
     * Finds the parameter by reference identity in the filtered list and stores its position for
     * this axis. When the parameter is absent, the previous index is left unchanged; if it
     * appeared twice, the last match would win.
     */
    @Override
    public void setDefaultSelectedMenuItem(ParameterType parameterType) {
        ParameterType[] axisMenuParameters = getAxisParameterTypes();
        for (int i = 0; i < axisMenuParameters.length; ++i) {
            if (axisMenuParameters[i] == parameterType) {
                if (isXAxis)
                    selectedMenuXIndex = i;
                else
                    selectedMenuYIndex = i;
            }
        }
    }

    /**
     * A primary click while a menu is open only closes that menu.
     */
    protected void pmousePressed(MouseEvent evt) {
        if (evt.getButton() == MouseButton.PRIMARY) {
            if (xmenu != null && xmenu.isShowing()) {
                xmenu.hide();
                return;
            }

            if (ymenu != null && ymenu.isShowing()) {
                ymenu.hide();
                return;
            }
        }
    }

    /**
     * A right click or control-click opens this axis's menu at the pointer. This is skipped
     * outside NORMAL mouse mode, without a filter, or on a manual comp plot. The menus must
     * already have been built by rebuildAxisMenu.
     */
    protected void pmouseReleased(MouseEvent evt) {
        if (evt.getButton() == MouseButton.SECONDARY || evt.isControlDown()) {
            if (graph.mouseMode != NanoGraph.MouseMode.NORMAL
                || graph.getNanoFilter() == null
                || graph.getParentPanel().isManualCompPlot()) {
                return;
            }

            if (isXAxis == true) {

                //Show xmenu at position where the right click occurred.
                xmenu.show((Node) evt.getTarget(),evt.getScreenX(), evt.getScreenY());

            } else {
                // A 1D overlay offers no Y parameter menu.
                if (graph.getParentPanel().getIsOverlay() && graph.getParentPanel().getIs1D()) return;

                ymenu.show((Node) evt.getTarget(),evt.getScreenX(), evt.getScreenY());
            }


        }
    }

    /**
     * Only the tick count and the 1D maximum are kept; decade is not stored.
     */
    @Override
    public void storeTickInfo(int ticks, int decade, double maxh) {
        numTicks = ticks;
        this.maxh = maxh;
    }

    /**
     * Clears the whole strip and both tick lists, then draws one tick per index with the routine
     * chosen for the axis. flexCount carries the next log-axis exponent from one index to the
     * next. flexFlag and singleFlex are passed by value and recomputed inside each log call. Ticks
     * are drawn once per setDrawTicks(true), since the flag is cleared at the end.
     */
    @Override
    public void drawAxisTicks(GraphicsContext g2) {
        g2.clearRect(0, 0, getWidth(), getHeight());

        // Groups thousands with commas, so 4500 prints as 4,500.
        DecimalFormat decFormatter = new DecimalFormat("###,###,###,###");
        DecimalFormat timeFormatter = new DecimalFormat("###,###");

        int digitCount = 1;
        boolean flexFlag = false;
        boolean singleFlex = false;
        double flexCount = 1.0;


        g3 = this.getGraphicsContext2D();

        // The last index of the 1D axis; with five ticks it is 4, so the top label equals maxh.
        int maxTotalTick = numTicks - 1 ;

        xAxisTicks.clear();
        yAxisTicks.clear();

        for (int i = 0; i < numTicks; i++) {
            if (isXAxis) {
                if (getLabel() != null && getLabel().equals("Time (min)")) {
                    drawXLinearTimeTicks(i);
                } else if (!graph.getNanoFilter().xlog) {
                    drawXLinearTicks(i, decFormatter, 1);
                } else {
                    flexCount = drawXLogTicks(i, flexCount, singleFlex, flexFlag);
                }
            } else {
                if (numTicks != i) {
                    if (graph.is1DGraph) {
                        drawYLinear1DTicks(i, digitCount, maxTotalTick, decFormatter);
                    } else {
                        if (getLabel() != null && getLabel().equals("Time (min)")) {
                            drawYLinearTimeTicks(i, timeFormatter);
                        } else if (!graph.getNanoFilter().ylog) {
                            drawYLinear2DTicks(i, decFormatter, 1);
                        }
                        else {
                            flexCount = drawYLog2DTicks(i, flexCount, flexFlag, singleFlex, decFormatter);
                        }
                    }
                }
            }
        }

        drawTicks = false;

    }

    /**
     * Draws only indices 0, 2 and 4: bottom, a rounded midpoint and top. The midpoint is half of
     * maxh rounded to a power of ten one digit below maxh's leading digit, with ties rounding up.
     * For maxh 4500 and height 200: digit 2, midNum 2250, remainder 50, distance 50, so midNum
     * becomes 2300, and the tick sits at 200 - 102.2, truncated to 97. Only the midpoint is added
     * to yAxisTicks.
     */
    private void drawYLinear1DTicks(int i, int digitCount, int maxTotalTick, DecimalFormat decFormatter) {
        if (i == 0) {
            // A 5-pixel tick at the right edge, between x 59 and 64, one pixel above the bottom.
            g2.strokeLine(64, getHeight() - 1, 59, getHeight() - 1);

            double tick = (double)i / (double)maxTotalTick;
            double total = tick * maxh;

            String label = decFormatter.format(total);
            HelperMethods.drawRotateText(g2, 54, getHeight(), 270, label);
        } else if (i == 2) {
            double midNum = 0.5 * maxh;

            int digit = (int) (Math.log10(maxh) - digitCount);

            double remainder = midNum % (Math.pow(10, digit));

            double distanceToNextStep = Math.pow(10, digit) - remainder;

            if (distanceToNextStep > remainder) {
                midNum -= remainder;
            } else {
                midNum += distanceToNextStep;
            }

            double totalNum = maxh;

            int halfway = (int)(getHeight() - ((midNum / totalNum) * getHeight()));
            g2.strokeLine(64, halfway, 59, halfway);
            yAxisTicks.add(halfway);

            String label = decFormatter.format(midNum);
            HelperMethods.drawRotateText(g2, 54, halfway + 7, 270, label);
        } else if (i == 4) {
            g2.strokeLine(64, 1, 59, 1);

            double tick = (double)i / (double)maxTotalTick;
            double total = tick * maxh;

            String label = decFormatter.format(total);
            // The top label's anchor moves down 8 pixels for each character of the label.
            HelperMethods.drawRotateText(g2, 54, 8 * label.length(), 270, label);
        }
    }

    /**
     * With the 15-pixel-wide rectangles used here, x is just the rectangle's x, and y is its
     * vertical middle plus 15. For a rectangle at (57, H-44) with height 17, the text goes at (57,
     * H-21).
     */
    @Override
    public void drawCenteredString(GraphicsContext g, String text, Rectangle rect) {
        int x = rect.xProperty().intValue() + ((int) rect.getWidth() - 15) / 2;
        int y = rect.yProperty().intValue() + (int)(rect.getHeight()) / 2 + 15;

        // Back the string up a little if it would run past the right edge.
        if (x < getWidth() && (x + 15 > getWidth())) {
            g.fillText(text, x - 15, y);
        } else {
            g.fillText(text, x, y);
        }
    }

    /**
     * Labels a log Y axis by exponent: each label is the base-10 exponent printed as %3.1f next to
     * a "10" drawn by g3. numTicks is reset to the whole decades spanned plus one, so limits 10
     * and 100000 give exponents 1 to 5 and five ticks. A span of at most one decade sets flexFlag
     * for ticks between whole decades. If that span yields two ticks or fewer, it becomes three
     * with singleFlex set, so limits 100 and 1000 give one middle tick labelled 2.5.
     */
    private double drawYLog2DTicks(int i, double flexCount, boolean flexFlag, boolean singleFlex, DecimalFormat decFormatter) {
        double ymin2 = Math.log10(graph.getNanoFilter().getYmin());
        double ymax2 = Math.log10(graph.getNanoFilter().getYmax());

        numTicks = (int) ((Math.ceil(ymax2) - Math.floor(ymin2))+1);

        if ((ymax2-ymin2) <= 1) {
            if (numTicks <= 2) {
                numTicks = 3;
                singleFlex = true;
            }

            flexFlag = true;
        }

        if (i == 0) {
            g2.strokeLine(64, getHeight() - 1, 59, getHeight() - 1);

            String label = String.format("%3.1f", ymin2);
            g2.fillText(label, 39, getHeight() - 15 + 2);
            g3.fillText("10", 34, getHeight() - 1);

            // The first interior exponent is the range midpoint when the span is at most a decade.
            // Otherwise it is the first whole decade above the floor of the minimum, so 1.3 gives
            // 2.0.
            if (Math.ceil(ymin2) % 1.0 != 0.0) {
                flexCount = Math.ceil(ymin2);
            }
            else if (flexFlag) {
                flexCount = (((ymax2-ymin2)/2) + ymin2);
            }
            else {
                flexCount = Math.floor(ymin2) + 1.0;  //Allows multiples of 10
            }

        } else if (i == numTicks - 1) {
            g2.strokeLine(64, 1, 59, 1);

            String label = String.format("%3.1f", ymax2);
            g2.fillText(label, 39, 10);
            g3.fillText("10", 34, 22);
        } else {

            // yPos is measured up from the bottom. The exponent is rounded to one decimal before
            // it is compared with the ends.
            double yPos =  (flexCount - ymin2)/(ymax2 - ymin2) * getHeight();

            yPos = Math.round(yPos);
            flexCount  = Math.round(flexCount * 10)/10.0D;
            if ((flexCount != ymin2) || (flexCount != ymax2)) {
                // The tick is drawn only when it lies more than 35 pixels below the top and more
                // than 16 pixels above the bottom, which keeps it clear of the end labels, and
                // never at an end exponent.
                if ((getHeight() - (int)yPos) > 35 && (getHeight() - (int)yPos + 10) < (getHeight() - 15 + 9)) {
                    if (flexCount != ymin2 && flexCount != ymax2) {
                        g2.strokeLine(64, getHeight() - (int) yPos, 59, getHeight() - (int) yPos);
                        yAxisTicks.add((int)(getHeight() - yPos));

                        String label = String.format("%3.1f", flexCount);
                        g2.fillText(label, 39, getHeight() - (int) yPos);
                        g3.fillText("10", 29, getHeight() - (int) yPos + 14);
                    }
                }
            }

            // With more than one tick in a short span, one extra tick goes halfway into the larger
            // gap. That is toward the minimum when the current tick is in the upper half,
            // otherwise toward the maximum, and the same edge limits apply.
            if (flexFlag && !singleFlex) {
                if ((flexCount - ymin2) > (ymax2 - flexCount)) {
                    double flexNum = ((flexCount - ymin2)/2) + ymin2;
                    int flexPos = (int)yPos /2;
                    if ((getHeight() - flexPos) > 35 && (getHeight() - flexPos) < (getHeight() - 15 + 9)) {
                        g2.strokeLine(64, getHeight() - flexPos, 59, getHeight() - flexPos);
                        yAxisTicks.add((int) getHeight() - flexPos);

                        String label = String.format("%3.1f", flexNum);
                        g2.fillText(label, 39, getHeight() - flexPos);
                        g3.fillText("10", 24, getHeight() - flexPos + 10);
                    }
                } else {
                    double flexNum = ((ymax2 - flexCount)/2) + flexCount;
                    int flexPos = ((int) getHeight() - (int) yPos) / 2 + (int) yPos;
                    if ((getHeight() - flexPos) > 35 && (getHeight() - flexPos) < (getHeight() - 15 + 9)) {
                        g2.strokeLine(64, getHeight() - flexPos, 59, getHeight() - flexPos);
                        yAxisTicks.add((int) getHeight() - flexPos);

                        String label = String.format("%3.1f", flexNum);
                        g2.fillText(label, 39, getHeight() - flexPos);
                        g3.fillText("10", 24, getHeight() - flexPos + 10);
                    }
                }
            }
            // Advances to the next whole decade for the next index.
            flexCount += 1.0;
        }
        return flexCount;
    }

    /**
     * Both limits are divided by divisor, and callers pass 1. The step is a multiple of a power of ten
     * one digit below the range. Min 0 and max 5000 give factor 100, 10 groups of five, a step of
     * 1500 and a first tick at 1500. The min itself is labelled at the bottom, only for tickIndex
     * 0.
     */
    private void drawYLinear2DTicks(int tickIndex, DecimalFormat decFormatter, int divisor) {
        double min = (graph.getNanoFilter().getYmin())/divisor;
        double max = (graph.getNanoFilter().getYmax())/divisor;

        // take only the number of digits on the left of the decimal point - 1
        double stepDigit = (int) Math.log10(max - min);
        int factor = (int) Math.pow(10, stepDigit - 1);

        String label;
        int availableTicksInFive;
        int step = 0, minimumTick = 0, minTickLocation = 0, pixelPerStep = 0;
        int tickValue = 0, tickLocation = 0;
        // A range below 10, including zero, gives factor 0. Every tick then shows int(min), and
        // ticks sit 56 pixels apart per index, because the index is multiplied by 7 and then by 8.
        if (factor <= 0) {
            minimumTick = 0;
            double valuePerPixel = 0;
            tickValue = (int) min;
            tickIndex *= 7;
            tickLocation = tickIndex * 8;
        }else {
            int minFactor = (int) (min / factor);
            int maxFactor = (int) (max / factor);
            availableTicksInFive = (maxFactor - minFactor) / 5;
            if (availableTicksInFive == 0)
                step = factor;
            else
                step = factor * ((availableTicksInFive / 5) + 1) * 5;

            // The first tick is min + step rounded down to a multiple of factor.
            minimumTick = (int) ((min + step) / factor) * factor;
            double valuePerPixel = (max - min) / getHeight();
            int sub;
            if (minimumTick > min)
                sub = (int) (minimumTick - min);
            else
                sub = (int) (min - minimumTick);
            // Pixel offsets come from the value per pixel; sub is the absolute distance between
            // min and the first tick.
            minTickLocation = (int) (sub / valuePerPixel);
            pixelPerStep = (int) (step / valuePerPixel);

            tickValue = minimumTick + (tickIndex * step);
            tickLocation = minTickLocation + (tickIndex * pixelPerStep);

            // A negative location, which would put the tick below the strip, stops this index.
            if (getHeight() - tickLocation  >  getHeight()) {
                return;
            }
        }

        if (tickIndex == 0) {
            HelperMethods.drawRotateText(g2, 54, getHeight(), 270, format((int) min));
        }

        label = format(tickValue);
        int yPosition = (int) getHeight() - tickLocation;
        g2.strokeLine(64, yPosition, 59, yPosition);
        yAxisTicks.add(yPosition);

        // A label within 15 pixels of the top edge is anchored 25 pixels below its tick instead of
        // 10.
        if (((yPosition - 15) < 0) && ((yPosition + 10) > 0)) {
            HelperMethods.drawRotateText(g2, 54, 25 + yPosition, 270, label);
        } else {
            HelperMethods.drawRotateText(g2, 54, 10 + yPosition, 270, label);
        }
    }

    /**
     * Y limits are in deciseconds and labels in minutes, with the step part divided by 600. The
     * tick count is the span in units of 60 deciseconds, modulo 5, when under five units, and 5
     * otherwise. Indices at or past that count return before it is raised to 2, so a span under 60
     * draws nothing and a span of 60 to 119 draws only the bottom tick. For min 0, max 3000 and
     * height 200: 5 ticks, 750 deciseconds per step, 15 per pixel and 50 pixels per step, so tick
     * 2 reads 2.5 at y 100.
     */
    private void drawYLinearTimeTicks(int tickIndex, DecimalFormat decFormatter) {
        float maxDeciSecs = graph.getNanoFilter().getYmax();
        float minDeciSecs = graph.getNanoFilter().getYmin();

        int availableTicksInFive;
        int deciSecsPerStep, pixelsPerStep, xPosition;
        float tickValue = 0;

        String label;
        int tickLocation = 0;

        if ((int)(maxDeciSecs - minDeciSecs)/SIXTY_DECI_SECONDS < 5 )
            availableTicksInFive = ((int)(maxDeciSecs - minDeciSecs)/SIXTY_DECI_SECONDS) % 5;
        else
            availableTicksInFive = 5;
        if (tickIndex >= availableTicksInFive)
            return;

        if(availableTicksInFive < 2)
            availableTicksInFive = 2;
        int deltaDeciSecs = (int)(maxDeciSecs - minDeciSecs);
        deciSecsPerStep = deltaDeciSecs / (availableTicksInFive - 1);
        double deciSecsPerPixel = deltaDeciSecs / getHeight();
        pixelsPerStep = (int) (deciSecsPerStep / deciSecsPerPixel);

        // deci-seconds to minutes
        tickValue = tickIndex * deciSecsPerStep / 600.0F;
        tickValue += minDeciSecs / Constants.DECI_SECONDS_PER_MINUTE;

        // Measured down from the top, so tick 0 sits on the bottom edge; a location at or above
        // the top is pulled to y 2.
        tickLocation = (int)getHeight() - (tickIndex * pixelsPerStep);
        if (tickLocation <= 0)
            tickLocation = 2;

        label = format(tickValue);
        g2.strokeLine(64,tickLocation, 59, tickLocation);
        yAxisTicks.add(tickLocation);

        // xPosition is the anchor along the strip for the rotated label. It is the bottom edge for
        // the first tick and near the top for the last. Other labels sit just below their tick: 10
        // pixels for labels of three or more characters, 5 for shorter ones.
        if (tickIndex == 0)
            xPosition = (int)getHeight();
        else if ((tickIndex+1) == availableTicksInFive)
            xPosition = 15 + (label.length() * 2);
        else if (label.length() >= 3)
            xPosition = tickLocation + 10;
        else
            xPosition = tickLocation + 5;

        HelperMethods.drawRotateText(g2, 54, xPosition, 270, label);
    }

    /**
     * Mirrors the Y log routine along the width after the 64-pixel offset, except that both
     * exponents are first rounded to one decimal, so a limit whose log is 2.97 is treated as 3.0.
     * Ticks are 5-pixel marks at the top of the strip, with labels near the bottom and the "10"
     * halfway down. Interior whole-decade ticks keep their label's left edge more than 79 pixels
     * from the left and below width minus 25, and xAxisTicks stores positions relative to the
     * offset.
     */
    private double drawXLogTicks(int i, double flexCount, boolean singleFlex, boolean flexFlag) {
        double xmin2 = Math.log10(graph.getNanoFilter().getXmin());
        double xmax2 = Math.log10(graph.getNanoFilter().getXmax());

        xmin2 = Math.round(xmin2*10)/10.0D;
        xmax2 = Math.round(xmax2*10)/10.0D;

        numTicks = (int) ((Math.ceil(xmax2) - Math.floor(xmin2))+1);

        if ((xmax2-xmin2) <= 1) {
            if(numTicks <= 2 ) {
                numTicks = 3;
                singleFlex = true;
            }

            flexFlag = true;
        }

        if (i == 0) {
            g2.strokeLine(64, 0, 64, 5);
            String label = String.format("%3.1f", xmin2);
            // Exponent labels sit 29 pixels above the bottom edge: height - 59 + 15 + 15.
            g2.fillText(label, 64, getHeight() - 59 + 15 + 15);
            g3.fillText("10", 57, getHeight() / 2 + 5);

            if ((Math.ceil(xmin2) % 1.0) != 0) {
                flexCount = Math.ceil(xmin2);
            }
            else if (flexFlag) {
                flexCount = (((xmax2-xmin2)/2) + xmin2);
            }
            else {
                flexCount = Math.floor(xmin2) + 1.0;  //Allows multiples of 10
            }
        } else if (i == numTicks - 1) {
            g2.strokeLine(getWidth() - 1, 0, getWidth() - 1, 5);

            String label = String.format("%3.1f", xmax2);
            g2.fillText(label, getWidth() - 1 - 15, getHeight() - 59 + 15 + 15);
            g3.fillText("10", getWidth() - 8 - 15, getHeight() / 2 + 5);
        } else {
            double xPos =  (flexCount - xmin2)/(xmax2 - xmin2) * (getWidth() - 64);

            xPos = Math.round(xPos);
            flexCount  = Math.round(flexCount * 10)/10.0D;

            if ((flexCount != xmin2) || (flexCount != xmax2)) {
                if ((64 + (int)xPos - 5) < (getWidth() - 30 + 5) && (64 + (int)xPos - 5) > 64 + 15) {
                    if (flexCount != xmin2 && flexCount != xmax2) {
                        g2.strokeLine(64 + (int) xPos, 0, 64 + (int) xPos, 5);
                        xAxisTicks.add((int)xPos);

                        String label = String.format("%3.1f", flexCount);
                        g2.fillText(label, 64 + ((int) xPos - 5), getHeight() - 59 + 15 + 15);
                        g3.fillText("10", 64 + ((int) xPos - 12), getHeight() / 2 + 5);
                    }
                }
            }
            if (flexFlag && !singleFlex) {
                if ((flexCount - xmin2) > (xmax2 - flexCount)) {
                    double num = ((flexCount - xmin2)/2) + xmin2;
                    int flexPos = (int)xPos / 2;
                    if ((64 + flexPos) < (getWidth() - 30 + 5) && (64 + flexPos) > 64 + 15) {
                        g2.strokeLine(64 + flexPos, 0, 64 + flexPos, 5);
                        xAxisTicks.add(flexPos);

                        String label = String.format("%3.1f", num);
                        g2.fillText(label, 64 + flexPos - 5, getHeight() - 59 + 15 + 15);
                        g3.fillText("10", 64 + flexPos - 10, getHeight() / 2 + 5);
                    }
                } else {
                    double num = ((xmax2 - flexCount)/2) + flexCount;
                    int flexPos = ((int) getWidth() - 64 - (int) xPos) / 2 + (int) xPos;
                    if ((64 + flexPos) < (getWidth() - 30 + 5) && (64 + flexPos) > 64 + 0) {
                        g2.strokeLine(64 + flexPos, 0, 64 + flexPos, 5);
                        xAxisTicks.add(flexPos);

                        String label = String.format("%3.1f", num);
                        g2.fillText(label, 64 + flexPos - 5, getHeight() - 59 + 15 + 15);
                        g3.fillText("10", 64 + flexPos - 10, getHeight() / 2 + 5);
                    }
                }
            }
            flexCount += 1.0;
        }
        return flexCount;
    }

    /**
     * X limits are in deciseconds and labels in minutes, laid out along the width after the
     * 64-pixel offset. Unlike the Y version, the under-five test divides the maximum rather than
     * the span, and the count is raised to 2 before indices are rejected, so at least two ticks
     * are drawn. For min 0, max 3000 and width 464: 5 ticks, 750 deciseconds and 100 pixels per
     * step, so tick 2 reads 2.5 at 200 pixels past the offset.
     */
    private void drawXLinearTimeTicks(int tickIndex) {
        int maxDeciSecs = graph.getNanoFilter().getXmax();
        int availableTicksInFive = 0;
        int deciSecsPerStep = 0, pixelsPerStep = 0, xPosition;
        float tickValue = 0;

        String label;
        int tickLocation = 0;
        float minDeciSecs = graph.getNanoFilter().getXmin();

        if ((maxDeciSecs)/SIXTY_DECI_SECONDS < 5 )
            availableTicksInFive = (int)(maxDeciSecs - minDeciSecs)/SIXTY_DECI_SECONDS % 5;
        else
            availableTicksInFive = 5;

        if(availableTicksInFive < 2)
            availableTicksInFive = 2;

        if (tickIndex >= availableTicksInFive)
            return;

        int deltaDeciSecs = (int)(maxDeciSecs - minDeciSecs);
        deciSecsPerStep = deltaDeciSecs / (availableTicksInFive - 1);
        double deciSecsPerPixel = deltaDeciSecs / (getWidth() - 64);
        pixelsPerStep = (int) (deciSecsPerStep / deciSecsPerPixel);

        // deci-seconds to minutes
        if (tickIndex == 0)
            tickValue = minDeciSecs / Constants.DECI_SECONDS_PER_MINUTE;
        else
        {
            tickValue = tickIndex * deciSecsPerStep / 600.0F;
            tickValue += minDeciSecs / Constants.DECI_SECONDS_PER_MINUTE;
        }

        tickLocation = tickIndex * pixelsPerStep;

        // A tick that would fall at or past the right edge is pulled back to the last pixel
        // column.
        if (64 + tickLocation >= getWidth())
            tickLocation = (int)getWidth() - 64 - 1;

        label = format(tickValue);
        g2.strokeLine(64 + tickLocation, 0, 64 + tickLocation, 5);
        xAxisTicks.add(tickLocation);

        // The first label starts at x 60, just left of the offset; other labels are placed 7
        // pixels left of their tick.
        if (tickIndex == 0)
            xPosition = 60;
        else
            xPosition = 64 + tickLocation - 7;

        drawCenteredString(g2, label, new Rectangle(xPosition, getHeight() - 59+15, 15, 17));
    }

    /**
     * Same step rule as drawYLinear2DTicks, applied along width - 64. For min 0, max 800 and width
     * 464: factor 10, 16 groups of five and a step of 200. The first tick is 200 at 100 pixels,
     * then 400 at 200 pixels, each labelled by format(int).
     */
    private void drawXLinearTicks(int tickIndex, DecimalFormat decFormatter, int divisor) {
        double min = graph.getNanoFilter().getXmin()/divisor;
        double max = graph.getNanoFilter().getXmax()/divisor;

        // take only the number of digits on the left of the decimal point - 1
        double stepDigit = (int) Math.log10(max - min);
        int factor = (int) Math.pow(10, stepDigit - 1);

        int availableTicksInFive = 0;

        String label;
        int step = 0, minimumTick = 0, minTickLocation = 0, pixelPerStep = 0;
        int tickValue = 0, tickLocation = 0;
        // A range below 10 gives factor 0, so every tick shows int(min) and ticks sit 56 pixels
        // apart per index.
        if (factor <= 0) {
            minimumTick = 0;
            double valuePerPixel = 0;
            tickValue = (int) min;
            tickIndex *= 7;
            tickLocation = tickIndex * 8;
        }else {

            int minFactor = (int) (min / factor);
            int maxFactor = (int) (max / factor);
            availableTicksInFive = (maxFactor - minFactor) / 5;

            if (availableTicksInFive == 0)
                step = factor;
            else
                step = factor * ((availableTicksInFive / 5) + 1) * 5;

            minimumTick = (int) ((min + step) / factor) * factor;
            double valuePerPixel = (max - min) / (getWidth() - 64);
            int sub;
            if (minimumTick > min)
                sub = (int) (minimumTick - min);
            else
                sub = (int) (min - minimumTick);
            minTickLocation = (int) (sub / valuePerPixel);
            pixelPerStep = (int) (step / valuePerPixel);

            tickValue = minimumTick + (tickIndex * step);
            tickLocation = minTickLocation + (tickIndex * pixelPerStep);
        }
        // Stops on a negative location, which would fall left of the axis start.
        if (64 + tickLocation < 64)
            return;

        // Index 0 also prints the minimum at the left end of the axis, in addition to that index's
        // own tick.
        if (tickIndex == 0)
        {
            String xLabel = format((int) min);
            drawCenteredString(g2, xLabel, new Rectangle(64, getHeight() - 59, 15, 40));
        }

        label = format(tickValue);
        g2.strokeLine(64 + tickLocation, 0, 64 + tickLocation, 5);
        xAxisTicks.add(tickLocation);

        int xPosition = 64 + tickLocation;
        drawCenteredString(g2, label, new Rectangle(xPosition - 7, getHeight() - 59 + 15, 15, 17));
    }

    /**
     * Compacts a value with k, M or G, keeping one decimal only when the number part is below 10
     * and not whole. For 1,234,567 M is used: 1234567 / 100000 is 12, printed 1.2M. For 150,000
     * the count is 1500 tenths, printed 150k, and 1,000 gives 1k.
     */
    public static String format(int value) {
        //Integer.MIN_VALUE == -Integer.MIN_VALUE so we need an adjustment here
        if (value == Integer.MIN_VALUE) return format(Integer.MIN_VALUE + 1);
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Integer, String> e = suffixes.floorEntry(value);
        Integer divideBy = e.getKey();
        String suffix = e.getValue();

        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Values below 0.1 print as 0; others get exactly one decimal, so 2.5 gives "2.5" and 3 gives
     * "3.0".
     */
    public static String format(float value) {
        if(value < 0.1)
            return "0";

        // TODO: handle negative axes
        return new DecimalFormat("##.0").format(value);
    }

    /**
     * Keeps the axis label text and position until a repaint with drawLabelText set.
     */
    @Override
    public void storeLabelString(String text, int x, int y) {
        labelStr = text;
        labelX = x;
        labelY = y;
    }

    /**
     * Draws the stored label once and clears its flag.
     */
    @Override
    public void drawLabelString(GraphicsContext g2) {
        g2.fillText(labelStr, labelX, labelY);
        drawLabelText = false;
    }

    /**
     * Keeps the rotated axis title and its anchor until a repaint with drawRotText set.
     */
    @Override
    public void storeRotatedText(String text, int x, int y) {
        rotatedStr = text;
        rotatedX = x;
        rotatedY = y;
    }

    /**
     * Moves the origin to the stored anchor and rotates 270 degrees so the text reads upward. The
     * rotation and translation are then undone in reverse order, so later drawing on the shared
     * context is unaffected.
     */
    private void drawRotatedText(GraphicsContext g2) {
        g2.translate(rotatedX, rotatedY);
        g2.rotate(3 * 90);
        g2.fillText(rotatedStr, 0, 0);
        g2.rotate(-3 * 90);
        g2.translate(-rotatedX, -rotatedY);
        drawRotText = false;
    }

    /**
     * Ticks go first because drawAxisTicks clears the whole canvas; text drawn before them would
     * be erased.
     */
    @Override
    public void repaint() {
        if (drawTicks)
            drawAxisTicks(g2);

        if (drawRotText)
            drawRotatedText(g2);

        if (drawLabelText)
            drawLabelString(g2);
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isAreaActive() {
        return isAreaActive;
    }

    @Override
    public void setAreaActive(boolean isAreaActive) {
        this.isAreaActive = isAreaActive;
    }

    /**
     * Returns the list itself, which the next tick pass clears and refills.
     */
    @Override
    public ArrayList<Integer> getxAxisTicks() {
        return xAxisTicks;
    }

    @Override
    public ArrayList<Integer> getyAxisTicks() {
        return yAxisTicks;
    }

    @Override
    public void setDrawRotText(boolean isRotText) {
        drawRotText = isRotText;
    }

    @Override
    public void setDrawLabelText(boolean isDrawLabelText) {
        drawLabelText = isDrawLabelText;
    }

    @Override
    public void setDrawTicks(boolean isDrawTicks) {
        drawTicks = isDrawTicks;
    }

    /**
     * Returns false only when the user answers No to the confirmation shown when the filter has
     * gates. Otherwise it deletes every gate of this filter and returns true, even when there were
     * none. Each gate is removed from the GUI's gate list, the sort controls and the gallery. Quad
     * and vertical gates first go through their own delete calls, and the graph's counters for
     * that type are reset.
     */
    private boolean deleteGateFromGraph() {
        boolean sorting;

        NanoGUI gui = NanoGUIGetter.getInstance().getNanoGUI();
        sorting = (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING);

        if ((graph.getNanoFilter().getGates().size() > 0) && sorting) {
            int resultVal = HelperMethods.JFXTwoOptionSelect("Continue?",
                                                             "Switching Axes will delete current gates and change other gates \n" +
                                                             " which are dependent on this axes gates.  Could stop Sorting.  Continue?",
                                                             "Potential Side Effects: Continue?",
                                                             "Yes", "No");

            // Option 1 is No; the dialog text is the same whether or not sorting is running.
            if (resultVal == 1) {
                return false; // No Selected
            }
        } else if (graph.getNanoFilter().getGates().size() > 0) {
            int resultVal = HelperMethods.JFXTwoOptionSelect("Continue?",
                                                             "Switching Axes will delete current gates and change other gates \n" +
                                                             " which are dependent on this axes gates.  Could stop Sorting.  Continue?",
                                                             "Potential Side Effects: Continue?",
                                                             "Yes", "No");
            if (resultVal == 1) {
                return false; // No Selected
            }
        }

        int numGates = graph.getNanoFilter().getGates().size();

        // Iterates over a clone so that changes to the filter's gate list during deletion don't
        // disturb the loop.
        for (NanoGate gate : (ArrayList<NanoGate>) graph.getNanoFilter().getGates().clone()) {
            if (gate.getGateType() == NanoGate.GateType.QUAD)
            {
                gate.quadDeleteGates(gui, graph.getParentPanel().parentGallery);
                graph.quadGateCount = 0;
                graph.quadGateUse = false;
            } else if (gate.getGateType() == NanoGate.GateType.VERTICAL)
            {
                gate.vertDeleteGates(gui, graph.getParentPanel().parentGallery);
                graph.vertGateCount = 0;
                graph.vertGateUse = false;
            }
            gui.getGates().remove(gate);
            gui.getSortingControlsController().deleteSortGate(gate);
            graph.getParentPanel().parentGallery.deleteGate(gate);
            // During sorting, each deleted gate also triggers clearNGS.
            if (sorting) {
                gui.getSortingControlsController().clearNGS(null);
            }
        }
        // Every plot in the gallery refreshes its gate option label before the filter's gate list
        // is emptied.
        refreshGateLabelNames(gui);
        graph.getNanoFilter().getGates().clear();
        SortingControlsModel sortingControlsModel = gui.getSortingControlsController().getModel();

        // While sorting, the sorter is reset when all five sort gate groups are now empty.
        // Otherwise, if gates were deleted, the user is asked whether to stop, and option 0 (Yes)
        // resets it.
        if (sorting) {
            if (sorting && sortingControlsModel.getG1Gates().size() == 0 && sortingControlsModel.getG2Gates().size() == 0 &&
                    sortingControlsModel.getG3Gates().size() == 0 && sortingControlsModel.getG4Gates().size() == 0 &&
                    sortingControlsModel.getG5Gates().size() == 0) {
                gui.resetSorter_UIThread();
            }
            else if (numGates > 0 && sorting) {
                int result = HelperMethods.JFXTwoOptionSelect("Stop?",
                                                              null,
                                                              "Do you want to stop Sort?",
                                                              "Yes",
                                                              "No");
                if (result == 0)
                    gui.resetSorter_UIThread();
            }
        }

        return true;
    }

    /**
     * Each plot in the GUI's current gallery updates its gate options label.
     */
    private void refreshGateLabelNames (NanoGUI gui) {
        NanoGallery gallery = gui.getGalleryUsed();
        ArrayList<NanoPlotterPanel> list = gallery.getPlots();
        for (NanoPlotterPanel panel : list) {
            panel.updateGateOptionsLabel();
        }
    }

    /**
     * Builds the menu's parameter list. Names come from the FCS laser combo, falling back to the
     * wolf combo and then the current combo whenever the earlier one is the Unknown singleton. An
     * overlay takes its parameters from its first active data set instead, but the determination
     * parameter still comes from the chosen combo. That parameter is removed, and AREA parameters
     * are removed unless area is active.
     */
    private ParameterType[] getAxisParameterTypes() {
        NanoPlotterPanel parentPanel = graph.getParentPanel();

        AbstractLaserComboTypeParameters laserWithNames;
        laserWithNames = appLaserCombo.getFCSLaserCombo();
        if (laserWithNames == UnknownLaserComboTypeParameters.getInstance()) {
            AbstractLaserComboTypeParameters wolfLaserCombo = appLaserCombo.getWolfLaserCombo();

            if (wolfLaserCombo == UnknownLaserComboTypeParameters.getInstance())
                laserWithNames = appLaserCombo.getCurrentLaserComboParameters();
            else
                laserWithNames = wolfLaserCombo;
        }

        ParameterType[] parameterTypes;
        if (parentPanel.getIsOverlay()) {
            parameterTypes = getParameterTypesForOverlay(parentPanel);
        } else {
            parameterTypes = laserWithNames.getParameterTypes();
        }

        ParameterType determination = laserWithNames.getDeterminationParameter();
        ParameterType[] parameterTypeFilteredForAxisMenus = Arrays.stream(parameterTypes)
                .filter(parameterType -> !parameterType.equals(determination))
                .toArray(ParameterType[]::new);


        if (!isAreaActive()) {
            parameterTypeFilteredForAxisMenus = Arrays
                    .stream(parameterTypeFilteredForAxisMenus)
                    .filter(parameterType -> parameterType.getParameterHeightAreaProperty() != ParameterHeightAreaProperty.AREA)
                    .toArray(ParameterType[]::new);
        }

        return parameterTypeFilteredForAxisMenus;
    }

    /**
     * Reads parameters from the first active data set of the 1D or 2D overlay model. With none
     * active it returns an empty array, which leaves a menu with nothing in it except Y's
     * Histogram item.
     */
    private ParameterType[] getParameterTypesForOverlay(NanoPlotterPanel parentPanel) {
        if (parentPanel.getIs1D()) {
            ArrayList<OverlayDataHousingInterface> activeDataHousingList = parentPanel.getOverlay1DPointModel().getActiveDataHousingList();
            if (activeDataHousingList.size() > 0) {
                return activeDataHousingList.get(0).getSourceFCS().getParameterTypes();
            }
        } else {
            ArrayList<OverlayDataHousingInterface> activeDataHousingList = parentPanel.get2DOpm().getActiveDataHousingList();
            if (activeDataHousingList.size() > 0) {
                return activeDataHousingList.get(0).getSourceFCS().getParameterTypes();
            }
        }

        return new ParameterType[0];
    }

}
