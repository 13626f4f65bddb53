package controller.chipAlignment;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {

	
	private static final Logger log = LogManager.getLogger(AutoAlignmentProcessorGen2.class);

	
	public void doGoldvsTriangleTest() throws InterruptedException {
    	int iterations = AlignmentUtil.askInteger("How many iterations?", 3);
    	String wolfLabel = AlignmentUtil.showInputMessage("Which Wolf?", "Beta6");
		String fileName = "goldvspdmsalignment_"+wolfLabel; 
		File file = new File(fileName + ".txt");		
		try {
			// The header is written only when the file is new. Later runs with the same wolf label
			// append rows to it.
			if (!file.exists()) {
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));			
				pw.println("chip\tCenter X gold\tCenter Y gold\tCenter Z gold\tLeft X gold\tLeft Y gold\tLeft Z gold\tRight X gold\tRight Y gold\tRight Z gold\tCenter X pdms"
						+ "\tCenter Y pdms\tCenter Z pdms\tLeft X pdms\tLeft Y pdms\tLeft Z pdms");
				pw.close();
			}
		} catch (IOException e1) {
			log.error("Writing " + fileName, e1);
		}
		
		float [] goldCenter = null;
		float [] goldLeft = null;
		float [] goldRight = null;
		float [] pdmsCenter = null;
		float [] pdmsLeft = null;
	
    	for (int i = 0; i < iterations; i++) {
    		log.debug("Doing iteration " + (i+1) + " of " + iterations);
        	try {
    			PrintWriter pw = null;
    			float [] ogGoldLeft = Arrays.copyOf(appData.getLeftZ(), appData.getLeftZ().length);
    			float [] ogGoldRight = Arrays.copyOf(appData.getRightZ(), appData.getRightZ().length);
    			startAutoAlignmentGold();
     			goldCenter = servoCommunicator.getPos();
     			// The snapshots were taken before gold alignment. If a point is unchanged
     			// afterwards, gold alignment is taken as not having set it, and zeros are written
     			// in its place.
     			if(Arrays.equals(appData.getLeftZ(), ogGoldLeft)) {
     				goldLeft = new float[]{0,0,0};
     			}
     			else {
     				goldLeft = Arrays.copyOf(appData.getLeftZ(), appData.getLeftZ().length);
     			}
     			
     			if(Arrays.equals(appData.getRightZ(), ogGoldRight)) {
     				goldRight = new float[]{0,0,0};
     			}
     			else {
     				goldRight = Arrays.copyOf(appData.getRightZ(), appData.getRightZ().length);
     			}
     			
     			appData.setPDMSMode(false);
     			startAutoAlignmentPDMS();
     			pdmsCenter = servoCommunicator.getPos();
     			// The PDMS left point is recorded as is, without the unchanged check used for
     			// gold.
     			pdmsLeft = Arrays.copyOf(appData.getLeftZ(), appData.getLeftZ().length);
     			
     					
     			// The row has chipLabel plus 15 values, matching the 16 header columns. An
     			// IOException skips this row and the loop goes on to the next iteration.
     			pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
    			pw.println(chipLabel + "\t" + goldCenter[0]  + "\t" + goldCenter[1] + "\t" + goldCenter[2] + "\t" + goldLeft[0]  + "\t" + goldLeft[1] + "\t" + goldLeft[2] + "\t" + 
    								    goldRight[0]  + "\t" + goldRight[1] + "\t" + goldRight[2] + "\t" + pdmsCenter[0]  + "\t" + pdmsCenter[1] + "\t" + pdmsCenter[2] + "\t" + pdmsLeft[0] + "\t" + pdmsLeft[1] + "\t" + pdmsLeft[2] );
    			pw.close();   	
        	} catch (IOException e1) {
        		log.error("Writing " + fileName, e1);
        	}
      	}

   	}
	
	public void doBacklashCalibrationXY() throws InterruptedException {
		startAutoAlignmentPDMS();
		float [] leftZ = appData.getLeftZ();
		servoCommunicator.moveAllAbsolute(leftZ[0], leftZ[1], leftZ[2]);
		// This uses the class field. The Y and X scans read appData's auto exposure themselves and
		// toggle it through the controller.
		if (usingAutoExposure) { appData.setAutoExposure(false); }
		log.debug("Before backlash:" + appData.getXBacklash() + ", " + appData.getYBacklash());
		float yBacklash = doBacklashCalibrationY();
		appData.setCalibratedBacklashY(yBacklash);
		log.debug("Setting Y Backlash to " + yBacklash);
		float[] center = appData.getCenterChannel();
		// X calibration runs near the center channel, 0.12 lower in X and 0.02 below the left Z
		// height. Y ran at the left Z point reached above.
		servoCommunicator.moveAllAbsolute(center[0] - .12f, center[1], leftZ[2] - 0.02f);
		float xBacklash = doBacklashCalibrationX();
		appData.setCalibratedBacklashX(xBacklash);
		log.debug("Setting X Backlash to " + xBacklash);
		try {
			// This saves both calibrated values. On failure only a message is shown, and the
			// values stay set in appData.
			iniP.updateINI(false);
		} catch (IOException e) {
			AlignmentUtil.showErrorMessage("Failed to update INI file");
		}
		if (usingAutoExposure) { appData.setAutoExposure(true); }
		log.debug("After backlash:" + appData.getXBacklash() + ", " + appData.getYBacklash());
		AlignmentUtil.showInfoMessage("Finished backlash calibration X=" + appData.getXBacklash() + ", Y=" + appData.getYBacklash()); 
	}
	
	public float doBacklashCalibrationY() throws InterruptedException {
		int top = 0;
		boolean usingAutoExposure = appData.getAutoExposure();
		if (usingAutoExposure) { controller.setAutoExpose(false); }
		int [][] data = new int[10][4];
		float backlashDelta = ((float)data.length) * 0.001f;
		int [] delta = new int[data.length];
		int minimumDeltaIndex = 0;
		float[] backlash = new float[data.length];
		for (int h = 0; h < data.length; h++) {
			// backlashDelta is 0.01, so over the 10 steps lash goes 0.003, 0.004 ... 0.012.
			float lash = 0.003f + (((float)h) * backlashDelta)/((float)data.length);
			backlash[h] = lash;
			appData.setYBacklash(lash);
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), .02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data[h][0] = top;
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -.02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data[h][1] = top;
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -.02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data[h][2] = top;
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), .02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data[h][3] = top;
			// The four moves go +0.02, -0.02, -0.02, +0.02, so the stage ends where it started.
			// Readings [1] and [3] are taken at the same nominal position, one reached moving down
			// and one moving up, so their difference is zero only when the backlash setting covers
			// the reversal.
			delta[h] = Math.abs(data[h][3] - data[h][1]);
			// Strict < keeps the earliest of equal minima, so ties go to the smaller backlash.
			if (delta[h] < delta[minimumDeltaIndex]) {
				minimumDeltaIndex = h;
			}
		}
		int [][] data2 = new int[15][4];
		float[] backlash2 = new float[data2.length];
		int [] delta2 = new int[data2.length];
		int minimumDeltaIndex2 = 0;
		float baseBacklash = backlash[minimumDeltaIndex];
		for (int h = 0; h < data2.length; h++) {
			// The fine step divides by data.length (10), not data2.length. With baseBacklash 0.006
			// the 15 values run from 0.0045 to 0.0087 in steps of 0.0003.
			float lash = baseBacklash + (((float)h) * ((float)0.003))/((float)data.length) - 0.0015f;
			backlash2[h] = lash;
			appData.setYBacklash(lash);
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), .02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data2[h][0] = top;
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -.02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data2[h][1] = top;
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -.02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data2[h][2] = top;
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), .02f);
			top = imgP.getChannelWallPositionHorizontal2(getCamImage(false), null);
			data2[h][3] = top;
			delta2[h] = Math.abs(data2[h][3] - data2[h][1]);
			if (delta2[h] < delta2[minimumDeltaIndex2]) {
				minimumDeltaIndex2 = h;
			}
		}
		int startZeroIndex = -1;
		int endZeroIndex = -1;
		// This finds the first run of zero deltas. endZeroIndex is set only when a nonzero delta
		// follows that run. A zero after the run is logged but does not change the result.
		for (int i = 0; i < delta2.length; i++) {
			if (startZeroIndex == -1) {
				if (delta2[i] == 0) {
					startZeroIndex = i;
				}
			}
			else if (endZeroIndex == -1) {
				if (delta2[i] != 0) {
					endZeroIndex = i - 1;
				}
			}
			else if (delta2[i] == 0){
				log.error("Failed backlash calibration. Separated 0 deltas. Check backlash.txt.");
			}
		}
		if (startZeroIndex == -1) {
			startZeroIndex = endZeroIndex;
		}
		float finalBacklash = 0;
		// On this path the method returns 0, and the scan data is still appended to backlash.txt.
		if (endZeroIndex == -1) {
			log.debug("Failed to calibrate backlash");
			AlignmentUtil.showInfoMessage("Failed to calibrate backlash");
		}
		else {
			// The result is the midpoint of the zero run. For example, zeros at fine steps 4..7
			// give (backlash2[4] + backlash2[7]) / 2.
			finalBacklash = (backlash2[startZeroIndex] + backlash2[endZeroIndex])/2f;
		}
		
		// Auto exposure is restored before the file write, so a write failure does not leave it
		// off.
		if (usingAutoExposure) { controller.setAutoExpose(true); }
		File file = new File("backlash.txt");
		try {
			// This makes sure the file exists. The writer below appends, so X and Y runs build up
			// in one file. Each row holds the four wall readings followed by the backlash tried.
			if (!file.exists()) {
				PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
				pw.close();
			}
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
			pw.println("Coarse Scan");
			for (int i = 0; i < data.length; i++) {
				for (int j = 0; j < data[i].length; j++) {
					pw.print(data[i][j] + "\t");
				}
				pw.print(backlash[i] + "\t");
				pw.println();
			}
			pw.println("Fine Scan around " + baseBacklash);
			for (int i = 0; i < data2.length; i++) {
				for (int j = 0; j < data2[i].length; j++) {
					pw.print(data2[i][j] + "\t");
				}
				pw.print(backlash2[i] + "\t");
				pw.println();
			}
			pw.println("Decided on Y backlash = " + finalBacklash);

			pw.close();   
		} catch (IOException e1) {
			log.error("Writing backlash.txt", e1);
		}
		return finalBacklash;
	}
	
	public float doBacklashCalibrationX() throws InterruptedException {
		boolean usingAutoExposure = appData.getAutoExposure();
		if (usingAutoExposure) { controller.setAutoExpose(false); }
		int wall = 999;
		wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
		servoCommunicator.moveXYRelativeCameraSpace((2 * wall), 480);
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -0.01f);
		// This loop has no step limit and ends only when the wall reading falls below 320.
		// Starting 0.01 back, 20 steps of 0.0005 return to the start point.
		while (wall >= 320) {
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), 0.0005f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
		}
		int [][] data = new int[10][4];
		float backlashDelta = ((float)data.length) * 0.001f;
		int [] delta = new int[data.length];
		int minimumDeltaIndex = 0;
		float[] backlash = new float[data.length];
		for (int h = 0; h < data.length; h++) {
			float lash = 0.003f + (((float)h) * backlashDelta)/((float)data.length);
			backlash[h] = lash;
			appData.setXBacklash(lash);
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), .02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data[h][0] = wall;
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -.02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data[h][1] = wall;
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -.02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data[h][2] = wall;
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), .02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data[h][3] = wall;
			delta[h] = Math.abs(data[h][3] - data[h][1]);
			if (delta[h] < delta[minimumDeltaIndex]) {
				minimumDeltaIndex = h;
			}
		}
		int [][] data2 = new int[15][4];
		float[] backlash2 = new float[data2.length];
		int [] delta2 = new int[data2.length];
		int minimumDeltaIndex2 = 0;
		float baseBacklash = backlash[minimumDeltaIndex];
		for (int h = 0; h < data2.length; h++) {
			// The fine scan works as in the Y calibration: 15 values from baseBacklash - 0.0015 in
			// steps of 0.0003.
			float lash = baseBacklash + (((float)h) * ((float)0.003))/((float)data.length) - 0.0015f;
			backlash2[h] = lash;
			appData.setXBacklash(lash);
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), .02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data2[h][0] = wall;
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -.02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data2[h][1] = wall;
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -.02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data2[h][2] = wall;
			servoCommunicator.moveRelative(servoCommunicator.getXAxis(), .02f);
			wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
			data2[h][3] = wall;
			delta2[h] = Math.abs(data2[h][3] - data2[h][1]);
			if (delta2[h] < delta2[minimumDeltaIndex2]) {
				minimumDeltaIndex2 = h;
			}
		}
		int startZeroIndex = -1;
		int endZeroIndex = -1;
		for (int i = 0; i < delta2.length; i++) {
			if (startZeroIndex == -1) {
				if (delta2[i] == 0) {
					startZeroIndex = i;
				}
			}
			else if (endZeroIndex == -1) {
				if (delta2[i] != 0) {
					endZeroIndex = i - 1;
				}
			}
			else if (delta2[i] == 0){
				log.error("Failed backlash calibration. Separated 0 deltas. Check backlash.txt.");
			}
		}
		if (startZeroIndex == -1) {
			startZeroIndex = endZeroIndex;
		}
		float finalBacklash = 0;
		if (endZeroIndex == -1) {
			log.debug("Failed to calibrate backlash");
			AlignmentUtil.showInfoMessage("Failed to calibrate backlash");
		}
		else {
			finalBacklash = (backlash2[startZeroIndex] + backlash2[endZeroIndex])/2f;
		}
		
		if (usingAutoExposure) { controller.setAutoExpose(true); }
		File file = new File("backlash.txt");
		try {
			if (!file.exists()) {
				PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
				pw.close();
			}
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
			pw.println("Coarse Scan");
			for (int i = 0; i < data.length; i++) {
				for (int j = 0; j < data[i].length; j++) {
					pw.print(data[i][j] + "\t");
				}
				pw.print(backlash[i] + "\t");
				pw.println();
			}
			pw.println("Fine Scan around " + baseBacklash);
			for (int i = 0; i < data2.length; i++) {
				for (int j = 0; j < data2[i].length; j++) {
					pw.print(data2[i][j] + "\t");
				}
				pw.print(backlash2[i] + "\t");
				pw.println();
			}
			pw.println("Decided on X backlash = " + finalBacklash);

			pw.close();   
		} catch (IOException e1) {
			log.error("Writing backlash.txt", e1);
		}
		return finalBacklash;
	}
	
	public void doTriangleTipTest() throws InterruptedException {
		startAutoAlignmentPDMS();
		servoCommunicator.moveAllAbsolute(appData.getLeftZ()[0], appData.getLeftZ()[1], appData.getLeftZ()[2]);
		BufferedImage camImage = getCamImage();

		Point tipreq = imgP.findTriangleTip(imgP.copyImage(camImage), imgP.copyImage(camImage), false, false, true);
		servoCommunicator.moveXYRelativeCameraSpace(tipreq.x, tipreq.y);
		float[] leftTipPositionreq = servoCommunicator.getPos();
		camImage = imgP.removeBrightSpots(getCamImage(false));
		int wallTipReq = imgP.getChannelWallPositionPrecise(camImage, null, true);
		
		camImage = getCamImage();
		// This second search, with the last flag false, starts from where the first move left the
		// stage.
		Point tip = imgP.findTriangleTip(imgP.copyImage(camImage), imgP.copyImage(camImage), false, false, false);
		servoCommunicator.moveXYRelativeCameraSpace(tip.x, tip.y);
		float[] leftTipPosition = servoCommunicator.getPos();
		camImage = imgP.removeBrightSpots(getCamImage(false));
		int wallTip = imgP.getChannelWallPositionPrecise(camImage, null, true);
		// The stage moves from the tip by the Y tip-to-center offset before the marker is
		// detected.
		servoCommunicator.moveAllAbsolute(leftTipPosition[0], leftTipPosition[1] + appData.getYTipToCenter(), leftTipPosition[2]);

		detectXYMarker(true);
		float[] leftXYPos = servoCommunicator.getPos();
		camImage = imgP.removeBrightSpots(getCamImage(false));
		int wallXY = imgP.getChannelWallPositionPrecise(camImage, null, true);
		// Positions are converted only after every reading is taken. The wall values are kept as
		// raw image readings.
		AlignmentUtil.convertToMicrometers(leftXYPos);
		AlignmentUtil.convertToMicrometers(leftTipPositionreq);
		AlignmentUtil.convertToMicrometers(leftTipPosition);
		File file = new File("triangletip.txt");
		try {
			if (!file.exists()) {
				PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
				pw.println("Z\tLeftX\tLeftY\twall\tLeftX\tLeftY\twall\tLeftX\tLeftY\twall\tlabel");
				pw.println("Z\toutside\toutside\toutside\tinside\tinside\tinside\tXY\tXY\tXY");
				pw.close();
			}
			PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
			// Column order follows the second header line. "outside" holds the false-flag tip,
			// "inside" the true-flag tip, then the XY marker point. Z is taken from the XY marker
			// position.
			pw.println(leftXYPos[2] + "\t" + leftTipPosition[0] + "\t" + leftTipPosition[1] + "\t" + wallTip + "\t" + leftTipPositionreq[0] + "\t" + leftTipPositionreq[1] + "\t" + wallTipReq + "\t" +
					leftXYPos[0] + "\t" + leftXYPos[1] + "\t" + wallXY + "\t" + chipLabel);
			pw.close();   
		} catch (IOException e1) {
			log.error("Writing triangletip.txt", e1);
		}
	}
}
