/*
 * Runs one chip alignment pass, moving the servo axes and reading camera frames until an XY marker
 * is centred, then stores the marker and center-channel positions and writes them to the INI file.
 * run() prepares the camera and chip label, then takes one of two paths. The manual path does a
 * coarse and a fine Fourier focus and then the shared finishing routine. The automatic path tries
 * a list of start positions, finds a pair of channel walls, walks along Y to the sorting junction
 * and steps on to the marker before the same finishing routine. Focus is found by stepping Z (in
 * some sweeps with a matching X shift), scoring each frame and returning to the best-scoring step.
 * Positions, settings and chart data pass between these steps through appData and the servo and
 * image helpers held by the base class.
 */
package controller.chipAlignment.gen1;

import controller.chipAlignment.AbstractAlignmentProcessor;
import controller.chipAlignment.AlignmentUtil;
import controller.chipAlignment.CamImageObserver;
import controller.chipAlignment.ChipAlignmentController;
import controller.chipAlignment.DetectionType;
import controller.chipAlignment.INIProcessor;
import controller.chipAlignment.IServoCommunicator;
import controller.chipAlignment.IWebInterfaceController;
import controller.chipAlignment.ImageProcessor;
import controller.chipAlignment.ZSearchQueue;

import enums.AlignmentMode;
import enums.ZMarkerStatus;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import model.chipAlignment.ChipAlignmentModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacpp.PointerScope;
import org.bytedeco.opencv.opencv_core.IplImage;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Alignment processor whose search narrows from channel walls to the sorting junction and then to
 * the XY marker or a triangle, depending on the alignment mode.
 */
public class AutoAlignmentBubbleGen1 extends AbstractAlignmentProcessor {
	private static final Logger log = LogManager.getLogger(AutoAlignmentBubbleGen1.class);

	/**
	 * Treated as the frame height in pixels. A wall-bottom reading equal to it is rejected, and
	 * half of it (480) is the row used when centering on a wall during the junction walk.
	 */
	public static final int BOTTOM_OF_LARGE_IMAGE = 960;
	/**
	 * Pixel column treated as the image center. isWallInCenter measures its window around it, and
	 * the junction walk scans this column for the bottom of the wall.
	 */
	public static final int CENTER_X_OF_LARGE_IMAGE = 640;

	public AutoAlignmentBubbleGen1(IServoCommunicator sCon, ChipAlignmentModel mModel, CamImageObserver camThread,
			INIProcessor iniP, ChipAlignmentController chipAlignmentController, IWebInterfaceController iwic) {
		super(sCon, mModel, camThread, iniP, chipAlignmentController, iwic);
	}

	/**
	 * Runs the automatic path directly, without the camera setup and the cleanup that run() wraps
	 * around it.
	 */
	@Override
	public void autoAlign() {
		autoAlignment();
	}

	/**
	 * Times the manual path and reports its result. An InterruptedException is not caught here and
	 * reaches the caller.
	 */
	@Override
	public void manuallyAlign() throws InterruptedException {
		long startTime = System.currentTimeMillis();
		boolean success = manualAlignmentBubble();
		manualAlignmentFinished(startTime, success);
	}

