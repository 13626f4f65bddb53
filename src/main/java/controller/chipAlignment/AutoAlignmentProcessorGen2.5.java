package controller.chipAlignment;

import enums.AlignmentMode;
import enums.ZMarkerStatus;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import model.chipAlignment.XYZPositionDataStorage;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Automatic chip alignment processor.
 */
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor
{

	private static final Logger log;

	String cartridgeID;
	private String startCOCTime;

    
	/**
	 * Perform the finishing steps for alignment mode that uses Triangle Markers
	 * <p>
	 * This function is called after Triangle Markers are found in a channel
	 * @return Returns true if successfully aligned, false otherwise
	 * @throws InterruptedException Thrown if the calling thread is interrupted
	 */
	public boolean finishAlignmentUsingTriangle() throws InterruptedException
	{

		log.debug("Found Triangle Marker");
		//see if we're zoomed into the triangle marker
		//aka the tip is super close
		BufferedImage image = getCamImage();

		Point position = imgP.detectTriangleDiagonal(image);
		float sharpness = 0;
		// sharpness stays 0 when no diagonal is detected, so the move under the 3500 threshold
		// below only runs with a non-null position.
		if (position != null){
			sharpness = imgP.computeSharpnessTriangle(image, position,null);
		}

		//if it is kinda in focus + move closer
		if (sharpness > 3500){
			servoCommunicator.moveXYRelativeCameraSpace(position.x, position.y);
		}
		// Auto exposure is held off during the triangle alignment and switched back on further
		// down under the same flag, so both calls must stay paired.
		if (usingAutoExposure) { controller_2.setAutoExpose(false);};

		//PDMS mode uses the full triangle alignment, other modes the smaller image variant
		if (appData.getPDMSMode()){
			alignTriangleMarker(appData.getNumThreads());
		}
		else {
			alignTriangleMarkerSTDDEVandSMALLIMAGE(appData.getNumThreads());
		}

		//Take a fresh image and center on the triangle tip
		BufferedImage camImage = getCamImage();
		Point inTip = imgP.findTriangleTip(imgP.copyImage(camImage), imgP.copyImage(camImage), true, true,appData.getUseInsideTriangleTip());

		if (inTip!=null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(inTip.x, inTip.y);

		}

		if (usingAutoExposure) { controller_2.setAutoExpose(true);};

		//Store the Triangle marker position
		float[] ZMARKER_LEFT = servoCommunicator.getPos();
		// This stays all zeros because no right marker is measured here; it is only passed to the
		// extra-info log.
		float[] ZMARKER_RIGHT = new float[3];

		//COC and IMAGE_GATHER modes center on the XY marker below the Triangle Marker
		if (appData.getAlignMode() == AlignmentMode.COC || AlignmentMode.IMAGE_GATHER == appData.getAlignMode())
		{
			//Center on XY Marker under Triangle Marker
			servoCommunicator.moveAllRelative(-0.075f, 0.325f, 0);

			//Find and center ourselves on the XY marker
			boolean centeredXYMarker = detectAndCenterOnXYMarkerCOC();

			//Save the XY marker position
			float[] XYMARKER_LEFT = null;

			//Check result
			if (!centeredXYMarker)
			{
				log.info("Failed to detect/center on XY Marker below left Triangle Marker");
			}
			else
			{
				log.info("Successfully detected/centered on XY Marker below left Triangle Marker");
				// Copying the values into a new array keeps the saved left position fixed if
				// XYMARKER is later overwritten by another detection.
				XYMARKER_LEFT = new float[] {XYMARKER[0], XYMARKER[1], XYMARKER[2]};
			}

			//Check result
			if (XYMARKER_LEFT == null)
			{
				log.info("Failed to detect/center on left XY Marker");
				AlignmentUtil.showErrorMessage("Failed to detect/center on left XY Marker. Please use Manual Alignment");
				return false;
			}

			log.info("Alignment successful! Saving results and moving to center channel.");

			//Save the results in the Model
			boolean success = saveResults(appData, ZMARKER_LEFT, null, XYMARKER_LEFT, null);

			//Check save was successful
			if (success)
			{

				if (XYMARKER_LEFT != null)
				{
					//Move to the XY Marker
					servoCommunicator.moveAllAbsolute(XYMARKER_LEFT[0], XYMARKER_LEFT[1], XYMARKER_LEFT[2]);
				}


				if (ChipAlignmentGUI.mExtraInfo)
				{
					// This logs the center channel as it was stored before the update below.
					XYZPositionDataStorage.logXYZInfo("PDMS", false, appData.getCenterChannel()[0], appData.getCenterChannel()[1],
							appData.getCenterChannel()[2], ZMARKER_LEFT[0], ZMARKER_LEFT[1], ZMARKER_LEFT[2],
							ZMARKER_RIGHT[0], ZMARKER_RIGHT[1], ZMARKER_RIGHT[2]);
				}

				//Go to the center of the channel and store it
				servoCommunicator.moveAllRelative(0.3f, 0.35f, 0.037f, 5000L);
				// The stored center channel becomes the current position after the fixed relative
				// move from the XY marker.
				appData.setCenterChannel(servoCommunicator.getPos());


			}

		}
		else {

			//Check if there is an XY marker under the Triangle to center on or not
			if (appData.getUseXYMarker())
			{
				//Jump down to XY Marker below left Triangle Marker
				servoCommunicator.moveRelative(servoCommunicator.getYAxis(), 0.6f);

				//Find and center ourselves on the XY marker
				boolean centeredXYMarker = detectAndCenterOnXYMarkerNew(true);

				//Save the XY marker position
				float[] XYMARKER_LEFT = null;

				//Check result
				if (!centeredXYMarker)
				{
					log.info("Failed to detect/center on XY Marker below left Triangle Marker");
				}
				else
				{
					log.info("Successfully detected/centered on XY Marker below left Triangle Marker");
					XYMARKER_LEFT = new float[] {XYMARKER[0], XYMARKER[1], XYMARKER[2]};
				}

				//Check result
				if (XYMARKER_LEFT == null)
				{
					log.info("Failed to detect/center on left XY Marker");
					AlignmentUtil.showErrorMessage("Failed to detect/center on left XY Marker. Please use Manual Alignment");
					return false;
				}

				log.info("Alignment successful! Saving results and moving to center channel.");

				//Save the results in the Model
				boolean success = saveResults(appData, ZMARKER_LEFT, null, XYMARKER_LEFT, null);

				//Check save was successful
				if (success)
				{

					if (XYMARKER_LEFT != null)
					{
						//Move to the XY Marker
						servoCommunicator.moveAllAbsolute(XYMARKER_LEFT[0], XYMARKER_LEFT[1], XYMARKER_LEFT[2]);
					}


					if (ChipAlignmentGUI.mExtraInfo)
					{
						XYZPositionDataStorage.logXYZInfo("PDMS", false, appData.getCenterChannel()[0], appData.getCenterChannel()[1],
								appData.getCenterChannel()[2], ZMARKER_LEFT[0], ZMARKER_LEFT[1], ZMARKER_LEFT[2],
								ZMARKER_RIGHT[0], ZMARKER_RIGHT[1], ZMARKER_RIGHT[2]);
					}

					//Go to the center of the left channel
					servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0],appData.getCenterChannel()[1],appData.getCenterChannel()[2]);


				}

			}
			else
			{
				//No XY marker, center on the Triangle Tip instead
				Point tip = imgP.findTriangleTip(imgP.copyImage(image), imgP.copyImage(image), true, true,appData.getUseInsideTriangleTip());
				if (tip == null)
				{
					log.info("Failed to detect/center on Triangle Tip");
					AlignmentUtil.showErrorMessage("Failed to detect/center on left Triangle Tip. Please use Manual Alignment");
					return false;
				}
				servoCommunicator.moveXYRelativeCameraSpace(tip.x, tip.y, false);

				log.info("Successfully detected/centered on Triangle Tip");

				log.info("Alignment successful! Saving results and moving to center channel.");

				boolean success = saveResultsTriangleTip(appData, ZMARKER_LEFT, null);

				//Check save was successful
				if (success)
				{
					if (ChipAlignmentGUI.mExtraInfo)
					{
						XYZPositionDataStorage.logXYZInfo("PDMS", false, appData.getCenterChannel()[0], appData.getCenterChannel()[1],
								appData.getCenterChannel()[2], ZMARKER_LEFT[0], ZMARKER_LEFT[1], ZMARKER_LEFT[2],
								ZMARKER_RIGHT[0], ZMARKER_RIGHT[1], ZMARKER_RIGHT[2]);
					}

					//Go to the center of the left channel
					servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0],appData.getCenterChannel()[1],appData.getCenterChannel()[2]);

				}

			}

		}

		//Save INI changes
		try
		{
			// Reached even when saving results returned false; only a failed INI write turns the
			// result into false.
			iniP.updateINI(true);
		}
		catch (IOException e)
		{
			AlignmentUtil.showErrorMessage("Failed to update INI file");
			return false;
		}

		return true;

	}

    /**
     * Search for the left Triangle Marker in PDMS mode, jumping to it from an XY Marker if one
     * is found first, and finish the alignment on it.
     *
     * @return Returns true if successfully aligned, false otherwise
     * @throws InterruptedException 
     */
	public boolean startAutoAlignmentPDMSAnalysisOnly() throws InterruptedException 
	{
		List<float[]> searchTargets = createGlobalSearchTargets();
		int searchIndex = 0;
		while(!searchTargets.isEmpty()) 
		{
			float[] searchTarget = searchTargets.remove(0);

			// The remaining count is taken after the removal, so the first of five targets logs as
			// "0/4".
			log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0] + "," + searchTarget[1] + "," +  searchTarget[2]);
			servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);
			
			ZMarkerStatus zStatus = null;
			

			// Only the first target gets a quick look without moving. A hit sets UNKNOWN, which
			// skips the channel wall search below.
			if (searchIndex == 0)
			{
				boolean foundTriangleOrXY = detectTriangleOrXY();
				
				if (foundTriangleOrXY) 
				{
					zStatus = ZMarkerStatus.UNKNOWN;
				}
			}

			if (zStatus == null)
			{
				zStatus = channelWallSearch(true, () -> detectTriangleOrXY());
			}

			// NOTFOUND and FAILURE both move on to the next target; any other status continues at
			// this position.
			if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE) 
			{
				searchIndex++;
				continue;
			}
			
			focusOnImageQuick();
			
			boolean foundXY = detectXYMarker(true);
			if (foundXY) 
			{
				// 0 means the side could not be told from the still image, -1 means the wall is on
				// the right, and any other value is treated as the left side.
				int wallSide = whereIsChannelWallWithoutMovement(imgP, getCamImage());
				if (wallSide == 0)
				{
					//Side could not be told from the image alone
					wallSide = whereIsChannelWallWithMovement();
				}
				
				if (wallSide == -1) 
				{
					//Right side of image is channel wall
					//So we have the right XY Marker
					//Therefore, jump up to left Y Triangle
					log.debug("Found right XY Marker, jumping up to left Triangle Marker");
					// From the right XY marker the jump also shifts -0.45 in X to reach the left
					// Triangle Marker.
					servoCommunicator.moveAllRelative(-0.45f, -appData.getDistanceTriangleToXY(), 0);
				}
				else 
				{
					//We might have the left XY Marker if it was a valid detection
					//Therefore, jump up to left Y Triangle
					log.debug("Found left XY Marker, jumping up to left Triangle Marker");
					servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -appData.getDistanceTriangleToXY());
				}
			}

			boolean foundTriangle = detectTriangle();
			
			if (!foundTriangle) 
			{
				//Try moving closer to the chip and look again
				servoCommunicator.moveRelative(servoCommunicator.getZAxis(), 0.02f);
				foundTriangle = detectTriangle();
			}
			
			// Only a target where neither marker was seen moves on. An XY hit without a triangle
			// ends the whole search with false below.
			if (!foundXY && !foundTriangle) 
			{
				searchIndex++;
				continue;
			}
			
			if (foundTriangle) 
			{
				return finishAlignmentUsingTriangle();
			}
			else 
			{
				log.debug("Could not find Triangle Marker");
				return false;
			}			
		}
		
		// Every search target was used up without a Triangle Marker.
		return false;
	}

    /**
     * Function that calls the neccessary methods for aligning to the left triangle on the PDMS chip.
     * @return Returns true if successfully aligned and false if not.
     * @throws InterruptedException
     */
    public boolean startAutoAlignmentPDMS() throws InterruptedException
    {
    	//Make sure saturation mode is off
		ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(false);
		//Move slightly in Y before searching
		servoCommunicator.moveAllRelative(0, -0.08f, 0);
    	
    	List<float[]> searchTargets = createGlobalSearchTargets();
		int searchIndex = 0;
		while(!searchTargets.isEmpty()) 
		{
			float[] searchTarget = searchTargets.remove(0);
			log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0] + "," + searchTarget[1] + "," +  searchTarget[2]); 
			servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);
			
			ZMarkerStatus zStatus = channelWallSearchUsingSortingJunction(() -> detectTriangle());
			// Only FAILURE from the sorting junction search gets the fallback. NOTFOUND goes
			// straight to the next target.
			if (zStatus == ZMarkerStatus.FAILURE)
			{
				// The saturation retry runs only while saturation mode is off. After run()
				// returns, this target is still searched again along the channel wall.
				if (!appData.getSaturationMode())
				{
					//Add statistic to IWIC
					iwic.addAlignmentStatistic("saturation_mode_on_first_failure", servoCommunicator.getPos());

		    		log.info("Failed PDMS Auto-alignment, trying with Saturation mode.");
		    		// Saturation mode stays on after this point; it is switched off only at the
		    		// start of this method.
		    		ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(true);
		    		//redo the alignment with saturation mode on
		    		run();
				}
				//Search again along the channel wall
				zStatus = channelWallSearch(true, () -> detectTriangle());


				if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE)
				{

				}
				else
				{
					focusOnImageQuick();
				}

			}

			if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE) 
			{
				searchIndex++;
				continue;
			}

			//We found a triangle marker and have aligned to it
			//Now let's save the results
			return finishAlignmentUsingTriangle();
		}
    	return false;
    }

	/**
	 * Function that calls the neccessary methods for aligning to the left XY marker on the COC chip.
	 * @return Returns true if successfully aligned and false if not.
	 * @throws InterruptedException
	 */
	public boolean startAutoAlignmentCOCXYOnly() throws InterruptedException
	{


		// Records the starting stage position before any move is made.
		iwic.addAlignmentStatistic("start", servoCommunicator.getPos());
		//get the cartridge ID if we are in debug mode
		if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			// This prompt only appears in alignment debug mode. If the dialog is cancelled,
			// cartridgeID stays an empty string.
			TextInputDialog dg = new TextInputDialog("0");
			dg.setTitle("Enter Cartridge ID");
			dg.setHeaderText("Yeet!");
			dg.setContentText("Yeet the cartridge:");
			Optional<String> r = dg.showAndWait();
			cartridgeID = "";
			r.ifPresent(id -> {
				cartridgeID = id;
			});

			// All spaces are removed from the entered ID, not just leading and trailing ones.
			cartridgeID = cartridgeID.replaceAll(" ", "").trim();
			Instant instance = Instant.now();

			// The start time is stored as epoch milliseconds in text form.
			startCOCTime = Long.toString(instance.toEpochMilli());

		}


		//Move by the configured distance before starting the COC search
		servoCommunicator.moveAllRelative(0, -(float)ChipAlignmentGUI.getController().getModel().getMoveBeforeStartingCOCAlignment()/100, 0);

		List<float[]> searchTargets = createGlobalSearchTargetsCOC();
		int searchIndex = 0;
		while (!searchTargets.isEmpty())
		{
			float[] searchTarget = searchTargets.remove(0);
			log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0] + "," + searchTarget[1] + "," +  searchTarget[2]);
			servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);

			//Search along the channel wall using the sorting junction
			ZMarkerStatus zStatus = channelWallSearchUsingSortingJunction(() -> detectTriangle());

			//If something keeps failing
			if (zStatus == ZMarkerStatus.FAILURE)
			{
				log.info("Failed first detection defaulting to second.");
				//try the original method
				zStatus = channelWallSearch(true, () ->
						{
							focusOnImageQuick();
							return detectTriangle();
						});

				// The offset move runs only when the fallback search found something, that is, for
				// any status other than NOTFOUND or FAILURE.
				if (zStatus != ZMarkerStatus.NOTFOUND && zStatus != ZMarkerStatus.FAILURE || zStatus == ZMarkerStatus.LEFT) {
					focusOnImageQuick();
					// This applies the same kind of offset from the triangle toward the XY marker
					// as the COC branch of finishAlignmentUsingTriangle, but with 0.35 instead of
					// 0.325 in Y.
					servoCommunicator.moveAllRelative(-0.075f, 0.35f, 0);
				}

			}

			//Nothing found at this target, try the next one
			if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE)
			{
				searchIndex++;
				continue;
			}

			//We found a marker and have aligned to it
			//Now let's finish on the XY marker border
			return finishCOCAlignmentByXYMarkerBorder();

		}

		// Every COC search target was tried without a marker being found.
		return false;
	}



}
