package controller.chipAlignment;

import enums.AlignmentMode;
import enums.ZMarkerStatus;
import java.awt.image.BufferedImage;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {

    private static final Logger log = LogManager.getLogger();

    /**
     * Walks from any unbroken channel wall to a confirmed pair of buddy walls 0.2 apart in X, then
     * climbs Y to the sorting junction. Returns NOTFOUND when no wall pair is confirmed, and
     * FAILURE when the walls are found but the junction or marker is not. On success it returns XY
     * in COC or IMAGE_GATHER mode, and LEFT when the triangle detection succeeds.
     */
    private ZMarkerStatus channelWallSearchUsingSortingJunction(DetectionType detection) throws InterruptedException {
    	// Step 0 look for channel wall
        BufferedImage image = getCamImage();
        focusOnImageQuick();
        
        int[] wallDetect = imgP.detectChannelWall(image);
        if(wallDetect != null && wallDetect.length > 0) {
            String infoString = "";
            int useWall = -1;
            for(int i = 0; i < wallDetect.length; i++) {
                boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
                infoString += wallDetect[i];
                // A '#' marks a broken wall in the trace line. Broken walls are never used as the
                // move target.
                if(broken) infoString += "#";
                else useWall = wallDetect[i];
                infoString += ", ";
            }
            log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);
            // useWall holds the last unbroken wall in array order. It stays -1 when every wall is
            // broken, and the method falls through to NOTFOUND.
            if (useWall != -1) {
        		servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight() / 2);
        		
	        	// Step 1 detect the left wall of the first channel and record its X
	            image = getCamImage();
	            wallDetect = imgP.detectChannelWall(image);
	            float leftWallX = -1f;
	            if(wallDetect != null && wallDetect.length > 0) {
	                infoString = "";
	                for (int i = 0; i < wallDetect.length; i++)
	                    infoString += wallDetect[i] + ", ";
                    iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
	                log.trace("Detected Channel Wall after moving to it; wall = " + infoString);
	                int channelWallWidth = 200;
	                int centerWall = isWallInCenter(wallDetect, channelWallWidth);
	                if (centerWall != -1) {
	                    float channelWallOneX = servoCommunicator.getXPos() + (centerWall - (image.getWidth() / 2)) / image.getWidth() * 0.4f;
	                    float rightWallX = -1f;
	                    log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
	                    log.trace("Looking for left buddy wall");
	                    // The buddy wall is expected 0.2 to the left of the confirmed wall.
	                    servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.2f); //this is the left channel buddy wall!
	                    image = getCamImage();
	                    wallDetect = imgP.detectChannelWall(image);
	                    if (isWallInCenter(wallDetect, channelWallWidth) != -1) { 
	                        rightWallX = channelWallOneX;
	                        leftWallX = servoCommunicator.getXPos();
	                        log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
                            iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());

	                    }
	                	//this. step is to verify that the first center wall we found was the true wall
	                	if(leftWallX == -1f || rightWallX == -1f) {
	                    	log.trace("Didnt find left buddy wall, looking for right buddy wall");
	                    	// Check 0.19 to the right of the first wall. If a wall is centered
	                    	// here, the first wall is taken as the left one.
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

	                	if(leftWallX == -1f || rightWallX == -1f) {
	                		//didn't find center wall, suspect we may have found slanted channel wall instead
	                		//do a search looking for the channel wall start's Z position
	                		float Z_JUMP = 0.15f;
	    						for(int  xLocation = 0; xLocation <= 1 && leftWallX == -1f; xLocation++) {
	    							//check left side of left wall, and right side of right buddy wall
	    							if(xLocation == 1) {
	    			                    log.trace("Thorough search for right buddy wall"); //check right side of right wall
	    							   // The second thorough pass starts 0.21 to the right of the
	    							   // first wall. Its Y and Z come from where the first pass
	    							   // ended or was restored.
	    							   servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.2f + 0.01f);
	    							}
	    							else
	    			                    log.trace("Thorough search for left buddy wall");

	    							float startingX = servoCommunicator.getXPos();
	    		                    float startingZ = servoCommunicator.getZPos();
	    		                    float startingY = servoCommunicator.getYPos();
	    		                    for(float yOffset = 0; yOffset < 2 && leftWallX == -1f; yOffset += 1f){
	    		                    	float deltaY = 0f;
	    		                    	// The second Y row is shifted by -0.4 from the pass's
	    		                    	// starting Y.
	    		                    	if(yOffset == 1f) deltaY = -0.4f;
	    	    		                for(float zOffset = 1; zOffset <= 3 && leftWallX == -1f; zOffset += 1f) {
	    	    		                    for(int direction = -1; direction <= 1 && leftWallX == -1f; direction += 2) {//check the left Z position and check the right Z position if we didnt find it the first time around
	    	    		                        // Six Z probes per Y row: deltaZ = -0.15, 0.15,
	    	    		                        // -0.30, 0.30, -0.45, 0.45. deltaX is half of deltaZ
	    	    		                        // with opposite sign, e.g. deltaZ 0.30 gives deltaX
	    	    		                        // -0.15.
	    	    		                        float deltaZ = direction * zOffset * Z_JUMP; //go through list of -1*Z_JUMP, 1*Z_JUMP, -2*Z_JUMP, 2*Z_JUMP, etc until we find it...
	    	    		                        float deltaX = deltaZ * -0.5f;
	    	    		                        servoCommunicator.moveAllAbsolute(startingX + deltaX, startingY + deltaY, startingZ + deltaZ);
	    		                                image = getCamImage();
	    		                                wallDetect = imgP.detectChannelWall(image);
	    		                                if (isWallInCenter(wallDetect, channelWallWidth) != -1) { 
	    		                                	//wall is in center
	    		                                	if(xLocation == 0) {
	    			                                    leftWallX = servoCommunicator.getXPos();
	    			                                    rightWallX = leftWallX + 0.2f;
	    			                                    log.trace("Found left buddy wall at X = " + leftWallX);
                                                        iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
	    	    		                                }
			    		                            else {
	    			 	    		                        rightWallX = servoCommunicator.getXPos(); 
	    		    		            				    leftWallX = rightWallX - 0.2f;
	    			    					            	log.trace("Found right buddy wall at X = " + leftWallX);
                                                        iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
	    			    		                        }
			    		                                
	    		                                }
	    	    		                    }
	    	    		                }
	    		                    }
	    	                        // Return to the pass's starting point so the next xLocation
	    	                        // pass does not start from the last probe offset (up to Y
	    	                        // -0.4, Z +/-0.45).
	    	                        if (leftWallX == -1f)
	    	                            servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);
	    	    						
	    							}
	                	}
	                	if (leftWallX == -1f || rightWallX == -1f) {
	                		log.trace("Failed to detect buddy channel Wall.");
		                    return ZMarkerStatus.NOTFOUND;
	                    }
	                	
	    				//look at sorting junction
	    				log.trace("Beginning Search for Sorting junction");
			    		// The junction search starts above the left wall, keeping the current Y
			    		// and Z.
			    		servoCommunicator.moveAllAbsolute(leftWallX, servoCommunicator.getYPos(), servoCommunicator.getZPos());

			    		boolean foundJunction = false;
			    		
                        if (appData.getSaturationMode()) {
                            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0, 5.0);
                            // Wait so the frame is captured after the new camera settings are
                            // sent.
                            Thread.sleep(500);
                            BufferedImage b = getCamImage();
                            medianForExposureAlg = imgP.getPercentileofPixels(b, 50);
                            double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
                            // Scales exposure so the median pixel lands near the model target. For
                            // example, a median of 100 with a target of 80 gives 1000 * 80 / 100 =
                            // 800.
                            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0 * exposure / medianForExposureAlg, 5.0);
                        }
			            int IDK_numIters = 0;
			    		// Steps Y by 0.025 per iteration. The loop ends either on a found junction
			    		// or when Y reaches the configured limit.
			    		while(foundJunction == false && servoCommunicator.getYPos() < appData.getYLimit()) {
			    			IDK_numIters++;
			    			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), 0.025f);
	
			    			BufferedImage camImage = getCamImage();
			    			int[] walls = imgP.detectChannelWall(camImage);
	
			    			int wallPosition = isWallInCenter(walls, channelWallWidth);
			    			if(wallPosition != -1) {
			    				// Recenter on the wall before reading its bottom, so the read at
			    				// column 640 falls on the wall.
			    				servoCommunicator.moveXYRelativeCameraSpace(wallPosition, 480);
			    			
			    				camImage = getCamImage();
			    			}
			    			
			    			int brokenY = imgP.findBottomOfChannelWall(camImage, 640);
			    			
			    			// A bottom within 100 px of the image's lower edge is not yet the
			    			// junction, so keep climbing.
			    			if(brokenY >= camImage.getHeight() - 100) continue;
			    			// Second and third reads: first Z -0.04 with X +0.02, then Z +0.04
			    			// with X -0.02, both relative to where brokenY was read. The stage is
			    			// not moved back, so the next iteration starts from that last offset.
			    			servoCommunicator.moveRelative(servoCommunicator.getZAxis(), -0.04f);
			    			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), 0.02f);
	
			    			camImage = getCamImage();
			    			int brokenY2 = imgP.findBottomOfChannelWall(camImage, 640);
			    			
			    			servoCommunicator.moveRelative(servoCommunicator.getZAxis(), 0.08f);
			    			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -0.04f);
	
			    			camImage = getCamImage();
			    			int brokenY3 = imgP.findBottomOfChannelWall(camImage, 640);
			    			
			    			int distance1 = Math.abs(brokenY2 - brokenY);
			    			int distance2 = Math.abs(brokenY3 - brokenY2);
			    			int distance3 = Math.abs(brokenY3 - brokenY);
			    			int zeroCount = 0;
			    			if(brokenY == 0) ++zeroCount;
			    			if(brokenY2 == 0) ++zeroCount;
			    			if(brokenY3 == 0) ++zeroCount;
			    			// A read of 960 on any view, or of 0 on two or more views, counts as
			    			// no bottom found, and the Y climb goes on. This skip, like the one
			    			// above, does not resend the -1.0 exposure setting.
			    			if(brokenY == 960 || brokenY2 == 960  || brokenY3 == 960 || zeroCount > 1) {
			    				log.info("Got > 2 0  or 960, continuing");
			    				continue;
			    			}

                            if (appData.getSaturationMode()) {
                                ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 5.0);
                            }
                            Thread.sleep(100);
			    			focusOnImageQuick();
			    			log.info("BrokenY: " + brokenY);
			    			log.info("BrokenY2: " + brokenY2);
			    			log.info("BrokenY3: " + brokenY3);
			    			int MAX_OFFSET = 50;
		    				// The center read is trusted if either side read agrees with it within
		    				// 50 px. Otherwise the two side reads must agree, and brokenY2 is
		    				// used. If no pair agrees, the loop steps Y again.
		    				if(distance1 < MAX_OFFSET || distance3 < MAX_OFFSET) {
			    				// Brings the detected bottom, at the same column 640 used for the
			    				// reads, to the view position handled by
			    				// moveXYRelativeCameraSpace.
			    				servoCommunicator.moveXYRelativeCameraSpace(640, brokenY);
			    				log.info("Bottom of sorting junction at brokenY" );
			    				
			    				
			    				log.info("Iterations for sorting junction: " + IDK_numIters);
			    				foundJunction = true;
                                iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
			    				break;
			    			}
			    			else if(distance2 < MAX_OFFSET) {
			    				servoCommunicator.moveXYRelativeCameraSpace(640, brokenY2);
			    				log.info("Bottom of sorting junction at brokenY2" );
			    			
			    				log.info("Iterations for sorting junction: " + IDK_numIters);
			    				foundJunction = true;
                                iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
			    				break;
			    			}
	
			    		}
			    		
			    		
			    		// Only COC and IMAGE_GATHER look for the XY marker. Other modes go on to
			    		// the triangle search below.
			    		if (foundJunction == true && (AlignmentMode.COC == appData.getAlignMode() || AlignmentMode.IMAGE_GATHER == appData.getAlignMode())) {
			    			
			    			servoCommunicator.moveAllRelative(-0.15f, -0.525f, 0f);
			    			int[] x;
			    			float distance = 0f;
	
			    			// Each move is by the running distance, not a fixed step, so the stage
			    			// moves 0.015, then 0.03, then 0.045, and so on, further from the
			    			// start until distance reaches 0.06.
			    			while(distance < 0.06f) {
			    				BufferedImage camImage = getCamImage();
			    				x = imgP.detectXYMarkerCOC(camImage, true);
			    				if(x != null) break;
                                // Exposure is reset to 1000 before the percentile is measured,
                                // even when saturation mode is off. Only saturation mode then
                                // rescales it.
                                ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0, 5.0);
			    				Thread.sleep(500);
			    				camImage = getCamImage();
                                double percentile = imgP.getPercentileofPixels(camImage, ChipAlignmentGUI.getController().getModel().getPixelPercentileAfterXY());
                                if (appData.getSaturationMode()) {
                                    // Rescales so the chosen percentile aims for 165. For example,
                                    // a percentile of 110 gives 1000 * 165 / 110 = 1500.
                                    ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0 * (165.0/percentile), 5.0);
                                }
	
			    				distance += 0.015f;
			    				servoCommunicator.moveAllRelative(0f, distance, 0f);
			    			}
			    			
			    			BufferedImage camImage = getCamImage();
    						x = imgP.detectXYMarkerCOC(camImage, true);
			    			
    						if(x != null) {
                                iwic.addAlignmentStatistic("prefocus_xy_marker", servoCommunicator.getPos());
                                // The same -1.0 exposure setting sent after the junction is found,
                                // applied before the detailed focus.
                                ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 5.0);
    							detailedImageFocus();
                                iwic.addAlignmentStatistic("finished_focusing", servoCommunicator.getPos());
    							return ZMarkerStatus.XY;
    						}
			    			log.trace("Was unable to find ZMarker.");
                            return ZMarkerStatus.FAILURE;
			    		}
			    		else if(foundJunction  == true){
			    			log.trace("Found sorting junction, moving to triangle");
                            // The Y offset to the triangle comes from app data, and the -0.11 X
                            // shift is fixed.
                            servoCommunicator.moveAllRelative(-0.11f, appData.getDistanceSortingJunctionToTriangle(), 0f);
	
			    			
			    			float[] startPos = servoCommunicator.getPos();
			    			float distance = 0f;
			    			// Sweep Y forward in growing steps, return to startPos, then sweep
			    			// backward. The check after the second loop covers the final backward
			    			// position, which neither loop tests.
			    			while(distance <= 0.09f) {
			    				if(detection.detect()) {
			    					log.trace("Found ZMarker! search complete.");
			    					return ZMarkerStatus.LEFT;
			    				}
			    				distance += 0.015f;
			    				servoCommunicator.moveAllRelative(0, distance, 0);
			    			}
	
			    			servoCommunicator.moveAllAbsolute(startPos[0], startPos[1], startPos[2]);
	
			    			distance = 0f;
			    			while(distance >= -0.09f) {
			    				if(detection.detect()) {
			    					log.trace("Found ZMarker! search complete.");
			    					return ZMarkerStatus.LEFT;
			    				}
			    				distance -= 0.015f;
			    				servoCommunicator.moveAllRelative(0, distance, 0);
			    			}
	
			    			if(detection.detect()) {
		    					log.trace("Found ZMarker! search complete.");
		    					return ZMarkerStatus.LEFT;
		    				}
			    			
                            return ZMarkerStatus.FAILURE;			    		
                        }
                        else {
                            log.trace("Was unable to find Sorting Junction." );
                            return ZMarkerStatus.FAILURE;
	                   }
	                }
	                else {//Didn't find center wall so didn't find Z Marker
	                    log.trace("Failed to detect Channel Wall in center of screen.");
	                    return ZMarkerStatus.NOTFOUND;
	                }
	            }
	            else {//Didn't find center wall so didn't find Z Marker
	                log.trace("Failed to detect Channel Wall after moving to it.");
	                return ZMarkerStatus.NOTFOUND;
	            }
            }
        }

        return ZMarkerStatus.NOTFOUND;
    }

	/**
	 * Like channelWallSearchUsingSortingJunction, this confirms a buddy wall pair 0.2 apart. It
	 * then visits the Z search queue, returning UNKNOWN as soon as detection succeeds.
	 * leftSideOnly skips detection at the right buddy position and is passed to
	 * createZSearchTargets.
	 */
	private ZMarkerStatus channelWallSearch(boolean leftSideOnly, DetectionType detection) throws InterruptedException {
        imgP.captureImage(getCamImage(), "Search -1 X=" + servoCommunicator.getXPos() + ", Y=" + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
        // Step 0 look for channel wall
        String infoString = "Detecting wall from position " + servoCommunicator.getXPos() + "," + servoCommunicator.getYPos() + "," + servoCommunicator.getZPos();
        BufferedImage image = getCamImage();

        int[] wallDetect = imgP.detectChannelWall(image);
        if(wallDetect != null && wallDetect.length > 0) {
            infoString = "";
            int useWall = -1;
            for(int i = 0; i < wallDetect.length; i++) {
                boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
                infoString += wallDetect[i];
                if(broken) infoString += "#";
                else useWall = wallDetect[i];
                infoString += ", ";
            }
            log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);
            if (useWall != -1) {
                servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight() / 2);
                image = getCamImage();
                wallDetect = imgP.detectChannelWall(image);
                if (wallDetect != null && wallDetect.length > 0) {
                    infoString = "";
                    for (int i = 0; i < wallDetect.length; i++)
                        infoString += wallDetect[i] + ", ";

                    log.trace("Detected Channel Wall after moving to it; wall = " + infoString);
                    int channelWallWidth = 200;
                    int centerWall = isWallInCenter(wallDetect, channelWallWidth);
                    if (centerWall != -1) {
                        // Converts the wall's pixel offset from the image center into stage X,
                        // using 0.4 per image width.
                        float channelWallOneX = servoCommunicator.getXPos() + (centerWall - (image.getWidth() / 2)) / image.getWidth() * 0.4f;
                        float leftWallX = -1f;
                        float rightWallX = -1f;
                        log.trace("Confirmed Channel Wall at X = " + channelWallOneX);

                        // Recorded before the buddy search, so this statistic does not say whether
                        // this wall is the left or right one.
                        iwic.addAlignmentStatistic("left_or_right_wall", servoCommunicator.getPos());

                        log.trace("Looking for left buddy wall");
                        servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.2f); //this is the left channel buddy wall!

                        // Detection is tried at the left buddy position before the wall check,
                        // even when leftSideOnly is set.
                        if(detection.detect()) {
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


                        //this. step is to verify that the first center wall we found was the true wall
                        if (leftWallX == -1f || rightWallX == -1f) {

	                        log.trace("Didnt find left buddy wall, looking for right buddy wall");

                            servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.2f - 0.01f);

                            // The right-side detection is skipped when leftSideOnly is set, but
                            // the wall check still runs.
                            if(!leftSideOnly && detection.detect()) {
                                log.trace("2Found ZMarker! search complete.");
                                return ZMarkerStatus.UNKNOWN;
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

                        if (leftWallX == -1f || rightWallX == -1f) {
                            float Z_JUMP = 0.15f;
                            for (int xLocation = 0; xLocation <= 1 && leftWallX == -1f; xLocation++) {
                                if (xLocation == 1) {
                                    log.trace("Thorough search for left buddy wall");
                                    // The second thorough pass starts 0.21 to the left of the
                                    // first wall.
                                    servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.2f - 0.01f);
                                } else {
                                    log.trace("Thorough search for right buddy wall");
                                }
                                float startingX = servoCommunicator.getXPos();
                                float startingZ = servoCommunicator.getZPos();
                                float startingY = servoCommunicator.getYPos();
                                for (float yOffset = 0; yOffset < 2 && leftWallX == -1f; yOffset += 1f) {
                                    //check the current Y position and if we didnt find the wall check the shifted Y position
                                    float deltaY = 0f;
                                    if (yOffset == 1f) deltaY = -0.4f;
                                    for (float zOffset = 1; zOffset <= 3 && leftWallX == -1f; zOffset += 1f) {
                                        for (int direction = -1; direction <= 1 && leftWallX == -1f; direction += 2) {
                                            //check the left Z position and check the right Z position if we didnt find it the first time around
                                            float deltaZ = direction * zOffset * Z_JUMP; //go through list of -1*Z_JUMP, 1*Z_JUMP, -2*Z_JUMP, 2*Z_JUMP, etc until we find it...
                                            float deltaX = deltaZ * -0.5f;
                                            servoCommunicator.moveAllAbsolute(startingX + deltaX, startingY + deltaY, startingZ + deltaZ);
                                            image = getCamImage();
                                            wallDetect = imgP.detectChannelWall(image);
                                            if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                                                //wall is in center
                                                if (xLocation == 0) { //left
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
                                if (leftWallX == -1f)
                                    servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);

                            }
                        }
                        if (leftWallX == -1f || rightWallX == -1f) {
                            log.trace("Failed to detect buddy channel Wall.");
                            return ZMarkerStatus.NOTFOUND;
                        }

                        log.trace("Beginning Search for ZMarker");

                        // Targets are built from the confirmed wall X positions, the current Z and
                        // the stored running averages.
                        ZSearchQueue targetPositionsB = createZSearchTargets(
                                leftSideOnly,
                                appData.getRunningAvgLeftZ()[1],
                                appData.getRunningAvgRightZ()[1],
                                leftWallX,
                                rightWallX,
                                servoCommunicator.getZPos()
                        );

                        // Each visited target gets a sharpness score after a failed detection. An
                        // empty queue means every target was tried, and the result is FAILURE.
                        while (!targetPositionsB.isEmpty()) {
                            ZSearchQueue.ZSearchTarget targetB = targetPositionsB.remove();
                            servoCommunicator.moveAllAbsolute(targetB.x(), targetB.y(), targetB.z());

                            if (detection.detect()) {
                                log.trace("3Found Z Marker! search complete.");
                                return ZMarkerStatus.UNKNOWN;
                            }
                            double sharpnessValue = imgP.calcSharpnessOfImage(getCamImage(), 15);
                            targetB.updateZSharpnessScore(sharpnessValue);
                        }

                        log.trace("Was unable to find ZMarker.");
                        return ZMarkerStatus.FAILURE;
                    } else {//Didn't find center wall so didn't find Z Marker
                        log.trace("Failed to detect Channel Wall in center of screen.");
                        return ZMarkerStatus.NOTFOUND;
                    }
                } else {//Didn't find center wall so didn't find Z Marker
                    log.trace("Failed to detect Channel Wall after moving to it.");
                    return ZMarkerStatus.NOTFOUND;
                }
            }
        }

        return ZMarkerStatus.NOTFOUND;
	}

}