	@Override
	public void run() {
		// Polygon defaults are loaded first because imJP is passed to fourierRegionScore in both
		// Fourier focus routines.
		imJP.loadPolygonDefaultsBubbleGen1();

		// A second argument of 1000 followed by -1 matches the pattern used below, where the -1
		// call is marked as restoring camera control after a fixed setting.
		ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000, 5);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1, 5);
		iwic.setAlignmentMode(appData.getAlignMode().toString());

		// Remembered so the finally block can turn auto exposure back on, since the finishing
		// routine switches it off.
		usingAutoExposure = appData.getAutoExposure();

		log.info("Starting AutoAlignment " + appData.getAlignMode().toString());
		chipLabel = "unknown";
		// An empty answer to the label prompt is stored as "unknown", the same as when no label is
		// requested.
		if (appData.getRequestChipName()) {
			chipLabel = AlignmentUtil.showInputMessage("What is the Chip Label?", "TCS");
			if (chipLabel.equals("")) {
				chipLabel = "unknown";
			}
		}

		// The delay total is reset before the pass so the sent statistics cover only this
		// alignment.
		servoCam.resetTotalDelay();
		long startTime = System.currentTimeMillis();
		boolean success = false;
		try {

			if (appData.getAlignMode() == AlignmentMode.MANUAL) {
				manuallyAlign();
			} else {
				autoAlignment();
			}

		} catch (Exception e) {
			// Any exception, including an interrupt, ends up here: the pass is marked aborted and
			// logged, and run() returns normally after the finally block.
			iwic.setAlignmentManualAbort(true);
			appData.setAlignAborted();
			log.error("Error in alignment.", e);
			iwic.setAlignmentManualAbort(true);
		} finally {
			stopAlignment();
			if (mBatchProcessor != null) {
				mBatchProcessor.stopThreads();
			}
			appData.setIsAligning(false);
			if (usingAutoExposure) {
				try {
					chipAlignmentController.setAutoExpose(true);
				} catch (InterruptedException e) {
				}
			}
			iwic.sendAlignmentStats();
			chipAlignmentController.autoAlignmentViewStop();
		}
	}

	/**
	 * The align mode saved before the manual pass is restored first, whether or not the pass
	 * succeeded. Flags and dialogs follow only on success.
	 */
	private void manualAlignmentFinished(long startTime, boolean success) {
		appData.resetAlignModeBeforeManualAlignment();
		ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
		if (success) {
			appData.setAlignFinished();
			long endingTime = System.currentTimeMillis();
			// Elapsed milliseconds since startTime, turned into text by condenseTime for the debug
			// dialog.
			long totalTime = endingTime - startTime;

			appData.setIsAligning(false);
			if (ChipAlignmentGUI.mExtraInfo) {
				AlignmentUtil.showDebugMessage(
						"Alignment is done, time taken = " + AlignmentUtil.condenseTime(totalTime), alertXPostition,
						alertYPostition);
			} else {
				AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
			}
		}
	}

	/**
	 * Lowers Z by 0.1 before focusing, because fourierFocus only steps upward (100 steps of 0.003,
	 * a 0.3 climb). The detailed focus then sweeps 30 steps of 0.001 centred on the coarse result.
	 */
	private boolean manualAlignmentBubble() throws InterruptedException {
		ZMarkerStatus zStatus = ZMarkerStatus.XY;
		// Native images created inside this block by the focus routines are attached to the scope
		// and released when it closes.
		try (PointerScope scope = new PointerScope()) {
			servoCommunicator.moveAllRelative(0.0f, 0.0f, -0.1f);

			fourierFocus();
			detailedFourierFocus(30, 0.001f);

			if ((zStatus == ZMarkerStatus.NOTFOUND) || (zStatus == ZMarkerStatus.FAILURE)) {
				if (zStatus != ZMarkerStatus.XY) {
					return false;
				}
			}
			return finishBubbleAlignmentFourierAlignmentBubble();

		} catch (InterruptedException e) {
			// Rethrown so run() marks the alignment aborted.
			log.error("Manual Alignment Failed.", e);
			throw e;
		}
	}

	private void autoAlignment() {
		long startTime = System.currentTimeMillis();
		boolean success = false;
		try {

			// overall exposure algorithm
			ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(true);
			// The whole automatic search runs inside one pointer scope, so native images from all
			// targets are released together at the end.
			try (PointerScope scope = new PointerScope()) {
				success = startAutoAlignmentBubbleXYOnly();
			}

		} catch (InterruptedException e) {
			// An interrupt is only logged here. success stays false, the failure dialog is shown
			// and run() sees no exception.
			log.error("Failed to auto align.", e);
		}
		// The result is reported to the camera-side communicator before the dialogs. Only a
		// success sets the finished flags.
		ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
		if (success) {
			iwic.setFinishedAligning(true);
			appData.setAlignFinished();
			long endingTime = System.currentTimeMillis();
			long totalTime = endingTime - startTime;

			appData.setIsAligning(false);
			if (ChipAlignmentGUI.mExtraInfo) {
				AlignmentUtil.showDebugMessage(
						"Alignment is done, time taken = " + AlignmentUtil.condenseTime(totalTime), alertXPostition,
						alertYPostition);
			} else {
				AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
			}
		} else {
			AlignmentUtil.showErrorMessage("Alignment Failed, please reinsert cartridge and try again", alertXPostition,
					alertYPostition);
		}
	}

	/**
	 * Records the start position, then steps Y back by the model value divided by 100 (for example
	 * 25 gives a 0.25 move toward negative Y) before trying each start position in list order.
	 */
	public boolean startAutoAlignmentBubbleXYOnly() throws InterruptedException {
		iwic.addAlignmentStatistic("start", servoCommunicator.getPos());
		// Initial Y offset before starting the search
		servoCommunicator.moveAllRelative(0.0f,
				-ChipAlignmentGUI.getController().getModel().getMoveBeforeStartingCOCAlignment() / 100f, 0.0f);

		List<float[]> searchTargets = createGlobalSearchTargetsBubble();
		int searchIndex = 0;
		while (!searchTargets.isEmpty()) {
			float[] searchTarget = searchTargets.remove(0);
			// searchIndex counts targets already tried, and the size printed is how many remain
			// after this one was removed.
			log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0]
					+ "," + searchTarget[1] + "," + searchTarget[2]);
			// Each target is an absolute X, Y, Z triple taken from
			// createGlobalSearchTargetsBubble.
			servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);
			// First detection
			ZMarkerStatus zStatus = channelWallSearchUsingSortingJunction(() -> detectTriangle());

			// Second detection
			if (zStatus == ZMarkerStatus.FAILURE) {
				// The second detection runs only after a FAILURE status. NOTFOUND from the first
				// detection skips it and moves to the next target. It restricts the search to the
				// left side and quick-focuses before every triangle check.
				log.info("Failed first detection defaulting to second.");

				zStatus = channelWallSearch(true, () -> {
					focusOnImageQuick();
					return detectTriangle();
				});

				// Second detection found something: refocus and shift the position
				if (((zStatus != ZMarkerStatus.NOTFOUND) && (zStatus != ZMarkerStatus.FAILURE))
						|| (zStatus == ZMarkerStatus.LEFT)) {
					// Reached for any status other than NOTFOUND or FAILURE, such as UNKNOWN after
					// a detection. The stage is refocused and shifted by -0.075 in X and +0.35 in
					// Y.
					focusOnImageQuick();
					servoCommunicator.moveAllRelative(-0.075f, 0.35f, 0.0f);

				}
			}
			// Pauses one second before the status decides whether to move on or finish.
			Thread.sleep(1000);
			// NOTFOUND and FAILURE try the next target. Any other status goes to the finishing
			// routine, and its result is returned without trying the remaining targets. An
			// exhausted list returns false.
			if (((zStatus == ZMarkerStatus.NOTFOUND) || (zStatus == ZMarkerStatus.FAILURE))
					&& (zStatus != ZMarkerStatus.XY)) {
				searchIndex++;
				continue;
			}

			return finishBubbleAlignmentFourierAlignmentBubble();
		}
		return false;
	}

	/**
	 * Finishes from a position near the XY marker: it nudges the stage, centres on the marker,
	 * saves the left XY position and then moves to and stores the center channel.
	 */
	public boolean finishBubbleAlignmentFourierAlignmentBubble() throws InterruptedException {
		// Auto exposure is turned off for the final frames. run() turns it back on afterwards if
		// it was on before.
		chipAlignmentController.setAutoExpose(false);

		// The four nudges, each followed by 150 ms, add up to -0.015 in X, -0.015 in Y and +0.006
		// in Z (-0.04 + 0.02 + 0.026).
		servoCommunicator.moveAllRelative(-0.015f, -0.015f, 0.0f);
		Thread.sleep(150);
		servoCommunicator.moveAllRelative(-0.04f, -0.04f, -0.04f);
		Thread.sleep(150);
		servoCommunicator.moveAllRelative(0.02f, 0.02f, 0.02f);
		Thread.sleep(150);
		servoCommunicator.moveAllRelative(0.02f, 0.02f, 0.026f);
		Thread.sleep(150);

		BufferedImage camImage = getCamImage();
		// A null shape ends the routine with false before any position is saved. Elements 2 and 1
		// are used as the camera-space X and Y of the marker.
		int[] XYMarkerShape = new ImageProcessor().getShapeOfXYMarkerFromBuffedImage(camImage);
		if (XYMarkerShape == null) {
			log.error("Failed to find XY.");
			return false;
		}
		// center on the XY marker
		servoCommunicator.moveXYRelativeCameraSpace(XYMarkerShape[2], XYMarkerShape[1]);
		// Short settle after centering so the saved position reflects the centred stage.
		Thread.sleep(150);

		log.error("XY final position");
		log.error(
				"X: " + servoCommunicator.getXPos() + " Y: " + servoCommunicator.getYPos() + " Z: " + servoCommunicator.getZPos());

		log.info("Alignment successful! Saving results and moving to center channel.");
		// The centred position becomes the left XY and its Z the left Z. The right Z is taken from
		// the right XY already stored, and the right XY is written back unchanged.
		float[] XYMARKER_LEFT = servoCommunicator.getPos();

		appData.setLeftXY(XYMARKER_LEFT);
		appData.setZLeft(XYMARKER_LEFT[2]);
		appData.setZRight(appData.getRightXY()[2]);
		appData.setRightXY(appData.getRightXY());
		// The stored final offsets are added to fixed distances. For example, a yoffset of 0.01
		// makes the Y move 0.40.
		float xoffset = appData.getFinalXOffset();
		float yoffset = appData.getFinalYOffset();

		// Raises Z by a fixed 0.035, then moves Y and then X relative to the centred marker, with
		// 500 ms pauses between them.
		float zoffset = 0.035f;
		servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(), servoCommunicator.getZPos() + zoffset);
		Thread.sleep(500);
		servoCommunicator.moveRelative(servoCommunicator.getYAxis(), 0.39f + yoffset);

		Thread.sleep(500);
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), 0.356f + xoffset);
		// Stored right after the X move, with no pause.
		appData.setCenterChannel(servoCommunicator.getPos());
		log.error("Center channel final position");
		log.error(
				"X: " + servoCommunicator.getXPos() + " Y: " + servoCommunicator.getYPos() + " Z: " + servoCommunicator.getZPos());
		// The statistics record the center-channel position and the three offsets that were
		// applied.
		iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
		iwic.addAlignmentMotorOffsets(xoffset, yoffset, zoffset);
		// The INI write decides the return value. An IOException shows a dialog and returns false,
		// although appData already holds the new positions.
		try {
			iniP.updateINI(true);
			return true;
		} catch (IOException e) {
			AlignmentUtil.showErrorMessage("Failed to update INI file");
			return false;
		}
	}

	/**
	 * Builds the ordered start positions for the automatic search: the current position first,
	 * then stored left and right Z positions and running averages that pass the check below.
	 */
	private List<float[]> createGlobalSearchTargetsBubble() {
		List<float[]> targetPositions = new LinkedList<>();
		float[] target = new float[3];
		// A new array is built for the current position so it is not shared with the appData
		// arrays added afterwards.
		target[0] = servoCommunicator.getXPos();
		target[1] = servoCommunicator.getYPos();
		target[2] = servoCommunicator.getZPos();

		// ****Add the current position****
		targetPositions.add(target);

		// ****Add the previous positions****
		// Add left position
		target = appData.getLeftZ();
		// A stored position is used only when it exists and both its X and Z exceed 0.1.
		if (target != null && target[0] > 0.1f && target[2] > 0.1f && target[2] > 0.1f) {
			targetPositions.add(target);
			log.trace("Added previous left Z to search targets");
		}
		// Add right position
		target = appData.getRightZ();
		if (target != null && target[0] > 0.1f && target[2] > 0.1f && target[2] > 0.1f) {
			targetPositions.add(target);
			log.trace("Added previous right Z to search targets");
		}

		// ****Add the previous average positions****
		// left and right average
		float[] useAverage = null;
		// The left running average is added whenever it passes the check, and it is also kept in
		// useAverage.
		float[] leftavg = appData.getRunningAvgLeftZ();
		if (leftavg != null && leftavg[0] > 0.1f && leftavg[2] > 0.1f && leftavg[2] > 0.1f) {
			useAverage = leftavg;
			targetPositions.add(leftavg);
			log.trace("Added running avg left Z to search targets");
		}
		target = appData.getRunningAvgRightZ();
		if (target != null && target[0] > 0.1f && target[2] > 0.1f && target[2] > 0.1f) {
			// The right running average is added only when the left one was also accepted.
			// Otherwise it is held in useAverage and not added. With the left average rejected,
			// the list holds at most three positions.
			if (useAverage == null) {
				useAverage = target;
			} else {
				targetPositions.add(target);
			}
			log.trace("Added running avg right Z to search targets");
		}

		return targetPositions;
	}

	/**
	 * Only logs. run() calls it from its finally block.
	 */
	@Override
	public void stopAlignment() {
		log.trace("Stopping alignment");
	}

	/**
	 * Sharpness sweep along Z with a proportional X shift. It picks the sharpest frame, or goes
	 * back to the start position when the sharpness range is too small.
	 */
	private void focusOnImageQuick() throws InterruptedException {
		int gaussianKernel = 15;
		int times = 11;
		float offset = 0.05f;

		// The BUBBLE sweep uses half the step and nearly twice the count. With integer division
		// both start 0.25 below in Z: 5 × 0.05 and 10 × 0.025.
		if (ChipAlignmentGUI.getController().getModel().getAlignMode() == AlignmentMode.BUBBLE) {
			offset = 0.025f;
			times = 21;
		}

		double[] sharpness = new double[times];
		float[] xPos = new float[times];
		float[] zPos = new float[times];
		// Saved so a flat sweep can return the stage to where focusing began.
		float originalXPos = servoCommunicator.getXPos();
		float originalZPos = servoCommunicator.getZPos();

		int best, worst;
		// The sweep is repeated, each time starting from the previous best, while the best frame
		// is one of the two at either end. This re-centres the sweep on a peak near its edge.
		do {

			// Moves back half the sweep range from the current position, which on a repeat is the
			// previous best.
			servoCommunicator.moveAllRelative(-offset * (times / 2) * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO, 0.0f, -offset * (times / 2));
			// The >= and <= tests below let later frames win ties, for both best and worst.
			best = worst = 0;
			BufferedImage image = getCamImage();
			// Index 0 is scored before the stepping loop so best and worst have a starting value.
			sharpness[0] = imgP.calcSharpnessOfImage(image, gaussianKernel);
			imgP.captureImage(image, "Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[0]);
			zPos[0] = servoCommunicator.getZPos();
			xPos[0] = servoCommunicator.getXPos();
			for (int i = 1; i < times; ++i) {
				// move 1/2 in x and 1 in z then take an image
				servoCommunicator.moveAllRelative(offset * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO, 0.0f, offset);
				image = getCamImage();
				sharpness[i] = imgP.calcSharpnessOfImage(image, gaussianKernel);
				imgP.captureImage(image, "Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[i]);
				zPos[i] = servoCommunicator.getZPos();
				xPos[i] = servoCommunicator.getXPos();
				if (sharpness[i] >= sharpness[best]) {
					best = i;
				}
				if (sharpness[i] <= sharpness[worst]) {
					worst = i;
				}
			}

			// Update the sharpness data on the chart
			// We normalize the dataset so that the lowest point is 0.0.
			float[] data = new float[sharpness.length];
			for (int i = 0; i < sharpness.length; ++i) {
				data[i] = (float) (sharpness[i] - sharpness[worst]);
			}
			appData.setDataset_score(new float[][] { data }, new String[] { "sharpness" });

			// Reject a frame with insignificant drops in sharpness.
			if ((sharpness[best] - sharpness[worst]) > 1.5) {
				// Sharpness range above 1.5: the stage goes to the best frame's X and Z and keeps
				// Y. For example, best 14.0 and worst 11.2 give 2.8 and are accepted, while 12.0
				// and 10.8 give 1.2 and fall to the else branch.
				servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
				imgP.captureImage(getCamImage(), "Quick focus picked best Z=" + servoCommunicator.getZPos());
			} else {
				// Insignificant sharpness score drop.
				servoCommunicator.moveAllAbsolute(originalXPos, servoCommunicator.getYPos(), originalZPos);
				// A flat sweep returns to the original X and Z and ends the method without
				// repeating.
				log.info("failed quick focus");
				imgP.captureImage(getCamImage(), "Quick focus return to before Z=" + servoCommunicator.getZPos());
				return;
			}
		} while ((best == times - 1) || (best == times - 2) || (best == 0) || (best == 1));

	}

	/**
	 * Locates the channel walls and the sorting junction, then searches for the
	 * XY marker or the triangle depending on the alignment mode.
	 * 
	 * @return XY or LEFT when found, FAILURE or NOTFOUND otherwise
	 * @throws InterruptedException
	 */
	private ZMarkerStatus channelWallSearchUsingSortingJunction(DetectionType detection) throws InterruptedException {
		// Focus comes first so wall detection works on a sharp frame.
		focusOnImageQuick();
		// Walls are detected on the frame taken after focusing.
		BufferedImage image = getCamImage();
		// Values returned are pixel columns. They are passed to moveXYRelativeCameraSpace as
		// camera-space X.
		int[] wallDetect = imgP.detectChannelWall(image);

		if (wallDetect != null && wallDetect.length > 0) {

			String infoString = "";
			int useWall = -1;
			// The last unbroken wall in array order wins. Broken walls are marked with # in the
			// log text.
			for (int i = 0; i < wallDetect.length; ++i) {
				boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
				infoString += wallDetect[i];
				if (broken) {
					infoString += "#";
				} else {
					useWall = wallDetect[i];
				}
				infoString += ", ";
			}
			log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);
			// Every detected wall was broken, so there is nothing to move to.
			if (useWall == -1) {
				return ZMarkerStatus.NOTFOUND;
			}
			// Step 2. We found a channel wall that isnt broken, so move to it
			servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight() / 2);

			// Step 2.5 Detect more channel walls.
			image = getCamImage();
			// The frame is taken again after centering on the chosen wall, and an empty result
			// ends the search.
			wallDetect = imgP.detectChannelWall(image);
			if (wallDetect == null || wallDetect.length <= 0) {
				log.trace("Failed to detect Channel Wall after moving to it.");
				return ZMarkerStatus.NOTFOUND;
			}

			infoString = "";
			for (int i = 0; i < wallDetect.length; ++i) {
				infoString += wallDetect[i] + ", ";

			}

			iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
			// Step 3. look for a buddy wall.
			log.trace("Detected Channel Wall after moving to it; wall = " + infoString);

			// Step 3.5 Look for a wall in the center region.
			final int channelWallWidth = 200;
			// Takes the first unbroken wall within 200 pixels of column 640, that is columns 441
			// to 839.
			int centerWall = isWallInCenter(wallDetect, channelWallWidth);
			if (centerWall == -1) {
				log.trace("Failed to detect Channel Wall in center of screen.");
				return ZMarkerStatus.NOTFOUND;
			}

			float channelWallOneX = servoCommunicator.getXPos();
			// Converts the pixel offset from the frame center into stage X. For a 1280-pixel
			// frame, a wall at column 800 adds (800 - 640) / 1280 = 0.125 of CAMERA_IMAGE_WIDTH.
			channelWallOneX = channelWallOneX + (((centerWall - (image.getWidth() / 2)) / (float) image.getWidth()) * IServoCommunicator.CAMERA_IMAGE_WIDTH);
			float leftWallX = -1;
			float rightWallX = -1;

			log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
			log.trace("Looking for left buddy wall");
			// Buddy walls are taken to be 0.2 apart in X. A centred wall 0.2 to the left makes the
			// confirmed wall the right one.
			servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.2f);
			image = getCamImage();
			wallDetect = imgP.detectChannelWall(image);
			if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
				rightWallX = channelWallOneX;
				leftWallX = servoCommunicator.getXPos();
				log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
				iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
			}
			// Still unpaired: try the other side at +0.19 from the confirmed wall.
			if ((leftWallX == -1) || (rightWallX == -1)) {
				log.trace("Didnt find left buddy wall, looking for right buddy wall");
				servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.2f - 0.01f);
				image = getCamImage();
				wallDetect = imgP.detectChannelWall(image);
				if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
					rightWallX = servoCommunicator.getXPos();
					leftWallX = channelWallOneX;
					log.trace("Found left buddy wall at X = " + leftWallX);
					iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
				}
			}
			// Step 3.5 if we only detected one channel wall, check a grid of positions
			if ((leftWallX == -1) || (rightWallX == -1)) {
				float zJump = 0.15f;
				for (int xLocation = 0; (xLocation <= 1) && (leftWallX == -1); ++xLocation) {
					if (xLocation == 1) {
						log.trace("Thorough search for right buddy wall");
						servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.2f + 0.01f);
					} else {
						log.trace("Thorough search for left buddy wall");
						// leave at same x position
					}
					// The column start is stored so each grid position is absolute and the stage
					// can return here afterwards.
					float startingX = servoCommunicator.getXPos();
					float startingZ = servoCommunicator.getZPos();
					float startingY = servoCommunicator.getYPos();
					// check outside center region
					for (float yOffset = 0; (yOffset < 2) && (leftWallX == -1); yOffset += 1.0) {
						float deltaY = 0.0f;
						if (yOffset == 1) {
							deltaY = -0.4f;
						}
						for (float zOffset = 1; zOffset <= 3 && (leftWallX == -1); zOffset += 1.0f) {
							for (int direction = -1; direction <= 1 && (leftWallX == -1); direction += 2) {
								// direction -1 comes first, so for each distance the lower Z
								// position is tried before the higher one.
								float deltaZ = direction * zOffset * zJump;
								float deltaX = deltaZ * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
								servoCommunicator.moveAllAbsolute(startingX + deltaX, startingY + deltaY,
										startingZ + deltaZ);

								image = getCamImage();
								wallDetect = imgP.detectChannelWall(image);
								if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
									if (xLocation == 0) {
										leftWallX = servoCommunicator.getXPos();
										rightWallX = leftWallX + 0.2f;
										log.trace("Found left buddy wall at X = " + leftWallX);
										iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
									} else {
										rightWallX = servoCommunicator.getXPos();
										leftWallX = rightWallX - 0.2f;
										log.trace("Found right buddy wall at X = " + leftWallX);
										iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
									}
								}
							}
						}
					}
					// Nothing found in this column, so the stage returns to the column start
					// before the next column.
					if (leftWallX == -1) {
						// move back to starting position and try looking on the other side
						servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);
					}
				} // end of do twice loop
			}
			// Both wall positions are set together, so one unset value means no pair was found.
			if ((leftWallX == -1) || (rightWallX == -1)) {
				log.trace("Failed to detect buddy channel Wall.");
				return ZMarkerStatus.NOTFOUND;
			}

			log.trace("Beginning Search for Sorting junction");

			// The junction walk starts at the left wall's X, keeping the current Y and Z.
			servoCommunicator.moveAllAbsolute(leftWallX, servoCommunicator.getYPos(), servoCommunicator.getZPos());

			boolean foundJunction = false;
			// set exposure to found OE value
			if (appData.getSaturationMode()) {
				// Sets a fixed 1000 setting, waits, measures the median pixel and scales to the
				// model target. For example, a target of 120 and a median of 60 give 1000 × 120 /
				// 60 = 2000.
				ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000, 5);
				Thread.sleep(500);
				BufferedImage bufferedImage = getCamImage();
				medianForExposureAlg = imgP.getPercentileofPixels(bufferedImage, 50);
				double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
				ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0,
						(1000.0 * exposure / medianForExposureAlg), 5);
			}
			int iterationsForSortingJunction = 0;
			// Steps Y forward by 0.025 until a junction is accepted or Y reaches the limit. The Y
			// limit is the only bound on this loop.
			while (!foundJunction && (servoCommunicator.getYPos() < appData.getYLimit())) {
				servoCommunicator.moveRelative(servoCommunicator.getYAxis(), 0.025f);

				BufferedImage camImage = getCamImage();
				int[] walls = imgP.detectChannelWall(camImage);
				// When a wall is centred, the stage re-centres on it at pixel row 480 before the
				// wall bottom is read, so small X drift is corrected at each step.
				int wallPosition = isWallInCenter(walls, channelWallWidth);
				if (wallPosition != -1) {
					servoCommunicator.moveXYRelativeCameraSpace(wallPosition, BOTTOM_OF_LARGE_IMAGE / 2);
					camImage = getCamImage();
				}
				// A wall bottom more than 100 pixels above the frame bottom marks a junction
				// candidate. For a 960-pixel frame that means below row 860.
				int brokenY = imgP.findBottomOfChannelWall(camImage, CENTER_X_OF_LARGE_IMAGE);
				if (brokenY < camImage.getHeight() - 100) {
					// shift Z down and X up, then measure again
					servoCommunicator.moveRelative(servoCommunicator.getZAxis(), -0.04f);
					// Two more readings follow: first at Z -0.04 and X +0.02, then at Z +0.04 and
					// X -0.02 from the first reading. The stage stays at the last reading's
					// position, and the next Y step starts from there.
					servoCommunicator.moveRelative(servoCommunicator.getXAxis(), +0.02f);
					camImage = getCamImage();
					int brokenY2 = imgP.findBottomOfChannelWall(camImage, CENTER_X_OF_LARGE_IMAGE);
					// shift Z up and X down past the start, then measure again
					servoCommunicator.moveRelative(servoCommunicator.getZAxis(), +0.08f);
					servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -0.04f);
					camImage = getCamImage();
					int brokenY3 = imgP.findBottomOfChannelWall(camImage, CENTER_X_OF_LARGE_IMAGE);
					// these are testing distance between sorting junction
					int distance1 = Math.abs(brokenY2 - brokenY);
					// Pairwise gaps between the three bottom readings decide below which reading
					// is used.
					int distance2 = Math.abs(brokenY3 - brokenY2);
					int distance3 = Math.abs(brokenY3 - brokenY);
					// A reading equal to 960, or two or more readings of 0, rejects this step. The
					// walk continues without restoring camera control.
					int zeroCount = 0;
					if (brokenY == 0)
						zeroCount++;
					if (brokenY2 == 0)
						zeroCount++;
					if (brokenY3 == 0)
						zeroCount++;
					if (brokenY == BOTTOM_OF_LARGE_IMAGE || brokenY2 == BOTTOM_OF_LARGE_IMAGE
							|| brokenY3 == BOTTOM_OF_LARGE_IMAGE || zeroCount > 1) {
						log.info("Got > 2 0  or " + BOTTOM_OF_LARGE_IMAGE + ", continuing");
						continue;
					}

					// restore camera control from exposure algorithm
					if (appData.getSaturationMode()) {

						// Camera control is restored before focusing, and it stays restored for
						// any later steps of the walk.
						ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1, 5);
						Thread.sleep(500);
					}

					// focus
					focusOnImageQuick();
					// The readings were taken before the focus above moved the stage, and the
					// moves below use them as they are.
					log.info("BrokenY: " + brokenY);
					log.info("BrokenY2: " + brokenY2);
					log.info("BrokenY3: " + brokenY3);

					// A pair of readings closer than 50 pixels is taken as agreement. For 400, 420
					// and 500, distance1 is 20, so the junction is placed at the first reading.
					final int MAX_OFFSET = 50;
					// accept the junction when two of the measurements agree
					if ((distance1 < MAX_OFFSET) || (distance3 < MAX_OFFSET)) {
						// Centres the scan column on the first reading's row.
						servoCommunicator.moveXYRelativeCameraSpace(CENTER_X_OF_LARGE_IMAGE, brokenY);
						log.info("Bottom of sorting junction at brokenY");
						log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
						foundJunction = true;
						iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
						break;
					} else if (distance2 < MAX_OFFSET) {
						// Only the second and third readings agree, so the second reading's row is
						// used.
						servoCommunicator.moveXYRelativeCameraSpace(CENTER_X_OF_LARGE_IMAGE, brokenY2);
						log.info("Bottom of sorting junction at brokenY2");
						log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
						foundJunction = true;
						iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
						break;
					}
				} // if broken y in range
			}

			// In BUBBLE and IMAGE_GATHER modes the search continues from the junction toward the
			// XY marker instead of the triangle.
			if (foundJunction && ((AlignmentMode.BUBBLE == appData.getAlignMode())
					|| (AlignmentMode.IMAGE_GATHER == appData.getAlignMode()))) {
				// Fixed jump from the junction to the start of the marker search.
				servoCommunicator.moveAllRelative(-0.15f, -0.525f, 0.0f);
				// distance is cumulative, so each move is larger than the last (0.015, then 0.03,
				// then 0.045). The loop ends once it reaches 0.06.
				float distance = 0.0f;
				// step forward in Y searching for the XY marker
				while (distance < 0.06f) {
					// The marker is checked before any exposure change, so a marker seen in the
					// first frame skips this adjustment.
					BufferedImage camImage = this.getCamImage();
					int[] xyMarker = imgP.detectXYMarkerCOC(camImage, true);
					if (xyMarker != null) {
						break;
					}
					// A fixed 1000 setting is sent, and the percentile below is measured after a
					// 500 ms wait.
					ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000, 5);
					Thread.sleep(500);

					camImage = getCamImage();
					double percentile = imgP.getPercentileofPixels(camImage,
							ChipAlignmentGUI.getController().getModel().getPixelPercentileAfterXY());

					// scale exposure to the measured percentile
					if (appData.getSaturationMode()) {

						// Scales the setting toward a percentile of 165. For example, a measured
						// percentile of 110 gives 1000 × 165 / 110 = 1500.
						ChipAlignmentGUI.getController().getWolfCommunicator()
								.sendCameraSettings((short) 0, 1000 * (165.0 / percentile), 5);
					}
					distance = distance + 0.015f;
					servoCommunicator.moveAllRelative(0.0f, distance, 0.0f);
					Thread.sleep(500);
				}

				// One more check after the loop covers the position reached by the last step.
				BufferedImage camImage = this.getCamImage();
				int[] xyMarker = imgP.detectXYMarkerCOC(camImage, true);
				if (xyMarker != null) {
					// found the XY marker, focus on it
					iwic.addAlignmentStatistic("prefocus_xy_marker", servoCommunicator.getPos());
					// Marker found: camera control is restored and the stage moves -0.15 in X and
					// -0.1 in Z before focusing.
					ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1, 5);
					// The drop gives the upward-only coarse focus room to climb through the focus
					// point. The fine sweep of 20 steps of 0.001 then refines it.
					servoCommunicator.moveAllRelative(-0.150f, 0.000f, -0.100f);
					fourierFocus();
					detailedFourierFocus(20, 0.001f);
					iwic.addAlignmentStatistic("finished_focusing", servoCommunicator.getPos());
					return ZMarkerStatus.XY;
				} else {
					log.trace("Was unable to find ZMarker.");
					return ZMarkerStatus.FAILURE;
				}
			} else if (foundJunction && (AlignmentMode.BUBBLE != appData.getAlignMode())) {
				// In the remaining modes the stage moves -0.11 in X and Y by the stored
				// junction-to-triangle distance, then searches in Y for the triangle.
				log.trace("Found sorting junction, moving to triangle");
				servoCommunicator.moveAllRelative(-0.110f, appData.getDistanceSortingJunctionToTriangle(), 0.0f);
				// Now search in triangle area
				float[] startPos = servoCommunicator.getPos();
				// A forward search with cumulative steps up to 0.09 runs first, then the stage
				// returns to startPos and searches backward. The detection may move the stage when
				// it succeeds.
				float distance = 0.0f;
				while (distance <= 0.090f) {
					if (detection.detect()) {
						log.trace("Found ZMarker! search complete.");
						return ZMarkerStatus.LEFT;
					}
					distance += 0.015f;
					servoCommunicator.moveAllRelative(0.0f, distance, 0.0f);
					Thread.sleep(500);
				}
				// now look in other direction
				servoCommunicator.moveAllAbsolute(startPos[0], startPos[1], startPos[2]);
				// The backward search starts again from startPos with distance reset.
				distance = 0.0f;
				while (distance >= -0.090f) {
					if (detection.detect()) {
						log.trace("Found ZMarker! search complete.");
						return ZMarkerStatus.LEFT;
					}
					distance -= 0.015f;
					servoCommunicator.moveAllRelative(0.0f, distance, 0.0f);
					Thread.sleep(500);
				}
				// One last detection at the end position of the backward search.
				if (detection.detect()) {
					log.trace("Found ZMarker! search complete.");
					return ZMarkerStatus.LEFT;
				}
				return ZMarkerStatus.FAILURE;
			} else {
				// No junction was accepted before the Y limit.
				log.trace("Was unable to find Sorting Junction.");
				return ZMarkerStatus.FAILURE;
			}
		}
		// The first frame after focusing showed no walls.
		return ZMarkerStatus.NOTFOUND;
	}

	/**
	 * Fourier sweep centred on the current Z. For example, 30 steps of 0.001 start 0.015 below and
	 * end 0.015 above.
	 */
	private void detailedFourierFocus(int times, float steps) throws InterruptedException {
		servoCommunicator.moveAllRelative(0.0f, 0.0f, -(times * steps) / 2.0f);

		double[] fouriersharpness = new double[times];
		float[] xPos = new float[times];
		float[] zPos = new float[times];
		int best = 0;
		int worst = 0;
		IplImage iplimage;
		BufferedImage image = getCamImage();

		// Positions are recorded before each step and the frame after it, so score i pairs with
		// the position one step below where its frame was taken.
		for (int i = 0; i < times; i++) {
			zPos[i] = servoCommunicator.getZPos();
			xPos[i] = servoCommunicator.getXPos();
			servoCommunicator.moveAllRelative(0.0f, 0.0f, steps);
			Thread.sleep(150);
			// Each frame is windowed, transformed and scored over the regions in imJP. A higher
			// score is treated as sharper.
			image = getCamImage(false);
			iplimage = imgP.convertToIplImage(image);
			iplimage = imgP.hanningWindow(iplimage, image.getWidth(), image.getHeight());
			iplimage = imgP.fourierTransform(iplimage);
			fouriersharpness[i] = imgP.fourierRegionScore(iplimage, imJP);
			// The >= and <= tests let later steps win ties for best and worst.
			if (fouriersharpness[i] >= fouriersharpness[best]) {
				best = i;
			}
			if (fouriersharpness[i] <= fouriersharpness[worst]) {
				worst = i;
			}
		}

		// Update the sharpness data on the chart
		// We normalize the dataset so that the lowest point is 0.0.
		float[] data = new float[fouriersharpness.length];
		for (int i = 0; i < fouriersharpness.length; ++i) {
			data[i] = (float) (fouriersharpness[i] - fouriersharpness[worst]);
		}
		appData.setDataset_score(new float[][] { data }, new String[] { "sharpness" });

		// approach the best position in steps
		servoCommunicator.moveAllAbsolute(xPos[best] - 0.04f, servoCommunicator.getYPos(), zPos[best] - 0.04f);
		// Approaches the best position from below in X and Z: 0.04 below, then 0.02 below, then on
		// it. For example, a best Z of 1.230 goes through 1.190 and 1.210.
		Thread.sleep(500);
		servoCommunicator.moveAllAbsolute(xPos[best] - 0.02f, servoCommunicator.getYPos(), zPos[best] - 0.02f);
		Thread.sleep(500);
		servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
		log.info("X: " + xPos[best] + "Y: " + servoCommunicator.getYPos() + "Z: " + zPos[best]);
		Thread.sleep(1000);
	}

	/**
	 * Coarse upward-only sweep of 100 steps of 0.003, a 0.3 climb from the current Z. The
	 * local-maximum search then picks the position to return to.
	 */
	public void fourierFocus() throws InterruptedException {
		int times = 100;
		float stepSize = 0.003f;
		BufferedImage image = null;
		float[] xPos = new float[times];
		float[] zPos = new float[times];
		double[] fourierScores = new double[times];

		// As in the detailed sweep, the position is recorded before the step and the frame is
		// taken after it.
		for (int i = 0; i < times; i++) {
			zPos[i] = servoCommunicator.getZPos();
			xPos[i] = servoCommunicator.getXPos();
			try {
				servoCommunicator.moveAllRelative(0.0f, 0.0f, stepSize);
				Thread.sleep(150);
				image = getCamImage(false);
			} catch (InterruptedException e) {
				log.error("fourierFocus - Unable to move.");
				throw e;
			}
			// The same window, transform and score pipeline as detailedFourierFocus.
			IplImage iplimage = imgP.convertToIplImage(image);
			iplimage = imgP.hanningWindow(iplimage, image.getWidth(), image.getHeight());
			iplimage = imgP.fourierTransform(iplimage);
			fourierScores[i] = imgP.fourierRegionScore(iplimage, imJP);
		}

		// Chart data is updated before the move, so it shows the whole sweep.
		sharpnessGraphData(fourierScores);
		moveToFoundFocusLocation(fourierScores, xPos, zPos);
	}

	/**
	 * Picks the highest local maximum among the scores and moves the stage back to its recorded X
	 * and Z.
	 */
	private void moveToFoundFocusLocation(double[] scores, float[] xPos, float[] zPos) {
		// maxIndex stays 0 when no step qualifies, which sends the stage back to the first
		// recorded position.
		int maxIndex = 0;
		double maxScore = Integer.MIN_VALUE;

		// The last three indices are never candidates because each check needs three later scores.
		for (int i = 0; i < scores.length - 3; i++) {
			// If this is a local maximum, move to that z value
			if (scores[i] > scores[i + 1] && scores[i] > scores[i + 2] && scores[i] > scores[i + 3]) {
				// A step counts only when it beats the next three scores. Earlier scores are not
				// compared.
				if (scores[i] > maxScore) {
					maxIndex = i;
					maxScore = scores[maxIndex];
					// After a new best, the next 10 indices are skipped. With the loop increment,
					// a best at index 40 means the next check is at index 51.
					i += 10;
				}
			}
		}
		// An interrupt during this move is logged and the thread's interrupt flag is set again.
		try {
			// Y is left unchanged, and only X and Z come from the chosen step.
			servoCommunicator.moveAllAbsolute(xPos[maxIndex], servoCommunicator.getYPos(), zPos[maxIndex]);
			log.info("Manual Fourier Focus coordinates X:" + xPos[maxIndex] + " Y: " + servoCommunicator.getYPos() + "Z: "
					+ zPos[maxIndex]);
		} catch (InterruptedException e) {
			log.error("moveToFourierFocus - Unable to move.", e);
			// The interrupt flag is set again so the caller's next interruptible wait still sees
			// it.
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Shifts the scores so the lowest becomes 0 and passes them to the chart. The last of several
	 * equal minimums is used.
	 */
	private void sharpnessGraphData(double[] fourierScores) {
		int worst = 0;

		for (int i = 0; i < fourierScores.length; ++i) {
			if (fourierScores[i] <= fourierScores[worst]) {
				worst = i;
			}
		}

		float[] data = new float[fourierScores.length];
		for (int i = 0; i < fourierScores.length; i++) {
			// Normalize scores graph data
			data[i] = (float) (fourierScores[i] - fourierScores[worst]);
		}
		// Update graph data
		appData.setDataset_score(new float[][] { data }, new String[] { "sharpness" });
	}

	/**
	 * Scans for a wall in the center of the array
	 * 
	 * @param wallPositions the locations that have been scened
	 * @return the location of the acceptable wall, or -1 if not found
	 * @throws InterruptedException
	 */
	private int isWallInCenter(int[] wallPositions, int wallWidth) throws InterruptedException {
		// The window is measured from column 640, not from the frame's own width.
		int CENTER_OF_IMAGE = CENTER_X_OF_LARGE_IMAGE;
		if (wallPositions == null) {
			return -1;
		}

		// Candidates are checked in array order, and the first unbroken one inside the open window
		// is returned. An empty array returns -1.
		for (int wallIndex = 0; wallIndex < wallPositions.length; ++wallIndex) {
			if ((wallPositions[wallIndex] > (CENTER_OF_IMAGE - wallWidth))
					&& (wallPositions[wallIndex] < (CENTER_OF_IMAGE + wallWidth))) {
				// The broken-wall test uses a new camera frame, not the frame the positions came
				// from.
				if (imgP.isChannelWallBroken(getCamImage(), wallPositions[wallIndex])) {

				} else {
					return wallPositions[wallIndex];
				}
			}
		}
		return -1;
	}

	/**
	 * Looks for the triangle in one frame, scores its sharpness and, when the score passes the
	 * threshold, centres the stage on it. A success therefore changes the stage position.
	 */
	private boolean detectTriangle() throws InterruptedException {
		BufferedImage img = getCamImage();
		BufferedImage debug = copyImage(img);
		// A null point leaves sharpness at 0 and the centering move is skipped.
		Point triangle = imgP.detectTriangleDiagonal(img);
		float sharpness = 0;
		if (triangle != null) {
			log.info("Triangle at " + triangle.x + ", " + triangle.y);
			sharpness = imgP.computeSharpnessTriangle(img, triangle, debug);
		} else {
			log.info("Did not find triangle");
		}
		// The triangle counts as found only when the sharpness is strictly above the threshold.
		boolean foundTriangle = sharpness > ImageProcessor.TRIANGLE_THRESHOLD;
		log.info("Triangle amount = " + sharpness);
		if (foundTriangle) {
			servoCommunicator.moveXYRelativeCameraSpace(triangle.x, triangle.y);
			imgP.captureImage(getCamImage(), "Detected Triangle Normal " + "X=" + servoCommunicator.getXPos() + ", Y="
					+ servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		}
		return foundTriangle;
	}

	/**
	 * Intended for use when you are looking for a zmarker or triangle from the
	 * non-center of the cartridge and you don't know where it is.
	 * 
	 * @param leftSideOnly should we only look on the left hand side
	 * @return UNKNOWN when the detection succeeded, FAILURE or NOTFOUND otherwise
	 * @throws InterruptedException
	 */
	private ZMarkerStatus channelWallSearch(boolean leftSideOnly, DetectionType detection)
			throws InterruptedException {
		// An image is saved before any move so the search start can be checked later.
		imgP.captureImage(getCamImage(), "Search -1 " + "X=" + servoCommunicator.getXPos() + ", Y="
				+ servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		String infoString = "Detecting wall from position " + servoCommunicator.getXPos() + ","
				+ servoCommunicator.getYPos() + "," + servoCommunicator.getZPos();

		BufferedImage image = getCamImage();
		int[] wallDetect = imgP.detectChannelWall(image);
		// The wall steps repeat those of the junction search. The differences are the detection
		// checks at the probes and a different grid labelling.
		if (wallDetect != null && wallDetect.length > 0) {
			infoString = "";
			int useWall = -1;
			// As in the junction search, the last unbroken wall in array order is used.
			for (int i = 0; i < wallDetect.length; ++i) {
				boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
				infoString += wallDetect[i];
				if (broken) {
					infoString += "#";
				} else {
					useWall = wallDetect[i];
				}
				infoString += ", ";
			}
			log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);
			// Every detected wall was broken.
			if (useWall == -1) {
				return ZMarkerStatus.NOTFOUND;
			}
			// Step 2. We found a channel wall that isnt broken, so move to it
			servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight() / 2);

			// Step 2.5 Detect more channel walls.
			image = getCamImage();
			// The frame is taken again after centering on the chosen wall.
			wallDetect = imgP.detectChannelWall(image);
			if (wallDetect == null || wallDetect.length <= 0) {
				log.trace("Failed to detect Channel Wall after moving to it.");
				return ZMarkerStatus.NOTFOUND;
			}

			infoString = "";
			for (int i = 0; i < wallDetect.length; ++i) {
				infoString += wallDetect[i] + ", ";

			}

			// Step 3. look for a buddy wall.
			log.trace("Detected Channel Wall after moving to it; wall = " + infoString);

			// Step 3.5 Look for a wall in the center region.
			final int channelWallWidth = 200;
			// Same centre window as before, with a width of 200 pixels.
			int centerWall = isWallInCenter(wallDetect, channelWallWidth);
			if (centerWall == -1) {
				log.trace("Failed to detect Channel Wall in center of screen.");
				return ZMarkerStatus.NOTFOUND;
			}

			float channelWallOneX = servoCommunicator.getXPos();

			// The same pixel-to-stage X conversion as in the junction search.
			channelWallOneX = channelWallOneX + (((centerWall - (image.getWidth() / 2)) / (float) image.getWidth()) * IServoCommunicator.CAMERA_IMAGE_WIDTH);
			float leftWallX = -1;
			float rightWallX = -1;

			log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
			iwic.addAlignmentStatistic("left_or_right_wall", servoCommunicator.getPos());

			log.trace("Looking for left buddy wall");
			// The detection runs at the left probe before any wall check, so a marker found here
			// ends the search at once.
			servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.2f);

			if (detection.detect()) {
				log.trace("1Found ZMarker! search complete.");
				return ZMarkerStatus.UNKNOWN;
			}

			image = getCamImage();
			wallDetect = imgP.detectChannelWall(image);
			if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
				rightWallX = channelWallOneX;
				leftWallX = servoCommunicator.getXPos();
				log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
				iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());

			}
			if ((leftWallX == -1) || (rightWallX == -1)) {
				log.trace("Didnt find left buddy wall, looking for right buddy wall");
				// At the right probe the detection is skipped when leftSideOnly is true. Only the
				// wall check runs there.
				servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.2f - 0.01f);

				if (!leftSideOnly) {
					if (detection.detect()) {
						log.trace("2Found ZMarker! search complete.");
						return ZMarkerStatus.UNKNOWN;
					}
				}

				image = getCamImage();
				wallDetect = imgP.detectChannelWall(image);
				if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
					rightWallX = servoCommunicator.getXPos();
					leftWallX = channelWallOneX;
					log.trace("Found left buddy wall at X = " + leftWallX);
					iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());

				}
			}
			// Step 3.5 if we only detected one channel wall, check a grid of positions
			if ((leftWallX == -1) || (rightWallX == -1)) {
				// The grid here differs from the junction search. Column 0 stays at +0.19 and
				// labels a hit as the right wall. Column 1 moves to -0.21 and labels a hit as the
				// left wall.
				float zJump = 0.15f;
				for (int xLocation = 0; (xLocation <= 1) && (leftWallX == -1); ++xLocation) {
					if (xLocation == 1) {
						log.trace("Thorough search for left buddy wall");
						servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.2f - 0.01f);
					} else {
						log.trace("Thorough search for right buddy wall");
						// leave at same x position
					}
					float startingX = servoCommunicator.getXPos();
					float startingZ = servoCommunicator.getZPos();
					float startingY = servoCommunicator.getYPos();
					// check outside center region
					for (float yOffset = 0; (yOffset < 2) && (leftWallX == -1); yOffset += 1.0) {
						float deltaY = 0.0f;
						if (yOffset == 1) {
							deltaY = -0.4f;
						}
						for (float zOffset = 1; zOffset <= 3 && (leftWallX == -1); zOffset += 1.0f) {
							for (int direction = -1; direction <= 1 && (leftWallX == -1); direction += 2) {
								// Both labels set both positions, so the loops stop at the first
								// centred wall.
								float deltaZ = direction * zOffset * zJump;
								float deltaX = deltaZ * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
								servoCommunicator.moveAllAbsolute(startingX + deltaX, startingY + deltaY,
										startingZ + deltaZ);
								image = getCamImage();

								wallDetect = imgP.detectChannelWall(image);

								if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
									if (xLocation == 1) {
										leftWallX = servoCommunicator.getXPos();
										rightWallX = leftWallX + 0.2f;
										log.trace("Found left buddy wall at X = " + leftWallX);
										iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());

									} else {
										rightWallX = servoCommunicator.getXPos();
										leftWallX = rightWallX - 0.2f;
										log.trace("Found right buddy wall at X = " + leftWallX);
										iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());

									}
								}
							}
						}
					}
					// The stage returns to the column start when this column found nothing.
					if (leftWallX == -1) {
						// move back to starting position and try looking on the other side
						servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);
					}
				} // end of do twice loop
			}
			// No pair of walls was found anywhere in the grid.
			if ((leftWallX == -1) || (rightWallX == -1)) {
				log.trace("Failed to detect buddy channel Wall.");
				return ZMarkerStatus.NOTFOUND;
			}

			log.trace("Beginning Search for ZMarker");

			// Targets use the running-average Y values of the left and right Z positions, the wall
			// pair and the current Z.
			ZSearchQueue targetPositionsB = createZSearchTargets(leftSideOnly, appData.getRunningAvgLeftZ()[1],
					appData.getRunningAvgRightZ()[1], leftWallX, rightWallX, servoCommunicator.getZPos());
			// Perform the search.
			while (!targetPositionsB.isEmpty()) {
				// Each target is visited in the order the queue returns it.
				ZSearchQueue.ZSearchTarget targetB = targetPositionsB.remove();
				servoCommunicator.moveAllAbsolute(targetB.x(), targetB.y(), targetB.z());
				if (detection.detect()) {
					log.trace("3Found Z Marker! search complete.");
					return ZMarkerStatus.UNKNOWN;
				}
				// A target without a detection gets a sharpness score with kernel 15, which is
				// passed back to the target.
				double sharpnessValue = imgP.calcSharpnessOfImage(getCamImage(), 15);
				targetB.updateZSharpnessScore(sharpnessValue);
			}
		} else {
			return ZMarkerStatus.NOTFOUND;
		}
		// Every queued target was tried without a detection.
		log.trace("Was unable to find ZMarker.");
		return ZMarkerStatus.FAILURE;
	}

	/**
	 * Builds the queue for channelWallSearch. The last argument is the mean of the two
	 * running-average Z values. For example, 1.20 and 1.30 give 1.25.
	 */
	public ZSearchQueue createZSearchTargets(boolean leftSideOnly, float leftZAverageY, float rightZAverageY,
			float leftWallX, float rightWallX, float wallZ) {
		return new ZSearchQueue(leftSideOnly, leftZAverageY, rightZAverageY, leftWallX, rightWallX, wallZ,
				(appData.getRunningAvgLeftZ()[2] + appData.getRunningAvgRightZ()[2]) / 2f);
	}

}
