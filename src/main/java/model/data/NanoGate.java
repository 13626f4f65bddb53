/*
 * Models one selection region ("gate") on a plot and tests which events fall inside it. POLYGON
 * and RECTANGLE gates keep vertices in a DoublePolygon. HORIZONTAL gates keep a one-axis range in
 * polygon point 0. SPLITLEADER and QUADLEADER gates create child gates that each do the counting
 * and are registered with the plot through vertAddGates or quadAddGates. The Scanner constructor
 * rebuilds a gate from the single text line that saveSelf writes, and the other constructors build
 * gates interactively. The mouse-editing methods move, reshape and scale that geometry, and gate,
 * getGatedPoints and rasterize turn it into per-event or per-cell membership. A static counter
 * gives each instance the uniqueID that equals compares.
 */
package model.data;

import graphing.DoubleDouble;
import graphing.DoublePolygon;
import graphing.ModifiedPoint;

import gui.BitMap;
import gui.GateLabelModel;
import gui.GraphPanel;
import gui.HelperMethods;
import gui.INanoGateObserver;
import gui.NanoEllipseGate;
import gui.NanoFilter;
import gui.NanoGUI;
import gui.NanoGallery;
import gui.NanoGraph;
import gui.NanoPlotterPanel;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utilities.Constants;

/**
 * Most state is held in public fields that graph and gallery code reads and writes directly, so
 * the invariants below hold only as far as those callers keep them.
 */
public class NanoGate {

    private static final Logger log = LogManager.getLogger(NanoGate.class);

    private String name = "";

    /**
     * POLYGON and RECTANGLE share the vertex logic in every method. HORIZONTAL is a range whose
     * low end is in xpoints[0] and high end in ypoints[0]. VERTICAL is a split line at xPos1D, and
     * QUAD is a centre point at polygon point 0.
     */
    public static enum GateType {
        POLYGON,
        RECTANGLE,
        HORIZONTAL,
        VERTICAL,
        QUAD
    }

    private GateType gateType = GateType.POLYGON;

    /**
     * NONE marks a standalone gate, and the two leader values mark gates that own child gates.
     * LEFT and RIGHT mark the halves of a split, and the four corner values mark quadrants. The
     * first token of a saved line is one of these names.
     */
    public static enum SubGateType {
        NONE,
        SPLITLEADER,
        QUADLEADER,
        LEFT,
        RIGHT,
        UPLEFT,
        UPRIGHT,
        LOWLEFT,
        LOWRIGHT
    }

    /**
     * Written as the first saved token; the Scanner constructor branches on it to decide how to
     * read the remaining tokens.
     */
    public SubGateType subGateType = SubGateType.NONE;
    /**
     * Meaning depends on the gate type. 2D gates store their vertices here. HORIZONTAL gates keep
     * the range ends in point 0, and split leaders keep two points at xPos1D, from
     * MAXIMUM_GATE_VALUE down to 0 or 1. Quad leaders use point 0 as the centre.
     */
    public DoublePolygon polygon = new DoublePolygon();
    /** The corresponding color of the drawn polygon */
    public Color color = Color.BLACK;

    private boolean isLarger = false;
    /**
     * Used as the open far edge: the top of the split line, the end of a right half (times ten in
     * the interactive path) and the outer edges of quadrants built by the quad constructor.
     */
    public static final int MAXIMUM_GATE_VALUE = 10000000;
    public static int POLYGON_GATE = 0;
    public static int RECTANGLE_GATE = 1;
    public static int HISTOGRAM_GATE = 2;

    /**
     * Range ends of a 1D gate, kept in step with polygon point 0 by update1DMin and update1DMax;
     * rasterize reads them when explicit bounds are passed.
     */
    public double leftEnd1d;
    public double rightEnd1d;
    public double topEnd1d;
    public double botEnd1d;
    /**
     * Read only by findCenterPoint; scale and translate take their own log flags as parameters
     * instead.
     */
    public boolean logx;
    public boolean logy;

    public NanoPlotterPanel plotter;
    /**
     * Each constructor adds only the labels it creates: seven for a loaded gate, one for a 1D or
     * 2D gate, two for a split leader and four for a quad leader. Label fields a constructor does
     * not create stay null, so moveLabel and holdLabel walk this list rather than the fields.
     */
    public ArrayList<GateLabelModel> labelArray = new ArrayList<>();
    public GateLabelModel gateLabel;
    public GateLabelModel leftLabel;
    public GateLabelModel rightLabel;
    public GateLabelModel upperLeftLabel;
    public GateLabelModel upperRightLabel;
    public GateLabelModel lowerLeftLabel;
    public GateLabelModel lowerRightLabel;

    /**
     * Set on the children of split and quad leaders.
     */
    public boolean isSubGate;
    public int gateID;
    public volatile int recentNumberOfGatedPoints;
    /**
     * Filled by setGatePct from the leader's vertGatePoints or quadGatePoints; a non-finite value
     * is stored as 0.
     */
    private double gatePct;
    /**
     * Overwritten by each getGatedPoints call that reaches its counting loop.
     */
    private int gatedPointCount;

    /** A unique ID for each gate */
    public volatile int uniqueID = 0;
    /** counter for unique gate IDs. */
    public static volatile int gateCounter = 0;
    /**
     * The event column used for x, through its padded index.
     */
    private final ParameterType xParameterType;
    /**
     * Empty for 1D gates; gate uses its presence to choose between the 2D test and the 1D range
     * test, and saveSelf writes -1 for it.
     */
    private final Optional<ParameterType> yParameterType;
    /**
     * Notified only from setName.
     */
    private final List<INanoGateObserver> gateObserver;

