package controller.chipAlignment;
import enums.WaveLength;

import gui.LaserBurnInMonitor;
import gui.NanoGUI;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;

import javax.imageio.ImageIO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacpp.opencv_core;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Automatic chip alignment: focus sweeps over Z, peak detection in the resulting sharpness series
 * and servo moves to the best focus and centre-channel positions.
 */
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {
    String cartridgeID;
    private String startCOCTime;

    private static final Logger log = LogManager.getLogger(AutoAlignmentProcessorGen2.class);
    private double[] detailedFocus = null;

    private String debugCOCFolder = "Cartridge_" + cartridgeID + "_" + ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_" + startCOCTime; // Format: Cartridge_<cartridgeID>_<wolfSerial>_<startCOCTime>

    private float innerMarkerZMotorValue;
    private float markerLeftBorderZMotorValue;

    /**
     * Epi focus sweep: each Z is scored by a windowed Fourier region score, smoothed with window
     * 3, and the sharpest index is handed to the centring step.
     */
    private void detailedImageFocusEpi() throws InterruptedException {
        Instant instance = Instant.now();
        startCOCTime = Long.toString(instance.toEpochMilli());
        // 31 steps of 1 uM each
        int times= 31;
        // The net start is 0.02 mm below the current Z, reached by a final upward move in the same
        // direction as the sweep steps.
        servoCommunicator.moveAllRelative(0,0,-0.06f);
        servoCommunicator.moveAllRelative(0,0,0.04f);

        float[] xypos = servoCommunicator.getPos();
        double fourierScore[] = new double[times];
        float[] xPos = new float[times];
        float[] zPos = new float[times];
        float offset = 0.001F;
        int best = 0;
        int worst = 0;

        // Each position is read before its 1 uM step and the image is taken after it; the 31 steps
        // cover 31 uM.
        for (int i = 0; i < times; i++) {
            zPos[i] = servoCommunicator.getZPos();
            xPos[i] = servoCommunicator.getXPos();
            servoCommunicator.moveAllRelative(0, 0, offset);

            BufferedImage image = getCamImage(false);
            opencv_core.IplImage iplimg = imgP.convertToIplImage(image);

            iplimg = imgP.hanningWindow(iplimg, image.getWidth(), image.getHeight());
            iplimg = imgP.fourierTransform(iplimg);
            fourierScore[i] = imgP.fourierRegionScore(iplimg, imJP);
        }
        fourierScore = smoothGraphValues(fourierScore, 3);
        // Using >= and <= keeps the last index of the maximum and of the minimum when values tie.
        for (int i = 0; i < times; i++) {
            if (fourierScore[i] >= fourierScore[best]) {
                best = i;
            }
            if (fourierScore[i] <= fourierScore[worst]) {
                worst = i;
            }
        }
        //Set Graph values

        float[] data = new float[fourierScore.length];
        for (int i = 0; i < fourierScore.length; i++) {
            data[i] = (float) fourierScore[i];
        }
        appData.setDataset_score(new float[][]{data}, new String[]{"sharpness"});
        detailedFocus = fourierScore;

        markerLeftBorderZMotorValue = zPos[best];
        // The inner-marker focus is taken as 0.05 mm above the sharpest Epi plane.
        innerMarkerZMotorValue = markerLeftBorderZMotorValue + 0.05f;
        moveToCenterChannelEpi(xypos,xPos,zPos,best);
    }

    /**
     * Centres the left cross marker, then offsets to the centre channel; xyMarker is only used for
     * the start log line.
     */
    private void moveToCenterChannelEpi(float[] xyMarker,float[] xPositionStack, float[] zPositionStack, int best) throws InterruptedException {
        //move left cross to center
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000, 5);	//default values 1ms, 5x

        //move to nearby cross
        servoCommunicator.moveAllAbsolute(xPositionStack[best] - 0.05f ,servoCommunicator.getYPos(),zPositionStack[best] - (float)0.05);
        iwic.addAlignmentStatistic("xy_marker", servoCommunicator.getPos());
        Thread.sleep(500);

        BufferedImage b = getCamImage();
        medianForExposureAlg = imgP.getPercentileofPixels(b, 95);
        //Auto exposure algorithm (proportional controller)
        double exposure = 250;
        // Proportional exposure: the 1 ms reference is scaled toward a 95th percentile of 250, so
        // a percentile of 500 gives 1000 * 250 / 500 = 500, half the reference.
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0 * exposure / medianForExposureAlg, 5);

        // The background image is taken 0.5 mm left and below; the next move adds the 0.5 mm back
        // in Y and returns to the peak X.
        servoCommunicator.moveAllAbsolute(xPositionStack[best] - 0.5f,servoCommunicator.getYPos() - 0.5f  ,markerLeftBorderZMotorValue);
        BufferedImage camImageBackground = getCamImage();

        servoCommunicator.moveAllAbsolute(xPositionStack[best],servoCommunicator.getYPos() + 0.5f  ,markerLeftBorderZMotorValue);
        BufferedImage camImage = getCamImage();

        BufferedImage subtractedImage = imgP.backgroundSubtractor(camImageBackground,camImage);

        BufferedImage maskedBorder = getCamImage();
        int pixelBorder = 150;
        // The rectangle starts 150 pixels in from each side and measures width-300 by height-300
        // pixels.
        maskedBorder = imgP.maskRectangle(maskedBorder, pixelBorder,pixelBorder,subtractedImage.getWidth()-(pixelBorder*2) ,subtractedImage.getHeight() -(pixelBorder*2));
        BufferedImage maskedSubtractedImage = imgP.applyMaskToBufferedImage(subtractedImage,maskedBorder);

        opencv_core.Point center = imgP.getCentroidxyMarkerEpi(maskedSubtractedImage,iwic);

        //center
        int xmoveInPixels = center.x() - 640;
        int ymoveInPixels = center.y() - 480;
        float mmPerPixelX = 0.000359375F;
        float mmPerPixelY = 0.00035416667F;
        // The move overshoots by 0.060 mm in X and Y and the next line comes back, so the net move
        // is just the pixel offset and the last leg is always in +X and +Y.
        servoCommunicator.moveAllRelative((xmoveInPixels*mmPerPixelX) - 0.060F, (ymoveInPixels*mmPerPixelY) - 0.060F,0);
        servoCommunicator.moveAllRelative(0.060F, 0.060F,0);


        float[] xypos = servoCommunicator.getPos();
        ChipAlignmentGUI.getController().getModel().setLeftXY(xypos);
        iwic.addAlignmentStatistic("final_xy_marker", servoCommunicator.getPos());
        Thread.sleep(500);

        // The net Z offset is +0.039 - 0.085 - 0.007 = -0.053 mm from the inner-marker focus.
        servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(), innerMarkerZMotorValue + 0.039F - 0.085F - 0.007F);
        if (NanoGUI.returnGUI().getWolfLaserCombo().getWaveLengthLaser2().equals(WaveLength.FOUR_ZERO_FIVE)) {
            // The base Y shift is 0.35 + 0.04 - 0.078 - 0.01 = 0.302 mm plus the configured final
            // offset; only with a 405 nm second laser is the burn-in movement (move amount times
            // allowed movements) added.
            servoCommunicator.moveAbsolute(servoCommunicator.getYAxis(), servoCommunicator.getYPos() + 0.35F + 0.04F - 0.078F -  0.01F + appData.getFinalYOffset() + (((LaserBurnInMonitor.getMoveAmount() * LaserBurnInMonitor.getLaserBurnInCartridgeInfo().getAllowedMovements()))));
        } else {
            servoCommunicator.moveAbsolute(servoCommunicator.getYAxis(), servoCommunicator.getYPos() + 0.35F + 0.04F - 0.078F -  0.01F + appData.getFinalYOffset());
        }
        // The net X shift is 0.3 + 0.015 - 0.009 = 0.306 mm plus the configured final X offset.
        servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), servoCommunicator.getXPos() + 0.3F + 0.015F -  0.009F + appData.getFinalXOffset());

        appData.setCenterChannel(servoCommunicator.getPos());

        log.error("Start: " + xyMarker[0] + " " + xyMarker[1] + " " + xyMarker[2] );
        log.error("End: " + servoCommunicator.getPos()[0] + " " + servoCommunicator.getPos()[1] + " " + servoCommunicator.getPos()[2]);
        iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
    }

