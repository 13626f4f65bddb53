package controller.chipAlignment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import org.bytedeco.javacpp.indexer.ShortRawIndexer;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;

import view.chipAlignment.ChipAlignmentGUI;

public class ImageProcessor {

    /**
     * When true, intermediate smoothing and threshold images are passed to captureImage.
     */
    public boolean saveAllImages = false;
    /**
     * detectZMarker draws and captures the debug image only when this is true.
     */
    public boolean saveImages = false;

    /**
     * @categories IMAGE PROCESSING
     * @param image
     * @return [0] std of inner marker, [1] std of the marker border, [2] std of the region left of the marker
     */
    public double[] calcSharpnessOfImageCOCMarker(BufferedImage image) {
        // A null image throws NullPointerException instead of returning.
        if (image != null) {

            opencv_core.IplImage gray = getGrayScaleImage(image);
            opencv_core.Mat src = new opencv_core.Mat(gray);

            //SMOOTHING 
            opencv_imgproc.GaussianBlur(src, src, new opencv_core.Size(5, 5), 0);

            int kernelSize = 4;
            opencv_core.Mat laplacianSrc = new opencv_core.Mat();
            // Scale 10 with an 8-bit output depth saturates, so negative responses become 0 and
            // strong ones clip at 255.
            opencv_imgproc.Laplacian(src, laplacianSrc, src.depth(), 1, 10.0, 0.0, kernelSize);

            opencv_core.Mat cleanMask = getXYMarkerMask(src);

            /*
        Separate the hologram region from its surroundings: dilate cleanMask with a
        15-pixel radius, erode cleanMask with a 25-pixel radius, and keep the band that
        lies inside the dilated mask but outside the eroded one.
             */
            opencv_core.Mat dilatedMask = new opencv_core.Mat(src.size());
            opencv_core.Mat erodeMask = new opencv_core.Mat(src.size());

            // A side of 2*radius+1 gives 31 for radius 15 and 51 for radius 25.
            opencv_core.Mat dilateKernel = new opencv_core.Mat(31, 31, opencv_core.CV_8U, (new opencv_core.Scalar(1.0)));
            opencv_imgproc.dilate(cleanMask, dilatedMask, dilateKernel);
            opencv_core.Mat erodeKernel = new opencv_core.Mat(51, 51, opencv_core.CV_8U, (new opencv_core.Scalar(1.0)));
            opencv_imgproc.erode(cleanMask, erodeMask, erodeKernel);

            opencv_core.Mat inverseErodeMask = new opencv_core.Mat(src.size());
            opencv_core.bitwise_not(erodeMask, inverseErodeMask);

            opencv_core.Mat holoMask = new opencv_core.Mat(src.size());
            opencv_core.bitwise_and(inverseErodeMask, dilatedMask, holoMask);

            opencv_core.Mat markerBorderLaplacian = new opencv_core.Mat(src.size());
            opencv_core.Mat markerRegionMask = getMaskOnClearEdgeObjects(src);

            // Mask laplacianSrc with markerRegionMask
            opencv_core.bitwise_and(laplacianSrc, markerRegionMask, markerBorderLaplacian);

            // getCenterOfMask writes zeros into cleanMask outside its fixed window, so it must run
            // after the dilate and erode above, which need the unclipped mask.
            int[] centerOfMask = getCenterOfMask(cleanMask);

            // A 120x120 box from 30 left and 60 above the center. For center (640,480) it spans x
            // 610..729 and y 420..539. It must lie inside the image or the ROI constructor fails.
            opencv_core.Rect innerMarkerROI = new opencv_core.Rect(centerOfMask[0] - 30,
                    centerOfMask[1] - 60,
                    120,
                    120);

            // Spans center-210..center-91, entirely left of the inner box with a 60-pixel gap.
            opencv_core.Rect markerLeftBorderROI = new opencv_core.Rect(centerOfMask[0] - 210,
                    centerOfMask[1] - 60,
                    120,
                    120);

            opencv_core.Mat innerMarkerSrc = new opencv_core.Mat(src, innerMarkerROI);
            // The ROI is a view into src, so this equalizes that region of src itself.
            // laplacianSrc and both masks were taken earlier, so only innerMarkerLap sees the
            // equalized pixels.
            opencv_imgproc.equalizeHist(innerMarkerSrc, innerMarkerSrc);

            opencv_core.Mat innerMarkerLap = new opencv_core.Mat(src.size());

            opencv_imgproc.Laplacian(innerMarkerSrc, innerMarkerLap, src.depth(), 1, 10, 0, kernelSize);

            opencv_core.Mat markerLeftBorderLap = new opencv_core.Mat(laplacianSrc, markerLeftBorderROI);

            double stdInnerMaker = getStdfromUByteRawMat(innerMarkerLap);
            double stdBorder = getStdfromUByteRawMat(markerBorderLaplacian);
            double stdMarkerLeftBorder = getStdfromUByteRawMat(markerLeftBorderLap);

            return new double[]{stdInnerMaker, stdBorder, stdMarkerLeftBorder};
        } else {
            throw new NullPointerException();
        }
    }//calcSharpnessOfImageCOCMarker

