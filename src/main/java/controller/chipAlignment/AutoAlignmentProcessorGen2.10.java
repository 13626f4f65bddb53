package controller.chipAlignment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Alignment steps for finding intensity peaks, focusing on the Z marker and building Z search
 * targets.
 */
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {

	/** Instance of log4J logger for printing messages */
	private static final Logger log = LogManager.getLogger(BatchProcessor.class
			.getName());

	/**
	 * Responsible for finding the index of peaks in a array of doubles.
	 * 
	 * @param arr
	 *            the array to find peaks in.
	 * @param peakWidth
	 *            the smallest distance a peak can be from 0 or the last peak
	 * @param extendFirstPeakTo
	 *            the first peak can be extended to this position
	 * @param slopeDistance
	 *            the gap between calculating the previous and next slope
	 *            direction
	 * @return the indexes of the peaks in the array.
	 */
	private int[] findPeaksIndex(double[] arr, int peakWidth,
			int extendFirstPeakTo, int slopeDistance) {

		ArrayList<Integer> peaks = new ArrayList<>();

		//Assume the previous points slope is the same as the initial points slope
		int i = slopeDistance;
		boolean slope = slopeDirection(arr[i], arr[0]);
		boolean previousSlope = slopeDirection(arr[i], arr[0]);

		for (; i < arr.length - slopeDistance; i++) {

			slope = slopeDirection(arr[i], arr[i - slopeDistance]);
			previousSlope = slopeDirection(arr[i], arr[i + slopeDistance]);

			// A peak needs arr[i] strictly above both arr[i - slopeDistance] and arr[i +
			// slopeDistance], so flat tops never count. arr must be longer than slopeDistance.
			if (slope && previousSlope) {
				// Found a new peak. Keep the peak index in a temp variable for
				// now.
				int peakIndex = i;

				// Check if there are any previous peaks
				if (peaks.size() > 0) {


					// If a peak is too close to the previous peak (ie. the two
					// peaks are less than peakWidth away)
					// keep whichever peak has the largest value
					// If the peak is larger, overwrite the previous

					if (peaks.get(peaks.size() - 1) + peakWidth < peakIndex
							&& peakIndex > extendFirstPeakTo
							|| !(arr[peakIndex] > arr[peaks.get(peaks.size() - 1)])) {

						if (peaks.get(peaks.size() - 1) + peakWidth < peakIndex) {
							// Valid peak found, add to the ArrayList
							peaks.add(peakIndex);
						}

					} else {
						peaks.set(peaks.size() - 1, peakIndex);
					}

				} else {
					// This is the first peak, add it directly.
					peaks.add(peakIndex);
				}
			}
		}

		//Take just the top-3 peaks
		ArrayList<Integer> trimmedPeaks = keepTop3PeakIndexes(arr, peaks);
		//convert ArrayList<int> to int[]
		int[] peakIndexes = new int[trimmedPeaks.size()];
		int index = 0;
		for(Integer val : trimmedPeaks)
		{
			peakIndexes[index++] = val;
		}


		// Return an int[] version of the ArrayList
		if(trimmedPeaks.size()==0)
		{
			return new int[0];
		}
		return peakIndexes;
	}
	// Keeps at most the 3 highest peaks, expected from the 2 walls and the
	// center cluster, ordered by index.
	private ArrayList<Integer> keepTop3PeakIndexes(double[] arr, ArrayList<Integer> peaks) {
		//first create a hashmap to store the values of the peaks
		HashMap<Integer, Double> map = new HashMap<>();
		for (Integer peakIndex : peaks) {
			map.put(peakIndex, arr[peakIndex]);
		}

		//comparator ordering the entries by peak value
		Comparator<Map.Entry<Integer, Double>> valueComparator
				= new Comparator<Map.Entry<Integer,Double>>() {
			@Override
			public int compare(Map.Entry<Integer, Double> e1, Map.Entry<Integer, Double> e2) {
				Double v1 = e1.getValue();
				Double v2 = e2.getValue();
				return v1.compareTo(v2);
			}
		};
		//now put the entry set into a list
		Set<Map.Entry<Integer, Double>> entries = map.entrySet();
		List<Map.Entry<Integer, Double>> listOfPeaks = new ArrayList<>(entries);
		//sort the list
		Collections.sort(listOfPeaks, valueComparator.reversed());
		//if there are more than 3 peaks, remove the ones below the top 3
		if(listOfPeaks.size()>3)
		{
			for(int i=listOfPeaks.size() - 1; i>=3; i--)
			{
				listOfPeaks.remove(i);
			}
		}
		//sort the peaks by index
		ArrayList<Integer> sortedPeakCopy = new ArrayList<>();
		for(int i=0; i<listOfPeaks.size(); i++)
		{
			sortedPeakCopy.add(listOfPeaks.get(i).getKey());
		}
		Collections.sort(sortedPeakCopy);
		//return the sorted peaks
		return sortedPeakCopy;
	}

	/**
	 * Responsible for testing if the current value is higher or lower than the
	 * previous or next value
	 * 
	 * @param val
	 *            current value to look for change at
	 * @param previous
	 *            the value at the previous index
	 * @return true or false depending on if the current value is higher (+ve
	 *         slope direction) than the previous
	 */
	private boolean slopeDirection(double val, double previous) {
		// Equal values count as not rising.
		return (val - previous) > 0;
	}

	/**
	 * Single 101-position sweep through the same X/Z diagonal as focusOnZMarker. Moves to the
	 * position sharpest in column 0 and always returns true.
	 */
	private boolean focusOnZMarkerNew() throws InterruptedException {
		log.trace("Beginning focus on Z Marker.");
		mBatchProcessor = new BatchProcessor<>(appData.getNumThreads());
		BatchProcessor.TaskFunction func = new BatchProcessor.TaskFunction() {

			@Override
			public Object execute(ImageProcessor imgPr, BufferedImage image) {
				int[] point = imgPr.detectZMarker(image);
				// A missing marker, or one with 2 or fewer values, scores {0, 0}.
				if (point == null || point.length <= 2) {
					return new double[] { 0, 0 };
				}
				double[] result = imgPr.calcSharpnessOfZMarker(image, point);
				return result;
			}
		};
		float offset = .001f;
		int stageTimes = 101;

		float xPos = this.servoCommunicator.getXPos();
		float yPos = this.servoCommunicator.getYPos();
		float zPos = this.servoCommunicator.getZPos();

		float[][] targets = new float[stageTimes][3];

		for (int i = 0; i < targets.length; i++) {
			// 101 samples give delta from -0.05 to +0.05 in Z. X moves half as far the other way,
			// from +0.025 to -0.025.
			float delta = offset * (i - targets.length / 2);
			targets[i][1] = yPos;
			targets[i][2] = zPos+ delta;
			targets[i][0] = xPos + -.5f * delta;
		}

		mBatchProcessor.newBatch(targets.length, func);
		for (int i = 0; i < targets.length; i++) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1],
					targets[i][2]);
			mBatchProcessor.addImage(getCamImage(), i);
		}
		List<Object> results = mBatchProcessor.getResults();
		mBatchProcessor.stopThreads();

		// The row length is taken from the first result, and results is emptied while being
		// copied.
		double[][] resultsArray = new double[results.size()][((double[]) results.get(0)).length];
		double max = 0;
		double min = Double.MAX_VALUE;
		int maxIndex = 0;

		for (int i = 0; i < resultsArray.length; i++) {
			resultsArray[i] = (double[]) results.remove(0);
			// Ties keep the earliest index. Only column 0 picks the position.
			if (resultsArray[maxIndex][0] < resultsArray[i][0]) {
				maxIndex = i;
			}
			max = Math.max(max, resultsArray[i][0]);
			min = Math.min(min, resultsArray[i][0]);
		}

		double[][] resultsInvert = new double[resultsArray[0].length][resultsArray.length];

		for (int i = 0; i < resultsArray.length; i++) {
			for (int j = 0; j < resultsArray[0].length; j++) {
				resultsInvert[j][i] = resultsArray[i][j];
			}
		}

		appData.setDataset_score(resultsInvert[0], resultsInvert[1],
				resultsInvert[2], resultsInvert[3]);

		BufferedImage debugOutput = new BufferedImage(resultsArray.length * 2,
				500, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = debugOutput.getGraphics();

		for (int i = 0; i < resultsArray.length - 1; i++) {
			g.setColor(Color.red);
			g.drawLine(
					i * 2,
					(int) (debugOutput.getHeight() * 1 / 5 + debugOutput
							.getHeight() * 3 / 5
							* (resultsArray[i][2] - min) / (max - min)), i * 2
							+ 1, (int) (debugOutput.getHeight() * 1 / 5
							+ debugOutput.getHeight() * 3 / 5
							* (resultsArray[i + 1][2] - min) / (max - min)));
		}

		g.dispose();
		try {
			// The name has one-second resolution, so two runs in the same second write the same
			// file.
			ImageIO.write(debugOutput, "png",
					new File("debugOutput" + System.currentTimeMillis() / 1000
							+ ".png"));
		} catch (IOException e) {
			log.error("Writing debugOutput image", e);
		}

		servoCommunicator.moveAllAbsolute(targets[maxIndex][0],
				targets[maxIndex][1], targets[maxIndex][2]);
		return true;
	}

	/**
	 * Attempts to focus on the ZMarker at the wall of the channel. Does a very
	 * coarse focus search followed by a smaller more accurate focus search,
	 * then a very small more accurate focus search.
	 * 
	 * @return true for success
	 * @throws InterruptedException
	 */
	private boolean focusOnZMarker() throws InterruptedException {

		log.trace("Beginning focus on Z Marker.");
		// Focus on Z-Marker.
		// Number of positions sampled in each stage.
		int[] stageTimes = { 11, 11, 11 };
		// Scale of the moves. Units not important.
		float[] offset = { .035f, .005f, .001f };
		// Sharpness values for both sides of the channel.
		HashMap<Integer, Double> top = new HashMap<Integer, Double>();
		HashMap<Integer, Double> bot = new HashMap<Integer, Double>();
		// Score of the stage.
		int[] score = new int[stageTimes[0]];
		float[] xPos = new float[stageTimes[0]];
		float[] yPos = new float[stageTimes[0]];
		float[] zPos = new float[stageTimes[0]];

		// index of the current best position.
		int best = 0;
		// Start on the first stage.
		int stage = 0;
		// Set this as the current pos till we find a new best pos.
		float[] bestPosition = servoCommunicator.getPos();
		// Thread pool to do the sharpness calcs.
		mBatchProcessor = new BatchProcessor<Object>(appData.getNumThreads());

		// The task that will be ran in the thread pool.
		BatchProcessor.TaskFunction function = new BatchProcessor.TaskFunction() {

			@Override
			public Object execute(ImageProcessor imgP, BufferedImage image) {
				int zmark[] = imgP.detectZMarker(image);
				double rtn[] = { 0, 0 };
				if (zmark != null && zmark.length > 2) {
					rtn = imgP.calcSharpnessOfZMarker(image, zmark);
				}
				return rtn;
			}

		};
		// While we have not searched all the stages.
		while (stage <= 2) {
			log.trace("Starting stage " + stage + "/2 of focus on ZMarker");

			// if we chose the last pos last time then go around again.
			do {

				// move back to the best pos
				servoCommunicator.moveAllAbsolute(bestPosition[0],
						bestPosition[1], bestPosition[2]);

				// Centre the marker in camera XY before the sweep, then refresh X and Y since that
				// move changes them.
				int zmark[] = imgP.detectZMarker(getCamImage());
				if(zmark != null)
				{
					servoCommunicator.moveXYRelativeCameraSpace(zmark[0],zmark[1]);
				}				
				// update the best position to the most recent one in case it has
				// moved
				bestPosition[0] = servoCommunicator.getXPos();
				bestPosition[1] = servoCommunicator.getYPos();

				// stores the data values that will be displayed to the user.
				float[][] graphData = new float[3][stageTimes[stage]];
				// stores the position of the stage as we move it.
				float[][] targets = new float[stageTimes[stage]][2];
				// generate the test positions.
				float yTarget = bestPosition[1];
				// Positions span plus or minus 5 steps around the best. In stage 0 that is Z plus
				// or minus 0.175. X moves by -0.5 times the Z change, so X is minus or plus
				// 0.0875.
				for (int i = 0; i < targets.length; i++) {
					targets[i][1] = bestPosition[2]
							+ (i - targets.length / 2) * offset[stage];
					targets[i][0] = bestPosition[0] + (i - targets.length / 2)
							* offset[stage] * -.5f;
				}

				servoCommunicator.moveAllAbsolute(targets[0][0], yTarget,
						targets[0][1]);

				//shake the microscope and reset to the beginning
				servoCommunicator.moveAllRelative(0.02f, 0, -0.02f);
				servoCommunicator.moveAllRelative(-0.01f, 0, 0.01f);

				// start a new batch of sharpness calculations.
				mBatchProcessor.newBatch(stageTimes[stage], function);

				String level = "Stage = " + stage + ", ";

				// loop over all the positions of this stage.
				for (int i = 0; i < stageTimes[stage]; i++) {
					// move to the next position.
					servoCommunicator.moveAllAbsolute(targets[i][0], yTarget,
							targets[i][1]);

					// queue the image for processing.
					mBatchProcessor.addImage(getCamImage(), i);
				}

				List<Object> blah = mBatchProcessor.getResults();
				for (int i = 0; i < blah.size(); i++) {
					double[] rtny = (double[]) blah.get(i);
					top.put(i, rtny[0]);
					bot.put(i, rtny[1]);

					graphData[0][i] = (float) rtny[0];
					graphData[1][i] = (float) rtny[1];

					xPos[i] = targets[i][0];
					yPos[i] = yTarget;
					zPos[i] = targets[i][1];
					// "/" marks a position where no marker was found, because the task returned 0,
					// and "#" one where it was found.
					if (rtny[0] == 0) {
						level += "/";
					} else {
						level += "#";
					}
				}

				log.trace(level);

				// dump the results to arrays and sort to determine a score.
				double[] temp_top = new double[stageTimes[stage]];
				double[] temp_bot = new double[stageTimes[stage]];

				for (int i = 0; i < stageTimes[stage]; i++) {
					temp_top[i] = top.get(i);
					temp_bot[i] = bot.get(i);
				}

				Arrays.sort(temp_top);
				Arrays.sort(temp_bot);

				// Each position's score is the sum of the ascending ranks (0..10) of its top and
				// bottom sharpness. Values matching 0 add nothing, so a position seen sharpest on
				// both sides scores 10 + 10 = 20.
				for (int i = 0; i < stageTimes[stage]; i++) {
					for (int j = 0; j < stageTimes[stage]; j++) {
						if (compareDoubles(top.get(i), temp_top[j], .0001)
								&& !compareDoubles(temp_top[j], 0,
										.0001)) {
							score[i] += j;
						}
						if (compareDoubles(bot.get(i), temp_bot[j], .0001)
								&& !compareDoubles(temp_bot[j], 0,
										.0001)) {
							score[i] += j;
						}
					}
				}

				for (int i = 0; i < stageTimes[stage]; i++) {
					if (score[i] > score[best]) {
						best = i;
					}
				}

				// Shift both curves so the lowest sharpness plots at 0. The peak series is
				// non-zero only at best.
				float valueOffset = (float) Math.min(temp_top[0], temp_bot[0]);

				graphData[2] = new float[stageTimes[stage]];
				for (int j = 0; j < graphData[0].length; j++) {
					graphData[0][j] -= valueOffset;
					graphData[1][j] -= valueOffset;
				}
				graphData[2][best] = (float) (temp_top[temp_top.length - 1] - valueOffset);

				this.appData.setDataset_score(graphData, new String[] { "Top",
						"Bot", "Stage " + stage + " Peak" });

				// best holds the highest score, so 0 here means every position scored 0, for
				// example when no image showed the marker.
				if (score[best] == 0) {
					// can't find the ZMarker.
					log.trace("The best score was 0, failure");
					return false;

				}

				// set the best pos as the current pos.
				log.trace("The best position was " + (best + 1) + "/"
						+ stageTimes[stage]);

				bestPosition[0] = xPos[best];
				bestPosition[1] = yPos[best];
				bestPosition[2] = zPos[best];

				imgP.captureImage(
						getCamImage(),
						"Focus ZMarker best X="
								+ servoCommunicator.getXPos() + ", Y="
								+ servoCommunicator.getYPos() + ", Z="
								+ servoCommunicator.getZPos());

				log.trace("Moved to position " + (best + 1) + ":" + zPos[best]
						+ "=" + servoCommunicator.getPos()[0] + ","
						+ servoCommunicator.getPos()[1] + ","
						+ servoCommunicator.getPos()[2]);

				// Scores restart each round. The length is taken from stage 0, which fits because
				// every stage has 11 positions.
				score = new int[stageTimes[0]];

				// repeat while the best pos was a corner pos, ie. a pos on the
				// outside of the searched area.
			} while (best == stageTimes[stage] - 1
					|| best == stageTimes[stage] - 2 || best == 0 || best == 1);
			// go to the next stage.
			stage++;

			imgP.captureImage(
					getCamImage(),
					"Focus ZMarker best final X="
							+ servoCommunicator.getXPos() + ", Y="
							+ servoCommunicator.getYPos() + ", Z="
							+ servoCommunicator.getZPos());
		}

		// Move to the best position in steps.
		servoCommunicator.moveAllAbsolute(bestPosition[0] + .02f,
				bestPosition[1], bestPosition[2] - .02f);
		servoCommunicator.moveAllAbsolute(bestPosition[0] + .01f,
				bestPosition[1], bestPosition[2] - .01f);
		servoCommunicator.moveAllAbsolute(bestPosition[0], bestPosition[1],
				bestPosition[2]);

		int zmark[] = imgP.detectZMarker(getCamImage());
		if(zmark != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(zmark[0],zmark[1]);
		}
		mBatchProcessor.stopThreads();
		return true;

	}


	/**
	 * Responsible for creating the list of all targets to search.
	 * 
	 * @return List of Global Z Targets
	 */
	private List<float[]> createGlobalSearchTargets() {
		List<float[]> targetPositions = new LinkedList<>();
		List<float[]> farTargets = new LinkedList<>();
		float[] target = new float[3];
		
		//First target should always be the current spot
		target[0] = this.servoCommunicator.getXPos();
		target[1] = this.servoCommunicator.getYPos();
		target[2] = this.servoCommunicator.getZPos();
		targetPositions.add(target);


		target = appData.getLeftZ();
		// Stored positions are accepted only with X and Z above .1.
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous left Z to search targets");
		}

		target = appData.getRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous right Z to search targets");
		}
		// The left running average becomes the grid centre when valid. The right one then only
		// becomes an extra target, otherwise it is the centre.
		float[] useAverage = null;
		float[] leftavg = appData.getRunningAvgLeftZ();
		if (leftavg != null && leftavg[0] > .1f && leftavg[2] > .1f
				&& leftavg[2] > .1f) {
			useAverage = leftavg;
			log.trace("Added running avg left Z to search targets");
		}
		target = appData.getRunningAvgRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			if(useAverage == null)
			{
				useAverage = target;
			}
			else
			{
				targetPositions.add(target);
			}
			log.trace("Added running avg right Z to search targets");
		}
		// At least one running average must pass the check above, or useAverage is null here.
		int xdirection = -1;
		int zdirection= -1;
		int xjumps = 0;
		int zjumps = 0;
		final float X_JUMPS = 0.3f;
		final float Z_JUMPS = 0.1f;
		// Z offsets run 0, +0.1, -0.1, +0.2, -0.2 ... +0.5, and X offsets per row run 0, +0.3,
		// -0.3, +0.6, -0.6. This gives up to 50 targets, nearest first. An out-of-range Z still
		// advances the pattern and uses up one of the 10 rows.
		for(int z = 0; z < 10; z++){
			float zValue = useAverage[2] + (Z_JUMPS*zdirection*zjumps);
			if(zValue <= 0 || zValue >= appData.getZLimit())
			{
				zdirection *= -1;
				if(zdirection == 1)
				{
					zjumps++;
				}
				continue;//out of range
			}
			xjumps = 0;
			xdirection = -1;
			for(int x = 0; x < 5; x++){
				target = new float[3];
				target[0] = useAverage[0] + (X_JUMPS*xdirection*xjumps);
				target[1] = useAverage[1];
				target[2] = zValue;
				targetPositions.add(target);
				xdirection *= -1;
				if(xdirection == 1)
				{
					xjumps++;
				}
			}

			zdirection *= -1;
			if(zdirection == 1)
			{
				zjumps++;
			}
		}
		for(int index = 0; index < farTargets.size(); index++)
		{
			targetPositions.add(farTargets.get(index));
		}
		return targetPositions;	
	}
	
	
	/**
	 * Responsible for creating the list of all targets to search.
	 * 
	 * @return List of Global Z Targets
	 */
	private List<float[]> createGlobalSearchTargetsCOC() {
		List<float[]> targetPositions = new LinkedList<>();
		float[] target = new float[3];
		
		//First target should always be the current spot
		target[0] = this.servoCommunicator.getXPos();
		target[1] = this.servoCommunicator.getYPos();
		target[2] = this.servoCommunicator.getZPos();
		targetPositions.add(target);


		target = appData.getLeftZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous left Z to search targets");
		}

		target = appData.getRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous right Z to search targets");
		}
		// The left running average is never added here. The right one is added only when the left
		// is valid too.
		float[] useAverage = null;
		float[] leftavg = appData.getRunningAvgLeftZ();
		if (leftavg != null && leftavg[0] > .1f && leftavg[2] > .1f
				&& leftavg[2] > .1f) {
			useAverage = leftavg;
			log.trace("Added running avg left Z to search targets");
		}
		target = appData.getRunningAvgRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			if(useAverage == null)
			{
				useAverage = target;
			}
			else
			{
				targetPositions.add(target);
			}
			log.trace("Added running avg right Z to search targets");
		}
		return targetPositions;	
	}
	/**
	 * Creates the queue of Z search targets, using the mean of the running
	 * average left and right Z heights.
	 * 
	 * @return the Z search queue
	 */
	public ZSearchQueue createZSearchTargets(boolean leftSideOnly, float leftZAverageY, float rightZAverageY,
			float leftWallX, float rightWallX, float wallZ) {

		// Both running averages must be non-null. Z 2.0 and 2.4 give a centre Z of 2.2.
		return new ZSearchQueue(leftSideOnly, leftZAverageY, rightZAverageY,
			leftWallX, rightWallX, wallZ, (appData.getRunningAvgLeftZ()[2] + appData.getRunningAvgRightZ()[2]) / 2);
	}

	// Returns the first unbroken channel wall within wallWidth of pixel 640,
	// or -1 if there is none.
	private int isWallInCenter(int[] wallPositions, int wallWidth)
			throws InterruptedException {
		if (wallPositions != null) {
			for (int wallIndex = 0; wallIndex < wallPositions.length; wallIndex++) {
				// Bounds are strict: with wallWidth 20, positions 621 to 659 qualify. A fresh
				// camera image is checked for each candidate, first match in array order.
				if (wallPositions[wallIndex] > 640 - wallWidth
						&& wallPositions[wallIndex] < 640 + wallWidth) {

					if (!imgP.isChannelWallBroken(getCamImage(),
							wallPositions[wallIndex])) {
						return wallPositions[wallIndex];
					}
				}
			}
		}
		return -1;
	}


}