/**
 * Sweeps Z over 0.2 mm, finds peaks in four sharpness series and moves to the marker left border
 * focus; the inner-marker Z is kept for the centre-channel move.
 */
private void detailedImageFocus() throws InterruptedException {
		
		servoCommunicator.moveAllRelative(-0.150f, 0.000f, -0.100f); 	// move to the start position below the focus range

		// 200 steps of 1 uM end about 0.1 mm above the Z held before the start move.
		int times= 200;	//step = 0.001 
		double[] sharpness = new double[times];	//Laplacian
		double[] innerMarkerSharpness = new double[times];	//laplacian inner wedge marker
		double[] sobelsharpness = new double[times]; //Sobel
		double[] markerLeftBorderSharpness = new double[times];	//laplacian marker left border
		float[] xPos = new float[times];
		float[] zPos = new float[times];
		float offset = 0.001f;	//0.001 = 1 uM	path-length 200 * 0.001 = 200 uM --> 0,2 mm = 200 * 0.001
		int best = 0;
		int worst = 0;

		BufferedImage image = getCamImage();

		double[] COCSharpness = imgP.calcSharpnessOfImageCOCMarker(image);	//calculate once before measurements

		// Only Z changes during the sweep, so Y is constant and is read live when the CSV is
		// written.
		for (int i = 0; i < times; i++) {
			zPos[i] = servoCommunicator.getZPos();
			xPos[i] = servoCommunicator.getXPos();
			
			servoCommunicator.moveAllRelative(0,0, offset);	//move 1/1000 mm

			image = getCamImage();
			COCSharpness = imgP.calcSharpnessOfImageCOCMarker(image);
			sobelsharpness[i] = imgP.calcSharpnessOfImage(image, 15);
			// Index 0 of the COC result is the inner marker, 1 the profile Laplacian and 2 the
			// marker left border.
			innerMarkerSharpness[i] = COCSharpness[0];
			sharpness[i] = COCSharpness[1];	//calculate on every loop, in order to show values and position of best values in the end
			markerLeftBorderSharpness[i] = COCSharpness[2];

			if(sharpness[i] >= sharpness[best])best = i;
			if(sharpness[i] <= sharpness[worst])worst = i;
		}

		//arbitrary smoothing window to account for noise
		double[] smoothedLaplacian = sharpness.clone();
		double[] smoothedSobel = sobelsharpness.clone();
		double[] smoothedInnerMarkerLaplacian = innerMarkerSharpness.clone();
		double[] smoothedMarkerLeftBorderLaplacian = markerLeftBorderSharpness.clone();

		smoothedLaplacian = smoothGraphValues(sharpness,appData.getProfileGraphSmoothingFactorCOC());
		smoothedSobel = smoothGraphValues(sobelsharpness,appData.getOtherGraphSmoothingFactorCOC());
		smoothedInnerMarkerLaplacian = smoothGraphValues(innerMarkerSharpness,appData.getOtherGraphSmoothingFactorCOC());
		smoothedMarkerLeftBorderLaplacian = smoothGraphValues(markerLeftBorderSharpness,appData.getOtherGraphSmoothingFactorCOC());

		float[] data = new float[smoothedLaplacian.length];
		for(int i = 0; i < smoothedLaplacian.length;i++){
			// Graph values are shifted so the smoothed value at the raw minimum index becomes 0.
			data[i] = (float)(smoothedLaplacian[i] - smoothedLaplacian[worst]);
		}
		//Find peaks in Z stack for later calculations
		int[] peakIndexes = findPeaksIndex(smoothedLaplacian, 32, 50,4);
		int[] sobelpeakIndexes = findPeaksIndex(smoothedSobel, 20, 50,4);
		int[] innerMakerPeakIndexes = findPeaksIndex(smoothedInnerMarkerLaplacian, 20, 50,4);
		int[] markerLeftBorderPeakIndexes = findPeaksIndex(smoothedMarkerLeftBorderLaplacian, 20, 50,4);

		//Save sharpness values in text file for evaluation
		File folder = null;
		String folderName = null;
		if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()){
			do {
				debugCOCFolder = "Cartridge_" + cartridgeID + "_" + ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_" + startCOCTime;
				folderName = debugCOCFolder;
				folder = new File(folderName);

			} while (folder.exists());
			if (!folder.exists()) {
				folder.mkdir();
			}
		}

		int peak = 0;
		int sobelPeak = 0;
		int innerPeak = 0;
		int markerLeftBorderPeak = 0;

		if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()){
			try {
				BufferedWriter sharpnessScores = new BufferedWriter(new FileWriter(folder + "/Sharpness_scores.csv", false));
				sharpnessScores.write("Laplacian, laplacian smoothed, sobel, sobel smoothed,inner marker, inner marker smoothed,  X, Y, Z, POS, laplacian peak, sobel peak, inner peak");
				sharpnessScores.newLine();
				for (int i = 0; i < sharpness.length; i++) {
					sharpnessScores.write(Double.toString(sharpness[i]));
					sharpnessScores.write(",");
					sharpnessScores.write(Double.toString(smoothedLaplacian[i]));
					sharpnessScores.write(",");
					sharpnessScores.write(Double.toString(sobelsharpness[i]));
					sharpnessScores.write(",");
					sharpnessScores.write(Double.toString(smoothedSobel[i]));
					sharpnessScores.write(",");
					sharpnessScores.write(Double.toString(innerMarkerSharpness[i]));
					sharpnessScores.write(",");
					sharpnessScores.write(Double.toString(smoothedInnerMarkerLaplacian[i]));
					sharpnessScores.write(",");
					sharpnessScores.write(Float.toString(xPos[i]));
					sharpnessScores.write(",");
					sharpnessScores.write(Float.toString(servoCommunicator.getYPos()));
					sharpnessScores.write(",");
					sharpnessScores.write(Float.toString(zPos[i]));
					sharpnessScores.write(",");
					sharpnessScores.write("" + i);
					sharpnessScores.write(",");
					// Peak flags walk each index list in step with i, so every peak is flagged
					// only if the list is ascending; the pointer stops on the last entry.
					if(i == peakIndexes[peak]){
						sharpnessScores.write("true");
						if(peak < peakIndexes.length - 1)peak++;
					}else{
						sharpnessScores.write("false");
					}
					sharpnessScores.write(",");
					if(i == sobelpeakIndexes[sobelPeak]){
						sharpnessScores.write("true");
						if(sobelPeak < sobelpeakIndexes.length - 1)sobelPeak++;
					}else{
						sharpnessScores.write("false");
					}
					sharpnessScores.write(",");
					if(i == innerMakerPeakIndexes[innerPeak]){
						sharpnessScores.write("true");
						if(innerPeak < innerMakerPeakIndexes.length - 1)innerPeak++;
					}else{
						sharpnessScores.write("false");
					}
					sharpnessScores.newLine();
				}
				sharpnessScores.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// Save debug pictures
		peak = 0;
		sobelPeak = 0;
		innerPeak = 0;
		markerLeftBorderPeak = 0;
		if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()){
			// These debug moves revisit peak positions, but the final positioning below uses
			// absolute moves, so the end position does not depend on them.
			for(int i = 0; i< zPos.length; i++){
				if(i == peakIndexes[peak]){

					servoCommunicator.moveAllAbsolute(xPos[i],servoCommunicator.getYPos() ,zPos[i]);
					log.error(String.valueOf(i));
					log.error("X: " + xPos[i] + " Y: " + servoCommunicator.getYPos()+ " Z: " + zPos[i] );

					image = getCamImage();

					String name = folder.getAbsolutePath() + "/image_laplacian" + i + ".png";
					try {
						ImageIO.write(image, "png", new File(name));
					} catch (IOException e) {
						log.error("Error saving picture for XY Laplacian debug",e);
					}
					if(peak < peakIndexes.length - 1)peak++;
				}


				if(i == sobelpeakIndexes[sobelPeak]){

					servoCommunicator.moveAllAbsolute(xPos[i],servoCommunicator.getYPos() ,zPos[i]);
					log.error(String.valueOf(i));
					log.error("X: " + xPos[i] + " Y: " + servoCommunicator.getYPos()+ " Z: " + zPos[i] );

					image = getCamImage();

					String name = folder.getAbsolutePath() + "/image_sobel" + i + ".png";
					try {
						ImageIO.write(image, "png", new File(name));
					} catch (IOException e) {
						log.error("Error saving picture for XY Laplacian debug",e);
					}
					if(sobelPeak < sobelpeakIndexes.length - 1)sobelPeak++;
				}

				if(i == innerMakerPeakIndexes[innerPeak]){

					servoCommunicator.moveAllAbsolute(xPos[i],servoCommunicator.getYPos() ,zPos[i]);
					log.error(String.valueOf(i));
					log.error("X: " + xPos[i] + " Y: " + servoCommunicator.getYPos()+ " Z: " + zPos[i] );

					image = getCamImage();

					String name = folder.getAbsolutePath() + "/image_inner" + i + ".png";
					try {
						ImageIO.write(image, "png", new File(name));
					} catch (IOException e) {
						log.error("Error saving picture for XY Laplacian debug",e);
					}
					if(innerPeak < innerMakerPeakIndexes.length - 1)innerPeak++;
				}

				if(i == markerLeftBorderPeakIndexes[markerLeftBorderPeak]) {

					servoCommunicator.moveAllAbsolute(xPos[i],servoCommunicator.getYPos() ,zPos[i]);
					log.error(String.valueOf(i));
					log.error("X: " + xPos[i] + " Y: " + servoCommunicator.getYPos()+ " Z: " + zPos[i] );

					image = getCamImage();

					String name = folder.getAbsolutePath() + "/image_marker_left_border" + i + ".png";
					try {
						ImageIO.write(image, "png", new File(name));
					} catch (IOException e) {
						log.error("Error saving picture for XY Laplacian debug",e);
					}
					if(markerLeftBorderPeak < markerLeftBorderPeakIndexes.length - 1)markerLeftBorderPeak++;
				}
			}
		}

		//Align the detector with the inner marker
		// Calculate the distance between first peak in laplacian graph plus the configured offset and all peaks in inner marker laplacian graph
		// Find the sharpest peak with smallest distance in the allowed range and use its Z position
		boolean failedToFind3rdPeak = false;
		int peakOffset = appData.getInnerMarkerPeakOffset();
		int allowedDistance = appData.getAllowedDistanceFromOffset();

		double sharpnessScore = 0;
		double highestSharpness = -1;
		try {
			int minDist = Integer.MAX_VALUE;
			for (int i = 0; i < innerMakerPeakIndexes.length; i++) {
				// Distance is counted in 1 uM sweep steps from the first profile peak shifted by
				// the configured offset; peak 40 with offset 30 aims at index 70.
				int dist = peakIndexes[0] + peakOffset - innerMakerPeakIndexes[i];
				dist = Math.abs(dist);
				sharpnessScore = innerMarkerSharpness[innerMakerPeakIndexes[i]];
				// A candidate replaces the current pick only if it is no farther away, lies within
				// allowedDistance and is strictly sharper on the raw inner-marker series.
				if(dist <= minDist && dist <= allowedDistance && highestSharpness < sharpnessScore) {
					highestSharpness = sharpnessScore;
					minDist = dist;
					innerMarkerZMotorValue = zPos[innerMakerPeakIndexes[i]];
				}
			}
		} catch (Exception e) {
			log.error("Failure to find Inner Marker best focus.(No 3 peaks for profile graph) Attempting to find inner marker off of first peak.", e);
			failedToFind3rdPeak = true;
		}
		//No peak within the allowed distance from the offset
		if(innerMarkerZMotorValue == 0) {
			log.error("Peak was not in +/- allowed distance. falling back to finding peak around offset");
			failedToFind3rdPeak = true;
		}

		try {
			// The fallback ignores allowedDistance and sharpness and takes the closest peak; on
			// equal distance the later one wins.
			if (failedToFind3rdPeak) {
				int minDist = Integer.MAX_VALUE;
				for (int i = 0; i < innerMakerPeakIndexes.length; i++) {
					int dist = peakIndexes[0] + peakOffset - innerMakerPeakIndexes[i];
					dist = Math.abs(dist);
					if(dist <= minDist) {
						minDist = dist;
						innerMarkerZMotorValue = zPos[innerMakerPeakIndexes[i]];
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to find inner marker off of first peak. (There was no first peak);", e);
			// Without any profile peak, nothing is moved and the graph dataset is not updated.
			return;
		}
		//Find the sobel peak closest to the second profile peak (marker left border)
		boolean failedToFindSobelPeak = false;
		try {
			int minDist = Integer.MAX_VALUE;
			for (int i = 0; i < sobelpeakIndexes.length; i++) {
				// This throws when the profile series has fewer than two peaks, which switches to
				// the fallback below.
				int dist = peakIndexes[1] - sobelpeakIndexes[i];
				dist = Math.abs(dist);
				if(dist <= minDist){
					minDist = dist;
					markerLeftBorderZMotorValue = zPos[sobelpeakIndexes[i]];
				}
			}
		} catch (Exception e) {
			log.error("Failure to find Marker left border best focus.",e);
			failedToFindSobelPeak = true;
		}

		//Fallback: sharpest sobel peak around half the offset from the first profile peak
		if(failedToFindSobelPeak) {
			int minDist = Integer.MAX_VALUE;
			highestSharpness = -1;
			for (int i = 0; i < sobelpeakIndexes.length; i++) {
				// Half the offset is truncated, so an offset of 25 aims 12 steps above the first
				// profile peak.
				int dist = peakIndexes[0] + (int) (peakOffset / 2.0) - sobelpeakIndexes[i];
				dist = Math.abs(dist);
				sharpnessScore = sobelsharpness[sobelpeakIndexes[i]];
				if(dist <= minDist && dist <= allowedDistance && highestSharpness < sharpnessScore) {
					highestSharpness = sharpnessScore;
					minDist = dist;
					markerLeftBorderZMotorValue = zPos[sobelpeakIndexes[i]];
				}
			}
		}
		//Set graph values to alignment GUI
		appData.setDataset_score(new float[][]{data}, new String[]{"sharpness"});
		//Move to Marker Left border CHIP COC
			servoCommunicator.moveAllAbsolute(xPos[peakIndexes[0]],servoCommunicator.getYPos() ,zPos[peakIndexes[0]]);


		// X comes from the second profile peak and Z from the chosen sobel peak; the field keeps
		// its previous value if no sobel peak was chosen.
		servoCommunicator.moveAllAbsolute(xPos[peakIndexes[1]],servoCommunicator.getYPos() ,markerLeftBorderZMotorValue);
		System.err.println("X: " + xPos[peakIndexes[1]] + "Y: " + servoCommunicator.getYPos() + "Z: " + Double.toString(markerLeftBorderZMotorValue));
	}

   //Smoothing helper function for graphs (moving average)
	private double[] smoothGraphValues(double[] arr, int oddSmoothingFactor){
		// Arrays shorter than the window come back unsmoothed, as the same array object rather
		// than a copy.
		if(arr.length < oddSmoothingFactor)return arr;
		double[] smoothedArr = new double[arr.length];
		int half = Math.floorDiv(oddSmoothingFactor,2);

		// Centred moving average: with factor 3, half is 1 and each index from 1 to length-2
		// becomes the mean of itself and its two neighbours.
		for(int i = half; i < arr.length-half; i++){
			for( int j = -half; j<= half;j++){
				smoothedArr[i] += arr[i+j];
			}
			smoothedArr[i] /= oddSmoothingFactor;
		}

		// The first and last oddSmoothingFactor entries are overwritten with the value at index
		// oddSmoothingFactor from each end, so both ends of the curve are flat; with factor 3,
		// indices 0 to 2 copy index 3.
		for(int i = 0; i < oddSmoothingFactor; i++){
			smoothedArr[i] = smoothedArr[oddSmoothingFactor];
			smoothedArr[smoothedArr.length- 1 -i ] = smoothedArr[smoothedArr.length -1 -oddSmoothingFactor ];
		}

		return smoothedArr;
	}

}
