/*
 * Runs an automatic alignment of the camera stage on a PDMS chip and stores the resulting marker
 * and center-channel positions in the model. startAutoAlignmentPDMS walks a list of global stage
 * targets. At each target it looks for a channel wall, confirms a second wall 0.2 away in X, and
 * follows the wall in Y to the sorting junction, where it searches for a triangle or XY marker.
 * finishAlignmentUsingTriangle then scans Z, centers on the triangle tip or XY marker, saves
 * through saveResults or saveResultsTriangleTip, moves to the center channel and writes the INI
 * file. All steps share servoCommunicator, so each one starts wherever the previous one left the
 * stage.
 */
package controller.chipAlignment.gen1;

import controller.chipAlignment.AbstractAlignmentProcessor;
import controller.chipAlignment.AlignmentUtil;
import controller.chipAlignment.BatchProcessor;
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

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import model.chipAlignment.ChipAlignmentModel;
import model.chipAlignment.XYZPositionDataStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.opencv.opencv_core.IplImage;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Contains all the image proc and camera movement for alignment and saving all
 * the alignment positions to the model.
 *
 */
public class AutoAlignmentPdmsGen1 extends AbstractAlignmentProcessor {
    private final static Logger log = LogManager.getLogger(AutoAlignmentPdmsGen1.class);

    /**
     * Constructor.
     *
     * @param servoCommunicator controller to communicate with servos.
     * @param appData The model.
     * @param camThread The camera observer to retrieve the latest image.
     * @param iniP ini file processor to updateINI file with escape coordinates.
     * @param controller Reference back to the main controller.
     * @param iwic The web interface controller.
     */
    public AutoAlignmentPdmsGen1(IServoCommunicator servoCommunicator, ChipAlignmentModel appData, CamImageObserver
    camThread, INIProcessor iniP, ChipAlignmentControllerInterface controller, IWebInterfaceController iwic) {
        // This class declares no instance state of its own; every collaborator is handed to the
        // superclass, and the servo, image-processor, model and web-interface fields used below
        // are inherited from it.
        super(servoCommunicator, appData, camThread, iniP, controller, iwic);
    }

    /**
     * Stores info in the model about Triangle Tips
     * @param appData The data properties.
     * @param leftTip Position of the left tip, or null.
     * @param rightTip Position of the right tip, or null.
     * @return True if at least one tip was given and saved.
     */
    public static boolean saveResultsTriangleTip(ChipAlignmentModel appData, float[] leftTip, float[] rightTip) {
        // Because the early return below handles the case where both tips are null, one of the two
        // branches always runs and fills this array, so the center channel is always stored when
        // the method gets past the null check.
        float[] CENTERCHANNEL = null; //x,y,z of center channel
        // Precondition: at least one tip is needed, because every later position is derived from a
        // tip; with both missing, nothing in the model is touched.
        if (leftTip == null && rightTip == null) {
            log.error("ERROR! both left and right Tip are null!");
            return false;
        }
        //ZSTEP1 XSTEP1 YSTEP1
        if (leftTip != null) {
            // When both tips are given this branch wins, so step 1 and latest Z always come from
            // the left tip and the right tip is used only for the right-side values.
            appData.setXStep1(leftTip[0]);
            appData.setYStep1(leftTip[1]);
            appData.setZStep1(leftTip[2]);
            appData.setLatestZ(leftTip[0], leftTip[1], leftTip[2]);

            CENTERCHANNEL = new float[3];
            log.debug("left tip to center x" + appData.getXLeftTipToCenter());
            // Center channel is the left tip shifted by the configured tip-to-center offsets, e.g.
            // a left tip at x=10.0 with an XLeftTipToCenter of 0.3 gives a center x of 10.3; Y and
            // Z use the shared Y/Z offsets.
            CENTERCHANNEL[0] = leftTip[0] + appData.getXLeftTipToCenter();
            CENTERCHANNEL[1] = leftTip[1] + appData.getYTipToCenter();
            CENTERCHANNEL[2] = leftTip[2] + appData.getZTipToCenter();
            if (rightTip == null) {
                // Without a measured right tip, a placeholder right XY is stored 0.5 to the right
                // in X at the same Y and Z, e.g. left x=10.0 gives right x=10.5.
                appData.setRightXY(new float[]{leftTip[0] + 0.5f, leftTip[1], leftTip[2]});
            } else {
                appData.setRightXY(rightTip);
            }
            // Latest XY is the left tip nudged 0.02 in X and moved by the configured
            // triangle-to-XY distance in Y; the left XY is then set to that same value, so both
            // hold the derived XY position rather than the tip itself.
            appData.setLatestXY(leftTip[0] + 0.02f, leftTip[1] + appData.getDistanceTriangleToXY(), leftTip[2]);
            appData.setLeftXY(appData.getLatestXY());
        } else if (rightTip != null && leftTip == null) {
            appData.setXStep1(rightTip[0]);
            appData.setYStep1(rightTip[1]);
            appData.setZStep1(rightTip[2]);
            appData.setLatestZ(rightTip[0], rightTip[1], rightTip[2]);

            CENTERCHANNEL = new float[3];
            // Mirror of the left case: the center lies at the right tip minus XRightTipToCenter in
            // X, e.g. a right tip at x=10.5 with an offset of 0.3 gives 10.2.
            CENTERCHANNEL[0] = rightTip[0] - appData.getXRightTipToCenter();
            CENTERCHANNEL[1] = rightTip[1] + appData.getYTipToCenter();
            CENTERCHANNEL[2] = rightTip[2] + appData.getZTipToCenter();
            appData.setRightXY(rightTip);
            // Placeholder left XY 0.5 to the left of the right tip; unlike the left branch, latest
            // XY here is the tip itself with no Y offset.
            appData.setLeftXY(new float[]{rightTip[0] - 0.5f, rightTip[1], rightTip[2]});
            appData.setLatestXY(rightTip[0], rightTip[1], rightTip[2]);
        }

        // Per-side Z values are stored for each tip that was given, independently of which tip
        // supplied step 1, so a call with both tips sets both sides.
        if (rightTip != null) {
            appData.setZRight(rightTip[2]);
            appData.setRightZ(rightTip, false);
        }
        if (leftTip != null) {
            appData.setZLeft(leftTip[2]);
            appData.setLeftZ(leftTip, false);
        }

        // Center channel is written both as the stored value and as the latest center-channel
        // reading.
        if (CENTERCHANNEL != null) {
            appData.setCenterChannel(CENTERCHANNEL);
            appData.setLatestCC(CENTERCHANNEL[0], CENTERCHANNEL[1], CENTERCHANNEL[2]);

            return true;
        }
        // Both exits after the null check return true, so the result only tells whether at least
        // one tip was given.
        return true;
    }

    /**
     * Start the auto alignment processes.
     */
    @Override
    public void run() {
        // set points using the default values in the config file
        imJP.loadPolygonDefaultsPDMS();

        // turn on the LED
        ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);

