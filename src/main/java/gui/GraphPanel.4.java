package gui;

import enums.PointScale;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import model.data.NanoGate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import overlay.OverlayGraphData;

public class GraphPanel extends Canvas {

    private final static Logger log = LogManager.getLogger(GraphPanel.class);

    protected WritableImage writeableImage = null;
    public boolean toggleSmoothLines;

    private double maxEpsilon = maxBinSize / binInterval;
    private double curEpsilon = binInterval / maxEpsilon;

    private final GraphicsContext graphicsContext = getGraphicsContext2D();
    private double colMax;
    private volatile Point selectedSingleCell;
    public NanoGraph parent;
    private int[] colArray;
    private int[] red;
    private int[] green;
    private int[] blue;

    private boolean normalizeLine;

    private int[][] colArray2;
    private int[][] red2;
    private int[][] green2;
    private int[][] blue2;
    private boolean[][] large2;
    public boolean isLegend = false;
    private boolean isDraw = false;

    public ArrayList<OverlayGraphData> gDList = new ArrayList<>();

    /**
     * This holds one entry per bin, so a colArray longer than 309 throws. It is shared and
     * overwritten by each series in turn.
     */
    public int[] yVal = new int[309];

    public void construct1D(final int[] colArray, final int[] red, final int[] green, final int[] blue, final double colMax, final Point ps) {
        this.colArray = colArray;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.colMax = colMax;

        synchronized (this) {
            selectedSingleCell = ps;
        }
    }

    public void construct2D(final int[][] colArray2, final int[][] red2, final int[][] green2, final int[][] blue2, final boolean[][] large2, final double colMax, final Point ps) {
        this.colArray2 = colArray2;
        this.red2 = red2;
        this.green2 = green2;
        this.blue2 = blue2;
        this.large2 = large2;
        this.colMax = colMax;

        synchronized (this) {
            selectedSingleCell = ps;
        }
    }

