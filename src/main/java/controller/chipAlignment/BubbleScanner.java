/*
 * Drives the servo stage through a list of XY points at a fixed Z, dwelling at each one, to sweep
 * the camera around the recorded sorting junction. run calls doBubbleScan, which switches the LEDs
 * and laser, builds the path with one of three builders chosen by alignment mode if the list is
 * empty, then walks it using pathCounter. The path and pathCounter survive between runs, so a run
 * interrupted after pauseBubbleScan resumes at the point where it stopped. Any unpaused end clears
 * the path through stopBubbleScan and sends the stage to the calibrated center channel.
 */
package controller.chipAlignment;

import enums.AlignmentMode;

import java.util.LinkedList;
import java.util.List;

import model.chipAlignment.ChipAlignmentModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

public class BubbleScanner implements Runnable {
	
	private static final Logger log = LogManager.getLogger(BubbleScanner.class);
	
	public static final int DEFAULT_TIME_DELAY = 1000;
	
	private final ChipAlignmentModel appData;
	
	private final ChipAlignmentControllerInterface controller;
	
	private final IServoCommunicator servoCommunicator;
	
	/**
	 * Stage targets as {x, y}. The list is rebuilt only when empty, so together with pathCounter
	 * it holds the resume point.
	 */
	private final List<float[]> path = new LinkedList<float[]>();
	/**
	 * Index of the next target to send. Each path builder resets it to 0; stopBubbleScan does not.
	 */
	private int pathCounter = 0;
	
	/**
	 * Volatile so that a write from the thread calling pauseBubbleScan is seen by the thread
	 * executing run.
	 */
	private volatile boolean paused;
	
	public BubbleScanner(final IServoCommunicator servoCommunicator, final ChipAlignmentModel appData,
			final CamImageObserver camThread, final ChipAlignmentControllerInterface controllerInterface) {
		this.appData = appData;
		this.controller = controllerInterface;
		this.servoCommunicator = servoCommunicator;
	}
	
	public void run() {
		paused = false;

			try {
				doBubbleScan();
			}
			catch (InterruptedException e) {
				// An interrupt lands here. The moving, aligning and homing flags are cleared in
				// either case, but the path is only cleared when not paused, which is what lets a
				// later run resume.
				ChipAlignmentGUI.getController().getModel().setAllMoving(false);
				ChipAlignmentGUI.getController().getModel().setIsAligning(false);
				ChipAlignmentGUI.getController().getModel().setIsHoming(false);
				if (!isPaused()) {
					this.stopBubbleScan();
					this.controller.moveToCalibratedCenterChannel();
				}
				// Returning here still runs the finally block, so the lighting is restored on
				// every exit from the try.
				return;
			}
			finally {
				// Undoes the scan lighting set by doBubbleScan: the pogo LED goes on, and on Gen2
				// the epi LED also goes off.
				if (ChipAlignmentModel.getIsGen2()) {
					ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
					ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(false);
				} 
				else {
					ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
					
				}
				
			}
		// Reached after a normal finish or after an early return for a missing junction; both stop
		// the scan and recenter unless paused.
		this.appData.setIsAligning(false);
		
		if (!isPaused()) {
			this.stopBubbleScan();
			this.controller.moveToCalibratedCenterChannel();
		}
	}
	
