package controller.chipAlignment;

import enums.AlignmentMode;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_core.Scalar;
import org.bytedeco.javacpp.opencv_imgproc;

import view.chipAlignment.ChipAlignmentGUI;

public class ImageProcessor {
	private static final Logger log = LogManager.getLogger(ImageProcessor.class);

	/**
	 * Pixels are read through a UByteRawIndexer, so a single-channel 8-bit image is expected.
	 */
	public double epiXyFourierRegionScore(IplImage img) {
		opencv_core.IplImage convertedIpl = img;
		
		opencv_core.Mat src = new opencv_core.Mat(convertedIpl);

		UByteRawIndexer indexer = src.createIndexer();
		
		// xright xleft yupper ylower
		int[][] indexarr = {{287, 234, 238, 226},{287, 234, 255, 242},{407, 354, 255, 242},{407, 354, 238, 226}};

		
		//total normalization value
		double normalbybox = 0;
		
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				// indexer.get takes the row first. This sums the top-left 100x100 block, and
				// dividing by 10000 below gives that block's mean.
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
			size += (indexarr[i][0] - indexarr[i][1] + 1) * (indexarr[i][2] - indexarr[i][3] + 1);
		}
		

		src.release();
		indexer.release();
		
		// The score is the mean of the four boxes minus the mean of the reference block. For
		// example, box sum 291600 and block sum 500000 give 100 - 50 = 50.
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
	  int i, j;
	  boolean c = false;
	  // This uses the even-odd rule: c flips at each edge that a ray running right from the point
	  // crosses. j trails i, so the first pass tests the closing edge from the last vertex to the
	  // first.
	  for (i = 0, j = nvert-1; i < nvert; j = i++) {
	    // The straddle test guarantees verty[j] != verty[i], so the division never divides by
	    // zero. The crossing x uses integer division, so points on or very near an edge may fall
	    // either way.
	    if ( ((verty[i]>testy) != (verty[j]>testy)) &&
	     (testx < (vertx[j]-vertx[i]) * (testy-verty[i]) / (verty[j]-verty[i]) + vertx[i]) )
	       c = !c;
	  }
	  return c;
	}
	
	public int[] getPixelsInAllPolygons(BufferedImage b, ImageJProcessor imjP) {
		// Pixels are concatenated in polygon order, so a pixel inside several overlapping polygons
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
		ArrayList<Integer> pixelArr = new ArrayList<Integer>();
		IplImage ipli = getGrayScaleImage(b);
		opencv_core.Mat src = new opencv_core.Mat(ipli);
		UByteRawIndexer srcIndexer = src.createIndexer();
		int width = b.getWidth();
		int height = b.getHeight();
		
		boolean pointInPoly = false;
		// The x loop is outer, so values come out column by column. The cost is width * height *
		// vertex count.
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
		opencv_core.Mat src = new opencv_core.Mat(ipli);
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
		opencv_core.Mat src = new opencv_core.Mat(new IplImage(convertToIplImage(img)));
		// With a binary type, pixels above min become max and the rest become 0, so max is the
		// output value, not an upper bound. This works in place on src.
		opencv_imgproc.threshold(src, src, min, max, threshBinary);
		BufferedImage ret = IplImageToBufferedImage(new IplImage(src));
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
	public opencv_core.Point getZMarkerPointPDMSGen2(BufferedImage img,
			double threshold) {
		opencv_core.Mat src = new opencv_core.Mat(new IplImage(convertToIplImage(img)));
		// Type 0 is binary thresholding: pixels above threshold become 255 and the rest 0.
		opencv_imgproc.threshold(src, src, threshold, 255, 0);
		BufferedImage thresholdedImage = IplImageToBufferedImage(new IplImage(src));	

		int yPos = calculateYPosOfZMarkerPDMSGen2(thresholdedImage);
		int xPos = 0;
		int whitePixelCnt = 0;
		UByteRawIndexer indexer = src.createIndexer();
		
		// Find the x position
		for (int row = 0; row < img.getWidth()-150; row++) {
			if (indexer.get(yPos, row) > 0) {
				whitePixelCnt++;
			}
			xPos = row;
			if (whitePixelCnt > 100 && indexer.get(yPos, row) == 0) {
				break;
			}
		}

		opencv_core.Point center = new opencv_core.Point(xPos,yPos);

		if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			// The overlay is drawn after center is computed, so it does not change the result.
			opencv_imgproc.circle(src, center, 2, new Scalar(255,0,255,255));
			opencv_imgproc.line(src, new opencv_core.Point(0,yPos), new opencv_core.Point(thresholdedImage.getWidth()-1, yPos), new Scalar(255,0,255,255));
			opencv_imgproc.line(src, new opencv_core.Point(xPos, 0), new opencv_core.Point(xPos, thresholdedImage.getHeight()-1), new Scalar(255,0,255,255));
			
			showImage(IplImageToBufferedImage(new IplImage(src)), "Z Marker");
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
		// The cast truncates, e.g. mean 40.7 with multiplier 1.5 gives 61.05, which becomes 61.
		return (int)(mean * multiplier);
	}
	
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
		// An empty region leaves pixels at 0 and the mean becomes NaN, which calculateThreshold
		// casts to 0. The end bounds are exclusive.
		mean /= pixels;
		indexer.release();
		return mean;
	}

	/**
	 * Finds the y-dimension pixel value of the z marker for the PDMS Gen 2 device.
	 * @param BufferedImage which is thresholded and NOT derotated.
	 */
	public int calculateYPosOfZMarkerPDMSGen2(BufferedImage img) {
		
		int[] hslices = computeHorizontalSumsPadded(img, 200, 100);
		int n = 7; // 7 slices
		double[] movingAVG = calculateMovingAverage(hslices, n);
		double[] discreteDerivative = discreteDerivative(movingAVG);
		int[] upwardslope = new int[discreteDerivative.length];
		int[] downwardslope = new int[discreteDerivative.length];
		for (int i = 0; i < discreteDerivative.length; i++) {
			// Only moderate slopes count here. Steps of 450 or more in either direction are
			// ignored, as are steps of 100 or less.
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
		// positiveSlopeInRow[i] ends as 1 only when upwardslope[i] through upwardslope[i+6] are
		// all 1, so it marks the start of a run of seven rising rows. negativeSlopeInRow does the
		// same for falling rows. The last n entries stay 0, and the "!= 0" test stops the AND
		// chain once a run breaks.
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
		
		// The scan runs from the end to find the last rising run. It stops before index 0, so 0
		// also means not found. The falling run is then searched for at or after that index.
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

		// This is the midpoint of the two edges, e.g. positiveIndex 120 and negativeIndex 160 give
		// 140. If neither run is found, both stay 0 and the result is 0.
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
			double sum = array[i];
			// With slices 7, n/2 is 3, so entries 3 to length-4 are filled and j takes the values
			// 1 and 2. That sums array[i] and two neighbours on each side before dividing by 7.
			// The slope bounds in calculateYPosOfZMarkerPDMSGen2 are applied to these values, so
			// changing the summed count or the divisor rescales them.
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
	opencv_core.Point xyMarkerCentroidPDMSGen2(opencv_core.Mat xyMarker, int xTopLeft, int yTopLeft, int boxLength, double threshold, 
			IWebInterfaceController iwic) throws InterruptedException {

		// This thresholds the caller's Mat in place. calculateCentroid counts only pixels equal to
		// 255, which this binary threshold produces.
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
	public opencv_core.Point calculateCentroid(Mat mat, int xTopLeft, int yTopLeft, int boxLength, 
			IWebInterfaceController iwic) throws InterruptedException {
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
		
		// With no 255 pixels in the box, n is 0 and both centroids become NaN; the int cast below
		// turns NaN into 0. Only PDMS mode catches this, through the x == 0 and y == 0 tests.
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
		
		return new opencv_core.Point((int) xCentroid, (int) yCentroid);
	}

	private void standardDevOfCentroidRegion(int xTopLeft, int yTopLeft, int boxLength, UByteRawIndexer idx, int n,
			double xCentroid, double yCentroid, IWebInterfaceController iwic) throws InterruptedException {
		// Std dev, has to be outside the loop do there is no bias.
		double xStd = 0.0, yStd = 0.0;
		for (int i = xTopLeft; i < xTopLeft+boxLength; i++) {
			for (int j = yTopLeft; j < yTopLeft+boxLength; j++) {
				if (idx.get(j,i) == 255) {
					xStd += Math.pow(xCentroid - i, 2);
					yStd += Math.pow(yCentroid - j, 2);
				}
			}
		}
		// This is the population deviation, dividing by n. With n of 0 both values become NaN, and
		// comparisons with NaN are false. The range check below then passes and only "within
		// bounds" is logged.
		xStd /= n;
		xStd = Math.sqrt(xStd);
		yStd /= n;
		yStd = Math.sqrt(yStd);

		AlignmentMode mode = ChipAlignmentGUI.getController().getModel().getAlignMode();
		
		log.info("Standard deviation of focus:");
		log.info("Alignment Mode: " + mode.toString());
		log.info("Xstd: " + xStd + " yStd: " + yStd);

		// The accepted spreads are 70 to 105 pixels in x and 75 to 120 in y.
		double xStdLocAvg = 87.5, yStdLocAvg = 97.5;
		double xRange = 17.5, yRange = 22.5;
		log.info("X Range {} +- {}: ", xStdLocAvg, xRange);
		log.info("Y Range {} +- {}: ", yStdLocAvg, yRange);
		// The statistic is reported before the bounds check, so failing runs are recorded too. The
		// third entry is always 0.
		iwic.addAlignmentStatistic("xy_marker_stdevs", new float[]{(float)xStd, (float)yStd, 0});

		// TODO make logging more informative with the "averages" that they are comparing to
		// out of range
		if ((Math.abs(xStd - xStdLocAvg) > xRange) || (Math.abs(yStd - yStdLocAvg) > yRange)) {
			
			// Out-of-range spreads fail only in EPI and BUBBLE modes; any other mode continues.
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
		opencv_core.Mat xyMarker  = new opencv_core.Mat(xyMarkerFullImage);
		// The clone only supplies size and type, because maskRectangle overwrites every pixel.
		Mat mask = new Mat(xyMarkerFullImage.clone());
		mask = maskRectangle(mask, xTopLeft, yTopLeft, boxLength, boxLength);
		// The mask is 255 inside the box and 0 elsewhere, so the AND keeps the marker box and
		// blacks out the rest.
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
				// The bounds are strict, so the rectangle's own edges are cleared, e.g. x 10 with
				// width 5 keeps columns 11 to 14. Here r walks columns and c walks rows.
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
		
		BufferedImage b = IplImageToBufferedImage(new IplImage(m));

		return b;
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
		// The result is written into maskedMat. The AND is bitwise, so a mask with values other
		// than 0 and 255 alters pixel values instead of only selecting them.
		opencv_core.bitwise_and(originalMat, maskedMat, maskedMat);
		return IplImageToBufferedImage(new IplImage(maskedMat));
	}
	
	
	
	public BufferedImage backgroundSubtractor(BufferedImage background, BufferedImage image) {
		IplImage iplBackground = getGrayScaleImage(background);
		IplImage iplimage = getGrayScaleImage(image);
		Mat backgroundMat = new Mat(iplBackground);
		Mat imageMat = new Mat(iplimage);
		Mat subtractMat = new Mat();
		// subtracted = img - bkg
		opencv_core.subtract(imageMat, backgroundMat, subtractMat);
		BufferedImage subtractedImage = IplImageToBufferedImage(new IplImage(subtractMat));
		iplBackground.close();
		iplimage.close();
		backgroundMat.close();
		imageMat.close();
		subtractMat.close();
		return subtractedImage;
	}
	
	public int pdmsWhitePixelCount(IplImage img, double seed) {
		Mat src = new Mat(img);
		// This thresholds src in place, then counts pixels strictly above seed.
		opencv_imgproc.threshold(src, src, seed, 255, 0);
		UByteRawIndexer idx = src.createIndexer();
		int pixelCount=0;
		for (int r = 0; r < src.cols(); r++) {
			for (int c = 0; c < src.rows(); c++) {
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
				// Rows 0 to 74 are cleared. Below them, columns from wallIndex - 19 rightward are
				// cleared, e.g. wallIndex 600 clears column 581 onward.
				if (r < 75) {
					// clear top of the image
					idx.put(r, c, 0);
				} else if (c > wallIndex - 20) { // right wall - or close to it
					idx.put(r, c, 0);
				} 
			}
		}
		idx.release();
		
		return new IplImage(src);
	}
	
}
