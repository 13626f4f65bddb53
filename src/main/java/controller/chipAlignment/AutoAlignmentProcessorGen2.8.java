package controller.chipAlignment;

import enums.AlignmentMode;
import gui.NanoGUI;
import java.awt.image.BufferedImage;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_core.IplImage;
import org.bytedeco.javacpp.opencv_core.Mat;
import org.bytedeco.javacpp.opencv_imgproc;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Alignment steps for the second-generation PDMS chip: focus, find the Z-marker triangle, center
 * on the XY marker twice, then step to an adjusted center-channel position.
 */
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {
    private static final Logger log;
    /**
     * Sharpness scores from the last quick-focus sweep; null until focusOnImageQuick has run.
     */
    private double[] quickFocus = null;

    private boolean autoAlignmentPDMSGen2() throws InterruptedException {

        // quick focus
        iwic.addAlignmentStatistic("start_pdms_g2", servoCommunicator.getPos());
        focusOnImageQuick();
        detailedImageFocusPDMSGen2();

        servoCommunicator.removeBacklash();
        setExposureToPercentile(95, ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());

        BufferedImage img = getCamImage(false);

        double[] pixelData = getAvgPixelDataVerticalLine(img);
        int index = findWallUsingDerivative(pixelData);

        // The wall column is passed to the masking step. The last column is passed when no wall
        // was found.
        double threshold = getThresholdIgnoringCenterChannel(index);
        iwic.addAlignmentStatistic("z_marker_focused", servoCommunicator.getPos());

        img = getCamImage(false);
        //move x/y servo to triangle with white spot
        opencv_core.Point centerZMarkerPoint = imgP.getZMarkerPointPDMSGen2(img, threshold);

        if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
            Mat pic = new Mat(imgP.convertToIplImage(img));
            opencv_imgproc.line(pic, new opencv_core.Point(index, 0), new opencv_core.Point(index, img.getHeight()), new opencv_core.Scalar(0, 0, 0, 255));
            ImageProcessor.showImage(ImageProcessor.IplImageToBufferedImage(new IplImage(pic)), "wall");
        }
        img = getCamImage(false);

        // Every camera-space move here doubles the marker offset returned by imgP.
        servoCommunicator.moveXYRelativeCameraSpace(centerZMarkerPoint.x() * 2, centerZMarkerPoint.y() * 2);

        iwic.addAlignmentStatistic("z_marker_vertex", servoCommunicator.getPos());
        servoCommunicator.removeBacklash();
        // Taken after backlash removal; stored later as the left Z position.
        float[] ZMARKER = servoCommunicator.getPos();

        //move from the triangle vertex towards the xy marker
        servoCommunicator.moveAllRelative(0.035f, 0.63f, 0);
        setExposureToPercentile(98, ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());

        // wait for things to settle
        Thread.sleep(500);
        //find xymarker
        boolean success;
        img = getCamImage(false);

        // The search box is fixed in image coordinates, so the move above must bring the XY marker
        // inside it.
        int xTopLeft = 245;
        int yTopLeft = 165;
        int boxLength = 150;

        threshold = getThresholdXYMarker(xTopLeft, yTopLeft, boxLength);

        Mat xyMarker = imgP.maskXYMarkerPDMSGen2(img, xTopLeft, yTopLeft, boxLength);
        opencv_core.Point centroidCenter = imgP.xyMarkerCentroidPDMSGen2(xyMarker, xTopLeft, yTopLeft, boxLength, threshold, iwic);

        if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
            opencv_imgproc.circle(xyMarker, centroidCenter, 2, new opencv_core.Scalar(0, 0, 0, 255));
            ImageProcessor.showImage(ImageProcessor.IplImageToBufferedImage(new IplImage(xyMarker)), "mask and centroid pre move");
        }
        servoCommunicator.moveXYRelativeCameraSpace((centroidCenter.x() * 2), (centroidCenter.y() * 2));

        servoCommunicator.removeBacklash();

        // Second pass: the marker is measured again after the first move and backlash removal,
        // with a fresh threshold, to correct what the first move left over.
        img = getCamImage(false);
        //go to centroid of xymarker
        threshold = getThresholdXYMarker(xTopLeft, yTopLeft, boxLength);

        xyMarker = imgP.maskXYMarkerPDMSGen2(img, xTopLeft, yTopLeft, boxLength);
        centroidCenter = imgP.xyMarkerCentroidPDMSGen2(xyMarker, xTopLeft, yTopLeft, boxLength, threshold, iwic);

        if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
            opencv_imgproc.circle(xyMarker, centroidCenter, 2, new opencv_core.Scalar(0, 0, 0, 255));
            ImageProcessor.showImage(ImageProcessor.IplImageToBufferedImage(new IplImage(xyMarker)), "mask and centroid");
        }
        servoCommunicator.moveXYRelativeCameraSpace((centroidCenter.x() * 2), (centroidCenter.y() * 2));

        iwic.addAlignmentStatistic("final_xy_marker", servoCommunicator.getPos());

        // Pause so the position read next is taken after the stage has been still for a second.
        Thread.sleep(1000);

        float XYMARKER_LEFT[] = servoCommunicator.getPos();
        // Releases the native memory of the last mask.
        xyMarker.close();
        success = saveResultsTriangleTip(appData, XYMARKER_LEFT, null);


        float yAdjustmentGen2 = -.080f;
        float xAdjustmentGen2 = -.001f;
        float zAdjustmentGen2 = -.032f;

        //approach the adjusted center channel position in steps
        servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0] - .04f + xAdjustmentGen2, appData.getCenterChannel()[1] - .04f + yAdjustmentGen2, appData.getCenterChannel()[2] - .04f + zAdjustmentGen2);
        servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0] - .02f + xAdjustmentGen2, appData.getCenterChannel()[1] - .02f + yAdjustmentGen2, appData.getCenterChannel()[2] - .02f + zAdjustmentGen2);
        servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0] - .02f + xAdjustmentGen2, appData.getCenterChannel()[1] + yAdjustmentGen2, appData.getCenterChannel()[2] + zAdjustmentGen2);
        // The stored center channel is overwritten with the position actually reached, not the
        // computed target.
        appData.setCenterChannel(servoCommunicator.getPos());

        appData.setLeftZ(ZMARKER, false);
        iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
        return success;
    }

    private double getThresholdXYMarker(int xTopLeft, int yTopLeft, int boxLength) throws InterruptedException {
        int pixelCount = 0;
        int attempts = 0;
        double threshold;
        threshold = 195;
        boolean down;
        boolean up;
        double XYPixels = 6400;

        // Threshold search aims for 6400 white pixels in the masked box, accepted within ±3% (6208
        // to 6592). For the first 41 attempts the threshold is scaled by 1% per step (195 becomes
        // 196.95), then it moves by 1 per step for finer control near the end.
        do {
            down = false;
            up = false;
            try {
                IplImage iimg = new IplImage(imgP.maskXYMarkerPDMSGen2(getCamImage(false), xTopLeft, yTopLeft, boxLength));
                pixelCount = imgP.pdmsWhitePixelCount(iimg, threshold);
                down = pixelCount > XYPixels;
                up = pixelCount < XYPixels;
                log.info("PDMS XY marker Pixel Count: {} threshold {}", pixelCount, threshold);
                if (down) {
                    if (attempts > 40) {
                        threshold += 1;
                    } else {
                        threshold *= 1.01;
                    }
                } else if (up) {
                    if (attempts > 40) {
                        threshold -= 1;
                    } else {
                        threshold *= 0.99;
                    }
                }
            } catch (InterruptedException e) {
                log.error("Failed to get Image", e);
            }
            attempts += 1;
        } while ((pixelCount > (1.03 * XYPixels) || pixelCount < (0.97 * XYPixels)) && attempts < 50);
        log.info("PDMS XY marker Pixel Count: {}", pixelCount);
        log.info("Threshold attempts: {}", attempts);

        // Reaching 50 attempts is treated as failure even if the last count landed inside the
        // band. The caller sees an InterruptedException.
        if (attempts == 50) {
            AlignmentUtil.showErrorMessage("Alignment failed.  Try re-positioning the crosshairs on the right vertex of the triangle and re-align.", alertXPostition, alertYPostition);
            throw new InterruptedException("PDMS Alignment Failure");
        }
        return threshold;
    }

    private double getThresholdIgnoringCenterChannel(int index) throws InterruptedException {
        int pixelCount = 0;
        int attempts = 0;
        double threshold;
        threshold = 220;
        boolean down;
        boolean up;

        // Same search as getThresholdXYMarker, but the target is 27000 pixels (26190 to 27810),
        // starting at 220.
        double trianglePixel = 27000;

        do {
            down = false;
            up = false;
            try {
                IplImage iimg = imgP.getGrayScaleImage(getCamImage(false));
                iimg = imgP.maskCenterChannelAndTopPixels(iimg, index);
                pixelCount = imgP.pdmsWhitePixelCount(iimg, threshold);
                down = pixelCount > trianglePixel;
                up = pixelCount < trianglePixel;
                if (down) {
                    if (attempts > 40) {
                        threshold += 1;
                    } else {
                        threshold *= 1.01;
                    }
                } else if (up) {
                    if (attempts > 40) {
                        threshold -= 1;
                    } else {
                        threshold *= 0.99;
                    }
                }
            } catch (InterruptedException e) {
                log.error("Failed to get Image", e);
            }
            attempts += 1;
            log.info("PDMS Zmarker Pixel Count: {} up {} down {}", pixelCount, up, down);
            log.info("Threshold: {}", threshold);
        } while ((pixelCount > (1.03 * trianglePixel) || pixelCount < (0.97 * trianglePixel)) && attempts < 50);
        log.info("PDMS Zmarker Pixel Count: {}", pixelCount);
        log.info("Threshold attempts: {}", attempts);

        if (attempts == 50) {
            AlignmentUtil.showErrorMessage("Alignment failed.  Try re-positioning the crosshairs on the right vertex of the triangle and re-align.", alertXPostition, alertYPostition);
            throw new InterruptedException("PDMS Alignment Failure");
        }
        return threshold;
    }

    private double[] getAvgPixelDataVerticalLine(BufferedImage img)
    {
        IplImage iimg = imgP.convertToIplImage(img);
        UByteRawIndexer indexer = iimg.createIndexer();
        int avg;
        double pixelData[] = new double [img.getWidth()];
        for(int r=0; r<img.getWidth(); r++)
        {
            avg = 0;
            for(int c=0; c<img.getHeight(); c++)
            {
                // The indexer is addressed as (row, column), so c walks rows and r walks columns.
                // Each entry of the result is the mean of one image column.
                avg += indexer.get(c,r);
            }
            pixelData[r] = (double)avg/(double)img.getHeight();
        }

        return pixelData;
    }

    private int findWallUsingDerivative(double[]pixelData)
    {
        double movingAvg[] = new double[pixelData.length];
        double derivative[] = new double[pixelData.length];

        // The derivative's last entry is never written and stays 0. After an 11-wide average only
        // indices 6 to length−6 are non-zero.
        calculateDerivative(pixelData, derivative);
        calculateMovingAverage(derivative, movingAvg, 11);

        int maxIndex = pixelData.length - 1;
        double maxValue = 0;
        log.info("Moving avg: ");
        // Scans from the right edge leftward and stops before column 360, so the image must be
        // wider than 361 columns or the index runs negative. maxIndex only moves once the running
        // maximum has already passed 0.2, so a weak first rise is not taken as the wall.
        for(int i=pixelData.length-2; i!=360; --i)
        {
            if(movingAvg[i] > maxValue)
            {
                if(maxValue > .2)
                {
                    maxIndex = i;
                }
                maxValue = movingAvg[i];
                log.info(String.valueOf(movingAvg[i]));
            }
        }
        log.info("Wall value {}", maxValue);
        // pixelData.length − 1 (the last column) means "no wall found". It is used both as the
        // initial value and when the peak is 0.5 or less.
        if(maxValue <=.5) //TODO fine tune this to prevent false positive wall
        {
            maxIndex = pixelData.length - 1;
        }
        return maxIndex;
    }

    private void calculateDerivative(double[] pixelData, double[] derivative)
    {
        for(int i=0; i<pixelData.length-1; ++i)
        {
            derivative[i] = pixelData[i+1] - pixelData[i];
        }
    }

    private void calculateMovingAverage(double[] data, double[]movingAvg, int window)
    {
        for(int i=0; i<data.length; ++i)
        {
            // With half = (window−1)/2, only indices strictly between half and length−half are
            // averaged; the rest are set to 0. For window 7 and 50 samples that is indices 4 to
            // 46.
            if(i<data.length-(window-1)/2 && i> (window-1)/2) {
                movingAvg[i] = 0;
                for (int j = i - (window - 1) / 2; j <= i + (window - 1) / 2; ++j) {
                    movingAvg[i] += data[j];
                }
                movingAvg[i] /= window;
            }else
            {
                movingAvg[i] = 0;
            }
        }
    }

    private void detailedImageFocusPDMSGen2() throws InterruptedException {

        int times = 50;

        // Sweeps 50 steps of 0.001 in z, starting 0.025 below the current position.
        double fourierScore[] = new double[times];
        float xPos[] = new float[times];
        float zPos[] = new float[times];
        float offset = 0.001f;
        int best = 0;
        int worst = 0;

        BufferedImage image = getCamImage(false);
        servoCommunicator.moveAllRelative(0, 0, -offset * (times * .5f));
        for (int i = 0; i < times; i++) {
            zPos[i] = servoCommunicator.getZPos();
            xPos[i] = servoCommunicator.getXPos();
            servoCommunicator.moveAllRelative(0, 0, offset);
            image = getCamImage(false);
            IplImage iplimg = imgP.convertToIplImage(image);
            iplimg = imgP.hanningWindow(iplimg, image.getWidth(), image.getHeight());
            iplimg = imgP.fourierTransform(iplimg);
            fourierScore[i] = imgP.fourierRegionScore(iplimg, imJP);

        }

        //moving average
        calculateMovingAverage(fourierScore.clone(), fourierScore, 7);

        // The zeroed edges keep best from landing on the first or last three samples whenever any
        // score is positive. >= makes the later sample win ties.
        for (int i = 0; i < times; i++) {
            if (fourierScore[i] >= fourierScore[best]) {
                best = i;
            }
        }

        float data[] = new float[fourierScore.length];
        for (int i = 0; i < fourierScore.length; i++) {
            data[i] = (float) fourierScore[i];
        }

        appData.setDataset_score((new float[][]{data}), new String[]{"sharpness"});
        servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
    }

    private void restorePogoLedAndTurnOffEpi() {
        ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 10000, 5);
        ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(false);
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1, 5);

    }

    /**
     * Scales exposure proportionally until the requested percentile reaches the desired intensity.
     * Example: at 100, desired 120 and measured 60 give 200; the change of 100 exceeds 80, so
     * another round runs.
     */
    private void setExposureToPercentile(int percentile, double desiredMedianIntensity) throws InterruptedException {
        double previousExposure = 0;

        // start with a low exposure value.
        double currentExposure = 100;
        try {
            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, currentExposure, 5);
        } catch (Exception e) {
            log.error("Error getting camera settings", e);
        }

        do {
            previousExposure = currentExposure;
            // Waits before each capture so the frame is taken after the exposure just sent.
            Thread.sleep(500);
            BufferedImage b = getCamImage();
            medianForExposureAlg = imgP.getPercentileofPixels(b, percentile);
            currentExposure = (currentExposure * ((desiredMedianIntensity / medianForExposureAlg)));
            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, currentExposure, 5);
        } while (Math.abs(previousExposure - currentExposure) > 80);
    }

    private int whereIsChannelWallWithMovement() throws InterruptedException {
        int foundLeft = 0, foundRight = 0;

        float[] startingPosition = servoCommunicator.getPos();

        BufferedImage image = getCamImage();
        // Probes one image width to the right, then at the starting x, both half an image height
        // down. The start position is restored after each probe. The result is 1 if more walls are
        // found on the right, −1 if more on the left, 0 if equal.
        servoCommunicator.moveXYRelativeCameraSpace(image.getWidth(), image.getHeight() / 2);

        int[] foundWalls = imgP.detectChannelWall(getCamImage());
        for (int index = 0; foundWalls != null && index < foundWalls.length; index++) {
            foundRight++;
        }

        servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1], startingPosition[2]);
        servoCommunicator.moveXYRelativeCameraSpace(0, image.getHeight() / 2);

        foundWalls = imgP.detectChannelWall(getCamImage());
        for (int index = 0; foundWalls != null && index < foundWalls.length; index++) {
            foundLeft++;
        }
        servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1], startingPosition[2]);

        if (foundLeft == foundRight) return 0;
        else if (foundRight > foundLeft) return 1;
        else return -1;
    }

    private void focusOnImageQuick() throws InterruptedException {
        int best, worst;

        int times = 11;
        float offset = .05f;
        // These are computed from the defaults (11 samples, 0.05), so COC mode keeps this x drift:
        // starting at +0.125 and moving −0.025 per step. EPI, PDMS and BUBBLE modes clear it.
        float xMovementStart = -offset * (times / 2) * .5f * -1;
        float xMovement = offset * .5f * -1;

        if (ChipAlignmentGUI.getController().getModel().getAlignMode() == AlignmentMode.COC) {
            offset = .025f;
            times = 21;
        } else if (appData.getAlignMode() == AlignmentMode.EPI || appData.getAlignMode() == AlignmentMode.PDMS || appData.getAlignMode() == AlignmentMode.BUBBLE) {
            offset = 0.005f;
            times = 51;
            xMovementStart = 0;
            xMovement = 0;
        }

        double sharpness[] = new double[times];
        float xPos[] = new float[times];
        float zPos[] = new float[times];

        float originalXPos = servoCommunicator.getXPos();
        float originalZPos = servoCommunicator.getZPos();

        do {
            // times / 2 is integer division: 51 samples at 0.005 start 0.125 below the current z.
            servoCommunicator.moveAllRelative(xMovementStart, 0, -offset * (times / 2));

            best = 0;
            worst = 0;

            BufferedImage image = getCamImage(false);
            IplImage iplimg = imgP.convertToIplImage(image);
            if (appData.getAlignMode() == AlignmentMode.EPI || appData.getAlignMode() == AlignmentMode.BUBBLE) {
                iplimg = imgP.hanningWindow(iplimg, image.getWidth(), image.getHeight());
                iplimg = imgP.fourierTransform(iplimg);
                sharpness[0] = imgP.fourierRegionScore(iplimg, imJP);
            } else {
                sharpness[0] = imgP.calcSharpnessOfImage(image, 15);
            }
            imgP.captureImage(image, "Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[0]);

            zPos[0] = servoCommunicator.getZPos();
            xPos[0] = servoCommunicator.getXPos();
            for (int i = 1; i < times; i++) {
                servoCommunicator.moveAllRelative(xMovement, 0, offset);
                image = getCamImage(false);
                iplimg = imgP.convertToIplImage(image);
                if (appData.getAlignMode() == AlignmentMode.EPI || appData.getAlignMode() == AlignmentMode.BUBBLE) {
                    iplimg = imgP.hanningWindow(iplimg, image.getWidth(), image.getHeight());
                    iplimg = imgP.fourierTransform(iplimg);
                    sharpness[i] = imgP.fourierRegionScore(iplimg, imJP);
                } else {
                    sharpness[i] = imgP.calcSharpnessOfImage(image, 15);
                }
                imgP.captureImage(image, "Quick focus Z=" + servoCommunicator.getZPos() + " sharpness=" + sharpness[i]);

                zPos[i] = servoCommunicator.getZPos();
                xPos[i] = servoCommunicator.getXPos();
                if (sharpness[i] >= sharpness[best]) best = i;
                if (sharpness[i] <= sharpness[worst]) worst = i;

            }

            float data[] = new float[sharpness.length];
            for (int i = 0; i < sharpness.length; i++) {
                if (appData.getAlignMode() == AlignmentMode.EPI || appData.getAlignMode() == AlignmentMode.BUBBLE) {
                    data[i] = (float) sharpness[i];
                } else {
                    // Outside EPI and BUBBLE, scores are shifted so the worst sample plots as 0.
                    data[i] = (float) (sharpness[i] - sharpness[worst]);
                }
            }
            quickFocus = sharpness;
            appData.setDataset_score((new float[][]{data}), new String[]{"sharpness"});
            // Only EPI takes this branch. It moves to the best sample with no contrast check.
            if (appData.getAlignMode() == AlignmentMode.EPI && appData.getAlignMode() != AlignmentMode.BUBBLE) {
                float zoomOut = 0;
                servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best] + zoomOut);
                if (NanoGUI.returnGUI().getModel().isInternalVersion()) {
                    log.error("Quick Focus position {} {} {}", xPos[best], servoCommunicator.getYPos(), zPos[best] + zoomOut);
                }
                imgP.captureImage(getCamImage(false), "Quick focus picked best Z=" + servoCommunicator.getZPos());
            } else {
                // Elsewhere a spread of 1.5 or less counts as no focus found. The stage returns to
                // where it started and the sweep is not repeated.
                if (sharpness[best] - sharpness[worst] > 1.5) {
                    servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
                    imgP.captureImage(getCamImage(), "Quick focus picked best Z=" + servoCommunicator.getZPos());
                } else {
                    servoCommunicator.moveAllAbsolute(originalXPos, servoCommunicator.getYPos(), originalZPos);
                    log.info("failed quick focus");
                    imgP.captureImage(getCamImage(false), "Quick focus return to before Z=" + servoCommunicator.getZPos());
                    return;
                }
            }
        }
        while (best == times - 1 || best == times - 2 || best == 0 || best == 1);

        return;
    }
}
