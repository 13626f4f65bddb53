package controller.chipAlignment;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_imgproc.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter.ToIplImage;

public class ImageProcessor {
	private static final Logger log = LogManager.getLogger(ImageProcessor.class);
	private final List<CvRect> possibleReferences = new LinkedList<CvRect>();
	public boolean saveImages;
	private final ToIplImage iplConverter = new ToIplImage();
	private final Java2DFrameConverter java2dConverter = new Java2DFrameConverter();
	/**
	* Detect Z-marker on a given image
	*/
	public int[] detectZMarker(IplImage image, Graphics debugG) {
		CvMemStorage storage = CvMemStorage.create();
		CvSeq contours = new CvSeq();
		// A return of zero means no contours were found, so there is nothing to match.
		if ( cvFindContours( image, storage, contours, Loader.sizeof(CvContour.class), CV_RETR_LIST, CV_CHAIN_APPROX_SIMPLE, cvPoint(0,0)) == 0) {
			return null;
		}

		possibleReferences.clear();
		if (saveImages && debugG != null){
			debugG.setColor(Color.GREEN);
		}
		for ( CvSeq ptr = contours; ptr != null; ptr = ptr.h_next() ) {
			CvRect boundbox = cvBoundingRect(ptr, 0);
			// Debug drawing happens only when saveImages is set and a Graphics is given. The label
			// shows width, height and fill ratio for boxes in a wider size window than the one
			// matched below.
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

			if (boundbox.width() > 45 && boundbox.width() < 75 && boundbox.height() > 140 && boundbox.height() < 170) {
				for (CvRect ref : possibleReferences) {
					int deltax = Math.abs(boundbox.x() - ref.x());
					int deltay = Math.abs(boundbox.y() - ref.y());
					// A second box of the same size that sits 85 to 115 px to the side of an
					// earlier one, at about the same height, completes the pair. Only the top-left
					// corner of the later box is returned, as a two-element array.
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
						return new int[]{boundbox.x(), boundbox.y()};
					}
				}
				// A candidate is added only after it has been compared with the earlier ones, so
				// it never pairs with itself. The list is cleared at the start of each call.
				possibleReferences.add(boundbox);
			}

			double area = cvContourArea( ptr, CV_WHOLE_SEQ, 0);
			double mult = boundbox.width() * boundbox.height();
			double ratio = area / mult;

			// A ratio above 0.8 means the contour fills more than 80% of its bounding box, so it
			// is close to a solid rectangle.
			if (boundbox.width() > 170 && boundbox.width() < 300 &&
					boundbox.height() > 100 && boundbox.height() < 210 &&
					ratio > 0.8) {
				//check child
				boolean hasChild = false;
				for (CvSeq ptr2 = contours; ptr2 != null; ptr2 = ptr2.h_next()) {
					CvRect boundbox2 = cvBoundingRect(ptr2, 0);
					// Skips the box itself, any box not fully inside it, and boxes 10 px or
					// smaller on either side. Anything left counts as an inner contour and rules
					// the rectangle out.
					if ((boundbox.x() == boundbox2.x() && boundbox.y() == boundbox2.y() &&
							boundbox.width() == boundbox2.width() && boundbox.height() == boundbox2.height()) ||
							boundbox.x() > boundbox2.x() || boundbox.y() > boundbox2.y() ||
							(boundbox.x() + boundbox.width()) < (boundbox2.x() + boundbox2.width()) ||
							(boundbox.y() + boundbox.height()) < (boundbox2.y() + boundbox2.height()) ||
							boundbox2.width() <= 10 || boundbox2.height() <= 10)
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
					// A filled rectangle yields six values: centre x and y, then box x, y, width
					// and height. Callers can tell this from the pair result by the array length.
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
		// Steps run in this order: bright spots are capped, a box blur evens out noise, gradients
		// bring out edges, the 5% strongest gradients are kept, and a 5-px majority filter cleans
		// the binary mask.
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

	public synchronized IplImage convertToIplImage(BufferedImage image) {
		// The converters are shared fields, so calls are serialized.
		return iplConverter.convert(java2dConverter.convert(image));
	}

	public IplImage getGrayScaleImage(BufferedImage image) {
		IplImage src = convertToIplImage(image);
		IplImage gray = null;

		// A gray input is cloned, so the result is an image separate from the converted one.
		// Colour input is converted from BGR channel order.
		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			gray = cvCloneImage(src);
		} else {
			// color image >>> grayscale image
			CvSize size = new CvSize(src.width(), src.height());
			gray = cvCreateImage(size, IPL_DEPTH_8U, 1);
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
		return copyImage(original, original.getType());
	}

	public BufferedImage copyImage(BufferedImage original, int type) {
		// Drawing into a new image converts the pixels to the requested type.
		BufferedImage copy = new BufferedImage(original.getWidth(), original.getHeight(), type);
		Graphics g = copy.getGraphics();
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
		int minPixel = 999999, maxPixel = -1;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				// Only the low byte (blue channel) is read. For gray images every channel holds
				// the same value.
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
			// This maps each level to its cumulative share of pixels, scaled to the top bin. If
			// half the pixels are at or below level j, then j maps to (length-1)/2. norm is
			// indexed by 0..255, so the histogram needs at least 256 bins.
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
		// For a 100x100 image and a ratio of 0.95, cut is 9500. The first level where the running
		// count exceeds 9500 becomes the cut point, and only brighter pixels turn white.
		int cut = (int)(image.getWidth() * image.getHeight() * ratio);
		int cutPoint = 0;
		// When cut is 0, the freshly created binary image is returned unwritten, so every pixel is
		// black.
		if (cut > 0) {
			int sum = 0;
			for (int i = 0; i < hist.length; i++) {
				sum += hist[i];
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
		BufferedImage output = copyImage(image);
		int[][] imageValues = new int[image.getWidth()][image.getHeight()];
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				imageValues[x][y] = image.getRGB(x,y) & 0xFF;
			}

		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				// kernelWidth must be odd. An even width makes the window one sample wider per
				// axis than the values array holds.
				int[] values = new int[kernelWidth * kernelWidth];
				for (int i = -kernelWidth/2; i <= kernelWidth/2; i++) {
					for (int j = -kernelWidth/2; j <= kernelWidth/2; j++) {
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
		// A non-binary input is only logged. Pixels that are not exactly 255 count as black.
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
				// This is a majority vote, and ties go to white. An odd kernel never ties.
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
		// The array is assumed to be rectangular and non-empty, since image[0] sets the output
		// size.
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
				// The window spans offsets -radius/2 up to radius/2 - 1 on each axis, clamped at
				// the image edges.
				for (int i = -radius/2; i < radius/2; i++) {
					for (int j = -radius/2; j < radius/2; j++) {
						sum += imageValues[Math.max(Math.min(x+i, width), 0)]
								[Math.max(Math.min(y+j,height), 0)];
					}
				}
				sum /= radius * radius;
				output.setRGB(x, y, new Color(sum, sum, sum).getRGB());
			}
			return output;
	}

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
				// This is a directional gradient kernel with edge clamping. Negative sums are
				// possible, so the values are rescaled afterwards.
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
					if (maxSum - minSum == 0)
						output.setRGB(x, y, new Color(0,0,0).getRGB());
					else {
						// For example, with min -100 and max 300, a sum of 100 maps to 200*255/400
						// = 127. A uniform result is painted black.
						int val = (((int)sobel[x][y] - minSum) * 255 / (maxSum - minSum));
						output.setRGB(x, y, new Color(val,val,val).getRGB());
					}
				}
			return output;
	}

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
		// This finds the 51-level histogram window that holds the most pixels. maxSumIndex is the
		// centre of that window.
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
				// For example, if the densest window is centred at 120, every pixel above 145 is
				// set to 145.
				if (pixel > maxSumIndex + width/2)
					output.setRGB(x, y, new Color(maxSumIndex + width / 2, maxSumIndex + width / 2, maxSumIndex + width / 2).getRGB());
			}
		return output;
	}

}
