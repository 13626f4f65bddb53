package controller.chipAlignment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_core.CvRect;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_imgproc;

/**
 * Computational methods for detecting the XY Marker and Chip Wall.
 */
@SuppressWarnings("deprecation")
public class ImageProcessor {

	/**
	 * Each row gives the minimum and exclusive maximum column distance between successive
	 * vertical-derivative edges in detectXYMarkerExtra: edge i to j, j to k, and k to l.
	 */
	public static final int[][] XY_WIDTH_REQUIREMENTS = {
			//min width, max width
			{50, 200},
			{1, 120},
			{20, 150}
	};
	
	
	public boolean saveImages = false;  //this is used to capture images for debugging, set to false to avoid IO and speed up


	/**
	 * Debugging tool, detects how focused an image is.
	 * @param image
	 * @param debug
	 * @return detection score, higher is better.
	 */
	public float computeSharpnessChamberWall(BufferedImage image, BufferedImage debug) {
		Graphics g = debug.getGraphics();	
		
		IplImage grayScale = getGrayScaleImage(image);

		// The 51x51 median removes fine texture so that only broad edges survive the diagonal
		// averaging.
		opencv_imgproc.cvSmooth(grayScale, grayScale, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);

		Mat mat = new Mat(grayScale);
		UByteRawIndexer sI = mat.createIndexer();

		double angle = .95;
		float[] maxConvs = new float[31];
		for(int a = 0; a < maxConvs.length; a++) { 
			// Holds one average per diagonal: rows-100 diagonals starting on the left edge, then
			// cols-99 starting on the top edge. For a 480x640 image that is 380 + 541 = 921
			// entries.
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
				// Each pass is offset by 5 pixels so the 31 passes do not overdraw one another on
				// the debug image.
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
			// The 25 derivatives in a window telescope, so conv[i] equals diagonalAverages[i] -
			// diagonalAverages[i+25]. It is the brightness drop across 25 diagonals, and
			// deriv.length-49 keeps every window inside deriv.
			float[] conv = new float[deriv.length-49];
			float maxConv = 0;
			int maxConvIndex = -1;

			for(int i = 0; i < conv.length; i++) {



				for(int j = i; j < i + 25; j++) {
					conv[i] -= deriv[j];
				}

				// The -1 check makes the first window the starting maximum even if every drop is
				// negative.
				if(conv[i] > maxConv || maxConvIndex == -1) { 
					maxConv = conv[i];
					maxConvIndex = i;
				}
			}
			// Moves the index from the start of the window to 25 steps on, matching the +25 offset
			// used when plotting conv.
			maxConvIndex += 25;

			

			int yIntercept = 0;
			// Indices past rows-100 belong to diagonals that start on the top edge, so their
			// intercept lies above the image and is negative.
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
			
			// Over the 31 passes the slope runs from 0.95 to 0.95 + 30*0.01 = 1.25. The score
			// returned is the largest drop found at any slope.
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
	 * Tries each detected wall in turn and returns the first six-value result whose scores clear
	 * both thresholds. Returns null when no wall yields a marker.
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
				// The slice ends wallOffset pixels before the wall, and its start is clamped to 0.
				// Only walls at least clipWidth from the left edge are considered.
				clipStartX = Math.max(walls[w] - clipWidth-wallOffset, 0);
				BufferedImage subImage = image.getSubimage(clipStartX, 0, clipWidth, image.getHeight());
				verticalSlice = copyImage(subImage);
			}
		}
		else {
			if(walls[w] < image.getWidth() - clipWidth) {
				clipStartX = walls[w] + wallOffset;
				// The width is capped so the slice never runs past the right edge of the image.
				BufferedImage subImage = image.getSubimage(clipStartX, 0, Math.min(clipWidth, image.getWidth()-(walls[w]+wallOffset)), image.getHeight());
				verticalSlice = copyImage(subImage);
			}
		}

		if(verticalSlice != null) {

			IplImage gray = getGrayScaleImage(verticalSlice);
			opencv_imgproc.cvSmooth(gray, gray, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);

			int[] horizontalSums = new int[gray.height()];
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
				// Pairs a rising row edge (positive derivative) with an edge 140 to 240 rows below
				// it. The score is positive only when that lower edge falls.
				for(int j = i+140; horizontalDerivative[i] > 0 && j < horizontalDerivative.length && j <= i+240; j++) {
					int score = -horizontalDerivative[i]*horizontalDerivative[j];
					if(score > highestScoreH) {
						highestScoreH = score;
						highestScoreHIndex1 = i;
						// Derivative j lies between rows j and j+1, so j+1 is the first row past
						// the falling edge.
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

			// The debug text prints score/10000 against 12, which is this same threshold.
			if(highestScoreH > 120000) {


				BufferedImage subImage = verticalSlice.getSubimage(0, highestScoreHIndex1, verticalSlice.getWidth(), highestScoreHIndex2 - highestScoreHIndex1);
				BufferedImage horizontalSlice = copyImage(subImage);
				
				gray = getGrayScaleImage(horizontalSlice);
				opencv_imgproc.cvSmooth(gray, gray, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);

				int[] verticalSums = new int[gray.width()];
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
					// The sign checks on i, j and k require falling, rising, falling edges.
					// Because the first three factors multiply to a positive value, the product
					// can beat zero only when edge l rises.
					for(int j = i+XY_WIDTH_REQUIREMENTS[0][0]; verticalDerivative[i] < 0 && j < verticalDerivative.length && j < i+XY_WIDTH_REQUIREMENTS[0][1]; j++) {
						for(int k = j+XY_WIDTH_REQUIREMENTS[1][0]; verticalDerivative[j] > 0 && k < verticalDerivative.length && k < j+XY_WIDTH_REQUIREMENTS[1][1]; k++) {
							for(int l = k+XY_WIDTH_REQUIREMENTS[2][0]; verticalDerivative[k] < 0 && l < verticalDerivative.length && l < k+XY_WIDTH_REQUIREMENTS[2][1]; l++) { 
								// The cast widens the first factor, so the chained product is
								// computed in long. Four derivatives of column sums would overflow
								// int.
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
					
					// The debug text prints score/1e9 against 20, which is this same 2e10
					// threshold.
					if(highestScoreV > 20000000000l) {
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

				if(highestScoreV > 20000000000l) {
					if(saveImages) {
						captureImage(debugImage, "XY Marker Wall Detection SUCCESS");
						debugG.dispose();
					}

					// The marker X is the midpoint between the first falling edge and the pixel
					// after the second falling edge.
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
		// Tests thresholds 0 to 254 only, with values treated as grey levels. Thresholds that
		// leave either class empty keep zero variances.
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
			// This skips empty classes and also any threshold whose low class has a single
			// repeated value. If every threshold is skipped, for example with empty input, 999999
			// is returned.
			if(lowVariance[t] == 0) continue;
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
		if(image == null) throw new NullPointerException();

		int[] toReturn = null;		
		IplImage gray = getGrayScaleImage(image); 

		// The loop visits only index 0, and copy[0] is already set. The subtract-average branch
		// therefore runs only when otsuWholeImage returns null.
		IplImage[] copy = new IplImage[11];

		IplImage thresholded = otsuWholeImage(gray);
		copy[0] = thresholded;

		List<CvRect> bigBoxes = new LinkedList<CvRect>();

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


			// Each thresholded copy is released right after use. The grey image is released before
			// detectXYMarkerExtra, which builds its own.
			opencv_core.cvReleaseImage(copy[i]);
			// A point whose first three values are all zero counts as no detection.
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

}
