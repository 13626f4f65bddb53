package controller.chipAlignment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import javafx.util.Pair;

public class ImageProcessor {
    /**
     * Intended for the full size layout image. Measures the edge length along probes near the triangle tip
     * @return shortest edge, median edge and average edge length
     */
    public float[] computeSharpnessTriangleTip(BufferedImage image, Point tip, BufferedImage debug) {
        // debug must be non-null here, because it is drawn on without a check.
        Graphics g = debug.getGraphics();

        //setting up probes
        int numProbes = 40;
        int probeLength = 40;
        int[][] data = new int[numProbes][probeLength];
        int[] edgeLength = new int[numProbes];
        for (int l = 0; l < numProbes; l++) {
            edgeLength[l] = Integer.MAX_VALUE;
        }

        //drawing probes to obtain data and image and debug
        for (int l = 0; l < numProbes; l++) {
            int ii = l + 1;
            // Probe centres walk up and to the left of the tip: for l = 0 the centre is (tip.x -
            // 10, tip.y - 15), for l = 39 it is (tip.x - 240, tip.y - 215).
            int x = tip.x - 235 * ii / numProbes - 5;
            int y = tip.y - 205 * ii / numProbes - 10;

            for (int i = 0; i < data[l].length; i++) {
                // Each probe crosses the diagonal from upper right to lower left, with offsets -20
                // to 19 around its centre.
                int fx = x - (i - data[l].length / 2);
                int fy = y + (i - data[l].length / 2);

                if (fx > 0 && fy > 0 &&
                        fx < image.getWidth() && fy < image.getHeight()) {
                    // Only the low byte of the ARGB value, the blue channel, is sampled; samples
                    // outside the image stay 0.
                    int value = (image.getRGB(fx, fy) & 255);

                    debug.setRGB(fx, fy, Color.red.getRGB());

                    data[l][i] = value;
                }
            }
        }
        int[][] dataDeriv = new int[numProbes][probeLength];
        int derivWidth = 3;
        // Debug plots are stacked in 42 rows of equal height.
        int rowHeight = image.getHeight() / (numProbes + 2);

        //measuring lengths
        for (int l = 0; l < numProbes; l++) {
            int min = 0;
            int max = 0;
            int maxDeriv = 0;
            //computing derivs
            for (int j = 0; j < dataDeriv[l].length; j++) {
                int value = data[l][j];
                // The strict comparison keeps the first brightest sample.
                if (value > data[l][max]) {
                    max = j;
                }

                if (j - derivWidth >= 0 && j + derivWidth < dataDeriv[l].length) {
                    // This is the difference of samples 6 apart, positive where brightness falls
                    // along the probe. The first and last three entries stay 0.
                    dataDeriv[l][j] = (data[l][j - derivWidth] - data[l][j + derivWidth]);
                    maxDeriv = Math.max(maxDeriv, dataDeriv[l][j]);
                }
            }
            for (int j = 0; j < dataDeriv[l].length; j++) {
                int value = data[l][j];
                // Keeps the last darkest sample that lies before the brightest one; if the
                // brightest is at index 0, min stays 0.
                if (value <= data[l][min] && j < max) {
                    min = j;
                }
            }
            // For example, a darkest value of 20 and a brightest of 220 give levels of 200 and 40.
            int ninetyPercent = (int) (data[l][min] + (data[l][max] - data[l][min]) * 0.9);
            int tenPercent = (int) (data[l][min] + (data[l][max] - data[l][min]) * 0.1);
            //finding first pixel at or below 90%
            int start = -1;
            int end = 0;
            for (int i = min; i <= max; i++) {
                if (data[l][i] <= ninetyPercent) {
                    start = i - 1;
                    break;
                }
            }
            //finding last pixel at or above 10%
            for (int i = min; i <= max; i++) {
                if (data[l][i] >= tenPercent) {
                    end = i;
                }
            }
            edgeLength[l] = end - start;
            //drawing derivative DEBUG
            int drawY = rowHeight * (l + 1);
            // 40 / 15 = 2, so every second probe is plotted.
            if (l % (numProbes / 15) == 0) {
                //derivitives
                for (int j = 0; j < dataDeriv[l].length - 1; j++) {

                    g.setColor(Color.blue);
                    if (j <= start || j >= end) {
                        g.setColor(Color.cyan);
                    }


                    g.drawLine(j * 2, drawY + dataDeriv[l][j], (j + 1) * 2, drawY + dataDeriv[l][j + 1]);
                }
                //pixels
                for (int j = 0; j < data[l].length - 1; j++) {

                    g.setColor(Color.blue);
                    if (j <= start || j >= end) {
                        g.setColor(Color.cyan);
                    }

                    g.drawLine(j * 2,
                            drawY + data[l][j] / 2,
                            (j + 1) * 2, drawY + data[l][j + 1] / 2);
                }
            }
        }
        int shortestEdge = Integer.MAX_VALUE;
        // The median is taken over all probes, including the short ones that are left out below.
        int medianEdge = median(edgeLength);
        int avgEdge = 0;
        int numAvg = 0;
        for (int l = 0; l < numProbes; l++) {
            // Lengths of 3 or less are left out of the shortest and the average. If every probe is
            // left out, the average is NaN (0/0 in float) and the shortest is Integer.MAX_VALUE.
            if (edgeLength[l] > 3) {
                shortestEdge = Math.min(shortestEdge, edgeLength[l]);
                avgEdge += edgeLength[l];
                numAvg++;
            }
        }
        g.dispose();
        return new float[]{shortestEdge, medianEdge, 1f * avgEdge / numAvg};
    }

