/*
 * Turns camera frames into OpenCV grayscale images and measures alignment features on them:
 * channel-wall columns, the Z marker, the XY marker, triangle tips, several sharpness scores, and
 * the PDMS and Fourier region scores. Most entry points start from getGrayScaleImage or
 * convertToIplImage and work on an IplImage or on a Mat that wraps its pixels; many release the
 * IplImages they create with cvReleaseImage before returning. The detectors share helpers such as
 * detectChannelWall, subtractAverageVertical, otsuWholeImage and the int-array sum, smoothing and
 * derivative routines. The saveImages and saveAllImages flags gate debug drawing and captureImage
 * calls, and possibleReferences is instance state that each Z-marker contour pass resets.
 */
package controller.chipAlignment;

import static org.bytedeco.opencv.global.opencv_core.addWeighted;
import static org.bytedeco.opencv.global.opencv_core.convertScaleAbs;
import static org.bytedeco.opencv.global.opencv_core.cvCloneImage;
import static org.bytedeco.opencv.global.opencv_core.cvPoint;
import static org.bytedeco.opencv.global.opencv_core.cvReleaseImage;
import static org.bytedeco.opencv.global.opencv_core.cvScalar;
import static org.bytedeco.opencv.global.opencv_imgproc.CV_MEDIAN;
import static org.bytedeco.opencv.global.opencv_imgproc.Sobel;
import static org.bytedeco.opencv.global.opencv_imgproc.cvCircle;
import static org.bytedeco.opencv.global.opencv_imgproc.cvLine;
import static org.bytedeco.opencv.global.opencv_imgproc.cvSmooth;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Size;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter.ToIplImage;

import view.chipAlignment.ChipAlignmentGUI;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Collections;
import org.bytedeco.javacpp.indexer.ShortRawIndexer;
import static org.bytedeco.opencv.global.opencv_core.*;
import static org.bytedeco.opencv.global.opencv_imgproc.*;
import org.bytedeco.javacpp.Loader;
import java.awt.Font;
import javafx.util.Pair;
import java.awt.Graphics2D;
import java.awt.image.DataBufferByte;
import org.bytedeco.opencv.opencv_core.*;
import enums.AlignmentMode;
import java.io.BufferedWriter;
import java.io.FileWriter;
import org.bytedeco.opencv.opencv_core.Scalar;

/**
 * 
 * This class performs Image Processing on captured images.
 * 
 * 
 */
public class ImageProcessor {
	private static final Logger log = LogManager.getLogger(ImageProcessor.class);

	/**
	 * detectZMarker's reference-pair test uses literal bounds that match these values widened by
	 * REF_MARKER_RANGE: widths 45 to 75, heights 140 to 170, horizontal spacing 85 to 115.
	 */
	public static final int REF_MARKER_WIDTH = 60;
	public static final int REF_MARKER_HEIGHT = 155;
	public static final int REF_MARKER_RANGE = 15;
	public static final int REF_MARKER_DELTA_X = 100;

	/**
	 * Exclusive bounds for the outer Z-marker contour in detectZMarker: its bounding box must be
	 * wider than 170 and narrower than 300, and taller than 100 and shorter than 210.
	 */
	public static final int Z_MARKER_MIN_WIDTH = 170;
	public static final int Z_MARKER_MAX_WIDTH = 300;
	public static final int Z_MARKER_MIN_HEIGHT = 100;
	public static final int Z_MARKER_MAX_HEIGHT = 210;
	/**
	 * When detectZMarker looks for a contour nested inside a Z-marker candidate, contours 10
	 * pixels or less on either side are ignored, so small specks inside the marker do not reject
	 * it.
	 */
	public static final int Z_MARKER_MIN_CANCEL_SIZE = 10;

	// XY Alignment Constants
	public static final int XY_SMALL_BOX_MIN_WIDTH = 10;
	/**
	 * Together with XY_SMALL_BOX_MIN_WIDTH, these exclusive bounds select the inner contour in
	 * detectXYMarker, which must also lie inside a big box.
	 */
	public static final int XY_SMALL_BOX_MAX_WIDTH = 100;
	public static final int XY_SMALL_BOX_MIN_HEIGHT = 50;
	public static final int XY_SMALL_BOX_MAX_HEIGHT = 150;
	/**
	 * detectXYMarker accepts a small box only if its left edge lies at least this many pixels to
	 * the right of the big box's left edge.
	 */
	public static final int XY_MINIMUM_X_DIFFERENCE = 60;

	/**
	 * Exclusive bounds for the outer box of the XY marker in detectXYMarker; a contour somewhat
	 * larger than this (up to 410 by 320) is kept in a separate really-big list.
	 */
	public static final int XY_BIG_BOX_MIN_WIDTH = 200;
	public static final int XY_BIG_BOX_MAX_WIDTH = 310;
	public static final int XY_BIG_BOX_MIN_HEIGHT = 170;
	public static final int XY_BIG_BOX_MAX_HEIGHT = 250;

	/**
	 * In detectXYMarkerExtra the row where darkness rises and the row where it falls must be 140
	 * to 240 rows apart, both ends inclusive.
	 */
	public static final int XY_HEIGHT_MIN = 140;
	public static final int XY_HEIGHT_MAX = 240;

	/**
	 * detectXYMarkerExtra compares the product of two row derivatives against the first value and
	 * the product of four column derivatives against the second; a marker is returned only when
	 * both are exceeded.
	 */
	public static final long XY_VERTICAL_SLICE_MIN_SCORE = 120000;
	public static final long XY_HORIZONTAL_SLICE_MIN_SCORE = 20000000000L;

	/**
	 * Gap rules for the four column edges i, j, k, l in detectXYMarkerExtra: j - i lies in [50,
	 * 200), k - j in [1, 120) and l - k in [20, 150); each pair is the inclusive minimum and
	 * exclusive maximum.
	 */
	public static final int[][] XY_WIDTH_REQUIREMENTS = { { 50, 200 }, { 1, 120 }, { 20, 150 } };

	public static final double VERTICAL_LINE_THRESHOLD = 1.5;
	/**
	 * Tall, narrow contours seen so far in the current detectZMarker pass; the list is cleared at
	 * the start of each pass and each new contour of reference size is compared against it.
	 */
	private final List<CvRect> possibleReferences = new LinkedList<>();


	public static final int TRIANGLE_THRESHOLD = 3500;

	/**
	 * saveImages gates the debug overlays and captureImage calls in the detectors; saveAllImages
	 * also gates the captures of intermediate images in the smoothing and thresholding helpers.
	 */
	public boolean saveImages;
	public boolean saveAllImages;
	/**
	 * Every constructor goes through the three-argument one, which overwrites this initial value.
	 */
	private String imageLocation = "images2/";
	private int imageCounter = 0;
	/**
	 * Both converters are used only by convertToIplImage, which is synchronized so that one
	 * instance runs them for one frame at a time.
	 */
	private final ToIplImage iplConverter;
	private final Java2DFrameConverter java2dConverter;
	
	public ImageProcessor(boolean saveImages, boolean saveAllImages, String imageLocation) {
		this.saveImages = saveImages;
		this.saveAllImages = saveAllImages;
		this.imageLocation = imageLocation;
		this.iplConverter = new ToIplImage();
		this.java2dConverter = new Java2DFrameConverter();
	}
	
	public ImageProcessor(boolean saveImages, boolean saveAllImages) {
		this(saveImages, saveAllImages, "");
	}
	
	public ImageProcessor() {
		this(false, false, "");
	}
	
