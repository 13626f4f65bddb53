package controller.chipAlignment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.javacpp.opencv_core.*;
import org.bytedeco.javacpp.opencv_imgproc;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_imgproc.*;

/**
 *
 * This class is responsible for any operations that modify an image in some way
 * Such as Threshold
 *
 */
public class ImageProcessor {
    /**
     * This gates all debug drawing and image capture; when it is false, debugG stays null and
     * nothing is drawn.
     */
    public boolean saveImages;

    /**
     * XY Marker (Big Box w/ Small Box inside it)
     */
    List<CvRect> detectXYMarker(IplImage image, Graphics debugG, int[] point) {
        CvMemStorage storage = CvMemStorage.create();
        CvSeq contours = new CvSeq();
        CvSeq ptr = new CvSeq();
        List<CvRect> smallBoxes = new LinkedList<>();
        List<CvRect> bigBoxes = new LinkedList<>();
        List<CvRect> reallyBigBoxes = new LinkedList<>();
        // When there are no contours, an empty list is returned and the point array is left
        // untouched.
        if (cvFindContours(image, storage, contours, Loader.sizeof(CvContour.class), CV_RETR_LIST, CV_CHAIN_APPROX_SIMPLE, cvPoint(0, 0)) == 0) {
            storage.deallocate(true);
            return bigBoxes;
        }
        int reallyBigWidth = 410;
        int reallyBigHeight = 320;

        // Draw all boxes on the debug image
        if (saveImages && debugG != null) {
            debugG.setColor(Color.GREEN);
        }
        // CV_RETR_LIST gives a flat sequence, so h_next visits every contour without nesting.
        for (ptr = contours; ptr != null && !ptr.isNull(); ptr = ptr.h_next()) {
            CvRect boundbox = cvBoundingRect(ptr, 0);
            if (saveImages && debugG != null) //only draw when debug images are saved
            {
                if (boundbox.width() > 5 && boundbox.width() < 620 && boundbox.height() > 25 && boundbox.height() < 500) {
                    String pos = boundbox.width() + "," + boundbox.height();
                    debugG.drawString(pos, boundbox.x() + 1, boundbox.y() + 12);
                    debugG.drawRect(boundbox.x(), boundbox.y(), boundbox.width(), boundbox.height());
                } else if (boundbox.height() > 170 && boundbox.width() > 200 && boundbox.width() < reallyBigWidth && boundbox.width() < reallyBigHeight) {
                    String pos = boundbox.width() + "," + boundbox.height();
                    debugG.drawString(pos, boundbox.x() + 1, boundbox.y() + 12);
                    debugG.drawRect(boundbox.x(), boundbox.y(), boundbox.width(), boundbox.height());
                }
            }
            // Because of the else-if, a box that fits the big range is never also counted as
            // really big. Big is width 201..309 and height 171..249; really big is width up to 409
            // and height up to 319.
            if (boundbox.width() > 200 && boundbox.width() < 310 && boundbox.height() > 170 && boundbox.height() < 250) //big
            {
                bigBoxes.add(boundbox);
                if (saveImages && debugG != null) {
                    debugG.drawString("big", boundbox.x() + 1, boundbox.y() + boundbox.height() - 1);
                }
            } else if (boundbox.height() > 170 && boundbox.width() > 200 && boundbox.width() < reallyBigWidth && boundbox.height() < reallyBigHeight) {
                reallyBigBoxes.add(boundbox);
                if (saveImages && debugG != null) {
                    debugG.drawString("reallybig", boundbox.x() + 1, boundbox.y() + boundbox.height() - 1);
                }
            }
            if (boundbox.width() > 10 && boundbox.width() < 100 && boundbox.height() > 50 && boundbox.height() < 150)
            {
                smallBoxes.add(boundbox);
                if (saveImages && debugG != null) {
                    debugG.drawString("small", boundbox.x() + 1, boundbox.y() + boundbox.height() - 1);
                }
            }
        }
        storage.deallocate(true);
        if (smallBoxes.size() >= 1 && bigBoxes.size() >= 1) //if we have a box, and a plus sign
        {
            boolean done = false;
            // The first big and small pair that fits stops both loops, so contour order decides
            // which marker wins.
            for (int a = 0; a < bigBoxes.size() && !done; a++) {
                CvRect bigbox = bigBoxes.get(a);
                for (int b = 0; b < smallBoxes.size() && !done; b++) {
                    CvRect smallbox = smallBoxes.get(b);
                    //the small box must lie inside the big box, at least 60 pixels from its left edge
                    if (smallbox.x() >= bigbox.x() + 60 && smallbox.x() + smallbox.width() <= bigbox.x() + bigbox.width() && smallbox.y() >= bigbox.y() && smallbox.y() + smallbox.height() <= bigbox.y() + bigbox.height()) {
                        int leftx = bigbox.x();
                        int topy = bigbox.y();
                        int rightx = smallbox.x() + smallbox.width();
                        int boty = smallbox.y() + smallbox.height();
                        int centerx = (leftx + rightx) / 2;
                        int centery = (topy + boty) / 2;
                        // The point array must hold at least six ints: center x and y, then the
                        // top-left corner, then the width and height of the span from the big
                        // box's top-left to the small box's bottom-right. A big box at (100,50)
                        // with a small box at (200,120) sized 40x80 gives center (170,125) and
                        // size 140x150.
                        point[0] = centerx;
                        point[1] = centery;
                        point[2] = leftx;
                        point[3] = topy;
                        point[4] = rightx - leftx;
                        point[5] = boty - topy;


                        if (saveImages && debugG != null) {
                            debugG.drawRect(leftx, topy, rightx - leftx, boty - topy);
                            debugG.fillOval(centerx - 4, centery - 4, 9, 9);
                            debugG.drawString((smallbox.x() - bigbox.x()) + "", smallbox.x(), bigbox.y() + bigbox.height() - 1);
                        }
                        done = true;
                    }
                }
            }
        }
        // The big boxes come first, then the really big ones; only a big box can have set the
        // point array.
        bigBoxes.addAll(reallyBigBoxes);
        return bigBoxes;
    }

