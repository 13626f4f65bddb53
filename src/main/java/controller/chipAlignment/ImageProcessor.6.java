package controller.chipAlignment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import javafx.util.Pair;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgproc;

/**
 * Finds alignment features in camera frames. Every brightness test reads only the low 8 bits of
 * getRGB, which is the blue channel.
 */
public class ImageProcessor {

	/**
	 * Returns the right-most column that fits the triangle template. If nothing matches it returns
	 * (0,0), not null. debug may be null.
	 */
	public Point findTriangleTipSmall(BufferedImage real, BufferedImage debug) {
		int[] histogram = computeHistogram(real);
		int max = 0;
		// histSums[k] is the sum of bins k-29..k, so each window is indexed by its right end and a
		// peak sits sumWidth bins right of its start.
		long[] histSums = new long[histogram.length];
		int sumWidth = 30;
		for (int i = 0; i < histogram.length; i++) {
			max = Math.max(max, histogram[i]);
			for (int j = 0; j < sumWidth && (i + j < histSums.length); j++) {
				histSums[i + j] += histogram[i];
			}
		}
		long maxSum = 0;
		long[] histSumPeaks = new long[histSums.length];
		// Keeps only local maxima: a value must beat the one before it and not be exceeded by the
		// one after it, so on a plateau only the first entry survives.
		for (int i = 0; i < histSums.length; i++) {
			maxSum = Math.max(maxSum, histSums[i]);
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
		
		int peak1 = 0;
		for (int i = 0; i < histogram.length; i++) {
			if (histogram[i] > 0) {
				// Shifted by sumWidth to match the right-end indexing of histSums.
				peak1 = i + sumWidth;
				break;
			}
		}
		int peak2 = peak1 + 1;
		for (int i = peak2 + 1; i < histSumPeaks.length; i++) {
			if (histSumPeaks[i] > histSumPeaks[peak2]) {
				peak2 = i;
			}
		}
		
		boolean[][] binaryImage = new boolean[real.getHeight()][real.getWidth()];
		
		// The threshold sits a third of the way from the darkest window towards the strongest
		// peak, capped 50 levels above peak1. For example, peak1=40 and peak2=160 give
		// (40+130*2)/3=100, which is capped to 90.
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
		
		boolean[][] smoothed = binaryImage;
		
		int maxWrong = 2;
		Point rightMost = new Point(0, 0);
		boolean finished = false;
		int rightMax = 0;
		int rightMin = Integer.MAX_VALUE;
		boolean fast = true;
		boolean tipRequired = true;
		// Rows 0 and 1 are {dx,dy} end offsets of the lower and upper edges, each sampled at i/5
		// steps. Row 2 holds two column offsets, then a start row offset and a row span for the
		// two vertical lines.
		int[][] targets = new int[][] {
			{-140, 120}, {-140, -120}, {-180, -155, -125, 250}
		};
		// With fast set, the scan stops after the first column that holds a match. It still
		// finishes that column so rows can be averaged.
		for (int x = smoothed[0].length - 1; x >= 0 && (!fast || !finished); x--) {
			for (int y = 0; y < smoothed.length; y++) {
				int good1 = 0;
				int good2 = 0;
				int start = 1;
				if (tipRequired) {
					start = 0;
				}
				// With tipRequired, sample 0 (the candidate pixel itself) counts too. Otherwise it
				// is skipped and only checked below.
				for (int i = start; i <= 5 && good1 <= maxWrong; i++) {
					int dx = x + targets[0][0]*i/5;
					int dy = y + targets[0][1]*i/5;
					if (dx < 0 || dy >= real.getHeight()) {
						good1++;
					} else if (!smoothed[dy][dx]) good1++;
				}
				for (int i = start; i <= 5 && good1 <= maxWrong && good2 <= maxWrong; i++) {
					int dx = x + targets[1][0]*i/5;
					int dy = y + targets[1][1]*i/5;
					if (dx < 0 || dy < 0) {
						good2++;
					} else if (!smoothed[dy][dx]) good2++;
				}
				boolean g1 = true;
				boolean g2 = true;
				for (int i = 0; i <= 5 && good1 <= maxWrong && good2 <= maxWrong && g1 && g2; i++) {
					int dx1 = x + targets[2][1], dx2 = x + targets[2][0];
					int dy = y + targets[2][2] + targets[2][3]*i/5;
					if (dx1 < 0 || dy < 0 || dy >= real.getHeight()) {
						g1 = false; break;
					}
					if (!smoothed[dy][dx1]) { g1 = false; break; }
					if (dx2 < 0 || dy < 0 || dy >= real.getHeight()) {
						g2 = false; break;
					}
					if (!smoothed[dy][dx2]) { g2 = false; break; }
				}
				// Each failed vertical line adds one miss to both edges, so two failed lines alone
				// use up maxWrong=2.
				if (!g1) {
					good1++; good2++;
				}
				if (!g2) {
					good1++; good2++;
				}
				if (good1 <= maxWrong && good2 <= maxWrong && (!tipRequired || smoothed[y][x])) {
					boolean drawDebug = debug != null;
					for (int i = 0; i <= 5 && drawDebug; i++) {
						int dx = x + targets[0][0]*i/5;
						int dy = y + targets[0][1]*i/5;
						int dx2 = x + targets[1][0]*i/5;
						int dy2 = y + targets[1][1]*i/5;
						int dx3 = x + targets[2][1];
						int dx4 = x + targets[2][0];
						int dy3 = y + targets[2][2] + targets[2][3]*i/5;
						int c = 150 + (good1 + good2)*25/4;
						int c2 = 0x37 + (good1 + good2)*200/4;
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
					// Matches in the same column collapse to the middle of their row range. For
					// example, hits at rows 100 and 140 give row 120.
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
				// Plots use 2 px per bin, with the baseline at 4/5 of the height and full scale at
				// 3/5 of the height.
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
		
		return rightMost;
	}
	
	/**
	 * Returns the right-most tip of the dark triangle, or the point inside the tip when inside is set.
	 * Returns null when no triangle is found.
	 */
	public Point findTriangleTip(BufferedImage real, BufferedImage debug, boolean tipRequired, boolean fast, boolean inside) {
		// whiten columns whose average brightness is low
		int[] verticalSums = computeVerticalSums(real);
		// Columns are whitened in the caller's image, so real is changed after this call.
		for (int i = 0; i < verticalSums.length; i++) {
			verticalSums[i] /= real.getHeight();
		}
		for (int i = 0; i < verticalSums.length; i++) {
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
		
		// Unlike the small variant, peak1 is always the first window, not the first non-empty bin.
		int peak1 = sumWidth;
		int peak2 = peak1 + 1;
		for (int i = peak2 + 1; i < histSumPeaks.length; i++) {
			if (histSumPeaks[i] > histSumPeaks[peak2]) {
				peak2 = i;
			}
		}
		
		boolean[][] binaryImage = new boolean[real.getHeight()][real.getWidth()];
		
		// Halfway threshold. For example, peak1=30 and peak2=150 give (30+120)/2=75, which is
		// under the cap of 80.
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
		
		boolean[][] smoothed = binaryImage;
		
		int maxWrong = 2; // allowed number of missed samples per edge
		Point rightMost = new Point(0, 0);
		boolean finished = false;
		int rightMax = 0;
		int rightMin = Integer.MAX_VALUE;
		for (int x = smoothed[0].length - 1; x >= 0 && (!fast || !finished); x--) {
			for (int y = 0; y < smoothed.length; y++) {
				int good1 = 0;
				int good2 = 0;
				int start = 1;
				if (tipRequired) {
					start = 0;
				}
				for (int i = start; i <= 5 && good1 <= maxWrong; i++) {
					int dx = x - 280*i/5;
					int dy = y + 240*i/5;
					if (dx < 0 || dy >= real.getHeight()) {
						good1++;
					} else if (!smoothed[dy][dx]) good1++;
				}
				for (int i = start; i <= 5 && good1 <= maxWrong && good2 <= maxWrong; i++) {
					int dx = x - 280*i/5;
					int dy = y - 240*i/5;
					if (dx < 0 || dy < 0) {
						good2++;
					} else if (!smoothed[dy][dx]) good2++;
				}
				boolean g1 = true;
				boolean g2 = true;
				for (int i = 0; i <= 5 && good1 <= maxWrong && good2 <= maxWrong && g1 && g2; i++) {
					// The vertical lines lie 310 and 350 px left of the candidate and run from 250
					// above it to 250 below.
					int dx1 = x - 310, dx2 = x - 350;
					int dy = y - 250 + 500*i/5;
					if (dx1 < 0 || dy < 0 || dy >= real.getHeight()) {
						g1 = false; break;
					}
					if (!smoothed[dy][dx1]) { g1 = false; break; }
					if (dx2 < 0 || dy < 0 || dy >= real.getHeight()) {
						g2 = false; break;
					}
					if (!smoothed[dy][dx2]) { g2 = false; break; }
				}
				if (!g1) {
					good1++; good2++;
				}
				if (!g2) {
					good1++; good2++;
				}
				if (good1 <= maxWrong && good2 <= maxWrong && (!tipRequired || smoothed[y][x])) {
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
		// Steps leftwards along the triangle's axis, up to 280 px. Each column is bounded by the
		// same 280:240 slopes as the edges. The loop stops at the first column where a light gap
		// between two dark runs closes.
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
					if (smoothed[j][dx]) {
						topStart = j;
					}
				}
			}
			for (int j = dy2; j >= dy1 && (botStart == -1); j--) {
				if (dx >= 0 && j >= 0 && j < real.getHeight()) {
					if (smoothed[j][dx]) {
						botStart = j;
					}
				}
			}
			// topEnd is the first light row after the top dark run, and botEnd is where dark
			// resumes below it.
			for (int j = topStart; j <= botStart; j++) {
				if (dx >= 0 && j >= 0 && j < real.getHeight()) {
					if (smoothed[j][dx]) {
						if (topEnd != -1 && j > 0 && !smoothed[j - 1][dx]) {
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
		// Computed even when inside is false. Only the return value depends on finished.
		Point insideTip = new Point(tipX, (topEnd + botEnd)/2);

		if (finished) {
			if (inside) {
				return insideTip;
			}
			return rightMost;
		}
		return null;
	}
	
	/**
	 * Scores every 5th pixel by counting pure-white samples on a line running up and to the left.
	 * Returns the best point, or null unless more than 30 samples were white.
	 */
	public Point detectDiagonal2(BufferedImage image, int[] broken, int[] intact) {
		int[][] values = new int[image.getWidth()][image.getHeight()];
		int maxValue = 0;
		int maxX = 0;
		int maxY = 0;
		for (int x = 0; x < image.getWidth(); x+= 5) {
			for (int y = 0; y < image.getHeight(); y+= 5) {
				int value = 0;
				boolean good = true;
				for (int w= 0; w < broken.length; w++) {
					// A candidate must lie at least 50 px right of every broken wall and outside
					// [intact-50, intact+400) for every intact wall.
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
					for (int i = 0; i < 230 && y - i > 0 && x - i - 30 > 0; i+=5) {
						int j = 255 * i / 230;
						// Integer division makes this 1 only for a value of 255, so partly bright
						// pixels add nothing.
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
	 * Debug view of the same score as detectDiagonal2. It returns a new BGR copy of image with
	 * every best-scoring cell circled.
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
					// Only the first maximum gets a label, but all tied cells get circles.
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
	
	/**
	 * debug must not be null, because its Graphics is taken first. retVal[0], if given, receives
	 * the best score, which is 0 when no broken wall is found.
	 */
	public Point detectTriangle(BufferedImage image, BufferedImage debug, int[] retVal) {
		Graphics g = debug.getGraphics();

		opencv_core.IplImage grayScale = getGrayScaleImage(image);
		opencv_core.IplImage smooth = getGrayScaleImage(image);
		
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
		// The native images must be released on this early exit as well.
		if (broken.length == 0) {
			g.dispose();
			opencv_core.cvReleaseImage(grayScale);
			opencv_core.cvReleaseImage(smooth);
			if (retVal != null) retVal[0] = 0;
			return null;
		}
		// The heavy 51x51 median removes fine texture, so that only the large dark shapes drive
		// the filter.
		opencv_imgproc.cvSmooth(grayScale, smooth, opencv_imgproc.CV_MEDIAN, 51, 51, 0, 0);
		
		// sparse filter: weighted sample offsets along the diagonal and vertical edges of the triangle
		List<Pair<Point, Integer>> sparseFilter = new LinkedList<Pair<Point, Integer>>();
		int minFilterX = 100, maxFilterX = image.getWidth() - 20; // only a horizontal subsection is searched
		// Weights total zero (20*(-4) + 20*4 + 3*1 + 3*(-1)), so a uniform area scores 0 when
		// every sample falls inside the image.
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
		opencv_core.Mat mat = new opencv_core.Mat(smooth);
		UByteRawIndexer sI = (UByteRawIndexer) mat.createIndexer();
		
		int COL = 16, ROW = 16;
		
		// One cell per 16x16 block. The +1 covers a partial block at the edge.
		long[][] sparseFilterOutput = new long[(int)(sI.cols()/COL)+1][(int)(sI.rows()/ROW)+1];
		
		g.setColor(Color.magenta);
		long maxValue = 0;
		Point maxPoint = null;
		for (int x = minFilterX; x < maxFilterX; x+= COL) {
			for (int y = 0; y < sI.rows(); y+= ROW) {
				boolean good = false;
				for (int i = 0; i < broken.length; i++) {
					// Only positions 220 to 470 px right of a broken wall are scored, so other
					// cells stay 0 and are skipped when drawing.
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
					// Negative scores clamp to blue and to a 1 px square.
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
		// smooth is released only after the indexer on mat is no longer read.
		g.dispose();
		mat.close();
		opencv_core.cvReleaseImage(grayScale);
		opencv_core.cvReleaseImage(smooth);
		
		// The long score is narrowed to int here.
		if (retVal != null) retVal[0] = (int) maxValue;
		return maxPoint;
	}
}