    /**
     * Computes the sharpness of a small triangle tip
     * @return the negated average of the strongest derivative of each probe
     */
    public float computeSharpnessTriangleTipSmall(BufferedImage image, Point tip, BufferedImage debug) {
        //setting up probes
        int numProbes = 40;
        int probeLength = 20;
        int[][] data = new int[numProbes][probeLength];
        int[] edgeLength = new int[numProbes];
        for (int l = 0; l < numProbes; l++) {
            edgeLength[l] = Integer.MAX_VALUE;
        }

        //drawing probes to obtain data and image and debug
        for (int l = 0; l < numProbes; l++) {
            int ii = l + 1;
            // Centres run from (tip.x - 37, tip.y - 12) for l = 0 to (tip.x - 153, tip.y - 112)
            // for l = 39.
            int x = tip.x - 118 * ii / numProbes - 35;
            int y = tip.y - 102 * ii / numProbes - 10;

            for (int i = 0; i < data[l].length; i++) {
                int fx = x - (i - data[l].length / 2);
                int fy = y + (i - data[l].length / 2);

                if (fx > 0 && fy > 0 &&
                        fx < image.getWidth() && fy < image.getHeight()) {
                    int value = (image.getRGB(fx, fy) & 255);

                    if (debug != null) {
                        debug.setRGB(fx, fy, Color.red.getRGB());
                    }

                    data[l][i] = value;
                }
            }
        }
        int[][] dataDeriv = new int[numProbes][probeLength];
        int derivWidth = 2;
        int rowHeight = image.getHeight() / (numProbes + 2);
        int[] maxDerivs = new int[numProbes];
        Graphics g = null;
        if (debug != null) {
            g = debug.getGraphics();
        }
        //measuring lengths
        for (int l = 0; l < numProbes; l++) {
            int min = 0;
            int max = 0;
            // Tracks the most negative difference, which is the steepest rise in brightness along
            // the probe, over indices 2 to 17.
            int maximumDeriv = Integer.MAX_VALUE;
            //computing derivs
            for (int j = 0; j < dataDeriv[l].length; j++) {
                int value = data[l][j];
                if (value > data[l][max]) {
                    max = j;
                }

                if (j - derivWidth >= 0 && j + derivWidth < dataDeriv[l].length) {
                    dataDeriv[l][j] = (data[l][j - derivWidth] - data[l][j + derivWidth]);
                    maximumDeriv = Math.min(maximumDeriv, dataDeriv[l][j]);
                }
            }
            maxDerivs[l] = maximumDeriv;
            for (int j = 0; j < dataDeriv[l].length; j++) {
                int value = data[l][j];
                if (value <= data[l][min] && j < max) {
                    min = j;
                }
            }
            int ninetyPercent = (int) (data[l][min] + (data[l][max] - data[l][min]) * 0.9);
            int tenPercent = (int) (data[l][min] + (data[l][max] - data[l][min]) * 0.1);
            //finding first pixel at or below 90%
            int start = -1;
            int end = 0;
            for (int i = min; i <= max; i++) {
                if (data[l][i] <= ninetyPercent) {
                    start = i - 1;
                    break;
                }
            }
            //finding last pixel at or above 10%
            for (int i = min; i <= max; i++) {
                if (data[l][i] >= tenPercent) {
                    end = i;
                }
            }
            edgeLength[l] = end - start;
            //drawing derivative DEBUG
            int drawY = rowHeight * (l + 1);
            if (debug != null) {
                // 40 / 10 + 1 = 5, so every fifth probe is plotted.
                if (l % (numProbes / 10 + 1) == 0) {
                    //derivitives
                    for (int j = 0; j < dataDeriv[l].length - 1; j++) {

                        g.setColor(Color.blue);
                        if (j <= start || j >= end) {
                            g.setColor(Color.cyan);
                        }
                        // Red marks difference samples at or below the probe's most negative
                        // value.
                        if (dataDeriv[l][j] <= maxDerivs[l]) {
                            g.setColor(Color.red);
                        }


                        g.drawLine(j * 2, drawY + dataDeriv[l][j] / 8, (j + 1) * 2, drawY + dataDeriv[l][j + 1] / 8);
                    }
                    //pixels
                    for (int j = 0; j < data[l].length - 1; j++) {

                        g.setColor(Color.blue);
                        if (j <= start || j >= end) {
                            g.setColor(Color.cyan);
                        }

                        g.drawLine(j * 2,
                                drawY + data[l][j] / 8,
                                (j + 1) * 2, drawY + data[l][j + 1] / 8);
                    }
                }
            }
        }
        int shortestEdge = Integer.MAX_VALUE;
        float avgDeriv = average(maxDerivs);
        for (int l = 0; l < numProbes; l++) {
            if (edgeLength[l] > 3) {
                shortestEdge = Math.min(shortestEdge, edgeLength[l]);
            }
        }
        if (debug != null) {
            g.dispose();
        }

        // Negated so that a steeper rise, and thus a more negative average, gives a larger result.
        return -avgDeriv;
    }