	public void pauseBubbleScan() {
		this.paused = true;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void stopBubbleScan() {
		ChipAlignmentGUI.getController().getModel().setAllMoving(false);
		ChipAlignmentGUI.getController().getModel().setIsAligning(false);
		ChipAlignmentGUI.getController().getModel().setIsHoming(false);
		// Clearing the path makes the next run rebuild it from the current junction instead of
		// resuming.
		this.paused = false;
		this.path.clear();
		this.appData.bubbleScanStopped();
	}
	
	/**
	 * Default path: a diagonal sweep right and down from the junction, an extra sweep when the
	 * right range is wide, a return leg, then a sweep left of the junction and back. Returns false
	 * with an empty path when no junction is recorded or its x is 0.
	 */
	private boolean setupPath() {
		log.debug("Setting up path for bubble scan - pdms");
		pathCounter = 0;
		path.clear();
		
		final float[] junction = appData.getSortingJunction();
		if (junction == null || junction[0] == 0f) {
			return false;	
		}
		
		// startingPosition is the same array as junction, so the +.07 y shift is written into the
		// array that getSortingJunction returned.
		float[] startingPosition = junction;
		startingPosition[1] = startingPosition[1] + .07f;
		path.add(new float[]{startingPosition[0], startingPosition[1]});
		
		float startXPos = startingPosition[0] + .13f;
		float startYPos = startingPosition[1] - .12f;
		float targetXPos = startXPos + Math.min(.9f, appData.getBubbleScanRightXRange());
		float targetYPos = startYPos - 1.2f;
		float deltaX = targetXPos - startXPos;
		float deltaY = Math.abs(targetYPos - startYPos);
		float maximumYJump = .25f;
		float maximumXJump = .44f;
		float yOffset = .2f;
		// Uses enough steps that no step exceeds .44 in x or .25 in y. For a right range of at
		// least .9, deltaX is .9 and deltaY is 1.2, so max(2+1, 4+1) = 5 targets, each .18 right
		// and .24 down.
		int numberJumps = Math.max((int)(deltaX / maximumXJump) + 1, (int)(deltaY / maximumYJump) + 1);
		for (int i = 0; i < numberJumps; i++) {
			float[] target = new float[2];
			target[0] = startXPos + ((deltaX * (i + 1)) / numberJumps);
			target[1] = (startYPos + yOffset) - ((deltaY * (i + 1)) / numberJumps);
			if (target[0] > appData.getXLimit()) {
				target[0] = appData.getXLimit();
			}
			path.add(target);
		}
		// Runs only for right ranges wider than .9. A range of 1.5 gives deltaX .47 (if XLimit
		// allows) and deltaY .235, so max(1+1, 0+1) = 2 targets, with y floored at 0.
		if (appData.getBubbleScanRightXRange() > .9f) {
			float targetXPos2 = Math.min(appData.getXLimit(), startingPosition[0] + appData.getBubbleScanRightXRange());
			yOffset = .15f;
			deltaX = targetXPos2 - targetXPos;
			deltaY = deltaX / 2;
			numberJumps = Math.max((int)(deltaX / maximumXJump) + 1, (int)(deltaY / maximumYJump) + 1);
			for (int i = 0; i < numberJumps; i++) {
				float[] target = new float[2];
				target[0] = targetXPos + ((deltaX * (i + 1)) / numberJumps);
				if (target[0] > appData.getXLimit()) {
					target[0] = appData.getXLimit();
				}
				target[1] = (targetYPos + yOffset) - ((deltaY * (i + 1)) / numberJumps);
				if (target[1] < 0) {
					target[1] = 0;
				}
				path.add(target);
			}
			
			// Return leg from the far-right point, starting 1.2 plus half the x span above the
			// junction (capped at YLimit), back diagonally to x0 + min(1.03, range).
			startXPos = targetXPos2;
			targetXPos = startingPosition[0] + Math.min(1.03f, appData.getBubbleScanRightXRange());
			deltaX = startXPos - targetXPos;
			deltaY = deltaX / 2;
			targetYPos = startingPosition[1] + 1.2f;
			startYPos = startingPosition[1] + 1.2f + deltaY;
			if (startYPos > appData.getYLimit()) {
				startYPos = appData.getYLimit();
			}
			
			path.add(new float[]{startXPos, startYPos - yOffset});
			
			numberJumps = Math.max((int)(deltaX / maximumXJump) + 1, (int)(deltaY / maximumYJump) + 1);
			for (int i = 0; i < numberJumps; i++) {
				float[] target = new float[2];
				target[0] = startXPos - ((deltaX * (i + 1)) / numberJumps);
				if (target[0] > appData.getXLimit()) {
					target[0] = appData.getXLimit();
				}
				target[1] = (startYPos - yOffset) - ((deltaY * (i + 1)) / numberJumps);
				if (target[1] > appData.getYLimit()) {
					target[1] = appData.getYLimit();
				}
				path.add(target);
			}
		}
		
		// Sweeps back toward x0 + .13 while dropping 1.2 in y. With a range of 1.03 or more,
		// deltaX is .9 and there are 5 steps. Only the first 4 are added, because the fixed point
		// after the loop takes the place of the last one.
		startXPos = startingPosition[0] + Math.min(1.03f, appData.getBubbleScanRightXRange());
		targetXPos = startingPosition[0] + .13f;
		targetYPos = startingPosition[1];
		startYPos = startingPosition[1] + 1.2f;
		deltaX = startXPos - targetXPos;
		deltaY = startYPos - targetYPos;
		yOffset = .2f;
		numberJumps = Math.max((int)(deltaX / maximumXJump) + 1, (int)(deltaY / maximumYJump) + 1);
		for (int i = 0; i < numberJumps - 1; i++) {
			float[] target = new float[2];
			target[0] = startXPos - ((deltaX * (i + 1)) / numberJumps);
			if (target[0] > appData.getXLimit()) {
				target[0] = appData.getXLimit();
			}
			target[1] = (startYPos - yOffset) - ((deltaY * (i + 1)) / numberJumps);
			if (target[1] > appData.getYLimit()) {
				target[1] = appData.getYLimit();
			}
			path.add(target);
		}
		
		path.add(new float[]{startingPosition[0], startingPosition[1] - .12f});
		
		// Left sweep at constant y toward x0 minus the left range, but not below .1, in steps of
		// at most .44. With x0 2 and a range of 1, deltaX is 1, giving 3 steps at 1.667, 1.333 and
		// 1.0.
		targetXPos = Math.max(.1f, startingPosition[0] - appData.getBubbleScanLeftXRange());
		deltaX =  startingPosition[0] - (targetXPos);
		numberJumps = (int) (deltaX / maximumXJump) + 1;
		float lastXPosition = -1;
		for (int i = 0; i < numberJumps; i++) {
			float[] target = new float[2];
			target[0] = startingPosition[0] - (deltaX * (i + 1)) / numberJumps;
			target[1] = startingPosition[1] - .05f;
			if (target[0] < 0) {
				target[0] = 0;
			}
			lastXPosition = target[0];
			path.add(target);
		}
		
		// Drops by deltaX in y (raised by the .2 offset), then climbs diagonally back in steps of
		// at most .35 with y floored at .1. With deltaX 1 this is int(1/.35)+1 = 3, giving 2
		// intermediate points before the final return point.
		startYPos = startingPosition[1] - deltaX;
		maximumXJump = .35f;
		path.add(new float[]{lastXPosition, startYPos + yOffset});
		numberJumps = (int) (deltaX / maximumXJump) + 1;

		for (int i = 0; i < numberJumps - 1; i++) {
			float[] target = new float[2];
			target[0] = targetXPos + (deltaX * (i + 1)) / numberJumps;
			target[1] = Math.max(startYPos + yOffset + ((deltaX * (i + 1)) / numberJumps), .1f);
			path.add(target);
		}
		path.add(new float[]{startingPosition[0], startingPosition[1] - .12f});
		
		return true;
	}

	
	/**
	 * Fixed pattern for COC and EPI modes. Every point after the second is offset from the
	 * previous entry, so the offsets accumulate. There are 27 points, and none is clamped to the
	 * stage limits. Returns false when no junction is recorded.
	 */
	private boolean setupPathCOC() {
		path.clear();
		log.debug("Setting up path for bubble scan COC");
		pathCounter = 0;

		final float[] junction = appData.getSortingJunction();
		if (junction == null || junction[0] == 0f) {
			return false;	
		}

		float[] startingPosition = junction;
		startingPosition[1] = startingPosition[1] + .07f;
		path.add(new float[]{startingPosition[0], startingPosition[1]});
		
		path.add(new float[]{(startingPosition[0] + .23f), (startingPosition[1] - .15f)});

		for (int i = 0; i <= 5; i++) {
			path.add(new float[]{(path.get(path.size() - 1)[0] + .3f),
			(path.get(path.size() - 1)[1] - .12f)});
		}
		path.add(new float[]{(path.get(path.size() - 1)[0]), 
		(path.get(path.size() - 1)[1] + 1.81f)});
		for (int i = 0; i < 6; i++) {
			path.add(new float[]{(path.get(path.size() - 1)[0] - .21f),
			(path.get(path.size() - 1)[1] - .12f)});
		}
		
		path.add(new float[]{(startingPosition[0] + .2f), 
		(startingPosition[1] - .09f)});
		
		path.add(new float[]{(startingPosition[0] - .4f), 
		(startingPosition[1] - .09f)});
		
		for (int i = 0; i < 4; i++) {
			path.add(new float[]{(path.get(path.size() - 1)[0] - .25f),
			(path.get(path.size() - 1)[1])});
		}
		path.add(new float[]{(path.get(path.size() - 1)[0]), 
		(path.get(path.size() - 1)[1] - 1.3f)});
		for (int i = 0; i < 5; i++) {
			path.add(new float[]{(path.get(path.size() - 1)[0] + .26f),
			(path.get(path.size() - 1)[1] + .26f)});
		}
		
		return true;
	}

	/**
     * Bubble Cartridge Bubble Scan
     */
    private boolean setupPathBubble() {
    	path.clear();
    	log.debug("Setting up path for bubble scan - bubble cartridge");
		pathCounter = 0;

		// Starts like setupPathCOC, then hops left of the junction and ends at the junction and
		// the calibrated center channel, 22 points in all. A missing or zero-x value for either
		// point cancels the scan.
		final float[] junction = appData.getSortingJunction();
		final float[] centerChannel = appData.getCalibratedCenterChannel();
		if (junction == null || junction[0] == 0f || 
				centerChannel == null || centerChannel[0] == 0) {
			return false;	
		}
		
		float[] startingPosition = junction;
		startingPosition[1] = startingPosition[1] + .07f;
		path.add(new float[]{startingPosition[0], startingPosition[1]});
		
		path.add(new float[]{(startingPosition[0] + .23f), (startingPosition[1] - .15f)});

		for (int i = 0; i <= 5; i++) {
			path.add(new float[]{(path.get(path.size() - 1)[0] + .3f), (path.get(path.size() - 1)[1] - .12f)});
		}
		
		path.add(new float[]{(path.get(path.size() - 1)[0]), (path.get(path.size() - 1)[1] + 1.81f)});
		
		for (int i = 0; i < 6; i++) {
			path.add(new float[]{(path.get(path.size() - 1)[0] - .21f),
			(path.get(path.size() - 1)[1] - .12f)});
		}
		
		path.add(new float[]{(startingPosition[0] + .2f), (startingPosition[1] - .09f)});
		// junction here is the array already shifted by .07. It and centerChannel are added as the
		// same array objects.
		path.add(new float[]{(junction[0] - .3f), (junction[1] - .16f)});
		path.add(new float[]{(junction[0] - 0.5f), (junction[1] - .16f)});
		path.add(new float[]{(junction[0] - 0.8f), (junction[1] - .16f)});
		path.add(new float[]{(junction[0] - 0.8f), (junction[1] - .46f)});
		path.add(junction);
		path.add(centerChannel);
		
		return true;
    }
	
    
	/**
	 * Laser off and scan lighting on before any motion: Gen2 uses the epi LED with the pogo LED
	 * off, while other hardware keeps the pogo LED on.
	 */
	private void doBubbleScan() throws InterruptedException {
		ChipAlignmentGUI.getController().getWolfCommunicator().setLaserOperation(false);
		if (ChipAlignmentModel.getIsGen2()) {
			ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(false);
			ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(true);
		} else {
			ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
		}
		// Builds a path only when none is left over, so a paused scan resumes at pathCounter
		// without the 4000 ms settle wait.
		if (path.isEmpty()) {
			boolean result;
			if (appData.getAlignMode() == AlignmentMode.COC || appData.getAlignMode() == AlignmentMode.EPI) {
				result = setupPathCOC();
			}
			else if(appData.getAlignMode() == AlignmentMode.BUBBLE) {
				result = setupPathBubble();
			}
			else {
				result = setupPath();
			}
			if (!result) {
				log.info("No Sorting Junction recorded, cancelling Bubble Scan");
				return;
			}
			Thread.sleep(4000);
		}
		log.debug("Beginning Bubble Scan");
		// Checked again because a resumed scan skips the builders.
		final float[] junction = appData.getSortingJunction();
		if (junction == null || junction[0] == 0f) {
			log.info("No Sorting Junction recorded, cancelling Bubble Scan");
			return;
		}
		// Z is read once, so every target keeps the stage at this height.
		final float zPos = servoCommunicator.getZPos();
        long timeDelay;
        if (ChipAlignmentModel.getIsGen2()) {
        	timeDelay = 1000;
        }
        else {
			timeDelay = 3500;
        }

		// pathCounter advances only after the dwell. An interrupt during the sleep leaves it on
		// the current target, so a resumed scan sends that target again.
		while (pathCounter < path.size()) {
			final float[] target = path.get(pathCounter);
			servoCommunicator.moveAllAbsolute( target[0], target[1],  zPos);
			Thread.sleep(timeDelay);
			pathCounter++;
		}
		
		
		
		if (ChipAlignmentModel.getIsGen2()) {
			ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
			ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(false);
		} 
		else {
			ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
		}
		return;
		
	}
}