    /**
     * Big box will be between 200x200 & 400x400 Inner square will be between
     * 150x150 & 300x300
     */
    List<CvRect> detectXYMarkerCOC(IplImage image, Graphics debugG, int[] point, boolean roughCheck) {
        CvMemStorage storage = CvMemStorage.create();
        CvSeq contours = new CvSeq();
        CvSeq ptr = new CvSeq();
        List<CvRect> smallBoxes = new LinkedList<>();
        List<CvRect> bigBoxes = new LinkedList<>();
        if (cvFindContours(image, storage, contours, Loader.sizeof(CvContour.class), CV_RETR_LIST, CV_CHAIN_APPROX_SIMPLE, cvPoint(0, 0)) == 0) {
            storage.deallocate(true);
            return bigBoxes;
        }
        int bigBoxMinWidth = 200;
        int bigBoxMinHeight = 200;
        int bigBoxMaxWidth = 400;
        int bigBoxMaxHeight = 400;
        int smallBoxMinWidth = 150;
        int smallBoxMinHeight = 150;
        int smallBoxMaxWidth = 300;
        int smallBoxMaxHeight = 300;
        for (ptr = contours; ptr != null && !ptr.isNull(); ptr = ptr.h_next()) {
            CvRect boundbox = cvBoundingRect(ptr, 0);
            // Any box under 50 pixels on a side is below every size range used below.
            if ((boundbox.width() < 50 || boundbox.height() < 50)) {
                continue;
            }
            if (boundbox.width() > bigBoxMinWidth && boundbox.width() < bigBoxMaxWidth && boundbox.height() > bigBoxMinHeight && boundbox.height() < bigBoxMaxHeight) //big
            {
                bigBoxes.add(boundbox);
            }
            if (boundbox.width() > smallBoxMinWidth && boundbox.width() < smallBoxMaxWidth && boundbox.height() > smallBoxMinHeight && boundbox.height() < smallBoxMaxHeight) {
                smallBoxes.add(boundbox);
            }
        }
        storage.deallocate(true);
        // The big and small size ranges overlap for sides 201 to 299, so one rectangle can be
        // added to both lists; this removes from the big list every entry equal to one in the
        // small list.
        bigBoxes.removeAll(smallBoxes);
        boolean done = false;
        if (smallBoxes.size() >= 1 && bigBoxes.size() >= 1) {
            for (int a = 0; a < bigBoxes.size() && !done; a++) {
                CvRect bigbox = bigBoxes.get(a);
                for (int b = 0; b < smallBoxes.size() && !done; b++) {
                    CvRect smallbox = smallBoxes.get(b);
                    // the small box must lie inside the big box
                    if (smallbox.x() >= bigbox.x() && smallbox.x() + smallbox.width() <= bigbox.x() + bigbox.width() && smallbox.y() >= bigbox.y() && smallbox.y() + smallbox.height() <= bigbox.y() + bigbox.height()) {
                        int leftx = bigbox.x();
                        int topy = bigbox.y();
                        int rightx = smallbox.x() + smallbox.width();
                        int boty = smallbox.y() + smallbox.height();
                        int centerx = (leftx + rightx) / 2;
                        int centery = (topy + boty) / 2;
                        point[0] = centerx;
                        point[1] = centery;
                        point[2] = bigbox.x();
                        point[3] = bigbox.y();
                        point[4] = rightx - leftx;
                        point[5] = boty - topy;
                        done = true;
                    }
                }
            }
        }
        // This fallback fills all six slots with the first big box's x and y, not a center or a
        // size, so callers only see "found" when it is not at the origin.
        if (bigBoxes.size() >= 1 && roughCheck && !done) {
            point[0] = bigBoxes.get(0).x();
            point[1] = bigBoxes.get(0).y();
            point[2] = bigBoxes.get(0).x();
            point[3] = bigBoxes.get(0).y();
            point[4] = bigBoxes.get(0).x();
            point[5] = bigBoxes.get(0).y();
        }
        return bigBoxes;
    }

