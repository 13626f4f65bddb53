package controller.chipAlignment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import javafx.util.Pair;

/**
 * Edge and brightness measures on images, each reading only the low (blue) byte of a pixel.
 */
public class ImageProcessor {

	/**
	 * Returns the strongest positive edge-filter response within 32 px of the tip, drawing the
	 * response map into debug when given.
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
			// With ratio 2, each step moves 6.5 px left and 6 px up. y reaches 240 before x
			// reaches -265, so each line holds 40 taps (y = 0..234).
			for (double x = 5.0; x > -265.0 && y < 235.0; x -= 13.0 / ratio, y += 12.0 / ratio) {
				// Negative taps sit i px right of the line, starting 5 px right, with weight
				// -5/(i+5): -1 at i=0, about -0.26 at i=14. The loop below mirrors them to the
				// left with positive weights.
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
		// The search window is ±32 px around the tip, clamped to x in [100, width-20). Taps
		// outside the image are skipped, not padded.
		for (int x = Math.max(minFilterX, triangle.x - radius); x < Math.min(maxFilterX, triangle.x + radius); x++) {
			for (int y = Math.max(0, triangle.y - radius); y < Math.min(bi.getHeight(), triangle.y + radius); y++) {
				long value = 0;
				for (Pair<Point, Double> element : denseFilter) {
					Point offset = element.getKey();
					if (x + offset.x >= 0 && x + offset.x < bi.getWidth() && y + offset.y >= 0
							&& y + offset.y < bi.getHeight()) {
						int colorValue = new Color(bi.getRGB(x + offset.x, y + offset.y)).getBlue();
						// The sum is cut to a long after every tap, so fractions are dropped term
						// by term, not once at the end.
						value = (long) (value + element.getValue() * colorValue);
					}
				}
				denseFilterOutput[x][y] = value;
				// maxValue starts at 0, so only positive responses count. If none occurs, maxPoint
				// stays null, the debug plot is skipped and 0 is returned.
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
			// This loop clamps to 0 rather than minFilterX, so unsearched cells read the array's
			// initial 0.
			for (int x = Math.max(0, triangle.x - radius); x < Math.min(bi.getWidth(), triangle.x + radius); x++) {
				for (int y = Math.max(0, triangle.y - radius); y < Math.min(bi.getHeight(), triangle.y + radius); y++) {
					int deltaX = Math.abs(maxPoint.x - x);
					int deltaY = Math.abs(maxPoint.y - y);
					// Only every third pixel counted from maxPoint is plotted, so the grid stays
					// aligned with the peak.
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
	 * A value is kept only where it is at least both neighbours. Plateaus survive and both ends
	 * are always 0: [1,3,3,2] gives [0,3,3,0].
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

	public int[] computeHorizontalSums(BufferedImage bi, int left, int right) {
		left = Math.max(left, 0);
		int[] sums = new int[bi.getHeight()];
		for (int y = 0; y < bi.getHeight(); y++) {
			// Only the low (blue) byte of each ARGB pixel is summed, over columns [left,
			// min(right, width)).
			for (int x = left; x < bi.getWidth() && x < right; x++) {
				sums[y] += bi.getRGB(x, y) & 0xFF;
			}
		}
		return sums;
	}

	public static int[] computeHorizontalSumsPadded(BufferedImage bi, int widthpadding, int heightpadding) {
		int[] sums = new int[bi.getHeight()];
		// Rows inside the padding stay 0, but the array still spans the full height.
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

	public int[] computeVerticalSums(BufferedImage bi, int left, int right) {
		if (left < 0) {
			left = 0;
		}
		if (right < left) {
			right = left;
		}
		// There is one entry per column in [left, right). Columns past the image width stay 0, and
		// right < left yields an empty array.
		int sums[] = new int[right - left];

		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = left; x < bi.getWidth() && x < right; x++) {
				sums[x - left] += bi.getRGB(x, y) & 0xFF;
			}
		}
		return sums;
	}

	public float computeImageQuality(int[] brightness) {
		// This is the mid-tone count over black plus white. With neither, the float division gives
		// Infinity or NaN, not an exception.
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
		double stddev = standardDeviation(pixelValues);

		return (float) stddev;
	}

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
				// Both thresholds are inclusive: 50 counts as dark and 200 as bright.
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
		// The fourth entry is the standard deviation times 100, truncated: 12.345 becomes 1234.
		return new int[] { nBlack, nMiddle, nWhite, (int) (stddev * 100) };
	}

	public int getChannelWallPositionHorizontal2(BufferedImage originalbi, BufferedImage debug) {
		BufferedImage bi = removeBrightSpots(originalbi);
		Point loc = findTriangleTipSmall(bi, null);
		if (loc != null) {
			// The band is 100 columns centred 175 px left of the tip. computeVerticalSums clamps
			// its left edge to 0.
			final int X_OFFSET = loc.x - 175;
			final int WIDTH = 50;
			int sums[] = computeVerticalSums(bi, X_OFFSET - WIDTH, X_OFFSET + WIDTH);
			int[] sums2 = smoothBox(sums, 3);
			int[] noneMax3 = deriv(sums2, 5);
			int MAX_X = 0;
			int MIN_X = 0;
			for (int i = 0; i < noneMax3.length; i++) {
				if (noneMax3[i] < noneMax3[MIN_X]) {
					MIN_X = i;
				}
				// The maximum is tracked only once the minimum index has left 0, so a peak seen
				// while the minimum is still at 0 is ignored.
				if (noneMax3[i] > noneMax3[MAX_X] && MIN_X != 0) {
					MAX_X = i;
				}
			}
			// Band indices are converted back to image columns, since the band starts at X_OFFSET
			// - WIDTH.
			MIN_X = X_OFFSET - WIDTH + MIN_X;
			MAX_X = X_OFFSET - WIDTH + MAX_X;
			int[] noneMax;
			int[] noneMax2;
			int minDerivValue;
			int maxDerivValue;
			noneMax = computeHorizontalSums(bi, MIN_X, MAX_X);
			noneMax2 = new int[noneMax.length];

			noneMax2 = deriv(noneMax, 13);
			maxDerivValue = 0;
			minDerivValue = 0;
			// maxDerivValue ends on the most negative entry and minDerivValue on the most
			// positive. The result is the row midway between them: 120 and 180 give 150.
			for (int i = 0; i < noneMax.length; i++) {
				if (noneMax2[i] < noneMax2[maxDerivValue]) {
					maxDerivValue = i;
				}
				if (noneMax2[i] > noneMax2[minDerivValue]) {
					minDerivValue = i;
				}
			}
			int newmaxDerivValue = (maxDerivValue + minDerivValue) / 2;
			if (debug != null) {
				int graphWidth = (int) (originalbi.getWidth() * 0.4f);
				Graphics g = debug.getGraphics();

				for (int i = 0; i < noneMax.length - 1; i++) {
					g.setColor(Color.CYAN);
					g.drawLine(noneMax[i] / 2 / 256 + originalbi.getWidth() / 2, i,
							noneMax[i + 1] / 2 / 256 + originalbi.getWidth() / 2, i + 1);
					g.setColor(Color.GREEN);
					if (noneMax2[maxDerivValue] != 0) {
						g.drawLine(
								noneMax2[i] * graphWidth / noneMax2[maxDerivValue] + originalbi.getWidth() / 2, i,
								noneMax2[i + 1] * graphWidth
										/ noneMax2[maxDerivValue] + originalbi.getWidth() / 2,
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
					g.drawLine(X_OFFSET - WIDTH + i, originalbi.getHeight() / 2 + (noneMax3[i] * originalbi.getHeight() * 2) / 5 / maxsumvalue,
							X_OFFSET - WIDTH + i + 1,
							originalbi.getHeight() / 2 + (noneMax3[i + 1] * originalbi.getHeight() * 2) / 5 / maxsumvalue);
				}
				g.setColor(Color.blue);
				g.drawLine(MIN_X, maxDerivValue, MAX_X, maxDerivValue);
				g.drawLine(MIN_X, minDerivValue, MAX_X, minDerivValue);
				g.drawLine(MIN_X, newmaxDerivValue, MAX_X, newmaxDerivValue);
				g.drawRect(MIN_X, maxDerivValue, MAX_X - MIN_X, minDerivValue - maxDerivValue);
				g.drawString(maxDerivValue + "," + minDerivValue, 20, 20);

				g.setColor(Color.red);
				g.drawOval(loc.x - 5, loc.y - 5, 11, 11);
				g.drawOval(loc.x, loc.y, 1, 1);
				g.dispose();
			}
			return newmaxDerivValue;
		}
		// -1 means no triangle tip was found.
		return -1;
	}

	public int getChannelWallPositionHorizontal(BufferedImage bi, BufferedImage debug) {
		int sums[] = computeHorizontalSums(bi);
		int[] noneMax2 = new int[sums.length];
		int dist = 13;
		int maxDerivValue = 0;
		for (int i = dist / 2; i < sums.length - dist / 2; i++) {
			// This is the difference across 13 rows, sums[i+6] - sums[i-6], and the 6 rows at each
			// end stay 0. A negative value means the rows below are darker.
			noneMax2[i] = sums[i + dist / 2] - sums[i - dist / 2];
			// Index 0 is never written, so when no difference is negative the method returns 0.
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
		int noneMax2[] = deriv(sums, 13);
		int noneMax[] = suppressNonMaxMin(sums);
		int maxDerivValue = 0;
		for (int i = 0; i < sums.length; i++) {
			if (noneMax[i] < noneMax[maxDerivValue]) {
				maxDerivValue = i;
			}
		}
		// Zeroing the first pick lets the next scan find the second-lowest entry.
		noneMax[maxDerivValue] = 0;
		int maxDerivValue2 = 0;
		for (int i = 0; i < sums.length; i++) {
			if (noneMax[i] < noneMax[maxDerivValue2]) {
				maxDerivValue2 = i;
			}
		}
		if (noneMax2[maxDerivValue2] > 0.8 * noneMax2[maxDerivValue]) {
			// True keeps the left of the two candidates, false keeps the right one.
			if (leftorright) {
				maxDerivValue = Math.min(maxDerivValue, maxDerivValue2);
			} else {
				maxDerivValue = Math.max(maxDerivValue, maxDerivValue2);
			}
		}
		// Whatever index was chosen above, this scan ends on an index holding the global minimum
		// of noneMax2. The left/right choice survives only when it already holds that minimum, so
		// it acts as a tie-break.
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
		// debug must be non-null, since its Graphics is taken unconditionally.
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
				// Exactly 50 falls in neither count, here or in num (>50).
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
			// The largest column sum reaches 3/5 of the height above the 4/5 baseline. With height
			// 500 and sums[x] = maxsum, y = 100. maxsum must be nonzero.
			g.drawLine(x - 1, bi.getHeight() * 4 / 5 - (sums[x - 1] * bi.getHeight() *3 / 5) / maxsum,
					x, bi.getHeight()*4/5 - (sums[x] * bi.getHeight() *3/5) / maxsum);
		}
		// This runs over debug's width while vertData has bi's width, so debug must not be wider
		// than bi.
		for (int x = 1; x < sums2.length; x++) {
			g.setColor(Color.RED);
			g.drawLine(x - 1, vertData[x - 1][0], x, vertData[x][0]);
			g.setColor(Color.MAGENTA);
			g.drawLine(x - 1, bi.getHeight() - vertData[x - 1][1], x, bi.getHeight() - vertData[x][1]);
		}
		g.dispose();
	}

}