	/**
	 * 
	 * Computes the Histogram of the passed Image
	 * 
	 * @param image
	 *            The Input Image
	 * @return The Histogram
	 */
	public static int[] computeHistogram(BufferedImage image) {
		// Counts the low byte of each ARGB pixel, which is the blue channel and equals the gray
		// level for gray images: pixel 0xFF808080 adds one to bin 128.
		int[] histogram = new int[256];
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int pixel = image.getRGB(x, y) & 0xFF;
				histogram[pixel] += 1;
			}
		}
		return histogram;
	}
	
	/**
	 * 
	 * Marks the pixels brighter than the densest band of the histogram in red.
	 * 
	 * @param image
	 *            The BufferedImage to augment
	 */
	public static void augmentBrightSpots(BufferedImage image) {
		int[] hist = computeHistogram(image);

		int maxHist = 0;
		for (int j = 0; j < hist.length; j++) {
			maxHist = Math.max(hist[j], maxHist);
		}
		int maxSum = 0;
		int maxSumIndex = 0;
		// The window spans 51 bins centered on j, from j - 25 to j + 25, clipped at both ends of
		// the histogram.
		int width = 51;
		int maxSumLow = 0;

		for (int j = 0; j < hist.length; j++) {
			int sum = 0;
			for (int k = 0; k < width; k++) {
				int pos = j + k - (width / 2);
				if (pos < 0 || pos >= hist.length) {
					continue;
				}
				sum += hist[pos];
			}
			// The strict comparison keeps the first center when several windows hold the same
			// count.
			if (sum > maxSum) {
				maxSum = sum;
				maxSumIndex = j;
			}
		}

		for (int j = 0; j < maxSumIndex - (width * 1.5); j++) {
			int sum = 0;
			for (int k = 0; k < width; k++) {
				int pos = j + k - (width / 2);
				if (pos < 0 || pos >= hist.length) {
					continue;
				}
				sum += hist[pos];
			}
			if (sum > maxSumLow) {
				maxSumLow = sum;
			}
		}

		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				int pixel = image.getRGB(x, y) & 0xFF;
				// Pixels brighter than the top of the densest window are painted red; if that
				// window is centered on bin 100, every pixel of 126 or more is marked.
				if (pixel > maxSumIndex + width / 2) {
					image.setRGB(x, y, Color.red.getRGB());
				}
			}
		}
	}

	/**
	 * Builds fresh converters on each call, and because the method is static and synchronized, all
	 * conversions through it run one at a time across instances. A gamma argument of 1 leaves
	 * pixel values unscaled.
	 */
	public static synchronized BufferedImage IplImageToBufferedImage(IplImage src) {
		ToIplImage grabberConverter = new ToIplImage();
		Java2DFrameConverter paintConverter = new Java2DFrameConverter();
		Frame frame = grabberConverter.convert(src);
		return paintConverter.getBufferedImage(frame, 1);
	}
	
	public static void showImage(BufferedImage image, String title) {
		if (image == null) {
			return;
		} else {

			// The dialog is built inside runLater, so this method can be called from any thread
			// and returns before the window appears; a null image shows nothing.
			Platform.runLater(() -> {
				// create alerts on JavaFX Thread
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle(title);
				alert.setHeaderText("");
				alert.setContentText("");
				alert.setGraphic(null);

				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				// Keeping the window always on top and non-modal leaves it visible without
				// blocking input to other windows while alignment continues.
				stage.setAlwaysOnTop(true);
				stage.initModality(Modality.NONE);

				Image imageFX = SwingFXUtils.toFXImage(image, null);
				ImageView IV = new ImageView(imageFX);
				VBox imageBox = new VBox(IV);
				// A JavaFX dialog needs a cancel-type button for its window close control to work;
				// this button has no text and is hidden, so only the image shows.
				ButtonType Cancel = new ButtonType("", ButtonData.CANCEL_CLOSE);
				alert.getButtonTypes()
						.setAll(Cancel);
				alert.getDialogPane()
						.lookupButton(Cancel)
						.setVisible(false);
				alert.getDialogPane()
						.setContent(imageBox);
				alert.show();
			});
		}
	}

	/**
	 * Adds each column's total into sumArray instead of assigning it, so callers pass a zeroed
	 * array; columns beyond the array's length are skipped. With invert set, dark columns get
	 * large totals: 100 rows of value 55 add 100 × 200 = 20000. The indexer reads the Mat as 8-bit
	 * unsigned data.
	 */
	private void computeVerticalSums(Mat image, int[] sumArray, boolean invert) {
		UByteRawIndexer sI = image.createIndexer();

		// Collect information
		// For each row of the image
		for (int y = 0; y < image.rows(); y++) {
			// For each column of the image
			for (int x = 0; x < image.cols() && x < sumArray.length; x++) {
				// Get the current pixel
				int pixel = sI.get(y, x);
				// If explicitly specified, invert the operation
				if (invert) {
					// Add the inverted sum to the sum array
					sumArray[x] += (255 - pixel);
				} else {
					// Add to the sum array
					sumArray[x] += pixel;
				}
			}
		}
	}

	/**
	 * Row counterpart of computeVerticalSums: each row's total of pixel values, or of 255 minus
	 * them, is added to sumArray[y], and rows beyond the array are skipped.
	 */
	private void computeHorizontalSums(Mat image, int[] sumArray, boolean invert) {
		UByteRawIndexer sI = image.createIndexer();

		// Collect information
		// For each row of the image
		for (int y = 0; y < image.rows() && y < sumArray.length; y++) {
			// For each column of the image
			for (int x = 0; x < image.cols(); x++) {
				// Get the current pixel
				int pixel = sI.get(y, x);
				// If explicitly specified, invert the operation
				if (invert) {
					// Add the inverted sum to the sum array
					sumArray[y] += (255 - pixel);
				} else {
					// Add to the sum array
					sumArray[y] += pixel;
				}
			}
		}
	}

	public int[] detectChannelWall(BufferedImage image) {
		// Uses the strict step threshold of 1600; detectTriangle and detectTriangleDiagonal call
		// the two-argument form with allowPartial set.
		return detectChannelWall(image, false);
	}

	/**
	 * Finds the columns of dark vertical walls. The image is median-smoothed, each column's
	 * darkness is summed, the profile is clamped up to its mean, and a column is kept where the
	 * profile peaks after a steep rise or before a steep fall. Lines closer than 50 pixels are
	 * merged, and the result lists columns from left to right, as an empty array when none
	 * qualifies.
	 */
	public int[] detectChannelWall(BufferedImage image, boolean allowPartial) {
		if (image == null) {
			throw new NullPointerException();
		}

		IplImage gray = getGrayScaleImage(image);

		this.captureImage(image, "original.png");

		// The 51 by 51 median removes texture and specks, so only wide dark structures such as
		// walls shape the column sums.
		cvSmooth(gray, gray, CV_MEDIAN, 51, 51, 0, 0);

		// Debug drawing goes onto a clone so it does not touch the converted image; the clone is
		// released further down whether or not anything was drawn.
		IplImage debugImage = cvCloneImage(this.convertToIplImage(image));

		// The last 22 columns are left out of the profile, so a wall there cannot be reported.
		int[] verticalSums = new int[gray.width() - 22];

		// Prepare converted array
		int[] verticalSumsRelu = new int[verticalSums.length];

		// Compute vertical sums
		this.computeVerticalSums(new Mat(gray), verticalSums, true);

		// Highlight vertical sums if necessary
		if (saveImages) {
			for (int x = 0; x < gray.width() && x < verticalSums.length; x++) {
				// Sums are divided by 256 only for plotting, to bring them roughly into the height
				// of the debug image.
				cvCircle(debugImage, cvPoint(x, verticalSums[x] / 256), 1, cvScalar(0, 255, 0, 0));
			}
		}

		// Compute the mean sum
		int mean = (int) mean(verticalSums);

		// Highlight the mean line if necessary
		if (saveImages) {
			cvLine(debugImage, cvPoint(0, mean / 256), cvPoint(debugImage.width(), mean / 256), cvScalar(0, 255, 0, 0));
		}

		// Threshold any values less than the mean up to the mean
		for (int x = 0; x < verticalSums.length; x++) {
			// Columns brighter than average are raised to the mean, so their variation vanishes
			// and only dark bumps produce deltas: with a mean of 30000, a sum of 25000 becomes
			// 30000 while 36000 stays.
			verticalSumsRelu[x] = Math.max(verticalSums[x], mean);
		}

		// Prepare the delta array
		int[] delta = new int[verticalSumsRelu.length - 1];

		// Update the delta array
		for (int x = 0; x < delta.length; x++) {
			// Forward difference: delta[x] is positive where the next column is darker than this
			// one.
			delta[x] = verticalSumsRelu[x + 1] - verticalSumsRelu[x];

			// Highlight deltas if necessary
			if (saveImages) {
				cvCircle(debugImage, cvPoint(x, mean / 256 + delta[x] * 10 / 256), 1, cvScalar(60, 130, 255, 0));
			}
		}

		// Sentinels that any real delta replaces. In the rising pass, highestDeltaSoFar holds the
		// largest step since the last accepted line; it is reset only on acceptance, so a steep
		// rise before a rejected peak still counts at the next peak.
		int highestDeltaSoFar = -9999;
		int lowestDeltaSoFar = 9999;

		// Threshold for a peak in the deltas (and thus, the derivative)
		int DELTA_THRESHOLD = 1600;

		if (allowPartial) {
			// allowPartial accepts weaker edges, 1400 instead of 1600 per column step, so walls
			// that are only partly visible can still count.
			DELTA_THRESHOLD = 1400;
		}

		// Highlight threshold lines if necessary
		if (saveImages) {
			int y = mean / 256 + DELTA_THRESHOLD * 10 / 256;

			cvLine(debugImage, cvPoint(0, y), cvPoint(debugImage.width(), y), cvScalar(0, 0, 255, 0));

			y = mean / 256 - DELTA_THRESHOLD * 10 / 256;

			cvLine(debugImage, cvPoint(0, y), cvPoint(debugImage.width(), y), cvScalar(255, 0, 255, 0));
		}

		// Prepare an array for keeping track of the found lines
		boolean[] foundLines = new boolean[delta.length - 1];

		// Search for positive lines
		for (int x = 1; x < delta.length; x++) {
			// Keep track of the highest delta
			highestDeltaSoFar = Math.max(highestDeltaSoFar, delta[x - 1]);

			// If this pixel is either the peak or the valley
			if (delta[x - 1] > 0 && delta[x] <= 0) {
				// If the highest delta is greater than the threshold
				if (highestDeltaSoFar > DELTA_THRESHOLD) {
					// Note that a line was found
					if (!foundLines[x - 1]) {
						// A peak is a column where delta changes from positive to zero or
						// negative. With a threshold of 1600, deltas of 300, 1800, 900 and then
						// -50 give a peak with a largest rise of 1800, so the line is accepted and
						// the running maximum resets.
						foundLines[x - 1] = true;
					}

					// Highlight the found line if necessary
					if (saveImages) {
						// Delta values are scaled by 10/256 for plotting, so a step of 1600 is
						// drawn 62 pixels from the mean line.
						int y = mean / 256 + highestDeltaSoFar * 10 / 256;
						cvCircle(debugImage, cvPoint(x, y), 5, cvScalar(0, 0, 255, 0), -1, 8, 0);
						cvLine(debugImage, cvPoint(x, (mean + highestDeltaSoFar * 10) / 256), cvPoint(x, (mean - highestDeltaSoFar * 10) / 256),
								cvScalar(0, 0, 255, 0));
					}

					// Reset the highest delta
					highestDeltaSoFar = -9999;
				} else {
					// Highlight the rejected line if necessary
					if (saveImages) {
						cvLine(debugImage, cvPoint(x, (mean - highestDeltaSoFar * 10) / 256), cvPoint(x, (mean + highestDeltaSoFar * 10) / 256),
								cvScalar(255, 0, 0, 0));
					}
				}
			}
		}

		// Search for negative lines
		for (int x = delta.length - 1; x >= 1; x--) {
			// Keep track of the lowest delta
			lowestDeltaSoFar = Math.min(lowestDeltaSoFar, delta[x]);

			// If this pixel is either the valley or the peak
			if (delta[x - 1] > 0 && delta[x] <= 0) {
				// If the lowest delta is less than the threshold
				if (lowestDeltaSoFar < -DELTA_THRESHOLD) {
					// Note that a line was found
					if (!foundLines[x - 1]) {
						// The falling pass walks right to left and tracks the most negative delta
						// at or to the right of x, so a peak is accepted when a steep fall follows
						// it. Both passes mark the same index, so a peak with a steep rise and a
						// steep fall is reported once.
						foundLines[x - 1] = true;
					}

					// Highlight the found line if necessary
					if (saveImages) {
						int y = mean / 256 + lowestDeltaSoFar * 10 / 256;
						cvCircle(debugImage, cvPoint(x, y), 5, cvScalar(255, 0, 255, 0), -1, 8, 0);
						cvLine(debugImage, cvPoint(x, (mean + lowestDeltaSoFar * 10) / 256), cvPoint(x, (mean - lowestDeltaSoFar * 10) / 256),
								cvScalar(255, 0, 255, 0));
					}

					// Reset the lowest delta
					lowestDeltaSoFar = 9999;
				} else {
					// Highlight the rejected line if necessary
					if (saveImages) {
						cvLine(debugImage, cvPoint(x, (mean - lowestDeltaSoFar * 10) / 256), cvPoint(x, (mean + lowestDeltaSoFar * 10) / 256),
								cvScalar(255, 255, 0, 0));
					}
				}
			}
		}

		// Save the resultant image if necessary
		if (saveImages) {
			// Debug output is produced only after both passes have drawn their accepted and
			// rejected lines.
			captureImage(debugImage, "Channel Wall Detection");
		}

		// Release images
		cvReleaseImage(debugImage);
		// The smoothed gray image and the debug clone are freed here; from this point only the
		// boolean marks are used.
		cvReleaseImage(gray);

		// Prepare an array for the position of the lines
		ArrayList<Integer> positionOfLines = new ArrayList<>();

		// index counts the positions stored so far, so positionOfLines.get(index - 1) is the last
		// merged line.
		int index = 0;

		// For each found line
		for (int x = 0; x < foundLines.length; x++) {
			if (foundLines[x]) {
				// Merge lines within 50 pixels of the previous one
				if (index != 0 && x - positionOfLines.get(index - 1) < 50) {
					// A line within 50 columns of the stored one is averaged into it, and the
					// comparison uses the averaged value: lines at 100 and 130 give 115, and a
					// later line at 160 is 45 away, so the result becomes 137.
					positionOfLines.set(index - 1, (positionOfLines.get(index - 1) + x) / 2);
				} else {
					positionOfLines.add(x);
					index++;
				}
			}
		}

		// Copies the merged positions into an int array; it has length 0 when no peak passed the
		// thresholds.
		int[] positions = new int[positionOfLines.size()];

		for (int i = 0; i < positionOfLines.size(); i++) {
			positions[i] = positionOfLines.get(i);
		}

		return positions;
	}

	public double calcSharpnessOfImage(BufferedImage image, int smoothingKernel) {
		if (image == null) {
			throw new NullPointerException();
		}

		// Builds a gradient-magnitude image and returns the sample standard deviation of its
		// non-zero pixels; sharper images have a wider spread of edge strengths.
		IplImage gray = this.getGrayScaleImage(image);
		Mat src = new Mat(gray);
		Mat grad_x = new Mat();
		Mat abs_grad_x = new Mat();
		Mat grad_y = new Mat();
		Mat abs_grad_y = new Mat();

		// The smoothingKernel value sets both sides of the Gaussian kernel, which OpenCV requires
		// to be odd and positive; a larger kernel suppresses fine noise before the gradients are
		// taken.
		opencv_imgproc.GaussianBlur(src, src, new Size(smoothingKernel, smoothingKernel), 0);

		int ddepth = opencv_core.CV_16S;
		// The Sobel filters write 16-bit signed output so that negative gradients are not clipped;
		// convertScaleAbs then takes absolute values back into 8 bits.
		Sobel(src, grad_x, ddepth, 1, 0, 3, 1, 0, opencv_core.BORDER_DEFAULT);
		convertScaleAbs(grad_x, abs_grad_x);
		Sobel(src, grad_y, ddepth, 0, 1, 3, 1, 0, opencv_core.BORDER_DEFAULT);
		convertScaleAbs(grad_y, abs_grad_y);
		// The sum |gx| + |gy| is written back into src, whose pixels are those of the gray
		// IplImage.
		addWeighted(abs_grad_x, 1, abs_grad_y, 1, 0, src);

		// The buffer holds one slot per pixel, and only the first cnt slots are filled.
		int[] pixel = new int[src.rows() * src.cols()];
		int cnt = 0;
		UByteRawIndexer sI = src.createIndexer();

		for (int y = 0; y < sI.rows(); y++) {
			for (int x = 0; x < sI.cols(); x++) {
				// Zero-gradient pixels are skipped so flat background does not pull the spread
				// down; a uniform image leaves no samples.
				if (sI.get(y, x) != 0) {
					pixel[cnt] = sI.get(y, x);
					cnt++;
				}
			}
		}
		cvReleaseImage(gray);
		// Only the filled prefix of cnt values is passed on; copyOf trims the buffer to that
		// length.
		return standardDeviation(java.util.Arrays.copyOf(pixel, cnt));
	}

	public double standardDeviationOfImage(BufferedImage img) {

		IplImage gray = this.getGrayScaleImage(img);
		Mat src = new Mat(gray);

		int[] pixel = new int[src.cols() * src.rows()];
		int cnt = 0;

		UByteRawIndexer sI = src.createIndexer();

		for (int x = 0; x < sI.cols(); x++) {
			for (int y = 0; y < sI.rows(); y++) {
				if (sI.get(y, x) != 0) {
					pixel[cnt] = sI.get(y, x);
					cnt++;
				}
			}
		}
		cvReleaseImage(gray);
		return standardDeviation(pixel);
	}

	public int findBottomOfChannelWall(BufferedImage image, int x) {
		// The half-width of the averaging window comes from the model setting for the bottom of
		// the center channel, in pixels.
		int halfWidth = ChipAlignmentGUI.getController()
				.getModel()
				.getBottomOfCenterChannelPixelLength();

		IplImage grayscale = this.getGrayScaleImage(image);
		// The image is median-smoothed in place before rows are averaged, so specks do not create
		// false transitions.
		cvSmooth(grayscale, grayscale, CV_MEDIAN, 51, 51, 0, 0);
		Mat gray = new Mat(grayscale);

		UByteRawIndexer sI = gray.createIndexer();
		int[] values = new int[gray.rows()];

		if (x < halfWidth) {
			// The column is clamped so the window from x - halfWidth to x + halfWidth stays inside
			// the image on the left.
			x = halfWidth;
		}

		// Keep the averaging window inside the image
		if (x > image.getWidth() - halfWidth - 1) {
			x = image.getWidth() - halfWidth - 1;
		}

		int max = -1;
		int min = 999;

		// Each entry of values is the mean of one row across the 2 × halfWidth + 1 columns around
		// x, giving a brightness profile down the image.
		for (int y = 0; y < values.length; y++) {
			int avg = 0;
			for (int i = -halfWidth; i <= halfWidth; i++) {
				avg += sI.get(y, x + i);
			}
			values[y] = avg / ((halfWidth * 2) + 1);
			max = Math.max(max, values[y]);
			min = Math.min(min, values[y]);
		}

		// A profile whose brightness varies by less than 60 is treated as having no bottom, and
		// the row count is returned.
		if (max - min < 60) {
			gray.close();
			cvReleaseImage(grayscale);
			return values.length;
		}

		// The first row brighter than the midpoint of the profile is returned: with min 40 and max
		// 200 the midpoint is 120, so the first row whose average exceeds 120 wins.
		int mid = ((max + min) / 2);

		for (int y = 0; y < values.length; y++) {
			if (values[y] > mid) {
				gray.close();
				cvReleaseImage(grayscale);
				return y;
			}
		}
		gray.close();
		cvReleaseImage(grayscale);
		return values.length;
	}

	public boolean isChannelWallBroken(BufferedImage image, int x) {
		// Judges whether a wall is interrupted by measuring how much the smoothed brightness along
		// it varies from row to row.
		IplImage grayscale = this.getGrayScaleImage(image);
		cvSmooth(grayscale, grayscale, CV_MEDIAN, 51, 51, 0, 0);
		Mat gray = new Mat(grayscale);

		UByteRawIndexer sI = gray.createIndexer();
		int[] values = new int[gray.rows()];

		if (x < 19) {
			// The column is clamped to 19 through width - 20 so the 39-column window from x - 19
			// to x + 19 stays inside the image.
			x = 19;
		}

		if (x > image.getWidth() - 20) {
			x = image.getWidth() - 20;
		}

		for (int y = 0; y < values.length; y++) {
			int avg = 0;
			for (int i = -19; i <= 19; i++) {
				avg += sI.get(y, x + i);
			}
			// Dividing by 39 gives the window mean for each row, so values is a brightness profile
			// down the wall.
			values[y] = avg / 39;
		}

		double stddev = standardDeviation(values);

		gray.close();
		cvReleaseImage(grayscale);

		// A standard deviation above 24 counts as broken: a profile that holds near 60 along most
		// rows and rises to about 200 over a gap varies far more than an intact dark wall.
		return (stddev > 24.0);
	}

	public void testFilesInDirectoryForNewImageAlignment(File folderPath) throws IOException {
		if (folderPath.isDirectory()) {
			File[] images = folderPath.listFiles();

			for (int i = 0; i < images.length; i++) {
				BufferedImage image = ImageIO.read(images[i]);

				
				// Each file in the folder is read and its sharpness score, computed with a
				// 15-pixel Gaussian kernel, is printed to standard error.
				System.err.println("Sharpness Of Image: " + images[i].getName() + "      Value:    " + this.calcSharpnessOfImage(image, 15));
			}
		} else {
			System.err.println("Not a folder");
		}
	}


    /**
     * @categories IMAGE PROCESSING
     * @param image
     * @return [0] std of inner marker, [1] std of the marker border, [2] std of the region left of the marker
     */
    public double[] calcSharpnessOfImageCOCMarker(BufferedImage image) {
        if (image != null) {

            // Returns three standard deviations of Laplacian responses: one in a square ROI near
            // the marker center, one along the outline mask of clearly edged objects, and one in a
            // square ROI further to the left.
            IplImage gray = getGrayScaleImage(image);
            Mat src = new Mat(gray);

            //SMOOTHING 
            opencv_imgproc.GaussianBlur(src, src, new Size(5, 5), 0);

            int kernelSize = 4;
            Mat laplacianSrc = new Mat();
            // The Laplacian scale of 10 amplifies the edge response before the spreads are taken.
            opencv_imgproc.Laplacian(src, laplacianSrc, src.depth(), 1, 10.0, 0.0, kernelSize);

            // cleanMask holds the filled largest contour of the marker region and drives the ROI
            // placement below.
            Mat cleanMask = getXYMarkerMask(src);

            /*
        Separate the hologram region from its surroundings: dilate cleanMask with a
        15-pixel radius, erode cleanMask with a 25-pixel radius, and keep the band that
        lies inside the dilated mask but outside the eroded one.
             */
            Mat dilatedMask = new Mat(src.size());
            Mat erodeMask = new Mat(src.size());

            Mat dilateKernel = new Mat(31, 31, opencv_core.CV_8U, (new Scalar(1.0)));
            opencv_imgproc.dilate(cleanMask, dilatedMask, dilateKernel);
            Mat erodeKernel = new Mat(51, 51, opencv_core.CV_8U, (new Scalar(1.0)));
            opencv_imgproc.erode(cleanMask, erodeMask, erodeKernel);

            Mat inverseErodeMask = new Mat(src.size());
            opencv_core.bitwise_not(erodeMask, inverseErodeMask);

            Mat holoMask = new Mat(src.size());
            opencv_core.bitwise_and(inverseErodeMask, dilatedMask, holoMask);

            Mat markerBorderLaplacian = new Mat(src.size());
            // This mask is computed a second time from the blurred src; getXYMarkerMask computed
            // it once internally.
            Mat markerRegionMask = getMaskOnClearEdgeObjects(src);

            // Mask laplacianSrc with markerRegionMask
            opencv_core.bitwise_and(laplacianSrc, markerRegionMask, markerBorderLaplacian);

            // getCenterOfMask zeroes cleanMask outside its fixed region and throws
            // NoSuchElementException when no white pixel remains.
            int[] centerOfMask = getCenterOfMask(cleanMask);

            // The inner ROI spans columns cx - 30 to cx + 89 and rows cy - 60 to cy + 59; the left
            // ROI spans columns cx - 210 to cx - 91 over the same rows. Both must lie inside the
            // image or the Mat constructor fails.
            Rect innerMarkerROI = new Rect(centerOfMask[0] - 30,
                    centerOfMask[1] - 60,
                    120,
                    120);

            Rect markerLeftBorderROI = new Rect(centerOfMask[0] - 210,
                    centerOfMask[1] - 60,
                    120,
                    120);

            Mat innerMarkerSrc = new Mat(src, innerMarkerROI);
            // equalizeHist works on the ROI view, so it rewrites those pixels of src in place
            // before the inner Laplacian is taken.
            opencv_imgproc.equalizeHist(innerMarkerSrc, innerMarkerSrc);

            Mat innerMarkerLap = new Mat(src.size());

            opencv_imgproc.Laplacian(innerMarkerSrc, innerMarkerLap, src.depth(), 1, 10, 0, kernelSize);

            // The left ROI is taken from the full-image Laplacian, unlike the inner ROI, which
            // gets its own Laplacian after equalization.
            Mat markerLeftBorderLap = new Mat(laplacianSrc, markerLeftBorderROI);

            double stdInnerMaker = getStdfromUByteRawMat(innerMarkerLap);
            double stdBorder = getStdfromUByteRawMat(markerBorderLaplacian);
            double stdMarkerLeftBorder = getStdfromUByteRawMat(markerLeftBorderLap);

            return new double[]{stdInnerMaker, stdBorder, stdMarkerLeftBorder};
        } else {
            throw new NullPointerException();
        }
    }//calcSharpnessOfImageCOCMarker

    /**
     * Blurs the frame, keeps the largest clearly edged object and returns getCenterOfMask's array:
     * center x, center y, then min x, max x, min y and max y of its pixels.
     */
    public int[] getShapeOfXYMarkerFromBuffedImage(BufferedImage image) {

        if (image != null) {

            IplImage gray = getGrayScaleImage(image);
            Mat src = new Mat(gray);

            //SMOOTHING 
            opencv_imgproc.GaussianBlur(src, src, new Size(5, 5), 0);

            // Mask of the largest contour
            Mat mask = getXYMarkerMask(src);

            return getCenterOfMask(mask);
        } else {
            throw new NullPointerException();
        }

    }//getShapeOfXYMarkerFromBuffedImage

    /**
     * Finds the centroid of the bright marker pixels in a 660-pixel square at the image center.
     * The threshold is the 92nd percentile of the non-zero gray levels, and calculateCentroid may
     * throw InterruptedException when its checks fail.
     */
    public org.bytedeco.opencv.opencv_core.Point getCentroidxyMarkerEpi(BufferedImage image, IWebInterfaceController iwic) throws InterruptedException {
        if (image != null) {
            IplImage gray = getGrayScaleImage(image);
            Mat src = new Mat(gray);

            opencv_imgproc.GaussianBlur(src, src, new Size(5, 5), 0);
            // Wraps the blurred Mat as an IplImage through iplImage, which keeps the Mat alive for
            // as long as the header is in use.
            IplImage blurredSrc = iplImage(src);

            double intensity = getPercentileofPixels(image, 92);

            // binarizeImage sets pixels above the percentile intensity to 255 and all others to 0.
            IplImage binarizedImage = binarizeImage(blurredSrc, (int) intensity);
            Mat binarized = new Mat(binarizedImage);

            // compute centroid
            int boxLength = 660;
            // The square is centered on the frame: for a 1280 by 960 image its top-left corner is
            // at (310, 150).
            int xTopLeft = image.getWidth() / 2 - (boxLength / 2);
            int yTopLeft = image.getHeight() / 2 - (boxLength / 2);
            org.bytedeco.opencv.opencv_core.Point centroid = calculateCentroid(binarized, xTopLeft, yTopLeft, boxLength, iwic);

            // In debug mode the centroid is drawn on the binary image and shown in a non-blocking
            // dialog.
            if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
                // display binarized image with drawn centroid
                opencv_imgproc.circle(binarized, centroid, 2, new Scalar(0, 0, 0, 255));
                showImage(IplImageToBufferedImage(iplImage(binarized)), "mask and centroid");
            }
            cvReleaseImage(binarizedImage);
            cvReleaseImage(gray);

            return centroid;
        } else {
            throw new NullPointerException();
        }
    }//getCentroidxyMarkerEpi

    public Mat getXYMarkerMask(Mat src) {
        // Returns a new mask with only the largest-area contour of the clearly edged objects
        // filled in white.
        Mat markerRegionMask = getMaskOnClearEdgeObjects(src);

        MatVector contours = new MatVector();
        // RETR_TREE returns every contour, including nested ones, so the area search below
        // considers inner outlines too.
        opencv_imgproc.findContours(markerRegionMask, contours, opencv_imgproc.RETR_TREE, opencv_imgproc.CHAIN_APPROX_SIMPLE);

        Mat cleanMask = new Mat(markerRegionMask.size(),
                opencv_core.CV_8UC1,
                new Scalar(0L));
        // let’s find the contour with the greatest area and draw it onto the unused mat

        int max_index = 0;
        double area = 0;
        for (int i = 0; i < contours.size(); i++) { // Check every contour's area
            double contourSize = opencv_imgproc.contourArea(contours.get(i));
            // The strict comparison keeps the first contour when two have the same area.
            if (contourSize > area) {
                max_index = i;
                area = contourSize;
            }
        }

        // A thickness of -1 fills the contour instead of outlining it, so the mask covers the
        // whole marker region.
        opencv_imgproc.drawContours(cleanMask,
                contours,
                max_index,
                new Scalar(255, 255, 255, 0),
                -1,
                8,
                new Mat(),
                255,
                new org.bytedeco.opencv.opencv_core.Point());

        return cleanMask;
    }//getXYMarkerMask

    public Mat getMaskOnClearEdgeObjects(Mat src) {
        // inverted adaptive threshold keeps the dark, clearly edged objects
        Mat markerRegionMask = new Mat();
        // Each pixel is compared with a Gaussian-weighted mean over its 71 by 71 neighbourhood;
        // pixels more than 2 below that mean become 255. This follows uneven illumination better
        // than a single global threshold.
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
        Mat openingKernel = new Mat(new Size(3, 3));
        opencv_imgproc.morphologyEx(markerRegionMask, markerRegionMask, opencv_imgproc.CV_MOP_OPEN, openingKernel);

        return markerRegionMask;
    }

    /**
     * Clears the mask outside columns 200 to 1000 and rows 200 to 750, which changes the caller's
     * Mat, then returns the midpoint of the bounding box of the remaining 255 pixels followed by
     * xMin, xMax, yMin and yMax.
     */
    public int[] getCenterOfMask(Mat image) {
        ArrayList<Integer> x = new ArrayList();
        ArrayList<Integer> y = new ArrayList();
        UByteRawIndexer sI = image.createIndexer();

        // clear everything outside the region of interest
        for (int i = 0; i < sI.rows(); i++) {
            for (int j = 0; j < sI.cols(); j++) {
                if (j > 1000 || i < 200 || i > 750 || j < 200) {
                    sI.put(i, j, 0);
                }
            }//for j
        }//for i

        for (int i = 0; i < sI.rows(); i++) {
            for (int j = 0; j < sI.cols(); j++) {
                if (sI.get(i, j) == 255) {
                    x.add(j);
                    y.add(i);
                }
            }//for j
        }//for i
        // Collections.min throws NoSuchElementException when no 255 pixel is left in the region.
        int xMin = Collections.min(x);
        int xMax = Collections.max(x);
        int yMin = Collections.min(y);
        int yMax = Collections.max(y);

        // The center is the midpoint of the extremes, not the mean of the pixels: xMin 300 and
        // xMax 500 give 400, however the pixels are spread between them.
        return new int[] {(xMax + xMin) / 2, (yMax + yMin) / 2, xMin, xMax, yMin, yMax};
    }

    /**
     * @categories IMAGE_PROCESSING
     * @param image
     * @return the standard deviation value of the input image
     */
    public double getStdfromUByteRawMat(Mat image) {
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
    public double getStdfromShortRawMat(Mat image) {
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

    /**
     * Box filter of the given width with edge samples repeated at both ends. The window covers
     * offsets -width/2 to width/2, so for odd widths the divisor equals the sample count: width 29
     * averages 29 values.
     */
    public int[] smoothBox(int[] input, int width) {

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
                    // Offsets past either end reuse the first or last entry, so values near the
                    // ends are averages weighted toward the edge sample.
                    pos = input.length - 1;
                }
                sum += input[pos];
            }
            output[i] = sum / width;
        }
        return output;
    }//smoothBox

    /**
     * Float counterpart of the int box filter with the same window and the same clamping at both
     * ends.
     */
    public float[] smoothBox(float[] input, int width) {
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
        // Keeps an entry only if no neighbour has a larger magnitude, so both positive peaks and
        // negative valleys survive. The first and last entries always stay 0, and a plateau of two
        // equal magnitudes keeps both: [1, 5, 3] keeps 5 and zeroes the rest.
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

    /**
     * Zeroes every entry whose magnitude is below the given percentage of the largest magnitude;
     * input must be non-empty, since input[0] is read as the starting maximum.
     */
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

        // With a largest magnitude of 400 and percent 50 the cutoff is 200, so 150 becomes 0 while
        // -250 is kept.
        int cutoff = (Math.abs(input[max]) * percent) / 100;
        for (int i = 0; i < input.length; i++) {
            if (Math.abs(input[i]) < cutoff) {
                output[i] = 0;
            }
        }
        return output;
    }//zeroBottomPercent

    /**
     * Centered difference over width/2 samples on each side, with no division by the distance:
     * with width 13, output[i] = input[i + 6] - input[i - 6], and the indices are clamped at the
     * ends.
     */
    public int[] deriv(int[] input, int width) {
        int[] output = new int[input.length];

        for (int i = 0; i < input.length; i++) {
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

    /**
     * Java bytes are signed, so raw values above 127 enter the sum as negative numbers.
     */
    public double mean(byte[] m) {
        double sum = 0;
        for (int i = 0; i < m.length; i++) {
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
        // An empty array gives 0/0, which is NaN for floats.
        float sum = 0;
        for (int i = 0; i < img.length; i++) {
            sum = sum + img[i];
        }
        return sum / img.length;
    }//average

    /**
     * Used by standardDeviation and detectChannelWall; an empty array gives NaN.
     */
    private double mean(int[] m) {
        double sum = 0;
        for (int i = 0; i < m.length; i++) {
            sum += m[i];
        }
        return sum / m.length;
    }//mean

    /**
     * Returns the element at length/2 of the sorted copy, which is the upper middle for even
     * lengths: [1, 2, 3, 4] gives 3. An empty array throws IndexOutOfBoundsException.
     */
    public int median(int[] array) {
        ArrayList<Integer> sortedValues = new ArrayList(array.length);
        for (int i : array) {
            sortedValues.add(i);
        }
        java.util.Collections.sort(sortedValues);
        return sortedValues.get(array.length / 2);
    }//median

    /**
     * @categories IMAGE_PROCESSING
     * @param pixel
     * @return the standard deviation of the input array
     */
    public double standardDeviation(int[] pixel) {
        // Sample standard deviation with an n - 1 divisor: [2, 4, 4, 4, 5, 5, 7, 9] has mean 5 and
        // squared deviations totalling 32, so the result is sqrt(32 / 7), about 2.14. A single
        // element gives 0/0, which is NaN.
        double sum = 0;
        double mean = mean(pixel);

        for (int i = 0; i < pixel.length; i++) {
            double diff = pixel[i] - mean;

            sum = sum + (diff * diff);
        }

        return Math.sqrt(sum / (pixel.length - 1));
    }//standardDeviation

    /**
     * @CATEGORY ALIGNMENT
     * @param image
     * @param points
     * @return sharpness [top_sum,bot_sum]
     */
    public double[] calcSharpnessOfZMarker(BufferedImage image, int[] points) {

        // points must be a six-element box from detectZMarker, with left, top, width and height at
        // indices 2 to 5. Each column inside the box, 30 pixels in from both sides, adds its
        // strongest edge step near the top edge and near the bottom edge; steeper, sharper edges
        // give larger sums.
        if (image != null & points != null) {
            // Convert to gray scale since gray scale is easier to process
            IplImage gray = getGrayScaleImage(image);
            // Convert our image to a Mat (which is what other opencv functions need)
            Mat src = new Mat(gray);
            // A light 3 by 3 blur damps pixel noise without smoothing the edges much, since edge
            // steepness is what is measured.
            opencv_imgproc.GaussianBlur(src, src, new Size(3, 3), 0);
            UByteRawIndexer sI = src.createIndexer();

            // edge detection
            int boundLeft = points[2];
            int boundTop = points[3];
            int width = points[4];
            int height = points[5];

            float top_sum = 0;
            float bot_sum = 0;

            int y;
            // For a box at left 400 with width 200, columns 430 to 569 are scored, 140 columns in
            // all.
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

                    // temp becomes the mean of the 20 rows from y upward minus the pixel one row
                    // below y, so it is largest where a bright-to-dark step occurs just below y.
                    temp /= temp_cnt;
                    // derivative is the difference to the pixel one row below
                    temp -= sI.get(y + 1, x);
                    if (Math.abs(temp) > top) {
                        top = Math.abs(temp);
                    }
                }
                top_sum += top;

                // same as above, downward across the bottom edge
                for (y = boundTop + height - 30; y < Math.min(boundTop + height + 30, image.getHeight() - 20); y++) {
                    int temp = 0;
                    int i;
                    int temp_cnt = 20;

                    // The same step measure, mirrored: 20 rows from y downward against the pixel
                    // one row above.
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

            opencv_core.cvReleaseImage(gray);
            return result;
        } else {
            throw new NullPointerException();
        }
    }//calcSharpnessOfZMarker

    /**
     * Removes the column-by-column brightness trend. Each output pixel is its column's mean after
     * smoothing minus the smoothed pixel, floored at 0, so only pixels darker than their column
     * remain bright. The caller owns the returned image.
     */
    public IplImage subtractAverageVertical(IplImage image) {
        if (image == null) {
            throw new NullPointerException();
        }

        IplImage smooth = opencv_core.cvCreateImage(cvSize(image.width(), image.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        int smoothingWidth = 15;
        // The 15 by 15 median smoothing is applied before the column means are taken, so isolated
        // bright or dark pixels do not bias them.
        opencv_imgproc.cvSmooth(image, smooth, opencv_imgproc.CV_MEDIAN, smoothingWidth, smoothingWidth, 0, 0);
        if (saveAllImages) {
            captureImage(image, "Original");
            captureImage(smooth, "Smoothed");
        }

        int[] verticalSums;

        Mat avgMat = new Mat(smooth);

        verticalSums = new int[avgMat.cols()];
        // Inverted sums divided by the row count give 255 minus each column's mean, which is the
        // column's darkness.
        computeVerticalSums(avgMat, verticalSums, true);

        for (int x = 0; x < verticalSums.length; x++) {
            verticalSums[x] /= avgMat.rows();
        }

        UByteRawIndexer avgI = avgMat.createIndexer();
        for (int y = 0; y < avgMat.rows(); y++) {
            for (int x = 0; x < avgMat.cols(); x++) {
                // value is pixel + (255 - mean), capped at 255, and the stored value 255 - value
                // equals mean - pixel floored at 0: with a column mean of 200, a pixel of 180
                // becomes 20 and a pixel of 210 becomes 0.
                int value = Math.min(avgI.get(y, x) + verticalSums[x], 255);
                avgI.put(y, x, 255 - value);
            }
        }

        // Convert Mat -> IplImage
        IplImage avgImage = iplImage(avgMat);
        if (saveAllImages) {
            captureImage(avgImage, "Minus Average");
        }

        // avgImage is a header over smooth's pixels, so it is cloned before smooth is released.
        IplImage finalImage = opencv_core.cvCloneImage(avgImage);

        opencv_core.cvReleaseImage(smooth);
        return finalImage;
    }//subtractAverageVertical

    /**
     * Median-smooths a single-channel 8-bit image with a 15-pixel window and returns a new image
     * in which each pixel is 255 minus its smoothed value; the caller owns the result.
     */
    public IplImage invertImage(IplImage image) {
        if (image == null) {
            throw new NullPointerException();
        }

        IplImage smooth = opencv_core.cvCreateImage(cvSize(image.width(), image.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        int smoothingWidth = 15;
        opencv_imgproc.cvSmooth(image, smooth, opencv_imgproc.CV_MEDIAN, smoothingWidth, smoothingWidth, 0, 0);
        if (saveAllImages) {
            captureImage(image, "Original");
            captureImage(smooth, "Smoothed");
        }

        Mat avgMat = new Mat(smooth);

        UByteRawIndexer avgI = avgMat.createIndexer();
        for (int y = 0; y < avgMat.rows(); y++) {
            for (int x = 0; x < avgMat.cols(); x++) {
                int value = Math.min(avgI.get(y, x), 255);
                avgI.put(y, x, 255 - value);
            }
        }

        // Convert Mat -> IplImage
        IplImage avgImage = iplImage(avgMat);
        if (saveAllImages) {
            captureImage(avgImage, "Inverted");
        }

        // The clone is needed because avgImage shares smooth's pixels, which are released on the
        // next line.
        IplImage finalImage = opencv_core.cvCloneImage(avgImage);

        opencv_core.cvReleaseImage(smooth);
        return finalImage;
    }//invertImage

    /**
     * Summed-area table of the blue byte: integral[x][y] is the sum over all pixels up to and
     * including (x, y). For a 2 by 2 image of ones, integral[1][1] = 1 + 2 + 2 - 1 = 4.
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
     * Bradley-style local thresholding: a pixel becomes black when it is at most 85 percent of the
     * mean in a square window a quarter of the image width across, otherwise white.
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
                // Four table lookups give the window sum in constant time, so the cost per pixel
                // does not depend on the window size.
                int sum = integral[x2][y2] - integral[x2][y1] - integral[x1][y2] + integral[x1][y1];
                int c = image.getRGB(x, y) & 0xff;
                // Comparing c × count with 85 percent of the sum avoids a division; with a window
                // mean of 100, pixels of 85 or less turn black.
                if (c * count <= sum * (100 - t) / 100) {
                    output.setRGB(x, y, Color.black.getRGB());
                } else {
                    output.setRGB(x, y, Color.white.getRGB());
                }
            }
        }

    }//adaptiveThresholding

    /**
     * Produces a 0/255 image in which dark features stand out: the column trend is removed first,
     * then Otsu's method picks the global threshold. The caller must release the returned image.
     */
    public IplImage otsuWholeImage(IplImage image) {
        if (image == null) {
            throw new NullPointerException();
        }
        IplImage avgImage = subtractAverageVertical(image);
        if (saveAllImages) {
            captureImage(avgImage, "Minus Average");
        }

        IplImage finalImage = opencv_core.cvCreateImage(cvSize(avgImage.width(), avgImage.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        // With CV_THRESH_OTSU the threshold argument of 0 is ignored and computed from the
        // histogram, so pixels above it become 255.
        opencv_imgproc.cvThreshold(avgImage, finalImage, 0, 255, opencv_imgproc.CV_THRESH_OTSU);

        if (saveAllImages) {
            captureImage(finalImage, "OTSU");
        }

        opencv_core.cvReleaseImage(avgImage);
        return finalImage;
    }//otsuWholeImage

    /**
     * Returns a new 8-bit image in which pixels of the passed image above intensity become 255 and
     * all others 0; the caller must release it.
     */
    public IplImage binarizeImage(IplImage image, int intensity) {
        if (image == null) {
            throw new NullPointerException();
        }
        IplImage avgImage = subtractAverageVertical(image);
        if (saveAllImages) {
            captureImage(avgImage, "Minus Average");
        }

        IplImage finalImage = opencv_core.cvCreateImage(cvSize(avgImage.width(), avgImage.height()),
                opencv_core.IPL_DEPTH_8U, 1);

        opencv_imgproc.cvThreshold(image, finalImage, intensity, 255, opencv_imgproc.CV_THRESH_BINARY);
        if (saveAllImages) {
            captureImage(finalImage, "binarize");
        }

        opencv_core.cvReleaseImage(avgImage);
        return finalImage;
    }//binarizeImage

    public int[] detectZMarker(BufferedImage image) {
        // Runs detection without a debug image.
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
        // Thresholds the frame with otsuWholeImage, then hands it to the contour-based detector,
        // drawing into debug only when saveImages is set and debug is given. Returns the
        // detector's array or null.
        if (image == null) {
            throw new NullPointerException();
        }
        IplImage gray = getGrayScaleImage(image);
        IplImage thresholded = otsuWholeImage(gray);

        // Get a graphics for debugging
        Graphics debugG = null;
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
	/**
	* Detect Z-marker on a given image
	*/
	public int[] detectZMarker(IplImage image, Graphics debugG) {
		CvMemStorage storage = CvMemStorage.create();
		CvSeq contours = new CvSeq();
		// The C contour API writes into the image it scans, so it receives the thresholded copy
		// rather than the caller's frame. A zero contour count means nothing was found.
		if ( cvFindContours( image, storage, contours, Loader.sizeof(CvContour.class), CV_RETR_LIST, CV_CHAIN_APPROX_SIMPLE, cvPoint(0,0)) == 0) {
			return null;
		}

		possibleReferences.clear();
		if (saveImages && debugG != null){
			debugG.setColor(Color.GREEN);
		}
		for ( CvSeq ptr = contours; ptr != null; ptr = ptr.h_next() ) {
			CvRect boundbox = cvBoundingRect(ptr, 0);
			// Debug labels show the width, height and fill ratio of each mid-sized box, which
			// helps tune the size bounds.
			if (saveImages && debugG != null &&
				boundbox.width() > 30 && boundbox.width() < 600 &&
				boundbox.height() > 77 && boundbox.height() < 420) {

				double area = cvContourArea( ptr, CV_WHOLE_SEQ, 0);
				double mult = boundbox.width() * boundbox.height();
				double ratio = area / mult;
				String pos =  "" + boundbox.width() + "," + boundbox.height() + ", " + String.format("%.2f", ratio);
				debugG.drawString(pos, boundbox.x() + 1, boundbox.y() + 12);
				debugG.drawRect(boundbox.x(), boundbox.y(), boundbox.width(), boundbox.height());
			}

			// Boxes of reference size, 46 to 74 wide and 141 to 169 tall, are compared with
			// earlier candidates. A pair 86 to 114 pixels apart horizontally and less than 15
			// apart vertically ends the search.
			if (boundbox.width() > 45 && boundbox.width() < 75 && boundbox.height() > 140 && boundbox.height() < 170) {
				for (CvRect ref : possibleReferences) {
					int deltax = Math.abs(boundbox.x() - ref.x());
					int deltay = Math.abs(boundbox.y() - ref.y());
					// deltay is an absolute value, so only its upper bound of 15 can reject a
					// pair.
					if (deltax > 85 && deltax < 115 && deltay > -15 && deltay < 15) {
						if (saveImages && debugG != null){
							debugG.fillOval(boundbox.x() + boundbox.width() / 2 - 4,
									boundbox.y() + boundbox.height() / 2 - 4, 9, 9);
							debugG.fillOval(ref.x() + ref.width() / 2 - 4,
									ref.y() + ref.height() / 2 - 4, 9, 9);
							debugG.drawLine(boundbox.x() + boundbox.width() / 2,
									boundbox.y() + boundbox.height() / 2,
									ref.x() + ref.width() / 2, ref.y() + ref.height() / 2);
						}
						// This path returns only the two-element top-left corner of the current
						// box, unlike the six-element result further down, so callers that read
						// indices 2 to 5 need the longer form.
						return new int[]{boundbox.x(), boundbox.y()};
					}
				}
				possibleReferences.add(boundbox);
			}

			double area = cvContourArea( ptr, CV_WHOLE_SEQ, 0);
			double mult = boundbox.width() * boundbox.height();
			// The fill ratio is the contour area over its bounding-box area; above 0.8 the outline
			// nearly fills its box, as a solid rectangle would.
			double ratio = area / mult;

			if (boundbox.width() > Z_MARKER_MIN_WIDTH && boundbox.width() < Z_MARKER_MAX_WIDTH &&
					boundbox.height() > Z_MARKER_MIN_HEIGHT && boundbox.height() < Z_MARKER_MAX_HEIGHT &&
					ratio > 0.8) {
				//check child
				boolean hasChild = false;
				// Looks for a contour whose box lies inside the candidate's box, is not the same
				// box, and exceeds Z_MARKER_MIN_CANCEL_SIZE on both sides. Such a child rejects
				// the candidate, and the outer loop moves on to later contours.
				for (CvSeq ptr2 = contours; ptr2 != null; ptr2 = ptr2.h_next()) {
					CvRect boundbox2 = cvBoundingRect(ptr2, 0);
					if ((boundbox.x() == boundbox2.x() && boundbox.y() == boundbox2.y() &&
							boundbox.width() == boundbox2.width() && boundbox.height() == boundbox2.height()) ||
							boundbox.x() > boundbox2.x() || boundbox.y() > boundbox2.y() ||
							(boundbox.x() + boundbox.width()) < (boundbox2.x() + boundbox2.width()) ||
							(boundbox.y() + boundbox.height()) < (boundbox2.y() + boundbox2.height()) ||
							boundbox2.width() <= Z_MARKER_MIN_CANCEL_SIZE || boundbox2.height() <= Z_MARKER_MIN_CANCEL_SIZE)
						continue;
					hasChild = true;

					if (saveImages && debugG != null) {
						debugG.setColor(Color.red);
						debugG.drawLine(boundbox2.x(), boundbox2.y(), boundbox2.x() + boundbox2.width(), boundbox2.y() + boundbox2.height());
						debugG.setColor(Color.GREEN);
					}
					break;
				}
				if (!hasChild) {
					if (saveImages && debugG != null) {
						debugG.fillOval(boundbox.x() + boundbox.width() / 2 - 4,
								boundbox.y() + boundbox.height() / 2 - 4, 9, 9);
					}
					// A candidate of 200 by 150 at (400, 300) with no child returns [500, 375,
					// 400, 300, 200, 150]: center, then the box.
					int[] point = new int[]{boundbox.x() + boundbox.width() / 2, boundbox.y() + boundbox.height() / 2,
							boundbox.x(), boundbox.y(), boundbox.width(), boundbox.height()};
					storage.deallocate(true);
					return point;
				}
			}
		}
		storage.deallocate(true);
		return null;
	}

	public Point detectTriangleDiagonal(BufferedImage image)  {
		// The partial-wall threshold is used here, and each found wall is then split into broken
		// or intact by its brightness variation along the wall.
		int[] walls = detectChannelWall(image, true);
		List<Integer> brokenWalls = new LinkedList<Integer>();
		List<Integer> intactWalls = new LinkedList<Integer>();
		for (int i = 0; walls != null && i < walls.length; i++) {
			if (isChannelWallBroken(image, walls[i])) {
				brokenWalls.add(walls[i]);
			}
			else {
				intactWalls.add(walls[i]);
			}
		}
		int[] broken = new int[brokenWalls.size()];
		for (int i = 0; i < brokenWalls.size(); i++) {
			broken[i] = brokenWalls.get(i);
		}
		int[] intact = new int[intactWalls.size()];
		for (int i = 0; i < intactWalls.size(); i++) {
			intact[i] = intactWalls.get(i);
		}
		// The pipeline caps bright spots, box-smooths with a radius of 11, takes a diagonal
		// gradient, keeps the brightest 5 percent as white, and cleans that with a 5 by 5 majority
		// filter before the diagonal search.
		BufferedImage noBright = removeBrightSpots(image);
		BufferedImage smooth = smooth(noBright,11);
		BufferedImage gradient = computeGradients(smooth);
		BufferedImage histogram = histogramFiltering(gradient, 0.95);
		BufferedImage smooth2 = smoothMedianBinary(histogram, 5);
		return detectDiagonal2(smooth2, broken, intact);
	}

	/*********************************************************************************
	 *
	 *  Small utility methods for converting an image to IPLImage for OpenCV functions
	 *  and also to make translation more convenient
	 *
	 *********************************************************************************/

	/** Mats whose pixels an IplImage header made by iplImage(Mat) points at, kept as long as the header. */
	private static final Map<IplImage, Mat> IPL_IMAGE_DATA = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * An IplImage header on the Mat's pixels, as new IplImage(Mat) gave before the move to
	 * org.bytedeco.opencv (where that constructor only casts the pointer).
	 */
	static IplImage iplImage(Mat mat) {
		// cvIplImage makes a header over the Mat's pixels without copying them. The map stores the
		// Mat as the value, which keeps it reachable while the header key is, and the WeakHashMap
		// drops the entry once the header is no longer referenced.
		IplImage ipl = cvIplImage(mat);
		IPL_IMAGE_DATA.put(ipl, mat);
		return ipl;
	}

	public synchronized IplImage convertToIplImage(BufferedImage image) {
		// Converts in two steps, BufferedImage to Frame and Frame to IplImage; detectChannelWall
		// clones the result before drawing on it.
		return iplConverter.convert(java2dConverter.convert(image));
	}

	/**
	 * Returns a new single-channel 8-bit image that the caller must release with cvReleaseImage:
	 * gray inputs are cloned, others are converted from BGR.
	 */
	public IplImage getGrayScaleImage(BufferedImage image) {
		IplImage src = convertToIplImage(image);
		IplImage gray = null;

		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			gray = cvCloneImage(src);
		} else {
			// color image >>> grayscale image
			CvSize size = cvSize(src.width(), src.height());
			gray = cvCreateImage(size, IPL_DEPTH_8U, 1);
			// Assumes the converted image has three channels in BGR order, as byte-based color
			// BufferedImages produce.
			cvCvtColor(src, gray, COLOR_BGR2GRAY);
		}

		return gray;
	}

	/**
	 * Make a clone of a BufferedImage
	 * @param original the original BufferedImage
	 * @return identical BufferedImage copy
	 */
	public BufferedImage copyImage(BufferedImage original) {
		// Keeps the original's type; the BufferedImage constructor rejects TYPE_CUSTOM, so
		// custom-typed images need the two-argument form.
		return copyImage(original, original.getType());
	}

	public BufferedImage copyImage(BufferedImage original, int type) {
		BufferedImage copy = new BufferedImage(original.getWidth(), original.getHeight(), type);
		Graphics g = copy.getGraphics();
		// Drawing through Graphics converts pixels into the target type, so this also changes the
		// color model when the types differ.
		g.drawImage(original, 0, 0, null);
		g.dispose();
		return copy;
	}


	/*********************************************************************************
	 *
	 *  Image processing methods, mostly to smooth, sharpen, remove something bright,
	 *  thresholding and binarization
	 *
	 *********************************************************************************/

	public void normalizeContrast(BufferedImage image, BufferedImage result) {
		// Linearly stretches the blue byte from its minimum and maximum to the range 0 to 255 and
		// writes gray pixels into result: with min 50 and max 150, a pixel of 100 becomes 127.
		int minPixel = 999999, maxPixel = -1;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int pixel = image.getRGB(x, y) & 0xff;
				minPixel = Math.min(minPixel, pixel);
				maxPixel = Math.max(maxPixel, pixel);
			}
		int diff = maxPixel - minPixel;

		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int pixel = image.getRGB(x, y) & 0xff;
				// a uniform image has no contrast to stretch
				int newPixel = diff == 0 ? 0 : 255 * (pixel - minPixel) / (diff);
				int newPixelRGB = 0xff000000 | (newPixel << 16) | (newPixel << 8) | newPixel;
				result.setRGB(x, y, newPixelRGB);
			}


	}
	public void equalizeHistogram(BufferedImage image, BufferedImage result) {
		int[] histogram = computeHistogram(image);
		int maxHist = 0;
		for (int j = 0; j < histogram.length; j++)
			maxHist = Math.max(maxHist, histogram[j]);

		int[] cdf = new int[histogram.length];
		cdf[0] = histogram[0];
		for (int j = 1; j < cdf.length; j++) {
			cdf[j] = cdf[j-1] + histogram[j];
		}
		int[] norm = new int[cdf.length];
		for (int j = 0; j < norm.length; j++) {
			// Each level maps to 255 times the fraction of pixels at or below it, so a level whose
			// cumulative count is half the image becomes 127.
			norm[j] =  (int) (1.0 * (histogram.length - 1.0) * cdf[j] / image.getWidth() / image.getHeight());
		}
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int pixel = image.getRGB(x, y) & 0xff;
				int newPixel = norm[pixel];
				int newPixelRGB = 0xff000000 | (newPixel << 16) | (newPixel << 8) | newPixel;
				result.setRGB(x, y, newPixelRGB);
			}

	}

	/**
	 * Computes the histogram of an image and get the cutoff point when a given percentage of the image is at a threshold.
	 * The result will be a binary image with black pixels <= cutoffpoint(00), others white (FF)
	 * @param image image to filter
	 * @param ratio the fraction of pixels used to find the cutoff point
	 * @return resulting filtered image
	 */
	public BufferedImage histogramFiltering(BufferedImage image, double ratio) {
		BufferedImage output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		int[] hist = computeHistogram(image);
		int max = 0;
		for (int i = 0; i < hist.length; i++)
			if (hist[i] > max)
				max = hist[i];
		// cut is the number of pixels that must be at or below the cut point; 1000 pixels with
		// ratio 0.95 give 950, so at most about 5 percent of the pixels come out white.
		int cut = (int)(image.getWidth() * image.getHeight() * ratio);
		int cutPoint = 0;
		if (cut > 0) {
			int sum = 0;
			for (int i = 0; i < hist.length; i++) {
				sum += hist[i];
				// cutPoint is the first level at which the running count passes cut.
				if (sum > cut) {
					cutPoint = i;
					break;
				}
			}
			for (int x = 0; x < image.getWidth(); x++)
				for (int y = 0; y < image.getHeight(); y++) {
					int pixel = image.getRGB(x, y) & 0xff;
					if (pixel > cutPoint)
						output.setRGB(x, y, Color.white.getRGB());
					else
						output.setRGB(x, y, Color.black.getRGB());
				}
			return output;
		}
		// When cut is 0 the output stays all black, the default content of a new binary image.
		return output;
	}

	/**
	 * Apply a median smoothing function to given image
	 * @param image image to smooth
	 * @param kernelWidth size of the kernel to apply. Warning! not optimised, do not use
	 * with large kernels!
	 * @return modified image
	 */
	public BufferedImage smoothMedian(BufferedImage image, int kernelWidth) {
		// kernelWidth must be odd: the loops cover width/2 × 2 + 1 offsets per axis, which fills
		// the width × width array exactly only for odd widths.
		BufferedImage output = copyImage(image);
		int[][] imageValues = new int[image.getWidth()][image.getHeight()];
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				imageValues[x][y] = image.getRGB(x,y) & 0xFF;
			}

		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int[] values = new int[kernelWidth * kernelWidth];
				for (int i = -kernelWidth/2; i <= kernelWidth/2; i++) {
					for (int j = -kernelWidth/2; j <= kernelWidth/2; j++) {
						// Coordinates are clamped to the image, so edge pixels repeat to fill the
						// window.
						values[(i+kernelWidth/2)*kernelWidth+j+kernelWidth/2] =
								imageValues[Math.max(Math.min(x+i, image.getWidth()-1),0)][Math.max(Math.min(y+j,image.getHeight()-1),0)];
					}
				}
				int median = median(values);
				output.setRGB(x, y, new Color(median, median, median).getRGB());
			}
		return output;
	}

	/**
	 * Apply a median smoothing function to given a binary image
	 * @param image image to smooth
	 * @param kernelWidth size of the kernel to apply. Warning! not optimised, do not use
	 * with large kernels!
	 * @return modified image
	 */
	public BufferedImage smoothMedianBinary(BufferedImage image, int kernelWidth) {
		// A white pixel is recognized by a blue byte of exactly 255, so gray or color input only
		// logs a notice and every other value counts as black.
		if (image.getType() != BufferedImage.TYPE_BYTE_BINARY)
			log.debug("image not binary type");

		BufferedImage output = copyImage(image);
		int[][] imageValues = new int[image.getWidth()][image.getHeight()];
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				imageValues[x][y] = image.getRGB(x,y) & 0xFF;
			}

		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int numZero = 0;
				int numOne = 0;
				for (int i = -kernelWidth/2; i <= kernelWidth/2; i++) {
					for (int j = -kernelWidth/2; j <= kernelWidth/2; j++) {
						if (imageValues[Math.max(Math.min(x+i, image.getWidth()-1),0)][Math.max(Math.min(y+j, image.getHeight()-1),0)] == 255)
							numOne++;
						else
							numZero++;
					}
				}
				// The window always holds an odd number of samples, (width/2 × 2 + 1) squared, so
				// the majority vote never ties.
				int median = numOne >= numZero ? 255 : 0;
				output.setRGB(x, y, new Color(median, median, median).getRGB());
			}
		return output;
	}

	/**
	 * Apply a median smoothing function to given a binary image
	 * @param image image to smooth
	 * @param kernelWidth size of the kernel to apply. Warning! not optimised, do not use
	 * with large kernels!
	 * @return modified image
	 */
	public boolean[][] smoothMedianBinary(boolean[][] image, int kernelWidth) {
		// image must have at least one column, since image[0] sets the row length; the layout is
		// [x][y] and neighbours are clamped at the edges.
		boolean[][] output = new boolean[image.length][image[0].length];
		for (int x = 0; x < image.length; x++)
			for (int y = 0; y < image[x].length; y++) {
				int numZero = 0;
				int numOne = 0;
				for (int i = -kernelWidth/2; i <= kernelWidth/2; i++) {
					for (int j = -kernelWidth/2; j <= kernelWidth/2; j++) {
						if (image[Math.max(Math.min(x+i, image.length-1),0)][Math.max(Math.min(y+j, image[x].length-1),0)])
							numOne++;
						else
							numZero++;
					}
				}
				boolean median = numOne >= numZero;
				output[x][y] = median;
			}
		return output;
	}

	/**
	 * Box mean of the blue byte over (radius/2 × 2 + 1) squared pixels, clamped at the edges:
	 * radius 11 averages the 121 pixels from -5 to +5 on each axis.
	 */
	public BufferedImage smooth(BufferedImage image, int radius) {
		BufferedImage output = copyImage(image);
		int[][] imageValues = new int[image.getWidth()][image.getHeight()];
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				imageValues[x][y] = image.getRGB(x,y) & 0xFF;
			}
		int width = image.getWidth() - 1;
		int height = image.getHeight() - 1;

		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int sum = 0;
				// The window spans offsets -radius/2 up to radius/2 on each axis, clamped at
				// the image edges.
				for (int i = -radius/2; i <= radius/2; i++) {
					for (int j = -radius/2; j <= radius/2; j++) {
						sum += imageValues[Math.max(Math.min(x+i, width), 0)]
								[Math.max(Math.min(y+j,height), 0)];
					}
				}
				// The divisor is the window's actual sample count, so the mean stays within 0 to
				// 255.
				sum /= (radius / 2 * 2 + 1) * (radius / 2 * 2 + 1);
				output.setRGB(x, y, new Color(sum, sum, sum).getRGB());
			}
			return output;
	}

	/**
	 * Applies a diagonal edge kernel: the sum is the pixels at lower-left (x-1, y+1 weighted 2,
	 * plus x-1, y and x, y+1) minus the mirrored pixels at upper-right. It peaks on edges running
	 * from top-left to bottom-right where the lower-left side is brighter.
	 */
	public BufferedImage computeGradients(BufferedImage image) {
		BufferedImage output = copyImage(image);
		int[][] imageValues = new int[image.getWidth()][image.getHeight()];
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				imageValues[x][y] = image.getRGB(x,y) & 0xFF;
			}
		int sobel[][] = new int[image.getWidth()][image.getHeight()];
		int width = image.getWidth() - 1;
		int height = image.getHeight() - 1;
		int maxSum = Integer.MIN_VALUE;
		int minSum = Integer.MAX_VALUE;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int sum = 0;
				sum += imageValues[Math.max(x, 0)][Math.max(y-1, 0)] * -1;
				sum += imageValues[Math.min(x+1, width)][Math.max(y-1, 0)] * -2;
				sum += imageValues[Math.min(x+1, width)][Math.max(y, 0)] * -1;
				sum += imageValues[Math.max(x, 0)][Math.min(y+1, height)] * 1;
				sum += imageValues[Math.max(x-1, 0)][Math.min(y+1, height)] * 2;
				sum += imageValues[Math.max(x-1, 0)][Math.max(y, 0)] * 1;
				sobel[x][y] = sum;
				maxSum = Math.max(maxSum, sum);
				minSum = Math.min(minSum, sum);
			}
			for (int x = 0; x < image.getWidth(); x++)
				for (int y = 0; y < image.getHeight(); y++) {
					// A constant response has no range to stretch, so the output is all black.
					if (maxSum - minSum == 0)
						output.setRGB(x, y, new Color(0,0,0).getRGB());
					else {
						// Responses are rescaled from their minimum and maximum into 0 to 255:
						// with min -300 and max 300, a response of 0 becomes 127.
						int val = ((sobel[x][y] - minSum) * 255 / (maxSum - minSum));
						output.setRGB(x, y, new Color(val,val,val).getRGB());
					}
				}
			return output;
	}

	/**
	 * Finds the 51-level histogram window holding the most pixels and returns a copy in which
	 * every pixel brighter than that window's top is set to that top value, flattening glare while
	 * leaving the dominant brightness range untouched.
	 */
	public BufferedImage removeBrightSpots(BufferedImage image) {
		BufferedImage output = copyImage(image);
		int[] hist = computeHistogram(image);
		int maxHist = 0;
		for (int j = 0; j < hist.length; j++)
			maxHist = Math.max(hist[j], maxHist);
		int maxSum = 0;
		int maxSumIndex = 0;
		int width = 51;
		int maxSumLow = 0;
		for (int j = 0; j < hist.length; j++) {
			int sum = 0;
			for (int k = 0; k < width; k++) {
				int pos = j + k - width/2;
				if (pos >= 0 && pos < hist.length)
					sum += hist[pos];
			}
			if (sum > maxSum) {
				maxSum = sum;
				maxSumIndex = j;
			}
		}
		for (int j = 0; j < maxSumIndex - width*1.5; j++) {
			int sum = 0;
			for (int k = 0; k < width; k++) {
				int pos = j + k - width/2;
				if (pos >= 0 && pos < hist.length)
					sum += hist[pos];
			}
			if (sum > maxSumLow) {
				maxSumLow = sum;
			}
		}
		// clamp pixels brighter than the most populated histogram window
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int pixel = image.getRGB(x, y) & 0xff;
				// The clamp value maxSumIndex + 25 only comes into play for pixels above it, which
				// exist only when it is below 255, so the Color built from it is always valid.
				if (pixel > maxSumIndex + width/2)
					output.setRGB(x, y, new Color(maxSumIndex + width / 2, maxSumIndex + width / 2, maxSumIndex + width / 2).getRGB());
			}
		return output;
	}
    /**
     * Intended for the full size layout image. Measures the edge length along probes near the triangle tip
     * @return shortest edge, median edge and average edge length
     */
    public float[] computeSharpnessTriangleTip(BufferedImage image, Point tip, BufferedImage debug) {
        // debug must be non-null, since its Graphics is taken immediately and probe pixels are
        // painted red on it.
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
            // Probe centers step up and to the left of the tip: probe 0 sits at (tip.x - 10, tip.y
            // - 15) and probe 39 at (tip.x - 240, tip.y - 215).
            int x = tip.x - 235 * ii / numProbes - 5;
            int y = tip.y - 205 * ii / numProbes - 10;

            for (int i = 0; i < data[l].length; i++) {
                // Each probe takes 40 samples across that line, from (x + 20, y - 20) down-left to
                // (x - 19, y + 19); samples outside the image stay 0.
                int fx = x - (i - data[l].length / 2);
                int fy = y + (i - data[l].length / 2);

                if (fx > 0 && fy > 0 &&
                        fx < image.getWidth() && fy < image.getHeight()) {
                    int value = (image.getRGB(fx, fy) & 255);

                    debug.setRGB(fx, fy, Color.red.getRGB());

                    data[l][i] = value;
                }
            }
        }
        int[][] dataDeriv = new int[numProbes][probeLength];
        int derivWidth = 3;
        int rowHeight = image.getHeight() / (numProbes + 2);

        //measuring lengths
        for (int l = 0; l < numProbes; l++) {
            int min = 0;
            int max = 0;
            int maxDeriv = 0;
            //computing derivs
            for (int j = 0; j < dataDeriv[l].length; j++) {
                int value = data[l][j];
                // max ends on the first brightest sample; min then takes the last sample at or
                // below the current minimum before max.
                if (value > data[l][max]) {
                    max = j;
                }

                if (j - derivWidth >= 0 && j + derivWidth < dataDeriv[l].length) {
                    dataDeriv[l][j] = (data[l][j - derivWidth] - data[l][j + derivWidth]);
                    maxDeriv = Math.max(maxDeriv, dataDeriv[l][j]);
                }
            }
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
            // Because the scan starts at min, whose value is never above the 90 percent level,
            // start is min - 1; the last sample at or above 10 percent in min..max is max itself,
            // so edgeLength is max - min + 1.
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
            // 40 / 15 is 2, so every second probe is plotted on debug, each in its own band of
            // rows.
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
        // The median covers all probes, while the shortest and the average skip edges of 3 samples
        // or less; if none is longer, the average is 0/0, which is NaN, and the shortest stays
        // Integer.MAX_VALUE.
        int medianEdge = median(edgeLength);
        int avgEdge = 0;
        int numAvg = 0;
        for (int l = 0; l < numProbes; l++) {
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
            // Probe 0 is centered at (tip.x - 37, tip.y - 12) and probe 39 at (tip.x - 153, tip.y
            // - 112), each with 20 samples across the line.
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
            int maximumDeriv = Integer.MAX_VALUE;
            //computing derivs
            for (int j = 0; j < dataDeriv[l].length; j++) {
                int value = data[l][j];
                if (value > data[l][max]) {
                    max = j;
                }

                if (j - derivWidth >= 0 && j + derivWidth < dataDeriv[l].length) {
                    // The derivative spans 2 samples on each side; a negative value means
                    // brightness increases along the probe.
                    dataDeriv[l][j] = (data[l][j - derivWidth] - data[l][j + derivWidth]);
                    // The tracked value is the most negative derivative of the probe; the index
                    // window 2 to 17 always fills it, so the start value of Integer.MAX_VALUE is
                    // always replaced.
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
                // 40 / 10 + 1 is 5, so every fifth probe is plotted, with the strongest derivative
                // sample drawn in red.
                if (l % (numProbes / 10 + 1) == 0) {
                    //derivitives
                    for (int j = 0; j < dataDeriv[l].length - 1; j++) {

                        g.setColor(Color.blue);
                        if (j <= start || j >= end) {
                            g.setColor(Color.cyan);
                        }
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

        // Negating the mean of the most negative derivatives makes steeper brightening edges score
        // higher: an average of -60 returns 60.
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
                // Each pixel is classified by its blue byte into black (below 35), white (above
                // 180) or pink; pink's blue byte is 175, so a column's average depends only on its
                // mix of these classes.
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

            // Columns averaging above 175 are painted green; columns averaging below 150 and lying
            // beyond column 400 are painted red; all others are painted white.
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
            // Columns beyond 650 are painted white, so red columns can only lie between 401 and
            // 650.
            if (i > 650) {
                for (int j = 0; j < image.getHeight(); j++) {
                    image.setRGB(i, j, Color.WHITE.getRGB());
                }
            }
        }
        float smallestGreenToRed = 99999;
        boolean completeMatch = false;
        // The leftmost green column that has a red column anywhere to its right decides the
        // result, since completeMatch stops the outer loop: green at 300 and the first red at 420
        // give 119 columns between them.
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
        // removeBrightSpots returns a copy, so the caller's image is not changed by the glare
        // clamp.
        image = removeBrightSpots(image);
        List<Pair<Point, Double>> denseFilter = new LinkedList<>();
        int minFilterX = 100;
        int maxFilterX = image.getWidth() - 20;
        double ratio = 2.0;
        // Builds a line filter of 15 layers: two parallel lines of points rise up and to the left
        // from the origin, one shifted i pixels right with weight -5/(i + 5), the other i pixels
        // left with +5/(i + 5). Each line has 17 points, 510 in all.
        for (int i = 0; i < 15; i++) {
            {
                double y = 0;

                for (double x = 5; x > -120 && y < 90; x -= 13d / ratio, y += 11d / ratio) {
                    Point point = new Point((int) (x + i), (int) (-y));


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


        long maxValue = 0;
        long minValue = Long.MAX_VALUE;
        Point maxPoint = null;
        long[][] denseFilterOutput = new long[image.getWidth()][image.getHeight()];
        int radius = 32;
        // The filter is evaluated at every pixel within 32 of the hint, limited to columns 100
        // through width - 21, and the largest response is returned; it stays 0 if no response is
        // positive.
        for (int x = Math.max(minFilterX, triangle.x - radius); x < Math.min(maxFilterX, triangle.x + radius); x++) {
            for (int y = Math.max(0, triangle.y - radius); y < Math.min(image.getHeight(), triangle.y + radius); y++) {
                long value = 0;
                for (Pair<Point, Double> element : denseFilter) {
                    if (x + element.getKey().x >= 0 && x + element.getKey().x < image.getWidth()
                            && y + element.getKey().y >= 0 && y + element.getKey().y < image.getHeight()) {
                        // Only the blue channel is read; for gray images it equals the gray level.
                        int colorValue = new Color(image.getRGB(x + element.getKey().x, y + element.getKey().y)).getBlue();
                        // The compound assignment casts back to long after each addition, so every
                        // term's fraction is dropped.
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
                            // The normalized color is replaced on the next lines; the debug grid
                            // shows red for responses above 3500 and blue otherwise, sampled every
                            // 3 pixels from the best point.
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
        // numSlices is width / stride: a 1280-wide image with stride 10 gives 128 slices of 20
        // columns, each overlapping its neighbour by 10, and the last one reaches past the right
        // edge.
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
        // Row counterpart: one slice starts every sliceStride rows, and each is sliceSize rows
        // tall and as wide as the image.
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
        // Pairs each peak with the next peak of opposite sign: [0, 5, 0, 0, -3, 0, 4] gives [1, 4,
        // 1] and [4, 6, -1]. A later peak of the same sign replaces the pending start, and index 0
        // is skipped.
        LinkedList<int[]> objects = new LinkedList<>();

        int prevPositive = -1;
        int prevNegative = -1;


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
        // Horizontal strips vote with weight 3 along columns and vertical strips with weight 1
        // along rows. A bright band (rise then fall, sign 1) subtracts and a dark band adds, and
        // strips overlap by 10 pixels, so most pixels receive votes from two strips in each
        // direction.
        int[][] votes = new int[image.getWidth()][image.getHeight()];

        int sliceSize = 20;
        int sliceStride = 10;

        BufferedImage[] slices = sliceImageHorizontal(image, sliceSize, sliceStride);
        BufferedImage[] slices2 = sliceImageVertical(image, sliceSize, sliceStride);


        for (int i = 0; i < slices.length; i++) {
            int[] sums = computeVerticalSums(slices[i]);
            // Column sums are smoothed over 29 columns, differenced over 13, reduced to local
            // extrema, and extrema below half the strongest are dropped, leaving only major edges.
            int[] smoothed = smoothBox(sums, 29);
            int[] deriv = deriv(smoothed, 13);
            int[] nonMax = suppressNonMaxMin(deriv);
            int[] zeroed = zeroBottomPercent(nonMax, 50);

            LinkedList<int[]> objects = findObjects(zeroed);
            for (int[] obj : objects) {
                int y = (i * sliceStride);
                for (int x = obj[0]; x < obj[1]; x++) {
                    // The yy bound against the column height stops votes from the last strips,
                    // which extend past the bottom of the image.
                    for (int yy = y; yy < y + sliceSize && yy < votes[x].length; yy++) {
                        votes[x][yy] += -3 * obj[2];
                    }
                }
            }

            if (debug != null) {
                //debug graphics
                int y = (i * sliceStride);
                Graphics g = debug.getGraphics();
                for (int[] obj : objects) {
                    // Narrower objects are drawn more opaque: a span of 55 pixels gives an alpha
                    // of 100, and spans of 255 or more become fully transparent.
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
     * Scales data into the box from minX..maxX by minY..maxY and draws a polyline; with vertical
     * set, the data axis runs horizontally instead. Flat data draws nothing, because the loop
     * needs a non-zero range.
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

	/**
	 * Same line-filter score as computeSharpnessTriangleSmall with longer lines, each with 40
	 * points stepping 6 rows, 1200 points in all, so the whole edge toward the triangle's far
	 * corner is measured.
	 */
	public float computeSharpnessTriangle(BufferedImage bi, Point triangle, BufferedImage debug) {
		bi = removeBrightSpots(bi);
		Graphics g = null;
		if (debug != null) {
			g = debug.getGraphics();
		}
		// Edge filter along the upper triangle edge: negative weights on one side,
		// positive weights on the other, both decaying with the distance to the edge.
		List<Pair<Point, Double>> denseFilter = new LinkedList<>();
		int minFilterX = 100;
		int maxFilterX = bi.getWidth() - 20;
		double ratio = 2.0;
		for (int i = 0; i < 15; i++) {
			double y = 0.0;
			for (double x = 5.0; x > -265.0 && y < 235.0; x -= 13.0 / ratio, y += 12.0 / ratio) {
				denseFilter.add(new Pair<>(new Point((int) (x + i), (int) -y), Double.valueOf(-5.0 / (i + 5))));
			}
			double y1 = 0.0;
			for (double x = 0.0; x > -265.0 && y1 < 235.0; x -= 13.0 / ratio, y1 += 12.0 / ratio) {
				denseFilter.add(new Pair<>(new Point((int) (x - i), (int) -y1), Double.valueOf(5.0 / (i + 5))));
			}
		}
		long maxValue = 0;
		long minValue = Long.MAX_VALUE;
		Point maxPoint = null;
		long[][] denseFilterOutput = new long[bi.getWidth()][bi.getHeight()];
		int radius = 32;
		for (int x = Math.max(minFilterX, triangle.x - radius); x < Math.min(maxFilterX, triangle.x + radius); x++) {
			for (int y = Math.max(0, triangle.y - radius); y < Math.min(bi.getHeight(), triangle.y + radius); y++) {
				long value = 0;
				for (Pair<Point, Double> element : denseFilter) {
					Point offset = element.getKey();
					if (x + offset.x >= 0 && x + offset.x < bi.getWidth() && y + offset.y >= 0
							&& y + offset.y < bi.getHeight()) {
						int colorValue = new Color(bi.getRGB(x + offset.x, y + offset.y)).getBlue();
						// The cast back to long after each step drops the fractional part of every
						// term.
						value = (long) (value + element.getValue() * colorValue);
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
		if (maxValue - minValue > 0 && maxPoint != null && debug != null) {
			g.setColor(Color.MAGENTA);
			g.drawImage(bi, triangle.x - radius, triangle.y - radius, triangle.x + radius, triangle.y + radius,
					triangle.x - radius, triangle.y - radius, triangle.x + radius, triangle.y + radius, null);
			g.setColor(Color.red);
			g.drawLine(triangle.x, triangle.y, triangle.x - 265, triangle.y - 235);
			g.drawLine(triangle.x, triangle.y, triangle.x - 265, triangle.y + 225);
			g.setColor(Color.WHITE);
			g.drawRect(triangle.x - radius, triangle.y - radius, 2 * radius, 2 * radius);
			for (int x = Math.max(0, triangle.x - radius); x < Math.min(bi.getWidth(), triangle.x + radius); x++) {
				for (int y = Math.max(0, triangle.y - radius); y < Math.min(bi.getHeight(), triangle.y + radius); y++) {
					int deltaX = Math.abs(maxPoint.x - x);
					int deltaY = Math.abs(maxPoint.y - y);
					if (deltaX % 3 == 0 && deltaY % 3 == 0) {
						long colorValue = Math.max(0L,
								255L * (denseFilterOutput[x][y] - minValue) / (maxValue - minValue));
						int width = 1;
						g.setColor(new Color((int) colorValue, 0, (int) (255L - colorValue)));
						if (denseFilterOutput[x][y] > 3500L) {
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
		if (debug != null) {
			g.dispose();
		}
		return maxValue;
	}

	/**
	 * Keeps entries not smaller than either neighbour; the first and last entries are always
	 * zeroed, and equal neighbours on a plateau are both kept.
	 */
	public float[] nonMaximaSuppression(float[] sums) {
		float[] derivValues = new float[sums.length];

		for (int i = 0; i < sums.length; i++) {
			derivValues[i] = sums[i];
			if (i > 0) {
				if (sums[i] < sums[i - 1]) {
					derivValues[i] = 0;
				}
			} else {
				derivValues[i] = 0;
			}
			if (i < sums.length - 1) {
				if (sums[i] < sums[i + 1]) {
					derivValues[i] = 0;
				}
			} else {
				derivValues[i] = 0;
			}
		}
		return derivValues;
	}

	public int[] computeHorizontalSums(BufferedImage bi) {
		return computeHorizontalSums(bi, 0, bi.getWidth());
	}

	/**
	 * Sums the blue byte of each row over columns left to right - 1; a negative left is raised to
	 * 0 and columns past the width are skipped.
	 */
	public int[] computeHorizontalSums(BufferedImage bi, int left, int right) {
		left = Math.max(left, 0);
		int[] sums = new int[bi.getHeight()];
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = left; x < bi.getWidth() && x < right; x++) {
				sums[y] += bi.getRGB(x, y) & 0xFF;
			}
		}
		return sums;
	}

	/**
	 * Rows within heightpadding of the top or bottom stay 0, and each row sum skips widthpadding
	 * columns on both sides.
	 */
	public static int[] computeHorizontalSumsPadded(BufferedImage bi, int widthpadding, int heightpadding) {
		int[] sums = new int[bi.getHeight()];
		for (int y = heightpadding; y < bi.getHeight() - heightpadding; y++) {
			for (int x = widthpadding; x < bi.getWidth() - widthpadding; x++) {
				sums[y] += bi.getRGB(x, y) & 0xFF;
			}
		}
		return sums;
	}

	public int[] computeVerticalSums(BufferedImage bi) {
		return computeVerticalSums(bi, 0, bi.getWidth());
	}

	/**
	 * The result has right - left entries, so sums[0] is column left; entries for columns past the
	 * image width stay 0, and right below left gives an empty array.
	 */
	public int[] computeVerticalSums(BufferedImage bi, int left, int right) {
		if (left < 0) {
			left = 0;
		}
		if (right < left) {
			right = left;
		}
		int sums[] = new int[right - left];

		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = left; x < bi.getWidth() && x < right; x++) {
				sums[x - left] += bi.getRGB(x, y) & 0xFF;
			}
		}
		return sums;
	}

	public float computeImageQuality(int[] brightness) {
		// Uses the computeBrightness order [black, middle, white]: mid-tone count divided by the
		// extremes. The float division gives Infinity when there are no black or white pixels.
		return 1f * brightness[1] / (brightness[0] + brightness[2]);
	}

	public float computeImageStandardDeviation(BufferedImage bi, BufferedImage debug) {
		int[] pixelValues = new int[bi.getWidth() * bi.getHeight()];
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				int val = bi.getRGB(x, y) & 0xFF;
				pixelValues[y * bi.getWidth() + x] = val;
			}
		}
		// Sample standard deviation of the blue byte over every pixel, returned as a float.
		double stddev = standardDeviation(pixelValues);

		return (float) stddev;
	}

	/**
	 * Counts pixels at 50 or below as black, 200 or above as white and the rest as middle; debug
	 * recolors the extremes. The last element is the standard deviation times 100, truncated:
	 * 12.345 becomes 1234.
	 */
	public int[] computeBrightness(BufferedImage bi, BufferedImage debug) {
		int nBlack = 0;
		int nWhite = 0;
		int nMiddle = 0;

		int brightnessThreshold = 200;
		int darknessThreshold = 50;
		Color pixelColorDark = new Color(0, 0, 50);
		Color pixelColorBright = new Color(255, 230, 230);
		int pixelColorDarkRGB = pixelColorDark.getRGB();
		int pixelColorBrightRGB = pixelColorBright.getRGB();

		int[] pixelValues = new int[bi.getWidth() * bi.getHeight()];
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				int val = bi.getRGB(x, y) & 0xFF;
				pixelValues[y * bi.getWidth() + x] = val;
				if (val <= darknessThreshold) {
					nBlack++;
				} else if (val >= brightnessThreshold) {
					nWhite++;
				} else {
					nMiddle++;
				}
				if (debug != null) {
					if (val <= darknessThreshold) {
						debug.setRGB(x, y, pixelColorDarkRGB);
					} else if (val >= brightnessThreshold) {
						debug.setRGB(x, y, pixelColorBrightRGB);
					}
				}
			}
		}
		double stddev = standardDeviation(pixelValues);
		if (debug != null) {
			Graphics g = debug.getGraphics();
			g.setColor(Color.CYAN);
			g.drawString("stddev=" + stddev, 40, 40);
		}
		return new int[] { nBlack, nMiddle, nWhite, (int) (stddev * 100) };
	}

	public int getChannelWallPositionHorizontal2(BufferedImage originalbi, BufferedImage debug) {
		BufferedImage bi = removeBrightSpots(originalbi);
		// findTriangleTipSmall returns a point in every case, (0, 0) when nothing matched; the
		// band then starts at negative columns, which the sum helpers clip to an empty range, and
		// row 0 is returned.
		Point loc = findTriangleTipSmall(bi, null);
		if (loc != null) {
			// A 100-column band centered 175 pixels left of the tip is searched for the wall's
			// left and right edges.
			final int X_OFFSET = loc.x - 175;
			final int WIDTH = 50;
			int sums[] = computeVerticalSums(bi, X_OFFSET - WIDTH, X_OFFSET + WIDTH);
			int[] sums2 = smoothBox(sums, 3);
			int[] columnSumDerivative = deriv(sums2, 5);
			int MAX_X = 0;
			int MIN_X = 0;
			for (int i = 0; i < columnSumDerivative.length; i++) {
				if (columnSumDerivative[i] < columnSumDerivative[MIN_X]) {
					MIN_X = i;
				}
				// MAX_X starts moving only once MIN_X has left index 0, so it follows the
				// strongest rise seen from the first new minimum onward.
				if (columnSumDerivative[i] > columnSumDerivative[MAX_X] && MIN_X != 0) {
					MAX_X = i;
				}
			}
			MIN_X = X_OFFSET - WIDTH + MIN_X;
			MAX_X = X_OFFSET - WIDTH + MAX_X;
			int[] rowSums;
			int[] rowSumDerivative;
			int risingEdgeRow;
			int fallingEdgeRow;
			// Rows are then summed only between the two edge columns, so the profile reflects the
			// wall and not its surroundings.
			rowSums = computeHorizontalSums(bi, MIN_X, MAX_X);
			rowSumDerivative = new int[rowSums.length];

			rowSumDerivative = deriv(rowSums, 13);
			fallingEdgeRow = 0;
			risingEdgeRow = 0;
			// fallingEdgeRow ends on the most negative entry and risingEdgeRow on the most
			// positive. The result is the row midway between them: 120 and 180 give 150.
			for (int i = 0; i < rowSums.length; i++) {
				if (rowSumDerivative[i] < rowSumDerivative[fallingEdgeRow]) {
					fallingEdgeRow = i;
				}
				if (rowSumDerivative[i] > rowSumDerivative[risingEdgeRow]) {
					risingEdgeRow = i;
				}
			}
			// The wall row is midway between the strongest fall and the strongest rise of the row
			// profile.
			int wallRow = (fallingEdgeRow + risingEdgeRow) / 2;
			if (debug != null) {
				int graphWidth = (int) (originalbi.getWidth() * 0.4f);
				Graphics g = debug.getGraphics();

				for (int i = 0; i < rowSums.length - 1; i++) {
					g.setColor(Color.CYAN);
					g.drawLine(rowSums[i] / 2 / 256 + originalbi.getWidth() / 2, i,
							rowSums[i + 1] / 2 / 256 + originalbi.getWidth() / 2, i + 1);
					g.setColor(Color.GREEN);
					if (rowSumDerivative[fallingEdgeRow] != 0) {
						g.drawLine(
								rowSumDerivative[i] * graphWidth / rowSumDerivative[fallingEdgeRow] + originalbi.getWidth() / 2, i,
								rowSumDerivative[i + 1] * graphWidth
										/ rowSumDerivative[fallingEdgeRow] + originalbi.getWidth() / 2,
								i + 1);
					}
				}
				int maxsumvalue = 0;
				for (int i = 0; i < sums.length; i++) {
					maxsumvalue = Math.max(sums[i], maxsumvalue);
				}
				for (int i = 0; i < sums.length - 1; i++) {
					g.setColor(Color.CYAN);
					g.drawLine(X_OFFSET - WIDTH + i, originalbi.getHeight() / 5 + (sums2[i] * originalbi.getHeight() * 3) / 5 / maxsumvalue,
							X_OFFSET - WIDTH + i + 1,
							originalbi.getHeight() / 5 + (sums2[i + 1] * originalbi.getHeight() * 3) / 5 / maxsumvalue);
					g.setColor(new Color(0, 200, 255));
					g.drawLine(X_OFFSET - WIDTH + i, originalbi.getHeight() / 2 + (columnSumDerivative[i] * originalbi.getHeight() * 2) / 5 / maxsumvalue,
							X_OFFSET - WIDTH + i + 1,
							originalbi.getHeight() / 2 + (columnSumDerivative[i + 1] * originalbi.getHeight() * 2) / 5 / maxsumvalue);
				}
				g.setColor(Color.blue);
				g.drawLine(MIN_X, fallingEdgeRow, MAX_X, fallingEdgeRow);
				g.drawLine(MIN_X, risingEdgeRow, MAX_X, risingEdgeRow);
				g.drawLine(MIN_X, wallRow, MAX_X, wallRow);
				g.drawRect(MIN_X, fallingEdgeRow, MAX_X - MIN_X, risingEdgeRow - fallingEdgeRow);
				g.drawString(fallingEdgeRow + "," + risingEdgeRow, 20, 20);

				g.setColor(Color.red);
				g.drawOval(loc.x - 5, loc.y - 5, 11, 11);
				g.drawOval(loc.x, loc.y, 1, 1);
				g.dispose();
			}
			return wallRow;
		}
		return -1;
	}

	public int getChannelWallPositionHorizontal(BufferedImage bi, BufferedImage debug) {
		int sums[] = computeHorizontalSums(bi);
		int[] noneMax2 = new int[sums.length];
		int dist = 13;
		int maxDerivValue = 0;
		for (int i = dist / 2; i < sums.length - dist / 2; i++) {
			// Difference over 13 rows centered on i; the row with the most negative value, where
			// rows below become darker, is returned, and index 0 serves as the starting reference.
			noneMax2[i] = sums[i + dist / 2] - sums[i - dist / 2];
			if (noneMax2[i] < noneMax2[maxDerivValue]) {
				maxDerivValue = i;
			}
		}

		if (debug != null) {
			int graphWidth = (int) (bi.getWidth() * 0.4f);
			Graphics g = debug.getGraphics();

			for (int i = 0; i < sums.length - 1; i++) {
				g.setColor(Color.CYAN);
				g.drawLine(sums[i] / 2 / 256 + bi.getWidth() / 2, i,
						sums[i + 1] / 2 / 256 + bi.getWidth() / 2, i + 1);
				g.setColor(Color.GREEN);
				if (noneMax2[maxDerivValue] != 0) {
					g.drawLine(
							noneMax2[i] * graphWidth / noneMax2[maxDerivValue] + bi.getWidth() / 2, i,
							noneMax2[i + 1] * graphWidth / noneMax2[maxDerivValue] + bi.getWidth() / 2,
							i + 1);
				}
			}
			g.setColor(Color.blue);
			g.drawLine(0, maxDerivValue, bi.getWidth(), maxDerivValue);
			

			g.drawString(maxDerivValue + "", 20, 20);
			g.dispose();
		}
		return maxDerivValue;
	}

	public int getChannelWallPositionPrecise(BufferedImage originalBi, BufferedImage debug, boolean leftorright) {
		BufferedImage bi = removeBrightSpots(originalBi);
		int sums[] = computeVerticalSums(bi);
		// deriv over 13 columns: a negative value means the columns to the right are darker.
		int noneMax2[] = deriv(sums, 13);
		int noneMax[] = suppressNonMaxMin(sums);
		int maxDerivValue = 0;
		for (int i = 0; i < sums.length; i++) {
			if (noneMax[i] < noneMax[maxDerivValue]) {
				maxDerivValue = i;
			}
		}
		noneMax[maxDerivValue] = 0;
		int maxDerivValue2 = 0;
		for (int i = 0; i < sums.length; i++) {
			if (noneMax[i] < noneMax[maxDerivValue2]) {
				maxDerivValue2 = i;
			}
		}
		if (noneMax2[maxDerivValue2] > 0.8 * noneMax2[maxDerivValue]) {
			if (leftorright) {
				maxDerivValue = Math.min(maxDerivValue, maxDerivValue2);
			} else {
				maxDerivValue = Math.max(maxDerivValue, maxDerivValue2);
			}
		}
		// Whatever index the steps above leave, this scan ends on an index holding the smallest
		// value of the 13-column derivative, the column where brightness falls most steeply going
		// right.
		for (int i = 0; i < sums.length; i++) {
			if (noneMax2[i] < noneMax2[maxDerivValue]) {
				maxDerivValue = i;
			}
		}
		if (debug != null) {
			int graphHeight = (int) (originalBi.getHeight() * 0.4);
			Graphics g = debug.getGraphics();
			if (noneMax[maxDerivValue] == 0) {
				noneMax[maxDerivValue] = 10;
			} else {
				noneMax[maxDerivValue] = Math.abs(noneMax[maxDerivValue]);
			}
			for (int i = 0; i < sums.length - 1; i++) {
				g.setColor(Color.CYAN);

				g.drawLine(i, sums[i] / 2 / 256 + originalBi.getHeight() / 2, i + 1, sums[i + 1] / 2 / 256 + originalBi.getHeight() / 2);
				g.setColor(Color.GREEN);

				if (noneMax2[maxDerivValue] != 0) {
					g.drawLine(i, noneMax2[i] * graphHeight / noneMax2[maxDerivValue] + originalBi.getHeight() / 2,
							i + 1, noneMax2[i + 1] * graphHeight / noneMax2[maxDerivValue] + originalBi.getHeight() / 2);
				}

			}
			g.setColor(Color.blue);
			g.drawLine(maxDerivValue, 0, maxDerivValue, originalBi.getHeight());
			g.drawString(maxDerivValue + "", 20, 20);
			g.dispose();
		}
		return maxDerivValue;
	}

	public void removeShadow(BufferedImage bi, BufferedImage debug) {
		// Only reads bi: column sums and the per-column counts of pixels below 50 and above 205
		// are plotted onto debug, which must be non-null.
		Graphics g = debug.getGraphics();
		int sums[] = new int[bi.getWidth()];
		int num[] = new int[sums.length];
		int vertData[][] = new int[bi.getWidth()][2];
		int theshold = 50;
		int whitethreshold = 205;
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				int val = bi.getRGB(x, y) & 0xFF;
				sums[x] += val;
				if (val > theshold) {
					num[x]++;
				}
			}
		}
		int maxsum = sums[0];
		for (int i = 1; i < sums.length; i++) {
			maxsum = Math.max(maxsum, sums[i]);
		}

		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				int val = bi.getRGB(x, y) & 0xFF;
				if (val < theshold) {
					vertData[x][0]++;
				} else if (val > whitethreshold) {
					vertData[x][1]++;
				}
			}
		}
		int sums2[] = computeVerticalSums(debug);
		int maxsum2 = sums2[0];
		for (int i = 1; i < sums2.length; i++) {
			maxsum2 = Math.max(maxsum2, sums2[i]);
		}

		g.setColor(Color.cyan);
		for (int x = 1; x < sums.length; x++) {
			g.drawLine(x - 1, bi.getHeight() * 4 / 5 - (sums[x - 1] * bi.getHeight() *3 / 5) / maxsum,
					x, bi.getHeight()*4/5 - (sums[x] * bi.getHeight() *3/5) / maxsum);
		}
		for (int x = 1; x < sums2.length; x++) {
			g.setColor(Color.RED);
			g.drawLine(x - 1, vertData[x - 1][0], x, vertData[x][0]);
			g.setColor(Color.MAGENTA);
			g.drawLine(x - 1, bi.getHeight() - vertData[x - 1][1], x, bi.getHeight() - vertData[x][1]);
		}
		g.dispose();
	}

	public Point findTriangleTipSmall(BufferedImage real, BufferedImage debug) {
		int[] histogram = computeHistogram(real);
		int max = 0;
		long[] histSums = new long[histogram.length];
		int sumWidth = 30;
		// histSums[k] totals the histogram bins k - 29 through k, a sliding 30-bin window that
		// ends at k.
		for (int i = 0; i < histogram.length; i++) {
			max = Math.max(max, histogram[i]);
			for (int j = 0; j < sumWidth && (i + j < histSums.length); j++) {
				histSums[i + j] += histogram[i];
			}
		}
		long maxSum = 0;
		long[] histSumPeaks = new long[histSums.length];
		for (int i = 0; i < histSums.length; i++) {
			maxSum = Math.max(maxSum, histSums[i]);
			long prev = 0;
			if (i - 1 > 0)
				prev = histSums[i - 1];
			long post = 0;
			if (i + 1 < histSums.length)
				post = histSums[i + 1];
			histSumPeaks[i] = histSums[i];
			// A window sum survives only as a local maximum, strictly above its right neighbour
			// and above its left one; with the i - 1 > 0 guard, index 1 is compared with 0.
			if (prev >= histSums[i] || post > histSums[i]) {
				histSumPeaks[i] = 0;
			}
		}
		
		int peak1 = 0;
		for (int i = 0; i < histogram.length; i++) {
			if (histogram[i] > 0) {
				// peak1 is the end of the 30-bin window that starts at the darkest populated
				// level.
				peak1 = i + sumWidth;
				break;
			}
		}
		// peak2 is the strongest window peak found from peak1 + 2 onward, normally the bright
		// background.
		int peak2 = peak1 + 1;
		for (int i = peak2 + 1; i < histSumPeaks.length; i++) {
			if (histSumPeaks[i] > histSumPeaks[peak2]) {
				peak2 = i;
			}
		}
		
		boolean[][] binaryImage = new boolean[real.getHeight()][real.getWidth()];
		
		// middle lies two thirds of the way from peak1 to the start of peak2's window, capped at
		// peak1 + 50: with peak1 50 and peak2 200 it is (50 + 340) / 3 = 130, capped to 100.
		int middle = (peak1 + (peak2 - sumWidth) * 2) / 3;
		if (middle > peak1 + 50) {
			middle = peak1 + 50;
		}
		
		for (int y = 0; y < real.getHeight(); y++) {
			for (int x = 0; x < real.getWidth(); x++) {
				int rgb = real.getRGB(x, y) & 0xFF;
				if (rgb > middle) {
					if (debug != null) {
						debug.setRGB(x, y, new Color(rgb, rgb, 0xFF).getRGB());
					}
					binaryImage[y][x] = false;
				} else {
					binaryImage[y][x] = true;
				}
			}
		}
		
		int maxWrong = 2;
		Point rightMost = new Point(0, 0);
		boolean finished = false;
		int rightMax = 0;
		int rightMin = Integer.MAX_VALUE;
		boolean fast = true;
		boolean tipRequired = true;
		// Sample geometry relative to a candidate tip: the lower edge runs to (-140, +120), the
		// upper edge to (-140, -120), and two vertical lines at x - 155 and x - 180 span from y -
		// 125 over 250 rows.
		int[][] targets = new int[][] {
			{-140, 120}, {-140, -120}, {-180, -155, -125, 250}
		};
		// Columns are searched from right to left, and with fast set the search stops after the
		// first column holding a match, so the rightmost tip wins.
		for (int x = binaryImage[0].length - 1; x >= 0 && (!fast || !finished); x--) {
			for (int y = 0; y < binaryImage.length; y++) {
				int lowerEdgeMisses = 0;
				int upperEdgeMisses = 0;
				int start = 1;
				if (tipRequired) {
					start = 0;
				}
				// Six evenly spaced points along each edge must be dark; off-image points count as
				// misses, and more than 2 misses on an edge rejects the candidate.
				for (int i = start; i <= 5 && lowerEdgeMisses <= maxWrong; i++) {
					int dx = x + targets[0][0]*i/5;
					int dy = y + targets[0][1]*i/5;
					if (dx < 0 || dy >= real.getHeight()) {
						lowerEdgeMisses++;
					} else if (!binaryImage[dy][dx]) lowerEdgeMisses++;
				}
				for (int i = start; i <= 5 && lowerEdgeMisses <= maxWrong && upperEdgeMisses <= maxWrong; i++) {
					int dx = x + targets[1][0]*i/5;
					int dy = y + targets[1][1]*i/5;
					if (dx < 0 || dy < 0) {
						upperEdgeMisses++;
					} else if (!binaryImage[dy][dx]) upperEdgeMisses++;
				}
				boolean g1 = true;
				boolean g2 = true;
				for (int i = 0; i <= 5 && lowerEdgeMisses <= maxWrong && upperEdgeMisses <= maxWrong && g1 && g2; i++) {
					// Any miss on a vertical line adds one miss to both edges, so a broken base
					// also rejects the candidate.
					int dx1 = x + targets[2][1], dx2 = x + targets[2][0];
					int dy = y + targets[2][2] + targets[2][3]*i/5;
					if (dx1 < 0 || dy < 0 || dy >= real.getHeight()) {
						g1 = false; break;
					}
					if (!binaryImage[dy][dx1]) { g1 = false; break; }
					if (dx2 < 0 || dy < 0 || dy >= real.getHeight()) {
						g2 = false; break;
					}
					if (!binaryImage[dy][dx2]) { g2 = false; break; }
				}
				if (!g1) {
					lowerEdgeMisses++; upperEdgeMisses++;
				}
				if (!g2) {
					lowerEdgeMisses++; upperEdgeMisses++;
				}
				// With tipRequired, the candidate pixel itself must also be dark.
				if (lowerEdgeMisses <= maxWrong && upperEdgeMisses <= maxWrong && (!tipRequired || binaryImage[y][x])) {
					boolean drawDebug = debug != null;
					for (int i = 0; i <= 5 && drawDebug; i++) {
						int dx = x + targets[0][0]*i/5;
						int dy = y + targets[0][1]*i/5;
						int dx2 = x + targets[1][0]*i/5;
						int dy2 = y + targets[1][1]*i/5;
						int dx3 = x + targets[2][1];
						int dx4 = x + targets[2][0];
						int dy3 = y + targets[2][2] + targets[2][3]*i/5;
						// Debug colors grow redder and bluer with the total miss count: 0 misses
						// give (150, 0, 55), 4 give (175, 0, 255).
						int c = 150 + (lowerEdgeMisses + upperEdgeMisses)*25/4;
						int c2 = 0x37 + (lowerEdgeMisses + upperEdgeMisses)*200/4;
						Color color = new Color(c, 0, c2);
						if (dx >= 0 && dy >= 0 && dy < real.getHeight() && dx < real.getWidth()) {
							debug.setRGB(dx, dy, color.getRGB());
						}
						if (dx2 >= 0 && dy2 >= 0 && dy2 < real.getHeight() && dx2 < real.getWidth()) {
							debug.setRGB(dx2, dy2, color.getRGB());
						}
						if (dx3 >= 0 && dy3 >= 0 && dy3 < real.getHeight()) {
							debug.setRGB(dx3, dy3, color.getRGB());
						}
						if (dx4 >= 0 && dy3 >= 0 && dy3 < real.getHeight()) {
							debug.setRGB(dx4, dy3, color.getRGB());
						}
					}
					// A new rightmost column resets the row range; further matches in the same
					// column widen it, and the reported row is its midpoint, so matches at rows
					// 400 to 420 give 410.
					if (x > rightMost.x) {
						rightMin = y;
						rightMax = y;
						rightMost = new Point(x, y);
					} else if (x == rightMost.x) {
						rightMin = Math.min(rightMin, y);
						rightMax = Math.max(rightMax, y);
						rightMost = new Point(x, (rightMin + rightMax)/2);
					}
					finished = true;
				}
			}
		}

		if (debug != null) {
			Graphics g = debug.getGraphics();
			for (int i = 1; i < histogram.length; i++) {
				g.setColor(Color.green);
				g.drawLine((i - 1)*2, real.getHeight() * 4 / 5 - histogram[i - 1] * real.getHeight() * 3 / 5 / max, (i) * 2, real.getHeight() * 4 / 5 - histogram[i] * real.getHeight() * 3 / 5 / max);
				
				g.setColor(Color.cyan);
				g.drawLine((i - 1)*2, (int) (real.getHeight() * 4 / 5 - histSums[i - 1] * real.getHeight() * 3 / 5 / maxSum), (i) * 2, (int) (real.getHeight() * 4 / 5 - histSums[i] * real.getHeight() * 3 / 5 / maxSum));
			}
			g.setColor(Color.red);
			g.drawRect(peak1*2 - sumWidth*2, real.getHeight() * 1 / 5, sumWidth * 2, real.getHeight() * 3 / 5);
			g.drawRect(peak2*2 - sumWidth*2, real.getHeight() * 1 / 5, sumWidth * 2, real.getHeight() * 3 / 5);
			g.drawLine(middle*2, real.getHeight() * 1 / 5, middle*2, real.getHeight() * 4 / 5);
			g.setColor(Color.white);
			g.drawLine(rightMost.x, rightMost.y, rightMost.x - 10, rightMost.y);
			
			g.dispose();
		}
		
		// Returns (0, 0) when no candidate matched, never null.
		return rightMost;
	}
	
	/**
	 * Returns the right-most tip of the dark triangle, or the point inside the tip when inside is set.
	 * Returns null when no triangle is found.
	 */
	public Point findTriangleTip(BufferedImage real, BufferedImage debug, boolean tipRequired, boolean fast, boolean inside) {
		// whiten columns whose average brightness is low
		int[] verticalSums = computeVerticalSums(real);
		for (int i = 0; i < verticalSums.length; i++) {
			verticalSums[i] /= real.getHeight();
		}
		for (int i = 0; i < verticalSums.length; i++) {
			// Columns averaging below 60, or below 100 beyond column 900, are painted white in the
			// caller's image so dark borders cannot form a triangle.
			if (verticalSums[i] < 60 || (i > 900 && verticalSums[i] < 100)) {
				for (int j = 0; j < real.getHeight(); j++) {
					real.setRGB(i, j, Color.WHITE.getRGB());
				}
			}
		}
		
		int[] histogram = computeHistogram(real);
		long[] histSums = new long[histogram.length];
		int sumWidth = 30; // number of histogram bins summed together
		for (int i = 0; i < histogram.length; i++) {
			for (int j = 0; j < sumWidth && (i + j < histSums.length); j++) {
				histSums[i + j] += histogram[i];
			}
		}
		long[] histSumPeaks = new long[histSums.length];
		for (int i = 0; i < histSums.length; i++) {
			long prev = 0;
			if (i - 1 > 0)
				prev = histSums[i - 1];
			long post = 0;
			if (i + 1 < histSums.length)
				post = histSums[i + 1];
			histSumPeaks[i] = histSums[i];
			if (prev >= histSums[i] || post > histSums[i]) {
				histSumPeaks[i] = 0;
			}
		}
		
		// peak1 is fixed at 30, so middle becomes half of peak2, capped at 80: peak2 140 gives 70.
		int peak1 = sumWidth;
		int peak2 = peak1 + 1;
		for (int i = peak2 + 1; i < histSumPeaks.length; i++) {
			if (histSumPeaks[i] > histSumPeaks[peak2]) {
				peak2 = i;
			}
		}
		
		boolean[][] binaryImage = new boolean[real.getHeight()][real.getWidth()];
		
		int middle = (peak1 + (peak2 - sumWidth)) / 2;
		if (middle > peak1 + 50) {
			middle = peak1 + 50;
		}
		
		for (int y = 0; y < real.getHeight(); y++) {
			for (int x = 0; x < real.getWidth(); x++) {
				int rgb = real.getRGB(x, y) & 0xFF;
				binaryImage[y][x] = rgb <= middle;
			}
		}
		
		int maxWrong = 2; // allowed number of missed samples per edge
		Point rightMost = new Point(0, 0);
		boolean finished = false;
		int rightMax = 0;
		int rightMin = Integer.MAX_VALUE;
		for (int x = binaryImage[0].length - 1; x >= 0 && (!fast || !finished); x--) {
			for (int y = 0; y < binaryImage.length; y++) {
				int lowerEdgeMisses = 0;
				int upperEdgeMisses = 0;
				int start = 1;
				if (tipRequired) {
					start = 0;
				}
				for (int i = start; i <= 5 && lowerEdgeMisses <= maxWrong; i++) {
					// Same edge test as findTriangleTipSmall with a larger triangle: edges to
					// (-280, ±240) and base lines at x - 310 and x - 350 spanning 500 rows from y
					// - 250.
					int dx = x - 280*i/5;
					int dy = y + 240*i/5;
					if (dx < 0 || dy >= real.getHeight()) {
						lowerEdgeMisses++;
					} else if (!binaryImage[dy][dx]) lowerEdgeMisses++;
				}
				for (int i = start; i <= 5 && lowerEdgeMisses <= maxWrong && upperEdgeMisses <= maxWrong; i++) {
					int dx = x - 280*i/5;
					int dy = y - 240*i/5;
					if (dx < 0 || dy < 0) {
						upperEdgeMisses++;
					} else if (!binaryImage[dy][dx]) upperEdgeMisses++;
				}
				boolean g1 = true;
				boolean g2 = true;
				for (int i = 0; i <= 5 && lowerEdgeMisses <= maxWrong && upperEdgeMisses <= maxWrong && g1 && g2; i++) {
					int dx1 = x - 310, dx2 = x - 350;
					int dy = y - 250 + 500*i/5;
					if (dx1 < 0 || dy < 0 || dy >= real.getHeight()) {
						g1 = false; break;
					}
					if (!binaryImage[dy][dx1]) { g1 = false; break; }
					if (dx2 < 0 || dy < 0 || dy >= real.getHeight()) {
						g2 = false; break;
					}
					if (!binaryImage[dy][dx2]) { g2 = false; break; }
				}
				if (!g1) {
					lowerEdgeMisses++; upperEdgeMisses++;
				}
				if (!g2) {
					lowerEdgeMisses++; upperEdgeMisses++;
				}
				if (lowerEdgeMisses <= maxWrong && upperEdgeMisses <= maxWrong && (!tipRequired || binaryImage[y][x])) {
					// got a likely triangle position!
					if (x > rightMost.x) {
						rightMin = y;
						rightMax = y;
						rightMost = new Point(x, y);
					} else if (x == rightMost.x) {
						rightMin = Math.min(rightMin, y);
						rightMax = Math.max(rightMax, y);
						rightMost = new Point(x, (rightMin + rightMax)/2);
					}
					finished = true;
				}
			}
		}
		// start at rightmost, try to stop at left edge of each column, move up and down from the row
		int topEnd = -1;
		int botEnd = -1;
		int topStart = -1;
		int botStart = -1;
		int tipX = 0;
		// Starting 30 columns left of the tip, each column's span y ± 240·x/280 is examined: the
		// first dark row from above and from below bound it, then the first light row after the
		// top and the next dark row after a light row mark a light interior gap. The loop stops at
		// the first column where such a gap closes.
		for (int x = 30; x <= 280 && (botEnd == -1); x++) {
			topEnd = -1; // reset
			botEnd = -1;
			topStart = -1;
			botStart = -1;
			int dx = rightMost.x - 280*x/280;
			tipX = dx;
			int dy1 = rightMost.y - 240*x/280;
			int dy2 = rightMost.y + 240*x/280;
			
			for (int j = dy1; j <= dy2 && (topStart == -1); j++) {
				if (dx >= 0 && j >= 0 && j < real.getHeight()) {
					if (binaryImage[j][dx]) {
						topStart = j;
					}
				}
			}
			for (int j = dy2; j >= dy1 && (botStart == -1); j--) {
				if (dx >= 0 && j >= 0 && j < real.getHeight()) {
					if (binaryImage[j][dx]) {
						botStart = j;
					}
				}
			}
			for (int j = topStart; j <= botStart; j++) {
				if (dx >= 0 && j >= 0 && j < real.getHeight()) {
					if (binaryImage[j][dx]) {
						if (topEnd != -1 && j > 0 && !binaryImage[j - 1][dx]) {
							botEnd = j;
							break;
						}
					} else {
						if (topEnd == -1) {
							topEnd = j;
						}
					}
				}
			}
			
		}
		// The inside point is the middle of that gap: topEnd 410 and botEnd 470 give row 440.
		Point insideTip = new Point(tipX, (topEnd + botEnd)/2);

		// finished alone decides between a point and null; when it is set, inside selects the gap
		// point over the rightmost tip.
		if (finished) {
			if (inside) {
				return insideTip;
			}
			return rightMost;
		}
		return null;
	}
	
	public Point detectDiagonal2(BufferedImage image, int[] broken, int[] intact) {
		// Scores grid points every 5 pixels by counting pure-white pixels along a line running up
		// and to the left, skipping columns near walls, and returns the best point if more than 30
		// samples were white.
		int[][] values = new int[image.getWidth()][image.getHeight()];
		int maxValue = 0;
		int maxX = 0;
		int maxY = 0;
		for (int x = 0; x < image.getWidth(); x+= 5) {
			for (int y = 0; y < image.getHeight(); y+= 5) {
				int value = 0;
				boolean good = true;
				for (int w= 0; w < broken.length; w++) {
					// Columns left of any broken wall plus 50 are excluded, as are columns from 50
					// left to 400 right of any intact wall.
					if (x < broken[w] + 50) {
						good = false;
						break;
					}
				}
				for (int w= 0; w < intact.length; w++) {
					if (x > intact[w] - 50 && x < intact[w] + 400) {
						good = false;
						break;
					}
				}
				if (good) {
					// Up to 46 samples are taken, one every 5 rows, with a horizontal step of
					// 255/230 per row; integer division by 255 counts only pixels of exactly 255.
					for (int i = 0; i < 230 && y - i > 0 && x - i - 30 > 0; i+=5) {
						int j = 255 * i / 230;
						int pixel =  (image.getRGB(x - j, y - i) & 0xFF) / 255;
						value += pixel;
					}
					values[x][y] = value;
					if (value > maxValue) {
						maxX = x;
						maxY = y;
						maxValue = value;
					}
				}
			}
		}
		if (maxValue > 30) return new Point(maxX, maxY);
		return null;
	}
	
	/**
	 * Scores every fifth pixel like detectDiagonal2, without wall exclusions, and returns a BGR
	 * copy of the image with all top-scoring points circled in red and the best score printed
	 * once.
	 */
	public BufferedImage detectDiagonal(BufferedImage image) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		int[][] values = new int[image.getWidth()][image.getHeight()];
		int maxValue = 0;
		for (int x = 0; x < image.getWidth(); x+= 5) {
			for (int y = 0; y < image.getHeight(); y+= 5) {
				int value = 0;
				for (int i = 0; i < 230 && y - i > 0 && x - i - 30 > 0; i+=5) {
					int j = 255 * i / 230;
					int pixel =  (image.getRGB(x - j, y - i) & 0xFF) / 255;
					value += pixel;
				}
				values[x][y] = value;
				maxValue = Math.max(value, maxValue);
			}
		}
		
		Graphics g = result.getGraphics();
		g.drawImage(image, 0, 0, null);
		boolean once = false;
		for (int x = 0; x < image.getWidth() && maxValue > 0; x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (values[x][y] == maxValue) {
					g.setColor(Color.red);
					if (!once) {
						g.drawString(maxValue + "", x - 50, y - 10);
						once = true;
					}
					g.drawOval(x - 5, y - 5, 10, 10);
					g.drawOval(x - 6, y - 6, 12, 12);
					result.setRGB(x, y, Color.red.getRGB());
				}
			}
		}
		return result;
	}
	
	public Point detectTriangle(BufferedImage image, BufferedImage debug, int[] retVal) {
		// debug must be non-null. Returns the grid point with the strongest positive response of a
		// sparse edge filter on the median-smoothed image, searching only 220 to 470 columns right
		// of a broken wall, and writes the score to retVal[0] when retVal is given.
		Graphics g = debug.getGraphics();

		IplImage grayScale = getGrayScaleImage(image);
		IplImage smooth = getGrayScaleImage(image);
		
		int[] walls = detectChannelWall(image, true);
		List<Integer> brokenWalls = new LinkedList<Integer>();
		for (int i = 0; walls != null && i < walls.length; i++) {
			if (isChannelWallBroken(image, walls[i])) {
				brokenWalls.add(walls[i]);
			}
		}
		int[] broken = new int[brokenWalls.size()];
		for (int i = 0; i < brokenWalls.size(); i++) {
			broken[i] = brokenWalls.get(i);
		}
		// Without a broken wall there is no search band, so the method returns null with a score
		// of 0.
		if (broken.length == 0) {
			g.dispose();
			opencv_core.cvReleaseImage(grayScale);
			opencv_core.cvReleaseImage(smooth);
			if (retVal != null) retVal[0] = 0;
			return null;
		}
		opencv_imgproc.cvSmooth(grayScale, smooth, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);
		
		// sparse filter: weighted sample offsets along the diagonal and vertical edges of the triangle
		List<Pair<Point, Integer>> sparseFilter = new LinkedList<Pair<Point, Integer>>();
		int minFilterX = 100, maxFilterX = image.getWidth() - 20; // only a horizontal subsection is searched
		// Two parallel lines of 20 points, 15 columns apart, rise up and to the left with weights
		// -4 and +4, and two short lines of 3 points step down the left side with weights +1 and
		// -1; 46 weighted samples in all.
		for (int x = 15, y = 0; x > -265 && y < 235; x-=13, y += 12) {
			sparseFilter.add(new Pair<Point, Integer>(new Point(x, -y), -4));
		}
		for (int x = 0, y = 0; x > -265 && y < 235; x-=13, y += 12) {
			sparseFilter.add(new Pair<Point, Integer>(new Point(x, -y), 4));
		}
		for (int x = 0, y = 0; x > -265 && y < 235; x-=13, y += 88) {
			sparseFilter.add(new Pair<Point, Integer>(new Point(x, y), 1));
		}
		for (int x = 15, y = 0; x > -265 && y < 224; x-=13, y += 88) {
			sparseFilter.add(new Pair<Point, Integer>(new Point(x, y), -1));
		}
		Mat mat = new Mat(smooth);
		UByteRawIndexer sI = (UByteRawIndexer) mat.createIndexer();
		
		int COL = 16, ROW = 16;
		
		long[][] sparseFilterOutput = new long[(int)(sI.cols()/COL)+1][(int)(sI.rows()/ROW)+1];
		
		g.setColor(Color.magenta);
		long maxValue = 0;
		Point maxPoint = null;
		// The filter runs on a 16-pixel grid; the output array has one cell per grid point plus a
		// spare row and column.
		for (int x = minFilterX; x < maxFilterX; x+= COL) {
			for (int y = 0; y < sI.rows(); y+= ROW) {
				boolean good = false;
				for (int i = 0; i < broken.length; i++) {
					if (x > broken[i] + 220 && x < broken[i] + 470) {
						good = true;
						break;
					}
				}
				if (good) {
					long value = 0;
					for (Pair<Point, Integer> element : sparseFilter) {
						if (x + element.getKey().x < 0 || x + element.getKey().x >= sI.cols() || y + element.getKey().y < 0 || y + element.getKey().y >= sI.rows()) {
							continue;
						}
						// Samples that fall outside the image are skipped, so responses near the
						// borders use fewer points.
						value += element.getValue() * sI.get(y + element.getKey().y, x + element.getKey().x);
					}
					sparseFilterOutput[x / COL][y / ROW] = value;
					if (value > maxValue) {
						maxValue = value;
						maxPoint = new Point(x, y);
					}
				}
			}
		}
		if (maxValue > 0) {
			for (int x = 0; x < sI.cols(); x+= COL) {
				for (int y = 0; y < sI.rows(); y+= ROW) {
					if (sparseFilterOutput[x / COL][y / ROW] == 0) continue;
					// Debug squares grow with the response relative to the best one, and the best
					// point is drawn in magenta.
					long colorValue = Math.max(0, 255 * sparseFilterOutput[x / COL][y / ROW] / maxValue);
					int width = (int) Math.max(1, COL/2 * sparseFilterOutput[x / COL][y / ROW] / maxValue);
					if (COL == 1) width = 1;
					g.setColor(new Color((int)colorValue, 0, (int)(255  - colorValue)));
					if (sparseFilterOutput[x / COL][y / ROW] == maxValue) {
						g.setColor(Color.magenta);
					}
					g.fillRect(x, y, width, width);
				}
			}
		}
		g.dispose();
		mat.close();
		opencv_core.cvReleaseImage(grayScale);
		opencv_core.cvReleaseImage(smooth);
		
		// maxPoint stays null when no response was positive, and the score is then 0.
		if (retVal != null) retVal[0] = (int) maxValue;
		return maxPoint;
	}


	/**
	 * Debugging tool, detects how focused an image is.
	 * @param image
	 * @param debug
	 * @return detection score, higher is better.
	 */
	public float computeSharpnessChamberWall(BufferedImage image, BufferedImage debug) {
		// debug must be non-null. For 31 line slopes from 0.95 to 1.25, the mean brightness along
		// parallel lines is computed, and the largest brightness drop across 25 neighbouring lines
		// is kept; the best drop over all slopes is returned.
		Graphics g = debug.getGraphics();	
		
		IplImage grayScale = getGrayScaleImage(image);

		opencv_imgproc.cvSmooth(grayScale, grayScale, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);

		Mat mat = new Mat(grayScale);
		UByteRawIndexer sI = mat.createIndexer();

		double angle = .95;
		float[] maxConvs = new float[31];
		for(int a = 0; a < maxConvs.length; a++) { 
			// One average per start point: rows - 100 starts on the left edge, from bottom to top,
			// then cols - 99 starts along the top edge, from left to right.
			float[] diagonalAverages = new float[(int) (sI.rows() - 100 + (sI.cols() - 100 + 1))];
			int count = 0;
			for(int y = (int) (sI.rows() - 100); y >= 1; y--) {
				int num = 0;
				for(int i = 0; i < sI.cols(); i++) {
					int j = (int) (y + angle*i);
					if(j < sI.rows()) {
						diagonalAverages[count] += sI.get(j, i);
						num++;
					}
				}
				diagonalAverages[count] /= num;
				g.setColor(new Color((int) diagonalAverages[count], (int) diagonalAverages[count], (int) diagonalAverages[count]));
				int num2 = 5;
				g.drawLine(a*num2 + 0, a*num2+y, a*num2+num2, a*num2+(int) (y+num2*angle));
				count++;
			}
			for(int x = 0; x <= sI.cols() - 100; x++) {
				int num = 0;
				for(int i = 0; x + i < sI.cols(); i++) {
					int j = (int) (i*angle);
					if(j < sI.rows()) {
						diagonalAverages[count] += sI.get(j, x + i);
						num++;
					}
				}
				diagonalAverages[count] /= 1f*(num);
				g.setColor(new Color((int) diagonalAverages[count], (int) diagonalAverages[count], (int) diagonalAverages[count]));
				int num2 = 5;
				g.drawLine(a*num2 + x, a*num2+0, a*num2+x+num2, a*num2+(int) (num2*angle));
				count++;
			}
			

			BufferedImage graph = new BufferedImage(diagonalAverages.length + 100, 512, BufferedImage.TYPE_3BYTE_BGR);
			Graphics gg = graph.getGraphics();
			gg.setColor(Color.white);
			float[] deriv = new float[diagonalAverages.length-1];
			float maxDeriv = 0;
			for(int i = 1; i < diagonalAverages.length; i++) {
				gg.drawLine(i-1, (int) diagonalAverages[i-1], i, (int) diagonalAverages[i]);
				deriv[i-1] = diagonalAverages[i] - diagonalAverages[i-1];
				maxDeriv = Math.max(maxDeriv, Math.abs(deriv[i-1]));
			}
			float[] conv = new float[deriv.length-49];
			float maxConv = 0;
			int maxConvIndex = -1;

			for(int i = 0; i < conv.length; i++) {



				// The sum of 25 consecutive differences telescopes, so conv[i] equals avg[i] minus
				// avg[i + 25]: lines going from 180 down to 100 give 80.
				for(int j = i; j < i + 25; j++) {
					conv[i] -= deriv[j];
				}

				if(conv[i] > maxConv || maxConvIndex == -1) { 
					maxConv = conv[i];
					maxConvIndex = i;
				}
			}
			maxConvIndex += 25;

			

			int yIntercept = 0;
			// Used only for the red debug line: it converts the profile index back into where that
			// line crosses the left edge or the top edge.
			if(maxConvIndex + 25 > sI.rows() - 100) { // max is on x axis
				int x = (int) (maxConvIndex - (sI.rows() - 100));
				yIntercept = (int) (-x*angle);
			}
			else { // max is on y axis
				int y = (int) (sI.rows() - 100 - maxConvIndex);
				yIntercept = y;
			}
			g.setColor(Color.red);

			g.drawLine(0, yIntercept, (int) sI.cols(), (int) (yIntercept + sI.cols()*angle));
			gg.setColor(Color.orange);
			for(int i = 1; i < deriv.length; i++) {
				gg.drawLine(i-1, (int) (graph.getHeight()/2 + deriv[i-1]*200/maxDeriv), i, (int) (graph.getHeight()/2 + deriv[i]*200/maxDeriv));
			}
			gg.setColor(Color.red);
			for(int i = 1; i < conv.length; i++) {
				gg.drawLine((i - 1) + 25, (int) (200 + conv[i-1]*300/maxConv), i + 25, (int) (200 + conv[i]*300/maxConv));
			}

			gg.setColor(Color.blue);
			gg.drawLine(maxConvIndex, 0, maxConvIndex, graph.getHeight());
			gg.dispose();
			
			// Repeated addition of 0.01 accumulates floating-point error, so the last slope is
			// close to but not exactly 1.25.
			angle += .01;

			maxConvs[a] = maxConv;
		} 
		int highestIndex = 0;
		for(int i = 1; i < maxConvs.length; i++) {
			if(maxConvs[i] > maxConvs[highestIndex]) {
				highestIndex = i;
			}
		}
		mat.close();
		g.setColor(Color.red);
		g.drawString(highestIndex + " = " + maxConvs[highestIndex], 10, debug.getHeight() - 20);
		g.dispose();
		opencv_core.cvReleaseImage(grayScale);
		return maxConvs[highestIndex];
	}



	/**
	 * Fallback XY-marker search next to each detected wall. A dark band 140 to 240 rows tall is
	 * found from row profiles, then four alternating column edges inside it; the first wall giving
	 * scores above both minimums returns center, wall corner and size, otherwise null.
	 */
	public int[] detectXYMarkerExtra(BufferedImage image, boolean leftorright) {
		if(image == null) throw new NullPointerException();

		BufferedImage debugImage = null;
		Graphics2D debugG = null;

		if(saveImages) {
			debugImage = copyImage(image);
			debugG = (Graphics2D) debugImage.getGraphics();
		}

		// attempt to do horizontal then vertical on slices where there seems to be a wall (xy marker probably exists close to these)
		// prevents non-existant markers from confusing algorithm

		// region beside the wall to run algorithm on for wall detection
		int clipWidth = 360;
		int wallOffset = 60;

		// leftorright searches a 370-column strip ending 70 columns left of the wall; otherwise a
		// 360-column strip starts 60 columns right of it.
		if(leftorright) {
			clipWidth = 370;
			wallOffset = 70;
		}

		int[] walls = detectChannelWall(image);

		for(int w = 0; w < walls.length; w++) {

		BufferedImage verticalSlice = null;

		int clipStartX = 0;

		if(leftorright) {
			if(walls[w] >= clipWidth) {
				// With leftorright and a wall at column 600, the strip starts at 600 - 370 - 70 =
				// 160 and covers columns 160 to 529.
				clipStartX = Math.max(walls[w] - clipWidth-wallOffset, 0);
				BufferedImage subImage = image.getSubimage(clipStartX, 0, clipWidth, image.getHeight());
				verticalSlice = copyImage(subImage);
			}
		}
		else {
			if(walls[w] < image.getWidth() - clipWidth) {
				clipStartX = walls[w] + wallOffset;
				// For the right side, a wall at 300 in a 1280-wide image gives a strip from 360
				// with width min(360, 920) = 360.
				BufferedImage subImage = image.getSubimage(clipStartX, 0, Math.min(clipWidth, image.getWidth()-(walls[w]+wallOffset)), image.getHeight());
				verticalSlice = copyImage(subImage);
			}
		}

		if(verticalSlice != null) {

			IplImage gray = getGrayScaleImage(verticalSlice);
			opencv_imgproc.cvSmooth(gray, gray, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);

			int[] horizontalSums = new int[gray.height()];
			// Inverted row sums make dark rows large, so the band appears as a rise then a fall.
			computeHorizontalSums(new Mat(gray), horizontalSums, true);

			opencv_core.cvReleaseImage(gray);

			int[] horizontalDerivative = new int[horizontalSums.length-1];
			for(int i = 0; i < horizontalDerivative.length; i++) {
				horizontalDerivative[i] = horizontalSums[i+1] - horizontalSums[i];
			}

			long highestScoreH = 0;
			int highestScoreHIndex1 = 0;
			int highestScoreHIndex2 = 0;
			for(int i = 0; i < horizontalDerivative.length; i++) {
				// i must darken going down (positive derivative) and j, 140 to 240 rows later,
				// brighten (negative derivative), so -d[i]·d[j] is positive: 400 and -350 give
				// 140000, above the 120000 minimum.
				for(int j = i+XY_HEIGHT_MIN; horizontalDerivative[i] > 0 && j < horizontalDerivative.length && j <= i+XY_HEIGHT_MAX; j++) {
					int score = -horizontalDerivative[i]*horizontalDerivative[j];
					if(score > highestScoreH) {
						highestScoreH = score;
						highestScoreHIndex1 = i;
						highestScoreHIndex2 = j+1;
					}
				}
			}

			if(saveImages) {
				int highestDerivativeH = 0;
				for(int row = 0; row < horizontalDerivative.length; row++)
					highestDerivativeH = Math.max(highestDerivativeH, Math.abs(horizontalDerivative[row]));


				
				//REQUIRES: clipStartX, image (BufferedImage), horizontalSums, horizontalDerivative (and thus highestDerivativeH), highestScoreH, highestScoreHIndex1, highestScoreHIndex2 and OUTPUTS: (clipStartX) + debugImage (BufferedImage)
				//MODIFIES: adds overlay for visual confirmation of horizontal slice to BufferedImage

				debugG.setColor(Color.green);
				debugG.drawRect(clipStartX, 0, verticalSlice.getWidth(), verticalSlice.getHeight()-1);
				for(int row = 1; row < verticalSlice.getHeight(); row++) {
					debugG.drawLine(clipStartX + horizontalSums[row-1] / 256, row-1, clipStartX + horizontalSums[row] / 256, row);
				}

				debugG.setColor(new Color(200, 255, 200));
				for(int row = 1; row < horizontalDerivative.length; row++) {
					debugG.drawLine(clipStartX + verticalSlice.getWidth()/2 + horizontalDerivative[row-1] * verticalSlice.getWidth()/2 / highestDerivativeH, 
							row-1,  
							clipStartX + verticalSlice.getWidth()/2 + horizontalDerivative[row] * verticalSlice.getWidth()/2 / highestDerivativeH, 
							row);
				}

				debugG.setColor(new Color(200, 255, 255));				
				debugG.drawRect(clipStartX + 10, highestScoreHIndex1 + 140, verticalSlice.getWidth() - 21, 100);
				
				debugG.setColor(Color.cyan);
				debugG.drawRect(clipStartX - 1, highestScoreHIndex1 - 1, verticalSlice.getWidth() + 1, highestScoreHIndex2 - highestScoreHIndex1 + 1);			
				debugG.drawString("Score=" + highestScoreH / 10000 + "/" + 12, clipStartX + 1, highestScoreHIndex1 - 2);
			}

			if(highestScoreH > XY_VERTICAL_SLICE_MIN_SCORE) {


				// The band from row i to row j, inclusive, is cut out and searched for the
				// marker's column edges.
				BufferedImage subImage = verticalSlice.getSubimage(0, highestScoreHIndex1, verticalSlice.getWidth(), highestScoreHIndex2 - highestScoreHIndex1);
				BufferedImage horizontalSlice = copyImage(subImage);
				
				gray = getGrayScaleImage(horizontalSlice);
				opencv_imgproc.cvSmooth(gray, gray, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);

				int[] verticalSums = new int[gray.width()];
				// Non-inverted column sums make bright columns large, so a dark column shows as a
				// fall followed by a rise.
				computeVerticalSums(new Mat(gray), verticalSums, false);
				opencv_core.cvReleaseImage(gray);


				int[] verticalDerivative = new int[verticalSums.length-1];
				for(int i = 0; i < verticalDerivative.length; i++) {
					verticalDerivative[i] = verticalSums[i+1] - verticalSums[i];
				}

				long highestScoreV = 0;
				int highestScoreVIndex1 = 0;
				int highestScoreVIndex2 = 0;
				int highestScoreVIndex3 = 0;
				int highestScoreVIndex4 = 0;
				for(int i = 0; i < verticalDerivative.length; i++) {
					// The edges alternate fall, rise, fall, rise, so the product of the four
					// derivatives is positive; four edges of magnitude 400 give 2.56e10, above the
					// 2e10 minimum.
					for(int j = i+XY_WIDTH_REQUIREMENTS[0][0]; verticalDerivative[i] < 0 && j < verticalDerivative.length && j < i+XY_WIDTH_REQUIREMENTS[0][1]; j++) {
						for(int k = j+XY_WIDTH_REQUIREMENTS[1][0]; verticalDerivative[j] > 0 && k < verticalDerivative.length && k < j+XY_WIDTH_REQUIREMENTS[1][1]; k++) {
							for(int l = k+XY_WIDTH_REQUIREMENTS[2][0]; verticalDerivative[k] < 0 && l < verticalDerivative.length && l < k+XY_WIDTH_REQUIREMENTS[2][1]; l++) { 
								long mult = (long) verticalDerivative[i] * verticalDerivative[j] * verticalDerivative[k] * verticalDerivative[l];
								if(mult > highestScoreV) {
									highestScoreV = mult;
									highestScoreVIndex1 = i;
									highestScoreVIndex2 = j;
									highestScoreVIndex3 = k+1;
									highestScoreVIndex4 = l;
								}
							}
						}
					}
				}

				if(saveImages) {
					
					// Debug purposes
					int highestDerivativeV = 0;
					for(int i =  0; i < verticalDerivative.length; i++) {
						highestDerivativeV = Math.max(Math.abs(verticalDerivative[i]), highestDerivativeV);
					}

					//REQUIRES: verticalSlice, verticalSums, verticalDerivative, highestDerivativeV, highestScoreHIndex1, highestScoreV, highestScoreVIndex1, highestScoreVIndex2, highestScoreVIndex3, highestScoreVIndex4, and debugImage
					//MODIFIES: adds information about the greatest vertical slice score to the debugg image
					
					debugG.drawImage(horizontalSlice, clipStartX, highestScoreHIndex1, null);

					debugG.setColor(new Color(50, 50, 255));
					for(int i = 1; i < verticalSums.length; i++) {
						debugG.drawLine(clipStartX + i-1, highestScoreHIndex1 + verticalSums[i-1] / 256, clipStartX + i, highestScoreHIndex1 + verticalSums[i] / 256);
					}

					debugG.setColor(new Color(150, 150, 255));
					for(int i = 1; i < verticalDerivative.length; i++) {
						debugG.drawLine(clipStartX + i-1, highestScoreHIndex1 + horizontalSlice.getHeight()/2 + verticalDerivative[i-1] * horizontalSlice.getHeight()/2 / highestDerivativeV, 
								clipStartX + i, highestScoreHIndex1 + horizontalSlice.getHeight()/2 + verticalDerivative[i] * horizontalSlice.getHeight()/2 / highestDerivativeV);
					}


					// Draw everything
					debugG.setColor(new Color(255, 150, 150));

					debugG.drawRect(clipStartX + highestScoreVIndex1 + XY_WIDTH_REQUIREMENTS[0][0], highestScoreHIndex1 + 10, XY_WIDTH_REQUIREMENTS[0][1]-XY_WIDTH_REQUIREMENTS[0][0], horizontalSlice.getHeight() - 21);
					debugG.drawRect(clipStartX + highestScoreVIndex2 + XY_WIDTH_REQUIREMENTS[1][0], highestScoreHIndex1 + 20, XY_WIDTH_REQUIREMENTS[1][1]-XY_WIDTH_REQUIREMENTS[1][0], horizontalSlice.getHeight() - 41);
					debugG.drawRect(clipStartX + highestScoreVIndex3 + XY_WIDTH_REQUIREMENTS[2][0], highestScoreHIndex1 + 30, XY_WIDTH_REQUIREMENTS[2][1]-XY_WIDTH_REQUIREMENTS[2][0], horizontalSlice.getHeight() - 61);

					debugG.setColor(Color.red);
					
					if(highestScoreV > XY_HORIZONTAL_SLICE_MIN_SCORE) {
						debugG.drawLine(clipStartX + highestScoreVIndex1, highestScoreHIndex1 + 0, clipStartX + highestScoreVIndex3, highestScoreHIndex1 + horizontalSlice.getHeight() - 1);
						debugG.drawLine(clipStartX + highestScoreVIndex3, highestScoreHIndex1 + 0, clipStartX + highestScoreVIndex1, highestScoreHIndex1 + horizontalSlice.getHeight() - 1);
					}
					
					debugG.drawLine(clipStartX + highestScoreVIndex1, highestScoreHIndex1 + 0, clipStartX + highestScoreVIndex1, highestScoreHIndex1 + horizontalSlice.getHeight() - 1);
					debugG.drawLine(clipStartX + highestScoreVIndex2, highestScoreHIndex1 + 10, clipStartX + highestScoreVIndex2, highestScoreHIndex1 + horizontalSlice.getHeight() - 11);
					debugG.drawLine(clipStartX + highestScoreVIndex3, highestScoreHIndex1 + 20, clipStartX + highestScoreVIndex3, highestScoreHIndex1 + horizontalSlice.getHeight() - 21);
					debugG.drawLine(clipStartX + highestScoreVIndex4, highestScoreHIndex1 + 30, clipStartX + highestScoreVIndex4, highestScoreHIndex1 + horizontalSlice.getHeight() - 31);


					// Score Text
					debugG.drawString("Score=" + highestScoreV / 1000000000 + "/" + 20, clipStartX + highestScoreVIndex1, highestScoreHIndex1 + debugG.getFont().getSize());

				}

				if(highestScoreV > XY_HORIZONTAL_SLICE_MIN_SCORE) {
					if(saveImages) {
						captureImage(debugImage, "XY Marker Wall Detection SUCCESS");
						debugG.dispose();
					}

					// Center x lies midway between the first fall and the rise after the second
					// fall; the last two entries are the width from that first fall and the band
					// height minus 25.
					int[] toret = { 
							clipStartX + (highestScoreVIndex1+highestScoreVIndex3)/2, //XY Marker Detect X
							highestScoreHIndex1 + horizontalSlice.getHeight()/2, //XY Marker Detect Y
							clipStartX + highestScoreVIndex1, //Wall Detect X
							highestScoreHIndex1, //Wall Detect Y
							highestScoreVIndex3 - highestScoreVIndex1, //Wall Square Width
							horizontalSlice.getHeight() - 25 //Wall Square Height
					};
					return toret;
				}
			}
		}
		}


		// Failed to detect XY Marker Wall
		if(saveImages) {
			captureImage(debugImage, "XY Marker Wall Detection FAILURE");
			debugG.dispose();
		}

		return null;
	}

	/**
	 * Applies Otsu's method for two-class image thresholding
	 * @param values
	 * @return the threshold with the smallest weighted within-class variance
	 */
	public int computeOtsuThreshold(int[] values) {
		// Tries every threshold from 0 to 254 and keeps the one with the smallest class-weighted
		// population variance. Thresholds that leave a class empty, or whose low class has zero
		// variance, are skipped; if every threshold is skipped, 999999 is returned.
		float[] lowVariance = new float[255];
		float[] highVariance = new float[lowVariance.length];
		float[] probs = new float[lowVariance.length]; 
		for(int t = 0; t < lowVariance.length; t++) {
			float lowMean = 0;
			float highMean = 0;
			int lowNum = 0; 
			int highNum = 0;
			int highest = 0;
			for(int i = 0; i < values.length; i++) {
				if(values[i] <= t) {
					lowMean += values[i]; 
					lowNum++; 
				}
				else {
					highMean += values[i];
					highNum++;
				}
				if(values[i] > highest) highest = values[i];
			}


			if(lowNum == 0 || highNum == 0)
				continue;

			lowMean /= lowNum;
			highMean /= highNum;
			for(int i = 0; i < values.length; i++) {
				if(values[i] <= t) lowVariance[t] += Math.pow(values[i]-lowMean, 2);
				else highVariance[t] += Math.pow(values[i] - highMean, 2);
			}
			lowVariance[t] /= 1f*(lowNum);
			highVariance[t] /= 1f*(highNum);
			probs[t] = 1f*lowNum/(lowNum+highNum);
		}

		float[] weightedVariance = new float[lowVariance.length];
		int smallest = 999999;
		float smallestVariance = Float.MAX_VALUE;
		for(int t = 0; t < weightedVariance.length; t++) {
			if(lowVariance[t] == 0) continue;
			// For values {10, 20, 200, 210}, t = 20 splits into {10, 20} and {200, 210}, each with
			// variance 25, so the weighted variance is 25; no later t is smaller, so 20 is
			// returned.
			weightedVariance[t] = lowVariance[t]*probs[t] + highVariance[t]*(1-probs[t]);
			if(weightedVariance[t] < smallestVariance) {
				smallestVariance = weightedVariance[t];
				smallest = t;
			}
		}

		return smallest;
	}

	/**
	 * Detect XY Marker and Chip Wall given an input image, this driver method contains the code for sectioning, thresholding and
	 * checking the results are valid.
	 * @param image		Input image, any size, 8-bit unsigned (for instance color)
	 * @param leftorright	Which side of the detected wall to search when falling back to wall detection
	 * @return			  The center of the XY Marker, then a reference rectangle (x, y, w, h) around it, or null
	 */
	public int[] detectXYMarker(BufferedImage image, boolean leftorright) {
		// Tries contour pairing on the Otsu-thresholded frame first, falls back to
		// detectXYMarkerExtra, then reshapes any result into a fixed 150 by 150 square.
		if(image == null) throw new NullPointerException();

		int[] toReturn = null;		
		IplImage gray = getGrayScaleImage(image); 

		IplImage[] copy = new IplImage[11];

		IplImage thresholded = otsuWholeImage(gray);
		copy[0] = thresholded;

		List<CvRect> bigBoxes = new LinkedList<CvRect>();

		// The i < 1 bound runs the loop once, on copy[0], which holds the Otsu image.
		for(int i = 0; i < copy.length && i < 1; i++) {
			if(copy[i] == null) {
				int threshold = 45 - i*4;	
				copy[i] = subtractAverageVertical(gray);
				opencv_imgproc.cvThreshold(copy[i], copy[i], threshold, 255, opencv_imgproc.CV_THRESH_BINARY); 
					{ 
					if(saveImages) captureImage(copy[i], "XY Marker Threshold " + threshold);
					// The input image is modified
				}
			}

			BufferedImage debugImage = null;
			Graphics debugG = null;
			if(saveImages) {
				debugImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
				debugG = debugImage.getGraphics();
				debugG.drawImage(image, 0, 0, null);
			}

			int[] point = new int[6]; // x, y, then reference rectangle x, y, w, h
			List<CvRect> boxes = detectXYMarker(copy[i], debugG, point);
			bigBoxes.addAll(boxes);

			if(saveImages) captureImage(debugImage, "XY Marker Results");


			// The thresholded image is released right after the contour search, which also wrote
			// into it.
			opencv_core.cvReleaseImage(copy[i]);
			// Success is taken to mean any of the center x, center y or box x is non-zero; the
			// array starts zeroed.
			if(!(point[0] == 0 && point[1]== 0 && point[2]== 0)) {
				toReturn = point;
				break;
			}		
		}
		opencv_core.cvReleaseImage(gray);

		if(toReturn == null || toReturn.length == 0) {
			toReturn = detectXYMarkerExtra(image, leftorright);
		}


		if(toReturn != null) {

			// Correct the dimensions of the detected rectangle to match the location of the XY marker.
			// Find the top left of the rectangle.
			int topLeftX = toReturn[2] + toReturn[4] - 150;
			// The square keeps the found rectangle's bottom-right corner: box x 400 with width 220
			// gives topLeftX 470, and box y 300 with height 180 gives topLeftY 330, so the center
			// becomes (545, 405).
			int topLeftY = toReturn[3] + toReturn[5] - 150;

			toReturn[2] = topLeftX;
			toReturn[3] = topLeftY;
			toReturn[4] = 150;
			toReturn[5] = 150;

			// Translate (x,y) from top left to (x,y) from center.
			toReturn[0] = toReturn[2] + toReturn[4]/2;
			toReturn[1] = toReturn[3] + toReturn[5]/2;

			// This does NOT compensate for the angle between wall and XY marker.
		}

		return toReturn;
	}

    /**
     * XY Marker (Big Box w/ Small Box inside it)
     */
    List<CvRect> detectXYMarker(IplImage image, Graphics debugG, int[] point) {
        // Sorts contours into big, really big and small boxes by size, pairs the first big box
        // with the first small box inside it, and returns the big boxes followed by the really big
        // ones; the match is written into point.
        CvMemStorage storage = CvMemStorage.create();
        CvSeq contours = new CvSeq();
        CvSeq ptr = new CvSeq();
        List<CvRect> smallBoxes = new LinkedList<>();
        List<CvRect> bigBoxes = new LinkedList<>();
        List<CvRect> reallyBigBoxes = new LinkedList<>();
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
            // A contour can enter both the big list and the small list only if its size fits both
            // ranges; the ranges do not overlap in width, so in practice each contour lands in at
            // most one.
            if (boundbox.width() > XY_BIG_BOX_MIN_WIDTH && boundbox.width() < XY_BIG_BOX_MAX_WIDTH && boundbox.height() > XY_BIG_BOX_MIN_HEIGHT && boundbox.height() < XY_BIG_BOX_MAX_HEIGHT) //big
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
            if (boundbox.width() > XY_SMALL_BOX_MIN_WIDTH && boundbox.width() < XY_SMALL_BOX_MAX_WIDTH && boundbox.height() > XY_SMALL_BOX_MIN_HEIGHT && boundbox.height() < XY_SMALL_BOX_MAX_HEIGHT)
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
            for (int a = 0; a < bigBoxes.size() && !done; a++) {
                CvRect bigbox = bigBoxes.get(a);
                for (int b = 0; b < smallBoxes.size() && !done; b++) {
                    CvRect smallbox = smallBoxes.get(b);
                    //the small box must lie inside the big box, at least 60 pixels from its left edge
                    if (smallbox.x() >= bigbox.x() + XY_MINIMUM_X_DIFFERENCE && smallbox.x() + smallbox.width() <= bigbox.x() + bigbox.width() && smallbox.y() >= bigbox.y() && smallbox.y() + smallbox.height() <= bigbox.y() + bigbox.height()) {
                        int leftx = bigbox.x();
                        int topy = bigbox.y();
                        int rightx = smallbox.x() + smallbox.width();
                        int boty = smallbox.y() + smallbox.height();
                        int centerx = (leftx + rightx) / 2;
                        int centery = (topy + boty) / 2;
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
        bigBoxes.addAll(reallyBigBoxes);
        return bigBoxes;
    }

    /**
     * Big box will be between 200x200 & 400x400 Inner square will be between
     * 150x150 & 300x300
     */
    List<CvRect> detectXYMarkerCOC(IplImage image, Graphics debugG, int[] point, boolean roughCheck) {
        // Like the XY detector with larger, overlapping size ranges; with roughCheck, an unmatched
        // frame still reports the first big box's corner.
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
        // A box between 200 and 300 on both sides is added as the same object to both lists, so
        // removeAll leaves bigBoxes with only boxes of at least 300 on some side.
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
        if (bigBoxes.size() >= 1 && roughCheck && !done) {
            // The rough result fills all six slots with the first big box's x and y alternately,
            // so only its top-left corner is meaningful.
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
        // Same driver as detectXYMarker without the Extra fallback or the 150-pixel reshaping;
        // returns null when no marker is found.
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

            if (point[0] != 0 || point[1] != 0 || point[2] != 0) {
                toReturn = point;
                break;
            }
        }
        cvReleaseImage(gray);

        return toReturn;
    }

    public Object[] calcSharpnessOfCoCMarker(BufferedImage image) {
        if (image == null) {

            throw new java.lang.NullPointerException();
        }

        Mat src = new Mat(image.getHeight(), image.getWidth(), CV_8UC3);

        // Requires a byte-backed image with three bytes per pixel, such as TYPE_3BYTE_BGR; other
        // data buffers fail the cast, and the copy assumes the BGR byte layout.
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
        // src now holds |gx| + |gy|, the edge strength of every pixel.
        addWeighted(abs_grad_x, 1, abs_grad_y, 1, 0, src);

        //affecting the source image (src) due to its reference to the data buffer
        UByteRawIndexer sI = src.createIndexer();

        int cols[] = new int[(int) sI.cols() - 5];
        int rows[] = new int[(int) sI.rows()];
        // For each column, the edge strength over the 60 rows around the image's center row is
        // summed, and the best column in each half is kept; with >=, the later of equal columns
        // wins.
        int left_best = 0;
        //for each column of the left half, sum a vertical band of 60 pixels around the center row
        for (int x = 0; x < sI.cols() / 2; ++x) {
            int result = 0;
            for (int y = (int) sI.rows() / 2 - 30; y < sI.rows() / 2 + 30; ++y) {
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
        // For each row, the edge strength over the 60 columns around the center column is summed,
        // and the best row in each half is kept.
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
            sI.put(y, left_best, 0);
            sI.put(y, right_best, 0);
        }
        // mark the best top and bottom rows in black
        for (int x = (int) sI.cols() / 2 - 30; x < sI.cols() / 2 + 30; ++x) {
            sI.put(top_best, x, 0);
            sI.put(bot_best, x, 0);
        }
        // The result holds the four best sums, then the midpoints of the best columns and rows:
        // left 210 and right 1050 give x 630. The full rows and cols arrays are returned
        // alongside.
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
        cvReleaseImage(gray);
        // percentile must be below 100, since 100 would index one past the end; for 1,228,800
        // entries and 92 the index is 1,130,496.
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
        // Expects a single-channel image: the float copy is paired with a zero plane to form the
        // two-channel complex input of the DFT.
        Mat src = new Mat(img);
        Mat padded = new Mat(src);
        padded.convertTo(padded, CV_32FC1);

        //Fourier Transform calculations
        Mat zero = new Mat(padded.size(), CV_32FC1, Scalar.all(0));
        MatVector mv = new MatVector();
        mv.push_back(padded);
        mv.push_back(zero);
        Mat complexI = new Mat();
        merge(mv, complexI);
        dft(complexI, complexI);
        split(complexI, mv);
        Mat magI = new Mat();
        // The magnitude of the complex result, then log(1 + magnitude), compresses the huge DC
        // term so other frequencies remain visible.
        magnitude(mv.get(0), mv.get(1), magI);     // magnitude of the complex result
        Mat matOfOnes = new Mat(magI.rows(), magI.cols(), magI.type(), Scalar.all(1.0));
        add(matOfOnes, magI, magI);  // switch to logarithmic scale
        log(magI, magI);
        // The & -2 mask clears the lowest bit, trimming odd sizes to even ones so the four
        // quadrants are equal: 641 becomes 640.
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
        // Swapping diagonal quadrants moves the zero frequency from the corners to the image
        // center.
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
        // The clone outlives the Mats released below, and iplImage keeps it alive while the
        // returned header is in use.
        IplImage retimage = iplImage(magI.clone()); // convert back to IplImage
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
        // Expects a three-channel BGR image whose size equals width by height, since the window is
        // multiplied element by element with the grayscale float image.
        Mat im = new Mat(img);
        cvtColor(im, im, CV_BGR2GRAY);
        im.convertTo(im, CV_32FC1);
        Mat han = new Mat();
        han.convertTo(han, CV_32FC1);
        createHanningWindow(han, new Size(width, height), CV_32FC1);
        multiply(im, han, im);
        im.convertTo(im, CV_8UC1);
        IplImage ipl = iplImage(im.clone());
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
        // Averages the pixels inside each polygon supplied by imjP and sums the averages times
        // their weights; polygons whose index is above getPolygonWeightLength() contribute
        // nothing.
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
        // Plain mean per polygon; a polygon containing no pixel gives 0/0, which is NaN.
        double avgRoi[] = new double[allRoi.size()];
        for (int i = 0; i < allRoi.size(); i++) {
            double pixelIntensity = 0;
            for (int j = 0; j < allRoi.get(i).size(); j++) {
                pixelIntensity += allRoi.get(i).get(j);
            }
            double numberOfPixels = allRoi.get(i).size();
            avgRoi[i] = (pixelIntensity / numberOfPixels);
        }
        return avgRoi;
    }

	public double epiXyFourierRegionScore(IplImage img) {
		Mat src = new Mat(img);

		// Requires an image at least 408 wide and 256 tall. The result is the mean over four fixed
		// inclusive boxes, 2916 pixels in all, minus the mean of the 100 by 100 top-left corner,
		// which serves as a background level.
		UByteRawIndexer indexer = src.createIndexer();
		
		// xright xleft yupper ylower
		int[][] indexarr = {{287, 234, 238, 226},{287, 234, 255, 242},{407, 354, 255, 242},{407, 354, 238, 226}};

		
		//total normalization value
		double normalbybox = 0;
		
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				normalbybox += (double) indexer.get(y, x);
			}
		}	
		
		//box avg
		int count = 0;
		double pixelIntensity = 0.0;
		
		for (int i = 0; i < indexarr.length; i++) {
			for (int x = indexarr[i][1]; x < indexarr[i][0] + 1; x++) {
				for (int y = indexarr[i][3]; y < indexarr[i][2] + 1; y++) {
					pixelIntensity += (double) indexer.get(y, x);
				}
			}
		}
		
		int size = 0;
		for (int i = 0; i < indexarr.length; i++) {
			// Each box counts both ends: the first spans columns 234 to 287 and rows 226 to 238,
			// 54 × 13 = 702 pixels.
			size += (indexarr[i][0] - indexarr[i][1] + 1) * (indexarr[i][2] - indexarr[i][3] + 1);
		}
		

		src.release();
		indexer.release();
		
		return pixelIntensity/size - normalbybox/10000;
		
		
	}
	
	
	
	/**
	 * Check if a point is inside a polygon
	 * @param nvert number of vertices of the polygon
	 * @param vertx x coordinates of the vertices
	 * @param verty y coordinates of the vertices
	 * @param testx x coordinate of the point to check
	 * @param testy y coordinate of the point to check
	 * @return True if point is inside the polygon
	 */
	public boolean pnpoly(int nvert, int[] vertx, int[] verty, int testx, int testy)
	{
	  // Crossing-number test: a horizontal ray from the test point toggles c at each edge it
	  // crosses. The first condition guarantees the two vertex y values differ, so the division
	  // below is never by zero.
	  int i, j;
	  boolean c = false;
	  for (i = 0, j = nvert-1; i < nvert; j = i++) {
	    // All arithmetic is in integers, so the crossing x is truncated, and points on or right
	    // next to an edge may fall either way.
	    if ( ((verty[i]>testy) != (verty[j]>testy)) &&
	     (testx < (vertx[j]-vertx[i]) * (testy-verty[i]) / (verty[j]-verty[i]) + vertx[i]) )
	       c = !c;
	  }
	  return c;
	}
	
	public int[] getPixelsInAllPolygons(BufferedImage b, ImageJProcessor imjP) {
		// Concatenates the pixels of every polygon in order; a pixel in overlapping polygons
		// appears once per polygon.
		ArrayList<Integer> pixels = new ArrayList();
		for (int i=0;i<imjP.getNumberOfPolygons();i++) {
			int[] p = getPixelsInPolygon(b,imjP.getPolygon(i));
			for (int j=0;j<p.length;j++) {
				pixels.add(p[j]);
			}
		}
		int[] p = new int[pixels.size()];
		for (int i=0;i<pixels.size();i++) {
			p[i] = pixels.get(i);
		}
		
		return p;
	}

	/**
	 * Get the pixel values in a polygon region of a picture. 
	 * @param BufferedImage b is the image to get the pixels from
	 * @param FourierPolygon is the Polygon to get the region of
	 */
	public int[] getPixelsInPolygon(BufferedImage b, FourierPolygon p) {
		// Converts the whole image to gray and tests every pixel against the polygon, so the cost
		// is width × height × vertex count per call; pixels are collected column by column.
		ArrayList<Integer> pixelArr = new ArrayList<Integer>();
		IplImage ipli = getGrayScaleImage(b);
		Mat src = new Mat(ipli);
		UByteRawIndexer srcIndexer = src.createIndexer();
		int width = b.getWidth();
		int height = b.getHeight();
		
		boolean pointInPoly = false;
		for (int i=0;i<width;i++) {
			for (int j=0;j<height;j++) {
				pointInPoly = this.pnpoly(p.getSize(), p.getXVertices(), p.getYVertices(), i, j);
				if (pointInPoly) {
					pixelArr.add(srcIndexer.get(j,i));
				}
			}
		}
		int[] pixelValues = new int[pixelArr.size()];
		for (int i=0;i<pixelArr.size();i++) {
			pixelValues[i] = pixelArr.get(i);
		}
		src.close();
		cvReleaseImage(ipli);
		return pixelValues;
	}
	
	
	/**
	 * Get the pixel values in a polygon region of a picture. 
	 * @param BufferedImage b is the image to get the pixels from
	 * @param FourierPolygon is the Polygon to get the region of
	 */
	public ArrayList<Integer> getPixelsInPolygonArrayList(BufferedImage b, FourierPolygon p) {
		ArrayList<Integer> pixelArr = new ArrayList<Integer>();
		IplImage ipli = getGrayScaleImage(b);
		Mat src = new Mat(ipli);
		UByteRawIndexer srcIndexer = src.createIndexer();
		int width = b.getWidth();
		int height = b.getHeight();
		
		boolean pointInPoly = false;
		for (int i=0;i<width;i++) {
			for (int j=0;j<height;j++) {
				pointInPoly = this.pnpoly(p.getSize(), p.getXVertices(), p.getYVertices(), i, j);
				if (pointInPoly) {
					pixelArr.add(srcIndexer.get(j,i));
				}
			}
		}
		src.close();
		ipli.release();
		srcIndexer.release();
		return pixelArr;
	}

	
	
	/**
	 * Threshold a BufferedImage
	 *
	 * @param img is the bufferedImage to be thresholded.
	 * @param min is the lower bound to threshold.
	 * @param max is the upper bound to threshold.
	 * @param threshBinary should be CV_THRESH_BINARY.
	 * @return thresholdedImage (type BufferedImage)
	 */
	public BufferedImage thresholdImage(BufferedImage img, int min, int max,
			int threshBinary) {
		Mat src = new Mat(new IplImage(convertToIplImage(img)));
		// With CV_THRESH_BINARY, pixels above min become max and the rest 0, working on the
		// converted image's channels as they are.
		opencv_imgproc.threshold(src, src, min, max, threshBinary);
		BufferedImage ret = IplImageToBufferedImage(iplImage(src));
		src.release();
		return ret;
	}
	
	
	/** 
	 * Convenience wrapper for PDMS
	 * 
	 * @param BufferedImage img BufferedImage to process
	 * @param threshold value to threshold the image with
	 * @return Point describing position of Z marker
	 */
	public org.bytedeco.opencv.opencv_core.Point getZMarkerPointPDMSGen2(BufferedImage img,
			double threshold) {
		Mat src = new Mat(new IplImage(convertToIplImage(img)));
		// Threshold type 0 is binary: pixels above threshold become 255.
		opencv_imgproc.threshold(src, src, threshold, 255, 0);
		BufferedImage thresholdedImage = IplImageToBufferedImage(iplImage(src));	

		// The marker row comes from the row profile of the thresholded image.
		int yPos = calculateYPosOfZMarkerPDMSGen2(thresholdedImage);
		int xPos = 0;
		int whitePixelCnt = 0;
		UByteRawIndexer indexer = src.createIndexer();
		
		// Find the x position
		for (int column = 0; column < img.getWidth()-150; column++) {
			// Scans the marker row from the left up to 150 columns before the right edge: once
			// more than 100 white pixels have been seen, the next black pixel ends the scan. White
			// from 300 to 520 stops at 521, and with no such pixel xPos ends at width - 151.
			if (indexer.get(yPos, column) > 0) {
				whitePixelCnt++;
			}
			xPos = column;
			if (whitePixelCnt > 100 && indexer.get(yPos, column) == 0) {
				break;
			}
		}

		org.bytedeco.opencv.opencv_core.Point center = new org.bytedeco.opencv.opencv_core.Point(xPos,yPos);

		if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			opencv_imgproc.circle(src, center, 2, new Scalar(255,0,255,255));
			opencv_imgproc.line(src, new org.bytedeco.opencv.opencv_core.Point(0,yPos), new org.bytedeco.opencv.opencv_core.Point(thresholdedImage.getWidth()-1, yPos), new Scalar(255,0,255,255));
			opencv_imgproc.line(src, new org.bytedeco.opencv.opencv_core.Point(xPos, 0), new org.bytedeco.opencv.opencv_core.Point(xPos, thresholdedImage.getHeight()-1), new Scalar(255,0,255,255));
			
			showImage(IplImageToBufferedImage(iplImage(src)), "Z Marker");
		}
		indexer.close();
		src.close();
		return center;
	}

	/**
	 * 
	 * @param img BufferedImage img To process
	 * @param xPixelStart first x index of the region to average
	 * @param xPixelEnd x index after the last one of the region to average
	 * @param yPixelStart first y index of the region to average
	 * @param yPixelEnd y index after the last one of the region to average
	 * @param multiplier The factor applied to the mean pixel intensity of the region
	 * @return int a threshold
	 */
	public int calculateThreshold(BufferedImage img, int xPixelStart, int xPixelEnd, int yPixelStart, int yPixelEnd, double multiplier) {
		double mean = calculateMeanPixelIntensityOfBoundedImage(img,xPixelStart, xPixelEnd, yPixelStart, yPixelEnd);
		// The mean is scaled and truncated: a mean of 80.6 with multiplier 1.5 gives 120.
		return (int)(mean * multiplier);
	}
	
	/**
	 * r runs over x and c over y, and the indexer is read as (row c, column r); an empty range
	 * gives 0/0, which is NaN.
	 */
	public double calculateMeanPixelIntensityOfBoundedImage(BufferedImage img,int xPixelStart, int xPixelEnd, int yPixelStart, int yPixelEnd) {
		IplImage iimg = convertToIplImage(img);
		UByteRawIndexer indexer = iimg.createIndexer();
		double mean = 0, pixels = 0;
		for (int r = xPixelStart; r < xPixelEnd; r++) {
			for (int c = yPixelStart; c < yPixelEnd; c++) {
				mean += indexer.get(c,r);
				pixels++;
			}
		}
		mean /= pixels;
		indexer.release();
		return mean;
	}

	/**
	 * Finds the y-dimension pixel value of the z marker for the PDMS Gen 2 device.
	 * @param BufferedImage which is thresholded and NOT derotated.
	 */
	public int calculateYPosOfZMarkerPDMSGen2(BufferedImage img) {
		
		// Rows within 100 pixels of the top or bottom stay 0, and each row skips 200 columns on
		// both sides.
		int[] hslices = computeHorizontalSumsPadded(img, 200, 100);
		int n = 7; // 7 slices
		double[] movingAVG = calculateMovingAverage(hslices, n);
		double[] discreteDerivative = discreteDerivative(movingAVG);
		int[] upwardslope = new int[discreteDerivative.length];
		int[] downwardslope = new int[discreteDerivative.length];
		for (int i = 0; i < discreteDerivative.length; i++) {
			// Rows whose change in the averaged profile lies between 100 and 450 in magnitude are
			// marked as rising or falling; larger jumps are not marked.
			if (discreteDerivative[i] > 100 && discreteDerivative[i] < 450) {
				upwardslope[i] = 1;
			}
			if (discreteDerivative[i] < -100 && discreteDerivative[i] > -450) {
				downwardslope[i] = 1;
			}
		}
		
		// number of consecutive slope rows required
		n=7;
		int[] positiveSlopeInRow = new int[upwardslope.length];
		int[] negativeSlopeInRow = new int[upwardslope.length];
		// A run flag at i is set only when rows i through i + 6 are all marked; the last 7 rows
		// never start a run.
		for (int i = 0; i < upwardslope.length - n; i++) {
			positiveSlopeInRow[i] = upwardslope[i];
			negativeSlopeInRow[i] = downwardslope[i];
			for (int j = 1; j < n && positiveSlopeInRow[i] != 0; j++) {
				positiveSlopeInRow[i] = (positiveSlopeInRow[i] & upwardslope[i+j]);
			}
			for (int j = 1; j < n && negativeSlopeInRow[i] != 0; j++) {
				negativeSlopeInRow[i] = (negativeSlopeInRow[i] & downwardslope[i+j]);
			}
		}
		
		int positiveIndex = 0;
		int negativeIndex = 0;
		
		// positiveIndex is the start of the last rising run, and negativeIndex is the first
		// falling run at or after it; if neither exists, both stay 0.
		for (int i = positiveSlopeInRow.length - 1; i > 0; i--) {
			if (positiveSlopeInRow[i] == 1) {
				positiveIndex = i;
				break;
			}
		}
		for (int i = positiveIndex; i < negativeSlopeInRow.length; i++) {
			if (negativeSlopeInRow[i] == 1) {
				negativeIndex = i;
				break;
			}
		}
		
		if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			createCsvPDMSGen2(hslices, movingAVG, discreteDerivative, 
					upwardslope, downwardslope, positiveSlopeInRow, 
					negativeSlopeInRow, positiveIndex, negativeIndex,
					"hslices, movingAVG, discreteDerivative, upwardslope, downwardslope, positiveSlopeInRow, negativeSlopeInRow, positiveIndex, negativeIndex");
		}

		// The marker row is the midpoint of the two runs: rising at 300 and falling at 360 give
		// 330.
		return (positiveIndex + negativeIndex) / 2;
	}
	
	private void createCsvPDMSGen2(int[] hslices, double[] movingAVG, double[] discreteDerivative, 
			int[] upwardslope, int[] downwardslope, int[] positiveSlopeInRow, 
			int[] negativeSlopeInRow, int positiveIndex, int negativeIndex,
			String header) {
		try {
			// TODO make this file output path a variable
			BufferedWriter csv = new BufferedWriter(new FileWriter("G2PDMS.csv", false));
			csv.write(header);
			csv.newLine();
			
			for (int i = 0; i < hslices.length; i++) {
				csv.write(Integer.toString(hslices[i])); csv.write(", ");
				csv.write(Double.toString(movingAVG[i])); csv.write(", ");
				csv.write(Double.toString(discreteDerivative[i])); csv.write(", ");
				csv.write(Integer.toString(upwardslope[i]));  csv.write(", ");
				csv.write(Integer.toString(downwardslope[i]));  csv.write(", ");
				csv.write(Integer.toString(positiveSlopeInRow[i]));  csv.write(", ");
				csv.write(Integer.toString(negativeSlopeInRow[i])); csv.write(", ");
				csv.write(Integer.toString(positiveIndex)); csv.write(", ");
				csv.write(Integer.toString(negativeIndex));
				csv.newLine(); 
			}
			 csv.close();
		} catch (IOException e) {
			log.error("Unable to write PDMS debug csv.", e);
		}
	}
	
	private void createCsvCOCGen2() { }

	
	/**
	 * Backward difference; derivative[0] stays 0 so the output has the same length as the input.
	 */
	private double[] discreteDerivative(double[] arr) {
		double[] derivative = new double[arr.length];
		for (int i = 1; i < arr.length; i++) {
			derivative[i] = arr[i] - arr[i-1];
		}
		return derivative;
	}
	
	/**
	 * Calculates the moving average of an array, by using n slices to create a point
	 * @param array The array to be averaged
	 * @param slices The number of slices to used to create one point
	 * @return The moving averaged array as a double
	 */
	private double[] calculateMovingAverage(int[] array, int slices) {
		double[] movingAVG = new double[array.length];

		int n = slices; 
		// the n/2 entries on each end are left at zero, where no moving average can be taken

		for (int i = n/2; i < movingAVG.length - n/2; i++) {
			// Each interior entry adds array[i] and the pairs i ± j for j from 1 to n/2 - 1, then
			// divides by n: with slices 7 that is five entries, so five rows of 700 give 500.
			double sum = array[i];
			for (int j = 1; j < n/2; j++) {
				sum += array[i-j] + array[i+j];
			}
			movingAVG[i] = sum / n;
		}		
		return movingAVG;
	}
	
	/**
	 * Get the centroid of the "+" on a PDMS Gen 2 device.
	 * @param xyMarker Mat of the image which is not de-rotated.
	 * @param xTopLeft The starting x position of the marker box.
	 * @param yTopLeft The starting y position of the marker box.
	 * @param boxLength The side length of the marker box.
	 * @param threshold threshold to use, the user sets this on background subtracted image
	 * @param iwic controller that receives the alignment statistics
	 */
	org.bytedeco.opencv.opencv_core.Point xyMarkerCentroidPDMSGen2(Mat xyMarker, int xTopLeft, int yTopLeft, int boxLength, double threshold, 
			IWebInterfaceController iwic) throws InterruptedException {

		// Thresholding is in place, so the caller's Mat becomes binary.
		opencv_imgproc.threshold(xyMarker, xyMarker, threshold, 255, 0); // outline the marker
		return calculateCentroid(xyMarker, xTopLeft, yTopLeft, boxLength, iwic);
	}
	
	/**
	 * Calculates and returns the integer location of the "center" of marker, which is any selected region of the image
	 * @param mat is the matrix to search
	 * @param xTopLeft Specifies the starting point for the x-axis AOI of the image
	 * @param yTopLeft Specifies the starting point for the y-axis AOI of the image
	 * @param boxLength Specifies the side length of the AOI
	 * @param iwic controller that receives the alignment statistics
	 * @return Point is the coordinates of the calculated "center"
	 */
	public org.bytedeco.opencv.opencv_core.Point calculateCentroid(Mat mat, int xTopLeft, int yTopLeft, int boxLength, 
			IWebInterfaceController iwic) throws InterruptedException {
		// The box must lie inside the Mat, since indices are not checked. The centroid is the mean
		// coordinate of the 255 pixels: 1000 such pixels with mean x 640 give a sum of 640000 and
		// x = 640.
		UByteRawIndexer idx = mat.createIndexer();
		int x = 0, y = 0;
		int n = 0;
		
		for (int i = xTopLeft; i < xTopLeft+boxLength; i++) {
			for (int j = yTopLeft; j < yTopLeft+boxLength; j++) {
				if (idx.get(j,i) == 255) {
					x += i;
					y += j;
					n++;
				}
			}
		}
		
		// With no white pixel, n is 0 and the centroid is NaN, which the int cast turns into 0.
		double xCentroid = x/(n*1.0);
		double yCentroid = y/(n*1.0);

		// calc std dev
		standardDevOfCentroidRegion(xTopLeft, yTopLeft, boxLength, idx, n, xCentroid, yCentroid, iwic);

		AlignmentMode mode = ChipAlignmentGUI.getController().getModel().getAlignMode();
		
		log.info("alignmode: {}",mode.toString());
		log.info("centroid compounding sum x:{} y:{}", x, y);
		// out of range
		// TODO lower then mode or < 0
		if (mode.equals(AlignmentMode.PDMS) && 
				((x > 7000000) || (x == 0) || (y > 5000000) || (y == 0))) {
			log.info("PDMS Alignment failure - Unable to find XY Marker x: " + x + " y: " + y);
			AlignmentUtil.showErrorMessage("Alignment failure - Try to improve the centering of the triangle marker.");
			throw new InterruptedException("PDMS Alignment Failure");
		} 
		
		return new org.bytedeco.opencv.opencv_core.Point((int) xCentroid, (int) yCentroid);
	}

	private void standardDevOfCentroidRegion(int xTopLeft, int yTopLeft, int boxLength, UByteRawIndexer idx, int n,
			double xCentroid, double yCentroid, IWebInterfaceController iwic) throws InterruptedException {
		// Std dev, has to be outside the loop do there is no bias.
		double xStd = 0.0, yStd = 0.0;
		// Population standard deviation of the white pixels' x and y about the centroid; a larger
		// spread means a wider or blurrier marker.
		for (int i = xTopLeft; i < xTopLeft+boxLength; i++) {
			for (int j = yTopLeft; j < yTopLeft+boxLength; j++) {
				if (idx.get(j,i) == 255) {
					xStd += Math.pow(xCentroid - i, 2);
					yStd += Math.pow(yCentroid - j, 2);
				}
			}
		}
		xStd /= n;
		xStd = Math.sqrt(xStd);
		yStd /= n;
		yStd = Math.sqrt(yStd);

		AlignmentMode mode = ChipAlignmentGUI.getController().getModel().getAlignMode();
		
		log.info("Standard deviation of focus:");
		log.info("Alignment Mode: " + mode.toString());
		log.info("Xstd: " + xStd + " yStd: " + yStd);

		double xStdLocAvg = 87.5, yStdLocAvg = 97.5;
		double xRange = 17.5, yRange = 22.5;
		log.info("X Range {} +- {}: ", xStdLocAvg, xRange);
		log.info("Y Range {} +- {}: ", yStdLocAvg, yRange);
		// The spreads are passed to the controller before the range check, so they are recorded
		// even when the check fails.
		iwic.addAlignmentStatistic("xy_marker_stdevs", new float[]{(float)xStd, (float)yStd, 0});

		// TODO make logging more informative with the "averages" that they are comparing to
		// out of range
		if ((Math.abs(xStd - xStdLocAvg) > xRange) || (Math.abs(yStd - yStdLocAvg) > yRange)) {
			
			if (mode.equals(AlignmentMode.EPI) || mode.equals(AlignmentMode.BUBBLE)) {
				log.info("Alignment failure - Focus is incorrect ");
				AlignmentUtil.showErrorMessage("Alignment has failed. Please bring XY marker into focus and try again.");
				throw new InterruptedException("Out of focus");
			}
		} else {
			log.info("Std deviations are within bounds");
		}
	}
	
	/**
	 * Mask the area around the XY marker on a PDMS Gen 2 device, out of the image
	 * @param img BufferedImage to be processed
	 * @param xTopLeft is starting x index of image to save
	 * @param yTopLeft is the starting y index of image to save
	 * @param boxLength is the size the box needs to be around the XY Marker, assuming that the image is square
	 */
	public Mat maskXYMarkerPDMSGen2(BufferedImage img, int xTopLeft, int yTopLeft, int boxLength) {
		IplImage xyMarkerFullImage = getGrayScaleImage(img);
		Mat xyMarker  = new Mat(xyMarkerFullImage);
		// The returned Mat wraps the grayscale IplImage's pixels, so that image is not released
		// here.
		Mat mask = new Mat(xyMarkerFullImage.clone());
		mask = maskRectangle(mask, xTopLeft, yTopLeft, boxLength, boxLength);
		opencv_core.bitwise_and( xyMarker, mask, xyMarker);
		mask.close();
		return xyMarker;
	}
	
	/**
	 * Mask everything that is not in a rectangle
	 * @param Mat mask is the image to get masked
	 * @param int x is the x index of the top left of the rectangle
	 * @param int y is the y index of the top left of the rectangle
	 * @param int width is the width of the rectangle
	 * @param int height is the height of the rectangle.
	 * @return Mat representation of masked image.
	 */
	Mat maskRectangle(Mat mask, int x, int y, int width, int height) {
		UByteRawIndexer idx = mask.createIndexer();
		
		for (int r = 0; r < mask.cols(); r++) {
			for (int c = 0; c < mask.rows(); c++) {
				// Both bounds are strict, so x = 100 with width 50 keeps columns 101 to 149, 49
				// columns; r is the column and c the row.
				if (r > x && r < x+width && c > y && c < y+height) {
					idx.put(c, r, 255);
				} else {
					idx.put(c, r, 0);
				}
			}
		}
		
		idx.close();
		return mask;
	}
	
	/**
	 * Mask everything that is not in a rectangle. Sets all values outside of the range of 
	 * the rectangle to black.
	 * @param BufferedImage img is the image to get masked
	 * @param int x is the x index of the top left of the rectangle
	 * @param int y is the y index of the top left of the rectangle
	 * @param int width is the width of the rectangle
	 * @param int height is the height of the rectangle.
	 * @return BufferedImage representation of masked image.
	 */
	BufferedImage maskRectangle(BufferedImage img, int x, int y, int width, int height) {
		IplImage iplImg = getGrayScaleImage(img);
		Mat m = maskRectangle(new Mat(iplImg.clone()), x, y, width, height);
		
		// Returns the mask itself, 255 inside the rectangle and 0 elsewhere, as an image.
		return IplImageToBufferedImage(iplImage(m));
	}
	
	/** 
	 * Combine two images with a bitwise AND
	 * @param BufferedImage original first image.
	 * @param BufferedImage masked the mask image.
	 * @return BufferedImage the combined image.
	 */
	BufferedImage applyMaskToBufferedImage(BufferedImage original, BufferedImage masked) {
		IplImage org1 = getGrayScaleImage(original);
		IplImage iplmask = getGrayScaleImage(masked);
		Mat originalMat = new Mat(org1);
		Mat maskedMat = new Mat(iplmask);
		// The AND keeps each pixel of the original only where the mask is set; the result is
		// written into maskedMat.
		opencv_core.bitwise_and(originalMat, maskedMat, maskedMat);
		return IplImageToBufferedImage(iplImage(maskedMat));
	}
	
	
	
	public BufferedImage backgroundSubtractor(BufferedImage background, BufferedImage image) {
		IplImage iplBackground = getGrayScaleImage(background);
		IplImage iplimage = getGrayScaleImage(image);
		Mat backgroundMat = new Mat(iplBackground);
		Mat imageMat = new Mat(iplimage);
		Mat subtractMat = new Mat();
		// subtracted = img - bkg
		opencv_core.subtract(imageMat, backgroundMat, subtractMat);
		BufferedImage subtractedImage = IplImageToBufferedImage(iplImage(subtractMat));
		iplBackground.close();
		iplimage.close();
		backgroundMat.close();
		imageMat.close();
		subtractMat.close();
		return subtractedImage;
	}
	
	public int pdmsWhitePixelCount(IplImage img, double threshold) {
		Mat src = new Mat(img);
		// This thresholds src in place, then counts pixels strictly above threshold.
		opencv_imgproc.threshold(src, src, threshold, 255, 0);
		UByteRawIndexer idx = src.createIndexer();
		int pixelCount=0;
		for (int r = 0; r < src.cols(); r++) {
			for (int c = 0; c < src.rows(); c++) {
				// Only pixels turned to 255 are counted, that is, those strictly above threshold.
				if (idx.get(c, r) == 255) {
					pixelCount++;
				}
			}
		}
		idx.close();
		return pixelCount;
	}
	
	/**
	 * Mask rows and columns that interfere with finding the Z marker
	 * 
	 * @param img IplImage The image to apply the mask to (destructively)
	 * @param wallIndex column index of the right wall
	 */
	public IplImage maskCenterChannelAndTopPixels(IplImage img, int wallIndex) {
		Mat src = new Mat(img);
		UByteRawIndexer idx = src.createIndexer();
		
		for (int r = 0; r < src.rows(); r++) {
			for (int c = 0; c < src.cols(); c++) {
				// The top 75 rows and every column beyond wallIndex - 20 are zeroed: with
				// wallIndex 900, columns 881 and up are cleared.
				if (r < 75) {
					// clear top of the image
					idx.put(r, c, 0);
				} else if (c > wallIndex - 20) { // right wall - or close to it
					idx.put(r, c, 0);
				} 
			}
		}
		idx.release();
		
		// The returned header covers the same pixels as img, which has been modified in place.
		return iplImage(src);
	}
}