    /**
     * Center of Tile Marker - (Large Square with small square in middle)
     */
    public int[] detectXYMarkerCOC(BufferedImage image, boolean roughCheck) {
        if (image == null) {

            throw new java.lang.NullPointerException();
        }
        int[] toReturn = null;

        IplImage gray = getGrayScaleImage(image);
        IplImage[] copy = new IplImage[11]; //thresholded images

        IplImage thresholded = otsuWholeImage(gray);
        copy[0] = thresholded;

        List<CvRect> bigBoxes = new LinkedList<>();

        //only the first (Otsu thresholded) image is tested
        for (int i = 0; i < copy.length && i < 1; i++) {
            if (copy[i] == null) {
                int threshold = 45 - i * 4;
                copy[i] = subtractAverageVertical(gray);
                // Binarize: pixels above the threshold become 255
                cvThreshold(copy[i], copy[i], threshold, 255, CV_THRESH_BINARY); //convert it to black and white based on the integer threshold value
                if (saveImages) {
                    captureImage(copy[i], "XY Marker Threshold " + threshold);
                }
            }
            // This is all used to show the results (detected marker)
            BufferedImage debugImage = null;
            Graphics debugG = null;
            if (saveImages) {
                //DEBUGGING ONLY
                debugImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
                debugG = debugImage.getGraphics();
                debugG.drawImage(image, 0, 0, null);
            }
            int[] point = new int[6];
            // Find the blobs.
            List<CvRect> boxes = detectXYMarkerCOC(copy[i], debugG, point, roughCheck);
            bigBoxes.addAll(boxes);

            // Save detection results
            if (saveImages) {
                captureImage(debugImage, "XY Marker Results");
            }
            //free the converted image as soon as possible
            cvReleaseImage(copy[i]);

            // Found means one of the first three slots is nonzero; a result whose center and
            // corner are all at 0 counts as not found, and null is returned.
            if (point[0] != 0 || point[1] != 0 || point[2] != 0) {
                toReturn = point;
                break;
            }
        }
        // The gray image is released only after the loop, since the threshold branch derives its
        // copy from it.
        cvReleaseImage(gray);

        return toReturn;
    }

