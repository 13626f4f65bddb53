/*
 * Drives a COC chip alignment on a camera-equipped servo stage: run() prepares the light and
 * camera, then takes the manual or the automatic path. The automatic path tries a list of start
 * positions. At each one it focuses, finds an unbroken channel wall and a second wall 0.200 away,
 * steps along Y to a sorting junction, then searches for the XY marker (or, outside COC mode, a
 * triangle). It then hands off to a final XY refinement that stores the marker and centre-channel
 * positions and rewrites the INI file. The manual path skips the search and only focuses before
 * that same final step. Every method shares the inherited servo, camera, image-processor and model
 * state and moves the stage as a side effect, so each step starts from wherever the previous one
 * left the stage.
 */
package controller.chipAlignment.gen1;

import controller.chipAlignment.AbstractAlignmentProcessor;
import controller.chipAlignment.AlignmentUtil;
import controller.chipAlignment.CamImageObserver;
import controller.chipAlignment.ChipAlignmentControllerInterface;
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

public class AutoAlignmentCocGen1 extends AbstractAlignmentProcessor
{
	private static final Logger log = LogManager.getLogger(AutoAlignmentCocGen1.class);

	/**
	 * Passes every collaborator straight to the base processor, which owns the fields used below
	 * (servoCommunicator, appData, iniP, iwic, imgP, imJP and the rest).
	 */
	public AutoAlignmentCocGen1(IServoCommunicator servoCommunicator, ChipAlignmentModel appData,
			CamImageObserver camThread, INIProcessor iniP, ChipAlignmentControllerInterface caci, IWebInterfaceController iwic)
	{
		super(servoCommunicator, appData, camThread, iniP, caci, iwic);
	}
	