    /**
     * Intended for cropped image of a marker that ideally looks like this: ◤◇◣
     * Returns the smallest number of pixels between a bright (green) column and a following dark (red) column,
     * or 99999 if no such pair is found. The image is overwritten during the computation.
     * @param image Image crop
     */
    public float computeXYMarkerSharpness(BufferedImage image) {
        //thresholding pixels into black, white and pink
        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                // Every pixel becomes one of three colours whose blue byte is 0 (black), 175
                // (pink) or 255 (white), so later tests on the blue channel see only these levels.
                if ((image.getRGB(i, j) & 255) < 35) {
                    image.setRGB(i, j, Color.BLACK.getRGB());
                } else if ((image.getRGB(i, j) & 255) > 180) {
                    image.setRGB(i, j, Color.WHITE.getRGB());
                } else {
                    image.setRGB(i, j, Color.PINK.getRGB());
                }

            }
        }


        int[] verticalSums = computeVerticalSums(image);
        for (int i = 0; i < verticalSums.length; i++) {
            verticalSums[i] /= image.getHeight();
        }
        for (int i = 0; i < verticalSums.length; i++) {

            // Green needs a value above 175, which is pink's level. Red needs a value below 150
            // and an index above 400.
            if (verticalSums[i] > 175) {
                for (int j = 0; j < image.getHeight(); j++) {
                    image.setRGB(i, j, Color.GREEN.getRGB());
                }
            } else if (verticalSums[i] < 150 && i > 400) {
                for (int j = 0; j < image.getHeight(); j++) {
                    image.setRGB(i, j, Color.RED.getRGB());
                }
            } else {
                for (int j = 0; j < image.getHeight(); j++) {
                    image.setRGB(i, j, Color.WHITE.getRGB());
                }
            }
        }
        for (int i = 0; i < image.getWidth(); i++) {
            // Columns past 650 are blanked, so red columns can only lie at 401 to 650.
            if (i > 650) {
                for (int j = 0; j < image.getHeight(); j++) {
                    image.setRGB(i, j, Color.WHITE.getRGB());
                }
            }
        }
        float smallestGreenToRed = 99999;
        boolean completeMatch = false;
        // Whole columns were painted, so row 0 stands for its column. The scan stops at the first
        // green column that has a red one to its right, and numPixelsBetween counts the columns
        // strictly between the two. 99999 is returned if no green column has a red one after it.
        for (int i = 0; i < image.getWidth() && !completeMatch; i++) {
            int numPixelsBetween = 0;
            for (int j = i + 1; j < image.getWidth(); j++) {
                if (image.getRGB(i, 0) == Color.GREEN.getRGB()) {
                    if (image.getRGB(j, 0) == Color.RED.getRGB()) {
                        completeMatch = true;
                        if (smallestGreenToRed > numPixelsBetween) {
                            smallestGreenToRed = numPixelsBetween;
                        }
                        break;
                    } else {
                        numPixelsBetween++;
                    }
                } else {
                    break;
                }
            }
        }


        return smallestGreenToRed;
    }

    /**
     * Computes the focus, the higher the number the more focused. The point has to be the tip of the marker ◤
     * @param image Image to draw focus
     * @param triangle hinted triangle tip point
     * @param debug debug image
     * @return the highest filter response around the hinted point
     */
    public float computeSharpnessTriangleSmall(BufferedImage image, Point triangle, BufferedImage debug) {
        image = removeBrightSpots(image);
        List<Pair<Point, Double>> denseFilter = new LinkedList<>();
        int minFilterX = 100;
        int maxFilterX = image.getWidth() - 20;
        double ratio = 2.0;
        for (int i = 0; i < 15; i++) {
            {
                double y = 0;

                // Each tap steps 6.5 px left and 5.5 px up (y is negated below) and the line ends
                // once y reaches 90. That gives 17 taps per diagonal; for i = 0 the last one is at
                // (5 - 104, -88) = (-99, -88).
                for (double x = 5; x > -120 && y < 90; x -= 13d / ratio, y += 11d / ratio) {
                    Point point = new Point((int) (x + i), (int) (-y));


                    // Taps shifted right of the diagonal get negative weights and taps shifted
                    // left get positive ones. The weight falls from 1.0 at i = 0 to 5/19 at i =
                    // 14, so the response is largest where the left side is bright and the right
                    // side dark.
                    denseFilter.add(new Pair(point, -5.0 / (i + 5)));
                }
            }
            {
                double y = 0;
                for (double x = 0; x > -120 && y < 90; x -= 13d / ratio, y += 11d / ratio) {
                    Point point = new Point((int) (x - i), (int) (-y));
                    denseFilter.add(new Pair(point, 5.0 / (i + 5)));
                }
            }
        }


        // Starting at 0 means only positive responses can win. If none is positive, maxPoint stays
        // null, the overlay is skipped and 0 is returned.
        long maxValue = 0;
        long minValue = Long.MAX_VALUE;
        Point maxPoint = null;
        long[][] denseFilterOutput = new long[image.getWidth()][image.getHeight()];
        int radius = 32;
        // The window reaches 32 px each way from the hint, clipped to x in [100, width - 20) and y
        // inside the image; the rest of denseFilterOutput stays 0.
        for (int x = Math.max(minFilterX, triangle.x - radius); x < Math.min(maxFilterX, triangle.x + radius); x++) {
            for (int y = Math.max(0, triangle.y - radius); y < Math.min(image.getHeight(), triangle.y + radius); y++) {
                long value = 0;
                for (Pair<Point, Double> element : denseFilter) {
                    if (x + element.getKey().x >= 0 && x + element.getKey().x < image.getWidth()
                            && y + element.getKey().y >= 0 && y + element.getKey().y < image.getHeight()) {
                        int colorValue = new Color(image.getRGB(x + element.getKey().x, y + element.getKey().y)).getBlue();
                        // The product is a double, but the compound assignment narrows it back to
                        // long at every tap, so each tap's contribution is truncated toward zero
                        // before it is summed.
                        value += element.getValue() * colorValue;
                    }
                }
                denseFilterOutput[x][y] = value;
                if (value > maxValue) {
                    maxValue = value;
                    maxPoint = new Point(x, y);
                }
                minValue = Math.min(minValue, value);
            }
        }

        if (debug != null) {
            Graphics g = null;
            g = debug.getGraphics();
            g.setColor(Color.MAGENTA);
            if (maxValue - minValue > 0 && maxPoint != null) {
                // Copies the image returned by removeBrightSpots under the window, so the overlay
                // is drawn over the pixels the filter read.
                g.drawImage(image, triangle.x - radius, triangle.y - radius, triangle.x + radius, triangle.y + radius,
                        triangle.x - radius, triangle.y - radius, triangle.x + radius, triangle.y + radius, null);


                g.setColor(Color.yellow);
                for (Pair<Point, Double> element : denseFilter) {
                    if (maxPoint.x + element.getKey().x >= 0 && maxPoint.x + element.getKey().x < image.getWidth()
                            && maxPoint.y + element.getKey().y >= 0 && maxPoint.y + element.getKey().y < image.getHeight()) {
                        g.fillRect(maxPoint.x + element.getKey().x, maxPoint.y + element.getKey().y, 1, 1);
                    }
                }

                g.setColor(Color.red);
                g.drawLine(triangle.x, triangle.y, triangle.x - 265, triangle.y - 235);
                g.drawLine(triangle.x, triangle.y, triangle.x - 265, triangle.y + 225);


                g.setColor(Color.WHITE);
                g.drawRect(triangle.x - radius, triangle.y - radius, 2 * radius, 2 * radius);
                for (int x = Math.max(0, triangle.x - radius); x < Math.min(image.getWidth(), triangle.x + radius); x++) {
                    for (int y = Math.max(0, triangle.y - radius); y < Math.min(image.getHeight(), triangle.y + radius); y++) {
                        int deltaX = Math.abs(maxPoint.x - x);
                        int deltaY = Math.abs(maxPoint.y - y);
                        if (deltaX % 3 == 0 && deltaY % 3 == 0) {
                            long colorValue = Math.max(0, 255 * (denseFilterOutput[x][y] - minValue) / (maxValue - minValue));
                            int width = 1;
                            g.setColor(new Color((int) colorValue, 0, (int) (255 - colorValue)));
                            if (denseFilterOutput[x][y] > 3500) {
                                g.setColor(Color.RED);
                            } else {
                                g.setColor(Color.BLUE);
                            }
                            g.fillRect(x, y, width, width);
                        }
                    }
                }


                g.setColor(Color.magenta);
                g.setFont(new Font("Comic Sans", Font.BOLD, 20));
                g.drawString(maxValue + "", triangle.x - radius, triangle.y - radius - 2);

            }
            g.dispose();
        }
        return maxValue;
    }

    /**
     * Slices the image into vertical strips
     * @return an array of slices of the image. Each slice is sliceSize wide and as tall as the image; a new slice starts every sliceStride pixels
     */
    public BufferedImage[] sliceImageVertical(BufferedImage image, int sliceSize, int sliceStride) {
        // The slice count is width / stride, so trailing slices can reach past the right edge. For
        // example, width 100, stride 10 and size 20 give 10 slices, and the last covers x 90 to
        // 109, whose outer half keeps the new image's initial pixels. getType must not be
        // TYPE_CUSTOM, which the BufferedImage constructor rejects.
        int numSlices = image.getWidth() / sliceStride;
        BufferedImage[] slices = new BufferedImage[numSlices];

        for (int i = 0; i < slices.length; i++) {
            int x = i * sliceStride;
            BufferedImage slice = new BufferedImage(sliceSize, image.getHeight(), image.getType());
            Graphics g = slice.getGraphics();
            g.drawImage(image, 0, 0, slice.getWidth(), slice.getHeight(),
                    x, 0, x + sliceSize, slice.getHeight(), null);
            g.dispose();
            slices[i] = slice;
        }
        return slices;

    }

    /**
     * Slices the image into horizontal strips
     * @return an array of slices of the image. Each slice is sliceSize high and as wide as the image; a new slice starts every sliceStride pixels
     */
    public BufferedImage[] sliceImageHorizontal(BufferedImage image, int sliceSize, int sliceStride) {
        int numSlices = image.getHeight() / sliceStride;
        BufferedImage[] slices = new BufferedImage[numSlices];

        for (int i = 0; i < slices.length; i++) {
            int y = i * sliceStride;
            BufferedImage slice = new BufferedImage(image.getWidth(), sliceSize, image.getType());
            Graphics g = slice.getGraphics();
            g.drawImage(image, 0, 0, slice.getWidth(), slice.getHeight(),
                    0, y, slice.getWidth(), y + slice.getHeight(), null);
            g.dispose();
            slices[i] = slice;
        }
        return slices;
    }

    /**
     * Returns an array of [pos1,pos2,gradient] which denotes a +1 to -1 or a -1 to +1 transition
     */
    public LinkedList<int[]> findObjects(int[] nonMax) {
        LinkedList<int[]> objects = new LinkedList<>();

        int prevPositive = -1;
        int prevNegative = -1;


        // Index 0 is never read. Zeros are skipped, and only the latest index of a sign is paired
        // with the next opposite sign: [0, 5, 0, 0, -3, 0, 2] gives [1, 4, 1] and [4, 6, -1].
        for (int i = 1; i < nonMax.length; i++) {

            if (nonMax[i] > 0) {
                if (prevNegative != -1) {
                    objects.add(new int[]{prevNegative, i, -1});
                    prevNegative = -1;
                }
                prevPositive = i;
            }
            if (nonMax[i] < 0) {
                if (prevPositive != -1) {
                    objects.add(new int[]{prevPositive, i, 1});
                    prevPositive = -1;
                }
                prevNegative = i;
            }

        }
        return objects;
    }

    /**
     * Computes vote array of boundaries
     * @param image the image to search
     * @param debug image for debug drawing. Null if no debug
     * @return vote array indexed from top left with x y axis where a negative vote value represents a wall
     */
    public int[][] detectChannelWalls(BufferedImage image, BufferedImage debug) {
        int[][] votes = new int[image.getWidth()][image.getHeight()];

        int sliceSize = 20;
        int sliceStride = 10;

        BufferedImage[] slices = sliceImageHorizontal(image, sliceSize, sliceStride);
        BufferedImage[] slices2 = sliceImageVertical(image, sliceSize, sliceStride);


        for (int i = 0; i < slices.length; i++) {
            int[] sums = computeVerticalSums(slices[i]);
            int[] smoothed = smoothBox(sums, 29);
            int[] deriv = deriv(smoothed, 13);
            int[] nonMax = suppressNonMaxMin(deriv);
            int[] zeroed = zeroBottomPercent(nonMax, 50);

            LinkedList<int[]> objects = findObjects(zeroed);
            for (int[] obj : objects) {
                int y = (i * sliceStride);
                for (int x = obj[0]; x < obj[1]; x++) {
                    for (int yy = y; yy < y + sliceSize && yy < votes[x].length; yy++) {
                        // A positive-to-negative transition subtracts 3 here but only 1 in the
                        // vertical pass, so horizontal slices weigh three times as much. The yy
                        // bound stops the last slices at the bottom edge.
                        votes[x][yy] += -3 * obj[2];
                    }
                }
            }

            if (debug != null) {
                //debug graphics
                int y = (i * sliceStride);
                Graphics g = debug.getGraphics();
                for (int[] obj : objects) {
                    // Narrower objects are drawn more opaque; widths of 255 or more are fully
                    // transparent.
                    int transparency = (255 - (obj[1] - obj[0])) / 2;
                    if (transparency < 0) transparency = 0;
                    if (obj[2] == 1) {
                        g.setColor(new Color(255, 255, 255, transparency / 2));
                    } else {
                        g.setColor(new Color(0, 0, 20, transparency));
                    }
                    g.fillRect(obj[0], y, obj[1] - obj[0], sliceSize);
                }
                if (i % 3 == 0) {
                    g.setColor(Color.blue);
                } else if (i % 3 == 1) {
                    g.setColor(Color.red);
                } else {
                    g.setColor(Color.green);
                }
                // Marks each slice row with a box at the right edge, shifted left by 2 px for each
                // step of i modulo 8.
                g.drawRect(image.getWidth() - 2 - (i % 8) * 2, y, 20, sliceSize);
                g.dispose();
            }
        }

        for (int i = 0; i < slices2.length; i++) {
            int[] sums = computeHorizontalSums(slices2[i]);
            int[] smoothed = smoothBox(sums, 29);
            int[] deriv = deriv(smoothed, 13);
            int[] nonMax = suppressNonMaxMin(deriv);
            int[] zeroed = zeroBottomPercent(nonMax, 50);

            LinkedList<int[]> objects = findObjects(zeroed);
            for (int[] obj : objects) {
                int x = (i * sliceStride);
                // The xx bound keeps the last vertical slices inside the image width.
                for (int xx = x; xx < x + sliceSize && xx < votes.length; xx++) {
                    for (int y = obj[0]; y < obj[1]; y++) {
                        votes[xx][y] += -1 * obj[2];
                    }
                }
            }
            if (debug != null) {
                //debug graphics
                int x = (i * sliceStride);
                Graphics g = debug.getGraphics();
                for (int[] obj : objects) {
                    int transparency = (255 - (obj[1] - obj[0])) / 2;
                    if (transparency < 0) transparency = 0;
                    if (obj[2] == 1) {
                        g.setColor(new Color(255, 255, 255, transparency / 2));
                    } else {
                        g.setColor(new Color(20, 0, 0, transparency));
                    }
                    g.fillRect(x, obj[0], sliceSize, obj[1] - obj[0]);
                }
                if (i % 3 == 0) {
                    g.setColor(Color.blue);
                } else if (i % 3 == 1) {
                    g.setColor(Color.red);
                } else {
                    g.setColor(Color.green);
                }
                g.dispose();
            }
        }

        return votes;
    }

    /**
     * Plots data scaled into the box, with larger values toward maxY, or toward maxX when
     * vertical. data must be non-empty, and flat data draws nothing.
     */
    public void drawGraph(int[] data, Graphics g, int minX, int maxX, int minY, int maxY, boolean vertical) {
        int minData = 0;
        int maxData = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] < data[minData]) {
                minData = i;
            }
            if (data[i] > data[maxData]) {
                maxData = i;
            }
        }
        int prevX = -1;
        int prevY = -1;
        int maxmin = data[maxData] - data[minData];
        for (int i = 0; i < data.length && maxmin != 0; i++) {
            // Multiplying before dividing keeps integer precision; a box 200 wide with 50 points
            // puts point 10 at minX + 40.
            int x = minX + (maxX - minX) * i / data.length;
            int y = minY + (maxY - minY) * (data[i] - data[minData]) / (maxmin);
            if (vertical) {
                x = minX + (maxX - minX) * (data[i] - data[minData]) / (maxmin);
                y = minY + (maxY - minY) * i / data.length;
            }
            if (prevX != -1 && prevY != -1) {
                g.drawLine(prevX, prevY, x, y);
            }
            prevX = x;
            prevY = y;
        }
    }
}