        // set exposure to explicit values
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0, 5.0);
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 5.0);

        // Publishes the current alignment mode to the web interface before any motion starts.
        iwic.setAlignmentMode(appData.getAlignMode().toString());

        // Remembered so the finally block can turn auto exposure back on;
        // finishAlignmentUsingTriangle switches it off and on around its Z scan.
        usingAutoExposure = appData.getAutoExposure();
        log.info("Starting AutoAlignment " + appData.getAlignMode().toString());


        // request chip name
        chipLabel = "unknown";
        // An empty answer is mapped back to "unknown", so chipLabel never ends up empty after this
        // block.
        if (appData.getRequestChipName()) {
            chipLabel = AlignmentUtil.showInputMessage("What is the Chip Label?", "TCS");
            if (chipLabel.equals(""))
                chipLabel = "unknown";
        }

        // Clears the servo delay total before this run's motion, so the figures collected
        // afterwards cover only this alignment.
        servoCam.resetTotalDelay();
        
        try {
            // get current image
            BufferedImage b = getCamImage();

            // In saturation mode the exposure is scaled by the ratio of a model target to the
            // median pixel of the current frame; e.g. a target of 80 and a median of 160 give
            // 1000*80/160 = 500.
            if(appData.getSaturationMode()) {
                double medianForExposureAlg = imgP.getPercentileofPixels(b, 50);
                double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
                ChipAlignmentGUI.getController()
                        .getWolfCommunicator()
                        .sendCameraSettings((short) 0, (1000.0 * exposure / medianForExposureAlg), 5.0);
            }

            // Manual mode runs the same PDMS search as auto mode; the two differ only in how they
            // report completion.
            if (appData.getAlignMode() == AlignmentMode.MANUAL) {
                manuallyAlign();
            } else {
                autoAlign();
            }
        } catch (InterruptedException e) {
            // On interruption the run is marked aborted; returning here still runs the finally
            // block below.
            iwic.setAlignmentManualAbort(true);
            appData.setAlignAborted();

            log.error("Error in alignment.", e);
            iwic.setAlignmentManualAbort(true);

            return;
        } finally {
            // Runs after success, failure or interruption; the batch threads are stopped here as
            // well because an interrupt during a Z scan can leave the batch processor running.
            stopAlignment();
            if (mBatchProcessor != null) {
                mBatchProcessor.stopThreads();
            }
            // Aligning and moving flags are cleared on every exit path, so the UI never stays in
            // the aligning state.
            appData.setIsAligning(false);
            appData.setAllMoving(false);

            // Restores auto exposure if it was on at the start; an interruption here is ignored,
            // because alignment is already over.
            if (usingAutoExposure) {
                try {
                    chipAlignmentController.setAutoExpose(true);
                } catch (InterruptedException e) {
                    // just continue, would not cause problems during alignment
                }
            }

            // Statistics are sent and the alignment view is stopped last, after the stage state
            // has been reset.
            iwic.sendAlignmentStats();
            chipAlignmentController.autoAlignmentViewStop();
        }
    }

    /**
     * Restores the mode saved before manual alignment and reports the result. Only on success does
     * it mark the model finished, clear the aligning flag and show a message, with elapsed time if
     * extra info is enabled. A failure reports false and shows nothing here.
     */
    private void manualAlignmentFinished(long startTime, boolean success) {
        appData.resetAlignModeBeforeManualAlignment();
        ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
        if (success) {
            appData.setAlignFinished();
            long endingTime = System.currentTimeMillis();
            long totalTime = endingTime - startTime;
            appData.setIsAligning(false);
            
            if (ChipAlignmentGUI.mExtraInfo) {
                AlignmentUtil.showDebugMessage("Alignment is done, time taken = " + AlignmentUtil.condenseTime
                        (totalTime), alertXPostition, alertYPostition);
            } else {
                AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
            }
        }
    }

    /**
     * Stops the alignment process.
     */
    @Override
    public void stopAlignment() {
        // Only logs; run calls it in its finally block, so any stop work added here runs on every
        // exit.
        log.trace("Stopping alignment");
    }


    /**
     * Tries to focus at the current Z position. If unable to get a sharp enough image, returns to inital starting
     * position.
     */
    private void focusOnImageQuick() throws InterruptedException {
        // Both settings sweep the same Z span: 11 samples 0.05 apart or, in COC mode, 21 samples
        // 0.025 apart, each covering 0.5 in Z.
        int gaussianKernel = 15;
        int times = 11;
        float offset = 0.05f;
        if (ChipAlignmentGUI.getController().getModel().getAlignMode() ==
                AlignmentMode.COC) {
            offset = .025f;
            times = 21;
        }

        double[] sharpness = new double[times];//index of sharpness and zPos should match, since will correspond to each other
        float xPos[] = new float[times];
        float zPos[] = new float[times];

        // The starting X and Z are kept so the stage can go back to them when the sweep shows no
        // clear focus peak.
        float originalXPos = servoCommunicator.getXPos();
        float originalZPos = servoCommunicator.getZPos();
        int best = 0;

        // repeat while the best position lies at an edge of the sampled range
        do {

            // move to the start of the sampled range, centered on the current position
            servoCommunicator.moveAllRelative(-offset * (times / 2) * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO, 0, -offset * (times / 2));
            // Each pass first moves back by offset*(times/2) with integer division, e.g. 0.05*5 =
            // 0.25 for 11 samples, so the samples are centered on the current position; X moves
            // with Z by the servo ratio.
            best = 0;
            int worst = 0;
            // find the most sharp Z position
            BufferedImage image = getCamImage();

            // Sample 0 is taken at the start of the range before any forward step, so the arrays
            // hold exactly times samples.
            sharpness[0] = imgP.calcSharpnessOfImage(image, gaussianKernel);
            imgP.captureImage(image, ("Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[0]));
            zPos[0] = servoCommunicator.getZPos();
            xPos[0] = servoCommunicator.getXPos();

            for (int i = 1; i < times; i++) {
                servoCommunicator.moveAllRelative(offset * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO, 0, offset);
                image = getCamImage();
                sharpness[i] = imgP.calcSharpnessOfImage(image, gaussianKernel);
                imgP.captureImage(image, ("Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[i]));
                zPos[i] = servoCommunicator.getZPos();
                xPos[i] = servoCommunicator.getXPos();
                // Using >= and <= makes ties go to the later sample, so a flat run of equal scores
                // picks its last position.
                if (sharpness[i] >= sharpness[best]) {
                    best = i;
                }
                if (sharpness[i] <= sharpness[worst]) {
                    worst = i;
                }
            }


            // paint sharpness data for UI
            float[] data = new float[sharpness.length];
            for (int i = 0; i < sharpness.length; i++) {
                // Scores are shifted so the worst sample plots as 0 in the sharpness graph.
                data[i] = (float) (sharpness[i] - sharpness[worst]);
            }
            appData.setDataset_score(new float[][]{data}, new String[]{"sharpness"});

            // compare and move to the highest sharpness
            if (sharpness[best] - sharpness[worst] > 1.5) {
                // The best sample is taken only if it beats the worst by more than 1.5. The loop
                // then repeats from there while the best index sits at an edge (0, 1, times-2 or
                // times-1, e.g. 0, 1, 9 or 10 for 11 samples). It ends when the peak is interior
                // or the contrast test fails.
                servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
                imgP.captureImage(getCamImage(), ("Quick focus picked best Z=" + servoCommunicator.getZPos()));
            } else {
                // A flat sweep means no usable focus was seen, so the stage returns to where the
                // method started and the method exits without repeating.
                servoCommunicator.moveAllAbsolute(originalXPos, servoCommunicator.getYPos(), originalZPos);
                log.info("failed quick focus");
                imgP.captureImage(getCamImage(), ("Quick focus return to before Z=" + servoCommunicator.getZPos()));
                return; //original Z pos is good, done quick focus
            }

        } while (best == times - 1 || best == times - 2 || best == 0 || best == 1); //try again if at either edge

    }

    // Finds the channel walls, then the sorting junction, and from there the triangle or XY marker
    private ZMarkerStatus channelWallSearchUsingSortingJunction(DetectionType detection) throws InterruptedException {
        // make sure we have a good focus around the current Z position
        focusOnImageQuick();
        // A fresh image is needed because the quick focus above may have moved Z.
        BufferedImage image = getCamImage();

        // Detected wall positions are used below as x coordinates in camera space.
        int[] wallDetect = imgP.detectChannelWall(image);
        float leftWallX;
        float rightWallX;
        if (wallDetect != null && wallDetect.length > 0) {
            String infoString = "";
            // useWall ends as the last unbroken wall in array order; broken walls are marked with
            // '#' in the log string and are never used.
            int useWall = -1;
            for (int i = 0; i < wallDetect.length; i++) {
                boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
                infoString += (wallDetect[i]);
                if (broken) {
                    infoString += ("#");
                } else {
                    useWall = wallDetect[i];
                }
                infoString += (", ");
            }

            log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);

            // -1 means no wall was detected or every detected wall was broken, and the method
            // falls through to NOTFOUND.
            if (useWall != -1) {

                // Centers the camera on the chosen wall at half the image height, then detects
                // again to confirm it from the new view.
                servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight() / 2); //use x=useWall, y/2
                image = getCamImage();
                wallDetect = imgP.detectChannelWall(image);

                if (wallDetect != null && wallDetect.length > 0) {
                    infoString = "";
                    for (int i = 0; i < wallDetect.length; i++) {
                        infoString += (wallDetect[i] + ", ");
                    }
                    // -1 serves as the not-found sentinel for both wall X positions; the junction
                    // search runs only when both have been replaced.
                    leftWallX = -1;
                    iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
                    log.trace("Detected Channel Wall after moving to it; wall = " + infoString);
                    int channelWallWidth = 200;
                    // A width of 200 accepts only an unbroken wall strictly between pixel 440 and
                    // 840.
                    int xPosition = isWallInCenter(wallDetect, channelWallWidth);//x coordinate in camera space
                    // The confirmed wall's pixel offset from the image center is turned into stage
                    // X by scaling with CAMERA_IMAGE_WIDTH/image width; e.g. a wall one tenth of
                    // the width right of center adds 0.1*CAMERA_IMAGE_WIDTH to the current X.
                    if (xPosition != -1) {

                        // map confirmed channel wall to real world coordinates
                        float channelWallOneX = servoCommunicator.getXPos() + (xPosition - image.getWidth() / 2) /
                                (float) image.getWidth() * IServoCommunicator.CAMERA_IMAGE_WIDTH;

                        rightWallX = -1;
                        log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
                        log.trace("Looking for left buddy wall");

                        // TODO: negotiate these numbers if we are experiencing over jumps
                        servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(),
                                channelWallOneX - 0.2f);


                        // The stage is now 0.2 left of the first wall; a centered wall here means
                        // the first wall was the right one of the pair.
                        image = getCamImage();
                        wallDetect = imgP.detectChannelWall(image);

                        if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                            // we found our buddy wall
                            rightWallX = channelWallOneX;
                            leftWallX = servoCommunicator.getXPos();
                            log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
                            iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
                        }

                        // Second probe, 0.19 to the right of the first wall; a centered wall there
                        // makes the first wall the left one.
                        if (leftWallX == -1 || rightWallX == -1) {
                            log.trace("Didnt find left buddy wall, looking for right buddy wall");
                            servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(),
                                    channelWallOneX + 0.2f - 0.01f);



                            image = getCamImage();
                            wallDetect = imgP.detectChannelWall(image);

                            if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                                // we found our buddy wall
                                rightWallX = servoCommunicator.getXPos();
                                leftWallX = channelWallOneX;
                                log.trace("Found left buddy wall at X = " + leftWallX);
                                iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
                            }
                        }
                        // Thorough search: each pass probes Y offsets 0 and -0.4, Z steps of 0.15,
                        // 0.30 and 0.45 below then above, with X following Z by the servo ratio,
                        // so up to 12 probes per pass and 24 in all. Pass 0 starts from the
                        // current stage position and pass 1 from 0.21 right of the first wall.
                        // Every loop stops as soon as a wall is found.
                        if (leftWallX == -1 || rightWallX == -1) {
                            //didnt find first buddy wall, search around it at other Y and Z positions
                            final float Z_JUMP = 0.15f;
                            //Search left and right
                            for (int xLocation = 0;
                                 xLocation <= 1 && leftWallX == -1; xLocation++) {
                                if (xLocation == 1) {
                                    log.trace("Thorough search for right buddy wall");
                                    servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(),
                                            channelWallOneX + 0.2f + 0.01f);
                                } else {
                                    log.trace("Thorough search for left buddy wall");
                                }
                                float startingX = servoCommunicator.getXPos();
                                float startingZ = servoCommunicator.getZPos();
                                float startingY = servoCommunicator.getYPos();
                               
                                for (float yOffset = 0; yOffset < 2 && leftWallX == -1; yOffset += 1) {
                                    float deltaY = 0;
                                    if(yOffset == 1)
                                           deltaY = -.4f;

                                    for (float zOffset = 1;
                                         zOffset <= 3 && leftWallX == -1; zOffset += 1) { //from 1 to 3

                                        for (int direction = -1;
                                             direction <= 1 && leftWallX == -1; direction += 2) {
                                            // Example: zOffset 2 with direction -1 gives deltaZ =
                                            // -0.30, and X shifts by -0.30 times
                                            // ZSERVO_TO_XSERVO_RATIO.
                                            float deltaZ = direction * zOffset * Z_JUMP;
                                            float deltaX = deltaZ * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
                                            servoCommunicator.moveAllAbsolute(startingX + deltaX, startingY + deltaY,
                                                    startingZ + deltaZ);
                                            image = getCamImage();
                                            wallDetect = imgP.detectChannelWall(image);
                                            if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                                                // we found our buddy wall
                                                if (xLocation == 0) {
                                                    leftWallX = servoCommunicator.getXPos();
                                                    rightWallX = leftWallX + .2f;
                                                    log.trace("Found left buddy wall at X = " + leftWallX);
                                                    iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
                                                } else { //xLocation==1
                                                    rightWallX = servoCommunicator.getXPos();
                                                    leftWallX = rightWallX - .2f;
                                                    log.trace("Found right buddy wall at X = " + rightWallX);
                                                    iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
                                                }
                                            }
                                        }
                                    }
                                }
                                // A pass that found nothing returns the stage to its own start, so
                                // the next pass or the caller starts from a known position.
                                if(leftWallX == -1) {
                                    servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);
                                }

                            }
                        }
                        if (leftWallX != -1 && rightWallX != -1) {
                            log.trace("Beginning Search for Sorting junction");

                            // The junction walk starts on the left wall at the current Y and Z.
                            servoCommunicator.moveAllAbsolute(leftWallX,
                                    servoCommunicator.getYPos(),
                                    servoCommunicator.getZPos());// same z
                            boolean foundJunction = false;
                            // Saturation mode: exposure is set to 1000, the 500 ms pause lets a
                            // frame with that setting arrive, and the median of that frame (kept
                            // in the inherited medianForExposureAlg field) scales the exposure to
                            // the model target.
                            if(appData.getSaturationMode()) {
                                ChipAlignmentGUI.getController()
                                        .getWolfCommunicator()
                                        .sendCameraSettings((short) 0, (double) 1000, 5.0);
                                Thread.sleep(500);
                                BufferedImage b = getCamImage();
                                medianForExposureAlg = imgP.getPercentileofPixels(b, 50);
                                double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
                                ChipAlignmentGUI.getController()
                                        .getWolfCommunicator()
                                        .sendCameraSettings((short) 0, (1000.0 * exposure / medianForExposureAlg), 5.0);
                            }
                            // move along the wall in Y until the sorting junction is found
                            int iterationsForSortingJunction = 0;
                            // Steps along Y in 0.025 increments until the junction is accepted or
                            // Y reaches the model limit; each continue below takes another step.
                            while (!foundJunction && servoCommunicator.getYPos() < appData.getYLimit() ) {
                                servoCommunicator.moveRelative(servoCommunicator.getYAxis(),(float)0.025);
                                BufferedImage camImage = getCamImage();
                                // if the wall is still there then center on it again
                                int[] walls = imgP.detectChannelWall(camImage);
                                
                                // Re-centers X on the wall whenever it is still in the central
                                // window, so the walk follows the wall as it goes.
                                int wallPosition=isWallInCenter(walls, channelWallWidth);
                                if (wallPosition!= -1) {
                                    // TODO: what if the channel is curved???
                                    servoCommunicator.moveXYRelativeCameraSpace(wallPosition,480);
                                    camImage=getCamImage();
                                }
                                
                                // need to check at the bottom of the wall
                                int brokenY = imgP.findBottomOfChannelWall(camImage, 640);//broken part of the channel wall
                                // A wall bottom at or below height-100 counts as out of view, so
                                // the walk keeps stepping in Y.
                                if (brokenY >= camImage.getHeight() - 100) {
                                    // bottom of wall is not in view
                                    continue;
                                }
                                // check the bottom of the wall again at two other focus positions
                                servoCommunicator.moveRelative(servoCommunicator.getZAxis(),(float)-0.04);
                                // Two more readings of the wall bottom are taken at other focus
                                // positions: the first at Z -0.04 and X +0.02, the second at Z
                                // +0.04 and X -0.02 from where brokenY was read. The stage stays
                                // at that last offset.
                                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),(float)0.02);
                                
                                camImage = getCamImage();
                                
                                int brokenY2 = imgP.findBottomOfChannelWall(camImage, 640);//broken part of the channel wall
                                
                                servoCommunicator.moveRelative(servoCommunicator.getZAxis(),(float)0.08);
                                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),(float)-0.04);
                                
                                
                                camImage = getCamImage();
                                
                                int brokenY3 = imgP.findBottomOfChannelWall(camImage, 640);//broken part of the channel wall
                                
                                // The three readings are compared pairwise; two readings that
                                // agree count as a real bottom edge.
                                int distance1 = Math.abs(brokenY2-brokenY);
                                int distance2 = Math.abs(brokenY3-brokenY2);
                                int distance3 = Math.abs(brokenY3-brokenY);
                                
                                // Readings of 0 or 960 are rejected: any 960, or two or more
                                // zeros, skips this Y position, e.g. readings 0, 0 and 500 give
                                // zeroCount 2 and the walk goes on.
                                int zeroCount = 0;
                                if(brokenY==0)
                                    zeroCount++;
                                if(brokenY2==0)
                                    zeroCount++;
                                if(brokenY3==0)
                                    zeroCount++;
                                if (brokenY == 960 || brokenY2 == 960 || brokenY3==960 || zeroCount > 1) {
                                    log.info("Got > 2 0  or 960, continuing");
                                    continue;
                                }
                                ChipAlignmentGUI.getController().getModel().getExposureAfterSortingJunction();

                                if(appData.getSaturationMode()) {
                                    ChipAlignmentGUI.getController()
                                            .getWolfCommunicator()
                                            .sendCameraSettings((short) 0, -1, 5.0);
                                }
                                // Pauses, then refocuses before the result is accepted and the
                                // stage moves onto the junction.
                                Thread.sleep(500);
                                focusOnImageQuick();
                                
                                log.info("BrokenY: " + brokenY);
                                log.info("BrokenY2: " + brokenY2);
                                log.info("BrokenY3: " + brokenY3);
                                final int MAX_OFFSET = 50;
                                // Example: readings 300, 330 and 420 give distance1 = 30, so
                                // brokenY is used; readings 300, 420 and 440 give 120, 20 and 140,
                                // so only the shifted pair agrees and brokenY2 is used. If nothing
                                // agrees, the walk goes on.
                                if (distance1 < MAX_OFFSET || distance3 < MAX_OFFSET) {
                                	foundJunction = true;
                                    servoCommunicator.moveXYRelativeCameraSpace(640, brokenY);
                                    log.info("Bottom of sorting junction at brokenY");
                                    log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
                                    iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
                                    break; // break out of the while loop
                                }
                                else if(distance2 < MAX_OFFSET) {
                                    foundJunction = true;
                                    servoCommunicator.moveXYRelativeCameraSpace(640, brokenY2);
                                    log.info("Bottom of sorting junction at brokenY2");
                                    log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
                                    iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
                                    break;
                                }
                                else {
                                    // we could be in the curve, so keep moving along the wall
                                }
                            }

                            // COC and image-gather modes look for an XY marker below the junction
                            // instead of a triangle, and this branch always returns.
                            if (foundJunction && (AlignmentMode.COC == appData.getAlignMode() ||
                                    AlignmentMode.IMAGE_GATHER == appData.getAlignMode())) {
                                // at this point should be at the bottom of sorting junction wall
                                servoCommunicator.moveAllRelative(-.15f, -.525f, 0);


                                // move forward in Y... looking for our XY Markers
                                float distance = 0;
                                // Each miss moves forward by the running total, so moves grow
                                // 0.015, 0.030, 0.045 and so on; the loop stops once the total
                                // reaches about 0.06.
                                while (distance < .06f) {
                                    BufferedImage camImage = getCamImage();

                                    int[] xyMarker = imgP.detectXYMarkerCOC(camImage, true);
                                    if (xyMarker != null) {
                                        break;
                                    }
                                    // Every miss resets exposure to 1000, waits, and measures the
                                    // configured percentile; in saturation mode the exposure
                                    // becomes 1000*165/percentile, e.g. a percentile of 330 gives
                                    // 500.
                                    ChipAlignmentGUI.getController()
                                            .getWolfCommunicator()
                                            .sendCameraSettings((short) 0, (double) 1000, 5.0);
                                    Thread.sleep(500);

                                    camImage = getCamImage();
                                    double percentile =
                                        imgP.getPercentileofPixels(camImage, ChipAlignmentGUI.getController()
                                                .getModel().getPixelPercentileAfterXY());
                                    if (appData.getSaturationMode()) {
                                        ChipAlignmentGUI.getController()
                                                .getWolfCommunicator()
                                                .sendCameraSettings((short) 0,
                                                        1000 * (165 / percentile), 5.0);
                                    }

                                    distance += .015f;
                                    servoCommunicator.moveAllRelative(0, distance, 0);
                                    Thread.sleep(500);
                                }


                                // A final check is needed because the loop's last move is not
                                // followed by a detection inside the loop.
                                BufferedImage camImage = getCamImage();

                                int[] xyMarker = imgP.detectXYMarkerCOC(camImage, true);
                                if (xyMarker != null) {
                                    // we found it
                                    iwic.addAlignmentStatistic("prefocus_xy_marker", servoCommunicator.getPos());
                                    ChipAlignmentGUI.getController()
                                            .getWolfCommunicator()
                                            .sendCameraSettings((short) 0, (double) -1, 5.0);
                                    // Offsets X and Z, then runs a 100-step coarse Fourier sweep
                                    // followed by a 20-step fine sweep around its result.
                                    servoCommunicator.moveAllRelative(-.15f, 0, -.1f);
                                    fourierFocus();
                                    detailedFourierFocus(20, .001f);
                                    iwic.addAlignmentStatistic("finished_focusing", servoCommunicator.getPos());
                                    return ZMarkerStatus.XY;

                                }
                                log.trace("Was unable to find ZMarker.");
                                return ZMarkerStatus.FAILURE;
                            }
                            
                            // Reached for any other mode with a junction, or for any mode without
                            // one, which returns FAILURE through the else.
                            if (foundJunction && AlignmentMode.COC != appData.getAlignMode()) {

                                log.trace("Found sorting junction, moving to triangle");
                                // Jumps from the junction to the expected triangle location using
                                // the configured Y distance and an X offset of -0.11.
                                servoCommunicator.moveAllRelative(-.11f, appData.getDistanceSortingJunctionToTriangle(), 0);
                                float[] startPos = servoCommunicator.getPos();
                                float distance = 0;
                                // Forward search with moves that grow by 0.015 each time while the
                                // running total stays at or below 0.09; a detection at any stop
                                // returns LEFT.
                                while (distance <= .09f) {
                                    if (detection.detect()) {
                                        log.trace("Found ZMarker! search complete.");
                                        return ZMarkerStatus.LEFT;
                                    }
                                    distance += .015f;
                                    servoCommunicator.moveAllRelative(0, distance, 0);
                                    Thread.sleep(500);
                                    
                                }
                                // Returns to the start, then repeats the same growing pattern
                                // backwards in Y.
                                servoCommunicator.moveAllAbsolute(startPos[0],startPos[1],startPos[2]);
                                distance = 0; //Y-offset from starting position
                                while (distance >= -.09f) {
                                    if (detection.detect()) {
                                        log.trace("Found ZMarker! search complete.");
                                        return ZMarkerStatus.LEFT;
                                    }
                                    distance -= .015f;
                                    servoCommunicator.moveAllRelative(0, distance, 0);
                                    Thread.sleep(500);

                                }
                                // One last detection at the final backward position, which the
                                // loop itself never tests.
                                if (detection.detect()) {
                                    log.trace("Found ZMarker! search complete.");
                                    return ZMarkerStatus.LEFT;
                                } else {
                                    return ZMarkerStatus.FAILURE;
                                }
                            } else {
                                log.trace("Was unable to find Sorting Junction.");
                                return ZMarkerStatus.FAILURE;
                            }

                        } else {
                            log.trace("Failed to detect buddy channel Wall.");
                        }
                    } else {
                        log.trace("Failed to detect Channel Wall in center of screen.");
                    }
                } else {
                    log.trace("Failed to detect Channel Wall after moving to it.");
                }
            }
        }
        return ZMarkerStatus.NOTFOUND;
    }

    /**
     * Starts times*steps/2 below the current Z, e.g. 20 steps of 0.001 start 0.01 below, and
     * sweeps upward in Z only; X is not adjusted during the sweep.
     */
    private void detailedFourierFocus(int times, float steps) throws InterruptedException {
        servoCommunicator.moveAllRelative(0, 0, -(times * steps) / 2f);
        double[] fouriersharpness = new double[times];
        float xPos[] = new float[times];
        float zPos[] = new float[times];
        int best = 0, worst = 0;
        BufferedImage image = getCamImage();


        for (int i = 0; i < times; i++) {
            zPos[i] = servoCommunicator.getZPos();
            xPos[i] = servoCommunicator.getXPos();
            servoCommunicator.moveAllRelative(0, 0, steps);
            Thread.sleep(150);
            image = getCamImage(false);
            // Each frame goes through Hanning windowing and a Fourier transform, then is scored
            // over the polygon region held in imJP.
            IplImage iplimage = imgP.convertToIplImage(image);
            iplimage = imgP.hanningWindow(iplimage, image.getWidth(), image.getHeight());
            iplimage = imgP.fourierTransform(iplimage);

            fouriersharpness[i] = imgP.fourierRegionScore(iplimage, imJP);

            // Using >= and <= makes ties go to the later sample, as in the quick focus.
            if (fouriersharpness[i] >= fouriersharpness[best]) {
                best = i;
            }
            if (fouriersharpness[i] <= fouriersharpness[worst]) {
                worst = i;
            }
        }

        // paint sharpness data for UI
        float[] data = new float[fouriersharpness.length];
        for (int i = 0; i < fouriersharpness.length; i++) {
            data[i] = (float) (fouriersharpness[i] - fouriersharpness[worst]);
        }
        appData.setDataset_score(new float[][]{data}, new String[]{"sharpness"});
        // The stage approaches the best position in three moves, 0.04 and 0.02 short in both X and
        // Z and then exact, with pauses between them.
        servoCommunicator.moveAllAbsolute(xPos[best] - .04f, servoCommunicator.getYPos(), zPos[best] - .04f);
        Thread.sleep(500);
        servoCommunicator.moveAllAbsolute(xPos[best] - .02f, servoCommunicator.getYPos(), zPos[best] - .02f);
        Thread.sleep(500);
        servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
        log.info("X: " + xPos[best] + "Y: " + servoCommunicator.getYPos() + "Z: " + zPos[best]);
        Thread.sleep(1000);
    }

    /**
     * Steps through Z from the current position, then moves to the position with the best fourier sharpness.
     * @throws InterruptedException
     */
    public void fourierFocus() throws InterruptedException {
        // Sweeps 100 steps of 0.003, i.e. 0.3 upward in Z from the current position with no
        // centering, so the caller must start below the expected focus.
        final int times = 100;
        final float stepSize = .003f;
        BufferedImage image = null;
        float[] xPos = new float[times];
        float[] zPos = new float[times];
        double[] fourierScores = new double[times];
        for (int i = 0; i < times; i++) {
            zPos[i] = servoCommunicator.getZPos();
            xPos[i] = servoCommunicator.getXPos();

            //Step in +z
            try {
                servoCommunicator.moveAllRelative(0, 0, stepSize);
                Thread.sleep(150);
                image = getCamImage(false);
            } catch (InterruptedException e) {
                // Logs and rethrows, so an interruption aborts the sweep and reaches run.
                log.error("fourierFocus - Unable to move.");
                throw e;
            }
            
            IplImage iplimage = imgP.convertToIplImage(image);
            iplimage = imgP.hanningWindow(iplimage, image.getWidth(), image.getHeight());
            iplimage = imgP.fourierTransform(iplimage);
            fourierScores[i] = imgP.fourierRegionScore(iplimage, imJP);
        }

        
        // The graph is updated before the move, so it shows the full sweep even though only a
        // local peak is used.
        sharpnessGraphData(fourierScores);

        moveToFoundFocusLocation(fourierScores, xPos, zPos);
    }

    private void moveToFoundFocusLocation(double[] scores, float[] xPos, float[] zPos) {
        //Move to location where local max is found in the magnitude plot.
        int maxIndex = 0;
        double maxScore = Integer.MIN_VALUE;
        // Picks a local peak: a score must beat the next three and the best peak so far. After a
        // hit, i jumps by 11, so the next check is 11 samples on; e.g. a peak at 20 next tests 31.
        // The last three samples are never candidates, and with no peak index 0, the starting
        // position, is used.
        for (int i = 0; i < scores.length - 3; i++) {
            if (scores[i] > scores[i + 1] && scores[i] > scores[i + 2] && scores[i] > scores[i + 3] && scores[i] >
                    (maxScore)) {
                maxIndex = i;
                maxScore = scores[i];
                i += 10;
            }
        }
        try {
            servoCommunicator.moveAllAbsolute(xPos[maxIndex], servoCommunicator.getYPos(), zPos[maxIndex]);
            log.info("Manual Fourier Focus coordinates X:" + xPos[maxIndex] + " Y: " + servoCommunicator.getYPos() +
                    "Z: " + zPos[maxIndex]);
        } catch (InterruptedException e) {
            log.error("moveToFourierFocus - Unable to move.", e);
            // Re-sets the interrupt flag, because this method does not declare
            // InterruptedException and must not hide the interruption from callers.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Puts the sharpness scores, relative to the lowest one, into the graph data.
     * @param fourierScores
     */
    private void sharpnessGraphData(double[] fourierScores) {
        // Finds the lowest score, with ties going to the later index, and shifts all scores so it
        // plots as 0.
        int worst = 0;
        for (int i = 0; i < fourierScores.length; i++) {
            if (fourierScores[i] <= fourierScores[worst])
                worst = i;
        }
        float[] data = new float[fourierScores.length];
        for (int i = 0; i < fourierScores.length; i++) {
            data[i] = (float) (fourierScores[i] - fourierScores[worst]);
        }
        appData.setDataset_score(new float[][]{data}, new String[]{"sharpness"});
    }

    /**
     * Returns the first wall position strictly inside 640±wallWidth that is not broken, e.g.
     * 441..839 for a width of 200, or -1 if there is none.
     */
    private int isWallInCenter(int[] wallPositions, int wallWidth) throws InterruptedException {
        if (wallPositions != null) {
            for (int i = 0; i < wallPositions.length; i++) {
                if (wallPositions[i] > (640 - wallWidth) && wallPositions[i] < (640 + wallWidth)) {
                    // Each candidate is checked against a freshly grabbed image, not the one the
                    // positions came from, so the stage must not move between detection and this
                    // call.
                    if (!imgP.isChannelWallBroken(getCamImage(), wallPositions[i])) {
                        return wallPositions[i];
                    }
                }
            }
        }
        return -1;
    }


    /**
     * Used as the detection callback by both wall searches; on success it also centers the stage
     * on the triangle, so callers continue from the centered position.
     */
    private boolean detectTriangle() throws InterruptedException {
        // check if currently over the triangle or right next to it
        BufferedImage img = getCamImage();
        BufferedImage debug = copyImage(img);
        Point triangle = imgP.detectTriangleDiagonal(img);
        // Stays 0 when no triangle is found, so the threshold test below decides acceptance in
        // both cases.
        float sharpness = 0;
        if (triangle != null) {
            log.info("Triangle at " + triangle.x + ", " + triangle.y);
            sharpness = imgP.computeSharpnessTriangle(img, triangle, debug);
        } else {
            log.info("Did not find triangle");
        }
        boolean foundTriangle = sharpness > ImageProcessor.TRIANGLE_THRESHOLD;
        log.info("Triangle amount = " + sharpness);

        if (foundTriangle) {
            // triangle is non-null here because a non-zero sharpness is only computed when
            // detection succeeded.
            servoCommunicator.moveXYRelativeCameraSpace(triangle.x, triangle.y);
            imgP.captureImage(getCamImage(), "Detected Triangle Normal X=" + servoCommunicator.getXPos() + ", Y=" +
                    servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the center of the center channel. Starts at the current position.
     * @return True if the alignment finished, false otherwise (e.g. out of search targets)
     */
    public boolean startAutoAlignmentPDMS() throws InterruptedException {
        // Each PDMS run starts with saturation mode off and shifts Y by -0.08 before the target
        // list is built, so the first target, the current position, includes that shift.
        ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(false);
        servoCommunicator.moveAllRelative(0,-.08f, 0);

        // Generate the coordinates of the global search
        List<float[]> searchTargets = createGlobalSearchTargets();
        int searchIndex = 0;

        // Keep picking new search locations until we find the marker or run out of search locations.
        while (!searchTargets.isEmpty()) {
            // Targets are taken from the front of the list; searchIndex counts only failed
            // targets, so the log shows how many were tried.
            float[] searchTarget = searchTargets.remove(0);
            log.info("Moving to searchTarget " + (searchIndex) + "/" + searchTargets.size() + " at " +
                    searchTarget[0] + "," + searchTarget[1] + "," + searchTarget[2]);
            servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);

            // Attempts to find the marker via the sorting junction. Returns LEFT or XY for a found marker,
            // otherwise NOTFOUND or FAILURE
            ZMarkerStatus zStatus = channelWallSearchUsingSortingJunction(() -> detectTriangle());
            // On the first FAILURE with saturation mode off, turns saturation mode on and retries
            // the same target. Otherwise this search goes on with channelWallSearch.
            if (zStatus == ZMarkerStatus.FAILURE) {
                // The first FAILURE with saturation off puts the same target back at the front;
                // saturation then stays on, so every later FAILURE goes to channelWallSearch
                // instead.
                if(!appData.getSaturationMode()) {
                    iwic.addAlignmentStatistic("saturation_mode_on_first_failure", servoCommunicator.getPos());
                    log.info("Failed PDMS Auto-alignment, trying with Saturation mode.");
                    ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(true);
                    searchTargets.add(0, searchTarget);
                    continue;
                }
                
            
                // Last attempt: search for the marker from the channel walls directly
                zStatus = channelWallSearch(true,()->detectTriangle());

                // channelWallSearch reports a detection as UNKNOWN, which is then refocused here.
                if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE) {

                    // nothing more we can do at this search position
                    // continue to the next search Target and try again
                } else {
                    // found, but still need to refocus on the marker
                    focusOnImageQuick();
                }
            }
            // NOTFOUND from the junction search also comes straight here, since only FAILURE
            // triggers the retries above.
            if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE) {
                // Move to the next global search point if our current global search failed.
                searchIndex++;
                continue;
            }

            // Any other status (LEFT, XY or UNKNOWN) ends the search, and its result decides the
            // method's result.
            return finishAlignmentUsingTriangle();
        }

        // This will only occur if we ran out of global search targets.
        return false;
    }

    /**
     * Uses the same wall detection and buddy-wall checks as the junction search. It also tries the
     * detection callback at the first probe and, unless leftSideOnly, at the second. Once both
     * walls are known it probes a ZSearchQueue, and returns UNKNOWN for a detection, FAILURE when
     * the queue runs out, and NOTFOUND otherwise.
     */
    private ZMarkerStatus channelWallSearch(boolean leftSideOnly,DetectionType detection) throws InterruptedException {
        imgP.captureImage(getCamImage(), "Search -1 X=" + servoCommunicator.getXPos() + ", Y=" + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
        String infoString = ("Detecting wall from position " + servoCommunicator.getXPos() + "," + servoCommunicator.getYPos() + "," + servoCommunicator.getZPos());
        BufferedImage image = getCamImage();
        int[] wallDetect = imgP.detectChannelWall(image);
        float leftWallX;
        float rightWallX;
        if (wallDetect != null && wallDetect.length > 0) {
            infoString = "";
            int useWall = -1;
            for (int i = 0; i < wallDetect.length; i++) {
                boolean broken = imgP.isChannelWallBroken(image, wallDetect[i]);
                infoString += (wallDetect[i]);
                if (broken) {
                    infoString += ("#");
                } else {
                    useWall = wallDetect[i];
                }
                infoString += (", ");
            }

            log.trace("Detected Channel Wall, moving to " + useWall + "; walls = " + infoString);

            if (useWall != -1) {

                servoCommunicator.moveXYRelativeCameraSpace(useWall, image.getHeight() / 2); //use x=useWall, y/2
                image = getCamImage();
                wallDetect = imgP.detectChannelWall(image);

                if (wallDetect != null && wallDetect.length > 0) {
                    infoString = "";
                    for (int i = 0; i < wallDetect.length; i++) {
                        infoString += (wallDetect[i] + ", ");
                    }
                    log.trace("Detected Channel Wall after moving to it; wall = " + infoString);
                    int channelWallWidth = 200;
                    int xPosition = isWallInCenter(wallDetect, channelWallWidth);//x coordinate in camera space
                    if (xPosition != -1) {

                        // map confirmed channel wall to real world coordinates
                        float channelWallOneX = servoCommunicator.getXPos() + (xPosition - image.getWidth() / 2) /
                                (float) image.getWidth() * IServoCommunicator.CAMERA_IMAGE_WIDTH;

                        // Both wall positions start at the -1 sentinel; this variant logs the
                        // first wall as left_or_right because its side is not yet known.
                        leftWallX = -1;
                        rightWallX = -1;
                        log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
                        iwic.addAlignmentStatistic("left_or_right_wall", servoCommunicator.getPos());

                        log.trace("Looking for left buddy wall");

                        // TODO: negotiate these numbers if we are experiencing over jumps
                        servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(),
                                channelWallOneX - 0.2f);

                        // Probes for the marker at the first buddy-wall position before checking
                        // for the wall there.
                        if (detection.detect()) {
                            log.trace("1Found ZMarker! search complete.");
                            return ZMarkerStatus.UNKNOWN;
                        }

                        image = getCamImage();
                        wallDetect = imgP.detectChannelWall(image);
                        if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                            // we found our buddy wall
                            rightWallX = channelWallOneX;
                            leftWallX = servoCommunicator.getXPos();
                            log.trace("Step 3. Found right buddy wall at X = " + rightWallX);
                            iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
                        }
                        if (leftWallX == -1 || rightWallX == -1) {
                            log.trace("Didnt find left buddy wall, looking for right buddy wall");
                            servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(),
                                    channelWallOneX + 0.2f - 0.01f);
                        
                            // With leftSideOnly set, this probe skips marker detection and only
                            // checks for the buddy wall.
                            if (!leftSideOnly && detection.detect()) {
                                log.trace("2Found ZMarker! search complete.");
                                return ZMarkerStatus.UNKNOWN;
                            }


                            image = getCamImage();
                            wallDetect = imgP.detectChannelWall(image);
                            if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                                // we found our buddy wall
                                rightWallX = servoCommunicator.getXPos();
                                leftWallX = channelWallOneX;
                                log.trace("Found left buddy wall at X = " + leftWallX);
                                iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
                            }
                        }
                        // Same 24-probe grid as in the junction search, but the sides are the
                        // other way round: pass 0 starts at the current position and records a
                        // right wall, and pass 1 starts 0.21 left of the first wall and records a
                        // left wall.
                        if (leftWallX == -1 || rightWallX == -1) {
                            //didnt find first buddy wall, search around it at other Y and Z positions
                            final float Z_JUMP = 0.15f;
                            //Search left and right
                            for (int xLocation = 0;
                                 xLocation <= 1 && leftWallX == -1; xLocation++) {
                                if (xLocation == 1) {
                                    log.trace("Thorough search for left buddy wall");
                                    servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(),
                                            channelWallOneX - 0.2f - 0.01f);
                                } else {
                                    log.trace("Thorough search for right buddy wall");
                                }
                                float startingX = servoCommunicator.getXPos();
                                float startingZ = servoCommunicator.getZPos();
                                float startingY = servoCommunicator.getYPos();
                               
                                for (float yOffset = 0; yOffset < 2 && leftWallX == -1; yOffset += 1) {
                                    float deltaY = 0;
                                    if(yOffset == 1)
                                           deltaY = -.4f;

                                    for (float zOffset = 1;
                                         zOffset <= 3 && leftWallX == -1; zOffset += 1) { //from 1 to 3

                                        for (int direction = -1;
                                             direction <= 1 && leftWallX == -1; direction += 2) {
                                            float deltaZ = direction * zOffset * Z_JUMP;
                                            float deltaX = deltaZ * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
                                            servoCommunicator.moveAllAbsolute(startingX + deltaX, startingY + deltaY,
                                                    startingZ + deltaZ);
                                            image = getCamImage();
                                            wallDetect = imgP.detectChannelWall(image);
                                            if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                                                // we found our buddy wall
                                                if (xLocation == 1) {
                                                    leftWallX = servoCommunicator.getXPos();
                                                    rightWallX = leftWallX + .2f;
                                                    log.trace("Found left buddy wall at X = " + leftWallX);
                                                    iwic.addAlignmentStatistic("left_wall", servoCommunicator.getPos());
                                                } else { //xLocation==0
                                                    rightWallX = servoCommunicator.getXPos();
                                                    leftWallX = rightWallX - .2f;
                                                    log.trace("Found right buddy wall at X = " + rightWallX);
                                                    iwic.addAlignmentStatistic("right_wall", servoCommunicator.getPos());
                                                }
                                            }
                                        }
                                    }
                                }
                                if(leftWallX == -1) {
                                    servoCommunicator.moveAllAbsolute(startingX, startingY, startingZ);
                                }

                            }
                        }
                        // The Z search targets are built from the running-average Y of both
                        // markers, the two wall X positions and the current Z.
                        if (leftWallX != -1 && rightWallX != -1) {
                            log.trace("Beginning Search for ZMarker");
                            // found both channel walls, initiate search for Zmarker
                            ZSearchQueue targetPositionsB = createZSearchTargets(leftSideOnly, appData.getRunningAvgLeftZ()[1],
                                    appData.getRunningAvgRightZ()[1], leftWallX, rightWallX, servoCommunicator.getZPos());
                            // Each target is tried in turn; a miss reports the image sharpness
                            // back to the target before the next one is taken.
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
                            // The marker was not seen at any queued position.
                            return ZMarkerStatus.FAILURE; // finished the search without finding a Z Marker
                        }
                        log.trace("Failed to detect buddy channel Wall.");
                    } else {
                        log.trace("Failed to detect Channel Wall in center of screen.");
                    }
                } else {
                    log.trace("Failed to detect Channel Wall after moving to it.");
                }
            }
        }
        // Also reached when a buddy wall or a centered wall could not be confirmed.
        return ZMarkerStatus.NOTFOUND; // didn't find a wall to start search with
    }

    public void alignTriangleMarker(int numThreads) throws InterruptedException {
        log.debug("Starting coarse scan");
        // 401 targets run from 0.200 below to 0.200 above the start in Z at 0.001 steps; X follows
        // Z by the servo ratio, since each X slot is still 0 when it is added.
        float[][] targets = new float[401][3];
        float[] start = servoCommunicator.getPos();
        for (int i = 0; i < targets.length; i++) {
            targets[i][1] = start[1];
            targets[i][2] = start[2] + (i - 200) * 0.001f;
            targets[i][0] = start[0] + targets[i][0] + (targets[i][2] - start[2]) * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
        }
        float maxFocus = -1;
        int maxIndex = 0;
        // Each image is scored with triangle sharpness on the batch threads, and an image without
        // a triangle scores 0.
        mBatchProcessor = new BatchProcessor<>(numThreads);

        int stride = 10;
        // Ceiling division: (401+9)/10 = 41 coarse images, one for every tenth target.
        int numSteps = (targets.length + stride - 1) / stride;

        mBatchProcessor.newBatch(numSteps, new BatchProcessor.TaskFunction() {
            public Object execute(controller.chipAlignment.ImageProcessor imgPr, BufferedImage image) {
                Point triangle = imgPr.detectTriangleDiagonal(image);
                float focusValue = 0;
                if (triangle != null) {
                    focusValue = imgPr.computeSharpnessTriangle(image, triangle, null);
                }

                return focusValue;
            }
        });

        // index is the batch slot, so slot k holds the image from target k*stride.
        for (int i = 0, index = 0; i < targets.length; i += stride, index++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);

            BufferedImage test = getCamImage();
            mBatchProcessor.addImage(test, index);

        }

        @SuppressWarnings("unchecked")
        List<Float> results = (List<Float>)mBatchProcessor.getResults();

        int index = 0;
        // Results are read in slot order and mapped back to target indices in steps of stride;
        // maxFocus starts at -1 so the first result is always taken.
        for (Float element : results) {
            if (element > maxFocus) {
                maxFocus = element;
                maxIndex = index;
            }
            index += stride;
        }
        log.debug("Finished coarse scan");
        log.debug("Starting Fine scan");
        int scanWidth = 10;
        // Fine scan covers ±10 targets around the coarse best, clipped to the array, e.g. best 200
        // gives 190..210 (21 images) and best 0 gives 0..10.
        int startIndex = Math.max(0, maxIndex - scanWidth);
        int endIndex = Math.min(targets.length - 1, maxIndex + scanWidth);
        mBatchProcessor.newBatch(endIndex - startIndex + 1);
        for (int i = startIndex, index1 = 0; i <= endIndex; i++, index1++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);

            BufferedImage test = getCamImage();
            mBatchProcessor.addImage(test, index1);

        }

        @SuppressWarnings("unchecked")
        List<Float> results2 = (List<Float>)mBatchProcessor.getResults();

        // Reset to 0, so if every fine score is 0 the coarse best index is kept.
        maxFocus = 0;
        index = startIndex;
        for (Float element : results2) {
            if (element > maxFocus) {
                maxFocus = element;
                maxIndex = index;
            }
            index++;
        }
        // Threads are stopped here on the normal path; run also stops them if an interruption
        // skips this.
        mBatchProcessor.stopThreads();
        log.debug("Finished fine scan");

        servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
        log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
    }

    /**
     * Using the autofocus method, moves to the center of the triangle if it appears in the image, then aligns on the
     * marker using the same technique
     * @return True if the alignment finished and the INI file was updated.
     */
    public boolean finishAlignmentUsingTriangle() throws InterruptedException {
        // found triangle, move to center, and autofocus
        log.debug("Found Triangle Marker");
        // The triangle is detected again because the stage may have moved since detection, and the
        // move happens only for a sharp enough triangle.
        BufferedImage image = getCamImage();
        Point position = imgP.detectTriangleDiagonal(image);
        float sharpness = 0;
        if (position != null) {
            //Threshold of accuracy of focus, since false positive if so blurry
            sharpness = imgP.computeSharpnessTriangle(image, position, null);
        }
        //TODO: Fix Threshold Code
        if (sharpness > ImageProcessor.TRIANGLE_THRESHOLD) {
            servoCommunicator.moveXYRelativeCameraSpace(position.x, position.y);
            log.info("Triangle Threshold Sharpness Exceeded: Moving X: " + position.x + "  Y: " + position.y);
        }

        //turn off auto expose during these mini alignments
        if (usingAutoExposure) {
            // Auto exposure is off during the Z scan and tip centering and is turned back on
            // before the XY marker steps.
            chipAlignmentController.setAutoExpose(false);
        }

        // more precise Z align, focusing on the triangle
        if (appData.getPDMSMode()) {
            // PDMS mode uses the triangle-sharpness Z scan; otherwise the standard-deviation scan
            // followed by a small-image tip scan.
            alignTriangleMarker(appData.getNumThreads());
        } else {
            alignTriangleMarkerSTDDEVandSMALLIMAGE(appData.getNumThreads());
        }

        BufferedImage camImage = getCamImage();//grab image after alignTriangleMarker, so appears in xy view

        // Tip detection works on copies, so the image processor cannot alter the captured frame.
        Point inTip = imgP.findTriangleTip(imgP.copyImage(camImage), imgP.copyImage(camImage), true, true, appData
                .getUseInsideTriangleTip());
        if (inTip != null) {
            servoCommunicator.moveXYRelativeCameraSpace(inTip.x, inTip.y);
            log.info("Triangle Tip Detected: Moving X: " + inTip.x + "  Y: " + inTip.y);
        }

        if (usingAutoExposure) {
            chipAlignmentController.setAutoExpose(true);
        }

        // save the Z Marker info
        float[] ZMARKER_LEFT = servoCommunicator.getPos();
        // Stays all zeros; it is only passed to the extra-info position log.
        float[] ZMARKER_RIGHT = new float[3];
        boolean centeredXYMarker;

        // done with Z Marker alignment and proceed to align on the XY Marker position
        if (appData.getUseXYMarker()) {
            //Move Y to below XY Marker
            servoCommunicator.moveRelative(servoCommunicator.getYAxis(), .6f);
            // The XY marker is looked for 0.6 further along Y; on success its centered position is
            // left in the inherited XYMARKER field.
            centeredXYMarker = detectAndCenterOnXYMarkerNew();
            iwic.addAlignmentStatistic("xy_marker", servoCommunicator.getPos());

            float[] XYMARKER_LEFT = null;
            if (!centeredXYMarker) {
                log.info("Failed to detect/center on XY Marker below left Triangle Marker");
            } else {
                log.info("Successfully detected/centered on XY Marker below left Triangle Marker");
                // Copies XYMARKER so later changes to the shared field cannot alter the saved left
                // XY.
                XYMARKER_LEFT = new float[3];
                XYMARKER_LEFT[0] = XYMARKER[0];
                XYMARKER_LEFT[1] = XYMARKER[1];
                XYMARKER_LEFT[2] = XYMARKER[2];

            }
            if (XYMARKER_LEFT == null) {
                log.info("Failed to detect/center on left XY Marker");
                AlignmentUtil.showErrorMessage("Failed to detect/center on left XY Marker. Please use Manual " +
                        "Alignment");
                return false;
            } else {
                log.info("Alignment successful! Saving results and moving to center channel.");
                // Saves only the left Z and left XY, so saveResults takes its left-only branches
                // and derives the center from the left XY marker.
                boolean success = saveResults(appData, ZMARKER_LEFT, null, XYMARKER_LEFT, null);
                if (success) {
                    if (XYMARKER_LEFT != null) {
                        servoCommunicator.moveAllAbsolute(XYMARKER_LEFT[0], XYMARKER_LEFT[1], XYMARKER_LEFT[2]);
                    }
                    if (ChipAlignmentGUI.mExtraInfo) {
                        XYZPositionDataStorage.logXYZInfo("PDMS", false, appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2], ZMARKER_LEFT[0], ZMARKER_LEFT[1], ZMARKER_LEFT[2], ZMARKER_RIGHT[0], ZMARKER_RIGHT[1], ZMARKER_RIGHT[2]);
                    }
                    // Moves to the center channel just saved in the model.
                    servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2]);
                    iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());

                }
            }
        } else { // dont GetXYMarker
            // This branch detects the tip in a fresh image taken after the Z scan and the tip move
            // above.
            image = getCamImage();
            // A fresh image is taken here because the stage has already moved onto the tip found
            // above.
            Point tip = imgP.findTriangleTip(imgP.copyImage(image), imgP.copyImage(image), true, true, appData
                    .getUseInsideTriangleTip());
            if (tip == null) {
                log.info("Failed to detect/center on Triangle Tip");
                AlignmentUtil.showErrorMessage("Failed to detect/center on left Triangle Tip. Please use Manual " +
                        "Alignment");
                return false;
            } else {
               
                servoCommunicator.moveXYRelativeCameraSpace(tip.x, tip.y, false);
                log.info("Successfully detected/centered on Triangle Tip");
                iwic.addAlignmentStatistic("triangle_tip", servoCommunicator.getPos());
                log.info("Alignment successful! Saving results and moving to center channel.");
                // ZMARKER_LEFT was read before this second tip move, so the stored left tip is the
                // position after the first centering.
                boolean success = saveResultsTriangleTip(appData, ZMARKER_LEFT, null);
                if (success) {
                    if (ChipAlignmentGUI.mExtraInfo) {
                        XYZPositionDataStorage.logXYZInfo("PDMS", false, appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2], ZMARKER_LEFT[0], ZMARKER_LEFT[1], ZMARKER_LEFT[2], ZMARKER_RIGHT[0], ZMARKER_RIGHT[1], ZMARKER_RIGHT[2]);
                    }
                    servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2]);
                    iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());

                }
            }
        }
        // Save the positions we found to the INI File
        try {
            // Runs after every branch that did not return early, even when saving to the model
            // reported false; only an IOException here makes the method return false.
            iniP.updateINI(true);
            return true;
        } catch (IOException e) {
            AlignmentUtil.showErrorMessage("Failed to update INI file");
            return false;
        }
    }

    /**
     * Step 1 comes from whichever Z marker is present. With both, it is the left one when leftXY
     * is given, else the right one. Step 2 is the XY marker relative to step 1. The center channel
     * is derived from the XY marker plus the step 3 offsets. The result is true only when a Z
     * marker and an XY marker both exist.
     */
    public static boolean saveResults(ChipAlignmentModel appData, float[] leftZ,
                                     float[] rightZ, float[] leftXY, float[] rightXY) {

        // save results to the model
        float[] CENTERCHANNEL = null; //x,y,z of center channel

        //ZSTEP1 XSTEP1 YSTEP1
        if (leftZ == null && rightZ == null) {
            // With no Z marker, step 1 is left unchanged and the method returns false further
            // down.
            log.error("No Z Marker Recorded Not Found, or unused.");

        } else if (leftZ != null && rightZ == null) {
            appData.setXStep1(leftZ[0]);
            appData.setYStep1(leftZ[1]);
            appData.setZStep1(leftZ[2]);
            appData.setLatestZ(leftZ[0], leftZ[1], leftZ[2]);
        } else if (rightZ != null && leftZ == null) {
            appData.setXStep1(rightZ[0]);
            appData.setYStep1(rightZ[1]);
            appData.setZStep1(rightZ[2]);
            appData.setLatestZ(rightZ[0], rightZ[1], rightZ[2]);
        } else {
            if (leftXY != null) {
                appData.setXStep1(leftZ[0]);
                appData.setYStep1(leftZ[1]);
                appData.setZStep1(leftZ[2]);
                appData.setLatestZ(leftZ[0], leftZ[1], leftZ[2]);

            } else {
                appData.setXStep1(rightZ[0]);
                appData.setYStep1(rightZ[1]);
                appData.setZStep1(rightZ[2]);
                appData.setLatestZ(rightZ[0], rightZ[1], rightZ[2]);
            }


        }


        //XSTEP2 YSTEP2
        if (leftXY == null && rightXY == null) {
            log.info("Both left and right XY are null!");
        } else if (leftXY != null && rightXY == null) {
            CENTERCHANNEL = new float[3];
            // Center X is the left XY marker plus XStep3, and step 2 is the XY marker minus step
            // 1; e.g. XY (5.0, 3.0, 1.2) with step 1 (4.8, 2.5, 1.1) gives step 2 (0.2, 0.5, 0.1).
            CENTERCHANNEL[0] = leftXY[0] + appData.getXStep3();
            CENTERCHANNEL[1] = leftXY[1];

            appData.setXStep2(leftXY[0] - appData.getXStep1());
            appData.setYStep2(leftXY[1] - appData.getYStep1());
            appData.setZStep2(leftXY[2] - appData.getZStep1());
            appData.setLeftXY(leftXY);
            // Placeholder right XY 0.35 to the right of the left marker, at the same Y and Z.
            appData.setRightXY(new float[]{leftXY[0] + 0.35f, leftXY[1], leftXY[2]});
            appData.setLatestXY(leftXY[0], leftXY[1], leftXY[2]);
        } else if (rightXY != null && leftXY == null) {
            CENTERCHANNEL = new float[3];
            // Mirror of the left case: the center lies XStep3 left of the right marker, and a
            // placeholder left XY is set 0.35 to the left.
            CENTERCHANNEL[0] = rightXY[0] - appData.getXStep3();
            CENTERCHANNEL[1] = rightXY[1];

            appData.setXStep2(rightXY[0] - appData.getXStep1());
            appData.setYStep2(rightXY[1] - appData.getYStep1());
            appData.setZStep2(rightXY[2] - appData.getZStep1());
            appData.setRightXY(rightXY);
            appData.setLeftXY(new float[]{rightXY[0] - 0.35f, rightXY[1], rightXY[2]});
            appData.setLatestXY(rightXY[0], rightXY[1], rightXY[2]);
        } else {

            // With both XY markers, the center comes from the side whose XY Z is closer to ZStep1,
            // e.g. ZStep1 1.0 with left Z 1.3 and right Z 1.1 uses the right side.
            float leftXYDeltaZ = Math.abs(leftXY[2] - appData.getZStep1());
            float rightXYDeltaZ = Math.abs(rightXY[2] - appData.getZStep1());
            CENTERCHANNEL = new float[3];
            CENTERCHANNEL[0] = leftXY[0] + appData.getXStep3();
            CENTERCHANNEL[1] = leftXY[1];
            if (rightXYDeltaZ < leftXYDeltaZ) {
                log.info("Using right side marker positions");
                CENTERCHANNEL[0] = rightXY[0] - appData.getXStep3();
                CENTERCHANNEL[1] = rightXY[1];
            }
            // Step 2 and latest XY come from the left marker whenever a left Z exists,
            // independently of which side supplied the center.
            if (leftZ != null) {

                appData.setXStep2(leftXY[0] - appData.getXStep1());
                appData.setYStep2(leftXY[1] - appData.getYStep1());
                appData.setZStep2(leftXY[2] - appData.getZStep1());
                appData.setLatestXY(leftXY[0], leftXY[1], leftXY[2]);
            } else {
                appData.setXStep2(rightXY[0] - appData.getXStep1()); 
                appData.setYStep2(rightXY[1] - appData.getYStep1());
                appData.setZStep2(rightXY[2] - appData.getZStep1());
                appData.setLatestXY(rightXY[0], rightXY[1], rightXY[2]);
            }
            appData.setLeftXY(leftXY);
            appData.setRightXY(rightXY);
        }

        if (CENTERCHANNEL != null) {
            // The YStep3 offset is added once, after every branch that can create the center.
            CENTERCHANNEL[1] += appData.getYStep3();
        }
        // No Z marker means no valid reference, so any center built from XY alone is dropped and
        // false is returned.
        if (leftZ == null && rightZ == null) {
            CENTERCHANNEL = null;
            return false;
        }

        if (rightZ != null) {
            appData.setZRight(rightZ[2]);
            appData.setRightZ(rightZ, false);
            if(CENTERCHANNEL != null && rightXY != null) {
                // Center Z is the Z marker's Z plus ZStep3, and the left block below runs second,
                // so when both sides apply the left value wins, e.g. left Z 2.0 with ZStep3 0.1
                // gives 2.1.
                CENTERCHANNEL[2] = rightZ[2] + appData.getZStep3();
            }
        }
        if (leftZ != null) {
            appData.setZLeft(leftZ[2]);
            appData.setLeftZ(leftZ, false);
            if(CENTERCHANNEL != null && leftXY != null) {
                CENTERCHANNEL[2] = leftZ[2] + appData.getZStep3();
            }
        }

        if (CENTERCHANNEL != null) {
            appData.setCenterChannel(CENTERCHANNEL);
            appData.setLatestCC(CENTERCHANNEL[0], CENTERCHANNEL[1], CENTERCHANNEL[2]);

            return true;
        }
        // Reached when no XY marker was given, so no center channel is stored.
        return false;
    }

    private boolean detectAndCenterOnXYMarkerNew() throws InterruptedException {
        // Reset first, so a failed search cannot leave a marker position from an earlier run in
        // the field.
        XYMARKER = new float[3];
        BufferedImage img = getCamImage();
        int[] targetPos = imgP.detectXYMarker(img, true);
        if (targetPos != null) {
            //move mid image
            servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
            // Two relative moves leave a net offset of -0.01 in X and Y after jumping to the
            // marker.
            servoCommunicator.moveAllRelative(-.03f,-.03f, 0);
            servoCommunicator.moveAllRelative(.02f,.02f, 0);
            // Step sizes start at 0.002 and only shrink: 0.0006 once the offset is 16 px or less,
            // 0.0003 at 8 or less, and 0 at 1 or less. They persist across iterations, so a step
            // never grows back.
            float xMovement = .002f;
            float yMovement = .002f;
            while (true) {
                img = getCamImage();
                targetPos = imgP.detectXYMarker(img, true);
                if (targetPos == null) {
                    // Losing the marker during centering fails the whole step and leaves XYMARKER
                    // at zeros.
                    return false;
                } else {
                    int deltaX = targetPos[0] - img.getWidth() / 2;
                    int deltaY = targetPos[1] - img.getHeight() / 2;
                   
                    if (deltaX <= 16) {
                        xMovement = .0006f;
                    }
                    if (deltaY <= 16) {
                        yMovement = .0006f;
                    }
                    if (deltaX <= 8) {
                        xMovement = .0003f;
                    }
                    if (deltaY <= 8) {
                        yMovement = .0003f;
                    }
                    if (deltaX <= 1) {
                        xMovement = 0;
                    }
                    if (deltaY <= 1) {
                        yMovement = 0;
                    }
                    if (xMovement == 0 && yMovement == 0) {
                        // done centering
                        break;
                    }
                    // Both axes are stepped in the positive direction, and an axis whose step has
                    // reached 0 stops moving while the other continues.
                    servoCommunicator.moveAllRelative(xMovement, yMovement, 0);
                }
            }
            // The centered stage position becomes the XY marker result read by
            // finishAlignmentUsingTriangle.
            XYMARKER = servoCommunicator.getPos();
            return true;
        } else {
            return false;
        }
    }

    public void alignTriangleMarkerSTDDEVandSMALLIMAGE(int numThreads) throws InterruptedException {
        log.debug("Starting coarse scan");
        // Same 401-target Z grid as alignTriangleMarker, 0.001 apart around the start, with X
        // following Z by the servo ratio.
        float[][] targets = new float[401][3];
        float[] start = servoCommunicator.getPos();
        for (int i = 0; i < targets.length; i++) {
            targets[i][1] = start[1];
            targets[i][2] = start[2] + (i - 200) * 0.001f;
            targets[i][0] = start[0] + targets[i][0] + (targets[i][2] - start[2]) * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
        }
        float maxFocus = -1;
        int maxIndex = 0;
        mBatchProcessor = new BatchProcessor<>(numThreads);
        int stride = 10;
        int numSteps = (targets.length + stride - 1) / stride;
        // The coarse pass scores each of the 41 images by its standard deviation, with a 150 ms
        // settle before each capture.
        mBatchProcessor.newBatch(numSteps, new BatchProcessor.TaskFunction() {
            public Object execute(controller.chipAlignment.ImageProcessor imgPr, BufferedImage image) {
                return imgP.computeImageStandardDeviation(image,null);
            }
        });

        for (int i = 0, index = 0; i < targets.length; i += stride, index++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            Thread.sleep(150);

            BufferedImage test = getCamImage(false);
            mBatchProcessor.addImage(test, index);
        }


        @SuppressWarnings("unchecked")
        List<Float> results = (List<Float>)mBatchProcessor.getResults();

        int index = 0;
        int indexActual = 0;
        float[] outputs2 = new float[results.size()];
        // outputs2index maps coarse sample k to target k*stride, e.g. sample 12 maps to target
        // 120.
        int[] outputs2index = new int[results.size()];
        for (Float element : results) {
            outputs2[index] = element;
            outputs2index[index] = indexActual;
            index++;
            indexActual += stride;
        }

        float[] maxes = imgP.nonMaximaSuppression(outputs2);
        int largestMaxIndex = 0;
        int secondMaxIndex = 0;
        for (int m = 0; m < maxes.length; m++) {
            if (maxes[m] > maxes[secondMaxIndex]) {
                if (maxes[m] > maxes[largestMaxIndex]) {
                    secondMaxIndex = largestMaxIndex;
                    largestMaxIndex = m;
                } else {
                    secondMaxIndex = m;
                }
            }
        }

        // firstMax and lastMax are the first and last samples whose suppressed value is at least
        // 1, or -1 when none is.
        int firstMax = -1;
        int lastMax = -1;
        for (int m = 0; m < maxes.length; m++) {
            if (maxes[m] >= 1) {
                if (firstMax == -1) {
                    firstMax = m;
                }

                lastMax = m;
            }
        }

        // A first peak at sample 5 or earlier, or none at all, is replaced by the first sample
        // from 6 on above 1, or by 6 itself if there is none.
        if (firstMax <= 5) {
            firstMax = 6;
            for (int m = 6; m < maxes.length; m++) {
                if (maxes[m] > 1) {
                    firstMax = m;
                    break;
                }
            }
        }
        // Takes the minimum of the box-smoothed curve between the first and last peaks, with ties
        // going to the later sample; if lastMax is below firstMax, minimum stays at firstMax.
        float[] outputsSmooth = imgP.smoothBox(outputs2, 3);

        //TODO: MIN MAX ONLY NEEDS GO OVER FIRST HALF
        int minimum = firstMax;
        for (int m = firstMax; m <= lastMax; m++) {
            if (outputsSmooth[m] <= outputsSmooth[minimum]) {
                minimum = m;
            }
        }

        log.debug("Found minimum at " + minimum);

        // The chosen minimum is marked in the maxes series so it appears in the graph.
        maxes[minimum] = outputs2[minimum];
        // Converts the sample to a target index and moves 40 targets (0.04 in Z) lower, clamped at
        // 0; e.g. sample 12 gives 120, then 80.
        maxIndex = outputs2index[minimum];
        maxIndex -= 40;
        if (maxIndex < 0){
            maxIndex = 0;
        }

        log.debug("Finished coarse scan");
        log.debug("Starting Fine scan");
        float[][] data = new float[][]{outputs2, maxes, outputsSmooth};
        String[] labels = new String[]{"outputs", "maxes", "smoothed",};
        appData.setDataset_score(data, labels);

        // Fine scan covers ±30 targets around that index, e.g. 80 gives 50..110, 61 images.
        int scanWidth = 30;
        int startIndex = Math.max(0, maxIndex - scanWidth);
        int endIndex = Math.min(targets.length - 1, maxIndex + scanWidth);
        mBatchProcessor.newBatch(endIndex - startIndex + 1, new BatchProcessor.TaskFunction() {
            // The fine task whites out every column right of 400 before finding the small triangle
            // tip, so only the left part of the image is scored.
            public Object execute(ImageProcessor imgP, BufferedImage image) {
                int[] verticalSums = imgP.computeVerticalSums(image);
                for (int i = 0; i < verticalSums.length; i++) {
                    verticalSums[i] /= image.getHeight();
                }

                // blank out everything right of column 400
                for (int i = 0; i < verticalSums.length; i++) {
                    if (i > 400) {
                        for (int j = 0; j < image.getHeight(); j++) {
                            image.setRGB(i, j, Color.WHITE.getRGB());
                        }
                    }
                }
                Point triangle = imgP.findTriangleTipSmall(image, null);
                float focusValue = 0;
                if (triangle != null) {
                    focusValue = imgP.computeSharpnessTriangleSmall(image, triangle, null);
                }

                return focusValue;
            }
        });

        for (int i = startIndex, index1 = 0; i <= endIndex; i++, index1++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            Thread.sleep(150);

            BufferedImage test = getCamImage(false);
            // Images are copied before scoring because the fine task paints pixels into the image
            // it receives.
            mBatchProcessor.addImage(imgP.copyImage(test), index1);
        }
        @SuppressWarnings("unchecked")
        List<Float> results2 = (List<Float>)mBatchProcessor.getResults();

        maxFocus = 0;
        index = startIndex;
        float []data2 = new float[results2.size()];
        int dataIndex = 0;
        for (Float element : results2) {
            if (element > maxFocus) {
                maxFocus = element;
                maxIndex = index;
            }
            data2[dataIndex] = element;

            dataIndex++;
            index++;
        }
        mBatchProcessor.stopThreads();
        log.debug("Finished fine scan from " + targets[startIndex][2] + " to " + targets[endIndex][2]);
        // Approaches the best target in three moves, 0.02 and 0.01 short in X and Z and then
        // exact.
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0] - .02f, targets[maxIndex][1], targets[maxIndex][2] - .02f);
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0] - .01f, targets[maxIndex][1], targets[maxIndex][2] - .01f);
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
        log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
        // Fine scores are shifted so the lowest one plots as 0.
        float minimumValue = data2[0];
        for (int j=0; j<data2.length;j++) {
            minimumValue = Math.min(minimumValue, data2[j]);
        }
        for (int j=0; j<data2.length;j++) {
            data2[j]-=minimumValue;
        }

        appData.setDataset_score(new float[][]{data2}, new String[]{"sharpness"});
    }

    /**
     * Creates the queue of search locations for the Z Marker between the two buddy channel walls.
     *
     * @param leftSideOnly   Whether to search on the left side only.
     * @param leftZAverageY  The Y of the running average left Z Marker position.
     * @param rightZAverageY The Y of the running average right Z Marker position.
     * @param leftWallX      The x servo position of the left channel wall.
     * @param rightWallX     The x servo position of the right channel wall.
     * @param wallZ          The z servo position of the channel wall.
     * @return The queue of target positions to use to find the Z Marker.
     */
    public ZSearchQueue createZSearchTargets(boolean leftSideOnly, float leftZAverageY, float rightZAverageY,
                                                  float leftWallX, float rightWallX,
                                                  float wallZ) {
        // The last argument is the mean of the two running-average marker Z values.
        return new ZSearchQueue(leftSideOnly, leftZAverageY, rightZAverageY, leftWallX, rightWallX, wallZ,
                (appData.getRunningAvgLeftZ()[2] + appData.getRunningAvgRightZ()[2])/2);

    }

    /**
     * Create a list of target positions moving out from the current position and alternating on each axis.
     *
     * @return The list of search positions.
     */
    private List<float[]> createGlobalSearchTargets() {
        // Order: current position, last left Z, last right Z, the right running average when a
        // left average also exists, then a grid around the chosen average. A position counts as
        // valid when it is non-null and its X and Z exceed 0.1.
        List<float[]> targetPositions = new LinkedList<float[]>();
        List<float[]> farTargets = new LinkedList<float[]>();

        // start with the current position (TODO: clicked position should be prioritized over others?)
        float[] target = new float[3];
        target[0] = servoCommunicator.getXPos();
        target[1] = servoCommunicator.getYPos();
        target[2] = servoCommunicator.getZPos();
        targetPositions.add(target);

        // if we have a last Z Marker position, use that
        target = appData.getLeftZ();
        if (target != null && target[0] > 0.1f && target[2] > 0.1f && target[2] > 0.1f) {
            targetPositions.add(target);
            log.trace("Added previous left Z to search targets");
        }

        // if we have a last Z Marker position, use that
        target = appData.getRightZ();
        if (target != null && target[0] > 0.1f && target[2] > 0.1f && target[2] > 0.1f) {
            targetPositions.add(target);
            log.trace("Added previous right Z to search targets");
        }

        // if we have a running average Z-Marker position, center the grid search on it

        float[] useAverage = null;
        float[] leftavg= appData.getRunningAvgLeftZ();
        if (leftavg != null && leftavg[0] > 0.1f && leftavg[2] > 0.1f && leftavg[2] > 0.1f) {
            useAverage = leftavg;
            log.trace("Added running avg left Z to search targets");
        }

        target = appData.getRunningAvgRightZ();
        if (target != null && target[0] > 0.1f && target[2] > 0.1f && target[2] > 0.1f) {
            // The left average is preferred as grid center; the right average becomes the center
            // only when the left one is missing.
            if (useAverage == null) {
                useAverage = target;
            } else {
                targetPositions.add(target);
            }
            log.trace("Added running avg right Z to search targets");
        }

        // The grid tries Z offsets 0, +0.1, -0.1, +0.2, -0.2 up to +0.5 (10 levels). Each level
        // gets X offsets 0, +0.3, -0.3, +0.6, -0.6 at the average Y, so there are at most 50 grid
        // targets.
        int xdirection = -1;
        int zdirection = -1;
        int xjumps = 0;
        int zjumps = 0;

        // max 10 Z levels with 5 X positions each
        float X_JUMPS = 0.3f;
        float Z_JUMPS = 0.1f;
        if (useAverage != null) {
            for (int z = 0; z < 10; z++) {
                float zValue = useAverage[2] + Z_JUMPS * zdirection * zjumps;
                // Levels at or below 0 or at or above the Z limit are skipped, but the alternation
                // still advances.
                if (zValue>0 && zValue< appData.getZLimit()) {
                    xjumps = 0;
                    xdirection = -1;

                    for (int x = 0; x < (5); x++) {
                        target = new float[3];
                        target[0] = useAverage[0] + X_JUMPS * xdirection * xjumps;
                        target[1] = useAverage[1];
                        target[2] = zValue;
                        targetPositions.add(target);
                        xdirection *= -1; // alternate the x direction
                        if (xdirection == 1)
                            xjumps++;   //only increase the radius every 2 positions
                    }
                }

                zdirection *= -1;   //alternate the z direction
                if (zdirection == 1)
                    zjumps++;
            }
        }
        for (int index = 0; index < farTargets.size(); index++) {
            targetPositions.add(farTargets.get(index));
        }
        return targetPositions;
    }

    /**
     * Automatically aligns the cameras view to the center of the channel.
     */
    @Override
    public void autoAlign() throws InterruptedException {
        long startTime = System.currentTimeMillis();
        // Runs the full PDMS search; cleanup on failure or interruption is left to run's finally
        // block.
        boolean success = startAutoAlignmentPDMS();

        // The camera setting is reset and the result reported whether or not alignment succeeded.
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, (double) -1, 5.0);
        ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);

        // Only success marks the model and web interface finished and shows a message, with
        // elapsed time when extra info is on.
        if (success) {
            iwic.setFinishedAligning(true);


            appData.setAlignFinished();
            long endingTime = System.currentTimeMillis();
            long totalTime = endingTime - startTime;
            appData.setIsAligning(false);

            if (ChipAlignmentGUI.mExtraInfo) {
                AlignmentUtil.showDebugMessage("Alignment is done, time taken = " + 
                        AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
            } else {
                AlignmentUtil
                        .showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
            }
        }
    }

    /**
     * Runs the PDMS alignment and then finishes the manual align mode.
     */
    @Override
    public void manuallyAlign() throws InterruptedException {
        long startTime = System.currentTimeMillis();


        // Manual mode runs the same automatic search, so it moves the stage exactly as autoAlign
        // does.
        boolean success = startAutoAlignmentPDMS();

        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, (double) -1, 5.0);

        // manualAlignmentFinished restores the mode saved before manual alignment, whatever the
        // result.
        manualAlignmentFinished(startTime, success);

    }

}