    /**
     * Returns getCenterOfMask's array for the largest marker contour.
     */
    public int[] getShapeOfXYMarkerFromBuffedImage(BufferedImage image) {

        if (image != null) {

            opencv_core.IplImage gray = getGrayScaleImage(image);
            opencv_core.Mat src = new opencv_core.Mat(gray);

            //SMOOTHING 
            opencv_imgproc.GaussianBlur(src, src, new opencv_core.Size(5, 5), 0);

            // Mask of the largest contour
            opencv_core.Mat mask = getXYMarkerMask(src);

            int[] XYMarkerShape = getCenterOfMask(mask);
            return XYMarkerShape;
        } else {
            throw new NullPointerException();
        }

    }//getShapeOfXYMarkerFromBuffedImage

    public opencv_core.Point getCentroidxyMarkerEpi(BufferedImage image, IWebInterfaceController iwic) throws InterruptedException {
        if (image != null) {
            opencv_core.IplImage gray = getGrayScaleImage(image);
            opencv_core.Mat src = new opencv_core.Mat(gray);

            opencv_imgproc.GaussianBlur(src, src, new opencv_core.Size(5, 5), 0);
            opencv_core.IplImage blurredSrc = new opencv_core.IplImage(src);

            // The binarization threshold is whatever getPercentileofPixels returns for 92.
            double intensity = getPercentileofPixels(image, 92);

            opencv_core.Mat binarized = new opencv_core.Mat(binarizeImage(blurredSrc, (int) intensity));

            // compute centroid
            int boxLength = 660;
            // The 660-pixel box is centered on the image, e.g. top-left (310,150) for 1280x960.
            int xTopLeft = image.getWidth() / 2 - (boxLength / 2);
            int yTopLeft = image.getHeight() / 2 - (boxLength / 2);
            opencv_core.Point centroid = calculateCentroid(binarized, xTopLeft, yTopLeft, boxLength, iwic);

            if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
                // display binarized image with drawn centroid
                opencv_imgproc.circle(binarized, centroid, 2, new opencv_core.Scalar(0, 0, 0, 255));
                showImage(IplImageToBufferedImage(new opencv_core.IplImage(binarized)), "mask and centroid");
            }

            return centroid;
        } else {
            throw new NullPointerException();
        }
    }//getCentroidxyMarkerEpi

    public opencv_core.Mat getXYMarkerMask(opencv_core.Mat src) {
        opencv_core.Mat markerRegionMask = getMaskOnClearEdgeObjects(src);

        opencv_core.MatVector contours = new opencv_core.MatVector();
        opencv_imgproc.findContours(markerRegionMask, contours, opencv_imgproc.RETR_TREE, opencv_imgproc.CHAIN_APPROX_SIMPLE);

        opencv_core.Mat cleanMask = new opencv_core.Mat(markerRegionMask.size(),
                opencv_core.CV_8UC1,
                new opencv_core.Scalar(0L));
        // let’s find the contour with the greatest area and draw it onto the unused mat

        int max_index = 0;
        double area = 0;
        // Strict comparison keeps the earliest of equal-area contours, and zero-area contours
        // never replace index 0.
        for (int i = 0; i < contours.size(); i++) { // Check every contour's area
            double contourSize = opencv_imgproc.contourArea(contours.get(i));
            if (contourSize > area) {
                max_index = i;
                area = contourSize;
            }
        }

        // Thickness -1 fills the contour's interior.
        opencv_imgproc.drawContours(cleanMask,
                contours,
                max_index,
                new opencv_core.Scalar(255, 255, 255, 0),
                -1,
                8,
                new opencv_core.Mat(),
                255,
                new opencv_core.Point());

        return cleanMask;
    }//getXYMarkerMask

    public opencv_core.Mat getMaskOnClearEdgeObjects(opencv_core.Mat src) {
        // inverted adaptive threshold keeps the dark, clearly edged objects
        opencv_core.Mat markerRegionMask = new opencv_core.Mat();
        // With the inverted threshold a pixel becomes 255 when it is at least 2 below its
        // Gaussian-weighted 71x71 neighbourhood mean. The block size must be odd.
        opencv_imgproc.adaptiveThreshold(src,
                markerRegionMask,
                255,
                opencv_imgproc.CV_ADAPTIVE_THRESH_GAUSSIAN_C,
                opencv_imgproc.CV_THRESH_BINARY_INV,
                71,
                2);

        // let’s clean the markerRegionMask mat by applying an MORPH_OPEN transformation.
        // An opening transformation is an erosion transformation
        // followed by a dilation transformation. It removes background noise but leaves the majority
        // of the contours it finds intact.
        opencv_core.Mat openingKernel = new opencv_core.Mat(new opencv_core.Size(3, 3));
        opencv_imgproc.morphologyEx(markerRegionMask, markerRegionMask, opencv_imgproc.CV_MOP_OPEN, openingKernel);

        return markerRegionMask;
    }

    /**
     * Returns {centerX, centerY, xMin, xMax, yMin, yMax} of the 255-valued pixels, with the center
     * at the bounding-box midpoint. It modifies the given mask in place. If no 255 pixel is left,
     * Collections.min throws NoSuchElementException.
     */
    public int[] getCenterOfMask(opencv_core.Mat image) {
        ArrayList<Integer> x = new ArrayList();
        ArrayList<Integer> y = new ArrayList();
        UByteRawIndexer sI = image.createIndexer();

        // clear everything outside the region of interest
        for (int i = 0; i < sI.rows(); i++) {
            for (int j = 0; j < sI.cols(); j++) {
                // Keeps only columns 200..1000 and rows 200..750, both inclusive.
                if (j > 1000 || i < 200 || i > 750 || j < 200) {
                    sI.put(i, j, 0);
                }
            }//for j
        }//for i

        for (int i = 0; i < sI.rows(); i++) {
            for (int j = 0; j < sI.cols(); j++) {
                // Only exactly 255 counts; other nonzero values are ignored.
                if (sI.get(i, j) == 255) {
                    x.add(j);
                    y.add(i);
                }
            }//for j
        }//for i
        int xMin = Collections.min(x);
        int xMax = Collections.max(x);
        int yMin = Collections.min(y);
        int yMax = Collections.max(y);

        // Midpoints truncate, e.g. xMin 400 and xMax 601 give 500.
        int[] ans = {(xMax + xMin) / 2, (yMax + yMin) / 2, xMin, xMax, yMin, yMax};
        return ans;
    }

    /**
     * @categories IMAGE_PROCESSING
     * @param image
     * @return the standard deviation value of the input image
     */
    public double getStdfromUByteRawMat(opencv_core.Mat image) {
        int[] pixel = new int[1280 * 960];
        int cnt = 0;
        // compute std
        UByteRawIndexer sI = image.createIndexer();

        for (int i = 0; i < sI.rows(); i++) {
            for (int j = 0; j < sI.cols(); j++) {

                if (sI.get(i, j) != 0) {
                    pixel[cnt] = sI.get(i, j);
                    cnt++;
                }
            }//for j
        }//for i
        return standardDeviation(pixel);
    }//getStdfromUByteRawMat

    /**
     * @categories IMAGE_PROCESSING
     * @param image
     * @return the standard deviation value of the input image
     */
    public double getStdfromShortRawMat(opencv_core.Mat image) {
        int[] pixel = new int[1280 * 960];
        int cnt = 0;
        // compute std
        ShortRawIndexer sI = image.createIndexer();

        for (int i = 0; i < sI.rows(); i++) {
            for (int j = 0; j < sI.cols(); j++) {

                if (sI.get(i, j) != 0) {
                    pixel[cnt] = sI.get(i, j);
                    cnt++;
                }
            }//for j
        }//for i
        return standardDeviation(pixel);
    }//getStdfromShortRawMat

    public int[] smoothBox(int[] input, int width) {

        // A centered box with edge samples repeated. For odd width the window holds exactly width
        // samples, e.g. width 5 covers offsets -2..2. Width 0 throws ArithmeticException.
        int[] output = new int[input.length];

        for (int i = 0; i < input.length; i++) {
            // smooth each point by running box filter of width [width]
            // but start at negative location because we are box-filtering
            int sum = 0;
            for (int j = (-width / 2); j <= (width / 2); j++) {
                int pos = i + j;
                // start by handling boundary conditions
                if (pos < 0) {
                    // set this coordinate to 0
                    pos = 0;
                } else if (pos >= input.length) {
                    // Clamps to the last element, so the end value repeats past the edge.
                    pos = input.length - 1;
                }
                sum += input[pos];
            }
            output[i] = sum / width;
        }
        return output;
    }//smoothBox

    public float[] smoothBox(float[] input, int width) {
        // Same as the int version without truncation. Width 0 yields Infinity or NaN instead of
        // throwing.
        float[] output = new float[input.length];

        for (int i = 0; i < input.length; i++) {
            // smooth each point by running box filter of width [width]
            // but start at negative location because we are box-filtering
            float sum = 0;
            for (int j = (-width / 2); j <= (width / 2); j++) {
                int pos = i + j;
                // start by handling boundary conditions
                if (pos < 0) {
                    // set this coordinate to 0
                    pos = 0;
                } else if (pos >= input.length) {
                    pos = input.length - 1;
                }
                sum += input[pos];
            }
            output[i] = sum / width;
        }
        return output;
    }//smoothBox

    /**
     * @categories IMAGE PROCESSING
     * @param input
     * @return the non maximum suppressed array
     */
    public int[] suppressNonMaxMin(int[] input) {
        // Output endpoints are always 0. Magnitudes are compared, so both peaks and troughs
        // survive, and equal neighbours both survive, e.g. [1,3,3,1] gives [0,3,3,0].
        int[] output = new int[input.length];

        for (int i = 1; i < (input.length - 1); i++) {
            output[i] = input[i];
            // save this point unless its maximum (or minimum) isnt greater (or lessthan)
            // than points on either side
            if (Math.abs(input[i - 1]) > Math.abs(input[i]) || Math.abs(input[i + 1]) > Math.abs(input[i])) {
                output[i] = 0;
            }
        }
        return output;
    }//suppressNonMaxMin

    public int[] zeroBottomPercent(int[] input, int percent) {
        int[] output = new int[input.length];

        // only care about global values
        int max = 0;
        for (int i = 0; i < input.length; i++) {
            if (Math.abs(input[i]) > Math.abs(input[max])) {
                max = i;
            }
            output[i] = input[i];
        }

        // The cutoff is relative to the largest magnitude. Max |-200| with percent 10 gives cutoff
        // 20, so |v| < 20 is zeroed and 20 is kept. Empty input throws
        // ArrayIndexOutOfBoundsException.
        int cutoff = (Math.abs(input[max]) * percent) / 100;
        for (int i = 0; i < input.length; i++) {
            if (Math.abs(input[i]) < cutoff) {
                output[i] = 0;
            }
        }
        return output;
    }//zeroBottomPercent

    public int[] deriv(int[] input, int width) {
        int[] output = new int[input.length];

        for (int i = 0; i < input.length; i++) {
            // An unscaled difference across width/2 on each side, clamped at the ends. Width 4
            // gives input[i+2]-input[i-2], and width 0 or 1 gives all zeros.
            int low = i - width / 2;
            int high = i + width / 2;

            if (low < 0) {
                low = 0;
            }

            if (high >= input.length) {
                high = input.length - 1;
            }

            output[i] = (input[high] - input[low]);
        }
        return output;
    }//deriv

    public double mean(byte[] m) {
        double sum = 0;
        for (int i = 0; i < m.length; i++) {
            // Java bytes are signed, so values above 127 add as negatives. Empty input gives NaN.
            sum += m[i];
        }
        return sum / m.length;
    }//mean

    /**
     * @categories IMAGE PROCESSING
     * @param img
     * @return the average value
     */
    public float average(int[] img) {
        float sum = 0;
        for (int i = 0; i < img.length; i++) {
            sum = sum + img[i];
        }
        // Empty input gives NaN.
        return sum / img.length;
    }//average

    private double mean(int[] m) {
        double sum = 0;
        for (int i = 0; i < m.length; i++) {
            sum += m[i];
        }
        return sum / m.length;
    }//mean

    public int median(int[] array) {
        ArrayList<Integer> asdf = new ArrayList(array.length);
        for (int i : array) {
            asdf.add(i);
        }
        java.util.Collections.sort(asdf);
        // For even lengths this is the upper middle, e.g. [1,2,3,4] gives 3. Empty input throws
        // IndexOutOfBoundsException.
        return asdf.get(array.length / 2);
    }//median

    /**
     * @categories IMAGE_PROCESSING
     * @param pixel
     * @return the standard deviation of the input array
     */
    public double standardDeviation(int[] pixel) {
        double sum = 0;
        double sd = 0;
        double mean = mean(pixel);

        for (int i = 0; i < pixel.length; i++) {
            double diff = pixel[i] - mean;

            sum = sum + (diff * diff);
        }

        // Sample deviation dividing by n-1, so a single element gives NaN.
        sd = Math.sqrt(sum / (pixel.length - 1));

        return sd;
    }//standardDeviation

    /**
     * @CATEGORY ALIGNMENT
     * @param image
     * @param points
     * @return sharpness [top_sum,bot_sum]
     */
    public double[] calcSharpnessOfZMarker(BufferedImage image, int[] points) {

        if (image != null & points != null) {
            // Convert to gray scale since gray scale is easier to process
            opencv_core.IplImage gray = getGrayScaleImage(image);
            // Convert our image to a Mat (which is what other opencv functions need)
            opencv_core.Mat src = new opencv_core.Mat(gray);
            opencv_imgproc.GaussianBlur(src, src, new opencv_core.Size(3, 3), 0);
            UByteRawIndexer sI = src.createIndexer();

            // edge detection
            int boundLeft = points[2];
            int boundTop = points[3];
            int width = points[4];
            int height = points[5];

            float top_sum = 0;
            float bot_sum = 0;

            int y;
            // Skips 30 columns at each side of the marker box.
            for (int x = boundLeft + 30; x < boundLeft + width - 30; x++) {
                int top = 0;
                int bot = 0;
                // score at each x position is the max derivative over all y positions at this x
                // loop upward across the top edge
                for (y = boundTop + 20; y > Math.max(boundTop - 20, 20); y--) {
                    // pixel values are averaged with [temp_cnt] pixels above them
                    int temp = 0;
                    int i;
                    int temp_cnt = 20;

                    for (i = 0; i < temp_cnt; i++) {
                        temp += sI.get(y - i, x);
                    }

                    // Integer division truncates the average.
                    temp /= temp_cnt;
                    // derivative is the difference to the pixel one row below
                    temp -= sI.get(y + 1, x);
                    if (Math.abs(temp) > top) {
                        top = Math.abs(temp);
                    }
                }
                // Each column adds its strongest step, so sharper edges give larger sums.
                top_sum += top;

                // same as above, downward across the bottom edge
                for (y = boundTop + height - 30; y < Math.min(boundTop + height + 30, image.getHeight() - 20); y++) {
                    int temp = 0;
                    int i;
                    int temp_cnt = 20;

                    for (i = 0; i < temp_cnt; i++) {
                        temp += sI.get(y + i, x);
                    }
                    temp /= temp_cnt;
                    temp -= sI.get(y - 1, x);
                    if (Math.abs(temp) > bot) {
                        bot = Math.abs(temp);
                    }
                }
                bot_sum += bot;
            }
            double[] result = new double[2];
            result[0] = top_sum;
            result[1] = bot_sum;

            // gray is released before returning, so nothing may use src or sI afterwards.
            opencv_core.cvReleaseImage(gray);
            return result;
        } else {
            throw new NullPointerException();
        }
    }//calcSharpnessOfZMarker

    public opencv_core.IplImage subtractAverageVertical(opencv_core.IplImage image) {
        if (image == null) {
            throw new NullPointerException();
        }

        opencv_core.IplImage smooth = opencv_core.cvCreateImage(new opencv_core.CvSize(image.width(), image.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        int smoothingWidth = 15;
        // The median aperture must be odd.
        opencv_imgproc.cvSmooth(image, smooth, opencv_imgproc.CV_MEDIAN, smoothingWidth, smoothingWidth, 0, 0);
        if (saveAllImages) {
            captureImage(image, "Original");
            captureImage(smooth, "Smoothed");
        }

        int[] verticalSums;

        opencv_core.Mat avgMat = new opencv_core.Mat(smooth);

        verticalSums = new int[avgMat.cols()];
        computeVerticalSums(avgMat, verticalSums, true);

        for (int x = 0; x < verticalSums.length; x++) {
            verticalSums[x] /= avgMat.rows();
        }

        UByteRawIndexer avgI = avgMat.createIndexer();
        for (int y = 0; y < avgMat.rows(); y++) {
            for (int x = 0; x < avgMat.cols(); x++) {
                // Clamping at 255 before inverting keeps the result in 0..255. Pixel 100 with
                // column value 50 gives 255-150 = 105.
                int value = Math.min(avgI.get(y, x) + verticalSums[x], 255);
                avgI.put(y, x, 255 - value);
            }
        }

        // Convert Mat -> IplImage
        opencv_core.IplImage avgImage = new opencv_core.IplImage(avgMat);
        if (saveAllImages) {
            captureImage(avgImage, "Minus Average");
        }

        // The returned image is a fresh clone that the caller must release with cvReleaseImage.
        opencv_core.IplImage finalImage = opencv_core.cvCloneImage(avgImage);

        opencv_core.cvReleaseImage(smooth);
        return finalImage;
    }//subtractAverageVertical

    public opencv_core.IplImage invertImage(opencv_core.IplImage image) {
        if (image == null) {
            throw new NullPointerException();
        }

        opencv_core.IplImage smooth = opencv_core.cvCreateImage(new opencv_core.CvSize(image.width(), image.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        int smoothingWidth = 15;
        opencv_imgproc.cvSmooth(image, smooth, opencv_imgproc.CV_MEDIAN, smoothingWidth, smoothingWidth, 0, 0);
        if (saveAllImages) {
            captureImage(image, "Original");
            captureImage(smooth, "Smoothed");
        }

        opencv_core.Mat avgMat = new opencv_core.Mat(smooth);

        UByteRawIndexer avgI = avgMat.createIndexer();
        for (int y = 0; y < avgMat.rows(); y++) {
            for (int x = 0; x < avgMat.cols(); x++) {
                int value = Math.min(avgI.get(y, x), 255);
                // Inverts each pixel, so 30 becomes 225.
                avgI.put(y, x, 255 - value);
            }
        }

        // Convert Mat -> IplImage
        opencv_core.IplImage avgImage = new opencv_core.IplImage(avgMat);
        if (saveAllImages) {
            captureImage(avgImage, "Inverted");
        }

        opencv_core.IplImage finalImage = opencv_core.cvCloneImage(avgImage);

        opencv_core.cvReleaseImage(smooth);
        return finalImage;
    }//invertImage

    /**
     * integral[x][y] is the sum of the low byte (blue channel) over columns 0..x and rows 0..y,
     * indexed [x][y]. A 2x2 image of 10s gives integral[1][1] = 40. With 255 per pixel, int holds
     * images up to about 8.4 million pixels.
     */
    public int[][] computeIntegralImage(BufferedImage image) {
        int[][] integral = new int[image.getWidth()][image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y) & 0xff;
                integral[x][y] += c;
                if (x > 0) {
                    integral[x][y] += integral[x - 1][y];
                }
                if (y > 0) {
                    integral[x][y] += integral[x][y - 1];
                }
                if (x > 0 && y > 0) {
                    integral[x][y] -= integral[x - 1][y - 1];
                }
            }
        }
        return integral;
    }//computeIntegralImage

    /**
     * The window side is a quarter of the image width, 320 for 1280. A pixel turns black when it
     * is at least t=15 percent below the window mean (c*count <= sum*85/100). output must be at
     * least as large as image.
     */
    public void adaptiveThresholding(BufferedImage image, BufferedImage output) {
        int[][] integral = computeIntegralImage(image);
        int w = image.getWidth() / 4;
        int t = 15;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int x1 = Math.max(x - w / 2 - 1, 0);
                int x2 = Math.min(x + w / 2, image.getWidth() - 1);
                int y1 = Math.max(y - w / 2 - 1, 0);
                int y2 = Math.min(y + w / 2, image.getHeight() - 1);
                int count = (x2 - x1 + 1) * (y2 - y1 + 1);
                int sum = integral[x2][y2] - integral[x2][y1] - integral[x1][y2] + integral[x1][y1];
                int c = image.getRGB(x, y) & 0xff;
                if (c * count <= sum * (100 - t) / 100) {
                    output.setRGB(x, y, Color.black.getRGB());
                } else {
                    output.setRGB(x, y, Color.white.getRGB());
                }
            }
        }

    }//adaptiveThresholding

    public opencv_core.IplImage otsuWholeImage(opencv_core.IplImage image) {
        if (image == null) {
            throw new NullPointerException();
        }
        opencv_core.IplImage avgImage = subtractAverageVertical(image);
        if (saveAllImages) {
            captureImage(avgImage, "Minus Average");
        }

        opencv_core.IplImage finalImage = opencv_core.cvCreateImage(new opencv_core.CvSize(avgImage.width(), avgImage.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        // With CV_THRESH_OTSU the given threshold 0 is ignored and Otsu's method picks it. The
        // output holds only 0 and 255.
        opencv_imgproc.cvThreshold(avgImage, finalImage, 0, 255, opencv_imgproc.CV_THRESH_OTSU);

        if (saveAllImages) {
            captureImage(finalImage, "OTSU");
        }

        // The intermediate image is released here, and the caller owns finalImage.
        opencv_core.cvReleaseImage(avgImage);
        return finalImage;
    }//otsuWholeImage

    public opencv_core.IplImage binarizeImage(opencv_core.IplImage image, int intensity) {
        if (image == null) {
            throw new NullPointerException();
        }
        opencv_core.IplImage avgImage = subtractAverageVertical(image);
        if (saveAllImages) {
            captureImage(avgImage, "Minus Average");
        }

        opencv_core.IplImage finalImage = opencv_core.cvCreateImage(new opencv_core.CvSize(avgImage.width(), avgImage.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        // Pixels strictly above intensity become 255, and the rest 0.
        opencv_imgproc.cvThreshold(image, finalImage, intensity, 255, opencv_imgproc.CV_THRESH_BINARY);
        if (saveAllImages) {
            captureImage(finalImage, "binarize");
        }

        opencv_core.cvReleaseImage(avgImage);
        return finalImage;
    }//binarizeImage

    public int[] detectZMarker(BufferedImage image) {
        return detectZMarker(image, null);
    }//detectZMarker

    /**
     *
     * @param image
     * @param debug
     * @return {average x, average y, left x bound, right x bound, top y bound,
     * bottom y bound}
     */
    public int[] detectZMarker(BufferedImage image, BufferedImage debug) {
        if (image == null) {
            throw new NullPointerException();
        }
        opencv_core.IplImage gray = getGrayScaleImage(image);
        opencv_core.IplImage thresholded = otsuWholeImage(gray);

        // Get a graphics for debugging
        Graphics debugG = null;
        // Graphics is taken only when saveImages is set and a debug image was given.
        if (saveImages && debug != null) {
            debugG = debug.getGraphics();
        }
        int[] point = detectZMarker(thresholded, debugG);

        if (saveImages && debug != null) {
            captureImage(debug, "Z Marker Results");
        }

        // Free memory
        opencv_core.cvReleaseImage(gray);
        opencv_core.cvReleaseImage(thresholded);

        return point;
    }//detectZMarker
}//class