    public Object[] calcSharpnessOfCoCMarker(BufferedImage image) {
        if (image == null) {

            throw new java.lang.NullPointerException();
        }

        Mat src = new Mat(image.getHeight(), image.getWidth(), CV_8UC3);

        // The raster must be byte-backed with three bytes per pixel in BGR order, matching CV_8UC3
        // and the BGR2GRAY step; otherwise the cast or the copy does not fit the Mat.
        src.data().put(((DataBufferByte) image.getRaster().getDataBuffer()).getData());  //BufferedImage to Mat

        cvtColor(src, src, opencv_imgproc.CV_BGR2GRAY);    //BGR to gray

        //Smooth the image
        GaussianBlur(src, src, new Size(5, 5), 0);

        //Apply Sobel Filter
        Mat grad_x = new Mat();
        Mat abs_grad_x = new Mat();
        Mat grad_y = new Mat();
        Mat abs_grad_y = new Mat();
        Sobel(src, grad_x, CV_16S, 1, 0, 3, 1, 0, BORDER_DEFAULT);
        convertScaleAbs(grad_x, abs_grad_x);
        Sobel(src, grad_y, CV_16S, 0, 1, 3, 1, 0, BORDER_DEFAULT);
        convertScaleAbs(grad_y, abs_grad_y);
        // Equal weights sum the x and y gradient magnitudes, and the 8-bit result saturates at
        // 255.
        addWeighted(abs_grad_x, 1, abs_grad_y, 1, 0, src);

        //affecting the source image (src) due to its reference to the data buffer
        UByteRawIndexer sI = src.createIndexer();

        // The right half scan stops 5 columns before the edge, so cols - 5 slots hold every index
        // written. The bands reach 30 pixels either side of the center, so the image needs at
        // least 60 rows and 60 columns.
        int cols[] = new int[(int) sI.cols() - 5];
        int rows[] = new int[(int) sI.rows()];
        int left_best = 0;
        //for each column of the left half, sum a vertical band of 60 pixels around the center row
        for (int x = 0; x < sI.cols() / 2; ++x) {
            int result = 0;
            for (int y = (int) sI.rows() / 2 - 30; y < sI.rows() / 2 + 30; ++y) {
                // Each band sums 60 pixels of at most 255, so a sum stays under 15300 and fits in
                // an int.
                result += sI.get(y, x);
            }
            cols[x] = result;
            //keep the column with the largest sum
            if (result >= cols[left_best]) {
                left_best = x;
            }
        }

        //Same for the right half, stopping 5 columns before the edge
        int right_best = (int) sI.cols() / 2;
        for (int x = (int) sI.cols() / 2; x < sI.cols() - 5; ++x) {
            int result = 0;
            for (int y = (int) sI.rows() / 2 - 30; y < sI.rows() / 2 + 30; ++y) {
                result += sI.get(y, x);
            }
            cols[x] = result;
            if (result >= cols[right_best]) {
                right_best = x;
            }
        }

        //Same for the rows of the top half
        int top_best = 0;
        for (int y = 0; y < sI.rows() / 2; ++y) {
            int result = 0;
            //sum a horizontal band of 60 pixels around the center column
            for (int x = (int) sI.cols() / 2 - 30; x < sI.cols() / 2 + 30; ++x) {
                result += sI.get(y, x);
            }
            rows[y] = result;
            if (result >= rows[top_best]) {
                top_best = y;
            }
        }

        int bot_best = (int) sI.rows() / 2;
        for (int y = (int) sI.rows() / 2; y < sI.rows(); ++y) {
            int result = 0;
            for (int x = (int) sI.cols() / 2 - 30; x < sI.cols() / 2 + 30; ++x) {
                result += sI.get(y, x);
            }
            rows[y] = result;
            if (result >= rows[bot_best]) {
                bot_best = y;
            }
        }

        // mark the best left and right columns in black
        for (int y = (int) sI.rows() / 2 - 30; y < sI.rows() / 2 + 30; ++y) {
            // The black marks are written only after all sums are taken, so they do not change the
            // sums.
            sI.put(y, left_best, 0);
            sI.put(y, right_best, 0);
        }
        // mark the best top and bottom rows in black
        for (int x = (int) sI.cols() / 2 - 30; x < sI.cols() / 2 + 30; ++x) {
            sI.put(top_best, x, 0);
            sI.put(bot_best, x, 0);
        }
        // The layout is the top, bottom, left and right band sums, then the midpoints of the best
        // columns and rows; for example, a best left column of 100 and right of 500 give a center
        // x of 300.
        int[] result = {rows[top_best], rows[bot_best], cols[left_best], cols[right_best],
                (left_best + right_best) / 2, (top_best + bot_best) / 2};

        //Release memory
        src.release();
        grad_x.release();
        abs_grad_x.release();
        grad_y.release();
        abs_grad_y.release();
        return new Object[]{result, rows, cols};
    }

