package controller.chipAlignment;
import enums.ZMarkerStatus;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import javafx.util.Pair;
import model.chipAlignment.XYZPositionDataStorage;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Automatic alignment that locates the two Z markers, checks for an XY marker beside each, stores
 * the positions and can focus on a triangle marker by scanning along Z.
 */
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {
    private static final Logger log;

    private boolean findZOnly = false;
    // pdms searching
    private volatile LinkedBlockingQueue<Pair<BufferedImage, Integer>> pdmsProcessingInputQueue;
    private volatile LinkedBlockingQueue<Pair<Integer, Float>> pdmsProcessingOutputQueue;
    /**
     * This is set by stopAlignment, which may run on another thread, so it is volatile.
     */
    private volatile boolean pdmsImageCollectionFinished;

    /**
     * Returns true once the Z markers are saved, and at least one XY marker too unless findZOnly
     * is set. Returns false on an error, or when every search target has been used.
     */
    public boolean startAutoAlignmentGold() throws InterruptedException {
        // Generate global search space for both Z Markers
        List<float[]> searchTargets = createGlobalSearchTargets();

        // On the first pass, targets are read by index and kept in the list, and no channel wall
        // search is done. After that, each target is removed from the front as it is used.
        boolean firstRun = true;
        int searchIndex = 0;
        while (!searchTargets.isEmpty()) {
            // After four targets, targets 1 to 3 are searched again, this time with the channel
            // wall check. Target 0 is dropped so it is not searched twice.
            if (firstRun && searchIndex > 3) {
                log.info("Checked first 4 positions without checking for Channel wall, now checking them again (skipping first one) with channel wall included in the check");
                firstRun = false;
                searchTargets.remove(0);
            }
            float[] searchTarget;
            if (firstRun) {
                searchTarget = searchTargets.get(searchIndex);
            } else {
                searchTarget = searchTargets.remove(0);
            }

            // Find both Z Markers:
            // Move Camera to search location
            // Find Z Marker
                // Focus on Z Marker
            // Find other Z Marker
                // Focus on other Z Marker
            // or check for XY Markers
                // Center Camera on XY marker

            /**
             * What does auto alignment do success?
             *  Found location of two planar tape Z Markers
             *  Looked for and centered camera on any XY Markers next to them
             *  Recorded and saved these XYZ locations
             *  Moved the pipette to center of Reference channel
             */

            float[] ZMARKER_LEFT = null;
            float[] ZMARKER_RIGHT = null;
            float[] XYMARKER_LEFT = null;
            float[] XYMARKER_RIGHT = null;

            log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0] + "," + searchTarget[1] + "," + searchTarget[2]);
            servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);

            ZMarkerStatus zStatus = ZMarkerStatus.NOTFOUND;
            log.info("Checking for Z Marker");
            boolean detectedZMarker = detectZMarker();
            if (detectedZMarker) {
                // Found Z Marker (Does NOT mean which side)
                log.info("Found Z Marker");
                zStatus = ZMarkerStatus.UNKNOWN;
            } else if (!firstRun) {
                // Didnt find Z Marker
                log.info("Didn't find Z Marker, Checking for Channel Wall");
                // The channel wall search only runs after the first pass. Before that, a missed
                // detection leaves the status at NOTFOUND.
                zStatus = channelWallSearch(false, new DetectionType() {
                    @Override
                    public boolean detect() throws InterruptedException {
                        return detectZMarker();
                    }
                });
                // FAILURE ends the whole alignment. Any other status lets this target carry on.
                if (zStatus == ZMarkerStatus.FAILURE) {// FAILURE MODE
                    AlignmentUtil.showErrorMessage("Unable to detect the Z Marker after finding both channel walls! Please manually find the Z Marker.");
                    return false;
                }
            }

            if (zStatus == ZMarkerStatus.NOTFOUND) {
                log.info("Failed to find a Z Marker");
            } else {// plane marker found
                // Found a Z Marker
                // Focus on it
                log.info("Successfully found a Z Marker, Focusing on Z Marker");
                // This is where the marker was detected, so the stage can come back here if
                // focusing fails.
                float[] firstZMarker = new float[]{servoCommunicator.getXPos(), servoCommunicator.getYPos(), servoCommunicator.getZPos()};
                // SET AUTO EXPOSURE OFF
                if (usingAutoExposure) {
                    // Auto exposure is held off while focusing and then turned back on, whatever
                    // the focus result.
                    controller.setAutoExpose(false);
                }
                boolean zFocus = focusOnZMarker();
                // SET AUTO EXPOSURE ON
                if (usingAutoExposure) {
                    controller.setAutoExpose(true);
                }
                if (!zFocus) {
                    log.info("Failed to focus on Z Marker, returning to location it was found");
                    // The buddy search still runs from this position even though focus failed.
                    servoCommunicator.moveAllAbsolute(firstZMarker[0], firstZMarker[1], firstZMarker[2]);
                    // still need to check for buddy
                } else {
                    // SOMETIMES AN XY MARKER CAN BE FOUND INSTEAD OF Z MARKER????????????!?!?!?
                    log.info("Successfully focused on Z Marker, recording position, making sure its not an xy marker");
                    firstZMarker = new float[]{servoCommunicator.getXPos(), servoCommunicator.getYPos(), servoCommunicator.getZPos()};
                    // Check to make sure it is a Z Marker!
                    int channelWall = whereIsChannelWallWithoutMovement(imgP, getCamImage());
                    int[] xyDetect = null;
                    // CHECK FOR XY MARKER ON BOTH SIDES OF ZMARKER
                    if (channelWall == 1) {
                        log.info("Checking left side XY Marker");
                        xyDetect = imgP.detectXYMarker(getCamImage(), true);
                    } else if (channelWall == -1) {
                        log.info("Checking right side XY Marker");
                        xyDetect = imgP.detectXYMarker(getCamImage(), false);
                    }
                    // FOUND XY MARKER INSTEAD OF Z MARKER
                    if (xyDetect != null && xyDetect.length != 0 && Math.abs(xyDetect[0] - getCamImage().getWidth() / 2) < 100 && Math.abs(xyDetect[1] - getCamImage().getHeight() / 2) < 100) {
                        // Add the location .5mm above to search targets
                        int index = 0;
                        // On the first pass, targets are read by index, so inserting at
                        // searchIndex + 1 makes the new target the next one visited. Otherwise,
                        // index 0 is the next one removed.
                        if (firstRun) {// increase chance of randomly finding marker
                            index = searchIndex + 1;
                        }
                        log.info("The First Z Marker turned out to be an XY Marker! Adding location .5mm above to search targets.");
                        // The new target has Y reduced by 0.5 and the same X and Z.
                        searchTargets.add(index, new float[]{firstZMarker[0], firstZMarker[1] - 0.5f, firstZMarker[2]});
                        // restart loop
                        searchIndex++;
                        continue;
                    }

                    log.info("Looking for the other Z Marker");
                    // Didn't find another Z Marker, try to find one
                    int buddy = findBuddy(firstZMarker[0]);

                    // findBuddy returns -1 when nothing is found, 0 for a marker on the left and 1
                    // for one on the right.
                    boolean foundBuddy = buddy != -1;
                    boolean zFocusBuddy = false;
                    if (!foundBuddy) {
                        log.info("Failed to find the other Z Marker");
                    } else {// buddy found
                        // Successfully found a buddy
                        // Focus on buddy
                        log.info("Successfully found the other Z Marker, focusing on the other Z Marker");
                        // SET AUTO EXPOSURE OFF
                        if (usingAutoExposure) {
                            controller.setAutoExpose(false);
                        }
                        zFocusBuddy = focusOnZMarker();
                        // SET AUTO EXPOSURE ON
                        if (usingAutoExposure) {
                            controller.setAutoExpose(true);
                        }
                        if (!zFocusBuddy) {
                            log.info("Failed to focus on the other Z Marker");
                        } else {
                            if (buddy == 0) { // found Z Marker on Left
                                log.info("Successfully focused on the other Z Marker (left)");
                                ZMARKER_LEFT = servoCommunicator.getPos();
                                // A buddy on the left means the first marker is the right one, and
                                // the other way round. The stage stays at the buddy's position.
                                zStatus = ZMarkerStatus.RIGHT;
                            } else if (buddy == 1) { // found Z Marker on Right
                                log.info("Successfully focused on the other Z Marker (right)");
                                zStatus = ZMarkerStatus.LEFT;
                                ZMARKER_RIGHT = servoCommunicator.getPos();
                            }
                        }
                    }
                    // Reached when at least one of the two markers was focused. Otherwise the loop
                    // moves on to the next target.
                    if (zFocus || zFocusBuddy) {
                        // found and focused on one Z Marker
                        // not sure if this one or the buddy Z Marker is actually the Z Marker
                        // if a buddy was found then it doesnt matter, at least one of them its on the correct side of the channel
                        if (zFocus) {
                            // Determine which location was focused on
                            if (zStatus == ZMarkerStatus.UNKNOWN) {
                                // The side is still unknown only when the buddy was not focused.
                                // In that case the stage returns to the first marker to look at
                                // the channel wall.
                                log.info("Successfully focused on first Z Marker, but unknown which side it is on, Figuring out which side");
                                servoCommunicator.moveAllAbsolute(firstZMarker[0], firstZMarker[1], firstZMarker[2]);
                                channelWall = whereIsChannelWallWithoutMovement(imgP, getCamImage());
                                // A result of 0 means the image alone did not show a wall, so the
                                // check is tried again with movement.
                                if (channelWall == 0) {
                                    channelWall = whereIsChannelWallWithMovement();
                                }
                                if (channelWall == 1) {
                                    log.info("It was on the left side");
                                    zStatus = ZMarkerStatus.LEFT;
                                } else if (channelWall == -1) {
                                    log.info("It was on the right side");
                                    zStatus = ZMarkerStatus.RIGHT;
                                }
                            }

                            // If the status is still UNKNOWN here, the first marker's position is
                            // not stored for either side.
                            if (zStatus == ZMarkerStatus.LEFT) {
                                ZMARKER_LEFT = new float[]{firstZMarker[0], firstZMarker[1], firstZMarker[2]};
                            } else if (zStatus == ZMarkerStatus.RIGHT) {
                                ZMARKER_RIGHT = new float[]{firstZMarker[0], firstZMarker[1], firstZMarker[2]};
                            }
                        }

                        // SAVE TO INI
                        if (appData.isFirstAlignment()) {
                            // no need to do this anymore because a leftZ and rightZ exist
                            appData.setFirstAlignment(false);
                        }
                        // The Z markers are saved before the XY search, so they are kept even if
                        // no XY marker is found later.
                        saveResults(appData, ZMARKER_LEFT, ZMARKER_RIGHT, null, null);
                        try {
                            iniP.updateINI(true);
                        } catch (IOException e) {
                            AlignmentUtil.showErrorMessage("Failed to update INI file");
                            return false;
                        }
                        if (findZOnly) {
                            return true;
                        }

                        if (ZMARKER_LEFT != null) {
                            log.info("Checking for XY Marker below left Z Marker at " + (ZMARKER_LEFT[0] + 0.05f) + "," + (ZMARKER_LEFT[1] + 0.5f) + "," + ZMARKER_LEFT[2]);
                            // The left XY marker is looked for at X + 0.05 and Y + 0.5 from the
                            // left Z marker. The right one is looked for at X - 0.05.
                            servoCommunicator.moveAllAbsolute(ZMARKER_LEFT[0] + 0.05f, ZMARKER_LEFT[1] + 0.5f, ZMARKER_LEFT[2]);
                            boolean centeredXYMarker = detectAndCenterOnXYMarkerNew(true);
                            if (!centeredXYMarker) {
                                log.info("Failed to detect/center on XY Marker below left Z Marker");
                            } else {
                                log.info("Successfully detected/centered on XY Marker below left Z Marker");
                                // The three values are copied, so a later write to XYMARKER, such
                                // as the right-side search, does not change this result.
                                XYMARKER_LEFT = new float[]{XYMARKER[0], XYMARKER[1], XYMARKER[2]};
                            }
                        }

                        if (ZMARKER_RIGHT != null) {
                            log.info("Checking for XY Marker below right Z Marker at " + (ZMARKER_RIGHT[0] - 0.05f) + "," + (ZMARKER_RIGHT[1] + 0.5f) + "," + ZMARKER_RIGHT[2]);
                            servoCommunicator.moveAllAbsolute(ZMARKER_RIGHT[0] - 0.05f, ZMARKER_RIGHT[1] + 0.5f, ZMARKER_RIGHT[2]);
                            boolean centeredXYMarker = detectAndCenterOnXYMarkerNew(false);
                            if (!centeredXYMarker) {
                                log.info("Failed to detect/center on XY Marker below right Z Marker");
                            } else {
                                log.info("Successfully detected/centered on XY Marker below right Z Marker");
                                XYMARKER_RIGHT = new float[]{XYMARKER[0], XYMARKER[1], XYMARKER[2]};
                            }
                        }

                        // One XY marker is enough. Alignment fails only when neither side was
                        // found.
                        if (XYMARKER_LEFT == null && XYMARKER_RIGHT == null) {
                            log.info("Failed to detect/center on either XY Marker");
                            AlignmentUtil.showErrorMessage("Failed to detect/center on either XY Marker. Please use Manual Alignment");
                            return false;
                        } else {
                            log.info("Alignment successful! Saving results and moving to center channel.");

                            // SAVE TO INI
                            boolean success = saveResults(appData, ZMARKER_LEFT, ZMARKER_RIGHT, XYMARKER_LEFT, XYMARKER_RIGHT);
                            // The stage goes to the left XY marker whether or not saveResults
                            // succeeded. It only goes on to the centre channel on success.
                            if (XYMARKER_LEFT != null) {
                                servoCommunicator.moveAllAbsolute(XYMARKER_LEFT[0], XYMARKER_LEFT[1], XYMARKER_LEFT[2]);
                            }
                            if (success) {
                                // MOVE TO REFERENCE CHANNEL
                                if (ChipAlignmentGUI.mExtraInfo) {
                                    if (ZMARKER_LEFT != null && ZMARKER_RIGHT != null) {
                                        XYZPositionDataStorage.logXYZInfo("GOLD", false, appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2], ZMARKER_LEFT[0], ZMARKER_LEFT[1], ZMARKER_LEFT[2],
                                                ZMARKER_RIGHT[0], ZMARKER_RIGHT[1], ZMARKER_RIGHT[2]);
                                    }
                                }
                                servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2]);
                            }
                            try {
                                iniP.updateINI(true);
                            } catch (IOException e) {
                                AlignmentUtil.showErrorMessage("Failed to update INI file");
                                return false;
                            }
                        }
                        return true;
                    } else {
                        // it didnt focus on either
                        log.info("Failed to focus on either Z Marker, moving on to next search target");
                    }
                }
            }
            searchIndex++;
        }
        // Every search target was used without completing an alignment.
        return false;
    }

    @Override
    public void stopAlignment() {
        log.trace("Stopping alignment");
        // disable actions
        pdmsImageCollectionFinished = true;
        // clear input image queue
        if (pdmsProcessingInputQueue != null) {
            pdmsProcessingInputQueue.clear();
        }
        // clear output score queue
        if (pdmsProcessingOutputQueue != null) {
            pdmsProcessingOutputQueue.clear();
        }
    }

    /**
     * Scans Z over ±0.2 around the current position, first every tenth step and then every step
     * around the best coarse result. It finishes at the position with the sharpest triangle.
     */
    public void alignTriangleMarker(int numThreads) throws InterruptedException {
        log.debug("Starting coarse scan");
        // Generate targets
        float[][] targets = new float[401][3];
        float[] start = servoCommunicator.getPos();
        for (int i = 0; i < targets.length; i++) {
            targets[i][1] = start[1];
            // There are 401 targets in steps of 0.001, from Z - 0.2 to Z + 0.2, with target 200 at
            // the start position.
            targets[i][2] = start[2] + (i - 200) * 0.001f;
            // targets[i][0] is still 0 here, so X moves by half the Z offset in the opposite
            // direction. For i = 0, Z - 0.2 pairs with X + 0.1.
            targets[i][0] = start[0] + targets[i][0] + (targets[i][2] - start[2]) * -0.5f;
        }

        // Do a coarse scan
        float maxFocus = -1;
        int maxIndex = 0;
        mBatchProcessor = new BatchProcessor<>(numThreads);

        int stride = 10;
        // This rounds up: 401 targets with a stride of 10 give 41 images, at targets 0, 10, …,
        // 400.
        int numSteps = (targets.length + stride - 1) / stride;
        // new batch
        mBatchProcessor.newBatch(numSteps, new BatchProcessor.TaskFunction() {
            public Object execute(ImageProcessor imgPr, BufferedImage image) {
                Point triangle = imgPr.detectTriangleDiagonal(image);
                float focusValue = 0;
                if (triangle != null) {
                    focusValue = imgPr.computeSharpnessTriangle(image, triangle, null);
                }
                return focusValue;
            }
        });

        for (int i = 0, index1 = 0; i < targets.length; i += stride, index1++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            BufferedImage test = getCamImage();
            mBatchProcessor.addImage(test, index1); // Add current image
        }

        List<Float> results = mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        int index = 0;
        // Result k is treated as the image at target k * stride.
        for (Float element : results) {
            if (element > maxFocus) {
                maxFocus = element;
                maxIndex = index;
            }
            index += stride;
        }
        log.debug("Finished coarse scan");

        // Do a fine scan
        log.debug("Starting Fine scan");
        int scanWidth = 10;
        // The fine scan covers ±10 targets around the coarse best, clamped to 0..400, so at most
        // 21 images.
        int startIndex = Math.max(0, maxIndex - scanWidth);
        int endIndex = Math.min(targets.length - 1, maxIndex + scanWidth);

        mBatchProcessor.newBatch(endIndex - startIndex + 1);
        for (int i = startIndex, index2 = 0; i <= endIndex; i++, index2++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            BufferedImage test = getCamImage();
            mBatchProcessor.addImage(test, index2); // Add current image
        }

        List<Float> results2 = mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        // Reset to 0, not -1. If every fine score is 0, maxIndex keeps its coarse value.
        maxFocus = 0;
        index = startIndex;
        for (Float element : results2) {
            if (element > maxFocus) {
                maxFocus = element;
                maxIndex = index;
            }
            index++;
        }
        mBatchProcessor.stopThreads();
        log.debug("Finished fine scan");

        servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
        log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
    }

    /**
     * The coarse pass scores each image by its standard deviation and picks a smoothed minimum
     * between peaks. The fine pass scores triangle sharpness over ±30 targets, and the stage
     * finishes at the best one.
     */
    public void alignTriangleMarkerSTDDEVandSMALLIMAGE(int numThreads) throws InterruptedException {
        log.debug("Starting coarse scan");
        // Generate targets
        float[][] targets = new float[401][3];
        float[] start = servoCommunicator.getPos();
        for (int i = 0; i < targets.length; i++) {
            targets[i][1] = start[1];
            targets[i][2] = start[2] + (i - 200) * 0.001f;
            targets[i][0] = start[0] + targets[i][0] + (targets[i][2] - start[2]) * -0.5f;
        }

        // Do a coarse scan
        float maxFocus = -1;
        int maxIndex = 0;
        mBatchProcessor = new BatchProcessor<>(numThreads);

        int stride = 10;
        int numSteps = (targets.length + stride - 1) / stride;
        // new batch
        mBatchProcessor.newBatch(numSteps, new BatchProcessor.TaskFunction() {
            public Object execute(ImageProcessor imgPr, BufferedImage image) {
                // uses the processor of the enclosing instance
                float stddev = imgP.computeImageStandardDeviation(image, null);
                return stddev;
            }
        });

        for (int i = 0, index1 = 0; i < targets.length; i += stride, index1++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            BufferedImage test = getCamImage(false);
            mBatchProcessor.addImage(test, index1); // Add current image
        }

        List<Float> results = mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        int index = 0;
        int indexActual = 0;
        float[] outputs2 = new float[results.size()];
        int[] outputs2index = new int[results.size()];
        for (Float element : results) {
            outputs2[index] = element;
            outputs2index[index] = indexActual;
            index++;
            indexActual += stride;
        }

        // largestMaxIndex and secondMaxIndex below are not used after this loop.
        float[] maxes = imgP.nonMaximaSuppression(outputs2);
        int largestMaxIndex = 0;
        int secondMaxIndex = 0;
        for (int i = 0; i < maxes.length; i++) {
            // check if this max is greater than second largest
            if (maxes[i] > maxes[secondMaxIndex]) {
                // check if this max is greater than largest
                if (maxes[i] > maxes[largestMaxIndex]) {
                    secondMaxIndex = largestMaxIndex;
                    largestMaxIndex = i;
                } else {
                    secondMaxIndex = i;
                }
            }
        }
        // first maxima after the origin plane marker
        int firstMax = -1;
        int lastMax = -1;
        for (int i = 0; i < maxes.length; i++) {
            // firstMax and lastMax are the first and last coarse samples whose suppressed value is
            // at least 1. Both stay -1 if there are none.
            if (maxes[i] >= 1) {
                if (firstMax == -1) {
                    firstMax = i;
                }
                lastMax = i;
            }
        }
        // This also covers firstMax = -1. The first six coarse samples, Z - 0.2 to Z - 0.15, are
        // never used, and the search restarts at 6 with a strict > 1.
        if (firstMax <= 5) {
            firstMax = 6;
            for (int i = 6; i < maxes.length; i++) {
                if (maxes[i] > 1) {
                    firstMax = i;
                    break; // found first maximum
                }
            }
        }

        float[] outputsSmooth = imgP.smoothBox(outputs2, 3);

        // minimum between firstMax and lastMax
        int minimum = firstMax;
        // If lastMax is before firstMax, the loop does not run and minimum stays at firstMax.
        // Using <= picks the last of equal minima.
        for (int i = firstMax; i <= lastMax; i++) {
            if (outputsSmooth[i] <= outputsSmooth[minimum]) {//less than finds minimum
                minimum = i;
            }
        }
        log.debug("Found minimum at " + minimum);
        // This writes the raw value into maxes at the minimum so the chosen point shows up in the
        // plotted "maxes" series.
        maxes[minimum] = outputs2[minimum];

        maxIndex = outputs2index[minimum];
        // if its past the first plane, then just subtract some, 4 is about how far away the focus tends to be
        maxIndex -= 4 * 10;
        if (maxIndex < 0) {
            maxIndex = 0;
        }

        log.debug("Finished coarse scan");

        // Do a fine scan
        log.debug("Starting Fine scan");
        float[][] data = {outputs2, maxes, outputsSmooth};
        String[] labels = {"outputs", "maxes", "smoothed"};
        // This coarse dataset is replaced by the sharpness dataset at the end of the method.
        appData.setDataset_score(data, labels);

        int scanWidth = 30;
        int startIndex = Math.max(0, maxIndex - scanWidth);
        int endIndex = Math.min(targets.length - 1, maxIndex + scanWidth);

        mBatchProcessor.newBatch(endIndex - startIndex + 1, new BatchProcessor.TaskFunction() {
            @Override
            public Object execute(ImageProcessor imgP, BufferedImage image) {
                int[] verticalSums = imgP.computeVerticalSums(image);
                // NORMALIZE vertical sums, divide by height
                for (int v = 0; v < verticalSums.length; v++) {
                    verticalSums[v] /= image.getHeight();
                }

                // set every column past 400 to white
                for (int v = 0; v < verticalSums.length; v++) {
                    // Columns from 401 onward are painted white in the image before the triangle
                    // search.
                    if (v > 400) {
                        for (int j = 0; j < image.getHeight(); j++) {
                            image.setRGB(v, j, Color.WHITE.getRGB());
                        }
                    }
                }

                // This call uses the task's imgP parameter, which hides the field of the same
                // name.
                Point triangle = imgP.findTriangleTipSmall(image,null);
                float focusValue = 0;
                if (triangle != null) {
                    focusValue = imgP.computeSharpnessTriangleSmall(image, triangle, null);
                }
                return focusValue;
            }
        });

        for (int i = startIndex, index2 = 0; i <= endIndex; i++, index2++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            BufferedImage test = getCamImage(false);
            // The task paints over the image, so it receives a copy.
            mBatchProcessor.addImage(imgP.copyImage(test), index2); // Add current image
        }

        List<Float> results2 = mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        maxFocus = 0;
        index = startIndex;
        float[] data2 = new float[results2.size()];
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

        // The final position is reached in three steps, from 0.02 and then 0.01 below in both X
        // and Z, so the last move always comes from the same direction.
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0] - 0.02f, targets[maxIndex][1], targets[maxIndex][2] - 0.02f);
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0] - 0.01f, targets[maxIndex][1], targets[maxIndex][2] - 0.01f);
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
        log.info("Finished Z alignment Z = " + targets[maxIndex][2]);

        // shift the values so the smallest one is zero
        float minimumValue = data2[0];
        for (int i = 0; i < data2.length; i++) {
            minimumValue = Math.min(minimumValue, data2[i]);
        }
        for (int i = 0; i < data2.length; i++) {
            data2[i] = data2[i] - minimumValue;
        }


        appData.setDataset_score(new float[][]{data2}, new String[]{"sharpness"});
    }

    // ---------------------------------------- HELPER FUNCTIONS ----------------------------------------

    private void initPdmsProcessingQueues() {
        // Existing queues are cleared rather than replaced, so the same queue objects stay in use.
        if (pdmsProcessingInputQueue == null) {
            pdmsProcessingInputQueue = new LinkedBlockingQueue<>();
        } else {
            pdmsProcessingInputQueue.clear();
        }
        if (pdmsProcessingOutputQueue == null) {
            pdmsProcessingOutputQueue = new LinkedBlockingQueue<>();
        } else {
            pdmsProcessingOutputQueue.clear();
        }
    }

}