    /**
     * Rebuilds a gate from one space-separated line. Tokens 0 to 7 are sub-gate type, name, x
     * index, y index, RGB colour, gate type, height and x position, and the type-specific tokens
     * follow. The axis parameters are taken from filter, so tokens 2 and 3 are read past.
     */
    public NanoGate(Scanner s, NanoPlotterPanel plotter, NanoFilter filter) {
        this.xParameterType = filter.getXParameter();
        this.yParameterType = filter.getYParameter();
        this.gateObserver = new ArrayList<>();
        // Each construction takes the next counter value, so the first gate gets uniqueID 1;
        // equals relies on this number alone.
        gateCounter++;
        this.uniqueID = gateCounter;
        this.plotter = plotter;
        gateLabel = new GateLabelModel();
        leftLabel = new GateLabelModel();
        rightLabel = new GateLabelModel();
        upperLeftLabel = new GateLabelModel();
        upperRightLabel = new GateLabelModel();
        lowerLeftLabel = new GateLabelModel();
        lowerRightLabel = new GateLabelModel();
        // List order matches the order in which moveLabel tries labels for a hit.
        labelArray.add(gateLabel);
        labelArray.add(leftLabel);
        labelArray.add(rightLabel);
        labelArray.add(upperLeftLabel);
        labelArray.add(upperRightLabel);
        labelArray.add(lowerLeftLabel);
        labelArray.add(lowerRightLabel);

        // Any RuntimeException (an unknown enum name, a missing token, a number that will not
        // parse) is logged below and the gate keeps whatever fields were set before the failure.
        // An exhausted Scanner leaves a POLYGON gate with no points.
        try {
            if (s.hasNextLine()) {
                String next = s.nextLine();
                String split[] = next.split(" ");
                String type = split[0];
                // valueOf rejects names outside SubGateType with an IllegalArgumentException,
                // which the catch below logs.
                subGateType = SubGateType.valueOf(type);

                // Split leader layout: tokens 8 and 9 are the left and right half names, and 10
                // and 11 are their RGB colours, for example "SPLITLEADER G x y C VERTICAL 0 500 L
                // R CL CR", matching what saveSelf writes.
                if (subGateType == SubGateType.SPLITLEADER) {
                    vertNanoList = new ArrayList<>();

                    name = split[1];
                    this.color = new Color(Integer.parseInt(split[4]));
                    setGateType(GateType.VERTICAL);

                    // saveSelf casts height and position to int before writing, so
                    // Integer.parseInt matches the saved form.
                    this.height1D = Integer.parseInt(split[6]);
                    xPos1D = Integer.parseInt(split[7]);
                    // The split line runs from the far edge down to y 0; the interactive vertical
                    // constructor uses 1 as the lower y instead.
                    polygon.addPoint(xPos1D, MAXIMUM_GATE_VALUE);
                    polygon.addPoint(xPos1D, 0);

                    if (leftGate == null) {
                        // The left half is a HORIZONTAL gate starting at 0 with both ends there;
                        // update1DMax then lifts the high end to the split position.
                        leftGate = new NanoGate(filter.getXParameter(), 0, 0, "Left", plotter);
                    }
                    // The gallery counter is advanced once per child, as the interactive
                    // constructor does, although loaded children take their names from the file.
                    plotter.getParentGallery().gateID++;
                    leftGate.name = split[8];

                    leftGate.leftEnd1d = 0.0;
                    // With point 0 at 0, update1DMax(500) sets the range to 0..500; a negative
                    // position would trigger the swap and give the range -n..0.
                    leftGate.update1DMax(xPos1D);

                    leftGate.isSubGate = true;
                    // The child type is set after the range updates; those updates still act
                    // because the gate type is HORIZONTAL.
                    leftGate.subGateType = SubGateType.LEFT;
                    // Colour tokens are read only when present; otherwise the halves keep the
                    // default black.
                    if (split.length > 10) {
                        leftGate.color = new Color(Integer.parseInt(split[10]));
                    }
                    vertNanoList.add(leftGate);

                    if (rightGate == null) {
                        // Both range ends start at the split position, and update1DMax below
                        // extends the high end to MAXIMUM_GATE_VALUE.
                        rightGate = new NanoGate(filter.getXParameter(), xPos1D, 0, "Right",
                                plotter);
                    }
                    plotter.getParentGallery().gateID++;

                    rightGate.isSubGate = true;
                    rightGate.subGateType = SubGateType.RIGHT;
                    rightGate.leftEnd1d = xPos1D;
                    rightGate.name = split[9];

                    rightGate.update1DMax(MAXIMUM_GATE_VALUE);
                    if (split.length > 10) {
                        rightGate.color = new Color(Integer.parseInt(split[11]));
                    }
                    vertNanoList.add(rightGate);

                } else {
                    // Quad leader layout: tokens 8 and 9 are the centre, tokens 10 to 13 name the
                    // upper-left, lower-left, lower-right and upper-right quadrants, and tokens 14
                    // to 17 give their colours in that order.
                    if (subGateType == SubGateType.QUADLEADER) {
                        quadNanoList = new ArrayList<>();
                        name = split[1];

                        this.color = new Color(Integer.parseInt(split[4]));
                        setGateType(GateType.QUAD);

                        height1D = Integer.parseInt(split[6]);
                        xPos1D = Integer.parseInt(split[7]);
                        centerX = Integer.parseInt(split[8]);
                        centerY = Integer.parseInt(split[9]);
                        // The leader's only vertex is the centre, which quadGateMove,
                        // getClosestVertex and getDistanceToGate read as point 0.
                        polygon.addPoint(centerX, centerY);

                        if (upperLeft == null) {
                            // Each quadrant is a RECTANGLE gate with four corners. Loaded
                            // quadrants use the filter's Xmax and Ymax as outer edges, where the
                            // quad constructor uses MAXIMUM_GATE_VALUE.
                            upperLeft = new NanoGate(filter.getXParameter(), filter.getYParameter(),
                                    "Upper Left", 0, plotter);
                        }
                        upperLeft.name = split[10];
                        upperLeft.subGateType = SubGateType.UPLEFT;
                        // The leader's colour is the fallback, replaced when the line carries
                        // per-quadrant colours.
                        upperLeft.color = this.color;
                        upperLeft.plotter = plotter;
                        plotter.getParentGallery().gateID++;

                        // Corners run top-left, bottom-left, bottom-right, top-right, spanning x
                        // 1..centerX and y centerY..Ymax.
                        upperLeft.addPoint(1, filter.getYmax());
                        upperLeft.addPoint(1, centerY);
                        upperLeft.addPoint(centerX, centerY);
                        upperLeft.addPoint(centerX, filter.getYmax());

                        upperLeft.isSubGate = true;
                        if (split.length > 14) {
                            upperLeft.color = new Color(Integer.parseInt(split[14]));
                        }
                        quadNanoList.add(upperLeft);

                        if (lowerLeft == null) {
                            lowerLeft = new NanoGate(filter.getXParameter(), filter.getYParameter(),
                                    "Lower Left", 0, plotter);
                        }
                        lowerLeft.subGateType = SubGateType.LOWLEFT;
                        lowerLeft.name = split[11];
                        lowerLeft.color = this.color;
                        lowerLeft.plotter = plotter;
                        plotter.getParentGallery().gateID++;

                        // Lower left spans x 1..centerX and y 1..centerY, listed from the top-left
                        // corner counter-clockwise.
                        lowerLeft.addPoint(1, centerY);
                        lowerLeft.addPoint(1, 1);
                        lowerLeft.addPoint(centerX, 1);
                        lowerLeft.addPoint(centerX, centerY);

                        lowerLeft.isSubGate = true;
                        if (split.length > 14) {
                            lowerLeft.color = new Color(Integer.parseInt(split[15]));
                        }
                        quadNanoList.add(lowerLeft);

                        if (lowerRight == null) {
                            lowerRight = new NanoGate(filter.getXParameter(),
                                    filter.getYParameter(), "Lower Right", 0, plotter);
                        }
                        lowerRight.subGateType = SubGateType.LOWRIGHT;
                        lowerRight.name = split[12];
                        lowerRight.color = this.color;
                        lowerRight.plotter = plotter;
                        plotter.getParentGallery().gateID++;

                        // Lower right spans x centerX..Xmax and y 1..centerY, starting at the
                        // centre.
                        lowerRight.addPoint(centerX, centerY);
                        lowerRight.addPoint(centerX, 1);
                        lowerRight.addPoint(filter.getXmax(), 1);
                        lowerRight.addPoint(filter.getXmax(), centerY);

                        lowerRight.isSubGate = true;
                        if (split.length > 14) {
                            lowerRight.color = new Color(Integer.parseInt(split[16]));
                        }
                        quadNanoList.add(lowerRight);

                        if (upperRight == null) {
                            upperRight = new NanoGate(filter.getXParameter(),
                                    filter.getYParameter(), "Upper Right", 0, plotter);
                        }
                        upperRight.subGateType = SubGateType.UPRIGHT;
                        upperRight.name = split[13];
                        upperRight.color = this.color;
                        upperRight.plotter = plotter;
                        plotter.getParentGallery().gateID++;

                        // Upper right spans x centerX..Xmax and y centerY..Ymax, starting at its
                        // top-left corner.
                        upperRight.addPoint(centerX, filter.getYmax());
                        upperRight.addPoint(centerX, centerY);
                        upperRight.addPoint(filter.getXmax(), centerY);
                        upperRight.addPoint(filter.getXmax(), filter.getYmax());

                        upperRight.isSubGate = true;
                        if (split.length > 14) {
                            upperRight.color = new Color(Integer.parseInt(split[17]));
                        }
                        quadNanoList.add(upperRight);
                    } else {
                        // Standalone gate: token 5 gives the gate type and every token from index
                        // 8 is an "x,y" pair parsed as doubles.
                        if (subGateType == SubGateType.NONE) {
                            name = split[1];
                            this.color = new Color(Integer.parseInt(split[4]));
                            setGateType(GateType.valueOf(split[5]));
                            this.height1D = Integer.parseInt(split[6]);
                            xPos1D = Integer.parseInt(split[7]);
                            for (int i = 8; i < split.length; i++) {
                                String pareSplit[] = split[i].split(",");
                                // For a HORIZONTAL gate the pair is the range itself. "100,400"
                                // puts xpoints[0]=100 and ypoints[0]=400, and the updates set
                                // leftEnd1d=100 and rightEnd1d=400. A reversed pair such as
                                // "400,100" is swapped to the same range.
                                if (getGateType() == GateType.HORIZONTAL) {
                                    polygon.addPoint(Double.parseDouble(pareSplit[0]),
                                            Double.parseDouble(pareSplit[1]));
                                    update1DMin(Double.parseDouble(pareSplit[0]));
                                    update1DMax(Double.parseDouble(pareSplit[1]));
                                } else {
                                    polygon.addPoint(Double.parseDouble(pareSplit[0]),
                                            Double.parseDouble(pareSplit[1]));
                                }
                            }
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // The partly built gate is still returned to the caller; only the log records the
            // failure.
            log.error("Error loading NanoGate!", e);
        }
    }

    /**
     * Returns a sanitized copy and leaves the stored name as it is.
     */
    public String getSanitizedName() {
        return HelperMethods.sanitizeTemplateName(name);
    }

    /**
     * Writes one line in the layout the Scanner constructor reads. Leaders write child names and
     * colours instead of points, and other gates write every vertex as "x,y". Leader branches
     * dereference the child fields, so a leader must have its children before it is saved.
     */
    public void saveSelf(PrintWriter pw) {
        /* sanitize the name before writing it */
        name = HelperMethods.sanitizeTemplateName(name);
        // A 1D gate has no y parameter and is saved with -1 in that position.
        final String yParameterString = yParameterType.isPresent()
                ? Integer.toString(yParameterType.get().getPaddedIndex())
                : "-1";
        // Height and position are truncated to int, so a fractional height such as 12.7 is saved
        // and reloaded as 12.
        String out = subGateType + " " + name + " " + xParameterType.getPaddedIndex() + " "
                + yParameterString + " " + color.getRGB() + " " + getGateType() + " " + (int) height1D
                + " " + (int) xPos1D;
        // Leaders save no vertices; loading rebuilds their geometry from xPos1D or the centre.
        if (subGateType == SubGateType.SPLITLEADER) {
            out += " " + leftGate.getSanitizedName() + " " + rightGate.getSanitizedName() + " "
                    + leftGate.color.getRGB() + " " + rightGate.color.getRGB();
        } else if (subGateType == SubGateType.QUADLEADER) {
            out += " " + centerX + " " + centerY + " " + upperLeft.getSanitizedName() + " "
                    + lowerLeft.getSanitizedName() + " " + lowerRight.getSanitizedName() + " "
                    + upperRight.getSanitizedName() + " " + upperLeft.color.getRGB() + " "
                    + lowerLeft.color.getRGB() + " " + lowerRight.color.getRGB() + " "
                    + upperRight.color.getRGB();
        } else {
            /* print the points */
            for (int i = 0; i < polygon.npoints; i++) {
                // Points are written as Java double strings, e.g. "100.0,250.5", which
                // Double.parseDouble reads back.
                out = out + " " + polygon.xpoints[i] + "," + polygon.ypoints[i];
            }
        }
        pw.println(out);
    }

    /** Color accessors */

    public Color getC() {
        return color;
    }

    public void setC(Color c) {
        color = c;
    }

    public boolean isEnlarged() {
        return isLarger;
    }

    public void setLarger(boolean flag) {
        isLarger = flag;
    }

    /**
     * Creates a copy of this gate on the given plot.
     *
     * @return A copy of this object placed directly on top of the original filter.
     */
    public NanoGate clone(NanoPlotterPanel duplicatePlot) {
        NanoGate clone = null;

        if (getGateType() == GateType.HORIZONTAL) {
            // The 1D constructor places both ends at leftEnd1d with this height, and update1DMax
            // then restores the high end from rightEnd1d.
            clone = new NanoGate(xParameterType, leftEnd1d, height1D, name + "(D)", duplicatePlot);
            clone.setGateType(GateType.HORIZONTAL);
            clone.update1DMax(rightEnd1d);
        } else if (getGateType() == GateType.RECTANGLE) {
            clone = new NanoGate(xParameterType, yParameterType, name + "(D)", color.getRGB(),
                    duplicatePlot);
            clone.setGateType(GateType.RECTANGLE);
        } else if (getGateType() == GateType.POLYGON) {
            clone = new NanoGate(xParameterType, yParameterType, name + "(D)", color.getRGB(),
                    duplicatePlot);
            // The 2D constructor always starts as RECTANGLE, so a polygon clone has its type reset
            // here.
            clone.setGateType(GateType.POLYGON);
        } else if (getGateType() == GateType.VERTICAL) {
            clone = new NanoGate(name, xPos1D, xParameterType, duplicatePlot);
            clone.setGateType(GateType.VERTICAL);
            // The graph's vertical-gate count and use flag are updated before the new children are
            // added to the duplicate plot's filter and owner lists.
            duplicatePlot.getNanoGraph().vertGateCount++;
            duplicatePlot.getNanoGraph().vertGateUse = true;
            clone.vertAddGates(duplicatePlot);
        } else if (getGateType() == GateType.QUAD) {
            // No centre point is added by the quad constructor; the copy loop below gives the
            // clone its point 0.
            clone = new NanoGate(name, centerX, centerY, xParameterType, yParameterType, duplicatePlot);
            clone.setGateType(GateType.QUAD);
            duplicatePlot.getNanoGraph().quadGateCount++;
            duplicatePlot.getNanoGraph().quadGateUse = true;
            clone.quadAddGates(duplicatePlot);
        }

        if (clone != null) {
            // The loop runs over the backing arrays' length rather than npoints.
            for (int i = 0; i < polygon.xpoints.length; i++) {
                clone.addPoint(polygon.xpoints[i], polygon.ypoints[i]);
            }
        }
        return clone;
    }

    /**
     * Sets the high end of a 1D gate and then keeps xpoints[0] <= ypoints[0] by swapping. Example:
     * with the range 300..400, update1DMax(200) first gives 300..200, and the swap turns it into
     * 200..300, so the old low end becomes the new high end and leftEnd1d and rightEnd1d follow.
     */
    public void update1DMax(double max) {
        if (getGateType() == GateType.HORIZONTAL || subGateType == SubGateType.LEFT
                || subGateType == SubGateType.RIGHT) {
            polygon.ypoints[0] = max;
            rightEnd1d = max;
        }
        // The swap check runs for every gate type, not only 1D ones.
        if (polygon.ypoints[0] < polygon.xpoints[0]) {
            double temp = polygon.xpoints[0];
            polygon.xpoints[0] = polygon.ypoints[0];
            polygon.ypoints[0] = temp;
            leftEnd1d = polygon.xpoints[0];
            rightEnd1d = polygon.ypoints[0];
        }
    }

    /**
     * Mirror of update1DMax for the low end. Example: with the range 100..400, update1DMin(500)
     * gives 500..400, and the swap makes it 400..500.
     */
    public void update1DMin(double min) {
        if (getGateType() == GateType.HORIZONTAL || subGateType == SubGateType.LEFT
                || subGateType == SubGateType.RIGHT) {
            polygon.xpoints[0] = min;
            leftEnd1d = min;
        }
        if (polygon.ypoints[0] < polygon.xpoints[0]) {
            double temp = polygon.xpoints[0];
            polygon.xpoints[0] = polygon.ypoints[0];
            polygon.ypoints[0] = temp;
            leftEnd1d = polygon.xpoints[0];
            rightEnd1d = polygon.ypoints[0];
        }
    }

    /**
     * The y position of a horizontal gate's bar; translate1D and adjust overwrite it with the
     * pointer's y, and getDistanceToGate uses it directly as the segment's y.
     */
    public double height1D = 0;

    /** Overloaded constructor for 1D gates */
    public NanoGate(ParameterType xParameterType, double xPoint, double yPoint, String name,
            NanoPlotterPanel plotter) {
        this.gateObserver = new ArrayList<>();
        this.plotter = plotter;
        gateLabel = new GateLabelModel();
        this.labelArray.add(gateLabel);
        gateCounter++;
        this.uniqueID = gateCounter;
        setGateType(GateType.HORIZONTAL);
        subGateType = SubGateType.NONE;
        this.xParameterType = xParameterType;
        this.yParameterType = Optional.empty();
        this.height1D = yPoint;
        this.name = name;
        leftEnd1d = xPoint;
        polygon.addPoint(xPoint, xPoint);
    }

    public NanoEllipseGate ellipseGate = null;

    /**
     * Creates a 2D gate with no vertices, initially typed RECTANGLE; col is a packed RGB int, and
     * vertices arrive later through addPoint.
     */
    public NanoGate(ParameterType xParameter, Optional<ParameterType> yParameter, String name,
            int col, NanoPlotterPanel plotter) {
        this.xParameterType = xParameter;
        this.yParameterType = yParameter;
        this.gateObserver = new ArrayList<>();
        this.gateLabel = new GateLabelModel();
        this.labelArray.add(gateLabel);
        gateCounter++;
        this.uniqueID = gateCounter;
        subGateType = SubGateType.NONE;
        setGateType(GateType.RECTANGLE);
        this.name = name;
        this.color = new Color(col);
        this.plotter = plotter;
    }

    public boolean isEllipse() {
        return ellipseGate != null;
    }

    /**
     * The split position for vertical leaders; the loader also reads it for other gate types,
     * where no shown code uses it.
     */
    public double xPos1D = 0;
    /**
     * Holds the left half, then the right half; vertGatePoints, vertAddGates and vertDeleteGates
     * iterate it.
     */
    private ArrayList<NanoGate> vertNanoList;

    public NanoGate leftGate;
    public NanoGate rightGate;

    /**
     * The quad centre, truncated to int by both quad paths.
     */
    public int centerX;
    public int centerY;
    private ArrayList<NanoGate> quadNanoList;
    public NanoGate upperLeft;
    public NanoGate upperRight;
    public NanoGate lowerLeft;
    public NanoGate lowerRight;
    /**
     * Set once moveLabel grabs a label; while true, no other label can be grabbed.
     */
    public boolean isLabelMove;

    /** Overloaded constructor for vertical gates */
    public NanoGate(String name, double xvalue, ParameterType xParameterType, NanoPlotterPanel plotter) {
        gateObserver = new ArrayList<>();
        this.plotter = plotter;
        leftLabel = new GateLabelModel();
        rightLabel = new GateLabelModel();
        labelArray.add(leftLabel);
        labelArray.add(rightLabel);
        this.name = name;
        this.xParameterType = xParameterType;
        this.yParameterType = Optional.empty();
        gateCounter++;
        this.uniqueID = gateCounter;
        setGateType(GateType.VERTICAL);

        /* generate vertGateList */
        vertNanoList = new ArrayList<>();
        subGateType = SubGateType.SPLITLEADER;
        xPos1D = xvalue;
        // The line's second point sits at y 1, and getClosestVertex reads the line from point 1.
        polygon.addPoint(xPos1D, MAXIMUM_GATE_VALUE);
        polygon.addPoint(xPos1D, 1);
        // Left
        leftGate = new NanoGate(xParameterType, plotter.getNanoFilter().getXmin(), 1, "Left",
                plotter);
        leftGate.name = "V " + plotter.getParentGallery().gateID;
        plotter.getParentGallery().gateID++;

        leftGate.leftEnd1d = 0.0;
        leftGate.update1DMin(0.0);
        leftGate.update1DMax(xPos1D);

        leftGate.isSubGate = true;
        leftGate.subGateType = SubGateType.LEFT;
        vertNanoList.add(leftGate);

        // Right
        rightGate = new NanoGate(xParameterType, xPos1D, MAXIMUM_GATE_VALUE, "Right", plotter);
        rightGate.name = "V " + plotter.getParentGallery().gateID;
        plotter.getParentGallery().gateID++;
        rightGate.leftEnd1d = xPos1D;
        rightGate.update1DMin(xPos1D);
        rightGate.update1DMax(MAXIMUM_GATE_VALUE * 10);

        rightGate.isSubGate = true;
        // The child type is set after the updates, which act because the type is still HORIZONTAL.
        rightGate.subGateType = SubGateType.RIGHT;
        vertNanoList.add(rightGate);
    }

    /**
     * Moves both points of the line and re-forms the halves around it, so the left half becomes
     * 0..x and the right half x..10*MAXIMUM_GATE_VALUE.
     */
    public void vertGateMove(double pointx, NanoGraph parent) {
        polygon.xpoints[0] = pointx;
        polygon.xpoints[1] = pointx;

        xPos1D = pointx;

        leftGate.update1DMin(0.0);
        leftGate.update1DMax(xPos1D);
        // Writes the shared boundary back into the end that meets the line, in case an update's
        // swap had moved it to the other end.
        leftGate.polygon.ypoints[0] = xPos1D;

        rightGate.update1DMin(xPos1D);
        rightGate.update1DMax(MAXIMUM_GATE_VALUE * 10);
        rightGate.polygon.xpoints[0] = xPos1D;
    }

    /**
     * Counts each half's events through getGatedPoints and stores its share. Example: 250 of 1000
     * points gives 25.0. An empty list gives 0/0, which setGatePct stores as 0. The matched lists
     * themselves are discarded.
     */
    public void vertGatePoints(ArrayList<ModifiedPoint> points) {
        for (NanoGate gate : vertNanoList) {
            gate.getGatedPoints(points);
            int pointCount = gate.getGatedPointCount();
            gate.setGatePct(100 * ((double) pointCount / points.size()));
        }
    }

    /** Registers the sub gates with the plot's filter and the owner's gate lists */
    public void vertAddGates(NanoPlotterPanel plot) {
        for (NanoGate gate : vertNanoList) {
            plot.getNanoFilter().addGate(gate);
            plot.getParentGallery().getOwner().getGates().add(gate);
            if (plot.getIsOverlay()) {
                plot.getParentGallery().getOwner().getOverlayGates().add(gate);
            }
        }
    }

    /**
     * deletes all subgates
     */
    public void vertDeleteGates(NanoGUI gui, NanoGallery parent) {
        for (NanoGate gate : vertNanoList) {
            gui.getGates().remove(gate);
            gui.getOverlayGates().remove(gate);
            gui.getSortingControlsController().deleteSortGate(gate);
            parent.deleteGate(gate);
        }
    }

    /**
     * Quad Gate constructor
     */
    public NanoGate(String gateName, double pointx, double pointy, ParameterType xParameter,
            Optional<ParameterType> yParameter, NanoPlotterPanel plotter) {
        this.xParameterType = xParameter;
        this.yParameterType = yParameter;
        this.gateObserver = new ArrayList<>();
        this.name = gateName;
        this.plotter = plotter;
        upperLeftLabel = new GateLabelModel();
        upperRightLabel = new GateLabelModel();
        lowerLeftLabel = new GateLabelModel();
        lowerRightLabel = new GateLabelModel();

        labelArray.add(upperLeftLabel);
        labelArray.add(upperRightLabel);
        labelArray.add(lowerLeftLabel);
        labelArray.add(lowerRightLabel);
        gateCounter++;
        this.uniqueID = gateCounter;
        setGateType(GateType.QUAD);
        subGateType = SubGateType.QUADLEADER;

        // Fractional centres are dropped, so 500.9 becomes 500.
        centerX = (int) pointx;
        centerY = (int) pointy;
        /* generate quadGateList */
        quadNanoList = new ArrayList<>();
        // Colour 0 makes the children black.
        upperLeft = new NanoGate(xParameterType, yParameterType, "Upper Left", 0, plotter);
        upperLeft.name = "Q " + plotter.getParentGallery().gateID;
        plotter.getParentGallery().gateID++;
        upperLeft.addPoint(1, NanoGate.MAXIMUM_GATE_VALUE);
        upperLeft.addPoint(1, centerY);
        upperLeft.addPoint(centerX, centerY);
        upperLeft.addPoint(centerX, NanoGate.MAXIMUM_GATE_VALUE);
        upperLeft.isSubGate = true;
        upperLeft.subGateType = SubGateType.UPLEFT;
        quadNanoList.add(upperLeft);

        lowerLeft = new NanoGate(xParameterType, yParameterType, "Lower Left", 0, plotter);
        lowerLeft.name = "Q " + plotter.getParentGallery().gateID;
        plotter.getParentGallery().gateID++;
        lowerLeft.addPoint(1, centerY);
        lowerLeft.addPoint(1, 1);
        lowerLeft.addPoint(centerX, 1);
        lowerLeft.addPoint(centerX, centerY);
        lowerLeft.isSubGate = true;
        lowerLeft.subGateType = SubGateType.LOWLEFT;
        quadNanoList.add(lowerLeft);

        lowerRight = new NanoGate(xParameterType, yParameterType, "Lower Right", 0, plotter);
        lowerRight.name = "Q " + (plotter.getParentGallery().gateID);
        plotter.getParentGallery().gateID++;
        lowerRight.addPoint(centerX, centerY);
        lowerRight.addPoint(centerX, 1);
        lowerRight.addPoint(NanoGate.MAXIMUM_GATE_VALUE, 1);
        lowerRight.addPoint(NanoGate.MAXIMUM_GATE_VALUE, centerY);
        lowerRight.isSubGate = true;
        lowerRight.subGateType = SubGateType.LOWRIGHT;
        quadNanoList.add(lowerRight);

        upperRight = new NanoGate(xParameterType, yParameterType, "Upper Right", 0, plotter);
        upperRight.name = "Q " + plotter.getParentGallery().gateID;
        plotter.getParentGallery().gateID++;
        upperRight.addPoint(centerX, NanoGate.MAXIMUM_GATE_VALUE);
        upperRight.addPoint(centerX, centerY);
        upperRight.addPoint(NanoGate.MAXIMUM_GATE_VALUE, centerY);
        upperRight.addPoint(NanoGate.MAXIMUM_GATE_VALUE, NanoGate.MAXIMUM_GATE_VALUE);
        upperRight.isSubGate = true;
        upperRight.subGateType = SubGateType.UPRIGHT;
        quadNanoList.add(upperRight);
    }

    /**
     * Moves the centre and re-snaps each quadrant's four corners through adjust, using the
     * NanoGraph corner index fields. Outer edges take this plot's current filter bounds instead of
     * 1 and MAXIMUM_GATE_VALUE.
     */
    public void quadGateMove(double pointx, double pointy, NanoGraph parent) {
        centerX = (int) pointx;
        centerY = (int) pointy;
        polygon.xpoints[0] = centerX;
        polygon.ypoints[0] = centerY;

        upperLeft.adjust(parent.tLeft, plotter.getNanoFilter().getXmin(),
                plotter.getNanoFilter().getYmax());
        upperLeft.adjust(parent.bLeft, plotter.getNanoFilter().getXmin(), centerY);
        upperLeft.adjust(parent.bRight, centerX, centerY);
        upperLeft.adjust(parent.tRight, centerX, plotter.getNanoFilter().getYmax());

        upperRight.adjust(parent.tLeft, centerX, plotter.getNanoFilter().getYmax());
        upperRight.adjust(parent.tRight, plotter.getNanoFilter().getXmax(),
                plotter.getNanoFilter().getYmax());
        upperRight.adjust(parent.bLeft, centerX, centerY);
        upperRight.adjust(parent.bRight, plotter.getNanoFilter().getXmax(), centerY);

        lowerRight.adjust(parent.tLeft, centerX, centerY);
        lowerRight.adjust(parent.bLeft, centerX, plotter.getNanoFilter().getYmin());
        lowerRight.adjust(parent.tRight, plotter.getNanoFilter().getXmax(), centerY);
        lowerRight.adjust(parent.bRight, plotter.getNanoFilter().getXmax(),
                plotter.getNanoFilter().getYmin());

        lowerLeft.adjust(parent.tLeft, plotter.getNanoFilter().getXmin(), centerY);
        lowerLeft.adjust(parent.bLeft, plotter.getNanoFilter().getXmin(),
                plotter.getNanoFilter().getYmin());
        lowerLeft.adjust(parent.bRight, centerX, plotter.getNanoFilter().getYmin());
        lowerLeft.adjust(parent.tRight, centerX, centerY);
    }

    /**
     * Counts the gated points and their percentage for each quad sub gate
     *
     * @param points
     */
    public void quadGatePoints(ArrayList<ModifiedPoint> points) {
        for (NanoGate gate : quadNanoList) {
            gate.getGatedPoints(points);
            int gatedPointCount = gate.getGatedPointCount();
            gate.setGatePct(100 * ((double) gatedPointCount / points.size()));
        }
    }

    /** Registers the sub gates with the plot's filter and the owner's gate list */
    public void quadAddGates(NanoPlotterPanel plot) {
        for (NanoGate gate : quadNanoList) {
            plot.getNanoFilter().addGate(gate);
            plot.getParentGallery().getOwner().getGates().add(gate);
        }
    }

    /**
     * deletes all subgates
     */
    public void quadDeleteGates(NanoGUI gui, NanoGallery parent) {
        for (NanoGate gate : quadNanoList) {
            gui.getGates().remove(gate);
            gui.getSortingControlsController().deleteSortGate(gate);
            parent.deleteGate(gate);
        }
    }

    /** Set the type of gate */
    public void setGateType(GateType type) {
        gateType = type;
    }

    /** Get the type of gate */
    public GateType getGateType() {
        return gateType;
    }

    /** check if a point is inside this gate */
    public boolean isGatedPoint(ModifiedPoint point) {
        if ((getGateType() == GateType.POLYGON || getGateType() == GateType.RECTANGLE)
                && polygon.getNpoints() < 3) {
            return false;
        }
        return gate(point.ps);
    }

    /**
     * Returns the matching points and records their number, which the leaders' percentage methods
     * read right after this call.
     */
    public ArrayList<ModifiedPoint> getGatedPoints(Collection<ModifiedPoint> points) {
        ArrayList<ModifiedPoint> result = new ArrayList<>();
        if ((getGateType() == GateType.POLYGON || getGateType() == GateType.RECTANGLE)
                && polygon.getNpoints() < 3) {
            return new ArrayList<>();
        }
        for (ModifiedPoint modifiedPoint : points) {
            if (gate(modifiedPoint.ps)) {
                result.add(modifiedPoint);
            }
        }
        setGatedPointCount(result.size());
        return result;
    }

    public void setGatedPointCount(int pointCount) {
        gatedPointCount = pointCount;
    }

    public int getGatedPointCount() {
        return gatedPointCount;
    }

    /** Add point to the gate */
    public void addPoint(double x, double y) {
        polygon.addPoint(x, y);
    }

    /**
     * Swaps two vertices so the drawing order, and with it the polygon outline, can be changed.
     */
    public void switchPoint(int originIndex, int swapIndex) {
        polygon.switchPoint(originIndex, swapIndex);
    }

    /** Translate the gate by x and y */
    public void translate(double dx, double dy, boolean logx, boolean logy) {
        boolean freezeTranslate = false;
        if (getGateType() == GateType.POLYGON || getGateType() == GateType.RECTANGLE) {
            for (int i = 0; i < polygon.getNpoints(); i++) {
                double px = polygon.xpoints[i], py = polygon.ypoints[i];
                if (logx) {
                    // On a log axis the shift is added in decades, with 0.01 added so a 0
                    // coordinate avoids log10(0). Example: 100 shifted by 0.5 becomes about 316.3.
                    px = Math.pow(10, Math.log10(px + 0.01) + dx);
                } else {
                    px += dx;
                }
                if (logy) {
                    py = Math.pow(10, Math.log10(py + 0.01) + dy);
                } else {
                    py += dy;
                }
                // The range is open below the filter minimum and extends one unit past the
                // maximum.
                if (!(px > plotter.getNanoFilter().getXmin() && px < plotter.getNanoFilter().getXmax() + 1
                        && py > plotter.getNanoFilter().getYmin()
                        && py < plotter.getNanoFilter().getYmax() + 1)) {
                    if (!plotter.getNanoGraph().isZoomed) {
                        freezeTranslate = true;
                        break;
                    }
                }
            }
            for (int i = 0; i < polygon.getNpoints(); i++) {
                if (!freezeTranslate) {
                    double px = polygon.xpoints[i], py = polygon.ypoints[i];
                    if (logx) {
                        px = Math.pow(10, Math.log10(px + 0.01) + dx);
                    } else {
                        px += dx;
                    }
                    if (logy) {
                        py = Math.pow(10, Math.log10(py + 0.01) + dy);
                    } else {
                        py += dy;
                    }
                    // The configured maximum is read and parsed once per coordinate.
                    polygon.xpoints[i] = Math.min(
                            Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                            Math.max(1, px));
                    polygon.ypoints[i] = Math.min(
                            Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                            Math.max(1, py));
                    // Update gate bounding box max,min
                    polygon.maxx = Double.NEGATIVE_INFINITY;
                    // The bounding box is rebuilt from every vertex after each one moves; its last
                    // rebuild is the final result.
                    polygon.maxy = Double.NEGATIVE_INFINITY;
                    polygon.minx = Double.POSITIVE_INFINITY;
                    polygon.miny = Double.POSITIVE_INFINITY;
                    for (int j = 0; j < polygon.npoints; j++) {
                        if (polygon.xpoints[j] > polygon.maxx) {
                            polygon.maxx = polygon.xpoints[j];
                        }
                        if (polygon.xpoints[j] < polygon.minx) {
                            polygon.minx = polygon.xpoints[j];
                        }
                        if (polygon.ypoints[j] > polygon.maxy) {
                            polygon.maxy = polygon.ypoints[j];
                        }
                        if (polygon.ypoints[j] < polygon.miny) {
                            polygon.miny = polygon.ypoints[j];
                        }
                    }
                }
            }
        } else {
            translate1D(dx, dy, logx, logy);
        }
    }

    /** Translate a 1D gate by dx and set its height */
    private void translate1D(double dx, double pointy, boolean logx, boolean logy) {
        double px;
        height1D = pointy;
        if (logx) {
            px = polygon.xpoints[0];
            polygon.xpoints[0] = Math.pow(10, Math.log10(px + 0.01) + dx);
            if (getGateType() == GateType.HORIZONTAL) {
                polygon.ypoints[0] = Math.pow(10, Math.log10(polygon.ypoints[0] + 0.01) + dx);
            }
        } else {
            polygon.xpoints[0] += dx;
            if (getGateType() == GateType.HORIZONTAL) {
                polygon.ypoints[0] += dx;
            }
        }
        if ((polygon.xpoints[0] > 1 && polygon.ypoints[0] < plotter.getNanoFilter().getXmax()
                && height1D > 5 && height1D < plotter.getNanoFilter().getYmax() - 5)) {
            polygon.xpoints[0] = Math.min(
                    Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                    Math.max(1, polygon.xpoints[0]));
            polygon.ypoints[0] = Math.min(
                    Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                    Math.max(1, polygon.ypoints[0]));
        }
    }

    /**
     * Adjust the gate position by modifying the ith x,y index values by pointx and pointy
     */
    public void adjust(int index, double pointx, double pointy) {
        if (getGateType() == GateType.POLYGON || getGateType() == GateType.RECTANGLE) {
            polygon.adjust(index, pointx, pointy);
        } else {
            height1D = pointy;
            polygon.adjust1D(index, pointx);
        }
    }

    /**
     * Adjust the gate position by modifying the given axis values and modifying one value while
     * keeping others the same.
     */
    public void adjustEntire1D(double x, double y, double leftDist, double rightDist, boolean isLog,
            GateType gateType) {
        double logX;
        double movingLPt = 0, movingRPt = 0;
        if (gateType == GateType.HORIZONTAL) {
            if (isLog) {
                logX = Math.log10(x);
                if (leftDist < logX) {
                    movingLPt = logX - leftDist;
                } else {
                    movingLPt = 0;
                }
                movingRPt = (logX + rightDist);
                movingRPt = Math.pow(10, movingRPt);
                movingLPt = Math.pow(10, movingLPt);
            } else {
                movingLPt = x - leftDist;
                movingRPt = x + rightDist;
            }
            // leftEnd1d and rightEnd1d take the new values even when the check below leaves the
            // polygon unchanged.
            leftEnd1d = movingLPt;
            rightEnd1d = movingRPt;
            // The polygon and height change only when the low end is above 1, the high end is
            // below the filter's Xmax and y lies strictly between 5 and 299.
            if (movingLPt > 1 && movingRPt < plotter.getNanoFilter().getXmax() && y > 5 && y < 299) {
                height1D = y;
                polygon.adjustEntire1D(movingLPt, movingRPt);
            }
        } else if (gateType == GateType.VERTICAL) {
            xPos1D = x;
            double movingPt;
            // Both branches give x, up to floating-point rounding, because the log branch raises
            // 10 to log10 of it.
            if (isLog) {
                double logPos = Math.log10(xPos1D);
                movingPt = Math.pow(10, logPos);
            } else {
                movingPt = xPos1D;
            }
            polygon.adjustEntire1D(movingPt);
        }
    }

    /**
     * These bounds are recomputed by translate and scale, not by adjust or the 1D updates.
     */
    public double getGateXMin() {
        return this.polygon.minx;
    }

    public double getGateXMax() {
        return this.polygon.maxx;
    }

    public double getGateYMin() {
        return this.polygon.miny;
    }

    public double getGateYMax() {
        return this.polygon.maxy;
    }

    /**
     * Find the closest vertex for the given click point (2D and 1D compliant). Returns the closest
     * point in the gate to the clicked point (within the range d); 1D and quad gates return fixed
     * handle codes.
     */
    public int getClosestVertex(int clickx, double clicky, NanoFilter node, double d) {
        int best = -1;
        double dd;
        DoubleDouble click;
        int minimumDist = 20;
        if (this.getGateType() == GateType.POLYGON || this.getGateType() == GateType.RECTANGLE) {
            for (int i = 0; i < polygon.getNpoints() - 1; i++) {
                click = node.getClickPoint(polygon.xpoints[i], polygon.ypoints[i]);
                dd = Math.sqrt(Math.pow(click.x - clickx, 2) + Math.pow(click.y - clicky, 2));
                if (dd <= d) {
                    best = i;
                    d = dd;
                }
            }
            return best;
        } else if (this.getGateType() == GateType.HORIZONTAL) {
            DoubleDouble lowEndPoint = node.getClickPoint(polygon.xpoints[0], height1D);
            DoubleDouble highEndPoint = node.getClickPoint(polygon.ypoints[0], height1D);
            // At least 20 pixels from both ends selects the bar body (10). Example: with ends at
            // screen x 100 and 300, a click at 110 is 10 pixels from the low end, so 0 is
            // returned.
            if (minimumDist <= Math.abs(Math.abs(lowEndPoint.x - clickx))
                    && minimumDist <= Math.abs(highEndPoint.x - clickx)) {
                return 10;
            }
            if (Math.abs(lowEndPoint.x - clickx) < Math.abs(highEndPoint.x - clickx)) {
                best = 0;
            } else {
                best = 1;
            }
        } else if (this.getGateType() == GateType.VERTICAL) {
            DoubleDouble splitLinePoint = node.getClickPoint(xPos1D, polygon.ypoints[1]);
            // Within 20 pixels of the line returns 20, otherwise -1.
            if (minimumDist >= Math.abs(splitLinePoint.x - clickx)) {
                return 20;
            }
            return -1;
        } else {
            DoubleDouble quadCenterPoint = node.getClickPoint(polygon.xpoints[0], polygon.ypoints[0]);
            // The quad centre accepts clicks within 22 pixels in x only.
            if ((minimumDist + 2) >= Math.abs(Math.abs(quadCenterPoint.x - clickx))) {
                return 30;
            }
            return -1;
        }
        return best;
    }

    /**
     * Return distance between clicked point and gate polygon/rectangle edges
     */
    public double getDistanceToGate(int clickx, int clicky, NanoFilter node) {
        double d = 0;
        double tempX = 0;
        double min = Double.POSITIVE_INFINITY;
        DoubleDouble click1;
        DoubleDouble click2;
        DoubleDouble left;
        DoubleDouble right;
        DoubleDouble top;
        DoubleDouble bot;
        DoubleDouble center;
        if (getGateType() == GateType.POLYGON || getGateType() == GateType.RECTANGLE) {
            for (int i = 0; i < polygon.getNpoints() - 1; i++) {
                click1 = node.getClickPoint(polygon.xpoints[i], polygon.ypoints[i]);
                click2 = node.getClickPoint(polygon.xpoints[i + 1], polygon.ypoints[i + 1]);
                d = polygon.getDistanceToSegment(click1.x, click1.y, click2.x, click2.y, clickx,
                        clicky);
                min = Math.min(d, min);
            }
            click1 = node.getClickPoint(polygon.xpoints[0], polygon.ypoints[0]);
            click2 = node.getClickPoint(polygon.xpoints[polygon.getNpoints() - 1],
                    polygon.ypoints[polygon.getNpoints() - 1]);
            d = polygon.getDistanceToSegment(click1.x, click1.y, click2.x, click2.y, clickx, clicky);
            min = Math.min(d, min);
            return min;
        } else if (getGateType() == GateType.HORIZONTAL) {
            left = node.getClickPoint(polygon.xpoints[0], height1D);
            right = node.getClickPoint(polygon.ypoints[0], height1D);
            // The bar's y is height1D used as is, while its ends are converted to screen x.
            return polygon.getDistanceToSegment(left.x, height1D, right.x, height1D, clickx, clicky);
        }
        if (getGateType() == GateType.VERTICAL) {
            tempX = xPos1D;
            top = node.getClickPoint(tempX, polygon.ypoints[0]);
            bot = node.getClickPoint(tempX, polygon.ypoints[1]);
            // The vertical segment spans the full graph height, from Constants.graphHeight to 0.
            return polygon.getDistanceToSegment(bot.x, Constants.graphHeight, top.x, 0, clickx,
                    clicky);
        } else {
            center = node.getClickPoint(polygon.xpoints[0], polygon.ypoints[0]);
            return polygon.getDistanceToSegment(center.x, center.y, center.x, center.y, clickx,
                    clicky);
        }
    }

    /**
     * Set once a label is grabbed in moveLabel.
     */
    public boolean gateMoved;

    /**
     * determine if gate's label is clicked & move the label to wherever it is dragged and hold its
     * location where it is released
     *
     */
    public boolean moveLabel(double clickx, double clicky, NanoFilter node, GraphPanel graphPanel) {
        for (GateLabelModel gateLabel : this.labelArray) {
            int minX = gateLabel.getLabelPixelX() - gateLabel.getLabelW();
            int maxX = gateLabel.getLabelW() + gateLabel.getLabelPixelX();
            int minY = gateLabel.getLabelPixelY() - gateLabel.getLabelH();
            int maxY = gateLabel.getLabelH() + gateLabel.getLabelPixelY();
            if (clickx < maxX && clickx > minX && clicky < maxY && clicky > minY && !isLabelMove
                    && gateLabel.isVisible()) {
                updateLabelPixelXY(clickx, clicky, gateLabel);
                isLabelMove = true;
                gateLabel.setMoving(true);
                gateMoved = true;
                return true;
            }
            if (gateLabel.isMoving() && graphPanel.parent.mouseMode == NanoGraph.MouseMode.LABEL) {
                // The dragged label is stored in graph coordinates clamped to the filter range. 1D
                // plots clamp y to 0..graphHeight instead, since they have no y parameter.
                DoubleDouble converted = node.getGraphPoint(clickx, clicky);
                gateLabel.setLabelGraphX(converted.x);
                if (converted.x > node.getXmax()) {
                    gateLabel.setLabelGraphX(node.getXmax());
                } else if (converted.x < node.getXmin()) {
                    gateLabel.setLabelGraphX(node.getXmin());
                }
                gateLabel.setLabelGraphY(converted.y);
                if (node.getYParameter().isPresent()) {
                    if (converted.y > node.getYmax()) {
                        gateLabel.setLabelGraphY(node.getYmax());
                    } else if (converted.y < node.getYmin()) {
                        gateLabel.setLabelGraphY(node.getYmin());
                    }
                } else {
                    if (converted.y > Constants.graphHeight) {
                        gateLabel.setLabelGraphY(Constants.graphHeight);
                    } else if (converted.y < 0) {
                        gateLabel.setLabelGraphY(0.0);
                    }
                }
                updateLabelPixelXY(clickx, clicky, gateLabel);
            }
        }
        return false;
    }

    /**
     * Updating Nanogate label class pixel X and pixel Y values to appropriate correlating with the
     * parameters entered
     */
    public void updateLabelPixelXY(double clickx, double clicky, GateLabelModel gateLabel) {
        int xPt, yPt;
        xPt = ((int) clickx - (gateLabel.getLabelW() / 2));
        yPt = ((int) clicky - (gateLabel.getLabelH() / 2));
        if (xPt > 0 && xPt < Constants.graphWidth - xPt / 4) {
            gateLabel.setLabelPixelX(xPt);
        }
        if (yPt > 0 && yPt < Constants.graphHeight - gateLabel.getLabelH()) {
            gateLabel.setLabelPixelY(yPt);
        }
    }

    /**
     * Hold onto the label when the user has stopped trying to move it
     */
    public void holdLabel() {
        for (GateLabelModel gateLabel : this.labelArray) {
            gateLabel.setMoving(false);
        }
    }

    /**
     * When mOverrideSetting is true, rasterize takes these log flags instead of reading them from
     * the first gate's filter.
     */
    public static class LogOverride {
        public boolean mOverrideSetting;
        public boolean mLogXEnabled, mLogYEnabled;

        public LogOverride(boolean logx, boolean logy, boolean override) {
            mLogXEnabled = logx;
            mLogYEnabled = logy;
            mOverrideSetting = override;
        }
    }

    /**
     * generates a bitmap of the gated regions, 1 marking a gated cell.
     *
     * @param min minimum gate point for scaling the bitMap, if null the bounds of the gates are used
     * @param max maximum gate point for scaling the bitMap, if null the bounds of the gates are used
     */
    public static BitMap rasterize(LogOverride logOverride, Integer min, Integer max, int w, int h,
            NanoGate... gates) {
        if (gates.length <= 0) {
            return null;
        }

        double maxX = gates[0].polygon.maxx, maxY = gates[0].polygon.maxy;
        double minX = gates[0].polygon.minx, minY = gates[0].polygon.miny;

        // bounding box of all gates
        for (NanoGate gate : gates) {
            DoublePolygon polygon = gate.polygon;
            if (polygon.minx < minX) {
                minX = polygon.minx;
            }
            if (polygon.maxx > maxX) {
                maxX = polygon.maxx;
            }
            if (polygon.miny < minY) {
                minY = polygon.miny;
            }
            if (polygon.maxy > maxY) {
                maxY = polygon.maxy;
            }
        }
        // set polygon list
        DoublePolygon[] polygons = new DoublePolygon[gates.length];
        for (int i = 0; i < gates.length; i++) {
            polygons[i] = gates[i].polygon;
        }
        // Explicit bounds give a square region on both axes, and each gate is replaced by a closed
        // square built from its 1D ends. Example: ends 100 and 400 become the square 100..400 on
        // both axes.
        if (min != null && max != null) {
            maxX = max.intValue();
            maxY = max.intValue();
            minX = min.intValue();
            minY = min.intValue();
            for (int i = 0; i < gates.length; i++) {
                polygons[i] = new DoublePolygon();
                int gMin = (int) (gates[i].leftEnd1d < gates[i].rightEnd1d ? gates[i].leftEnd1d
                        : gates[i].rightEnd1d);
                int gMax = (int) (gates[i].rightEnd1d > gates[i].leftEnd1d ? gates[i].rightEnd1d
                        : gates[i].leftEnd1d);
                polygons[i].addPoint(gMin, gMin);
                polygons[i].addPoint(gMax, gMin);
                polygons[i].addPoint(gMax, gMax);
                polygons[i].addPoint(gMin, gMax);
                polygons[i].addPoint(gMin, gMin);
            }
        }
        byte[][] result = new byte[w][h];
        boolean logx = false;
        boolean logy = false;
        if (logOverride.mOverrideSetting) {
            logx = logOverride.mLogXEnabled;
            logy = logOverride.mLogYEnabled;
        } else {
            logx = gates[0].plotter.getNanoGraph().getNanoFilter().isXlog();
            logy = gates[0].plotter.getNanoGraph().getNanoFilter().isYlog();
        }
        if (!logx && !logy) {
            // On linear axes a span narrower than 256 is widened to 256 from its minimum.
            if (!(maxX - minX >= 256)) {
                maxX = minX + 256;
            }
            if (!(maxY - minY >= 256)) {
                maxY = minY + 256;
            }
        }

        // Linear cells are span/w wide, so bounds 0..1000 with w=256 give 3.906 per cell, sampled
        // from 1.953. Log axes divide the span in decades by 256 whatever w is, and a minimum of 0
        // is first raised to 1.
        double dx = (maxX - minX) / w, dy = (maxY - minY) / h;
        if (logx) {
            minX = minX == 0 ? 1.0 : minX;
            dx = (Math.log10(maxX) - Math.log10(minX)) / 256.0;
        }
        if (logy) {
            minY = minY == 0 ? 1.0 : minY;
            dy = (Math.log10(maxY) - Math.log10(minY)) / 256.0;
        }

        double currentx = (logx ? Math.log10(minX) : minX) + dx / 2;
        for (int xx = 0; xx < w; xx++) {
            double currenty = (logy ? Math.log10(minY) : minY) + dy / 2;
            for (int yy = 0; yy < h; yy++) {
                // Bounds are truncated to int before the containment test.
                if (DoublePolygon.insideAnyPolygon(currentx, currenty, (int) maxX, (int) minX,
                        (int) maxY, (int) minY, logx, logy, polygons)) {
                    result[xx][yy] = 1;
                }
                currenty += dy;
            }
            currentx += dx;
        }
        return new BitMap(result, minX, minY, maxX, maxY);
    }

    /**
     * Delete the ith points in the x,y points arrays associated to the gate
     */
    public boolean deletePoint(int index) {
        if (index < polygon.getNpoints() && polygon.getNpoints() > 3) {
            polygon.deletePoint(index);
            return true;
        } else {
            return false;
        }

    }

    /* Overloaded inside method for 1D histogram */
    public boolean inside(double val) {
        double min = Math.min(polygon.xpoints[0], polygon.ypoints[0]);
        double max = Math.max(polygon.xpoints[0], polygon.ypoints[0]);
        return (val >= min && val <= max);
    }

    /**
     * Same test as inside(double).
     */
    public boolean inside1DV(double val) {
        double min = Math.min(polygon.xpoints[0], polygon.ypoints[0]);
        double max = Math.max(polygon.xpoints[0], polygon.ypoints[0]);
        return (val >= min && val <= max);
    }

    /** Checks whether the point is inside the gate polygon */
    public boolean inside(double x, double y, boolean isLog) {
        return polygon.inside(x, y, isLog, plotter);
    }

    /**
     * determines whether the event lies inside this gate
     */
    public boolean gate(int[] event) {
        double x = event[xParameterType.getPaddedIndex()];
        double y = event[0];
        if (yParameterType.isPresent()) {
            y = event[yParameterType.get().getPaddedIndex()];
            boolean allLog = false;
            if (plotter.getNanoGraph().getNanoFilter().isXlog()
                    && plotter.getNanoGraph().getNanoFilter().isYlog()) {
                allLog = true;
                x = Math.log10(x);
                y = Math.log10(y);
            }
            return inside(x, y, allLog);
        } else {
            return inside(x);
        }
    }

    /*****************************************************
     * the following is used for drawing the filters via mouse click
     *****************************************************/
    public void updateLastPoint(double pointx, double pointy) {
        polygon.xpoints[polygon.getNpoints() - 1] = pointx;
        polygon.ypoints[polygon.getNpoints() - 1] = pointy;
    }

    @Override
    public String toString() {
        final String yParameterString = this.yParameterType.isPresent()
                ? Integer.toString(this.yParameterType.get().getPaddedIndex())
                : "-1";
        return name + "(X:" + xParameterType.getPaddedIndex() + ",Y:" + yParameterString + ")";
    }

    public String getName() {
        return name;
    }

    /**
     * Set the gate name
     * 
     * @param gate_name the new gate name
     */
    public void setName(String gate_name) {
        name = gate_name;
        for (INanoGateObserver iNanoGateObserver : this.gateObserver) {
            iNanoGateObserver.notifyGateNameChanged();
        }
    }

    /**
     * Scale the gate by a given factor in x and y
     */
    public void scale(double scaleFactor, boolean logx, boolean logy) {
        if (getGateType() != GateType.HORIZONTAL) {
            double centerx = 0, centery = 0, xdiff, ydiff;
            for (int i = 0; i < polygon.npoints; i++) {
                if (!logx) {
                    centerx += polygon.xpoints[i];
                } else {
                    centerx += Math.log10(polygon.xpoints[i]);
                }
                if (!logy) {
                    centery += polygon.ypoints[i];
                } else {
                    centery += Math.log10(polygon.ypoints[i]);
                }
            }
            centerx /= (double) polygon.npoints;
            centery /= (double) polygon.npoints;
            // The bounding box is rebuilt while the vertices are rewritten.
            polygon.maxy = polygon.maxx = 0;
            polygon.miny = polygon.minx = Double.MAX_VALUE;
            for (int i = 0; i < polygon.npoints; i++) {
                xdiff = polygon.xpoints[i] - centerx;
                ydiff = polygon.ypoints[i] - centery;
                if (logx) {
                    xdiff = Math.log10(polygon.xpoints[i]) - centerx;
                }
                if (logy) {
                    ydiff = Math.log10(polygon.ypoints[i]) - centery;
                }
                polygon.xpoints[i] = Math.min(
                        Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                        Math.max(1, scaleFactor * xdiff + centerx));
                polygon.ypoints[i] = Math.min(
                        Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                        Math.max(1, scaleFactor * ydiff + centery));
                if (logx) {
                    polygon.xpoints[i] = Math.pow(10, polygon.xpoints[i]);
                }
                if (logy) {
                    polygon.ypoints[i] = Math.pow(10, polygon.ypoints[i]);
                }
                if (polygon.xpoints[i] > polygon.maxx) {
                    polygon.maxx = polygon.xpoints[i];
                }
                if (polygon.ypoints[i] > polygon.maxy) {
                    polygon.maxy = polygon.ypoints[i];
                }
                if (polygon.xpoints[i] < polygon.minx) {
                    polygon.minx = polygon.xpoints[i];
                }
                if (polygon.ypoints[i] < polygon.miny) {
                    polygon.miny = polygon.ypoints[i];
                }
            }
        } else {
            // HORIZONTAL gates widen about their midpoint. Example: 100..300 with factor 1.5
            // becomes 50..350. On a log axis the midpoint is geometric, so 10..1000 with factor 2
            // becomes 1..10000. The configured minimum and maximum clamp both ends.
            double centerx;
            double diff;
            if (!logx) {
                centerx = (polygon.xpoints[0] + polygon.ypoints[0]) / 2.0;
                diff = Math.abs(centerx - polygon.xpoints[0]);
                polygon.xpoints[0] = Math.min(
                        Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                        Math.max(
                                Integer.parseInt(HelperMethods.getConfigSetting("minimum")),
                                centerx - diff * scaleFactor));
                polygon.ypoints[0] = Math.min(
                        Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                        Math.max(
                                Integer.parseInt(HelperMethods.getConfigSetting("minimum")),
                                centerx + diff * scaleFactor));
            } else {
                centerx = (Math.log10(polygon.xpoints[0]) + Math.log10(polygon.ypoints[0])) / 2.0;
                diff = Math.abs(centerx - Math.log10(polygon.xpoints[0]));
                polygon.xpoints[0] = Math.min(
                        Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                        Math.max(
                                Integer.parseInt(HelperMethods.getConfigSetting("minimum")),
                                Math.pow(10, centerx - diff * scaleFactor)));
                polygon.ypoints[0] = Math.min(
                        Integer.parseInt(HelperMethods.getConfigSetting("maximum")),
                        Math.max(
                                Integer.parseInt(HelperMethods.getConfigSetting("minimum")),
                                Math.pow(10, centerx + diff * scaleFactor)));
            }
        }
    }

    /**
     * GETTERS AND SETTERS
     */

    public ArrayList<NanoGate> getQuadNanoList() {
        return quadNanoList;
    }

    public void setQuadNanoList(ArrayList<NanoGate> quadNanoList) {
        this.quadNanoList = quadNanoList;
    }

    /**
     * Averages the vertices, in log10 space when the logx or logy field is set. An empty polygon
     * divides 0 by 0 and yields NaN.
     */
    public CenterCoord findCenterPoint() {
        double centerx = 0, centery = 0;
        for (int i = 0; i < polygon.npoints; i++) {
            if (!logx) {
                centerx += polygon.xpoints[i];
            } else {
                centerx += Math.log10(polygon.xpoints[i]);
            }
            if (!logy) {
                centery += polygon.ypoints[i];
            } else {
                centery += Math.log10(polygon.ypoints[i]);
            }
        }
        centerx /= (double) polygon.npoints;
        centery /= (double) polygon.npoints;
        return new CenterCoord(centerx, centery);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is uniqueID alone, so two objects with the same ID count as the same gate in
        // list removals.
        if (obj instanceof NanoGate) {
            return (this.uniqueID == ((NanoGate) obj).uniqueID);
        }
        return false;
    }

    public void addObserver(INanoGateObserver observer) {
        this.gateObserver.add(observer);
    }

    public void removeObserver(INanoGateObserver observer) {
        this.gateObserver.remove(observer);
    }

    public ParameterType getXParameterType() {
        return xParameterType;
    }

    public Optional<ParameterType> getYParameterType() {
        return yParameterType;
    }

    public double getGatePct() {
        return gatePct;
    }

    public void setGatePct(double d) {
        // NaN or infinite values, such as the 0/0 share of an empty point list, become 0.
        this.gatePct = Double.isFinite(d) ? d : 0;
    }
}
