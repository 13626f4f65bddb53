package controller.chipAlignment;

import static org.bytedeco.javacpp.opencv_core.addWeighted;
import static org.bytedeco.javacpp.opencv_core.convertScaleAbs;
import static org.bytedeco.javacpp.opencv_core.cvCloneImage;
import static org.bytedeco.javacpp.opencv_core.cvPoint;
import static org.bytedeco.javacpp.opencv_core.cvReleaseImage;
import static org.bytedeco.javacpp.opencv_core.cvScalar;
import static org.bytedeco.javacpp.opencv_imgproc.CV_MEDIAN;
import static org.bytedeco.javacpp.opencv_imgproc.Sobel;
import static org.bytedeco.javacpp.opencv_imgproc.cvCircle;
import static org.bytedeco.javacpp.opencv_imgproc.cvLine;
import static org.bytedeco.javacpp.opencv_imgproc.cvSmooth;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_core.CvRect;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_core.Size;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter.ToIplImage;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * 
 * This class performs Image Processing on captured images.
 * 
 * 
 */
public class ImageProcessor {
	private static final Logger log = LogManager.getLogger(ImageProcessor.class);

	public static final int REF_MARKER_WIDTH = 60;
	public static final int REF_MARKER_HEIGHT = 155;
	public static final int REF_MARKER_RANGE = 15;
	public static final int REF_MARKER_DELTA_X = 100;

	public static final int Z_MARKER_MIN_WIDTH = 170;
	public static final int Z_MARKER_MAX_WIDTH = 300;
	public static final int Z_MARKER_MIN_HEIGHT = 100;
	public static final int Z_MARKER_MAX_HEIGHT = 210;
	public static final int Z_MARKER_MIN_CANCEL_SIZE = 10;

	// XY Alignment Constants
	public static final int XY_SMALL_BOX_MIN_WIDTH = 10;
	public static final int XY_SMALL_BOX_MAX_WIDTH = 100;
	public static final int XY_SMALL_BOX_MIN_HEIGHT = 50;
	public static final int XY_SMALL_BOX_MAX_HEIGHT = 150;
	public static final int XY_MINIMUM_X_DIFFERENCE = 60;

	public static final int XY_BIG_BOX_MIN_WIDTH = 200;
	public static final int XY_BIG_BOX_MAX_WIDTH = 310;
	public static final int XY_BIG_BOX_MIN_HEIGHT = 170;
	public static final int XY_BIG_BOX_MAX_HEIGHT = 250;

	public static final int XY_HEIGHT_MIN = 140;
	public static final int XY_HEIGHT_MAX = 240;

	public static final long XY_VERTICAL_SLICE_MIN_SCORE = 120000;
	public static final long XY_HORIZONTAL_SLICE_MIN_SCORE = 20000000000L;

	public static final int[][] XY_WIDTH_REQUIREMENTS = { { 50, 200 }, { 1, 120 }, { 20, 150 } };

	public static final double VERTICAL_LINE_THRESHOLD = 1.5;
	private final List<CvRect> possibleReferences = new LinkedList<>();


	public static final int TRIANGLE_THRESHOLD = 3500;

	public boolean saveImages;
	public boolean saveAllImages;
	private String imageLocation = "images2/";
	private int imageCounter = 0;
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
		int[] histogram = new int[256];
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Only the low byte of the ARGB value is counted, which is the blue channel. For
				// grey images it equals the grey level, so the index is always 0..255.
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
		int width = 51;
		int maxSumLow = 0;

