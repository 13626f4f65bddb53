package gui;

import enums.PointScale;

import java.awt.Color;
import java.util.ArrayList;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import overlay.OverlayGraphData;

public class GraphPanel extends Canvas {

    protected WritableImage writeableImage = null;
    private boolean toggleGridLine;
    private final GraphicsContext graphicsContext = this.getGraphicsContext2D();

    private double colMax;
    public NanoGraph parent;

    private int[][] colArray2;
    private int[][] red2;
    private int[][] green2;
    private int[][] blue2;
    private boolean[][] large2;

    private static final Color NANO_BLUE_TRANS = new Color(27, 117, 188, 80);

    public boolean isLegend = false;
    private boolean isDraw = false;

    public ArrayList<OverlayGraphData> gDList = new ArrayList<>();
    private int count;
    private float frac;
    private float rc = 0;
    private float gc = 0;
    private float bc = 0;

    /**
     * Overlays every dataset in gDList on a white background. If the parent has not calculated its
     * points yet, nothing is cleared or drawn.
     */
    private void draw2DMultiGraph(PointScale pointScale) {
        if (!parent.mPointsCalculated) {
            return;
        }

        // The image is rebuilt on every call at the canvas size, with fractional width and height
        // truncated by the cast.
        writeableImage = new WritableImage((int) this.getWidth(), (int) this.getHeight());
        PixelWriter pwt = writeableImage.getPixelWriter();
        graphicsContext.setFill(javafx.scene.paint.Color.WHITE);
        graphicsContext.fillRect(0, 0, this.getWidth(), this.getHeight());

        javafx.scene.paint.Color fxColor;

        for (OverlayGraphData gD : gDList) {
            graphicsContext.setStroke(convertToFXColor(gD.getNode().getPointsColor()));
            // Stays false when gDList is empty and is reset once drawing ends.
            isDraw = true;

            // These fields are reassigned for each dataset. Where datasets share a pixel, the
            // later one in gDList overwrites the earlier.
            colArray2 = gD.getColArray2();
            red2 = gD.getRed2();
            green2 = gD.getGreen2();
            blue2 = gD.getBlue2();
            large2 = gD.getLarge2();
            colMax = gD.getColMax();

            // image rows are flipped so that y grows upwards
            if (PointScale.THREE_TIMES == pointScale) {
                // The margin of 1 matches the arm length of the 5-pixel plus, so the i-1, i+1 and
                // row offsets stay inside the grid. Cells in the outer ring are not drawn at this
                // scale.
                for (int i = 1; i < gD.getRed2().length - 1; i++) {
                    for (int j = 1; j < gD.getRed2()[i].length - 1; j++) {
                        prepareRGBValueFromPoint(i, j);

                        // Empty cells are skipped, so the pixel keeps whatever an earlier dataset
                        // or the background left there.
                        if (count == 0) {
                            continue;
                        }

                        // Enlarged points get their own marker only when the enlarged gate is not
                        // included.
                        if (large2[i][j] && !this.parent.getParentPanel().getIncludeEnlargedGate()) {
                            dotEnlargedPoint(i, j, pwt, gD, pointScale);
                        } else {
                            // Alpha is 0.5 + 0.7 * frac, capped at 1. For example, frac 0 gives
                            // 0.5, frac 0.5 gives 0.85, and frac 0.72 or more gives 1. The float
                            // Color constructor throws when any component leaves the range 0 to 1,
                            // so rc, gc, bc and the alpha must stay in that range.
                            Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                            fxColor = convertColor(c);

                            // A custom node colour replaces the computed colour, including its
                            // alpha.
                            if (gD.getNode().isCustomColor) {
                                fxColor = gD.getNode().getColor();
                            }
                            // Rows are flipped: cell j is centred on image row height - j - 1, so
                            // j = 0 lands on the bottom row.
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        }
                    }
                }
            } else if (PointScale.FIVE_TIMES == pointScale) {
                // A margin of 2 keeps the ±2 arms of the marker inside the grid.
                for (int i = 2; i < gD.getRed2().length - 2; i++) {
                    for (int j = 2; j < gD.getRed2()[i].length - 2; j++) {
                        prepareRGBValueFromPoint(i, j);

                        if (count == 0) {
                            continue;
                        }

                        if (large2[i][j] && !this.parent.getParentPanel().getIncludeEnlargedGate()) {
                            dotEnlargedPoint(i, j, pwt, gD, pointScale);
                        } else {
                            Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                            fxColor = convertColor(c);

                            if (gD.getNode().isCustomColor) {
                                fxColor = gD.getNode().getColor();
                            }
                            // The marker is a 3x3 block centred on row height - j - 1, with arms
                            // reaching 2 pixels out in each direction.
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);

                            //vertical line
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);

                            //extended
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                            //additional width extension
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                            pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j), fxColor);
                        }
                    }
                }
            } else if (PointScale.SEVEN_TIMES == pointScale) {
                // A margin of 3 keeps the ±3 arms inside the grid. Enlarged points are drawn with
                // the same marker as every other point at this scale.
                for (int i = 3; i < gD.getRed2().length - 3; i++) {
                    for (int j = 3; j < gD.getRed2()[i].length - 3; j++) {
                        prepareRGBValueFromPoint(i, j);

                        if (count == 0) {
                            continue;
                        }

                        Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                        fxColor = convertColor(c);

                        if (gD.getNode().isCustomColor) {
                            fxColor = gD.getNode().getColor();
                        }

                        // Rows height - j + 2 through height - j - 4 form a 7-pixel vertical line
                        // centred on height - j - 1. Together with the blocks below, the marker is
                        // a 5x5 square with 1-pixel tips at ±3.
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j + 2), fxColor);

                        pwt.setColor(i, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 3), fxColor);
                        pwt.setColor(i, (int) (writeableImage.getHeight() - j - 4), fxColor);

                        //extended
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i - 3, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        pwt.setColor(i + 3, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        //additional width extension
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 3), fxColor);
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j - 3), fxColor);

                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 3), fxColor);
                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 2), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j - 3), fxColor);

                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j), fxColor);
                        pwt.setColor(i - 1, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i - 2, (int) (writeableImage.getHeight() - j), fxColor);

                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j), fxColor);
                        pwt.setColor(i + 2, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j + 1), fxColor);
                        pwt.setColor(i + 1, (int) (writeableImage.getHeight() - j), fxColor);
                    }
                }
            } else {
                // One pixel per cell over the whole grid, with no margin.
                for (int i = 0; i < gD.getRed2().length; i++) {
                    for (int j = 0; j < gD.getRed2()[i].length; j++) {
                        prepareRGBValueFromPoint(i, j);

                        if (count == 0) {
                            continue;
                        }

                        if (large2[i][j] && !this.parent.getParentPanel().getIncludeEnlargedGate()) {
                            dotEnlargedPoint(i, j, pwt, gD, pointScale);
                        } else {
                            Color c = new Color(rc, gc, bc, Math.min(1, (frac * .7f) + .5f));
                            fxColor = convertColor(c);

                            if (gD.getNode().isCustomColor) {
                                fxColor = gD.getNode().getColor();
                            }
                            pwt.setColor(i, (int) (writeableImage.getHeight() - j - 1), fxColor);
                        }
                    }
                }
            }
        }

        // Passing false skips the quarter lines, which are only drawn for 1D views.
        drawGridLines(false);

        if (isLegend) {
            int k = 0;
            // Filters are listed in reverse order, starting at y = 45 and moving 17 pixels down
            // per entry.
            for (int i = this.parent.filterList.size() - 1; i >= 0; i--) {
                NanoFilter node = this.parent.filterList.get(i);
                graphicsContext.setFill(convertToFXColor(node.getPointsColor()));
                graphicsContext.fillText(node.getSourceFCS().getFileName(), 5, 45 + k);
                k = k + 17;
            }
        }

        isDraw = false;

    }

    /**
     * Does nothing unless toggleGridLine is set. Axis tick values are used directly as pixel
     * positions on the canvas.
     */
    private void drawGridLines(boolean is1D) {
        if (toggleGridLine) {
            graphicsContext.setFill(convertToFXColor(NANO_BLUE_TRANS));
            graphicsContext.setStroke(convertToFXColor(NANO_BLUE_TRANS));

            // x-axis
            for (Integer i : this.parent.getXAxisPanel().getxAxisTicks()) {
                graphicsContext.strokeLine((i), 0, (i), this.getHeight());
            }

            // y-axis
            for (Integer i : this.parent.getYAxisPanel().getyAxisTicks()) {
                graphicsContext.strokeLine(0, i, this.getWidth(), i);
            }

            if (is1D) {
                // horizontal lines for 1D
                graphicsContext.strokeLine(0, (int) (0.25 * this.getHeight()), this.getWidth(), (int) (0.25 * this.getHeight()));
                graphicsContext.strokeLine(0, (int) (0.75 * this.getHeight()), this.getWidth(), (int) (0.75 * this.getHeight()));
            }
        }
    }

}