    private boolean isDuplicateGateName(final NanoGate nanoGate, final String name) {
        // The list is cloned so these removals leave the GUI's gate list untouched. Names are
        // compared ignoring case.
        final ArrayList<NanoGate> gates = (ArrayList<NanoGate>) NanoGUI.returnGUI().getGates().clone();

        // Sub-gates of the gate being checked don't count as duplicates
        if (nanoGate.getGateType().equals(NanoGate.GateType.QUAD)) {
            gates.remove(nanoGate.lowerLeft);
            gates.remove(nanoGate.lowerRight);
            gates.remove(nanoGate.upperLeft);
            gates.remove(nanoGate.upperRight);
        } else if (nanoGate.getGateType().equals(NanoGate.GateType.VERTICAL)) {
            gates.remove(nanoGate.leftGate);
            gates.remove(nanoGate.rightGate);
        }

        gates.remove(nanoGate);

        for (NanoGate gate : gates) {
            if (gate.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    private boolean isDuplicateQuadGateName(final NanoGate nanoGate, final String uL, final String uR, final String lL, final String lR) {
        if (isDuplicateGateName(nanoGate, uL) || isDuplicateGateName(nanoGate, uR) || isDuplicateGateName(nanoGate, lL) || isDuplicateGateName(nanoGate, lR)) {
            return true;
        }

        // The four new names must also differ from each other. This check is case-sensitive, so
        // "A" and "a" pass here.
        final ArrayList<String> names = new ArrayList<>();
        names.add(uL);
        names.add(uR);
        names.add(lL);
        names.add(lR);
        final Set<String> tempSet = new HashSet<>();
        for (String str : names) {
            if (!tempSet.add(str)) {
                return true;
            }
        }

        return false;
    }


    private void addGraphData(final OverlayGraphData gD2, final NanoFilter node) {
        // Data for a node already listed replaces the old entry in the same slot, so the drawing
        // order stays stable. Otherwise it is appended.
        if (!isDraw) {
            for (OverlayGraphData gD : gDList) {
                if (gD.getNode().equals(node)) {
                    final int x = gDList.indexOf(gD);
                    gDList.set(x, gD2);
                    return;
                }

            }
            gDList.add(gD2);
        }
    }

    public void constructAndAddGraphData(final int[] h, final int[] hr, final int[] hg, final int[] hb, final double maxh, final double normalMax, final double unscaledMax, final NanoFilter node) {
        final OverlayGraphData gD = new OverlayGraphData(h, hr, hg, hb, maxh, normalMax, unscaledMax, node.isFill(), node);
        addGraphData(gD, node);
    }

    public void constructAndAdd2DGraphData(final int[][] h, final int[][] hr, final int[][] hg, final int[][] hb, final boolean[][] hl, final double maxh, final NanoFilter node) {
        final OverlayGraphData gD = new OverlayGraphData(h, hr, hg, hb, hl, maxh, node.isFill(), node);
        addGraphData(gD, node);
    }

    public void clearGraphData() {
        gDList.clear();
    }

    private void draw1DMultiGraph() {
        if (parent.mPointsCalculated && !isDraw) {
            writeableImage = new WritableImage((int) getWidth(), (int) getHeight());

            graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
            graphicsContext.fillRect(0, 0, getWidth(), getHeight());

            for (OverlayGraphData gD : gDList) {
                final ArrayList<Point> dougPeucker = new ArrayList<>();

                graphicsContext.setStroke(convertToFXColor(gD.getNode().getPointsColor()));
                // While this is true, addGraphData drops new data outright rather than queueing
                // it. It is reset once drawing ends.
                isDraw = true;
                for (int i = 0; i < gD.getColArray().length; i++) {
                    double col = 0;

                    if (!normalizeLine) {
                        final int count = gD.getColArray()[i];
                        col = (count / gD.getColMax());
                    } else {
                        // Counts are scaled by unscaledMax / localMax and then truncated to int.
                        // For example, 200 / 50 multiplies each count by 4 before dividing by
                        // colMax.
                        double normalization = gD.getUnscaledMax() / gD.getLocalMax();
                        int count = 0;
                        double max = 0;

                        if (gD.getLocalMax() != gD.getUnscaledMax()) {
                            count = (int) (gD.getColArray()[i] * normalization);
                            max = gD.getColMax();
                        } else {
                            count = gD.getColArray()[i];
                            max = gD.getColMax();
                        }

                        col = (count / max);
                    }

                    final int col2 = (int) (col * getHeight());
                    // Canvas y grows downward. A count equal to colMax reaches y = 0 (the top),
                    // and a zero count stays on the bottom edge.
                    yVal[i] = (int) (getHeight() - col2);
                    dougPeucker.add(new Point(i, yVal[i]));

                    // Columns 0 and 1 are never stroked in this mode. yVal[i - 1] was written on
                    // the previous pass of this same series.
                    if (i > 1 && !toggleSmoothLines) {
                        if (gD.getNode().isFill()) {
                            // Skips zero-height columns.
                            if (getHeight() - col2 != getHeight()) {
                                graphicsContext.strokeLine(i, getHeight() - col2, i, getHeight());
                            }
                        } else {
                            // Equal neighbouring heights stroke nothing.
                            if (yVal[i - 1] != yVal[i]) {
                                graphicsContext.strokeLine(i - 1, yVal[i - 1], i, yVal[i]);

                            }
                        }

                    }
                }
                if (toggleSmoothLines && !dougPeucker.isEmpty()) {
                    // Alpha is 1 - curEpsilon / maxEpsilon. A new instance for each series keeps
                    // one curve's smoothing from carrying into the next.
                    final ExponentialMovingAverage eMA = new ExponentialMovingAverage(1 - (curEpsilon / maxEpsilon));

                    for (int i = 0; i < dougPeucker.size(); i++) {
                        // This smooths the Point objects in place. yVal still holds the unsmoothed
                        // heights.
                        dougPeucker.get(i).y = (int) eMA.average(dougPeucker.get(i).getY());

                    }

                    final ArrayList<Point> reduced;

                    if (curEpsilon / maxEpsilon > 0.5) {
                        reduced = dougPeucker;
                    } else {
                        reduced = dougPeucker;
                    }

                    for (int i = 1; i < reduced.size(); i++) {
                        graphicsContext.strokeLine((int) reduced.get(i - 1).getX(), (int) reduced.get(i - 1).getY(), (int) reduced.get(i).getX(), (int) reduced.get(i).getY());
                        if (gD.getNode().isFill()) {
                            // Each point's column is filled down to the bottom before the slope
                            // loop fills the gap up to the next point.
                            graphicsContext.strokeLine((int) reduced.get(i - 1).getX(), (int) reduced.get(i - 1).getY(), (int) reduced.get(i - 1).getX(), writeableImage.getHeight());

                            // Fill the area below the segment between the two points
                            double slope = (reduced.get(i).getY() - reduced.get(i - 1).getY()) / (reduced.get(i).getX() - reduced.get(i - 1).getX());
                            // yPos is where the segment's line crosses x = 0. For (10,50) and
                            // (12,40), the slope is -5 and yPos is 100, so j = 10 gives 50 and j =
                            // 11 gives 45. Points are added with rising x, so the slope divisor is
                            // never zero.
                            final int yPos = (int) (reduced.get(i).getY() - slope * reduced.get(i).getX());

                            for (int j = (int) (reduced.get(i - 1).getX()); j < (int) (reduced.get(i).getX()); j++) {
                                final int y = (int) (slope * j) + yPos;
                                graphicsContext.strokeLine(j, y, j, getHeight());
                            }
                        }
                    }
                }
            }

            drawGridLines(true);

            if (isLegend) {
                int k = 0;
                // The legend lists filters in reverse order, one every 17 pixels starting at y =
                // 45.
                for (int i = parent.filterList.size() - 1; i >= 0; i--) {
                    final NanoFilter node = parent.filterList.get(i);
                    graphicsContext.setFill(convertToFXColor(node.getPointsColor()));
                    graphicsContext.fillText(node.getSourceFCS().getFileName(), 5, 45 + k);
                    k += 17;
                }
            }

            isDraw = false;
        }
    }

    private void draw1DGraph() {
        if (!parent.mPointsCalculated) {
            return;
        }

        writeableImage = new WritableImage((int) getWidth(), (int) getHeight());
        boolean hasSingleCell = false;
        Point copiedSingleCell;

        // Reads the selected point once, so every later use in this draw sees the same point even
        // if construct1D swaps it meanwhile.
        synchronized (this) {
            if (selectedSingleCell != null) {
                copiedSingleCell = selectedSingleCell;
            } else {
                copiedSingleCell = null;
            }
        }

        if (copiedSingleCell != null) {
            hasSingleCell = true;
        }

        graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
        graphicsContext.fillRect(0, 0, getWidth(), getHeight());
        final ArrayList<Point> dougPeucker = new ArrayList<>();
        if (colArray != null) {
            for (int i = 0; i < colArray.length; i++) {
                final int count = colArray[i];
                // Bar height in pixels. A count of 30, a height of 200 and a colMax of 120 give
                // 50, drawn from y = 150 to 200.
                final int col = (int) (count * getHeight() / colMax);
                javafx.scene.paint.Color c = convertToFXColor(0, 0, 0, 200);

                if (count > 0) {
                    try {
                        // Each channel sum is divided by the count to get the bin's average
                        // colour. java.awt.Color rejects channels outside 0-255. Such a bin keeps
                        // the default dark colour and adds no smoothing point.
                        final Color tempColor = new Color(red[i] / count, green[i] / count, blue[i] / count, 200);
                        c = convertColor(tempColor);
                        yVal[i] = (int) (getHeight() - col);
                        dougPeucker.add(new Point(i, yVal[i]));
                    } catch (final IllegalArgumentException ex) {
                        log.error("The Count At The Time of the IllegalArgumentException from color: " + count);
                        log.error(ex.toString());
                    }
                }
                graphicsContext.setFill(c);
                graphicsContext.setStroke(c);

                if (!toggleSmoothLines && (getHeight() - col != getHeight())) {
                    graphicsContext.strokeLine(i, getHeight() - col, i, getHeight());
                }
            }
        }

        if (toggleSmoothLines && !dougPeucker.isEmpty()) {
            final ExponentialMovingAverage eMA = new ExponentialMovingAverage(1 - (curEpsilon / maxEpsilon));

            for (int i = 0; i < dougPeucker.size(); i++) {
                dougPeucker.get(i).y = (int) eMA.average(dougPeucker.get(i).y);
            }

            final ArrayList<Point> reduced;

            if (curEpsilon / maxEpsilon > 0.5) {
                reduced = dougPeucker;
            } else {
                reduced = dougPeucker;
            }

            for (int i = 1; i < reduced.size(); i++) {
                graphicsContext.strokeLine((int) (reduced.get(i - 1).getX()), (int) reduced.get(i - 1).getY(), (int) (reduced.get(i - 1).getX()), writeableImage.getHeight());

                // Fill the area below the segment between the two points
                double slope = (reduced.get(i).getY() - reduced.get(i - 1).getY()) / (reduced.get(i).getX() - reduced.get(i - 1).getX());
                final int yPos = (int) (reduced.get(i).getY() - slope * reduced.get(i).getX());

                // Zero-count bins add no point here, so x can jump by more than one. This loop
                // fills every column in the gap.
                for (int j = (int) (reduced.get(i - 1).getX()); j < (int) (reduced.get(i).getX()); j++) {
                    final int y = (int) (slope * j) + yPos;
                    graphicsContext.strokeLine(j, y, j, writeableImage.getHeight());
                }
            }
        }

        if (hasSingleCell) {
            final javafx.scene.paint.Color c = javafx.scene.paint.Color.RED;
            graphicsContext.setFill(c);
            graphicsContext.setStroke(c);

            // The marker is a two-pixel-wide red line at x and x - 1. Its height treats the
            // point's y as a count scaled by colMax.
            graphicsContext.strokeLine(copiedSingleCell.getX(), (int) (writeableImage.getHeight() - (copiedSingleCell.getY() * writeableImage.getHeight() / colMax)), copiedSingleCell.getX(), writeableImage.getHeight());
            graphicsContext.strokeLine(copiedSingleCell.getX() - 1, (int) (writeableImage.getHeight() - (copiedSingleCell.getY() * writeableImage.getHeight() / colMax)), copiedSingleCell.getX() - 1, writeableImage.getHeight());
        }

        drawGridLines(true);
    }

    private int count;
    private float frac;

    private float fracr;
    private float fracg;
    private float fracb;

    private int countr;
    private int countg;
    private int countb;

    private float rc = 0;
    private float gc = 0;
    private float bc = 0;

    /**
     * Sets the shared fields that dotEnlargedPoint reads, so call it for the same cell just
     * before. Dividing a channel sum by count * 256 gives its average as a 0-1 fraction. For
     * example, a count of 4 and a red sum of 512 give 0.5.
     */
    private void prepareRGBValueFromPoint(int i, int j) {
        count = colArray2[i][j];
        frac = (float) count / (float) colMax;

        countr = red2[i][j];
        countg = green2[i][j];
        countb = blue2[i][j];

        fracr = (float) countr / (count * 256);
        fracg = (float) countg / (count * 256);
        fracb = (float) countb / (count * 256);

        // When colMax is 3 or less, rc, gc and bc keep whatever values the last call left,
        // starting at 0.
        if (colMax > 3) {
            rc = Math.min(1, Math.max(0, fracr));
            gc = Math.min(1, Math.max(0, fracg));
            bc = Math.min(1, Math.max(0, fracb));
        }
    }

    private void dotEnlargedPoint(int i, int j, PixelWriter pwt, PointScale pointScale) {

        // Opacity runs from 0.5 for an empty cell to 1 once frac reaches about 0.714.
        // java.awt.Color's float constructor accepts only 0-1.
        final Color c = new Color(rc, gc, bc, Math.min(1, frac * 0.7f + 0.5f));
        final javafx.scene.paint.Color fxColor = convertColor(c);

        // Cell j maps to image row height - j - 1, so the grid is drawn bottom-up. The margin
        // check skips edge cells entirely. NONE draws a five-pixel plus around that row.
        if (pointScale == PointScale.NONE && i >= 1 && i < red2.length - 1 && j >= 1 && j < red2[i].length - 1) {
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 1), fxColor);


        }

        // A 3x3 block with arms reaching two pixels out, needing a two-cell margin.
        if (pointScale == PointScale.THREE_TIMES && i >= 2 && i < red2.length - 2 && j >= 2 && j < red2[i].length - 2) {
            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);

            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 1), fxColor);

            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 1), fxColor);
            ////////////////////////////////////////
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j), fxColor);
        }
        // A 5x5 block with arms reaching three pixels out, needing a three-cell margin.
        if (pointScale == PointScale.FIVE_TIMES && i >= 3 && i < red2.length - 3 && j >= 3 && j < red2[i].length - 3) {


            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 2), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);

            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 4), fxColor);

            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i - 3), (int) (writeableImage.getHeight() - j - 1), fxColor);

            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 1), fxColor);
            pwt.setColor((i + 3), (int) (writeableImage.getHeight() - j - 1), fxColor);
            ////////////////////////////////////////
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j - 3), fxColor);

            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 2), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j - 3), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j), fxColor);
            pwt.setColor((i - 1), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i - 2), (int) (writeableImage.getHeight() - j), fxColor);

            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j), fxColor);
            pwt.setColor((i + 2), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j + 1), fxColor);
            pwt.setColor((i + 1), (int) (writeableImage.getHeight() - j), fxColor);
        }
    }


    /**
     * Each new value moves alpha of the way from the previous output toward the input. With alpha
     * 0.25, a previous output of 100 and an input of 200 give 125. Alpha 1 returns every input
     * unchanged, and alpha 0 keeps repeating the first value.
     */
    private class ExponentialMovingAverage {
        private double alpha;
        private Double oldValue;

        public ExponentialMovingAverage(final double alpha) {
            this.alpha = alpha;
        }

        /**
         * The first call returns its input as it is, so a series starts at its real first height.
         */
        public double average(final double value) {
            if (oldValue == null) {
                oldValue = value;
                return value;
            }
            final double newValue = oldValue + alpha * (value - oldValue);
            oldValue = newValue;
            return newValue;
        }
    }
}