    public void captureImageWithCrossHair(BufferedImage image, String name) {

    }

    public void captureImage(Mat image, String name) {

    }

    public void captureImage(BufferedImage image, String name) {
    }

    public void captureImage(IplImage image, String name) {
    }

    public double getPercentileofPixels(BufferedImage image, int percentile) {
        IplImage gray = getGrayScaleImage(image);
        Mat src = new Mat(gray);
        int pixel[] = new int[image.getHeight() * image.getWidth()];
        int cnt = 0;
        UByteRawIndexer sI = src.createIndexer();
        for (int y = 0; y < sI.rows(); ++y) {
            for (int x = 0; x < sI.cols(); ++x) {
                if (sI.get(y, x) != 0) {
                    pixel[cnt] = sI.get(y, x);
                    cnt++;
                }
            }
        }
        ArrayList<Integer> sortedArray = new ArrayList<>(pixel.length);
        for (int i : pixel) {
            sortedArray.add(i);
        }
        Collections.sort(sortedArray);
        src.close();
        // The index is the share of the list size; for example, 640x480 pixels at percentile 90
        // give 307200 * 0.9 = 276480.
        int pos = (int) (sortedArray.size() * ((double) percentile / 100));
        return sortedArray.get(pos);
    }

    /**
     * Implementation of the fourier transform on an image
     *
     * @param img input in IPL image form
     * @return the fourier transform in IPL
     */
    public IplImage fourierTransform(IplImage img) {
        //Image conversion and pre allocation
        if (img == null) {
            return null;
        }
        IplImage convertedIpl = img;
        Mat src = new Mat(convertedIpl);
        Mat padded = new Mat(src);
        // dft needs floating point input, and the second plane of the merged Mat is the imaginary
        // part.
        padded.convertTo(padded, CV_32FC1);

        //Fourier Transform calculations
        Mat zero = new Mat(padded.size(), CV_32FC1);
        MatVector mv = new MatVector();
        mv.push_back(padded);
        mv.push_back(zero);
        Mat complexI = new Mat();
        merge(mv, complexI);
        dft(complexI, complexI);
        split(complexI, mv);
        Mat magI = new Mat();
        magnitude(mv.get(0), mv.get(1), magI);     // magnitude of the complex result
        Mat matOfOnes = new Mat(magI.rows(), magI.cols(), magI.type(), Scalar.all(1.0));
        // Adding 1 before the log keeps zero magnitudes at log(1) = 0 instead of negative
        // infinity.
        add(matOfOnes, magI, magI);  // switch to logarithmic scale
        log(magI, magI);
        // Masking with -2 clears the lowest bit, so both sizes become even and the four quadrants
        // below are equal; for example, 641 & -2 is 640.
        magI = magI.apply(new Rect(0, 0, magI.cols() & -2, magI.rows() & -2));
        // rearrange the quadrants of Fourier image  so that the origin is at the center of image,
        int cx = magI.cols() / 2;
        int cy = magI.rows() / 2;
        //Creates four Rect objects for the four quadrants
        //And puts them back into their respective quadrants
        Mat q0 = new Mat(magI, new Rect(0, 0, cx, cy));   // Top-Left - Create a ROI per quadrant
        Mat q1 = new Mat(magI, new Rect(cx, 0, cx, cy));  // Top-Right
        Mat q2 = new Mat(magI, new Rect(0, cy, cx, cy));  // Bottom-Left
        Mat q3 = new Mat(magI, new Rect(cx, cy, cx, cy)); // Bottom-Right
        Mat tmp = new Mat();       // swap quadrants (Top-Left with Bottom-Right)
        q0.copyTo(tmp);
        q3.copyTo(q0);
        tmp.copyTo(q3);
        q1.copyTo(tmp);          // swap quadrant (Top-Right with Bottom-Left)
        q2.copyTo(q1);
        tmp.copyTo(q2);
        magI.convertTo(magI, CV_8UC1);    //convert to 8-bit unsigned
        //Fourier transform is of type float
        //after this call the values are scaled within the range
        double minVal = 0;
        double maxVal = 255;
        normalize(magI, magI, minVal, maxVal, NORM_MINMAX, CV_8UC1, null);
        // The clone gives the returned image its own data before magI is released below.
        IplImage retimage = new IplImage(magI.clone()); // convert back to IplImage
        //Manual Garbage Collection for all pre-allocated data
        mv.close();
        q0.release();
        q1.release();
        q2.release();
        q3.release();
        tmp.release();
        magI.release();
        padded.release();
        zero.release();
        src.release();
        matOfOnes.release();
        return retimage;
    }