		// The window of 51 bins is centred on j and clipped at both ends of the histogram. Because
		// the test is strictly greater, the lowest centre wins on ties.
		for (int j = 0; j < hist.length; j++) {
			int sum = 0;
			for (int k = 0; k < width; k++) {
				int pos = j + k - (width / 2);
				if (pos < 0 || pos >= hist.length) {
					continue;
				}
				sum += hist[pos];
			}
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
				// Pixels more than half a window above the densest band are marked. With the band
				// centred at 100, that means values above 125.
				if (pixel > maxSumIndex + width / 2) {
					image.setRGB(x, y, Color.red.getRGB());
				}
			}
		}
	}

	/**
	 * New converters are made on every call and the method is synchronized, so the instance
	 * converters are not shared here.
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

			// The dialog must be built and shown on the JavaFX thread, so callers may use this
			// from any thread.
			Platform.runLater(() -> {
				// create alerts on JavaFX Thread
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle(title);
				alert.setHeaderText("");
				alert.setContentText("");
				alert.setGraphic(null);

				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.setAlwaysOnTop(true);
				// initModality is only allowed before the stage is first shown.
				stage.initModality(Modality.NONE);

				Image imageFX = SwingFXUtils.toFXImage(image, null);
				ImageView IV = new ImageView(imageFX);
				VBox imageBox = new VBox(IV);
				// An Alert needs a cancel-type button to be closable. It is hidden so only the
				// image shows.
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
	 * Adds into sumArray without clearing it first, so callers must pass a zeroed array. Columns
	 * beyond sumArray.length are skipped. Assumes a single-channel 8-bit image.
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
	 * Row counterpart of computeVerticalSums, with the same accumulation and length rules.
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
		return detectChannelWall(image, false);
	}

	public int[] detectChannelWall(BufferedImage image, boolean allowPartial) {
		if (image == null) {
			throw new NullPointerException();
		}

		IplImage gray = getGrayScaleImage(image);

		this.captureImage(image, "original.png");

		cvSmooth(gray, gray, CV_MEDIAN, 51, 51, 0, 0);

		IplImage debugImage = cvCloneImage(this.convertToIplImage(image));

		// The last 22 columns are left out of the sums. Images narrower than 24 pixels make the
		// foundLines length negative.
		int[] verticalSums = new int[gray.width() - 22];

		// Prepare converted array
		int[] verticalSumsRelu = new int[verticalSums.length];

		// Compute vertical sums
		this.computeVerticalSums(new Mat(gray), verticalSums, true);

		// Highlight vertical sums if necessary
		if (saveImages) {
			// Plotted values are scaled by 1/256 and deltas by 10/256 so they fit inside the image
			// height.
			for (int x = 0; x < gray.width() && x < verticalSums.length; x++) {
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
			verticalSumsRelu[x] = Math.max(verticalSums[x], mean);
		}

		// Prepare the delta array
		int[] delta = new int[verticalSumsRelu.length - 1];

		// Update the delta array
		for (int x = 0; x < delta.length; x++) {
			delta[x] = verticalSumsRelu[x + 1] - verticalSumsRelu[x];

			// Highlight deltas if necessary
			if (saveImages) {
				cvCircle(debugImage, cvPoint(x, mean / 256 + delta[x] * 10 / 256), 1, cvScalar(60, 130, 255, 0));
			}
		}

		int highestDeltaSoFar = -9999;
		int lowestDeltaSoFar = 9999;

		// Threshold for a peak in the deltas (and thus, the derivative)
		int DELTA_THRESHOLD = 1600;

		if (allowPartial) {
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
						foundLines[x - 1] = true;
					}

					// Highlight the found line if necessary
					if (saveImages) {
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
			captureImage(debugImage, "Channel Wall Detection");
		}

		// Release images
		cvReleaseImage(debugImage);
		cvReleaseImage(gray);

		// Prepare an array for the position of the lines
		ArrayList<Integer> positionOfLines = new ArrayList<>();

		int index = 0;

		// For each found line
		for (int x = 0; x < foundLines.length; x++) {
			if (foundLines[x]) {
				// Merge lines within 50 pixels of the previous one
				if (index != 0 && x - positionOfLines.get(index - 1) < 50) {
					positionOfLines.set(index - 1, (positionOfLines.get(index - 1) + x) / 2);
				} else {
					positionOfLines.add(x);
					index++;
				}
			}
		}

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

		IplImage gray = this.getGrayScaleImage(image);
		Mat src = new Mat(gray);
		Mat grad_x = new Mat();
		Mat abs_grad_x = new Mat();
		Mat grad_y = new Mat();
		Mat abs_grad_y = new Mat();

		// OpenCV requires smoothingKernel to be positive and odd.
		opencv_imgproc.GaussianBlur(src, src, new Size(smoothingKernel, smoothingKernel), 0);

		// Sobel writes 16-bit signed output so negative gradients survive. convertScaleAbs then
		// brings them back to 8 bits, and addWeighted saturates the sum at 255.
		int ddepth = opencv_core.CV_16S;
		Sobel(src, grad_x, ddepth, 1, 0, 3, 1, 0, opencv_core.BORDER_DEFAULT);
		convertScaleAbs(grad_x, abs_grad_x);
		Sobel(src, grad_y, ddepth, 0, 1, 3, 1, 0, opencv_core.BORDER_DEFAULT);
		convertScaleAbs(grad_y, abs_grad_y);
		addWeighted(abs_grad_x, 1, abs_grad_y, 1, 0, src);

		// The buffer can hold at most 1280 * 960 nonzero gradient pixels.
		int[] pixel = new int[1280 * 960];
		int cnt = 0;
		UByteRawIndexer sI = src.createIndexer();

		for (int y = 0; y < sI.rows(); y++) {
			for (int x = 0; x < sI.cols(); x++) {
				// Zero-gradient pixels are left out of the collected values.
				if (sI.get(y, x) != 0) {
					pixel[cnt] = sI.get(y, x);
					cnt++;
				}
			}
		}
		cvReleaseImage(gray);
		return standardDeviation(pixel);
	}

	public double standardDeviationOfImage(BufferedImage img) {

		IplImage gray = this.getGrayScaleImage(img);
		Mat src = new Mat(gray);

		int[] pixel = new int[src.cols() * src.rows()];
		int cnt = 0;

		UByteRawIndexer sI = src.createIndexer();

		for (int x = 0; x < sI.cols(); x++) {
			for (int y = 0; y < sI.rows(); y++) {
				// Pure black pixels are left out of the collected values.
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
		int halfWidth = ChipAlignmentGUI.getController()
				.getModel()
				.getBottomOfCenterChannelPixelLength();

		IplImage grayscale = this.getGrayScaleImage(image);
		cvSmooth(grayscale, grayscale, CV_MEDIAN, 51, 51, 0, 0);
		Mat gray = new Mat(grayscale);

		UByteRawIndexer sI = gray.createIndexer();
		int[] values = new int[gray.rows()];

		// Clamping keeps columns x - halfWidth through x + halfWidth inside the image. With
		// halfWidth 10 and width 1280, x ends up in 10..1269.
		if (x < halfWidth) {
			x = halfWidth;
		}

		// Keep the averaging window inside the image
		if (x > image.getWidth() - halfWidth - 1) {
			x = image.getWidth() - halfWidth - 1;
		}

		int max = -1;
		int min = 999;

		for (int y = 0; y < values.length; y++) {
			int avg = 0;
			for (int i = -halfWidth; i <= halfWidth; i++) {
				avg += sI.get(y, x + i);
			}
			values[y] = avg / ((halfWidth * 2) + 1);
			max = Math.max(max, values[y]);
			min = Math.min(min, values[y]);
		}

		// A contrast below 60 means no edge. The row count is returned, which is the same result
		// as finding no crossing below.
		if (max - min < 60) {
			gray.close();
			return values.length;
		}

		// Returns the first row brighter than the midpoint. For example, min 40 and max 200 give a
		// mid of 120.
		int mid = ((max + min) / 2);

		for (int y = 0; y < values.length; y++) {
			if (values[y] > mid) {
				gray.close();
				return y;
			}
		}
		gray.close();
		return values.length;
	}

	public boolean isChannelWallBroken(BufferedImage image, int x) {
		IplImage grayscale = this.getGrayScaleImage(image);
		cvSmooth(grayscale, grayscale, CV_MEDIAN, 51, 51, 0, 0);
		Mat gray = new Mat(grayscale);

		UByteRawIndexer sI = gray.createIndexer();
		int[] values = new int[gray.rows()];

		// The 39-column window needs 19 columns on each side. With width 1280, x stays in
		// 19..1260.
		if (x < 19) {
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
			values[y] = avg / 39;
		}

		double stddev = standardDeviation(values);

		gray.close();
		cvReleaseImage(grayscale);

		// The wall counts as broken when the averaged brightness down that column varies by more
		// than 24 grey levels.
		return (stddev > 24.0);
	}

	public void testFilesInDirectoryForNewImageAlignment(File folderPath) throws IOException {
		if (folderPath.isDirectory()) {
			File[] images = folderPath.listFiles();

			for (int i = 0; i < images.length; i++) {
				// ImageIO.read returns null for files it cannot decode, and calcSharpnessOfImage
				// then throws NullPointerException.
				BufferedImage image = ImageIO.read(images[i]);

				
				System.err.println("Sharpness Of Image: " + images[i].getName() + "      Value:    " + this.calcSharpnessOfImage(image, 15));
			}
		} else {
			System.err.println("Not a folder");
		}
	}

}