	@Override
	public void run() 
	{
		// Every alignment loads the current COC polygon defaults used by the image processor
		imJP.loadPolygonDefaultsCOC();
		// The light and camera are configured through the communicator that the GUI controller
		// returns. Camera settings are sent twice, first with 1000.0 and then with -1.0 as the
		// second argument, and the second value is the one left in place.
		ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, 1000.0, 5.0);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, -1.0, 5.0);
		iwic.setAlignmentMode(appData.getAlignMode().toString());
		// The auto-exposure flag is read before anything changes it, because
		// finishCOCAlignmentFourierAlignmentCOC switches auto exposure off and the finally block
		// uses this saved flag to switch it back on.
		usingAutoExposure = appData.getAutoExposure();
		log.info("Starting AutoAlignment " + appData.getAlignMode().toString());
		chipLabel = "unknown";
		// An empty answer falls back to "unknown", so chipLabel is never left as an empty string.
		if(appData.getRequestChipName())
		{
			chipLabel = AlignmentUtil.showInputMessage("What is the Chip Label?", "TCS");
			if(chipLabel.equals(""))
			{
				chipLabel = "unknown";
			}
		}
		// Cleared before each run, so the delay that servoCam accumulates only covers this
		// alignment.
		servoCam.resetTotalDelay();
		try
		{
			if(appData.getAlignMode() == AlignmentMode.MANUAL)
			{
				manuallyAlign();
			}
			else
			{
				autoAlign();
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt marks the run as aborted both on the web interface and in the model,
			// and is then swallowed here rather than rethrown.
			iwic.setAlignmentManualAbort(true);
			appData.setAlignAborted();
			log.error("Error in alignment.", e);
			iwic.setAlignmentManualAbort(true);
		}
		finally
		{
			// The cleanup runs on success, on failure and on interrupt alike. Auto exposure is
			// switched back on only if it was on when run() started. An interrupt during that call
			// is ignored, so the statistics are still sent and the view is still stopped.
			stopAlignment();
			if(mBatchProcessor != null)
			{
				mBatchProcessor.stopThreads();
			}
			appData.setIsAligning(false);
			if(usingAutoExposure)
			{
				try
				{
					chipAlignmentController.setAutoExpose(true);
				}
				catch(InterruptedException e)
				{

				}
			}
			iwic.sendAlignmentStats();
			chipAlignmentController.autoAlignmentViewStop();
		}

	}
	
	/**
	 * Always restores the align mode and reports the result. The timing or completion dialog
	 * appears only on success, so a failed manual alignment shows no message from here.
	 */
	private void manualAlignmentFinished(long startTime, boolean success)
	{
		appData.resetAlignModeBeforeManualAlignment();
		ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
		if(success)
		{
			appData.setAlignFinished();
			long endingTime = System.currentTimeMillis();
			long totalTime = endingTime-startTime;
			appData.setIsAligning(false);
			if(ChipAlignmentGUI.mExtraInfo)
			{
				AlignmentUtil.showDebugMessage("Alignment is done, time taken = " + AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
			}
			else
			{
				AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
			}
		}
	}
	
	/**
	 * The PointerScope from JavaCPP releases the native images that the two focus passes allocate
	 * when the block exits. The sequence lowers Z by 0.1 first, because fourierFocus only sweeps
	 * upward, 100 steps of 0.003 for a 0.3 span. The fine pass and the final XY step follow.
	 * zStatus is fixed at XY, so the method always ends in finishCOCAlignmentFourierAlignmentCOC.
	 */
	private boolean manualAlignmentCOC() throws InterruptedException
	{
		ZMarkerStatus zStatus = ZMarkerStatus.XY;
		try(PointerScope scope = new PointerScope())
		{
			servoCommunicator.moveAllRelative(0.0f, 0.0f, -0.1f);
			fourierFocus();
			detailedFourierFocus(30, .001f);
			
			if(zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE)
			{
				if(zStatus == ZMarkerStatus.XY)
				{
					return finishCOCAlignmentFourierAlignmentCOC();
				}
				return false;
			}
			return finishCOCAlignmentFourierAlignmentCOC();
		}
		catch(InterruptedException e)
		{
			log.error("Manual Alignment Failed.", e);
			throw e;
		}
	}
	
	/**
	 * Tries each search target in order and returns as soon as one yields a usable status. It
	 * returns false only after every target has ended in NOTFOUND or FAILURE.
	 */
	public boolean startAutoAlignmentCOCXYOnly() throws InterruptedException
	{
		iwic.addAlignmentStatistic("start", servoCommunicator.getPos());
		// The model value is divided by 100 before use. A setting of 25, for example, moves Y by
		// -0.25 before the targets are built, so the first target (the current position) already
		// includes this shift.
		servoCommunicator.moveAllRelative(0.0f, -ChipAlignmentGUI.getController().getModel().getMoveBeforeStartingCOCAlignment()/100.0f, 0.0f);
		List<float[]> searchTargets = createGlobalSearchTargetsCOC();
		int searchIndex = 0;
		while(!searchTargets.isEmpty())
		{
			float[] searchTarget = searchTargets.remove(0);
			// searchIndex counts attempts, and the second number is the count still left in the
			// list after this remove, not the total.
			log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0] + "," + searchTarget[1] + "," + searchTarget[2]);
			servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);
			// The sorting-junction search runs first. Only a FAILURE result falls back to the
			// plain wall search, which is restricted to the left side and focuses before each
			// triangle check. A NOTFOUND result skips the fallback and goes straight to the next
			// target.
			ZMarkerStatus zStatus = channelWallSearchUsingSortingJunction(this::detectTriangle);
			if(zStatus == ZMarkerStatus.FAILURE)
			{
				log.info("Failed first detection defaulting to second.");
				zStatus = channelWallSearch(true, new DetectionType()
				{
					@Override
					public boolean detect() throws InterruptedException
					{
						focusOnImageQuick();
						return detectTriangle();
					}
				});
				// After the fallback reports any other status, the stage is refocused and shifted
				// by (-0.075, +0.35) in X and Y before the final XY step.
				if((zStatus != ZMarkerStatus.NOTFOUND && zStatus != ZMarkerStatus.FAILURE) || zStatus == ZMarkerStatus.LEFT)
					{
						focusOnImageQuick();
						servoCommunicator.moveAllRelative(-0.075f, 0.35f, 0.0f);
					}
				
			}
			Thread.sleep(1000);
			// NOTFOUND and FAILURE move on to the next target. Any other status (XY, LEFT or
			// UNKNOWN) goes straight into the final XY refinement, whose result is returned.
			if((zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE))
			{
				if(zStatus == ZMarkerStatus.XY)
				{
					return finishCOCAlignmentFourierAlignmentCOC();
				}
				searchIndex++;
			}
			else
			{
				return finishCOCAlignmentFourierAlignmentCOC();
			}
		}
		return false;
	}
	
	/**
	 * Refines the stage onto the XY marker and records it as the left XY position. It then drives
	 * to the centre channel, records that as well, and persists everything to the INI file. It
	 * returns false if the marker is not found or the INI write fails.
	 */
	public boolean finishCOCAlignmentFourierAlignmentCOC() throws InterruptedException
	{
		//Turning off auto exposure
		chipAlignmentController.setAutoExpose(false);
		
		// The four small moves add up to a net of (-0.015, -0.015, +0.006). The Z sum, for
		// example, is 0 - 0.040 + 0.020 + 0.026 = 0.006. The 150 ms pauses let each move finish
		// before the next one starts.
		servoCommunicator.moveAllRelative(-0.015f, -0.015f, 0.0f);
		Thread.sleep(150);
		servoCommunicator.moveAllRelative(-0.04f, -0.04f, -0.040f);
		Thread.sleep(150);
		servoCommunicator.moveAllRelative(0.02f, 0.02f, 0.02f);
		Thread.sleep(150);
		servoCommunicator.moveAllRelative(0.02f, 0.02f, 0.026f);
		Thread.sleep(150);
		
		BufferedImage camImage = getCamImage();
		int[] XYMarkerShape = new ImageProcessor().getShapeOfXYMarkerFromBuffedImage(camImage); 
		
		// No marker shape means no position is saved and the INI file is left untouched.
		if (XYMarkerShape == null) {
			log.error("Failed to find XY.");
			return false;
		}
		// Element 2 of the shape is used as the camera-space X target and element 1 as the Y
		// target.
		servoCommunicator.moveXYRelativeCameraSpace(XYMarkerShape[2], XYMarkerShape[1]);

		Thread.sleep(150);
		log.error("XY final position");
		log.error("X: " + servoCommunicator.getXPos() + " Y: " + servoCommunicator.getYPos() + " Z: " + servoCommunicator.getZPos());
		
		log.info("Alignment successful! Saving results and moving to center channel.");
		// The current position becomes the left XY. Its Z is also stored as ZLeft, while ZRight is
		// taken from the Z of the right XY already held in the model.
		float[] XYMARKER_LEFT = servoCommunicator.getPos();
		appData.setLeftXY(XYMARKER_LEFT);
		
		appData.setZLeft(XYMARKER_LEFT[2]);
		appData.setZRight(appData.getRightXY()[2]);
		appData.setRightXY(appData.getRightXY());

		// The centre-channel move is an absolute Z raise of 0.035, then Y by 0.390 plus the final
		// Y offset, then X by 0.350 plus 0.0095 plus the final X offset. With a final X offset of
		// 0.001, for example, X moves 0.3605. These same offsets are sent with the statistics.
		float xoffset = 0.0095f + appData.getFinalXOffset();
		float yoffset = appData.getFinalYOffset();
		float zoffset = 0.035f;
		
		servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(), servoCommunicator.getZPos()+ zoffset);
		Thread.sleep(500);
		servoCommunicator.moveRelative(servoCommunicator.getYAxis(), 0.390f + yoffset);
		Thread.sleep(500);
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), 0.350f + xoffset);
		appData.setCenterChannel(servoCommunicator.getPos());
		
		log.error("Center channel final position");
		log.error("X: " + servoCommunicator.getXPos() + " Y: " + servoCommunicator.getYPos() + " Z: " + servoCommunicator.getZPos());

		iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
		iwic.addAlignmentMotorOffsets(xoffset, yoffset, zoffset);
		
		try
		{
			// Writes the stored positions to the INI file. An IOException shows an error dialog
			// and turns the whole alignment into a failure, even though the stage already sits at
			// the centre channel.
			iniP.updateINI(true);
		}
		catch(IOException e)
		{
			AlignmentUtil.showErrorMessage("Failed to update INI file");
			return false;
		}

		return true;
	}
	
	/**
	 * Builds the ordered start positions for startAutoAlignmentCOCXYOnly, and the current position
	 * always comes first. Every other stored position is added only if all three of its
	 * coordinates exceed 0.1, which rejects null and near-zero entries. The arrays are added as
	 * the model returns them.
	 */
	private List<float[]> createGlobalSearchTargetsCOC()
	{
		List<float[]> targetPositions = new LinkedList<float[]>();
		float[] target = new float[3];

		target[0] = servoCommunicator.getXPos();
		target[1] = servoCommunicator.getYPos();
		target[2] = servoCommunicator.getZPos();
		targetPositions.add(target);

		target = appData.getLeftZ();
		if(target != null && target[0] > 0.1f && target[1] > 0.1f && target[2] > 0.1f)
		{
			targetPositions.add(target);
			log.trace("Added previous left Z to search targets");
		}
		target = appData.getRightZ();
		if(target != null && target[0] > 0.1f && target[1] > 0.1f && target[2] > 0.1f)
		{
			targetPositions.add(target);
			log.trace("Added previous right Z to search targets");
		}

		// Targets are tried in order: current position, previous left, previous right, then the
		// running left and right averages. The right one is appended only when the left running
		// average also passed the check.
		float[] useAverage = null;
		float[] leftavg = appData.getRunningAvgLeftZ();
		if(leftavg != null && leftavg[0] > 0.1f && leftavg[1] > 0.1f && leftavg[2] > 0.1f)
		{
			useAverage = leftavg;
			targetPositions.add(leftavg);
			log.trace("Added running avg left Z to search targets");
		}
		target = appData.getRunningAvgRightZ();
		if(target != null && target[0] > 0.1f && target[1] > 0.1f && target[2] > 0.1f)
		{
			// The first valid running average is kept in useAverage. The right average is appended
			// only when the left one was already taken, so if only the right average is valid it
			// is never searched.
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
	 * Only logs; run() calls it in its finally block, so anything added here runs after every
	 * alignment.
	 */
	@Override
	public void stopAlignment()
	{
		log.trace("Stopping alignment");
	}

	/**
	 * A contrast-based focus sweep along Z, with X moved in proportion through
	 * ZSERVO_TO_XSERVO_RATIO. It repeats until the sharpest sample lies at least two samples away
	 * from either end of the sweep, and each repeat is centred on the previous best. If a sweep
	 * shows too little contrast, the stage returns to its starting X and Z and the method exits.
	 */
	private void focusOnImageQuick() throws InterruptedException
	{
		int gaussianKernel = 15;

		int times = 11; // number of focus samples per sweep
		float offset = 0.05f;
		
		if(ChipAlignmentGUI.getController().getModel().getAlignMode() == AlignmentMode.COC)
		{ // COC uses smaller steps over more samples
			offset = 0.025f; 
			times = 21;
		}
		
		double[] sharpness = new double[times];
		float[] xPos = new float[times];
		float[] zPos = new float[times];
		
		float originalXPos = servoCommunicator.getXPos();
		float originalZPos = servoCommunicator.getZPos();
		
		int best;
		do
		{
			// The stage backs off by half the sweep first, with times/2 computed as an integer.
			// With 11 samples of 0.05 that is -0.25, and the 10 following steps run to +0.25. In
			// COC mode, 21 samples of 0.025 also span -0.25 to +0.25.
			servoCommunicator.moveAllRelative(-offset*(times/2)*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO, 0.0f, -offset*(times/2));
			best = 0;
			int worst = 0;
			BufferedImage image = getCamImage();
			sharpness[0] = imgP.calcSharpnessOfImage(image, gaussianKernel);
			imgP.captureImage(image, "Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[0]);
			zPos[0] = servoCommunicator.getZPos();
			xPos[0] = servoCommunicator.getXPos();
			for(int i=1; i<times; i++)
			{
				servoCommunicator.moveAllRelative(offset*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO, 0.0f, offset);
				image = getCamImage();
				sharpness[i] = imgP.calcSharpnessOfImage(image, gaussianKernel);
				imgP.captureImage(image, "Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[i]);
				zPos[i] = servoCommunicator.getZPos();
				xPos[i] = servoCommunicator.getXPos();
				// Using >= and <= lets a later sample win a tie, so best and worst are the last
				// maximum and the last minimum.
				if(sharpness[i] >= sharpness[best])
				{
					best = i;
				}
				if(sharpness[i] <= sharpness[worst])
				{
					worst = i;
				}
			}
			// The scores are shifted so the worst sample reads 0 before they go to the model's
			// sharpness dataset.
			float[] data = new float[sharpness.length];
			for(int i=0; i<sharpness.length; i++)
			{
				data[i] = (float)(sharpness[i] - sharpness[worst]);
			}
			appData.setDataset_score(new float[][] {data}, new String[]{"sharpness"});
			
			// A best-to-worst spread of 1.5 or less counts as an unfocused image. The stage then
			// returns to the X and Z read before the first sweep, not before the current repeat.
			if(sharpness[best] - sharpness[worst] > 1.5)
			{
			}
			else
			{ //Image is totally unfocused ... reset X and Z position
				servoCommunicator.moveAllAbsolute(originalXPos, servoCommunicator.getYPos(), originalZPos);
				log.info("failed quick focus");
				imgP.captureImage(getCamImage(), "Quick focus return to before Z=" + servoCommunicator.getZPos());
				return;
			}
			// The stage goes back to the best sample. If that sample is index 0, 1, times-2 or
			// times-1, the loop sweeps again around this new position.
			servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
			imgP.captureImage(getCamImage(), "Quick focus picked best Z=" + servoCommunicator.getZPos());
		} while(best == times-1 || best == times-2 || best == 0 || best == 1);
	}
	
	/**
	 * Returns XY once the COC marker has been found and focused, and LEFT once the detection
	 * callback succeeds in the other modes. It returns FAILURE when the junction or marker search
	 * comes up empty, and NOTFOUND when no usable wall or second wall is found. The stage is left
	 * wherever the search stopped.
	 */
	private ZMarkerStatus channelWallSearchUsingSortingJunction(DetectionType detection) throws InterruptedException
	{
		focusOnImageQuick();
		
		// take picture, detect buddies
		BufferedImage image = getCamImage();

		int[] wallDetect = imgP.detectChannelWall(image);
		if(wallDetect != null && wallDetect.length > 0)
		{
			String infoString = "";
			// useWall is overwritten on every unbroken wall, so it ends up as the last unbroken
			// wall in detection order. The value -1 means every detected wall was broken.
			int useWall = -1;
			for(int i=0; i<wallDetect.length; i++)
			{
				boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
				infoString += wallDetect[i];
				if(broken)
				{
					infoString += "#";
				}
				else
				{
					useWall = wallDetect[i];
				}
				infoString += ", ";
			}
			log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);
			
			if(useWall != -1)
			{
				// move to buddy whose X = the length of the wall
				servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight()/2);
				image = getCamImage();

				wallDetect = imgP.detectChannelWall(image);
				float leftWallX = -1;
				
				if(wallDetect != null && wallDetect.length > 0)
				{
					infoString = "";
					for(int i=0; i<wallDetect.length; i++)
					{
						infoString += wallDetect[i] + ", ";
					}
					iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
					log.trace("Detected Channel Wall after moving to it; wall = " + infoString);
					
					// isWallInCenter accepts positions strictly between 440 and 840 with this
					// width of 200.
					int channelWallWidth = 200; // how close to 640 it needs to be for it to be in center
					// check if the wall left/right from what we moved to is in the center
					int centerWall = isWallInCenter(wallDetect, channelWallWidth);
					if(centerWall != -1)
					{
						// why, looks like we found a buddy channel wall, lets grab it's X position
						float channelWallOneX = servoCommunicator.getXPos() + (centerWall - image.getWidth()/2)/(float) image.getWidth() * IServoCommunicator.CAMERA_IMAGE_WIDTH;
						float rightWallX = -1;
						log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
						// lets find our "buddy" channel coordinates
						// looks like its left
						log.trace("Looking for left buddy wall");
						// try moving to left buddy
						servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.200f);
						
						image = getCamImage();
						
						wallDetect = imgP.detectChannelWall(image);
						if(isWallInCenter(wallDetect, channelWallWidth) != -1)
						{
							rightWallX = channelWallOneX;
							leftWallX = servoCommunicator.getXPos();
							log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
							iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
						}
						
						// is left or right setup as our leftwall x/rightwall x?
						if(leftWallX == -1 || rightWallX == -1)
						{
							// looks like its to the left
							log.trace("Didnt find left buddy wall, looking for right buddy wall");
							// try moving to right buddy
							
							servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.200f - 0.01f);
							image = getCamImage();
							wallDetect = imgP.detectChannelWall(image);
							if(isWallInCenter(wallDetect, channelWallWidth) != -1)
							{
								rightWallX = servoCommunicator.getXPos();
								leftWallX = channelWallOneX;
								log.trace("Found left buddy wall at X = " + leftWallX);
								iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
							}
						}
						
						// The thorough search covers two X positions: where the +0.190 probe left
						// the stage, then channelWallOneX + 0.210. At each it tries two Y rows (0
						// and -0.400), and in each row Z jumps of -0.15, +0.15, -0.30, +0.30,
						// -0.45 and +0.45 with a matching X shift, for up to 24 images. Every loop
						// stops as soon as leftWallX is set, and the other wall is then assumed
						// 0.200 away.
						if((leftWallX == -1 || rightWallX == -1))
						{
							float Z_JUMP = 0.150f;
							for(int xLocation=0; xLocation<=1 && leftWallX == -1; xLocation++)
							{
								if(xLocation == 1)
								{
									log.trace("Thorough search for right buddy wall");
									servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.200f + 0.01f);
								}
								else
								{
									log.trace("Thorough search for left buddy wall");
								}
								float startingX = servoCommunicator.getXPos();
								float startingZ = servoCommunicator.getZPos();
								float startingY = servoCommunicator.getYPos();
								for(float yOffset=0; yOffset<2 && leftWallX == -1; yOffset+=1.0f)
								{
									float deltaY = 0.0f;
									if(yOffset == 1)
									{
										deltaY = -0.400f;
									}
									for(float zOffset=1; zOffset<=3 && leftWallX == -1; zOffset+=1.0f)
									{
										for(int direction=-1; direction<=1 && leftWallX == -1; direction += 2)
										{
											float deltaZ = direction*zOffset*Z_JUMP;
											float deltaX = deltaZ*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
											servoCommunicator.moveAllAbsolute(startingX+deltaX, startingY+deltaY, startingZ+deltaZ);
											image = getCamImage();
											wallDetect = imgP.detectChannelWall(image);
											if(isWallInCenter(wallDetect, channelWallWidth) != -1)
											{
												if(xLocation == 0)
												{
													leftWallX = servoCommunicator.getXPos();
													rightWallX = leftWallX + 0.200f;
													log.trace("Found left buddy wall at X = " + leftWallX);
													iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
												}
												else
												{
													rightWallX = servoCommunicator.getXPos();
													leftWallX = rightWallX - 0.200f;
													log.trace("Found right buddy wall at X = " + leftWallX);
													iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
												}
											}
										}
									}
								}
								// When nothing was found at this X position, the stage returns to
								// the position where that position's search began before the next
								// one is tried.
								if(leftWallX == -1)
								{
									servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);
								}
							}
						}
						
						/*
						 * now we have a left/right buddy wall
						 * So assuming we got buddies, lets drive over till we find that sorting junction
						 */
						if(leftWallX != -1 && rightWallX != -1)
						{
							log.trace("Beginning Search for Sorting junction");
							
							servoCommunicator.moveAllAbsolute(leftWallX, servoCommunicator.getYPos(), servoCommunicator.getZPos());
							boolean foundJunction = false;
							
							// In saturation mode the exposure is scaled from the median pixel
							// value. With a configured exposure of 80 and a median of 160, the
							// second argument sent is 1000*80/160 = 500.
							if(appData.getSaturationMode()) {
								ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, 1000.0, 5.0);
								Thread.sleep(500);
								BufferedImage b = getCamImage();
								medianForExposureAlg = imgP.getPercentileofPixels(b, 50);
								
								double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
								ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, 1000*exposure/medianForExposureAlg, 5.0);
							}
							
							int iterationsForSortingJunction = 0;
							// Steps along Y in increments of 0.025 from the left wall until the
							// junction is found or Y reaches the model's Y limit. Each step can
							// first recentre X on a centred, unbroken wall.
							while(!foundJunction && servoCommunicator.getYPos() < appData.getYLimit())
							{
								servoCommunicator.moveRelative(servoCommunicator.getYAxis(), 0.025f);
								BufferedImage camImage = getCamImage();
								int[] walls = imgP.detectChannelWall(camImage);
								
								int wallPosition = isWallInCenter(walls, channelWallWidth);
								if(wallPosition != -1)
								{
									//move to this position
									servoCommunicator.moveXYRelativeCameraSpace(wallPosition, 480);
									camImage = getCamImage();
								}
								
								int brokenY = imgP.findBottomOfChannelWall(camImage, 640);
								
								// A wall bottom more than 100 pixels above the lower image edge is
								// only a candidate. It is checked against two more images: one
								// with Z lowered 0.040 and X raised 0.020, and one with a net Z of
								// +0.040 and X of -0.020 from the start. The stage stays at that
								// last offset.
								if(brokenY < camImage.getHeight() - 100)
								{
									servoCommunicator.moveRelative(servoCommunicator.getZAxis(), -0.040f);
									servoCommunicator.moveRelative(servoCommunicator.getXAxis(), 0.020f);
									camImage = getCamImage();
									int brokenY2 = imgP.findBottomOfChannelWall(camImage, 640);
									servoCommunicator.moveRelative(servoCommunicator.getZAxis(), 0.080f);
									servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -0.040f);
									camImage = getCamImage();
									int brokenY3 = imgP.findBottomOfChannelWall(camImage, 640);

									int distance1 = Math.abs(brokenY2 - brokenY);
									int distance2 = Math.abs(brokenY3 - brokenY2);
									int distance3 = Math.abs(brokenY3 - brokenY);
									int zeroCount = 0;
									if(brokenY == 0)
									{
										zeroCount++;
									}
									if(brokenY2 == 0)
									{
										zeroCount++;
									}
									if(brokenY3 == 0)
									{
										zeroCount++;
									}
									// A reading of 960 in any image, or 0 in two or more images,
									// rejects the candidate and the search keeps stepping in Y.
									if(brokenY != 960 && brokenY2 != 960 && brokenY3 != 960 && zeroCount <= 1)
									{
										ChipAlignmentGUI.getController().getModel().getExposureAfterSortingJunction();
										if(appData.getSaturationMode()) {
											ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, -1.0, 5.0);
										}
										
										Thread.sleep(500);
								
										focusOnImageQuick();
										log.info("BrokenY: " + brokenY);
										log.info("BrokenY2: " + brokenY2);
										log.info("BrokenY3: " + brokenY3);
										
										final int MAX_OFFSET = 50;
										
										// Two readings within 50 pixels of each other confirm the
										// junction. For readings of 700, 720 and 900, distance1 is
										// 20, so the stage centres on 700. Only when the first
										// reading matches neither of the others is the second one
										// used.
										if(distance1 < MAX_OFFSET || distance3 < MAX_OFFSET)
										{
											
											servoCommunicator.moveXYRelativeCameraSpace(640, brokenY);
											log.info("Bottom of sorting junction at brokenY");
											log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
											foundJunction = true;
											iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
											break;
										}
										else if(distance2 < MAX_OFFSET)
										{
											servoCommunicator.moveXYRelativeCameraSpace(640, brokenY2);
											log.info("Bottom of sorting junction at brokenY2");
											log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
											foundJunction = true;
											iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
											break;
										}
									}
									else
									{
										log.info("Got > 2 0  or 960, continuing");
									}
								}
								iterationsForSortingJunction++;
							}
							
							// IMAGE_GATHER follows the COC marker search. Every other mode except
							// COC takes the triangle branch below.
							if(foundJunction && (AlignmentMode.COC == appData.getAlignMode() || AlignmentMode.IMAGE_GATHER == appData.getAlignMode()))
							{
								servoCommunicator.moveAllRelative(-0.150f, -0.525f, 0);
								float distance = 0.0f;
								
								// Each pass moves Y forward by the running total rather than a
								// fixed step, so the moves grow 0.015, 0.030, 0.045 and so on
								// until the total reaches 0.06. Between passes, the exposure is
								// rescaled from a pixel percentile while saturation mode is on.
								while(distance < 0.06f)
								{
									// search XY marker in small increments
									BufferedImage camImage = getCamImage();
									int[] xyMarker = imgP.detectXYMarkerCOC(camImage, true);
									if(xyMarker != null)
									{
										 break;
									}
									else
									{
										ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, 1000.0, 5.0);
										Thread.sleep(500);
										camImage = getCamImage();
										double percentile = imgP.getPercentileofPixels(camImage, ChipAlignmentGUI.getController().getModel().getPixelPercentileAfterXY());
										if(appData.getSaturationMode()) {
											ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, 1000.0*(165.0/percentile), 5.0);
										}
									}
									
									distance += 0.015f;
									servoCommunicator.moveAllRelative(0.0f, distance, 0.0f);
									Thread.sleep(500);
								}
								// The marker is checked once more after the loop, so a hit on the
								// last move still counts. On success the camera is reset, Z is
								// dropped 0.100 and X moved -0.150, and a coarse and then a fine
								// Fourier focus run.
								BufferedImage camImage = getCamImage();
								int[] xyMarker = imgP.detectXYMarkerCOC(camImage, true);
								if(xyMarker != null)
								{
									iwic.addAlignmentStatistic("prefocus_xy_marker", servoCommunicator.getPos());
									//found XY
									ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short)0, -1.0, 5.0);
									servoCommunicator.moveAllRelative(-0.150f, 0.0f, -0.100f);
									fourierFocus();
									detailedFourierFocus(20, .001f);
									
									iwic.addAlignmentStatistic("finished_focusing", servoCommunicator.getPos());
									return ZMarkerStatus.XY;
								}
								else
								{
									log.trace("Was unable to find ZMarker.");
									return ZMarkerStatus.FAILURE;
								}
							}
							else if(foundJunction && !(AlignmentMode.COC == appData.getAlignMode()))
							{
								log.trace("Found sorting junction, moving to triangle");
								//Move to estimated ZMarker position

								servoCommunicator.moveAllRelative(-0.110f, appData.getDistanceSortingJunctionToTriangle(), 0);
								float[] startPos = servoCommunicator.getPos();
								float distance = 0.0f;
								
								while(distance <= 0.090f)
								{
									if(detection.detect())
									{
										log.trace("Found ZMarker! search complete.");
										return ZMarkerStatus.LEFT;
									}
									distance += 0.015f;
									servoCommunicator.moveAllRelative(0.0f, distance, 0.0f);
									Thread.sleep(500);
								}
								
								servoCommunicator.moveAllAbsolute(startPos[0], startPos[1], startPos[2]);
								distance = 0.0f;
								
								while(distance >= -0.090f)
								{
									if(detection.detect())
									{
										log.trace("Found ZMarker! search complete.");
										return ZMarkerStatus.LEFT;
									}
									distance -= 0.015f;
									servoCommunicator.moveAllRelative(0.0f, distance, 0.0f);
									Thread.sleep(500);
								}
								if(detection.detect())
								{
									log.trace("Found ZMarker! search complete.");
									return ZMarkerStatus.LEFT;	
								}
								
								return ZMarkerStatus.FAILURE;
							}
							else
							{
								log.trace("Was unable to find Sorting Junction.");
								return ZMarkerStatus.FAILURE;
							}
						}
						else
						{
							log.trace("Failed to detect buddy channel Wall.");
							return ZMarkerStatus.NOTFOUND;
						}
					}
					else
					{
						log.trace("Failed to detect Channel Wall in center of screen.");
					}
				}
				else
				{
					log.trace("Failed to detect Channel Wall after moving to it.");
				}
			}
		}
		return ZMarkerStatus.NOTFOUND;
	}
	
	/**
	 * A fine Fourier focus: it backs off half the span, then takes times images, each after a step
	 * of size steps. With 30 steps of 0.001 it backs off 0.015 and scans 0.030 upward. The X and Z
	 * stored for each sample are read before that sample's step.
	 */
	private void detailedFourierFocus(int times, float steps) throws InterruptedException
	{
		servoCommunicator.moveAllRelative(0, 0, -((times * steps)/2));
		double[] fouriersharpness = new double[times]; 
		float[] xPos = new float[times];
		float[] zPos = new float[times];
		int best = 0;
		int worst = 0;
		BufferedImage image = getCamImage();
		 
		for(int i = 0; i < times; i++) {
			zPos[i] = servoCommunicator.getZPos();
			xPos[i] = servoCommunicator.getXPos();
			servoCommunicator.moveAllRelative(0, 0, steps);
			Thread.sleep(150);
			image = getCamImage(false);
			IplImage iplimage = imgP.convertToIplImage(image);
			iplimage = imgP.hanningWindow(iplimage, image.getWidth(), image.getHeight());
			iplimage = imgP.fourierTransform(iplimage);
			fouriersharpness[i] = imgP.fourierRegionScore(iplimage, imJP);
			if(fouriersharpness[i] >= fouriersharpness[best])
			{
				best = i;
			}
			if(fouriersharpness[i]
					<= fouriersharpness[worst])
			{
				worst = i;
			}
		}
		float[] data = new float[fouriersharpness.length];
		for(int i=0; i<fouriersharpness.length; i++)
		{
			data[i] = (float)(fouriersharpness[i] - fouriersharpness[worst]);
		}
		appData.setDataset_score(new float[][] {data}, new String[]{"sharpness"});
		// The stage returns to the best sample through two intermediate points, 0.040 and then
		// 0.020 below it in both X and Z. The final position is therefore always reached from
		// below.
		servoCommunicator.moveAllAbsolute(xPos[best] - 0.040f, servoCommunicator.getYPos(), zPos[best] - 0.040f);
		Thread.sleep(500);
		servoCommunicator.moveAllAbsolute(xPos[best] - 0.020f, servoCommunicator.getYPos(), zPos[best] - 0.020f);
		Thread.sleep(500);
		servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
		log.info("X: " + xPos[best] + "Y: " + servoCommunicator.getYPos() + "Z: " + zPos[best]);

		Thread.sleep(1000);
	}
	
	/**
	 * A coarse Fourier focus: 100 upward Z steps of 0.003 from the current position, a 0.3 span,
	 * with a Hanning-windowed Fourier score per image. The scores go to the sharpness graph, and
	 * the stage moves to the chosen peak.
	 */
	public void fourierFocus() throws InterruptedException {
		int times = 100;
		float stepSize = 0.003f;
		BufferedImage image = null;
		float[] xPos = new float[times];
		float[] zPos = new float[times];
		double[] fourierScores = new double[times];
		
		for(int i = 0; i < times; i++) {
			zPos[i] = servoCommunicator.getZPos();
			xPos[i] = servoCommunicator.getXPos();
			try {
				servoCommunicator.moveAllRelative(0, 0, stepSize);
				Thread.sleep(150);
				image = getCamImage(false);
			}
			catch(InterruptedException e) {
				log.error("fourierFocus - Unable to move.");
				throw e;
			}
			IplImage iplimage = imgP.convertToIplImage(image);
			iplimage = imgP.hanningWindow(iplimage, image.getWidth(), image.getHeight());
			iplimage = imgP.fourierTransform(iplimage);
			fourierScores[i] = imgP.fourierRegionScore(iplimage, imJP);
		}

		sharpnessGraphData(fourierScores);
		moveToFoundFocusLocation(fourierScores, xPos, zPos);
	}
	
	/**
	 * Picks the first index whose score beats the next three samples and every earlier pick. After
	 * a pick it skips ahead 10 samples, so the next index examined is pick + 11. The last three
	 * samples are never chosen, and with no qualifying peak the stage goes to sample 0.
	 */
	private void moveToFoundFocusLocation(double[] scores, float[] xPos, float[] zPos) {
		int maxIndex = 0;
		double maxScore = Integer.MIN_VALUE;
		
		for (int i = 0; i < scores.length - 3; i++) {
			if (scores[i] > scores[i + 1] && scores[i] > scores[i + 2] && scores[i] > scores[i + 3] && scores[i] > maxScore) {
				maxIndex = i;
				maxScore = scores[i];
				i = i + 10;
			}
		}
		try {
			servoCommunicator.moveAllAbsolute(xPos[maxIndex], servoCommunicator.getYPos(), zPos[maxIndex]);
			log.info("Manual Fourier Focus coordinates X:" + xPos[maxIndex] + " Y: " + servoCommunicator.getYPos() + "Z: " + zPos[maxIndex]);
		}
		catch(InterruptedException e) {
			log.error("moveToFourierFocus - Unable to move.", e);
			// The interrupt is not rethrown here; only the thread's interrupt flag is set again,
			// so the caller's next blocking call can see it.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Shifts all scores so the lowest reads 0 before they are stored as the model's sharpness
	 * dataset, as the other focus sweeps do.
	 */
	private void sharpnessGraphData(double[] fourierScores) {
		int worst = 0;
		//find lowest score
		for(int i=0; i<fourierScores.length; i++)
		{
			if(fourierScores[i] <= fourierScores[worst])
			{
				worst = i;
			}
		}
		float[] data = new float[fourierScores.length];
		for(int i=0; i<fourierScores.length; i++)
		{
			data[i] = (float)(fourierScores[i] - fourierScores[worst]);
		}
		appData.setDataset_score(new float[][] {data}, new String[]{"sharpness"});
	}

	/*
	 * Returns the wall's x position IF it is in the middle of the screen and not broken. 
	 * @param wallPositions An array of x locations containing supposed wall positions.
	 * @param wallWidth How far from x = 640 a wall may be to count as centered. 
	 * @return The detected wall in the center of the screen, or -1 if none is found.
	 */
	private int isWallInCenter(int[] wallPositions, int wallWidth) throws InterruptedException
	{
		if(wallPositions != null)
		{
			for(int wallIndex = 0; wallIndex < wallPositions.length; wallIndex++)
			{
				// The broken-wall test runs on a fresh camera image for each candidate, not on the
				// image the positions came from.
				if(wallPositions[wallIndex] > (640 - wallWidth) && wallPositions[wallIndex] < (640 + wallWidth) && ! imgP.isChannelWallBroken(getCamImage(), wallPositions[wallIndex]))
				{
					return wallPositions[wallIndex];
				}
			}
		}
		return -1;	
	}
	
	/**
	 * A triangle counts only when its sharpness exceeds 3500. No detection leaves sharpness at 0
	 * and returns false, and a hit centres the stage on the triangle before the image is captured.
	 */
	private boolean detectTriangle() throws InterruptedException {
		BufferedImage bimg = getCamImage();
		BufferedImage debug = copyImage(bimg);
		Point triangle = imgP.detectTriangleDiagonal(bimg);
		float sharpness = 0.0f;
		if(triangle!=null) {
			log.info("Triangle at " + triangle.x + ", " + triangle.y);
			sharpness = imgP.computeSharpnessTriangle(bimg, triangle,debug);
		} else {
			log.info("Did not find triangle");
		}
		boolean foundTriangle = (sharpness > 3500.0f);
		log.info("Triangle amount = " + sharpness);
		
		if(foundTriangle) {
		
			servoCommunicator.moveXYRelativeCameraSpace(triangle.x, triangle.y);
			imgP.captureImage(getCamImage(), "Detected Triangle Normal X=" + servoCommunicator.getXPos()+", Y="+servoCommunicator.getYPos()+", Z="+servoCommunicator.getZPos());
		}
		return foundTriangle;
	}
	
	/**
	 * Like the junction search, this confirms a centred wall and probes 0.200 to each side. Here,
	 * though, the detection callback runs at the -0.200 probe, and at the +0.190 probe only when
	 * leftSideOnly is false. A hit there or during the target scan returns UNKNOWN.
	 */
	private ZMarkerStatus channelWallSearch(boolean leftSideOnly, DetectionType detection) throws InterruptedException
	{
		imgP.captureImage(getCamImage(), "Search -1 X="+servoCommunicator.getXPos()+", Y="+servoCommunicator.getYPos()+", Z="+servoCommunicator.getZPos());
		String infoString = "Detecting wall from position " + servoCommunicator.getXPos() + "," + servoCommunicator.getYPos() + "," + servoCommunicator.getZPos();
		BufferedImage image = getCamImage();
		int[] wallDetect = imgP.detectChannelWall(image);

		if(wallDetect != null && wallDetect.length > 0)
		{
			infoString = "";
			int useWall = -1;
			for(int i=0; i<wallDetect.length; i++)
			{
				boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
				infoString += wallDetect[i];
				if(broken)
				{
					infoString += "#";
				}
				else
				{
					useWall = wallDetect[i];
				}
				infoString += ", ";
			}
			log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);

			if(useWall != -1)
			{
				// move to buddy whose X = the length of the wall
				servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight()/2);
				image = getCamImage();

				wallDetect = imgP.detectChannelWall(image);
				float rightWallX = -1;
				if(wallDetect != null && wallDetect.length > 0)
				{
					infoString = "";
					for(int i=0; i<wallDetect.length; i++)
					{
						infoString += wallDetect[i] + ", ";
					}
					log.trace("Detected Channel Wall after moving to it; wall = " + infoString);

					int channelWallWidth = 200; // how close to 640 it needs to be for it to be in center
					// check if the wall left/right from what we moved to is in the center
					int centerWall = isWallInCenter(wallDetect, channelWallWidth);
					if(centerWall != -1)
					{
						// why, looks like we found a buddy channel wall, lets grab it's X position
						float channelWallOneX = servoCommunicator.getXPos() + (centerWall - image.getWidth()/2)/(float) image.getWidth() * IServoCommunicator.CAMERA_IMAGE_WIDTH;
						float leftWallX = -1;
						log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
						iwic.addAlignmentStatistic("left_or_right_wall", servoCommunicator.getPos());
						// lets find our "buddy" channel coordinates
						// looks like its left
						log.trace("Looking for left buddy wall");
						// try moving to left buddy
						servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.200f);

						if(detection.detect())
						{
							log.trace("1Found ZMarker! search complete.");
							return ZMarkerStatus.UNKNOWN;
						}
						image = getCamImage();
						wallDetect = imgP.detectChannelWall(image);
						if(isWallInCenter(wallDetect, channelWallWidth) != -1)
						{
							rightWallX = channelWallOneX;
							leftWallX = servoCommunicator.getXPos();
							log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
							iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
						}
						
						// is left or right setup as our leftwall x/rightwall x?
						if(leftWallX == -1 || rightWallX == -1)
						{
							// looks like its to the left
							log.trace("Didnt find left buddy wall, looking for right buddy wall");
							// try moving to right buddy

							servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.200f - 0.01f);

							if(! leftSideOnly && detection.detect())
							{
								log.trace("2Found ZMarker! search complete.");
								return ZMarkerStatus.UNKNOWN;
							}
							image = getCamImage();
							wallDetect = imgP.detectChannelWall(image);
							if(isWallInCenter(wallDetect, channelWallWidth) != -1)
							{
								rightWallX = servoCommunicator.getXPos();
								leftWallX = channelWallOneX;
								log.trace("Found left buddy wall at X = " + leftWallX);
								iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
							}
						}
						
						if((leftWallX == -1 || rightWallX == -1))
						{
							float Z_JUMP = 0.150f;
							// The order is mirrored from the junction search: the first pass stays
							// at the +0.190 probe and records the wall found there as the right
							// wall. The second pass moves to channelWallOneX - 0.210 and records a
							// hit as the left wall.
							for(int xLocation=0; xLocation<=1 && leftWallX == -1; xLocation++)
							{
								if(xLocation == 1)
								{
									log.trace("Thorough search for left buddy wall");
									servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.200f - 0.01f);
								}
								else
								{
									log.trace("Thorough search for right buddy wall");
								}
								float startingX = servoCommunicator.getXPos();
								float startingZ = servoCommunicator.getZPos();
								float startingY = servoCommunicator.getYPos();
								for(float yOffset=0; yOffset<2 && leftWallX == -1; yOffset+=1.0f)
								{
									float deltaY = 0.0f;
									if(yOffset == 1)
									{
										deltaY = -0.400f;
									}
									for(float zOffset=1; zOffset<=3 && leftWallX == -1; zOffset+=1.0f)
									{
										for(int direction=-1; direction<=1 && leftWallX == -1; direction += 2)
										{
											float deltaZ = direction*zOffset*Z_JUMP;
											float deltaX = deltaZ*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
											servoCommunicator.moveAllAbsolute(startingX+deltaX, startingY+deltaY, startingZ+deltaZ);
											image = getCamImage();
											wallDetect = imgP.detectChannelWall(image);
											if(isWallInCenter(wallDetect, channelWallWidth) != -1)
											{
												if(xLocation == 1)
												{
													leftWallX = servoCommunicator.getXPos();
													rightWallX = leftWallX + 0.200f;
													log.trace("Found left buddy wall at X = " + leftWallX);
													iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
												}
												else
												{
													rightWallX = servoCommunicator.getXPos();
													leftWallX = rightWallX - 0.200f;
													log.trace("Found right buddy wall at X = " + leftWallX);
													iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
												}
											}
										}
									}
								}
								if(leftWallX == -1)
								{
									servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);
								}
							}
						}
						
						if(leftWallX != -1 && rightWallX != -1)
						{
							log.trace("Beginning Search for ZMarker");

							//TargetPositions is a queue of points to move to in Z and X coordinates, in the order from which they will be checked.
							ZSearchQueue targetPositionsB = createZSearchTargets(leftSideOnly, appData.getRunningAvgLeftZ()[1], appData.getRunningAvgRightZ()[1], leftWallX, rightWallX, servoCommunicator.getZPos());
							while(! targetPositionsB.isEmpty())
							{
								ZSearchQueue.ZSearchTarget targetB = targetPositionsB.remove();
								servoCommunicator.moveAllAbsolute(targetB.x(), targetB.y(), targetB.z());
								if(detection.detect())
								{
									log.trace("3Found Z Marker! search complete.");
									return ZMarkerStatus.UNKNOWN;
								}
								double sharpness = imgP.calcSharpnessOfImage(getCamImage(), 15);
								targetB.updateZSharpnessScore(sharpness);
							}

							log.trace("Was unable to find ZMarker.");
							return ZMarkerStatus.FAILURE;
						}
						else
						{
							log.trace("Failed to detect buddy channel Wall.");
							return ZMarkerStatus.NOTFOUND;
						}
					}
					else
					{
						log.trace("Failed to detect Channel Wall in center of screen.");
					}
				}
				else
				{
					log.trace("Failed to detect Channel Wall after moving to it.");
				}
			}
		}
		return ZMarkerStatus.NOTFOUND;
	}
	
	/**
	 * The Z passed to the queue is the mean of the two running-average Z values. Averages of 1.20
	 * and 1.30, for example, give 1.25.
	 */
	public ZSearchQueue createZSearchTargets(boolean leftSideOnly, float leftZAverageY, float rightZAverageY, float leftWallX, float rightWallX, float wallZ)
	{
		return new ZSearchQueue(leftSideOnly, leftZAverageY, rightZAverageY, leftWallX, rightWallX, wallZ, (appData.getRunningAvgLeftZ()[2] + appData.getRunningAvgRightZ()[2])/2);
	}
	
	@Override
	public void autoAlign() throws InterruptedException
	{
		long startTime = System.currentTimeMillis();
		boolean success = false;
		try 
		{
			// Saturation mode is switched on through the GUI controller before the search, and the
			// search code checks the model flag before every exposure change.
			ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(true);
			try(PointerScope scope = new PointerScope())
			{
				success = startAutoAlignmentCOCXYOnly();
			}
		}
		catch (InterruptedException e)
		{
			// The exception is logged and rethrown, so run() records the abort and no success or
			// failure message is shown.
			log.error("Failed to auto align.", e);
			throw e;
		}
		// The result is reported even when it is false. A failure shows a dialog asking for the
		// cartridge to be reinserted, and only success marks the web interface and model as
		// finished.
		ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
		if(success)
		{
			iwic.setFinishedAligning(true);
			appData.setAlignFinished();
			long endingTime = System.currentTimeMillis();
			long totalTime = endingTime-startTime;
			appData.setIsAligning(false);
			if(ChipAlignmentGUI.mExtraInfo)
			{
				AlignmentUtil.showDebugMessage("Alignment is done, time taken = " + AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
			}
			else
			{
				AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
			}
		}
		else
		{
			AlignmentUtil.showErrorMessage("Alignment Failed, please reinsert cartridge and try again", alertXPostition, alertYPostition);
		}
	}

	@Override
	public void manuallyAlign() throws InterruptedException {
		long startTime = System.currentTimeMillis();
		boolean success = manualAlignmentCOC();
		manualAlignmentFinished(startTime, success);
	}
}