    /**
     * @param img input image in IPL format
     * @return the output after the Hanning window technique has been applied
     */
    public IplImage hanningWindow(IplImage img, int width, int height) {
        if (img == null) {
            return null;
        }
        Mat im = new Mat(img);
        // The input must be three-channel BGR, and width and height must match the image size for
        // the multiply to succeed.
        cvtColor(im, im, CV_BGR2GRAY);
        im.convertTo(im, CV_32FC1);
        Mat han = new Mat();
        han.convertTo(han, CV_32FC1);
        createHanningWindow(han, new Size(width, height), CV_32FC1);
        multiply(im, han, im);
        // Converting back to 8-bit saturates values outside 0 to 255.
        im.convertTo(im, CV_8UC1);
        IplImage ipl = new IplImage(im.clone());
        han.release();
        im.release();
        return ipl;
    }

    /**
     * This is the working method used to determine sharpness of the image
     *
     * @param img the image after the FT operation
     * @return a weighted sum of the average pixel intensities of the regions of interest
     */
    public double fourierRegionScore(IplImage img, ImageJProcessor imjP) {
        if (img == null) {
            return 0.0;
        }
        BufferedImage bImg = IplImageToBufferedImage(img);
        ArrayList<ArrayList<Integer>> allRoi = new ArrayList<>();
        for (int i = 0; i < imjP.getNumberOfPolygons(); i++) {
            allRoi.add(getPixelsInPolygonArrayList(bImg, imjP.getPolygon(i)));
        }

        double[] avgRoi = computeAvgOfEachPolygon(allRoi);
        double sharpness = 0;
        for (int i = 0; i < imjP.getNumberOfPolygons(); i++) {
            //Multiply each individual region of interest by its corresponding weight
            if (i > imjP.getPolygonWeightLength()) //Weight for each unmeasured region is 0
            {
                sharpness += avgRoi[i] * 0;
            } else {
                sharpness += avgRoi[i] * imjP.getPolygonWeight(i);
            }
        }
        return sharpness;
    }

    //Average pixel value inside of each polygon
    private double[] computeAvgOfEachPolygon(ArrayList<ArrayList<Integer>> allRoi) {
        double avgRoi[] = new double[allRoi.size()];
        for (int i = 0; i < allRoi.size(); i++) {
            double pixelIntensity = 0;
            for (int j = 0; j < allRoi.get(i).size(); j++) {
                pixelIntensity += allRoi.get(i).get(j);
            }
            double numberOfPixels = allRoi.get(i).size();
            // A polygon with no pixels divides 0 by 0, giving NaN, which then makes the weighted
            // sum NaN.
            avgRoi[i] = (pixelIntensity / numberOfPixels);
        }
        return avgRoi;
    }
}
