/*
 * Drives automatic chip alignment on a motorised stage with a camera. It moves the stage through
 * servoCommunicator, grabs frames with getCamImage, scores them with the imgP image processor,
 * stores marker and center-channel positions in the appData model and persists them with
 * iniP.updateINI. run() reads the alignment mode and dispatches to one routine: gold Z markers,
 * PDMS triangle markers, COC XY markers, the Gen2 epi and PDMS flows, or a calibration or
 * consistency test. The routines share the stage, the camera and instance state such as XYMARKER,
 * mBatchProcessor, the PDMS work queues and the focus Z values, so each expects to run alone on
 * the alignment thread. Most focus searches sweep Z in fixed steps, score each frame, pick the
 * best index and return to it, often approaching it from one side in steps. Whatever happens,
 * run() finishes by restoring the LEDs and exposure, stopping worker threads and clearing the
 * aligning flag.
 */
package controller.chipAlignment;

import enums.AlignmentMode;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import model.chipAlignment.ChipAlignmentModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.opencv.opencv_core.Scalar;

import view.chipAlignment.ChipAlignmentGUI;
import enums.ZMarkerStatus;
import java.awt.Color;
import java.awt.Point;
import java.util.List;
import model.chipAlignment.XYZPositionDataStorage;
import java.awt.Font;
import java.awt.Graphics;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.time.Instant;
import java.util.Optional;
import javafx.scene.control.TextInputDialog;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import org.bytedeco.javacpp.PointerScope;
import gui.NanoGUI;
import org.bytedeco.javacpp.indexer.UByteRawIndexer;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.global.opencv_imgproc;
import enums.WaveLength;
import gui.LaserBurnInMonitor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Iterator;

public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {

    private static final Logger log = LogManager.getLogger(AutoAlignmentProcessorGen2.class);

    /**
     * Statistic keys with this same text are passed as string literals to
     * iwic.addAlignmentStatistic further down in this class. They cover the epi start, the PDMS
     * start, the focused and vertex Z-marker positions, the final XY marker and the center
     * channel, so renaming a constant does not change what is reported.
     */
    public static final String ALIGNMENT_LOCATION_START_EPI_G_2="start_epi_g2";
    public static final String ALIGNMENT_LOCATION_START_PDMS_G_2="start_pdms_g2";
    public static final String ALIGNMENT_LOCATION_Z_MARKER_FOCUSED="z_marker_focused";
    public static final String ALIGNMENT_LOCATION_Z_MARKER_VERTEX="z_marker_vertex";
    public static final String ALIGNMENT_LOCATION_FINAL_XY_MARKER="final_xy_marker";
    public static final String ALIGNMENT_LOCATION_CENTER_CHANNEL="center_channel";
    /**
     * Time limit in milliseconds used by the give-up check inside the PDMS worker loops of
     * alignTriangleMarker2 and alignTriangleMarker3.
     */
    private final int TIME_TO_GIVE_UP = 5000;
    /**
     * Filled from the debug dialog in startAutoAlignmentCOCXYOnly and used only in debug folder
     * and image names. It is a field rather than a local so that the dialog's lambda can assign
     * it.
     */
    String cartridgeID;
    /**
     * When true, startAutoAlignmentGold returns as soon as the Z markers are saved and the INI is
     * written. run() then moves near the expected XY marker and runs a detection there instead of
     * reporting a finished alignment.
     */
    private boolean findZOnly = false;
    /**
     * Carries each frame and its scan-folder path from collectZScan to its worker thread. A new
     * queue is created at the start of every scan, so nothing from an earlier scan is processed.
     */
    private ArrayBlockingQueue<Pair<BufferedImage,String>> zScanQueue;
    /**
     * Volatile so the worker thread sees the end-of-scan signal set by the main thread. The worker
     * keeps draining the queue after it is set, so no queued frame is lost.
     */
    private volatile boolean zScanFinished = false;
    /**
     * Work and result queues for the PDMS worker threads. Inputs pair a frame with its target
     * index and outputs pair that index with a score, so results can be matched to positions
     * whatever order the workers finish in. initPdmsProcessingQueues creates them lazily, and
     * stopAlignment empties them.
     */
    private volatile LinkedBlockingQueue<Pair<BufferedImage,Integer>> pdmsProcessingInputQueue;
    private volatile LinkedBlockingQueue<Pair<Integer,Float>> pdmsProcessingOutputQueue;
    /**
     * Tells PDMS workers that no more frames will be queued. Workers leave their loop once this is
     * set and the input queue is empty. stopAlignment also sets it to end the workers during an
     * abort.
     */
    private volatile boolean pdmsImageCollectionFinished;
    /**
     * Start time in epoch milliseconds as text, used only in debug folder and file names. It is
     * set when the debug dialog runs in startAutoAlignmentCOCXYOnly and again at the start of
     * detailedImageFocusEpi.
     */
    private String startCOCTime;
    /**
     * quickFocus receives the raw sharpness series of the most recent focusOnImageQuick pass and
     * detailedFocus the smoothed series from detailedImageFocusEpi. createEpiDebugData writes both
     * side by side and reads their lengths, so both must be set before it runs.
     */
    private double[] quickFocus = null;
    private double[] detailedFocus = null;
    /**
     * Evaluated once when the object is constructed. createEpiDebugData and detailedImageFocus
     * rebuild it from the cartridge ID and start time current at that moment before writing any
     * debug output, and the COC finish methods read whatever value it holds.
     */
    private String debugCOCFolder = "Cartridge_"+cartridgeID+"_"+ChipAlignmentGUI.getController().getModel().getWolfSerial()+"_"+startCOCTime;
    /**
     * Z heights found by the COC and epi focus routines. The finish methods move Z to
     * innerMarkerZMotorValue before applying the final channel offsets, and
     * finishCOCAlignmentByXYMarkerBorder treats a value of 0 as no inner-marker peak found.
     * markerLeftBorderZMotorValue is the height of the marker's left border.
     */
    private float innerMarkerZMotorValue;
    private float markerLeftBorderZMotorValue;
    
    
    /**
     * Creates a processor with findZOnly disabled.
     */
    public AutoAlignmentProcessorGen2(IServoCommunicator sCon,
                                      ChipAlignmentModel appData,
                                      CamImageObserver camThread,
                                      INIProcessor iniP,
                                      ChipAlignmentControllerInterface chipAlignmentController,
                                      IWebInterfaceController iwic){
    	this(sCon, appData, camThread, iniP, chipAlignmentController, iwic, false);
    }
    public AutoAlignmentProcessorGen2(IServoCommunicator sCon,
    		ChipAlignmentModel appData,
    		CamImageObserver camThread,
    		INIProcessor iniP,
    		ChipAlignmentControllerInterface chipAlignmentController,
    		IWebInterfaceController iwic,
    		boolean findZOnly){
        // All collaborators go to the base class, which provides servoCommunicator, imgP, appData,
        // iniP, iwic, chipAlignmentController and the other shared references used throughout this
        // class.
        super(sCon,appData,camThread,iniP,chipAlignmentController, iwic);
        this.findZOnly=findZOnly;
    }


    
    /**
     * Saves the results of a triangle tip search - either a left or right triangle tip should be passed in
     * meaning that the tip is in the center of view, and the other direction should be null
     * @return false if both tips are null
     */
    public static boolean saveResultsTriangleTip(ChipAlignmentModel appData, float[] leftTip, float[] rightTip) {
		// Stays null only when both tips are null, and that case returns early, so both remaining
		// paths store a center channel and return true.
		float[] CENTERCHANNEL = null;
		if (leftTip==null && rightTip==null){
			log.error("ERROR! both left and right Tip are null!");
			return false;
		} else if (leftTip!=null) {
			// With a left tip, the tip itself becomes step 1 and latest Z. The center channel is
			// the tip plus the left-tip-to-center X offset and the shared Y and Z tip-to-center
			// offsets. Example: tip (10.0, 5.0, 2.0) with offsets (0.3, 0.35, 0.04) gives center
			// (10.3, 5.35, 2.04).
			appData.setXStep1(leftTip[0]);
			appData.setYStep1(leftTip[1]);
			appData.setZStep1(leftTip[2]);
	        appData.setLatestZ(leftTip[0], leftTip[1], leftTip[2]);
			CENTERCHANNEL = new float[3];
            log.debug("left tip to center x"+appData.getXLeftTipToCenter());
			CENTERCHANNEL[0] = leftTip[0] + appData.getXLeftTipToCenter();
			CENTERCHANNEL[1] = leftTip[1] + appData.getYTipToCenter();
			CENTERCHANNEL[2] = leftTip[2] + appData.getZTipToCenter();
			appData.setLeftXY(leftTip);
			if (rightTip==null){
				// No right tip was measured, so a right position 0.5 further in X at the same Y
				// and Z is stored, keeping both sides populated in the model.
				appData.setRightXY(new float[]{leftTip[0]+0.5f, leftTip[1], leftTip[2]});
			} else {
				appData.setRightXY(rightTip);
			}
            appData.setLatestXY(leftTip[0], leftTip[1], leftTip[2]);
		} else if (rightTip!=null && leftTip==null) {
			// Right tip only: the right-tip X offset is subtracted rather than added, so the
			// center lies on the other side of the tip in stage X. The Y and Z offsets are the
			// same shared values as in the left case.
			appData.setXStep1(rightTip[0]);
			appData.setYStep1(rightTip[1]);
			appData.setZStep1(rightTip[2]);
	        appData.setLatestZ(rightTip[0], rightTip[1], rightTip[2]);
			CENTERCHANNEL = new float[3];
			CENTERCHANNEL[0] = rightTip[0] - appData.getXRightTipToCenter();
			CENTERCHANNEL[1] = rightTip[1] + appData.getYTipToCenter();
			CENTERCHANNEL[2] = rightTip[2] + appData.getZTipToCenter();
			appData.setRightXY(rightTip);
			// The unmeasured left side is stored 0.5 lower in X at the same Y and Z as the right
			// tip.
			appData.setLeftXY(new float[]{rightTip[0]-0.5f, rightTip[1], rightTip[2]});
            appData.setLatestXY(rightTip[0], rightTip[1], rightTip[2]);
		}
		
		// Per-side Z values are written for whichever tips were given; the false flag is forwarded
		// unchanged to setRightZ and setLeftZ.
		if (rightTip!=null){
			appData.setZRight(rightTip[2]);
			appData.setRightZ(rightTip,false);
		}
		if (leftTip!=null){
			appData.setZLeft(leftTip[2]);
			appData.setLeftZ(leftTip,false);
		}

		if (CENTERCHANNEL!=null) {
			appData.setCenterChannel(CENTERCHANNEL);
            appData.setLatestCC(CENTERCHANNEL[0], CENTERCHANNEL[1], CENTERCHANNEL[2]);
			return true;
		} else {
			return true;
		}
	}

    /**
     * Saves the Z and XY marker results of the auto-alignment and the center channel
     * derived from them to the model.
     *
     * @return true if a center channel position was stored
     */
    public static boolean saveResults(ChipAlignmentModel appData, float[] leftZ, float[] rightZ, float[] leftXY, float[] rightXY){
        // Works in three phases: choose step-1 values from the Z markers, derive the center
        // channel X and Y and the step-2 offsets from the XY markers, then set the center Z from a
        // Z marker on a side that also has an XY marker.
        float[] CENTERCHANNEL = null;
        // In COC mode the leftZ argument is replaced by the model's stored left Z, so COC callers
        // may pass null and still get a Z-based result.
        if (appData.getAlignMode()== AlignmentMode.COC){
        	leftZ = appData.getLeftZ();
        }
        // Step 1 comes from the only Z marker given. When both exist, it comes from the left one
        // if a left XY marker is given and from the right one otherwise. With no Z marker only an
        // error is logged here.
        if (leftZ == null && rightZ == null) {
            log.error("No Z Marker Recorded Not Found, or unused.");
        } else if (leftZ != null && rightZ==null){
        	appData.setXStep1(leftZ[0]);
            appData.setYStep1(leftZ[1]);
            appData.setZStep1(leftZ[2]);
            appData.setLatestZ(leftZ[0], leftZ[1], leftZ[2]);

        } else if (rightZ!=null && leftZ==null) {
            appData.setXStep1(rightZ[0]);
            appData.setYStep1(rightZ[1]);
            appData.setZStep1(rightZ[2]);
            appData.setLatestZ(rightZ[0], rightZ[1], rightZ[2]);
        } else if (leftXY!=null) {
        	// both rightZ and leftZ are set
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

        // Center X is the XY marker X shifted inward by step 3 (plus from the left marker, minus
        // from the right one), and center Y starts at the marker Y. Step 2 is the marker's offset
        // from the step-1 position in all three axes.
        if (leftXY==null && rightXY==null){
            log.info("Both left and right XY are null!");
        } else if (leftXY!=null && rightXY==null) {
            CENTERCHANNEL = new float[3];
            CENTERCHANNEL[0] = leftXY[0] + appData.getXStep3();
            CENTERCHANNEL[1] = leftXY[1];
            appData.setXStep2(leftXY[0] - appData.getXStep1());
            appData.setYStep2(leftXY[1] - appData.getYStep1());
            appData.setZStep2(leftXY[2]-appData.getZStep1());
            appData.setLeftXY(leftXY);
            // The missing side is placed 0.350 away in X at the same Y and Z, so both XY sides are
            // always set when one is measured.
            appData.setRightXY(new float[]{leftXY[0]+0.350f,leftXY[1],leftXY[2]});
            appData.setLatestXY(leftXY[0], leftXY[1], leftXY[2]);
        } else if (rightXY!=null && leftXY==null) {
            CENTERCHANNEL = new float[3];
            CENTERCHANNEL[0] = rightXY[0] - appData.getXStep3();
            CENTERCHANNEL[1] = rightXY[1];
            appData.setXStep2(rightXY[0] - appData.getXStep1());
            appData.setYStep2(rightXY[1] - appData.getYStep1());
            appData.setZStep2(rightXY[2]-appData.getZStep1());
            appData.setRightXY(rightXY);
            appData.setLeftXY(new float[]{rightXY[0]-0.350f,rightXY[1],rightXY[2]});
            appData.setLatestXY(rightXY[0], rightXY[1], rightXY[2]);

        } else {
            // check the z values from the step 1 values
            float leftXYDeltaZ = Math.abs(leftXY[2] - appData.getZStep1());
            // With both XY markers, the side whose Z is closer to the step-1 Z sets the center,
            // and ties keep the left one. Example: step-1 Z 1.00, left Z 1.02 and right Z 1.05
            // give deltas 0.02 and 0.05, so the left marker is used.
            float rightXYDeltaZ = Math.abs(rightXY[2] - appData.getZStep1());
            // first assume leftXY
            CENTERCHANNEL = new float[3];
            CENTERCHANNEL[0] = leftXY[0] + appData.getXStep3();
            CENTERCHANNEL[1] = leftXY[1];
            if (rightXYDeltaZ < leftXYDeltaZ) {
                log.info("Using right side marker positions");
                CENTERCHANNEL[0] = rightXY[0] - appData.getXStep3();
                CENTERCHANNEL[1] = rightXY[1];
            }
            // Step 2 and the latest XY follow the left marker whenever a left Z exists, regardless
            // of which side chose the center.
            if (leftZ !=null) {
                appData.setXStep2(leftXY[0] - appData.getXStep1());
                appData.setYStep2(leftXY[1] - appData.getYStep1());
                appData.setZStep2(leftXY[2]-appData.getZStep1());
                appData.setLatestXY(leftXY[0], leftXY[1], leftXY[2]);
            } else {
                appData.setXStep2(rightXY[0] - appData.getXStep1());
                appData.setYStep2(rightXY[1] - appData.getYStep1());
                appData.setZStep2(rightXY[2]-appData.getZStep1());
                appData.setLatestXY(rightXY[0], rightXY[1], rightXY[2]);

            }
            appData.setLeftXY(leftXY);
            appData.setRightXY(rightXY);
        }
 
        if (CENTERCHANNEL!=null){
        	// The Y step-3 offset is added once here, whichever side produced the center.
        	CENTERCHANNEL[1]+=appData.getYStep3();
        }



        // Without any Z marker nothing more is stored and the result is false, even when XY
        // markers were given.
        if (leftZ==null && rightZ==null){
        	CENTERCHANNEL = null;
        	return false;
        } else {

	        // Center Z is a Z-marker height plus step 3, taken only from a side that also has an
	        // XY marker. The left block runs second, so it wins when both sides qualify. If
	        // neither side qualifies the center Z keeps its initial 0.
	        if (rightZ!=null){
	            appData.setZRight(rightZ[2]);
	            appData.setRightZ(rightZ,false);
	            if (CENTERCHANNEL!=null && rightXY!=null){
	            	CENTERCHANNEL[2]=rightZ[2]+appData.getZStep3();
	            }
	        }
	        if (leftZ!=null){
	            appData.setZLeft(leftZ[2]);
	            appData.setLeftZ(leftZ,false);
	            if (CENTERCHANNEL!=null && leftXY!=null){
	            	CENTERCHANNEL[2]=leftZ[2]+appData.getZStep3();
	            }
	        }
            
            // True only when an XY marker produced a center channel; a call with Z markers alone
            // updates the model but returns false.
            if (CENTERCHANNEL!=null){
                appData.setCenterChannel(CENTERCHANNEL);
                appData.setLatestCC(CENTERCHANNEL[0], CENTERCHANNEL[1], CENTERCHANNEL[2]);

        		return true;
            } else {
            	return false;
            }
        }
    }

	/**
	 * Counts detected wall columns on each side of pixel column 640; a wall exactly at 640 counts
	 * for neither side. Returns 1 when more walls lie right of 640, -1 when more lie left, and 0
	 * on a tie or when no wall is found. Example: walls at 300, 900 and 1000 give left 1 and right
	 * 2, so the result is 1.
	 */
	public static int whereIsChannelWallWithoutMovement(ImageProcessor imgP, BufferedImage img){
    	
    	int[] foundWalls;
    	foundWalls = imgP.detectChannelWall(img);

        int foundLeft = 0;
        int foundRight = 0;
        for (int index = 0; foundWalls!=null && index < foundWalls.length; index++) {
            if (foundWalls[index] < 640) {
                foundLeft++;
            } else if (foundWalls[index] > 640) {
                foundRight++;
            }
        }

        if (foundLeft == foundRight) {
            return 0;
        } else if (foundRight > foundLeft) {
            return 1;
        } else {
            return -1;
        }
    }


    /**
     * Absolute-difference comparison, inclusive at the threshold; focusOnZMarker uses it to match
     * sharpness values to their sorted ranks.
     */
    private static boolean compareDoubles(double one, double two, double threshold){
    	return Math.abs(one-two) <=threshold ;
	}
	

    /**
     * Manual X backlash check. For six move patterns it records X after every relative move,
     * returns to the starting X, logs each position with its change from the previous one, and
     * shows a message before the next pattern.
     */
    public void backlashTest() throws InterruptedException{
        float[] xpos;
    	int index;
        // Modes 0 to 2 move +0.04 twice and then back by zero, one or two steps of 0.02; modes 3
        // to 5 mirror them in the negative direction.
        for (int mode = 0; mode<=5; mode++){
            xpos= new float[100];
            index=0;
            xpos[index++] = servoCommunicator.getXPos();
            
            if (mode==0){
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.04f);
                xpos[index++]=servoCommunicator.getXPos();
            	
            } else if (mode==1){
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.02f);
                xpos[index++]=servoCommunicator.getXPos();
            	
            } else if (mode==2){
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.02f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.02f);
                xpos[index++]=servoCommunicator.getXPos();
            	
            } else if (mode==3){
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.04f);
                xpos[index++]=servoCommunicator.getXPos();
            	
            } else if (mode==4){
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.04f);
                xpos[index++]=servoCommunicator.getXPos();

                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.02f);
                xpos[index++]=servoCommunicator.getXPos();
            	
            } else if (mode==5){
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),-0.04f);
                xpos[index++]=servoCommunicator.getXPos();
                
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.02f);
                xpos[index++]=servoCommunicator.getXPos();
                servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.02f);
                xpos[index++]=servoCommunicator.getXPos();
                	
            }
            
            // Returning to the first reading makes the final logged delta show how far the return
            // move differs from the distance travelled out.
            servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), xpos[0]);
            xpos[index++]=servoCommunicator.getXPos();
            // Listing stops at the first zero entry, which marks the unused tail of the 100-slot
            // array; a real X reading of exactly 0 would end the list there too. Example: readings
            // 10.0000 then 10.0400 log Delta = 0.0400 on the second line.
            for (int i =0; i < xpos.length && xpos[i]!=0; i++) {
                String s = String.format("X = %.4f",xpos[i]);
                if (i!=0){
                    s+=String.format(", Delta = %.4f", xpos[i]-xpos[i-1]);
                }
                log.debug(s);
            }
        	AlignmentUtil.showInfoMessage("Next");
        }
    }
    
    /**
     * Sweeps Z through 300 positions around the current height in 0.001 steps. Every frame, its
     * DFT image and a Fourier region score are saved into a new folder, and positions with scores
     * are written to data.txt. Frames are scored on a worker thread while the stage keeps moving.
     */
    public void collectZScan(String location) throws InterruptedException, IOException {
    	// Capacity 5000 with fair ordering; the producer retries each offer every second while the
    	// queue is full instead of blocking.
    	zScanQueue = new ArrayBlockingQueue<Pair<BufferedImage, String>>(5000,true);
    	zScanFinished = false;
    	int size = 300;
    	// Filled by the worker by frame count and read by the main thread after join(); join also
    	// makes the worker's writes visible to the reader.
    	double[] fourierRegion = new double[size];
    	
    	// worker that scores and stores each queued image until the scan is finished
    	Thread thread = new Thread(()->{
    		// Counts processed frames. It numbers the saved files and indexes fourierRegion, so
    		// scores are matched to positions purely by queue order.
    		int count = 0;
    		boolean outputNull = true;
            // Keeps polling until the scan has ended and the queue is empty, so frames queued just
            // before the end are still scored and saved.
            while(!zScanFinished || !zScanQueue.isEmpty()){
            	Pair<BufferedImage, String> pair = zScanQueue.poll();
            	if(pair!=null) {
            		try {
						// Sharpness_scores.txt is placed in the parent directory of the scan
						// folder and opened in append mode, so it gathers one line per frame
						// across scans.
						String parent = new java.io.File(pair.getValue()).getAbsoluteFile().getParent();
						BufferedWriter sharpnessScores = new BufferedWriter(new FileWriter(parent + "/Sharpness_scores.txt", true));
						BufferedImage img = pair.getKey();
	            		sharpnessScores.write(imgP.calcSharpnessOfImage(img, 15)+"");
	            		sharpnessScores.newLine();
	            		sharpnessScores.close();
	            		String fname = pair.getValue();
	        			// Frames go inside the scan folder as image<n>.png, and the matching
	        			// transformed frame is saved as dft<n>.png with the same number.
	        			ImageIO.write(img, "png", new File(fname + "/image" + count + ".png"));
	            		
	        			// A Hanning window is applied before the Fourier transform, and
	        			// fourierRegionScore then scores the transformed frame using the polygons
	        			// held by imJP.
	        			IplImage iplImg = imgP.convertToIplImage(img);
	        			iplImg = imgP.hanningWindow(iplImg, img.getWidth(), img.getHeight());
	        			iplImg = imgP.fourierTransform(iplImg);
	        			fourierRegion[count] = imgP.fourierRegionScore(iplImg, imJP);
	        			ImageIO.write(ImageProcessor.IplImageToBufferedImage(iplImg), "png", new File(fname + "/dft" + (count++) + ".png"));
					} catch (IOException e) {
						// A frame that fails to save is logged and skipped; count is not advanced,
						// so later frames move down one slot in fourierRegion.
						log.error("Could not pull the image: {} from the zScanQueue", pair.getValue(), e);
					}
            	} else {
            		if(outputNull) {
            			outputNull = false;
            		}
            	}
            }
    		float[] data = new float[fourierRegion.length];
    		// the best and worst image scores
    		int worst = Integer.MAX_VALUE, best = 0;
    		for(int i = 1; i < fourierRegion.length; i++) {
    			if(best < fourierRegion[i]) {
    				best = i;	
    			}
    			if(worst > fourierRegion[i]) {
    				worst = i;
    			}
    		}
    		// The scores are copied to floats and published as a single sharpness series in the
    		// model's dataset once the worker has drained the queue.
    		for(int i = 0; i < fourierRegion.length; i++) {
    			data[i] = (float)fourierRegion[i];	
    		}
            appData.setDataset_score(new float[][]{data}, new String[]{"sharpness"});
    	});
    	thread.start();
    	// Only Z changes between targets: the X and Y terms multiply by 0, so every target keeps
    	// the start X and Y. Example: start Z 2.000 gives 1.850 at index 0 and 2.149 at index 299.
    	float[] start = servoCommunicator.getPos();
    	int x = 1;
    	int y = 1;
    	float[][] targets = new float[size][3];
    	for(int i = 0; i < targets.length; i++) {
    		targets[i][1] = start[1] + (y-1) * 0;
    		targets[i][2] = start[2] + (i - size / (float)2) * .001f;
    		targets[i][0] = start[0] + (x-1) * 0;
    	}
    	// A blank cartridge ID is replaced by a fixed default in the model before it is used in
    	// the folder name.
    	String currentCartridgeId = ChipAlignmentGUI.getController().getModel().getCartridgeId();
    	if (currentCartridgeId == null || currentCartridgeId.trim().isEmpty()) {
    		ChipAlignmentGUI.getController().getModel().setCartridgeId("000000018");
    	}
    	// The folder name joins the cartridge ID, the location label and the current milliseconds,
    	// so each scan writes into a fresh relative folder.
    	String folderName = "Cartridge_" + ChipAlignmentGUI.getController().getModel().getCartridgeId().trim() +
                "_" + location + "_scantime_" + System.currentTimeMillis() + "/";
    		File folder = new File(folderName);
    		if(!folder.exists()) folder.mkdir();
    		BufferedWriter motorvalues = new BufferedWriter(new FileWriter(folder.getAbsolutePath()+"/data.txt", true));
    		String[] positions = new String[targets.length];
    		try {
    		motorvalues.write("x, y, z, sharpness\n");
    		// Only the Z axis moves per step, and the position is read back after the move so the
    		// saved text shows where the stage actually ended up.
    		for(int i = 0; i < targets.length; i++){
    			servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(),targets[i][2]);
    			positions[i] = servoCommunicator.getXPos()+" "+servoCommunicator.getYPos()+" "+servoCommunicator.getZPos();
    			boolean success = false;
    			BufferedImage image = getCamImage(false);
    			String name = folder.getAbsolutePath();
    			// offer does not block, so a full queue is retried after a one-second pause until
    			// the worker frees a slot.
    			while(!success) {
    				success = zScanQueue.offer(new Pair<BufferedImage, String>(image, name));
    				if(!success) Thread.sleep(1000);
    			}
    		}
    		} finally {
		// Set after the last frame is queued, or when the scan stops early, so the worker can
		// drain and stop. The rows reached are written once the worker has finished scoring.
		zScanFinished = true;
    		try {
		thread.join();
    		// Each row pairs the position text with the score at the same index, stopping at the
    		// first position that was not reached.
    		for(int i = 0; i < targets.length && positions[i] != null; i++){
    			motorvalues.write(positions[i]);
    			motorvalues.write(", ");
    			motorvalues.write(Double.toString(fourierRegion[i]));
    			motorvalues.newLine();
    		}
    		} finally {
    			motorvalues.close();
    		}
    		}
    }

    /**
     * Gold Z-marker alignment. It walks the global search targets, finds and focuses a Z marker,
     * checks it is not an XY marker, looks for and focuses its partner, decides the sides, saves
     * and persists the Z markers, then centers on the XY markers and moves to the computed center
     * channel. Returns true on success or after saving Z when findZOnly is set, false when targets
     * run out or a step fails.
     */
    public boolean startAutoAlignmentGold() throws InterruptedException {
        // Generate global search space for both Z Markers
        List<float[]> searchTargets = createGlobalSearchTargets();

        // The first four targets are read by index without removal and without the channel-wall
        // search. Then the first target is dropped and targets are taken from the head, so targets
        // two to four are tried again with the wall search. Example: targets A, B, C, D, E are
        // visited as A, B, C, D, then B, C, D, E.
        boolean firstRun = true;
        int searchIndex = 0;
        while (!searchTargets.isEmpty()) {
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

            // searchIndex counts visits while the size is what remains in the list, so the two
            // numbers are not a fraction of a fixed total.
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
                // channelWallSearch runs with leftSideOnly false, so a Z marker may be detected at
                // either partner wall position.
                zStatus = channelWallSearch(false, new DetectionType() {
                    @Override
                    public boolean detect() throws InterruptedException {
                        return detectZMarker();
                    }
                });
                // FAILURE means both walls were found but no marker, which ends the whole
                // alignment instead of moving on to the next target.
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
                // Position where the marker was detected, kept so the stage can return there if
                // focusing fails.
                float[] firstZMarker = new float[]{servoCommunicator.getXPos(), servoCommunicator.getYPos(), servoCommunicator.getZPos()};
                // SET AUTO EXPOSURE OFF
                if (usingAutoExposure) {
                    // Auto exposure is paused while focusing, so all compared frames share one
                    // brightness setting, and it is restored right after.
                    chipAlignmentController.setAutoExpose(false);
                }
                boolean zFocus = focusOnZMarker();
                // SET AUTO EXPOSURE ON
                if (usingAutoExposure) {
                    chipAlignmentController.setAutoExpose(true);
                }
                if (!zFocus) {
                    log.info("Failed to focus on Z Marker, returning to location it was found");
                    // Even after a failed focus the partner search still runs from here, so one
                    // focused marker of the pair is enough to continue.
                    servoCommunicator.moveAllAbsolute(firstZMarker[0], firstZMarker[1], firstZMarker[2]);
                    // still need to check for buddy
                } else {
                    // SOMETIMES AN XY MARKER CAN BE FOUND INSTEAD OF Z MARKER????????????!?!?!?
                    log.info("Successfully focused on Z Marker, recording position, making sure its not an xy marker");
                    firstZMarker = new float[]{servoCommunicator.getXPos(), servoCommunicator.getYPos(), servoCommunicator.getZPos()};
                    // Check to make sure it is a Z Marker!
                    int channelWall = whereIsChannelWallWithoutMovement(imgP, getCamImage());
                    // The wall side selects the XY detector: more walls right of column 640 tries
                    // the left-side detector, more walls left tries the right-side one, and a tie
                    // skips the check.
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
                        // Reached when the XY detection lies within 100 pixels of the frame center
                        // on both axes. During the first run the new target is inserted right
                        // after the current index; later it goes to the head of the list. Either
                        // way it is the next one visited.
                        if (firstRun) {// increase chance of randomly finding marker
                            index = searchIndex + 1;
                        }
                        log.info("The First Z Marker turned out to be an XY Marker! Adding location .5mm above to search targets.");
                        // The new target is 0.5 less in Y than the detected marker, at the same X
                        // and Z.
                        searchTargets.add(index, new float[]{firstZMarker[0], firstZMarker[1] - 0.5f, firstZMarker[2]});
                        // restart loop
                        searchIndex++;
                        continue;
                    }

                    log.info("Looking for the other Z Marker");
                    // Didn't find another Z Marker, try to find one
                    int buddy = findBuddy(firstZMarker[0]);

                    // findBuddy moves the stage itself and leaves it on the partner when one is
                    // found; its result is 0 for left, 1 for right and -1 for none.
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
                            chipAlignmentController.setAutoExpose(false);
                        }
                        zFocusBuddy = focusOnZMarker();
                        // SET AUTO EXPOSURE ON
                        if (usingAutoExposure) {
                            chipAlignmentController.setAutoExpose(true);
                        }
                        if (!zFocusBuddy) {
                            log.info("Failed to focus on the other Z Marker");
                        } else {
                            // A partner found on the left makes the first marker the right one,
                            // and the reverse, so zStatus records the side of the first marker.
                            if (buddy == 0) { // found Z Marker on Left
                                log.info("Successfully focused on the other Z Marker (left)");
                                ZMARKER_LEFT = servoCommunicator.getPos();
                                zStatus = ZMarkerStatus.RIGHT;
                            } else if (buddy == 1) { // found Z Marker on Right
                                log.info("Successfully focused on the other Z Marker (right)");
                                zStatus = ZMarkerStatus.LEFT;
                                ZMARKER_RIGHT = servoCommunicator.getPos();
                            }
                        }
                    }
                    // Success needs at least one focused marker; a marker that failed to focus is
                    // not stored.
                    if (zFocus || zFocusBuddy) {
                        // found and focused on one Z Marker
                        // not sure if this one or the buddy Z Marker is actually the Z Marker
                        // if a buddy was found then it doesnt matter, at least one of them its on the correct side of the channel
                        if (zFocus) {
                            // Determine which location was focused on
                            if (zStatus == ZMarkerStatus.UNKNOWN) {
                                // Without a partner the side is still unknown, so the stage goes
                                // back to the first marker and reads the wall side from the frame,
                                // moving to look beside it only when the frame is undecided. Walls
                                // to the right mark a left marker.
                                log.info("Successfully focused on first Z Marker, but unknown which side it is on, Figuring out which side");
                                servoCommunicator.moveAllAbsolute(firstZMarker[0], firstZMarker[1], firstZMarker[2]);
                                channelWall = whereIsChannelWallWithoutMovement(imgP, getCamImage());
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
                        // Z-only save first, so the Z markers persist in the INI even when the XY
                        // search below fails.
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
                            // Each XY marker is searched 0.5 further in Y than its Z marker and
                            // 0.05 inward in X: plus for the left marker, minus for the right.
                            log.info("Checking for XY Marker below left Z Marker at " + (ZMARKER_LEFT[0] + 0.05f) + "," + (ZMARKER_LEFT[1] + 0.5f) + "," + ZMARKER_LEFT[2]);
                            servoCommunicator.moveAllAbsolute(ZMARKER_LEFT[0] + 0.05f, ZMARKER_LEFT[1] + 0.5f, ZMARKER_LEFT[2]);
                            boolean centeredXYMarker = detectAndCenterOnXYMarkerNew(true);
                            if (!centeredXYMarker) {
                                log.info("Failed to detect/center on XY Marker below left Z Marker");
                            } else {
                                log.info("Successfully detected/centered on XY Marker below left Z Marker");
                                // XYMARKER is a shared field written by the centering routine; its
                                // values are copied because the next centering call replaces that
                                // array.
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

                        if (XYMARKER_LEFT == null && XYMARKER_RIGHT == null) {
                            log.info("Failed to detect/center on either XY Marker");
                            AlignmentUtil.showErrorMessage("Failed to detect/center on either XY Marker. Please use Manual Alignment");
                            return false;
                        } else {
                            log.info("Alignment successful! Saving results and moving to center channel.");

                            // SAVE TO INI
                            boolean success = saveResults(appData, ZMARKER_LEFT, ZMARKER_RIGHT, XYMARKER_LEFT, XYMARKER_RIGHT);
                            // The second save includes the XY markers and computes the center
                            // channel; the stage visits the left XY marker first whenever one was
                            // found.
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
            // Reached only when this target produced nothing usable, including first-run targets
            // where no Z marker was detected.
            searchIndex++;
        }
        return false;
    }

    @Override
    public void stopAlignment() {
        // Ends PDMS worker loops by setting the finished flag and emptying both queues, so workers
        // find nothing left and exit; any scores still in the output queue are discarded.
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
     * Two-pass Z focus on the triangle marker using the batch processor. The coarse pass scores
     * every tenth of 401 targets, the fine pass scores every target within 10 of the coarse best,
     * and the stage ends at the sharpest fine target.
     */
    public void alignTriangleMarker(int numThreads) throws InterruptedException {
        log.debug("Starting coarse scan");
        // Generate targets
        float[][] targets = new float[401][3];
        float[] start = servoCommunicator.getPos();
        // Z spans ±0.200 around the start in 0.001 steps, and X moves with Z by
        // ZSERVO_TO_XSERVO_RATIO; the targets[i][0] term is still 0 when read here. Example: index
        // 0 is Z start-0.200 with X shifted by -0.200 times the ratio.
        for (int i = 0; i < targets.length; i++) {
            targets[i][1] = start[1];
            targets[i][2] = start[2] + (i - 200) * 0.001f;
            targets[i][0] = start[0] + targets[i][0] + (targets[i][2] - start[2]) * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
        }

        // Do a coarse scan
        float maxFocus = -1;
        int maxIndex = 0;
        mBatchProcessor = new BatchProcessor<>(numThreads);

        int stride = 10;
        // Ceiling division: (401 + 9) / 10 = 41 frames, taken at targets 0, 10, ..., 400.
        int numSteps = (targets.length + stride - 1) / stride;
        // new batch
        mBatchProcessor.newBatch(numSteps, new BatchProcessor.TaskFunction() {
            // A frame in which no triangle is detected scores 0.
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

        // Scores come back in the order the frames were added, so the n-th score belongs to target
        // n times stride.
        List<Float> results = (List<Float>) mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        int index = 0;
        for (Float element : results) {
            // Strictly greater keeps the first of equal scores, and maxFocus starts at -1 so an
            // all-zero pass still selects index 0.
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
        // The fine window is clamped to the array. Example: a coarse best at 50 gives targets 40
        // to 60, 21 frames; a best at 0 gives 0 to 10.
        int startIndex = Math.max(0, maxIndex - scanWidth);
        int endIndex = Math.min(targets.length - 1, maxIndex + scanWidth);

        // No scoring function is passed for the fine batch, unlike the coarse one.
        mBatchProcessor.newBatch(endIndex - startIndex + 1);
        for (int i = startIndex, index2 = 0; i <= endIndex; i++, index2++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            BufferedImage test = getCamImage();
            mBatchProcessor.addImage(test, index2); // Add current image
        }

        List<Float> results2 = (List<Float>) mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        // maxFocus restarts at 0, so if every fine score is 0 the coarse best index stays
        // selected.
        maxFocus = 0;
        index = startIndex;
        for (Float element : results2) {
            if (element > maxFocus) {
                maxFocus = element;
                maxIndex = index;
            }
            index++;
        }
        // The threads are stopped here; the next caller builds a new BatchProcessor.
        mBatchProcessor.stopThreads();
        log.debug("Finished fine scan");

        servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
        log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
    }

    /**
     * Triangle focus used for non-PDMS modes. A coarse pass scores image standard deviation, finds
     * a dip between the first and last strong maxima and steps 40 targets back from it; a fine
     * pass then scores triangle-tip sharpness on a reduced image and the stage moves to the best
     * target.
     */
    public void alignTriangleMarkerSTDDEVandSMALLIMAGE(int numThreads) throws InterruptedException {
        log.debug("Starting coarse scan");
        // Generate targets
        float[][] targets = new float[401][3];
        float[] start = servoCommunicator.getPos();
        for (int i = 0; i < targets.length; i++) {
            targets[i][1] = start[1];
            targets[i][2] = start[2] + (i - 200) * 0.001f;
            targets[i][0] = start[0] + targets[i][0] + (targets[i][2] - start[2]) * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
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
                return imgP.computeImageStandardDeviation(image, null);
            }
        });

        for (int i = 0, index1 = 0; i < targets.length; i += stride, index1++) {
            servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
            BufferedImage test = getCamImage(false);
            mBatchProcessor.addImage(test, index1); // Add current image
        }

        List<Float> results = (List<Float>) mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        // outputs2 holds the coarse scores in frame order and outputs2index the target index
        // behind each frame: 0, 10, 20 and so on.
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
        // The first and last coarse slots whose suppressed value is at least 1 bound the dip
        // search.
        for (int i = 0; i < maxes.length; i++) {
            if (maxes[i] >= 1) {
                if (firstMax == -1) {
                    firstMax = i;
                }
                lastMax = i;
            }
        }
        // A first maximum within the first six slots is replaced by the first slot from 6 onward
        // with a value above 1, or by 6 when there is none, so the dip search starts past the
        // beginning of the sweep.
        if (firstMax <= 5) {
            firstMax = 6;
            for (int i = 6; i < maxes.length; i++) {
                if (maxes[i] > 1) {
                    firstMax = i;
                    break; // found first maximum
                }
            }
        }

        // Box smoothing over 3 slots damps single-frame noise before the minimum is searched.
        float[] outputsSmooth = imgP.smoothBox(outputs2, 3);

        // minimum between firstMax and lastMax
        int minimum = firstMax;
        // Less-or-equal makes the last of equal minima win.
        for (int i = firstMax; i <= lastMax; i++) {
            if (outputsSmooth[i] <= outputsSmooth[minimum]) {//less than finds minimum
                minimum = i;
            }
        }
        log.debug("Found minimum at " + minimum);
        // The minimum slot is marked in the plotted maxima series with its raw score.
        maxes[minimum] = outputs2[minimum];

        // Slot to target index, then 40 targets back, clamped at 0. Example: a minimum at slot 15
        // is target 150, giving 110.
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
        appData.setDataset_score(data, labels);

        // Fine window of ±30 targets. Example: a center of 110 scans targets 80 to 140, 61 frames.
        int scanWidth = 30;
        int startIndex = Math.max(0, maxIndex - scanWidth);
        int endIndex = Math.min(targets.length - 1, maxIndex + scanWidth);

        mBatchProcessor.newBatch(endIndex - startIndex + 1, new BatchProcessor.TaskFunction() {
            @Override
            public Object execute(ImageProcessor imgP, BufferedImage image) {
                int[] verticalSums = imgP.computeVerticalSums(image);
                // NORMALIZE vertical sums, divide by height
                for (int v = 0; v < verticalSums.length; v++) {
                    // Integer division, so each sum becomes an integer column mean.
                    verticalSums[v] /= image.getHeight();
                }

                // set every column past 400 to white
                for (int v = 0; v < verticalSums.length; v++) {
                    // Columns past 400 are painted white on the image the task receives, so tip
                    // detection only sees the left part of the frame. The camera frame stays
                    // intact because a copy is queued.
                    if (v > 400) {
                        for (int j = 0; j < image.getHeight(); j++) {
                            image.setRGB(v, j, Color.WHITE.getRGB());
                        }
                    }
                }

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
            // A copy is queued because the fine task paints over the image it receives.
            mBatchProcessor.addImage(imgP.copyImage(test), index2); // Add current image
        }

        List<Float> results2 = (List<Float>) mBatchProcessor.getResults(); // Getting blocks until all tasks are complete.

        maxFocus = 0;
        index = startIndex;
        float[] data2 = new float[results2.size()];
        int dataIndex = 0;
        for (Float element : results2) {
            // maxIndex keeps the shifted coarse guess when every fine score is 0.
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

        // The final target is approached in three moves from 0.02 below in X and Z, so the last
        // move is +0.01 in both X and Z.
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0] - 0.02f, targets[maxIndex][1], targets[maxIndex][2] - 0.02f);
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0] - 0.01f, targets[maxIndex][1], targets[maxIndex][2] - 0.01f);
        servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
        log.info("Finished Z alignment Z = " + targets[maxIndex][2]);

        // shift the values so the smallest one is zero
        float minimumValue = data2[0];
        // Fine scores are shifted so the lowest becomes 0 before plotting. Example: 3.2, 4.0 and
        // 3.5 become 0, 0.8 and 0.3.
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
        // Creates each queue on first use and empties it otherwise, so frames or scores left from
        // an earlier run are not picked up.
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
	
	/**
	 * PDMS-queue variant of the triangle focus. The coarse pass scores the standard deviation of
	 * every tenth target on numThreads workers and finds the smoothed minimum between the first
	 * and last nonzero suppressed maxima. The fine pass scores triangle sharpness from 49 to 20
	 * targets before that minimum.
	 */
	public void alignTriangleMarker2(int numThreads) throws InterruptedException {
	    initPdmsProcessingQueues();
	    
	    
		log.debug("Starting coarse scan");
		
		final int COARSE_NUM_STEPS = 401;
		float[][] targets = new float[COARSE_NUM_STEPS][3];
		
		float[] start = servoCommunicator.getPos();
		
		for(int i=0; i<targets.length; i++) {
			targets[i][1]=start[1];
			// targets.length / 2 is 200, so Z spans ±0.200 in 0.001 steps, as in
			// alignTriangleMarker.
			targets[i][2] = start[2] + (i-targets.length/2)*0.001f;
			targets[i][0] = start[0] + targets[i][0] + (targets[i][2]-start[2])*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
		}
		
		float maxFocus = -1;
		int maxIndex = 0;
		
		pdmsImageCollectionFinished = false;
		
        Thread[] threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            // Each worker polls the shared input queue, scores frames with the shared imgP and
            // posts (target index, score) pairs, running until collection is finished and the
            // input queue is empty.
            Thread thread = new Thread(() -> {
                long lastNonNull = System.currentTimeMillis();
                while (!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if (inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        // A separate copy of the frame is passed to the scorer as its debug image.
                        BufferedImage debugImage = copyImage(imageToProcess);
                        float stddev = imgP.computeImageStandardDeviation(imageToProcess, debugImage);
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), stddev));
                        lastNonNull = System.currentTimeMillis();
                    }
                    else {
                        if ((lastNonNull - System.currentTimeMillis()) > TIME_TO_GIVE_UP) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }
        
        // 41 frames at targets 0, 10, ..., 400, each queued with its target index.
        for(int i=0; i<targets.length; i+=10) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage();
            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}
        
        // Setting the flag before join lets the workers leave once the queue drains.
        pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        int numOutput = pdmsProcessingOutputQueue.size();
        log.debug("Discovered " + numOutput + " outputs");
        // Scores are placed by target index into a 401-slot array; slots without a frame stay 0.
        float[] outputs = new float[targets.length];
        for (Pair entry : pdmsProcessingOutputQueue) {
            outputs[(int) entry.getKey()] = (float) entry.getValue();
        }
        float[] compactOutputs = new float[numOutput];
        int[] compactIndices = new int[numOutput];
        int compactCount=0;
        // Zero slots are skipped when compacting, so a frame scoring exactly 0 drops out too. The
        // compact arrays are sized by the number of results received, so each dropped score leaves
        // a zero at the end.
        for(int i=0; i<outputs.length; i++) {
            if(outputs[i]==0) continue;
            compactIndices[compactCount]=i;
            compactOutputs[compactCount++]=outputs[i];
        }

        String s = "";
        for(int i=0; i<compactOutputs.length; i++) {
            s+=compactOutputs[i]+",";
        }

        // Suppression runs on the compact series, and nonzero entries are mapped back to target
        // indices through compactIndices.
        float[] maxes = imgP.nonMaximaSuppression(compactOutputs);

        int firstMax=-1, lastMax=-1;
        for(int i=0; i<maxes.length; i++) {
            if(maxes[i] != 0) {
                if(firstMax == -1) firstMax = compactIndices[i];
                lastMax = compactIndices[i];
            }
        }

        // Smoothing runs on the full 401-slot array, gaps included, with a box of 20.
        outputs = imgP.smoothBox(outputs, 20);

        // Smoothed minimum between the first and last local maximum
        int minimum = firstMax;
        // Less-or-equal makes the last of equal minima win. Example: a minimum at 250 puts
        // maxIndex at 220 and the fine pass at targets 201 to 230.
        for(int i=firstMax; i<= lastMax; i++) {
            if(outputs[i] <= outputs[minimum]) minimum=i;
        }
        maxIndex=minimum-30;

        log.debug("min="+minimum);

		log.debug("Finished coarse scan");
		
		log.debug("Starting fine scan");

        // Both queues are emptied so the fine pass sees only its own frames and scores.
        pdmsProcessingInputQueue.clear();
        pdmsProcessingOutputQueue.clear();
		
		pdmsImageCollectionFinished = false;
		
        threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            Thread thread = new Thread(() -> {
                // Fine-pass workers each build their own ImageProcessor instead of sharing imgP.
                ImageProcessor imgProcessor = new ImageProcessor();
                long lastNonNull = System.currentTimeMillis();
                while (!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if (inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        Point triangle = imgProcessor.detectTriangleDiagonal(imageToProcess);
                        float focusValue=0;
                        if(triangle != null) {
                            focusValue = imgProcessor.computeSharpnessTriangle(imageToProcess, triangle, null);
                        }
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), focusValue));
                        lastNonNull = System.currentTimeMillis();
                    }
                    else {
                        if ((lastNonNull - System.currentTimeMillis()) > TIME_TO_GIVE_UP) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }

		// The window runs from 19 before to 10 after maxIndex, clipped at 0 and at the last
		// target.
		for(int i=Math.max(maxIndex-19,0); i<=maxIndex+10 && i<targets.length; i++) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage();
            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}
		
		pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        // maxFocus still holds -1 from the start, so any fine score, 0 included, can set the
        // result; between equal scores the first one met in the queue wins.
        for (Pair entry : pdmsProcessingOutputQueue) {
            if ((float) entry.getValue() > maxFocus) {
                maxFocus = (float) entry.getValue();
                maxIndex = (int) entry.getKey();
            }
        }
		
		log.debug("Finished fine scan");

		servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);
		
		log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
	}
	
	/**
	 * Triangle focus using the small-image tip detector in both passes. The coarse pass scores
	 * targets 0 to 390 in steps of 10, the fine pass scores from 11 before to 10 after the coarse
	 * best, and the stage moves to the highest score seen in either pass.
	 */
	public void alignTriangleMarker3(int numThreads) throws InterruptedException {
        initPdmsProcessingQueues();


	    log.debug("Starting coarse scan");
		
		final int COARSE_NUM_STEPS = 401;
		float[][] targets = new float[COARSE_NUM_STEPS][3];
		
		float[] start = servoCommunicator.getPos();
		
		for(int i=0; i<targets.length; i++) {
			targets[i][1]=start[1];
			targets[i][2] = start[2] + (i-targets.length/2)*0.001f;
			targets[i][0] = start[0] + targets[i][0] + (targets[i][2]-start[2])*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
		}
		
		float maxFocus = -1;
		int maxIndex = 0;
		
		pdmsImageCollectionFinished = false;
		
        Thread[] threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            Thread thread = new Thread(() -> {
                ImageProcessor imgProcessor = new ImageProcessor();
                long lastNonNull = System.currentTimeMillis();
                while(!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if(inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        BufferedImage debugImage = copyImage(imageToProcess);
                        Point triangle = imgProcessor.findTriangleTipSmall(imageToProcess, debugImage);
                        float focusValue=0;
                        if(triangle != null) {
                            focusValue = imgProcessor.computeSharpnessTriangleSmall(imageToProcess, triangle, debugImage);
                        }
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), focusValue));
                        lastNonNull = System.currentTimeMillis();
                    }
                    else {
                        if((lastNonNull - System.currentTimeMillis()) > TIME_TO_GIVE_UP) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }
		
		// The loop bound excludes target 400, so 40 frames are queued.
		for(int i=0; i<COARSE_NUM_STEPS-1; i+=10) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage(false);

            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}

		pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        // maxFocus is carried into the fine pass without a reset, so a fine frame replaces the
        // coarse pick only when it scores higher than the best coarse frame.
        for (Pair entry : pdmsProcessingOutputQueue) {
            if ((float) entry.getValue() > maxFocus) {
                maxFocus = (float) entry.getValue();
                maxIndex = (int) entry.getKey();
            }
        }
		
		log.debug("Finished coarse scan");

		log.debug("Starting fine scan");
        pdmsProcessingInputQueue.clear();
        pdmsProcessingOutputQueue.clear();
		pdmsImageCollectionFinished = false;
		
        threads = new Thread[numThreads];
        for(int t=0; t<threads.length; t++) {
            Thread thread = new Thread(() -> {
                ImageProcessor imgProcessor = new ImageProcessor();
                long lastNonNull = System.currentTimeMillis();
                while (!pdmsImageCollectionFinished || pdmsProcessingInputQueue.size() > 0) {
                    Pair inputEntry = pdmsProcessingInputQueue.poll();
                    if (inputEntry != null) {
                        BufferedImage imageToProcess = (BufferedImage) inputEntry.getKey();
                        BufferedImage debugImage = copyImage(imageToProcess);
                        Point triangle = imgProcessor.findTriangleTipSmall(imageToProcess, debugImage);
                        float focusValue = 0;
                        if (triangle != null) {
                            focusValue = imgProcessor.computeSharpnessTriangleSmall(imageToProcess, triangle, debugImage);
                        }
                        pdmsProcessingOutputQueue.offer(new Pair(inputEntry.getValue(), focusValue));
                        lastNonNull = System.currentTimeMillis();
                    } else {
                        if ((lastNonNull - System.currentTimeMillis()) > TIME_TO_GIVE_UP) {
                            log.debug(Thread.currentThread().getName() + " gave up.");
                            break;
                        }
                    }
                }
                log.debug(Thread.currentThread().getName() + " terminated");
            }, "PDMS Processing thread " + t);

            threads[t] = thread;
            thread.start();
        }
		 // Example: a coarse best at 200 scans targets 189 to 210, 22 frames.
		 for(int i=Math.max(maxIndex-11,0); i<=maxIndex+10&& i<targets.length; i++) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1], targets[i][2]);
			BufferedImage testImage = getCamImage(false);
            pdmsProcessingInputQueue.offer(new Pair(testImage, i));
		}

        pdmsImageCollectionFinished = true;

        for (int t = 0; t < threads.length; t++) {
            threads[t].join();
        }

        for (Pair entry : pdmsProcessingOutputQueue) {
            if ((float) entry.getValue() > maxFocus) {
                maxFocus = (float) entry.getValue();
                maxIndex = (int) entry.getKey();
            }
        }

		log.debug("Finished fine scan");

		servoCommunicator.moveAllAbsolute(targets[maxIndex][0], targets[maxIndex][1], targets[maxIndex][2]);

		log.info("Finished Z alignment Z = " + targets[maxIndex][2]);
	}	
	
	/**
	 * Repeatability test for XY centering. After a gold alignment it steps through 15 positions
	 * along Z around the left XY marker, centers on the marker at each one, records the centered X
	 * and plots all iterations to a PNG.
	 */
	public void doXYConsistencyTest() throws InterruptedException {
		int iterations = AlignmentUtil.askInteger("How many iterations?", 2);

		startAutoAlignmentGold();

		// The gold result is not checked; the left XY stored in the model is used either way.
		float[] leftXYPosition = appData.getLeftXY();
	
		int width = 15;
	
		float[][] targets = new float[width][2];
		float[][] results = new float[iterations][targets.length];
	
		for(int i=0; i<width; i++) {
			// Column 1 holds Z and column 0 holds X: Z spans -0.007 to +0.007 around the marker in
			// 0.001 steps, and X follows by ZSERVO_TO_XSERVO_RATIO.
			targets[i][1] = leftXYPosition[2] + (i-width/2)*0.001f;
			targets[i][0] = leftXYPosition[0] + (i-width/2)*0.001f*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
		}
	
		for(int iteration=0; iteration<iterations; iteration++) {
	
			log.debug("Starting xy consistency iteration " + (iteration+1) + "/" + results.length);
	
			// Each iteration starts 0.03 past the first target in +X and -Z, then steps back
			// 0.015, so every sweep reaches its first target moving the same way.
			servoCommunicator.moveAllAbsolute(targets[0][0]+.03f, leftXYPosition[1], targets[0][1]-.03f);
			servoCommunicator.moveAllRelative(-0.015f, 0, 0.015f);

			for(int i=0; i<targets.length; i++) {
				servoCommunicator.moveAllAbsolute(targets[i][0],  leftXYPosition[1], targets[i][1]);
				detectAndCenterOnXYMarkerNew(true);
				// XYMARKER is reset at the start of each centering call, so a failed centering
				// records 0 here.
				results[iteration][i] = XYMARKER[0];
			}
		}

		String[] labels = new String[iterations];
		for(int i=0; i<iterations; i++) labels[i] = i+"";

	
		// Plot results to file
	
		float max=0;
		// max starting at 0 and min at Integer.MAX_VALUE let the first positive readings replace
		// both.
		float min=Integer.MAX_VALUE;

		for(int iteration=0; iteration<results.length; iteration++) {
			for(int i=0; i<results[iteration].length; i++) {
				max = Math.max(max, results[iteration][i]);
				min = Math.min(min, results[iteration][i]);
			}
		}
		BufferedImage debugImage = new BufferedImage(800,600, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = debugImage.getGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, debugImage.getWidth(), debugImage.getHeight());

		// Pixel width per sample: 800 / 15 - 1 = 52.
		final int dataWidth = debugImage.getWidth()/results[0].length-1;

		// Draw vertical grid lines
		for(int i=1; i<results[0].length; i++) {
			g.setColor(new Color(30, 30, 30));
			g.drawLine(i*dataWidth, 0, i*dataWidth, debugImage.getHeight());
		}

		// The data band is the middle three quarters of the height: offset 75 and height 450 for a
		// 600-pixel image.
		final int Y_OFFSET = debugImage.getHeight()*1/8;
		final int HEIGHT = debugImage.getHeight()*6/8;

		// Draw y axis
		g.setFont(new Font("Times", Font.PLAIN, 10));
		// One labelled grid line per 0.001 of range, from min up to max.
		for(float i=min; i<=max; i+=0.001f) {
			g.setColor(new Color(30, 30, 30));
			int y2 = (int) (Y_OFFSET + HEIGHT*(i-min)/(max-min));
			g.drawLine(0, y2, debugImage.getWidth(), y2);
			g.setColor(Color.white);
			g.drawString(i+"", 1, y2);
		}

		// Draw data
		for(int iteration=0; iteration<results.length; iteration++) {

			for(int i=1; i<results[iteration].length; i++) {
	
				int y1 = (int) (Y_OFFSET + HEIGHT*(results[iteration][i-1]-min)/(max-min));
				int y2 = (int) (Y_OFFSET + HEIGHT*(results[iteration][i]-min)/(max-min));
	
				g.setColor(new Color(255,0,0,200));
				g.drawLine((i-1)*dataWidth, y1, i*dataWidth, y2);
			}
		}
	
		g.dispose();
	
		try {
			// The file name carries the chip label and a three-digit counter from the current time
			// in units of 100 seconds.
			ImageIO.write(debugImage, "png", new File("consistency" + chipLabel+System.currentTimeMillis()/100000%1000+ ".png"));
		} catch (IOException e) {
			log.error("Writing XY consistency plot", e);
		}
	}
	
	/**
	 * Repeatability test for Z-marker focus. After a gold alignment it scores 51 positions around
	 * the left Z marker in each iteration, stores every series in the model's dataset and plots
	 * them with each iteration's peak marked.
	 */
	public void doZConsistencyTest() throws InterruptedException {
		
		int iterations = AlignmentUtil.askInteger("How many iterations?", 3);
		
		startAutoAlignmentGold();
	
		// Reads the left Z marker from the model; the gold result is not checked first.
		float[] leftGoldPosition = appData.getLeftZ();
	
		int width = 51;
	
		float[][] targets = new float[width][2];
		float[][] results = new float[iterations][targets.length];
	
		for(int i=0; i<width; i++) {
			// Z spans -0.025 to +0.025 around the marker in 0.001 steps, with X coupled through
			// the servo ratio.
			targets[i][1] = leftGoldPosition[2] + (i-width/2)*0.001f;
			targets[i][0] = leftGoldPosition[0] + (i-width/2)*0.001f*IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
		}
	
		mBatchProcessor = new BatchProcessor<>(appData.getNumThreads());
		mBatchProcessor.newBatch(targets.length, new BatchProcessor.TaskFunction() {
			@Override
			public Object execute(ImageProcessor imgP, BufferedImage image) {
				// The score is the mean of the two side sharpness values, or 0 when detection
				// returns null or two or fewer values.
				int[] zMarker = imgP.detectZMarker(image);
				double sharpness = 0;
				if(zMarker != null && zMarker.length > 2) {
					double [] sharpArray = imgP.calcSharpnessOfZMarker(image, zMarker);
					sharpness = (sharpArray[0] + sharpArray[1])/2.0;

				}
				return (float) sharpness;
			}
		});


		for(int iteration=0; iteration<iterations; iteration++) {
			
			// Same one-sided approach as the XY test, so each sweep reaches its first target from
			// the same direction.
			servoCommunicator.moveAllAbsolute(targets[0][0]+.03f, leftGoldPosition[1], targets[0][1]-.03f);
			servoCommunicator.moveAllRelative(-0.015f, 0, 0.015f);

			for(int i=0; i<targets.length; i++) {
				servoCommunicator.moveAllAbsolute(targets[i][0],  leftGoldPosition[1], targets[i][1]);
				BufferedImage img = getCamImage(true);
		    mBatchProcessor.addImage(img, i);
			}
	    // getResults is called after all frames of the iteration are queued, and the scores are
	    // copied row by row into results.
	    float[] iterationResults = AlignmentUtil.arrayFromList((List<Float>) mBatchProcessor.getResults());
			for(int i=0; i<targets.length; i++) {
			  results[iteration][i]=iterationResults[i];
      }
		}

		String[] labels = new String[iterations];
		for(int i=0; i<iterations; i++) labels[i] = i+"";
	
		appData.setDataset_score(results, labels);


		// Plot results to file
	
		float max=0;
		float min=Float.MAX_VALUE;
		
		int[] maxIndexes2 = new int[iterations]; // Index of the maximum score per iteration
			
		for(int iteration=0; iteration<results.length; iteration++) {
			for(int i=0; i<results[iteration].length; i++) {
				// Per-iteration peak index; the strict comparison keeps the earlier index on ties.
				if( results[iteration][i] > results[iteration][maxIndexes2[iteration]] ){
					maxIndexes2[iteration] = i;
				}
				max = Math.max(max, results[iteration][i]);
				min = Math.min(min, results[iteration][i]);
			}
		}


		BufferedImage debugImage = new BufferedImage(800,600, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = debugImage.getGraphics();
	

		// 800 / 51 - 1 = 14 pixels per sample.
		final int dataWidth = debugImage.getWidth()/results[0].length-1;

		// Draw vertical grid lines
		for(int i=1; i<results[0].length; i++) {
			g.setColor(new Color(30, 30, 30));
			g.drawLine(i*dataWidth, 0, i*dataWidth, debugImage.getHeight());
		}


		// Draw data
		for(int iteration=0; iteration<results.length; iteration++) {

			for(int i=1; i<results[iteration].length; i++) {
	
				int y1 = (int) (debugImage.getHeight()*1/8 + debugImage.getHeight()*6/8*(results[iteration][i-1]-min)/(max-min));
				int y2 = (int) (debugImage.getHeight()*1/8 + debugImage.getHeight()*6/8*(results[iteration][i]-min)/(max-min));
	
				if(i==maxIndexes2[iteration]) {
					// Iteration shades rise with the iteration number: with 3 iterations the
					// values are 121, 188 and 255. The peak gets a blue vertical line and its
					// iteration number.
					g.setColor(new Color(0, 0, (iteration+1)*200/iterations+55));
					g.drawLine(i*dataWidth, y2, i*dataWidth, debugImage.getHeight());
					g.setFont(new Font("Times", Font.PLAIN, 10));
					g.drawString(iteration+"", i*dataWidth+2, iteration*10);
				}
	
				g.setColor(new Color((iteration+1)*200/iterations+55,0,0));
				g.drawLine((i-1)*dataWidth, y1, i*dataWidth, y2);
			}
		}
	
		g.dispose();
	
		try {
			ImageIO.write(debugImage, "png", new File("consistency" + chipLabel+System.currentTimeMillis()/100000%1000+ ".png"));
		} catch (IOException e) {

		}
	}	

	
	/**
	 * Compares gold and PDMS alignment on the same chip: each iteration runs both and appends the
	 * center and marker positions to a tab-separated file named after the entered label.
	 */
	public void doGoldvsTriangleTest() throws InterruptedException {
    	int iterations = AlignmentUtil.askInteger("How many iterations?", 3);
    	String wolfLabel = AlignmentUtil.showInputMessage("Which Wolf?", "Beta6");
		String fileName = "goldvspdmsalignment_"+wolfLabel; 
		File file = new File(fileName + ".txt");		
		try {
			// The header is written only when the file is new, so later runs append rows under the
			// same header.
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
    			// Requires left and right Z already stored in the model; the copies let the method
    			// tell whether the gold run changed them.
    			float [] ogGoldLeft = Arrays.copyOf(appData.getLeftZ(), appData.getLeftZ().length);
    			float [] ogGoldRight = Arrays.copyOf(appData.getRightZ(), appData.getRightZ().length);
    			startAutoAlignmentGold();
     			// The gold center is read from wherever the gold alignment left the stage.
     			goldCenter = servoCommunicator.getPos();
     			// An unchanged marker is written as zeros, marking that the gold run did not
     			// update that side.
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
     			
     			// PDMS mode is turned off first, so finishAlignmentUsingTriangle uses the
     			// small-image focus variant during this PDMS alignment.
     			appData.setPDMSMode(false);
     			startAutoAlignmentPDMS();
     			pdmsCenter = servoCommunicator.getPos();
     			pdmsLeft = Arrays.copyOf(appData.getLeftZ(), appData.getLeftZ().length);
     			
     					
     			pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)));
    			pw.println(chipLabel + "\t" + goldCenter[0]  + "\t" + goldCenter[1] + "\t" + goldCenter[2] + "\t" + goldLeft[0]  + "\t" + goldLeft[1] + "\t" + goldLeft[2] + "\t" + 
    								    goldRight[0]  + "\t" + goldRight[1] + "\t" + goldRight[2] + "\t" + pdmsCenter[0]  + "\t" + pdmsCenter[1] + "\t" + pdmsCenter[2] + "\t" + pdmsLeft[0] + "\t" + pdmsLeft[1] + "\t" + pdmsLeft[2] );
    			pw.close();   	
        	} catch (IOException e1) {
        		log.error("Writing " + fileName, e1);
        	}
      	}

   	}
	
	/**
	 * Calibrates Y and then X backlash after a PDMS alignment. Y starts at the left Z marker and X
	 * just left of the center channel; both results are stored and the INI is written with false.
	 */
	public void doBacklashCalibrationXY() throws InterruptedException {
		startAutoAlignmentPDMS();
		float [] leftZ = appData.getLeftZ();
		servoCommunicator.moveAllAbsolute(leftZ[0], leftZ[1], leftZ[2]);
		// The model's auto-exposure setting is switched off here, while each per-axis routine also
		// toggles the controller's auto exposure.
		if (usingAutoExposure) { appData.setAutoExposure(false); }
		log.debug("Before backlash:" + appData.getXBacklash() + ", " + appData.getYBacklash());
		float yBacklash = doBacklashCalibrationY();
		appData.setCalibratedBacklashY(yBacklash);
		log.debug("Setting Y Backlash to " + yBacklash);
		float[] center = appData.getCenterChannel();
		// X calibration starts 0.12 left of the center channel, at the center Y, 0.02 below the
		// left Z-marker height.
		servoCommunicator.moveAllAbsolute(center[0] - .12f, center[1], leftZ[2] - 0.02f);
		float xBacklash = doBacklashCalibrationX();
		appData.setCalibratedBacklashX(xBacklash);
		log.debug("Setting X Backlash to " + xBacklash);
		try {
			iniP.updateINI(false);
		} catch (IOException e) {
			AlignmentUtil.showErrorMessage("Failed to update INI file");
		}
		if (usingAutoExposure) { appData.setAutoExposure(true); }
		log.debug("After backlash:" + appData.getXBacklash() + ", " + appData.getYBacklash());
		AlignmentUtil.showInfoMessage("Finished backlash calibration X=" + appData.getXBacklash() + ", Y=" + appData.getYBacklash()); 
	}
	
	/**
	 * Finds the Y backlash value at which one nominal position reads the same from both
	 * directions. For each candidate it moves +0.02, -0.02, -0.02, +0.02 and compares the wall
	 * readings at the start position. A coarse pass tests 10 candidates, a fine pass 15 around the
	 * best, and the result is the midpoint of the run of zero differences.
	 */
	public float doBacklashCalibrationY() throws InterruptedException {
		int top = 0;
		boolean usingAutoExposure = appData.getAutoExposure();
		if (usingAutoExposure) { chipAlignmentController.setAutoExpose(false); }
		int [][] data = new int[10][4];
		// backlashDelta is 0.010, so coarse candidates are 0.003 + h * 0.001, from 0.003 to 0.012.
		float backlashDelta = ((float)data.length) * 0.001f;
		int [] delta = new int[data.length];
		int minimumDeltaIndex = 0;
		float[] backlash = new float[data.length];
		for (int h = 0; h < data.length; h++) {
			float lash = 0.003f + (((float)h) * backlashDelta)/((float)data.length);
			backlash[h] = lash;
			appData.setYBacklash(lash);
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), .02f);
			// Each reading is the horizontal wall position returned for a fresh frame.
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
			// Readings 1 and 3 are both taken at the start position, one after a negative move and
			// one after a positive move, so their difference shows the remaining lash.
			delta[h] = Math.abs(data[h][3] - data[h][1]);
			// Strictly smaller keeps the earliest candidate among equal differences.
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
			// Fine candidates are base - 0.0015 + h * 0.0003 for h from 0 to 14. Example: base
			// 0.006 gives 0.0045 to 0.0087.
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
		// Finds the first run of zero differences: the start is the first zero and the end is the
		// entry before the next nonzero one. Example: differences 3, 1, 0, 0, 0, 2 give start 2
		// and end 4, and the result is the mean of those two candidates.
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
		// A zero run that reaches the last candidate, or no zero at all, leaves the end unset,
		// which shows a failure message and returns 0.
		if (endZeroIndex == -1) {
			log.debug("Failed to calibrate backlash");
			AlignmentUtil.showInfoMessage("Failed to calibrate backlash");
		}
		else {
			finalBacklash = (backlash2[startZeroIndex] + backlash2[endZeroIndex])/2f;
		}
		
		if (usingAutoExposure) { chipAlignmentController.setAutoExpose(true); }
		// backlash.txt is appended on every run with both scans and the chosen value.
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
			pw.println("Decided on Y backlash = " + finalBacklash);

			pw.close();   
		} catch (IOException e1) {
			log.error("Writing backlash.txt", e1);
		}
		return finalBacklash;
	}
	
	/**
	 * X counterpart of the Y calibration: it first places the channel wall at a known spot in the
	 * frame, then runs the same coarse and fine move patterns on the X axis using precise wall
	 * readings.
	 */
	public float doBacklashCalibrationX() throws InterruptedException {
		boolean usingAutoExposure = appData.getAutoExposure();
		if (usingAutoExposure) { chipAlignmentController.setAutoExpose(false); }
		int wall = 999;
		wall = imgP.getChannelWallPositionPrecise(getCamImage(false), null, true);
		servoCommunicator.moveXYRelativeCameraSpace((2 * wall), 480);
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -0.01f);
		// After the camera-space move and a 0.01 step back, X is advanced in 0.0005 steps until
		// the wall reading falls below pixel 320, so every candidate starts from a comparable
		// frame.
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
		
		if (usingAutoExposure) { chipAlignmentController.setAutoExpose(true); }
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
	
	/**
	 * Measures triangle-tip and XY-marker positions after a PDMS alignment and appends them,
	 * together with the chip label, to triangletip.txt.
	 */
	public void doTriangleTipTest() throws InterruptedException {
		startAutoAlignmentPDMS();
		servoCommunicator.moveAllAbsolute(appData.getLeftZ()[0], appData.getLeftZ()[1], appData.getLeftZ()[2]);
		BufferedImage camImage = getCamImage();

		// The first tip search passes true as its last flag and fills the columns the header
		// labels inside. The second search starts from where the first one moved, passes false and
		// fills the columns labelled outside.
		Point tipreq = imgP.findTriangleTip(imgP.copyImage(camImage), imgP.copyImage(camImage), false, false, true);
		servoCommunicator.moveXYRelativeCameraSpace(tipreq.x, tipreq.y);
		float[] leftTipPositionreq = servoCommunicator.getPos();
		// Bright spots are removed before the precise wall position is read at each stop.
		camImage = imgP.removeBrightSpots(getCamImage(false));
		int wallTipReq = imgP.getChannelWallPositionPrecise(camImage, null, true);
		
		camImage = getCamImage();
		Point tip = imgP.findTriangleTip(imgP.copyImage(camImage), imgP.copyImage(camImage), false, false, false);
		servoCommunicator.moveXYRelativeCameraSpace(tip.x, tip.y);
		float[] leftTipPosition = servoCommunicator.getPos();
		camImage = imgP.removeBrightSpots(getCamImage(false));
		int wallTip = imgP.getChannelWallPositionPrecise(camImage, null, true);
		// The XY marker is searched from the outside tip shifted by the tip-to-center Y offset.
		servoCommunicator.moveAllAbsolute(leftTipPosition[0], leftTipPosition[1] + appData.getYTipToCenter(), leftTipPosition[2]);

		detectXYMarker(true);
		float[] leftXYPos = servoCommunicator.getPos();
		camImage = imgP.removeBrightSpots(getCamImage(false));
		int wallXY = imgP.getChannelWallPositionPrecise(camImage, null, true);
		// The three positions are passed to convertToMicrometers before writing, and the Z column
		// is taken from the XY position.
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
			pw.println(leftXYPos[2] + "\t" + leftTipPosition[0] + "\t" + leftTipPosition[1] + "\t" + wallTip + "\t" + leftTipPositionreq[0] + "\t" + leftTipPositionreq[1] + "\t" + wallTipReq + "\t" +
					leftXYPos[0] + "\t" + leftXYPos[1] + "\t" + wallXY + "\t" + chipLabel);
			pw.close();   
		} catch (IOException e1) {
			log.error("Writing triangletip.txt", e1);
		}
	}

    
	/**
	 * Perform the finishing steps for alignment mode that uses Triangle Markers
	 * <p>
	 * This function is called after Triangle Markers are found in a channel
	 * @return Returns true if successfully aligned, false otherwise
	 * @throws InterruptedException Thrown if the calling thread is interrupted
	 */
	public boolean finishAlignmentUsingTriangle() throws InterruptedException
	{

		// Refocuses on the triangle, centers on its tip and takes that position as the left
		// marker, then finishes by one of three routes. COC and IMAGE_GATHER center on the COC XY
		// marker and apply a fixed move. Other modes center on the XY marker below when
		// configured, or else use the tip through saveResultsTriangleTip. Every route that does
		// not return early writes the INI.
		log.debug("Found Triangle Marker");
		//see if we're zoomed into the triangle marker
		//aka the tip is super close
		BufferedImage image = getCamImage();

		Point position = imgP.detectTriangleDiagonal(image);
		float sharpness = 0;
		if (position != null){
			sharpness = imgP.computeSharpnessTriangle(image, position,null);
		}

		//if it is kinda in focus + move closer
		if (sharpness > ImageProcessor.TRIANGLE_THRESHOLD){
			// The stage moves onto the triangle only when it is already sharp enough; a missing
			// triangle scores 0 and skips the move.
			servoCommunicator.moveXYRelativeCameraSpace(position.x, position.y);
		}
		if (usingAutoExposure) { chipAlignmentController.setAutoExpose(false);};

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

		// A missing tip leaves the stage where the focus routine ended.
		if (inTip!=null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(inTip.x, inTip.y);

		}

		if (usingAutoExposure) { chipAlignmentController.setAutoExpose(true);};

		//Store the Triangle marker position
		float[] ZMARKER_LEFT = servoCommunicator.getPos();
		// All-zero right marker used only by the position log calls below.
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
				// Copied before any later centering call replaces the shared XYMARKER array.
				XYMARKER_LEFT = new float[] {XYMARKER[0], XYMARKER[1], XYMARKER[2]};
			}

			//Check result
			if (XYMARKER_LEFT == null)
			{
				log.info("Failed to detect/center on left XY Marker");
				AlignmentUtil.showErrorMessage("Failed to detect/center on left XY Marker. Please use Manual Alignment");
				return false;
			}

			// In COC mode saveResults takes left Z from the model rather than from ZMARKER_LEFT. A
			// false save skips the moves below but does not end the method early.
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

				//Go to the center of the channel and store it
				servoCommunicator.moveAllRelative(0.3f, 0.35f, 0.037f, 5000L);
				// The center channel becomes the stage position after a fixed relative move of
				// (0.3, 0.35, 0.037) from the XY marker, replacing the value saveResults computed.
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

				// saveResults derives the center from the XY marker X plus step 3 and the model's
				// Y and Z steps; the stage visits the XY marker first and then that center.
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
				image = getCamImage();
				// The tip is searched again on a fresh frame; without one the alignment ends with
				// a manual-alignment prompt.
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

				// The position saved is the one recorded before this re-centering, with the center
				// derived from the left-tip offsets.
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
			// Reached by every route that did not return early, including those whose save
			// returned false.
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
		// Targets are taken from the head of the list; searchIndex counts visits.
		List<float[]> searchTargets = createGlobalSearchTargets();
		int searchIndex = 0;
		while(!searchTargets.isEmpty()) 
		{
			float[] searchTarget = searchTargets.remove(0);

			log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0] + "," + searchTarget[1] + "," +  searchTarget[2]);
			servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);
			
			ZMarkerStatus zStatus = null;
			

			// Only the first target tries a direct detection at the current view. Any target
			// without a direct hit goes through the left-side channel-wall search.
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

			if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE) 
			{
				searchIndex++;
				continue;
			}
			
			// A quick focus runs before the XY and triangle checks so they work on a focused
			// frame.
			focusOnImageQuick();
			
			boolean foundXY = detectXYMarker(true);
			if (foundXY) 
			{
				int wallSide = whereIsChannelWallWithoutMovement(imgP, getCamImage());
				if (wallSide == 0)
				{
					//Side could not be told from the image alone
					wallSide = whereIsChannelWallWithMovement();
				}
				
				// -1 comes back when more wall columns lie left of pixel 640; that case moves
				// -0.45 in X as well as back by the triangle-to-XY distance in Y, while any other
				// value moves in Y only.
				if (wallSide == -1) 
				{
					//Right side of image is channel wall
					//So we have the right XY Marker
					//Therefore, jump up to left Y Triangle
					log.debug("Found right XY Marker, jumping up to left Triangle Marker");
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

			// Triangle detection runs whether or not an XY marker was found, after any jump from
			// it.
			boolean foundTriangle = detectTriangle();
			
			if (!foundTriangle) 
			{
				//Try moving closer to the chip and look again
				servoCommunicator.moveRelative(servoCommunicator.getZAxis(), 0.02f);
				// Second look after moving 0.02 further in Z.
				foundTriangle = detectTriangle();
			}
			
			// Neither marker sends the search to the next target; an XY marker without a triangle
			// ends the search with false instead.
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
    	
    	// The current position is the first target, so the first search starts where the stage
    	// sits after the -0.08 Y move.
    	List<float[]> searchTargets = createGlobalSearchTargets();
		int searchIndex = 0;
		while(!searchTargets.isEmpty()) 
		{
			float[] searchTarget = searchTargets.remove(0);
			log.info("Moving to searchTarget " + searchIndex + "/" + searchTargets.size() + " at " + searchTarget[0] + "," + searchTarget[1] + "," +  searchTarget[2]); 
			servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);
			
			// Primary search: channel walls, then the sorting junction, then a triangle search
			// near it. LEFT means a triangle was found and centered.
			ZMarkerStatus zStatus = channelWallSearchUsingSortingJunction(() -> detectTriangle());
			if (zStatus == ZMarkerStatus.FAILURE)
			{
				// The saturation retry runs only while saturation mode is off. If it does not
				// find the marker, this target is still searched again along the channel wall.
				if (!appData.getSaturationMode())
				{
					//Add statistic to IWIC
					iwic.addAlignmentStatistic("saturation_mode_on_first_failure", servoCommunicator.getPos());

		    		log.info("Failed PDMS Auto-alignment, trying with Saturation mode.");
		    		ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(true);
		    		//redo the search at this target with saturation mode on
		    		servoCommunicator.moveAllAbsolute(searchTarget[0], searchTarget[1], searchTarget[2]);
		    		// The retry starts again from the same target with saturation mode on and goes
		    		// straight to finishing on success.
		    		zStatus = channelWallSearchUsingSortingJunction(() -> detectTriangle());
		    		if (zStatus != ZMarkerStatus.NOTFOUND && zStatus != ZMarkerStatus.FAILURE)
		    		{
		    			return finishAlignmentUsingTriangle();
		    		}
				}
				//Search again along the channel wall
				zStatus = channelWallSearch(true, () -> detectTriangle());


				// Result of the left-side wall search; a hit gets a quick focus before finishing
				// below.
				if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE)
				{

				}
				else
				{
					focusOnImageQuick();
				}

			}

			// NOTFOUND from the primary search skips the second search and moves on to the next
			// target.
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


		// The start position is recorded as a statistic before anything moves.
		iwic.addAlignmentStatistic("start", servoCommunicator.getPos());
		//get the cartridge ID if we are in debug mode
		if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			// In debug mode a dialog asks for the cartridge ID; a cancelled dialog leaves it
			// empty, spaces are removed, and the start time for debug names is taken here.
			TextInputDialog dg = new TextInputDialog("0");
			dg.setTitle("Enter Cartridge ID");
			dg.setHeaderText("Yeet!");
			dg.setContentText("Yeet the cartridge:");
			Optional<String> r = dg.showAndWait();
			cartridgeID = "";
			r.ifPresent(id -> {
				cartridgeID = id;
			});

			cartridgeID = cartridgeID.replaceAll(" ", "").trim();
			startCOCTime = Long.toString(Instant.now().toEpochMilli());

		}


		//Move by the configured distance before starting the COC search
		servoCommunicator.moveAllRelative(0, -ChipAlignmentGUI.getController().getModel().getMoveBeforeStartingCOCAlignment()/100, 0);

		// After a Y move of minus the configured value divided by 100 (a setting of 8 moves
		// -0.08), the COC target list holds the current position, valid stored Z markers and at
		// most the right running average, without the grid.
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
				// Second search along the left channel wall, running a quick focus before each
				// triangle check. On success the stage refocuses and moves -0.075 in X and +0.35
				// in Y before finishing.
				log.info("Failed first detection defaulting to second.");
				//try the original method
				zStatus = channelWallSearch(true, () ->
						{
							focusOnImageQuick();
							return detectTriangle();
						});

				if (zStatus != ZMarkerStatus.NOTFOUND && zStatus != ZMarkerStatus.FAILURE || zStatus == ZMarkerStatus.LEFT) {
					focusOnImageQuick();
					servoCommunicator.moveAllRelative(-0.075f, 0.35f, 0);
				}

			}

			//Nothing found at this target, try the next one
			if (zStatus == ZMarkerStatus.NOTFOUND || zStatus == ZMarkerStatus.FAILURE)
			{
				// Nothing found at this target, so the next one is tried.
				searchIndex++;
				continue;
			}

			//We found a marker and have aligned to it
			//Now let's finish on the XY marker border
			return finishCOCAlignmentByXYMarkerBorder();

		}

		return false;
	}
	
	
/**
 * Centers on the COC XY marker by its measured shape, stores it as the left XY marker, then moves
 * to the center channel by fixed offsets from the inner-marker Z found earlier. Debug mode writes
 * CSV rows and annotated images. Returns false when no inner-marker Z is known, when a debug image
 * fails to save, or when the INI write fails.
 */
public boolean finishCOCAlignmentByXYMarkerBorder() throws InterruptedException {
		
		chipAlignmentController.setAutoExpose(false);
		//Move camera over marker
		BufferedImage camImage = getCamImage();
		 // Shape elements 2 and 1 give the camera-space target, offset by -150 pixels for this
		 // first move and used directly after the second capture.
		 int[] XYMarkerShape = new ImageProcessor().getShapeOfXYMarkerFromBuffedImage(camImage);
		servoCommunicator.moveXYRelativeCameraSpace(XYMarkerShape[2]-150,XYMarkerShape[1]-150);
		// Half-second pauses let the stage settle before the next move or frame.
		Thread.sleep(500);
		//Small relative Z step
		servoCommunicator.moveRelative(servoCommunicator.getZAxis(),-0.04f);
		//Offset the position, then capture the marker again and get its shape
		servoCommunicator.moveAllAbsolute(servoCommunicator.getXPos()+(0.04f),servoCommunicator.getYPos() + (0.04f),servoCommunicator.getZPos()+(0.04f));
		// The -0.04 Z step followed by +0.04 on all axes leaves Z where it was and shifts X and Y
		// by +0.04 before this second capture.
		camImage = getCamImage();
		XYMarkerShape = new ImageProcessor().getShapeOfXYMarkerFromBuffedImage(camImage);
		servoCommunicator.moveXYRelativeCameraSpace(XYMarkerShape[2],XYMarkerShape[1]);
		Thread.sleep(500);
		String folderName = debugCOCFolder;
		File folder = new File(folderName);
		// The folder name is the current debugCOCFolder; the folder itself is created only in
		// debug mode.
		if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			//create debug folder and populate with data
		if (!folder.exists()) {
			folder.mkdir();
		}
		}
		iwic.addAlignmentStatistic("final_xy_marker", servoCommunicator.getPos());
		log.error("XY final position");
		log.error("X: "+ servoCommunicator.getXPos()+ " Y: "+ servoCommunicator.getYPos()+ " Z: "+ servoCommunicator.getZPos());
		log.info("Alignment successful! Saving results and moving to center channel.");
		float[] XYMARKER_LEFT = servoCommunicator.getPos();
		appData.setLeftXY(XYMARKER_LEFT);
		// Right Z is read from the right XY marker already in the model, which must be set before
		// this runs.
		appData.setZLeft(XYMARKER_LEFT[2]);
		appData.setZRight(appData.getRightXY()[2]);
		appData.setRightXY(appData.getRightXY());
		
		if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			//Save the motor values of the final Align Position
			try {
				BufferedWriter finalAlignedPositions = new BufferedWriter(new FileWriter(folder + "/FinalAlignmentScores.csv",true));
				finalAlignedPositions.write("Location, X, Y, Z"); finalAlignedPositions.newLine();
				finalAlignedPositions.write("XY"); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getXPos())); finalAlignedPositions.write(",");
				finalAlignedPositions.write(Float.toString(servoCommunicator.getYPos())); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getZPos()));
				finalAlignedPositions.newLine(); finalAlignedPositions.close();
			} catch(IOException e1) {
				log.error("Error saving motor values of XY final location.",e1);
			}
			
			//save pic
			BufferedImage image = getCamImage();
			String name = folder.getAbsolutePath() + "/imagexy_" + cartridgeID + "_" + ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_" + startCOCTime + ".png"; 
			try {
				Graphics2D img = image.createGraphics();
				img.setColor(Color.red);
				int xyBoxWidth= 300;
				img.drawRect((image.getWidth()/2)-(xyBoxWidth/2), (image.getHeight()/2)-(xyBoxWidth/2), xyBoxWidth, xyBoxWidth);
				//draw x/y center lines
				img.drawLine(image.getWidth(), image.getHeight()/2, 0, image.getHeight()/2);
				img.drawLine(image.getWidth()/2, image.getHeight(), image.getWidth()/2, 0);
			    ImageIO.write(image,"png",new File (name));
			} catch (IOException e) {
				log.error("Error saving picture for XY final position",e);
			}
		}
		
		//Move to center channel
		if(innerMarkerZMotorValue == 0) {
			// A value of 0 means the COC focus found no inner-marker peak.
			log.error("Failed to find Inner Marker Peak. Alignment Failed.");
			return false;
		}
		
		// Example: with both final offsets 0, the stage goes to inner-marker Z -0.015, then +0.39
		// in Y and +0.3595 in X from the XY marker.
		float xoffset = 0.0095f + appData.getFinalXOffset();
		float yoffset = appData.getFinalYOffset();
		float zoffset = -0.015f;
		// Moves run in the order Z, then Y, then X.
		servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(),innerMarkerZMotorValue+zoffset);
		servoCommunicator.moveRelative(servoCommunicator.getYAxis(),0.39f+yoffset);
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.35f+xoffset);
		appData.setCenterChannel(servoCommunicator.getPos());
		log.error("Center channel final position");
		log.error("X: "+ servoCommunicator.getXPos()+ " Y: "+ servoCommunicator.getYPos()+ " Z: "+ servoCommunicator.getZPos());

		iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
		// The applied offsets are reported along with the statistics.
		iwic.addAlignmentMotorOffsets(xoffset, yoffset, zoffset);
		
		if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			//Save the motor values of the final Align Position
			try {
				BufferedWriter finalAlignedPositions = new BufferedWriter(new FileWriter(folder + "/FinalAlignmentScores.csv",true));
				finalAlignedPositions.write("Aligned"); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getXPos())); finalAlignedPositions.write(",");
				finalAlignedPositions.write(Float.toString(servoCommunicator.getYPos())); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getZPos()));
				finalAlignedPositions.close();
			} catch(IOException e1) {
				log.error("error saving motor values of aligned location.",e1);
			}
			
			//save pic
			BufferedImage image = getCamImage();
			String name = folder.getAbsolutePath() + "/imageCenter_" + cartridgeID + "_" + ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_" + startCOCTime + ".png"; 
			Graphics2D img = image.createGraphics();
			
			int drawx = image.getWidth()/2;
			int drawy = image.getHeight()/2;
			img.setColor(Color.green);
			int height = 362;
			int width = 482;
			// Four centered reference boxes are drawn, 482 by 362 in green, 602 by 362 in cyan,
			// 200 by 150 in magenta and 300 by 300 in red, plus center lines.
			img.drawRect(drawx-(width/2), drawy-(height/2), width, height);
			img.setColor(Color.cyan);
			height = 362;
			width = 602;
			img.drawRect(drawx-(width/2), drawy-(height/2), width, height);
			img.setColor(Color.magenta);
			width=200;
			height=150;
			img.drawRect(drawx-(width/2), drawy-(height/2), width, height);
			img.setColor(Color.red);
			width = 300;
			height = 300;
			img.drawRect(drawx-(width/2), drawy-(height/2), width, height);
			img.drawLine(image.getWidth(), image.getHeight()/2, 0, image.getHeight()/2);
			img.drawLine(image.getWidth()/2, image.getHeight(), image.getWidth()/2, 0);
			
			try {
				ImageIO.write(image,"png",new File (name));  
			} catch (IOException e) {
				log.error("Error saving picture for aligned position",e);
				return false;
			}
		}
		try {
			iniP.updateINI(true);
		} catch (IOException e) {
			AlignmentUtil.showErrorMessage("Failed to update INI file");
			return false;
		}
		return true;
	}



/**
 * COC finish that centers on the XY marker by detection and scans in Y when the first centering
 * fails. It then writes debug data and moves to the center channel by fixed offsets. Returns false
 * only when no XY marker gets centered.
 */
public boolean finishCOCAlignment() throws InterruptedException {
		
		chipAlignmentController.setAutoExpose(false);
		float[] XYMARKER_LEFT = null;
		log.debug("Fixated On Square Marker");
		//Square marker should be roughly centered in the field of view; if not, scan a small area
		boolean centeredXYMarker = detectAndCenterOnXYMarkerCOC();
		if(!centeredXYMarker) {
			log.info("Failed to detect/center on XY Marker below left Triangle Marker, attempting small scan.");
			//Step along Y with growing distance until the marker is centered or the scan range is used up
			float distance = 0;
			// Scan: back 0.2 in Y, then forward in steps that grow by 0.015 each time (0.015,
			// 0.030, 0.045 and so on) while the step is below 0.2.
			servoCommunicator.moveAllRelative(0,-0.2f, 0);
			while(distance <0.2f) {
				BufferedImage camImage = getCamImage();
				 int[] xyMarker = imgP.detectXYMarkerCOC(camImage, true);
				 if(xyMarker == null) {
					 distance = distance+ 0.015f;
					 servoCommunicator.moveAllRelative(0,distance, 0);
					continue;
				}
				// Marker box coordinates below 100 or above 450 trigger a 0.1 or 0.15 correction
				// before centering again.
				if(xyMarker[2] < 100) { servoCommunicator.moveAllRelative(-0.1f,0, 0);}
				if(xyMarker[3] < 100) { servoCommunicator.moveAllRelative(0,-0.1f, 0);}
				if(xyMarker[2] > 450) { servoCommunicator.moveAllRelative(0.15f,0, 0);}
				if(xyMarker[3] > 450) { servoCommunicator.moveAllRelative(0,0.15f, 0);}
				centeredXYMarker = detectAndCenterOnXYMarkerCOC();
				if(centeredXYMarker) {
					log.info("Successfully detected/centered on XY Marker below left Triangle Marker");
					XYMARKER_LEFT = new float[] {XYMARKER[0],XYMARKER[1],XYMARKER[2]};
					break;
				}
				distance = distance+ 0.015f;
				servoCommunicator.moveAllRelative(0,distance, 0);
			}

		}else {
			// The marker was already centered once; centering again sets XYMARKER for the copy
			// below.
			centeredXYMarker =	detectAndCenterOnXYMarkerCOC();
		if(centeredXYMarker) {

			log.info("Successfully detected/centered on XY Marker below left Triangle Marker");
			XYMARKER_LEFT = new float[] {XYMARKER[0],XYMARKER[1],XYMARKER[2]};

		}
		}
		if(XYMARKER_LEFT == null) {
			log.info("Failed to detect/center on left XY Marker");
			AlignmentUtil.showErrorMessage("Failed to detect/center on left XY Marker. Please use Manual Alignment");
			return false;
		}
		log.info("Alignment successful! Saving results and moving to center channel.");
		
		appData.setLeftXY(XYMARKER_LEFT);
		appData.setZLeft(XYMARKER_LEFT[2]);
		appData.setZRight(appData.getRightXY()[2]);
		appData.setRightXY(appData.getRightXY());
		// Without a Z marker saveResults returns false after storing XY data, and COC mode
		// substitutes the stored left Z; the center channel is set from the stage position further
		// down either way.
		saveResults(appData, null, null, XYMARKER_LEFT, null);
		if (XYMARKER_LEFT != null)
			servoCommunicator.moveAllAbsolute(XYMARKER_LEFT[0], XYMARKER_LEFT[1], XYMARKER_LEFT[2]);
		//We should now be over XY Marker with triangle in view
		
		//Debug stuff
		String folderName = debugCOCFolder;
		// Debug files and images are written here whether or not debug mode is on.
		File folder = new File(folderName);
		//create debug folder and populate with data
		if (!folder.exists()) {
			folder.mkdir();
		}
		
		log.error("XY final position");
		log.error("X: "+ servoCommunicator.getXPos()+ " Y: "+ servoCommunicator.getYPos()+ " Z: "+ servoCommunicator.getZPos());

		//Save the motor values of the final Align Position
		try {
			BufferedWriter finalAlignedPositions = new BufferedWriter(new FileWriter(folder + "/FinalAlignmentScores.csv",true));
			finalAlignedPositions.write("Location, X, Y, Z"); finalAlignedPositions.newLine();
			finalAlignedPositions.write("XY"); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getXPos())); finalAlignedPositions.write(",");
			finalAlignedPositions.write(Float.toString(servoCommunicator.getYPos())); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getZPos()));
			finalAlignedPositions.newLine(); finalAlignedPositions.close();
		}catch(IOException e1) {
			log.error("Error saving motor values of XY final location.",e1);
		}

		//save pic
		BufferedImage image = getCamImage();
		String name = folder.getAbsolutePath() + "/imagexy.png"; 
		try {
			Graphics2D img = image.createGraphics();
			img.setColor(Color.red);
			int xyBoxWidth= 300;
			img.drawRect((image.getWidth()/2)-(xyBoxWidth/2), (image.getHeight()/2)-(xyBoxWidth/2), xyBoxWidth, xyBoxWidth);
			//draw x/y center lines
			img.drawLine(image.getWidth(), image.getHeight()/2, 0, image.getHeight()/2);
			img.drawLine(image.getWidth()/2, image.getHeight(), image.getWidth()/2, 0);
		    ImageIO.write(image,"png",new File (name));
		}catch (IOException e) {
			log.error("Error saving picture for XY final position",e);
		}

		//Move to center channel
		servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(),innerMarkerZMotorValue);
		// Z goes to the inner marker without the -0.015 used by the border variant, then Y moves
		// +0.39 plus the final Y offset and X +0.3 plus the final X offset.
		servoCommunicator.moveAbsolute(servoCommunicator.getYAxis(), servoCommunicator.getYPos() + 0.35f + 0.04f + appData.getFinalYOffset());
		servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), servoCommunicator.getXPos() + 0.3f + appData.getFinalXOffset());
		appData.setCenterChannel(servoCommunicator.getPos());
		
		log.error("Center channel final position");
		log.error("X: "+ servoCommunicator.getXPos()+ " Y: "+ servoCommunicator.getYPos()+ " Z: "+ servoCommunicator.getZPos());

		//Save the motor values of the final Align Position
		try {
			BufferedWriter finalAlignedPositions = new BufferedWriter(new FileWriter(folder + "/FinalAlignmentScores.csv",true));
			finalAlignedPositions.write("Aligned"); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getXPos())); finalAlignedPositions.write(",");
			finalAlignedPositions.write(Float.toString(servoCommunicator.getYPos())); finalAlignedPositions.write(","); finalAlignedPositions.write(Float.toString(servoCommunicator.getZPos()));
			finalAlignedPositions.close();
		}catch(IOException e1) {
			log.error("error saving motor values of aligned location.",e1);
		}

		//save pic
		image = getCamImage();
		name = folder.getAbsolutePath() + "/image_center.png"; 
		Graphics2D img = image.createGraphics();
		int drawx = image.getWidth()/2;
		int drawy = image.getHeight()/2;
		img.setColor(Color.green);
		int height = 362;
		int width = 482;
		img.drawRect(drawx-(width/2), drawy-(height/2), width, height);
		img.setColor(Color.cyan);
		height = 362;
		width = 602;
		img.drawRect(drawx-(width/2), drawy-(height/2), width, height);
		img.setColor(Color.magenta);
	    width=200;
		height=150;
		img.drawRect(drawx-(width/2), drawy-(height/2), width, height);
		img.setColor(Color.red);
		int xyBoxWidth= 300;
		img.drawRect((image.getWidth()/2)-(xyBoxWidth/2), (image.getHeight()/2)-(xyBoxWidth/2), xyBoxWidth, xyBoxWidth);
		//draw x/y center lines
		img.drawLine(image.getWidth(), image.getHeight()/2, 0, image.getHeight()/2);
		img.drawLine(image.getWidth()/2, image.getHeight(), image.getWidth()/2, 0);
		try {
			ImageIO.write(image,"png",new File (name));  
		} catch (IOException e) {
			log.error("Error saving picture for aligned position",e);
		}
		try {
			iniP.updateINI(true);
		} catch (IOException e) {
			AlignmentUtil.showErrorMessage("Failed to update INI file");
		}
		return true;
	}
	
	@Override
	public void run() {
		// Entry point of the alignment thread: two exposure settings are sent, the pogo LED is
		// turned on, auto exposure is remembered for the finally block, and the mode then selects
		// the routine.
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0, 5.0);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 5.0);
		ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
		
		usingAutoExposure = appData.getAutoExposure();
		boolean success = false;
		iwic.setAlignmentMode(appData.getAlignMode().toString());
		usingAutoExposure = appData.getAutoExposure();
		log.info("Starting AutoAlignment "+appData.getAlignMode().toString());
		// chipLabel defaults to unknown and is asked for only when the model requests it; an empty
		// answer also gives unknown.
		chipLabel="unknown";
		if (appData.getRequestChipName()) {
			chipLabel = AlignmentUtil.showInputMessage("What is the Chip Label?", "TCS");
			if (chipLabel.equals("")) chipLabel="unknown";
		}
				
		// Resets the camera thread's delay total before timing starts.
		servoCam.resetTotalDelay();			//Reset the total delay
		final long startTime = System.currentTimeMillis();

		try {
			// Process based on alignment type.
			if (appData.getAlignMode() == AlignmentMode.GOLD_TRIANGLE_TEST) {
				doGoldvsTriangleTest();
			} else if (appData.getAlignMode() == AlignmentMode.TRIANGLE_TIP) {
				int iterations = AlignmentUtil.askInteger("How many iterations?", 10);
				for (int i = 0; i < iterations; i++) {
					log.debug("Starting iteration " + i + " of triangle tip test");
					doTriangleTipTest();
				}
				Toolkit.getDefaultToolkit().beep();
			} else if (appData.getAlignMode() == AlignmentMode.XY_CONSISTENCY) {
				doXYConsistencyTest();
				AlignmentUtil.showInfoMessage("XY Consistency Test Completed.");
				Toolkit.getDefaultToolkit().beep();
			} else if (appData.getAlignMode() == AlignmentMode.Z_CONSISTENCY) {
				doZConsistencyTest();
				AlignmentUtil.showInfoMessage("Z Consistency Test Completed.");
				Toolkit.getDefaultToolkit().beep();
			} else if (appData.getAlignMode() == AlignmentMode.BACKLASH_TESTX) {
				doBacklashCalibrationX();
				AlignmentUtil.showInfoMessage("Backlash X Test Completed.");
			} else if (appData.getAlignMode() == AlignmentMode.BACKLASH_TESTY) {
				doBacklashCalibrationY();
				AlignmentUtil.showInfoMessage("Backlash Y Test Completed.");
			} else if (appData.getAlignMode() == AlignmentMode.CALIBRATE_BACKLASH) {
				doBacklashCalibrationXY();
				AlignmentUtil.showInfoMessage("Backlash XY Test Completed.");
			} else if (appData.getAlignMode() == AlignmentMode.Z_FOCUS) {
				// Z_FOCUS runs only the 101-position batch focus.
				focusOnZMarkerNew();

			} else if (appData.getAlignMode() == AlignmentMode.Z_SCAN) {

				// Polygons for the Fourier scoring come from file or from the epi defaults.
				if (ChipAlignmentGUI.getController().getModel().isPolygonsLoadedFromFile()) {
					imJP.loadPolygons();
				} else {
					imJP.loadPolygonDefaultsEPI();
				}
				ChipAlignmentGUI.getController().getWolfCommunicator()
				.setPogoLedStatus(false);
				ChipAlignmentGUI.getController().getWolfCommunicator()
				.setEpiLedStatus(true);
				// Exposure is tuned until the 95th-percentile pixel matches the model's epi median
				// target.
				setExposureToPercentile(95,ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());
				
				// PointerScope releases native memory tied to it when the block ends, however the
				// scan finishes.
				try (PointerScope scope = new PointerScope()){
					collectZScan("User_location");
				}
				
			} else if (appData.getAlignMode() == AlignmentMode.DETECT_ZMARKER) {
				ImageProcessor temp = new ImageProcessor(true, true);
				BufferedImage image = getCamImage();
				temp.detectZMarker(image);
				temp.detectXYMarker(image, true);
			} else if (appData.getAlignMode() == AlignmentMode.PDMS) {
				if (ChipAlignmentGUI.getController().getModel().isPolygonsLoadedFromFile()) {
					imJP.loadPolygons();
				} else {
					imJP.loadPolygonDefaultsPDMS();
				}
				// Gen2 hardware uses the epi flow; other hardware uses the triangle search.
				if (ChipAlignmentModel.getIsGen2()) {
					ChipAlignmentGUI.getController().getWolfCommunicator()
					.setPogoLedStatus(false);
					ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(true);
					setExposureToPercentile(95,ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());
					Thread.sleep(2000);
					success=autoAlignmentPDMSGen2();
				} else {
					BufferedImage b = getCamImage();
					if (appData.getSaturationMode()) {
						// In saturation mode exposure is scaled so the median pixel meets the
						// sorting-junction target. Example: target 100 and median 50 give 1000 *
						// 100 / 50 = 2000.
						medianForExposureAlg = imgP.getPercentileofPixels(b, 50);
						double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
						ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0*exposure/medianForExposureAlg, 5.0);
					}
					success=startAutoAlignmentPDMS();
					ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 5.0);
				}
				restorePogoLedAndTurnOffEpi();
				iwic.setFinishedAligning(success);
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				if (success) {
					appData.setAlignFinished();
					long endingTime = System.currentTimeMillis();
					long totalTime = endingTime - startTime;
					
					if (ChipAlignmentGUI.mExtraInfo == true) {
						AlignmentUtil.showDebugMessage("Alignment is done, time taken = "+AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
					} else {
						AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
					}
					
				} else {
					// No failure dialog when the user stopped the alignment.
					if (!ChipAlignmentGUI.getController().getModel().getStopAlign()){
						AlignmentUtil.showErrorMessage("Alignment Failed, please reinsert cartridge and try again");
					}
				}
			} else if (appData.getAlignMode() == AlignmentMode.COC || appData.getAlignMode() == AlignmentMode.IMAGE_GATHER) {
				if (ChipAlignmentGUI.getController().getModel().isPolygonsLoadedFromFile()) {
					imJP.loadPolygons();
				} else {
					imJP.loadPolygonDefaultsCOC();
				}
				try {

					// COC and IMAGE_GATHER always run with saturation mode on.
					ChipAlignmentGUI.getController().settingsViewToggleSaturationMode(true);
					success= startAutoAlignmentCOCXYOnly();
					if (success) {
						appData.setAlignFinished();
						long endingTime = System.currentTimeMillis();
						long totalTime = endingTime-startTime;
						if (ChipAlignmentGUI.mExtraInfo==true) {
							AlignmentUtil.showDebugMessage("Alignment is done, time taken = "
									+AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
						} else {
							AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
						}
					} 
					else {
						if (!ChipAlignmentGUI.getController().getModel().getStopAlign()){
							AlignmentUtil.showErrorMessage("Alignment Failed, please reinsert cartridge and try again", alertXPostition, alertYPostition);
						}
					}
				} catch (InterruptedException e) {
					log.error("Failed to auto align.",e);
				}
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				if (success) {
					// IMAGE_GATHER adds two Z scans after a successful alignment, one at the
					// center channel and one after a relative move of -0.3 in X and -0.015 in Y,
					// returning to the center after each.
					if (appData.getAlignMode() == AlignmentMode.IMAGE_GATHER) {
						collectZScan("Center");
						servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2]);
						servoCommunicator.moveAllRelative(-0.300F, -0.015F, 0.0F);
						collectZScan("PztEdge");
						servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0], appData.getCenterChannel()[1], appData.getCenterChannel()[2]);


					}
					iwic.setFinishedAligning(success);
					appData.setAlignFinished();
					long endingTime = System.currentTimeMillis();
					long totalTime = endingTime - startTime;
					if (ChipAlignmentGUI.mExtraInfo==true) {
						AlignmentUtil.showDebugMessage("Alignment is done, time taken = "+AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
					} else {
						AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
					}
				} else if (!ChipAlignmentGUI.getController().getModel().getStopAlign()){
					AlignmentUtil.showErrorMessage("Alignment Failed, please reinsert cartridge and try again",alertXPostition, alertYPostition);
				}
			} else if (appData.getAlignMode() == AlignmentMode.ANALYSIS_PDMS) {
				success = startAutoAlignmentPDMSAnalysisOnly();
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				if (success) {
					
					appData.setAlignFinished();
					long endingTime = System.currentTimeMillis();
					long totalTime = endingTime - startTime;
					if (ChipAlignmentGUI.mExtraInfo==true) {
						AlignmentUtil.showDebugMessage("Alignment is done, time taken = "+AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
					} else {
						AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
					}
				} else if (!ChipAlignmentGUI.getController().getModel().getStopAlign()){
					AlignmentUtil.showErrorMessage("Alignment Failed, please reinsert cartridge and try again",alertXPostition, alertYPostition);
				}
			} else if(appData.getAlignMode() == AlignmentMode.GOLD) {
				success = startAutoAlignmentGold();
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				// With findZOnly the stage moves to the stored Z marker shifted by step 2 in Y and
				// runs an XY detection there, and no completion message is shown.
				if (findZOnly == true) {
					AlignmentUtil.showInfoMessage("Found Z Marker; Moving to approximate location of XY.");
					if(appData.getLeftZ(true) != null) {
						servoCommunicator.moveAllAbsolute(appData.getLeftZ(true)[0], appData.getLeftZ(true)[1] + appData.getYStep2(), appData.getLeftZ(true)[2]);
						detectXYMarker(true);

					} else if (appData.getRightZ(true) != null){
						servoCommunicator.moveAllAbsolute(appData.getRightZ(true)[0], appData.getRightZ(true)[1] + appData.getYStep2(), appData.getRightZ(true)[2]);
						detectXYMarker(false);

					}
				} else {
					if (success) {
						long endingTime = System.currentTimeMillis();
						long totalTime = endingTime - startTime;
						if (ChipAlignmentGUI.mExtraInfo==true) {
							AlignmentUtil.showDebugMessage("Alignment is done, time taken = "+AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
						} else {
							AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
						}
						appData.setAlignFinished();
					}
				}
			} else if (appData.getAlignMode() == AlignmentMode.BOTH) {
				// BOTH runs gold and then PDMS regardless of the gold result and reports both
				// outcomes in one message.
				success = false;
				String infoMessage = "";
				success = startAutoAlignmentGold();
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				if (success == false) {
					infoMessage += "Failed to complete Gold Alignment, ";
				} else {
					infoMessage += "Completed Gold Alignment, ";
				}
				success = startAutoAlignmentPDMS();
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				if (success == false) {
					infoMessage += "Failed to complete PDMS Alignment.";
				} else {
					infoMessage += "Completed PDMS Alignment.";
				}
				log.error(infoMessage);
				AlignmentUtil.showInfoMessage(infoMessage);
				// Try to complete Gold and PDMS alignments, and inform
				// if succeeded or encountered error on which one.
			} else if (appData.getAlignMode() == AlignmentMode.EPI 
					|| appData.getAlignMode() == AlignmentMode.BUBBLE) {
				// EPI and BUBBLE share one flow: epi LED on, exposure tuned, quick then detailed
				// Fourier focus, which also moves to the center channel. Success is always
				// reported for these modes.
				iwic.addAlignmentStatistic("start_epi_g2", servoCommunicator.getPos());
				if (ChipAlignmentGUI.getController().getModel().isPolygonsLoadedFromFile()) {
					imJP.loadPolygonsEpi();
				} else {
					imJP.loadPolygonDefaultsEPI();
				}
				ChipAlignmentGUI.getController().getWolfCommunicator()
				.setPogoLedStatus(false);
				ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(true);
				setExposureToPercentile(95,ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());
				
				
				try (PointerScope scope = new PointerScope()){
					focusOnImageQuick();
					detailedImageFocusEpi();
				}
				
				if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
					// Debug output is written after focusing, once quickFocus and detailedFocus
					// are both set.
					createEpiDebugData();
				}
				
				restorePogoLedAndTurnOffEpi();
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(true);
				iwic.setFinishedAligning(true);

				appData.setAlignFinished();
				long endingTime = System.currentTimeMillis();
				long totalTime = endingTime - startTime;
				try {
					iniP.updateINI(true);
				} catch (IOException e1) {
					AlignmentUtil.showErrorMessage("Failed to update INI file for Epi Alignment.", alertXPostition, alertYPostition);;
				}
				if (ChipAlignmentGUI.mExtraInfo==true) {
					AlignmentUtil.showDebugMessage("Alignment is done, time taken = "+AlignmentUtil.condenseTime(totalTime), alertXPostition, alertYPostition);
				} else {
					AlignmentUtil.showInfoMessage("Alignment Complete", alertXPostition, alertYPostition);
				}
			} else {
				log.error("ERROR! Invalid alignment mode = " + appData.getAlignMode());
			}
		} catch (RuntimeException | InterruptedException | IOException e) {
			// Any runtime, interrupt or I/O error marks the alignment aborted and flags a manual
			// abort in the statistics; the finally block still restores the hardware.
			appData.setAlignAborted();
			log.error(e.getMessage(), e);
			iwic.setAlignmentManualAbort(true);
			return;
		} finally {
				restorePogoLedAndTurnOffEpi();
			// stopAlignment ends any PDMS workers, and batch threads are stopped when a
			// BatchProcessor exists.
			stopAlignment();		//stops the alignment
			if (mBatchProcessor != null) {
				mBatchProcessor.stopThreads();
			}
			appData.setIsAligning(false);
			// Auto exposure is turned back on only if it was on when the run started.
			if (usingAutoExposure) {
				try {
					chipAlignmentController.setAutoExpose(true);
				} catch (InterruptedException e) {
					log.error("Setting Auto Exposure",e);
				}
			}
			iwic.sendAlignmentStats();
			chipAlignmentController.autoAlignmentViewStop();
		}
	}
	
	/**
	 * Writes the quick-focus and detailed-focus series side by side into Sharpness_scores.csv, one
	 * row per index, in a folder named from the cartridge ID, getWolfSerial and the start time.
	 */
	private void createEpiDebugData() {
		// Both series must be set; the EPI flow fills them before calling this.
		int maxLength = Integer.max(quickFocus.length, detailedFocus.length);
	
		debugCOCFolder =  "Cartridge_" + cartridgeID + "_" + ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_" + startCOCTime;
		String folderName = debugCOCFolder;
		File folder = new File(folderName);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		try {
			
			// The file is overwritten on each call, not appended.
			BufferedWriter fourierScoresCsv = new BufferedWriter(new FileWriter(folder + "/Sharpness_scores.csv",
					false));
			fourierScoresCsv.write("quickfocus, detailedfocus");
			fourierScoresCsv.newLine();	
			// One row per index; a shorter array leaves its column empty
			for (int i = 0,j = 0; i < maxLength; i++) {
				if (i < quickFocus.length) {
					fourierScoresCsv.write(Double.toString(quickFocus[i]));
				} 
				fourierScoresCsv.write(", ");
				if (j<detailedFocus.length) {
					fourierScoresCsv.write(Double.toString(detailedFocus[j]));
					j++;
				}
				fourierScoresCsv.newLine();
			}
			fourierScoresCsv.close();
		
			
		} catch (IOException e) {
				e.printStackTrace();
		}
	}

    /**
     * Gen2 PDMS flow: focus, find the channel wall from a column-brightness profile, tune a
     * threshold so the Z-marker triangle covers about 27000 pixels, and move to its vertex. It
     * then jumps to the XY marker, centers on its centroid twice with a threshold tuned to about
     * 6400 pixels, derives the center through saveResultsTriangleTip, and approaches an adjusted
     * center in three moves.
     */
    private boolean autoAlignmentPDMSGen2() throws InterruptedException {

        // quick focus
        iwic.addAlignmentStatistic("start_pdms_g2", servoCommunicator.getPos());
        focusOnImageQuick();
        detailedImageFocusPDMSGen2();

        // removeBacklash is called after each settled position, before the frames used for
        // measurement are read.
        servoCommunicator.removeBacklash();
        setExposureToPercentile(95, ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());

        BufferedImage img = getCamImage(false);

        double[] pixelData = getAvgPixelDataVerticalLine(img);
        // Wall column from the smoothed derivative of column means; the last column means no wall
        // was found.
        int index = findWallUsingDerivative(pixelData);

        // The wall column decides which part of the frame is masked while the threshold is tuned.
        double threshold = getThresholdIgnoringCenterChannel(index);
        iwic.addAlignmentStatistic("z_marker_focused", servoCommunicator.getPos());

        img = getCamImage(false);
        //move x/y servo to triangle with white spot
        org.bytedeco.opencv.opencv_core.Point centerZMarkerPoint = imgP.getZMarkerPointPDMSGen2(img, threshold);

        if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
            Mat pic = new Mat(imgP.convertToIplImage(img));
            opencv_imgproc.line(pic, new org.bytedeco.opencv.opencv_core.Point(index, 0), new org.bytedeco.opencv.opencv_core.Point(index, img.getHeight()), new Scalar(0, 0, 0, 255));
            ImageProcessor.showImage(ImageProcessor.IplImageToBufferedImage(ImageProcessor.iplImage(pic)), "wall");
        }
        img = getCamImage(false);

        // Moves by twice the returned pixel coordinates; the XY centroid moves below use the same
        // factor.
        servoCommunicator.moveXYRelativeCameraSpace(centerZMarkerPoint.x() * 2, centerZMarkerPoint.y() * 2);

        iwic.addAlignmentStatistic("z_marker_vertex", servoCommunicator.getPos());
        servoCommunicator.removeBacklash();
        // The vertex position is captured after backlash removal and stored later as the left Z
        // marker.
        float[] ZMARKER = servoCommunicator.getPos();

        //move from the triangle vertex towards the xy marker
        servoCommunicator.moveAllRelative(0.035f, 0.63f, 0);
        // Reached after a fixed move of +0.035 in X and +0.63 in Y from the vertex; exposure is
        // then retuned to the 98th percentile.
        setExposureToPercentile(98, ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());

        // wait for things to settle
        Thread.sleep(500);
        //find xymarker
        boolean success;
        img = getCamImage(false);

        // The XY marker is searched in a 150-pixel square whose top-left corner is at (245, 165).
        int xTopLeft = 245;
        int yTopLeft = 165;
        int boxLength = 150;

        threshold = getThresholdXYMarker(xTopLeft, yTopLeft, boxLength);

        Mat xyMarker = imgP.maskXYMarkerPDMSGen2(img, xTopLeft, yTopLeft, boxLength);
        org.bytedeco.opencv.opencv_core.Point centroidCenter = imgP.xyMarkerCentroidPDMSGen2(xyMarker, xTopLeft, yTopLeft, boxLength, threshold, iwic);

        if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
            opencv_imgproc.circle(xyMarker, centroidCenter, 2, new Scalar(0, 0, 0, 255));
            ImageProcessor.showImage(ImageProcessor.IplImageToBufferedImage(ImageProcessor.iplImage(xyMarker)), "mask and centroid pre move");
        }
        // First centroid move; a second measurement and move follow to refine it.
        servoCommunicator.moveXYRelativeCameraSpace((centroidCenter.x() * 2), (centroidCenter.y() * 2));

        servoCommunicator.removeBacklash();

        img = getCamImage(false);
        //go to centroid of xymarker
        threshold = getThresholdXYMarker(xTopLeft, yTopLeft, boxLength);

        xyMarker = imgP.maskXYMarkerPDMSGen2(img, xTopLeft, yTopLeft, boxLength);
        centroidCenter = imgP.xyMarkerCentroidPDMSGen2(xyMarker, xTopLeft, yTopLeft, boxLength, threshold, iwic);

        if (ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
            opencv_imgproc.circle(xyMarker, centroidCenter, 2, new Scalar(0, 0, 0, 255));
            ImageProcessor.showImage(ImageProcessor.IplImageToBufferedImage(ImageProcessor.iplImage(xyMarker)), "mask and centroid");
        }
        servoCommunicator.moveXYRelativeCameraSpace((centroidCenter.x() * 2), (centroidCenter.y() * 2));

        iwic.addAlignmentStatistic("final_xy_marker", servoCommunicator.getPos());

        // One-second settle before the final XY position is read.
        Thread.sleep(1000);

        float XYMARKER_LEFT[] = servoCommunicator.getPos();
        xyMarker.close();
        // The XY marker position goes in as the left tip, so the center channel is this position
        // plus the left-tip-to-center offsets.
        success = saveResultsTriangleTip(appData, XYMARKER_LEFT, null);


        // Final adjustments relative to that center: -0.001 in X, -0.080 in Y and -0.032 in Z.
        float yAdjustmentGen2 = -.080f;
        float xAdjustmentGen2 = -.001f;
        float zAdjustmentGen2 = -.032f;

        //approach the adjusted center channel position in steps
        servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0] - .04f + xAdjustmentGen2, appData.getCenterChannel()[1] - .04f + yAdjustmentGen2, appData.getCenterChannel()[2] - .04f + zAdjustmentGen2);
        // The three moves approach from -0.04 and then -0.02 on all axes; the last keeps -0.02 in
        // X, so the stored center is the computed one plus (-0.021, -0.080, -0.032).
        servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0] - .02f + xAdjustmentGen2, appData.getCenterChannel()[1] - .02f + yAdjustmentGen2, appData.getCenterChannel()[2] - .02f + zAdjustmentGen2);
        servoCommunicator.moveAllAbsolute(appData.getCenterChannel()[0] - .02f + xAdjustmentGen2, appData.getCenterChannel()[1] + yAdjustmentGen2, appData.getCenterChannel()[2] + zAdjustmentGen2);
        appData.setCenterChannel(servoCommunicator.getPos());

        // The vertex position is stored as the left Z marker after the center channel is set.
        appData.setLeftZ(ZMARKER, false);
        iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
        return success;
    }

    /**
     * Tunes a grey threshold until the masked XY region has 6400 white pixels within 3% (6208 to
     * 6592), using a fresh frame each attempt. Too many pixels raise the threshold by 1% (by 1
     * after 40 attempts), too few lower it. Example: 7000 pixels at 195 give 196.95 for the next
     * try.
     */
    private double getThresholdXYMarker(int xTopLeft, int yTopLeft, int boxLength) throws InterruptedException {
        int pixelCount = 0;
        int attempts = 0;
        double threshold;
        threshold = 195;
        boolean down;
        boolean up;
        double XYPixels = 6400;

        do {
            down = false;
            up = false;
            try {
                IplImage iimg = ImageProcessor.iplImage(imgP.maskXYMarkerPDMSGen2(getCamImage(false), xTopLeft, yTopLeft, boxLength));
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
                // A failed frame grab is logged and still counts as an attempt.
                log.error("Failed to get Image", e);
            }
            attempts += 1;
        } while ((pixelCount > (1.03 * XYPixels) || pixelCount < (0.97 * XYPixels)) && attempts < 50);
        log.info("PDMS XY marker Pixel Count: {}", pixelCount);
        log.info("Threshold attempts: {}", attempts);

        // Fifty attempts without landing in the band show an error and abort the alignment through
        // an InterruptedException.
        if (attempts == 50) {
            AlignmentUtil.showErrorMessage("Alignment failed.  Try re-positioning the crosshairs on the right vertex of the triangle and re-align.", alertXPostition, alertYPostition);
            throw new InterruptedException("PDMS Alignment Failure");
        }
        // The threshold is still nudged on the attempt that lands in the band, so the returned
        // value is one step past the last one measured.
        return threshold;
    }

    /**
     * Same search as getThresholdXYMarker, starting at 220 and aiming for 27000 white pixels
     * within 3%, on a grey frame with the center channel and top pixels masked using the wall
     * column.
     */
    private double getThresholdIgnoringCenterChannel(int index) throws InterruptedException {
        int pixelCount = 0;
        int attempts = 0;
        double threshold;
        threshold = 220;
        boolean down;
        boolean up;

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

    /**
     * Returns one value per image column: the mean intensity down that column, read through the
     * indexer as (row, column). Example: a column of 10, 20 and 30 gives 20.
     */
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
                avg += indexer.get(c,r);
            }
            // Sum divided by the image height; the array has one entry per column.
            pixelData[r] = (double)avg/(double)img.getHeight();
        }

        return pixelData;
    }

    /**
     * Scans the smoothed derivative from the right edge down to column 361 for the largest rise.
     * An index is recorded only when a new maximum appears while the previous one already exceeds
     * 0.2. A peak of 0.5 or less returns the last column, which callers read as no wall.
     */
    private int findWallUsingDerivative(double[]pixelData)
    {
        double movingAvg[] = new double[pixelData.length];
        double derivative[] = new double[pixelData.length];

        calculateDerivative(pixelData, derivative);
        calculateMovingAverage(derivative, movingAvg, 11);

        int maxIndex = pixelData.length - 1;
        double maxValue = 0;
        log.info("Moving avg: ");
        // The loop stops at 360, so the leftmost 361 columns are never chosen.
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
        if(maxValue <=.5) //TODO fine tune this to prevent false positive wall
        {
            maxIndex = pixelData.length - 1;
        }
        return maxIndex;
    }

    /**
     * Forward difference; the last entry keeps its existing value, 0 for a new array.
     */
    private void calculateDerivative(double[] pixelData, double[] derivative)
    {
        for(int i=0; i<pixelData.length-1; ++i)
        {
            derivative[i] = pixelData[i+1] - pixelData[i];
        }
    }

    /**
     * Centered mean over window entries. Entries whose window would pass either end, and index
     * (window-1)/2 itself, are set to 0. Example: window 11 averages indices 6 to length-6 and
     * zeroes 0 to 5 and the last 5.
     */
    private void calculateMovingAverage(double[] data, double[]movingAvg, int window)
    {
        for(int i=0; i<data.length; ++i)
        {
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

    /**
     * Fourier-scored Z sweep of 50 steps of 0.001 starting 0.025 below the current height; scores
     * are smoothed with a 7-wide window and plotted, and the stage moves to the best X and Z.
     */
    private void detailedImageFocusPDMSGen2() throws InterruptedException {

        int times = 50;

        double fourierScore[] = new double[times];
        float xPos[] = new float[times];
        float zPos[] = new float[times];
        float offset = 0.001f;
        int best = 0;
        int worst = 0;

        BufferedImage image = getCamImage(false);
        // 0.001 * 50 * 0.5 = 0.025 down before the sweep starts.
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

        // Smoothing reads a clone and writes the original, zeroing the first four and last three
        // entries, so the best index comes from the interior. Greater-or-equal makes the last
        // equal score win.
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
        // Y stays where it is; X and Z come from the best step.
        servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best]);
    }

    /**
     * Switches back from epi to pogo lighting, sending a 10000 exposure between the LED changes
     * and -1 last.
     */
    private void restorePogoLedAndTurnOffEpi() {
        ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 10000, 5);
        ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(false);
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1, 5);

    }

    /**
     * Proportional exposure loop: starts at 100, waits half a second per frame, scales exposure by
     * target over measured percentile, and stops once a step changes it by 80 or less. Example:
     * target 200 and measured 50 turn 100 into 400, a change of 300, so another round follows.
     */
    private void setExposureToPercentile(int percentile, double desiredMedianIntensity) throws InterruptedException {
        double previousExposure = 0;

        // start with a low exposure value.
        double currentExposure = 100;
        try {
            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, currentExposure, 5);
        } catch (Exception e) {
            // A failed first send is logged and the loop still runs.
            log.error("Error getting camera settings", e);
        }

        do {
            previousExposure = currentExposure;
            // The wait comes before each frame so it is read after the previous exposure change.
            Thread.sleep(500);
            BufferedImage b = getCamImage();
            medianForExposureAlg = imgP.getPercentileofPixels(b, percentile);
            currentExposure = (currentExposure * ((desiredMedianIntensity / medianForExposureAlg)));
            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, currentExposure, 5);
        } while (Math.abs(previousExposure - currentExposure) > 80);
    }

    /**
     * Looks beside the current view: moves by a full frame width in camera space and counts walls
     * there as right, returns, moves with an X of 0 and counts walls as left, then returns to the
     * start. The result uses the same 1, -1, 0 convention as whereIsChannelWallWithoutMovement.
     */
    private int whereIsChannelWallWithMovement() throws InterruptedException {
        int foundLeft = 0, foundRight = 0;

        float[] startingPosition = servoCommunicator.getPos();

        BufferedImage image = getCamImage();
        // The camera-space target is the full width in X and half the height in Y.
        servoCommunicator.moveXYRelativeCameraSpace(image.getWidth(), image.getHeight() / 2);

        int[] foundWalls = imgP.detectChannelWall(getCamImage());
        for (int index = 0; foundWalls != null && index < foundWalls.length; index++) {
            foundRight++;
        }

        // Returning to the start before the second look makes both looks relative to the same
        // position.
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

    /**
     * Quick Z sweep that re-centers on the best frame until it is no longer among the outer two
     * positions. Default: 11 steps of 0.05 with X coupling; COC: 21 steps of 0.025; EPI, PDMS and
     * BUBBLE: 51 steps of 0.005 without X movement. EPI and BUBBLE score by Fourier region, other
     * modes with calcSharpnessOfImage.
     */
    private void focusOnImageQuick() throws InterruptedException {
        int best, worst;

        int times = 11;
        float offset = .05f;
        // Defaults: start X shift +0.125 and -0.025 in X per Z step, so X moves back as Z rises.
        // COC keeps these X values computed for the default sweep.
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

        // A pass repeats from the chosen best whenever that best lies in the first or last two
        // positions, since the peak may then lie outside the sweep.
        do {
            // Each pass starts half the sweep below the current Z. Example default: -0.25 in Z,
            // then 10 steps of +0.05.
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
                // Greater-or-equal and less-or-equal make the last equal frame the best or the
                // worst.
                if (sharpness[i] >= sharpness[best]) best = i;
                if (sharpness[i] <= sharpness[worst]) worst = i;

            }

            float data[] = new float[sharpness.length];
            for (int i = 0; i < sharpness.length; i++) {
                if (appData.getAlignMode() == AlignmentMode.EPI || appData.getAlignMode() == AlignmentMode.BUBBLE) {
                    data[i] = (float) sharpness[i];
                } else {
                    // For non-Fourier modes the plot is shown relative to the worst frame.
                    data[i] = (float) (sharpness[i] - sharpness[worst]);
                }
            }
            // quickFocus keeps the raw scores of the latest pass for the epi debug file.
            quickFocus = sharpness;
            appData.setDataset_score((new float[][]{data}), new String[]{"sharpness"});
            // EPI always moves to the best frame; other modes move there only when best minus
            // worst exceeds 1.5, otherwise they return to the original position and stop.
            if (appData.getAlignMode() == AlignmentMode.EPI && appData.getAlignMode() != AlignmentMode.BUBBLE) {
                float zoomOut = 0;
                servoCommunicator.moveAllAbsolute(xPos[best], servoCommunicator.getYPos(), zPos[best] + zoomOut);
                if (NanoGUI.returnGUI().getModel().isInternalVersion()) {
                    log.error("Quick Focus position {} {} {}", xPos[best], servoCommunicator.getYPos(), zPos[best] + zoomOut);
                }
                imgP.captureImage(getCamImage(false), "Quick focus picked best Z=" + servoCommunicator.getZPos());
            } else {
                // Example: best 12.0 and worst 10.2 differ by 1.8, so the stage moves to the best
                // frame.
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

    /**
     * Fine epi focus: nets -0.02 in Z with the last move positive, sweeps 31 steps of 0.001 and
     * smooths with a 3-wide window. The best Z is taken as the marker's left border and that plus
     * 0.05 as the inner marker, then moveToCenterChannelEpi continues.
     */
    private void detailedImageFocusEpi() throws InterruptedException {
        startCOCTime = Long.toString(Instant.now().toEpochMilli());
        // 31 steps of 1 uM each
        int times= 31;
        servoCommunicator.moveAllRelative(0,0,-0.06f);
        servoCommunicator.moveAllRelative(0,0,0.04f);

        // Position before the sweep, passed on only for logging.
        float[] xypos = servoCommunicator.getPos();
        double fourierScore[] = new double[times];
        float[] xPos = new float[times];
        float[] zPos = new float[times];
        float offset = 0.001F;
        int best = 0;
        int worst = 0;

        for (int i = 0; i < times; i++) {
            zPos[i] = servoCommunicator.getZPos();
            xPos[i] = servoCommunicator.getXPos();
            servoCommunicator.moveAllRelative(0, 0, offset);

            BufferedImage image = getCamImage(false);
            IplImage iplimg = imgP.convertToIplImage(image);

            iplimg = imgP.hanningWindow(iplimg, image.getWidth(), image.getHeight());
            iplimg = imgP.fourierTransform(iplimg);
            fourierScore[i] = imgP.fourierRegionScore(iplimg, imJP);
        }
        // A 3-wide smoothing window keeps single noisy frames from choosing the best Z.
        fourierScore = smoothGraphValues(fourierScore, 3);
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

        // Example: a best at Z 2.010 gives an inner-marker Z of 2.060.
        markerLeftBorderZMotorValue = zPos[best];
        innerMarkerZMotorValue = markerLeftBorderZMotorValue + 0.05f;
        moveToCenterChannelEpi(xypos,xPos,zPos,best);
    }

    /**
     * Finds the XY marker by background subtraction, centers on it, then moves to the center
     * channel by fixed offsets from the inner-marker Z.
     */
    private void moveToCenterChannelEpi(float[] xyMarker,float[] xPositionStack, float[] zPositionStack, int best) throws InterruptedException {
        //move left cross to center
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000, 5);	//default values 1ms, 5x

        //move to nearby cross
        servoCommunicator.moveAllAbsolute(xPositionStack[best] - 0.05f ,servoCommunicator.getYPos(),zPositionStack[best] - (float)0.05);
        // Reached after a move to 0.05 below the best focus in both X and Z.
        iwic.addAlignmentStatistic("xy_marker", servoCommunicator.getPos());
        Thread.sleep(500);

        BufferedImage b = getCamImage();
        medianForExposureAlg = imgP.getPercentileofPixels(b, 95);
        //Auto exposure algorithm (proportional controller)
        double exposure = 250;
        // Exposure is scaled so the 95th percentile aims at 250. Example: a percentile of 125
        // gives 1000 * 250 / 125 = 2000.
        ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0 * exposure / medianForExposureAlg, 5);

        // The background frame is taken 0.5 away in X and Y at the border focus height; the next
        // move returns Y to where it was.
        servoCommunicator.moveAllAbsolute(xPositionStack[best] - 0.5f,servoCommunicator.getYPos() - 0.5f  ,markerLeftBorderZMotorValue);
        BufferedImage camImageBackground = getCamImage();

        servoCommunicator.moveAllAbsolute(xPositionStack[best],servoCommunicator.getYPos() + 0.5f  ,markerLeftBorderZMotorValue);
        BufferedImage camImage = getCamImage();

        // The background frame is subtracted from the marker frame before the centroid search.
        BufferedImage subtractedImage = imgP.backgroundSubtractor(camImageBackground,camImage);

        BufferedImage maskedBorder = getCamImage();
        int pixelBorder = 150;
        // A 150-pixel border is masked so the centroid comes from the middle of the subtracted
        // image.
        maskedBorder = imgP.maskRectangle(maskedBorder, pixelBorder,pixelBorder,subtractedImage.getWidth()-(pixelBorder*2) ,subtractedImage.getHeight() -(pixelBorder*2));
        BufferedImage maskedSubtractedImage = imgP.applyMaskToBufferedImage(subtractedImage,maskedBorder);

        // The centroid routine also receives iwic along with the image.
        org.bytedeco.opencv.opencv_core.Point center = imgP.getCentroidxyMarkerEpi(maskedSubtractedImage,iwic);

        //center
        int xmoveInPixels = center.x() - 640;
        // Pixel offset from (640, 480) times the per-pixel scale gives the stage move. Example: a
        // centroid at (700, 500) gives 60 * 0.000359375 = 0.0216 in X and 20 * 0.00035417 = 0.0071
        // in Y.
        int ymoveInPixels = center.y() - 480;
        float mmPerPixelX = 0.000359375F;
        float mmPerPixelY = 0.00035416667F;
        // Overshoots by -0.06 on both axes and then returns by +0.06, so the final approach is
        // positive in X and Y.
        servoCommunicator.moveAllRelative((xmoveInPixels*mmPerPixelX) - 0.060F, (ymoveInPixels*mmPerPixelY) - 0.060F,0);
        servoCommunicator.moveAllRelative(0.060F, 0.060F,0);


        float[] xypos = servoCommunicator.getPos();
        // The centered position is stored as the left XY marker in the controller's model.
        ChipAlignmentGUI.getController().getModel().setLeftXY(xypos);
        iwic.addAlignmentStatistic("final_xy_marker", servoCommunicator.getPos());
        Thread.sleep(500);

        // Z target is the inner marker minus 0.053 (0.039 - 0.085 - 0.007).
        servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(), innerMarkerZMotorValue + 0.039F - 0.085F - 0.007F);
        // Y moves +0.302 plus the final Y offset; when laser 2 is set to FOUR_ZERO_FIVE the
        // burn-in move amount times the allowed movements is added as well.
        if (NanoGUI.returnGUI().getWolfLaserCombo().getWaveLengthLaser2().equals(WaveLength.FOUR_ZERO_FIVE)) {
            servoCommunicator.moveAbsolute(servoCommunicator.getYAxis(), servoCommunicator.getYPos() + 0.35F + 0.04F - 0.078F -  0.01F + appData.getFinalYOffset() + (((LaserBurnInMonitor.getMoveAmount() * LaserBurnInMonitor.getLaserBurnInCartridgeInfo().getAllowedMovements()))));
        } else {
            servoCommunicator.moveAbsolute(servoCommunicator.getYAxis(), servoCommunicator.getYPos() + 0.35F + 0.04F - 0.078F -  0.01F + appData.getFinalYOffset());
        }
        // X moves +0.306 plus the final X offset.
        servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), servoCommunicator.getXPos() + 0.3F + 0.015F -  0.009F + appData.getFinalXOffset());

        appData.setCenterChannel(servoCommunicator.getPos());

        log.error("Start: " + xyMarker[0] + " " + xyMarker[1] + " " + xyMarker[2] );
        log.error("End: " + servoCommunicator.getPos()[0] + " " + servoCommunicator.getPos()[1] + " " + servoCommunicator.getPos()[2]);
        iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
    }

/**
 * COC fine focus: sweeps 200 steps of 0.001 in Z, scoring four sharpness series per frame, smooths
 * them and finds up to three peaks in each. It picks the inner-marker Z near the first profile
 * peak plus a configured offset and the left-border Z near the second profile peak. Debug mode
 * writes the series and a frame at each peak, and the stage ends at the left-border Z.
 */
private void detailedImageFocus() throws InterruptedException {
		
		servoCommunicator.moveAllRelative(-0.150f, 0.000f, -0.100f); 	// move to the start position below the focus range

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

		for (int i = 0; i < times; i++) {
			zPos[i] = servoCommunicator.getZPos();
			xPos[i] = servoCommunicator.getXPos();
			
			servoCommunicator.moveAllRelative(0,0, offset);	//move 1/1000 mm

			image = getCamImage();
			COCSharpness = imgP.calcSharpnessOfImageCOCMarker(image);
			sobelsharpness[i] = imgP.calcSharpnessOfImage(image, 15);
			innerMarkerSharpness[i] = COCSharpness[0];
			sharpness[i] = COCSharpness[1];	//calculate on every loop, in order to show values and position of best values in the end
			markerLeftBorderSharpness[i] = COCSharpness[2];

			// best and worst use the raw profile series; worst is the baseline subtracted from the
			// plotted data.
			if(sharpness[i] >= sharpness[best])best = i;
			if(sharpness[i] <= sharpness[worst])worst = i;
		}

		//arbitrary smoothing window to account for noise
		double[] smoothedLaplacian = sharpness.clone();
		double[] smoothedSobel = sobelsharpness.clone();
		double[] smoothedInnerMarkerLaplacian = innerMarkerSharpness.clone();
		double[] smoothedMarkerLeftBorderLaplacian = markerLeftBorderSharpness.clone();

		// Smoothing windows come from the model: one for the profile series and another for the
		// other three.
		smoothedLaplacian = smoothGraphValues(sharpness,appData.getProfileGraphSmoothingFactorCOC());
		smoothedSobel = smoothGraphValues(sobelsharpness,appData.getOtherGraphSmoothingFactorCOC());
		smoothedInnerMarkerLaplacian = smoothGraphValues(innerMarkerSharpness,appData.getOtherGraphSmoothingFactorCOC());
		smoothedMarkerLeftBorderLaplacian = smoothGraphValues(markerLeftBorderSharpness,appData.getOtherGraphSmoothingFactorCOC());

		float[] data = new float[smoothedLaplacian.length];
		for(int i = 0; i < smoothedLaplacian.length;i++){
			// Example: smoothed values 5.0 and 7.5 with a value of 4.0 at the worst index plot as
			// 1.0 and 3.5.
			data[i] = (float)(smoothedLaplacian[i] - smoothedLaplacian[worst]);
		}
		//Find peaks in Z stack for later calculations
		int[] peakIndexes = findPeaksIndex(smoothedLaplacian, 32, 50,4);
		// Peaks must lie at least 32 indices apart for the profile and 20 for the other series;
		// within the first 50 indices a higher peak replaces the first one, and at most three
		// peaks are kept, sorted by index.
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
				// The CSV is overwritten on each run.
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
					// Each series keeps a pointer to its next peak; a matching row writes true and
					// advances the pointer, which stops at the last peak.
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
			for(int i = 0; i< zPos.length; i++){
				// Debug frames are taken by moving back to each peak's recorded X and Z.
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
		// Example: first profile peak 40, offset 50 and allowed distance 10 target index 90. Inner
		// peaks at 85 and 95 both qualify at distance 5, the sharper one wins, and a peak at 120
		// is rejected.
		int peakOffset = appData.getInnerMarkerPeakOffset();
		int allowedDistance = appData.getAllowedDistanceFromOffset();

		double sharpnessScore = 0;
		double highestSharpness = -1;
		try {
			int minDist = Integer.MAX_VALUE;
			for (int i = 0; i < innerMakerPeakIndexes.length; i++) {
				int dist = peakIndexes[0] + peakOffset - innerMakerPeakIndexes[i];
				dist = Math.abs(dist);
				sharpnessScore = innerMarkerSharpness[innerMakerPeakIndexes[i]];
				if(dist <= minDist && dist <= allowedDistance && highestSharpness < sharpnessScore) {
					highestSharpness = sharpnessScore;
					minDist = dist;
					innerMarkerZMotorValue = zPos[innerMakerPeakIndexes[i]];
				}
			}
		} catch (Exception e) {
			// An empty profile peak list throws here, which switches to the search without limits.
			log.error("Failure to find Inner Marker best focus.(No 3 peaks for profile graph) Attempting to find inner marker off of first peak.", e);
			failedToFind3rdPeak = true;
		}
		//No peak within the allowed distance from the offset
		if(innerMarkerZMotorValue == 0) {
			// A value of 0 here also covers the case of no inner peak within the allowed distance.
			log.error("Peak was not in +/- allowed distance. falling back to finding peak around offset");
			failedToFind3rdPeak = true;
		}

		try {
			// The inner peak nearest the target index is used, with no distance limit or sharpness
			// test.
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
			// With no profile peak at all the method returns without moving the stage.
			return;
		}
		//Find the sobel peak closest to the second profile peak (marker left border)
		boolean failedToFindSobelPeak = false;
		try {
			int minDist = Integer.MAX_VALUE;
			for (int i = 0; i < sobelpeakIndexes.length; i++) {
				// Needs at least two profile peaks; fewer throws and switches to the search below.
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
				// Target is the first profile peak plus half the offset. Example: 40 + 25 = 65.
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


		// The stage visits the first profile peak and then the second peak's X at the left-border
		// Z; both moves need two profile peaks.
		servoCommunicator.moveAllAbsolute(xPos[peakIndexes[1]],servoCommunicator.getYPos() ,markerLeftBorderZMotorValue);
		// The final X, Y and Z are printed to standard error.
		System.err.println("X: " + xPos[peakIndexes[1]] + "Y: " + servoCommunicator.getYPos() + "Z: " + Double.toString(markerLeftBorderZMotorValue));
	}

   //Smoothing helper function for graphs (moving average)
	private double[] smoothGraphValues(double[] arr, int oddSmoothingFactor){
		// An array shorter than the window is returned as it is, not copied.
		if(arr.length < oddSmoothingFactor)return arr;
		double[] smoothedArr = new double[arr.length];
		// Interior entries get a centered mean; then the first and last window-many entries are
		// copied from index window and from length-1-window. Example: window 3 averages indices 1
		// to n-2, then sets 0 to 2 from index 3 and the last three from index n-4.
		int half = Math.floorDiv(oddSmoothingFactor,2);

		for(int i = half; i < arr.length-half; i++){
			for( int j = -half; j<= half;j++){
				smoothedArr[i] += arr[i+j];
			}
			smoothedArr[i] /= oddSmoothingFactor;
		}

		for(int i = 0; i < oddSmoothingFactor; i++){
			smoothedArr[i] = smoothedArr[oddSmoothingFactor];
			smoothedArr[smoothedArr.length- 1 -i ] = smoothedArr[smoothedArr.length -1 -oddSmoothingFactor ];
		}

		return smoothedArr;
	}

	/**
	 * Responsible for finding the index of peaks in a array of doubles.
	 * 
	 * @param arr
	 *            the array to find peaks in.
	 * @param peakWidth
	 *            the smallest distance a peak can be from 0 or the last peak
	 * @param extendFirstPeakTo
	 *            the first peak can be extended to this position
	 * @param slopeDistance
	 *            the gap between calculating the previous and next slope
	 *            direction
	 * @return the indexes of the peaks in the array.
	 */
	private int[] findPeaksIndex(double[] arr, int peakWidth,
			int extendFirstPeakTo, int slopeDistance) {

		// A peak is an index higher than both the values slopeDistance before and after it.
		ArrayList<Integer> peaks = new ArrayList<>();

		//Assume the previous points slope is the same as the initial points slope
		int i = slopeDistance;
		boolean slope = slopeDirection(arr[i], arr[0]);
		boolean previousSlope = slopeDirection(arr[i], arr[0]);

		// Example with width 20 and extend 50: peaks at 10 (value 5) then 40 (value 8) keep only
		// 40, as it is inside the first 50 and higher. 70 (value 3) is added, 80 (value 9)
		// replaces 70 because it is within 20 and higher, and 85 (value 2) is ignored.
		for (; i < arr.length - slopeDistance; i++) {

			slope = slopeDirection(arr[i], arr[i - slopeDistance]);
			previousSlope = slopeDirection(arr[i], arr[i + slopeDistance]);

			if (slope && previousSlope) {
				// Found a new peak. Keep the peak index in a temp variable for
				// now.
				int peakIndex = i;

				// Check if there are any previous peaks
				if (peaks.size() > 0) {


					// If a peak is too close to the previous peak (ie. the two
					// peaks are less than peakWidth away)
					// keep whichever peak has the largest value
					// If the peak is larger, overwrite the previous

					if (peaks.get(peaks.size() - 1) + peakWidth < peakIndex
							&& peakIndex > extendFirstPeakTo
							|| !(arr[peakIndex] > arr[peaks.get(peaks.size() - 1)])) {

						// A lower or equal peak within the width is dropped.
						if (peaks.get(peaks.size() - 1) + peakWidth < peakIndex) {
							// Valid peak found, add to the ArrayList
							peaks.add(peakIndex);
						}

					} else {
						peaks.set(peaks.size() - 1, peakIndex);
					}

				} else {
					// This is the first peak, add it directly.
					peaks.add(peakIndex);
				}
			}
		}

		//Take just the top-3 peaks
		ArrayList<Integer> trimmedPeaks = keepTop3PeakIndexes(arr, peaks);
		//convert ArrayList<int> to int[]
		int[] peakIndexes = new int[trimmedPeaks.size()];
		int index = 0;
		for(Integer val : trimmedPeaks)
		{
			peakIndexes[index++] = val;
		}


		// Return an int[] version of the ArrayList
		if(trimmedPeaks.size()==0)
		{
			return new int[0];
		}
		return peakIndexes;
	}
	// Keeps at most the 3 highest peaks, expected from the 2 walls and the
	// center cluster, ordered by index.
	private ArrayList<Integer> keepTop3PeakIndexes(double[] arr, ArrayList<Integer> peaks) {
		//first create a hashmap to store the values of the peaks
		HashMap<Integer, Double> map = new HashMap<>();
		// The map is keyed by index, so each peak appears once.
		for (Integer peakIndex : peaks) {
			map.put(peakIndex, arr[peakIndex]);
		}

		//comparator ordering the entries by peak value
		Comparator<Map.Entry<Integer, Double>> valueComparator
				= new Comparator<Map.Entry<Integer,Double>>() {
			@Override
			public int compare(Map.Entry<Integer, Double> e1, Map.Entry<Integer, Double> e2) {
				Double v1 = e1.getValue();
				Double v2 = e2.getValue();
				return v1.compareTo(v2);
			}
		};
		//now put the entry set into a list
		Set<Map.Entry<Integer, Double>> entries = map.entrySet();
		List<Map.Entry<Integer, Double>> listOfPeaks = new ArrayList<>(entries);
		//sort the list
		Collections.sort(listOfPeaks, valueComparator.reversed());
		//if there are more than 3 peaks, remove the ones below the top 3
		if(listOfPeaks.size()>3)
		{
			// The list is sorted high to low, so removing from the end drops the lowest peaks.
			for(int i=listOfPeaks.size() - 1; i>=3; i--)
			{
				listOfPeaks.remove(i);
			}
		}
		//sort the peaks by index
		ArrayList<Integer> sortedPeakCopy = new ArrayList<>();
		for(int i=0; i<listOfPeaks.size(); i++)
		{
			sortedPeakCopy.add(listOfPeaks.get(i).getKey());
		}
		// Back to index order, so callers can read the first and second peak by position.
		Collections.sort(sortedPeakCopy);
		//return the sorted peaks
		return sortedPeakCopy;
	}

	/**
	 * Responsible for testing if the current value is higher or lower than the
	 * previous or next value
	 * 
	 * @param val
	 *            current value to look for change at
	 * @param previous
	 *            the value at the previous index
	 * @return true or false depending on if the current value is higher (+ve
	 *         slope direction) than the previous
	 */
	private boolean slopeDirection(double val, double previous) {
		return (val - previous) > 0;
	}

	/**
	 * Single-pass Z-marker focus: 101 positions over ±0.050 in Z with coupled X, scored on the
	 * batch processor. The series go to the dataset, a debug plot is written, and the stage moves
	 * to the frame with the highest first sharpness value. Returns true in every case that does
	 * not throw.
	 */
	private boolean focusOnZMarkerNew() throws InterruptedException {
		log.trace("Beginning focus on Z Marker.");
		mBatchProcessor = new BatchProcessor<>(appData.getNumThreads());
		BatchProcessor.TaskFunction func = new BatchProcessor.TaskFunction() {

			@Override
			public Object execute(ImageProcessor imgPr, BufferedImage image) {
				int[] point = imgPr.detectZMarker(image);
				// Frames without a full marker detection score {0, 0}.
				if (point == null || point.length <= 2) {
					return new double[] { 0, 0 };
				}
				return imgPr.calcSharpnessOfZMarker(image, point);
			}
		};
		float offset = .001f;
		int stageTimes = 101;

		float xPos = this.servoCommunicator.getXPos();
		float yPos = this.servoCommunicator.getYPos();
		float zPos = this.servoCommunicator.getZPos();

		float[][] targets = new float[stageTimes][3];

		for (int i = 0; i < targets.length; i++) {
			// delta runs from -0.050 at index 0 to +0.050 at index 100.
			float delta = offset * (i - targets.length / 2);
			targets[i][1] = yPos;
			targets[i][2] = zPos+ delta;
			targets[i][0] = xPos + IServoCommunicator.ZSERVO_TO_XSERVO_RATIO * delta;
		}

		mBatchProcessor.newBatch(targets.length, func);
		for (int i = 0; i < targets.length; i++) {
			servoCommunicator.moveAllAbsolute(targets[i][0], targets[i][1],
					targets[i][2]);
			mBatchProcessor.addImage(getCamImage(), i);
		}
		List<Object> results = (List<Object>) mBatchProcessor.getResults();
		mBatchProcessor.stopThreads();

		// Rows are padded with zeros to the longest result and at least the four columns read
		// below, and results is emptied while being copied.
		int rowLength = 4;
		for (Object result : results) {
			rowLength = Math.max(rowLength, ((double[]) result).length);
		}
		double[][] resultsArray = new double[results.size()][rowLength];
		double max = 0;
		double min = Double.MAX_VALUE;
		int maxIndex = 0;

		for (int i = 0; i < resultsArray.length; i++) {
			// remove(0) empties results while copying; each row is padded with zeros to rowLength.
			resultsArray[i] = Arrays.copyOf((double[]) results.remove(0), rowLength);
			// Strictly greater keeps the first of equal peaks.
			if (resultsArray[maxIndex][0] < resultsArray[i][0]) {
				maxIndex = i;
			}
			max = Math.max(max, resultsArray[i][0]);
			min = Math.min(min, resultsArray[i][0]);
		}

		// Transposed so each column becomes one series for setDataset_score.
		double[][] resultsInvert = new double[resultsArray[0].length][resultsArray.length];

		for (int i = 0; i < resultsArray.length; i++) {
			for (int j = 0; j < resultsArray[0].length; j++) {
				resultsInvert[j][i] = resultsArray[i][j];
			}
		}

		// The first four series are passed to setDataset_score; padding guarantees that rows 0 to
		// 3 exist.
		appData.setDataset_score(resultsInvert[0], resultsInvert[1],
				resultsInvert[2], resultsInvert[3]);

		// The plot uses 2 pixels per position and is 500 pixels tall.
		BufferedImage debugOutput = new BufferedImage(resultsArray.length * 2,
				500, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = debugOutput.getGraphics();

		for (int i = 0; i < resultsArray.length - 1; i++) {
			g.setColor(Color.red);
			g.drawLine(
					i * 2,
					(int) (debugOutput.getHeight() * 1 / 5 + debugOutput
							.getHeight() * 3 / 5
							* (resultsArray[i][2] - min) / (max - min)), i * 2
							+ 1, (int) (debugOutput.getHeight() * 1 / 5
							+ debugOutput.getHeight() * 3 / 5
							* (resultsArray[i + 1][2] - min) / (max - min)));
		}

		g.dispose();
		try {
			ImageIO.write(debugOutput, "png",
					new File("debugOutput" + System.currentTimeMillis() / 1000
							+ ".png"));
		} catch (IOException e) {
			log.error("Writing debugOutput image", e);
		}

		// The stage moves to the stored target of the best frame, including its coupled X.
		servoCommunicator.moveAllAbsolute(targets[maxIndex][0],
				targets[maxIndex][1], targets[maxIndex][2]);
		return true;
	}

	/**
	 * Attempts to focus on the ZMarker at the wall of the channel. Does a very
	 * coarse focus search followed by a smaller more accurate focus search,
	 * then a very small more accurate focus search.
	 * 
	 * @return true for success
	 * @throws InterruptedException
	 */
	private boolean focusOnZMarker() throws InterruptedException {

		// Three stages of 11 positions each at 0.035, 0.005 and 0.001 spacing; each stage repeats
		// until the best is away from the edges and then narrows around it.
		log.trace("Beginning focus on Z Marker.");
		// Focus on Z-Marker.
		// Number of positions sampled in each stage.
		int[] stageTimes = { 11, 11, 11 };
		// Scale of the moves. Units not important.
		float[] offset = { .035f, .005f, .001f };
		// Sharpness values for both sides of the channel.
		HashMap<Integer, Double> top = new HashMap<Integer, Double>();
		HashMap<Integer, Double> bot = new HashMap<Integer, Double>();
		// Score of the stage.
		int[] score = new int[stageTimes[0]];
		float[] xPos = new float[stageTimes[0]];
		float[] yPos = new float[stageTimes[0]];
		float[] zPos = new float[stageTimes[0]];

		// index of the current best position.
		int best = 0;
		// Start on the first stage.
		int stage = 0;
		// Set this as the current pos till we find a new best pos.
		float[] bestPosition = servoCommunicator.getPos();
		// Thread pool to do the sharpness calcs.
		mBatchProcessor = new BatchProcessor<Object>(appData.getNumThreads());

		// The task that will be ran in the thread pool.
		BatchProcessor.TaskFunction function = new BatchProcessor.TaskFunction() {

			@Override
			public Object execute(ImageProcessor imgP, BufferedImage image) {
				int zmark[] = imgP.detectZMarker(image);
				double rtn[] = { 0, 0 };
				if (zmark != null && zmark.length > 2) {
					rtn = imgP.calcSharpnessOfZMarker(image, zmark);
				}
				return rtn;
			}

		};
		// While we have not searched all the stages.
		while (stage <= 2) {
			log.trace("Starting stage " + stage + "/2 of focus on ZMarker");

			// if we chose the last pos last time then go around again.
			do {

				// move back to the best pos
				servoCommunicator.moveAllAbsolute(bestPosition[0],
						bestPosition[1], bestPosition[2]);

				// Each pass first re-centers on the marker in XY; the new X and Y become the sweep
				// center while Z keeps the best value.
				int zmark[] = imgP.detectZMarker(getCamImage());
				if(zmark != null)
				{
					servoCommunicator.moveXYRelativeCameraSpace(zmark[0],zmark[1]);
				}				
				// update the best position to the most recent one in case it has
				// moved
				bestPosition[0] = servoCommunicator.getXPos();
				bestPosition[1] = servoCommunicator.getYPos();

				// stores the data values that will be displayed to the user.
				float[][] graphData = new float[3][stageTimes[stage]];
				// stores the position of the stage as we move it.
				float[][] targets = new float[stageTimes[stage]][2];
				// generate the test positions.
				float yTarget = bestPosition[1];
				// Eleven positions from -5 to +5 steps. Example stage 0: Z from -0.175 to +0.175
				// around the best, X shifted by the servo ratio times the same amount.
				for (int i = 0; i < targets.length; i++) {
					targets[i][1] = bestPosition[2]
							+ (i - targets.length / 2) * offset[stage];
					targets[i][0] = bestPosition[0] + (i - targets.length / 2)
							* offset[stage] * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
				}

				servoCommunicator.moveAllAbsolute(targets[0][0], yTarget,
						targets[0][1]);

				//shake the microscope and reset to the beginning
				servoCommunicator.moveAllRelative(0.02f, 0, -0.02f);
				// After going to the first target the stage moves +0.02 X and -0.02 Z, then -0.01
				// X and +0.01 Z, ending 0.01 away; the first loop move brings it back to the
				// target.
				servoCommunicator.moveAllRelative(-0.01f, 0, 0.01f);

				// start a new batch of sharpness calculations.
				mBatchProcessor.newBatch(stageTimes[stage], function);

				String stageDebugOutput = "Stage = " + stage + ", ";

				// loop over all the positions of this stage.
				for (int i = 0; i < stageTimes[stage]; i++) {
					// move to the next position.
					servoCommunicator.moveAllAbsolute(targets[i][0], yTarget,
							targets[i][1]);

					// queue the image for processing.
					mBatchProcessor.addImage(getCamImage(), i);
				}

				List<Object> results = (List<Object>) mBatchProcessor.getResults();
				for (int i = 0; i < results.size(); i++) {
					double[] sharpness = (double[]) results.get(i);
					// top and bot hold the two side sharpness values by position index and are
					// overwritten on each pass.
					top.put(i, sharpness[0]);
					bot.put(i, sharpness[1]);

					graphData[0][i] = (float) sharpness[0];
					graphData[1][i] = (float) sharpness[1];

					xPos[i] = targets[i][0];
					yPos[i] = yTarget;
					zPos[i] = targets[i][1];
					if (sharpness[0] == 0) {
						stageDebugOutput += "/";
					} else {
						stageDebugOutput += "#";
					}
				}

				log.trace(stageDebugOutput);

				// dump the results to arrays and sort to determine a score.
				double[] temp_top = new double[stageTimes[stage]];
				double[] temp_bot = new double[stageTimes[stage]];

				for (int i = 0; i < stageTimes[stage]; i++) {
					temp_top[i] = top.get(i);
					temp_bot[i] = bot.get(i);
				}

				Arrays.sort(temp_top);
				Arrays.sort(temp_bot);

				// Rank scoring: each position adds its rank in the sorted top values and in the
				// sorted bottom values, 0 for the lowest, ignoring values near 0. Example: highest
				// top and second-highest bottom give 10 + 9 = 19. Equal values within
				// DOUBLE_CLOSE_ENOUGH add every matching rank.
				for (int i = 0; i < stageTimes[stage]; i++) {
					for (int j = 0; j < stageTimes[stage]; j++) {
						if (compareDoubles(top.get(i), temp_top[j], DOUBLE_CLOSE_ENOUGH)
								&& !compareDoubles(temp_top[j], 0,
										DOUBLE_CLOSE_ENOUGH)) {
							score[i] += j;
						}
						if (compareDoubles(bot.get(i), temp_bot[j], DOUBLE_CLOSE_ENOUGH)
								&& !compareDoubles(temp_bot[j], 0,
										DOUBLE_CLOSE_ENOUGH)) {
							score[i] += j;
						}
					}
				}

				// best is not reset between passes; it changes only to a position with a strictly
				// higher score.
				for (int i = 0; i < stageTimes[stage]; i++) {
					if (score[i] > score[best]) {
						best = i;
					}
				}

				// The plot is shifted by the smaller minimum of the two series, and the third
				// series marks the chosen position with the top maximum.
				float valueOffset = (float) Math.min(temp_top[0], temp_bot[0]);

				graphData[2] = new float[stageTimes[stage]];
				for (int j = 0; j < graphData[0].length; j++) {
					graphData[0][j] -= valueOffset;
					graphData[1][j] -= valueOffset;
				}
				graphData[2][best] = (float) (temp_top[temp_top.length - 1] - valueOffset);

				this.appData.setDataset_score(graphData, new String[] { "Top",
						"Bot", "Stage " + stage + " Peak" });

				// A best score of 0 means no position had a usable value, so focusing fails.
				if (score[best] == 0) {
					// can't find the ZMarker.
					log.trace("The best score was 0, failure");
					return false;

				}

				// set the best pos as the current pos.
				log.trace("The best position was " + (best + 1) + "/"
						+ stageTimes[stage]);

				bestPosition[0] = xPos[best];
				bestPosition[1] = yPos[best];
				bestPosition[2] = zPos[best];

				imgP.captureImage(
						getCamImage(),
						"Focus ZMarker best X="
								+ servoCommunicator.getXPos() + ", Y="
								+ servoCommunicator.getYPos() + ", Z="
								+ servoCommunicator.getZPos());

				log.trace("Moved to position " + (best + 1) + ":" + zPos[best]
						+ "=" + servoCommunicator.getPos()[0] + ","
						+ servoCommunicator.getPos()[1] + ","
						+ servoCommunicator.getPos()[2]);

				// Scores are reset for the next pass; the array has stageTimes[0] slots, which
				// matches every stage's count.
				score = new int[stageTimes[0]];

				// repeat while the best pos was a corner pos, ie. a pos on the
				// outside of the searched area.
			} while (best == stageTimes[stage] - 1
					|| best == stageTimes[stage] - 2 || best == 0 || best == 1);
			// go to the next stage.
			stage++;

			imgP.captureImage(
					getCamImage(),
					"Focus ZMarker best final X="
							+ servoCommunicator.getXPos() + ", Y="
							+ servoCommunicator.getYPos() + ", Z="
							+ servoCommunicator.getZPos());
		}

		// Move to the best position in steps.
		servoCommunicator.moveAllAbsolute(bestPosition[0] + .02f,
				bestPosition[1], bestPosition[2] - .02f);
		// Final approach from +0.02 X and -0.02 Z, then +0.01 and -0.01, then the exact best,
		// followed by one last XY re-centering on the marker.
		servoCommunicator.moveAllAbsolute(bestPosition[0] + .01f,
				bestPosition[1], bestPosition[2] - .01f);
		servoCommunicator.moveAllAbsolute(bestPosition[0], bestPosition[1],
				bestPosition[2]);

		int zmark[] = imgP.detectZMarker(getCamImage());
		if(zmark != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(zmark[0],zmark[1]);
		}
		mBatchProcessor.stopThreads();
		return true;

	}


	/**
	 * Responsible for creating the list of all targets to search.
	 * 
	 * @return List of Global Z Targets
	 */
	private List<float[]> createGlobalSearchTargets() {
		List<float[]> targetPositions = new LinkedList<>();
		List<float[]> farTargets = new LinkedList<>();
		float[] target = new float[3];
		
		//First target should always be the current spot
		target[0] = this.servoCommunicator.getXPos();
		target[1] = this.servoCommunicator.getYPos();
		target[2] = this.servoCommunicator.getZPos();
		// The current position is always the first target.
		targetPositions.add(target);


		target = appData.getLeftZ();
		// A stored marker is added only when its X and Z are above 0.1.
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous left Z to search targets");
		}

		target = appData.getRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous right Z to search targets");
		}
		float[] useAverage = null;
		// The left running average becomes the grid center; the right one is the center only
		// without a valid left one, and otherwise becomes an extra target.
		float[] leftavg = appData.getRunningAvgLeftZ();
		if (leftavg != null && leftavg[0] > .1f && leftavg[2] > .1f
				&& leftavg[2] > .1f) {
			useAverage = leftavg;
			log.trace("Added running avg left Z to search targets");
		}
		target = appData.getRunningAvgRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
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
		// Without a valid running average, useAverage is null and no grid targets are added.
		int xdirection = -1;
		int zdirection= -1;
		int xjumps = 0;
		int zjumps = 0;
		final float X_JUMPS = 0.3f;
		final float Z_JUMPS = 0.1f;
		// Z offsets run 0, +0.1, -0.1, +0.2, -0.2 up to +0.5 over ten iterations. A height at or
		// below 0 or at or above the Z limit is skipped but still uses an iteration.
		for(int z = 0; useAverage != null && z < 10; z++){
			float zValue = useAverage[2] + (Z_JUMPS*zdirection*zjumps);
			if(zValue <= 0 || zValue >= appData.getZLimit())
			{
				zdirection *= -1;
				if(zdirection == 1)
				{
					zjumps++;
				}
				continue;//out of range
			}
			xjumps = 0;
			xdirection = -1;
			// Each Z row gets five X offsets, 0, +0.3, -0.3, +0.6 and -0.6, at the running-average
			// Y, so the grid holds up to 50 targets.
			for(int x = 0; x < 5; x++){
				target = new float[3];
				target[0] = useAverage[0] + (X_JUMPS*xdirection*xjumps);
				target[1] = useAverage[1];
				target[2] = zValue;
				targetPositions.add(target);
				xdirection *= -1;
				if(xdirection == 1)
				{
					xjumps++;
				}
			}

			zdirection *= -1;
			if(zdirection == 1)
			{
				zjumps++;
			}
		}
		for(int index = 0; index < farTargets.size(); index++)
		{
			targetPositions.add(farTargets.get(index));
		}
		return targetPositions;	
	}
	
	
	/**
	 * Responsible for creating the list of all targets to search.
	 * 
	 * @return List of Global Z Targets
	 */
	private List<float[]> createGlobalSearchTargetsCOC() {
		// Same order as createGlobalSearchTargets without the grid: the current position, valid
		// stored left and right Z, and the right running average only when a valid left one
		// exists.
		List<float[]> targetPositions = new LinkedList<>();
		float[] target = new float[3];
		
		//First target should always be the current spot
		target[0] = this.servoCommunicator.getXPos();
		target[1] = this.servoCommunicator.getYPos();
		target[2] = this.servoCommunicator.getZPos();
		targetPositions.add(target);


		target = appData.getLeftZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous left Z to search targets");
		}

		target = appData.getRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
			targetPositions.add(target);
			log.trace("Added previous right Z to search targets");
		}
		float[] useAverage = null;
		float[] leftavg = appData.getRunningAvgLeftZ();
		if (leftavg != null && leftavg[0] > .1f && leftavg[2] > .1f
				&& leftavg[2] > .1f) {
			useAverage = leftavg;
			log.trace("Added running avg left Z to search targets");
		}
		target = appData.getRunningAvgRightZ();
		if (target != null && target[0] > .1f && target[2] > .1f
				&& target[2] > .1f) {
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
	 * Creates the queue of Z search targets, using the mean of the running
	 * average left and right Z heights.
	 * 
	 * @return the Z search queue
	 */
	public ZSearchQueue createZSearchTargets(boolean leftSideOnly, float leftZAverageY, float rightZAverageY,
			float leftWallX, float rightWallX, float wallZ) {

		// Needs both running averages to be set; the Z given to the queue is their mean height.
		// Example: 2.0 and 2.2 give 2.1.
		return new ZSearchQueue(leftSideOnly, leftZAverageY, rightZAverageY,
			leftWallX, rightWallX, wallZ, (appData.getRunningAvgLeftZ()[2] + appData.getRunningAvgRightZ()[2]) / 2);
	}

	// Returns the first unbroken channel wall within wallWidth of pixel 640,
	// or -1 if there is none.
	private int isWallInCenter(int[] wallPositions, int wallWidth)
			throws InterruptedException {
		// Example: width 200 accepts columns 441 to 839. Each candidate grabs a new frame for the
		// broken-wall test, so the stage must not move during the call.
		if (wallPositions != null) {
			for (int wallIndex = 0; wallIndex < wallPositions.length; wallIndex++) {
				if (wallPositions[wallIndex] > 640 - wallWidth
						&& wallPositions[wallIndex] < 640 + wallWidth) {

					if (!imgP.isChannelWallBroken(getCamImage(),
							wallPositions[wallIndex])) {
						return wallPositions[wallIndex];
					}
				}
			}
		}
		return -1;
	}

    /**
     * Finds a channel wall and its partner, walks along the left wall in +Y until the wall's end
     * reads consistently from three focus heights, then looks for the COC XY marker in COC and
     * IMAGE_GATHER or runs the detection near the triangle otherwise. Returns NOTFOUND when walls
     * are missing, FAILURE when the junction or marker is not found, LEFT on detection and XY
     * after the COC focus.
     */
    private ZMarkerStatus channelWallSearchUsingSortingJunction(DetectionType detection) throws InterruptedException {
    	// Step 0 look for channel wall
        focusOnImageQuick();
        BufferedImage image = getCamImage();
        
        int[] wallDetect = imgP.detectChannelWall(image);
        if(wallDetect != null && wallDetect.length > 0) {
            String infoString = "";
            int useWall = -1;
            // The last unbroken wall in detection order is chosen.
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
	                    // Wall pixel to stage X: the offset from the image center as a fraction of
	                    // the width, times the camera's field width. Example: pixel 740 on a
	                    // 1280-wide frame lies 0.078125 of a field right of the current X.
	                    float channelWallOneX = servoCommunicator.getXPos() + (centerWall - (image.getWidth() / 2)) / (float) image.getWidth() * IServoCommunicator.CAMERA_IMAGE_WIDTH;
	                    float rightWallX = -1f;
	                    log.trace("Confirmed Channel Wall at X = " + channelWallOneX);
	                    log.trace("Looking for left buddy wall");
	                    // The partner wall is expected 0.2 away: the left side is checked first,
	                    // then 0.19 to the right.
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
	    						// Thorough search at the current X, then at +0.21: two Y offsets
	    						// (0 and -0.4) and Z offsets of -0.15, +0.15, -0.30, +0.30, -0.45,
	    						// +0.45 with X coupled, up to 12 frames per location, stopping at
	    						// the first centered wall.
	    						for(int  xLocation = 0; xLocation <= 1 && leftWallX == -1f; xLocation++) {
	    							//check left side of left wall, and right side of right buddy wall
	    							if(xLocation == 1) {
	    			                    log.trace("Thorough search for right buddy wall"); //check right side of right wall
	    							   servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX + 0.2f + 0.01f);
	    							}
	    							else
	    			                    log.trace("Thorough search for left buddy wall");

	    							float startingX = servoCommunicator.getXPos();
	    		                    float startingZ = servoCommunicator.getZPos();
	    		                    float startingY = servoCommunicator.getYPos();
	    		                    for(float yOffset = 0; yOffset < 2 && leftWallX == -1f; yOffset += 1f){
	    		                    	float deltaY = 0f;
	    		                    	if(yOffset == 1f) deltaY = -0.4f;
	    	    		                for(float zOffset = 1; zOffset <= 3 && leftWallX == -1f; zOffset += 1f) {
	    	    		                    for(int direction = -1; direction <= 1 && leftWallX == -1f; direction += 2) {//check the left Z position and check the right Z position if we didnt find it the first time around
	    	    		                        float deltaZ = direction * zOffset * Z_JUMP; //go through list of -1*Z_JUMP, 1*Z_JUMP, -2*Z_JUMP, 2*Z_JUMP, etc until we find it...
	    	    		                        float deltaX = deltaZ * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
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
			    		// The junction walk starts on the left wall's X at the current Y and Z.
			    		servoCommunicator.moveAllAbsolute(leftWallX, servoCommunicator.getYPos(), servoCommunicator.getZPos());

			    		boolean foundJunction = false;
			    		
                        // In saturation mode exposure is reset to 1000 and then scaled so the
                        // median meets the sorting-junction target.
                        if (appData.getSaturationMode()) {
                            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0, 5.0);
                            Thread.sleep(500);
                            BufferedImage b = getCamImage();
                            medianForExposureAlg = imgP.getPercentileofPixels(b, 50);
                            double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
                            ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0 * exposure / medianForExposureAlg, 5.0);
                        }
			            int iterationsForSortingJunction = 0;
			    		// Walks +0.025 in Y per step up to the Y limit, re-centering the wall
			    		// horizontally each time.
			    		while(foundJunction == false && servoCommunicator.getYPos() < appData.getYLimit()) {
			    			iterationsForSortingJunction++;
			    			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), 0.025f);
	
			    			BufferedImage camImage = getCamImage();
			    			int[] walls = imgP.detectChannelWall(camImage);
	
			    			int wallPosition = isWallInCenter(walls, channelWallWidth);
			    			if(wallPosition != -1) {
			    				servoCommunicator.moveXYRelativeCameraSpace(wallPosition, 480);
			    			
			    				camImage = getCamImage();
			    			}
			    			
			    			// Bottom of the wall in column 640; a reading within 100 pixels of the
			    			// frame bottom means the wall continues past the view.
			    			int brokenY = imgP.findBottomOfChannelWall(camImage, 640);
			    			
			    			if(brokenY >= camImage.getHeight() - 100) continue;
			    			// Two extra readings, at Z -0.04 and X +0.02, then at Z +0.04 and X
			    			// -0.02 from the first; the stage stays at the third position for the
			    			// next step.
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
			    			// Any reading of 960, or two or more readings of 0, is treated as
			    			// unreliable.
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
		    				// Agreement within 50 pixels decides: the first reading if it matches
		    				// the second or third, else the second if it matches the third.
		    				// Example: 500, 520, 610 picks 500. The stage then moves so that row
		    				// is centered.
		    				if(distance1 < MAX_OFFSET || distance3 < MAX_OFFSET) {
			    				servoCommunicator.moveXYRelativeCameraSpace(640, brokenY);
			    				log.info("Bottom of sorting junction at brokenY" );
			    				
			    				
			    				log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
			    				foundJunction = true;
                                iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
			    				break;
			    			}
			    			else if(distance2 < MAX_OFFSET) {
			    				servoCommunicator.moveXYRelativeCameraSpace(640, brokenY2);
			    				log.info("Bottom of sorting junction at brokenY2" );
			    			
			    				log.info("Iterations for sorting junction: " + iterationsForSortingJunction);
			    				foundJunction = true;
                                iwic.addAlignmentStatistic("sorting_junction", servoCommunicator.getPos());
			    				break;
			    			}
	
			    		}
			    		
			    		
			    		if (foundJunction == true && (AlignmentMode.COC == appData.getAlignMode() || AlignmentMode.IMAGE_GATHER == appData.getAlignMode())) {
			    			
			    			// From the junction the COC XY marker is searched after a move of
			    			// -0.15 X and -0.525 Y, stepping +Y by 0.015, 0.030, 0.045 and 0.060
			    			// with exposure retuned between looks.
			    			servoCommunicator.moveAllRelative(-0.15f, -0.525f, 0f);
			    			int[] xyMarker;
			    			float distance = 0f;
	
			    			while(distance < 0.06f) {
			    				BufferedImage camImage = getCamImage();
			    				xyMarker = imgP.detectXYMarkerCOC(camImage, true);
			    				if(xyMarker != null) break;
                                ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0, 5.0);
			    				Thread.sleep(500);
			    				camImage = getCamImage();
                                double percentile = imgP.getPercentileofPixels(camImage, ChipAlignmentGUI.getController().getModel().getPixelPercentileAfterXY());
                                if (appData.getSaturationMode()) {
                                    // Exposure aims the configured percentile at 165. Example: a
                                    // percentile of 110 gives 1500.
                                    ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0 * (165.0/percentile), 5.0);
                                }
	
			    				distance += 0.015f;
			    				servoCommunicator.moveAllRelative(0f, distance, 0f);
			    			}
			    			
			    			BufferedImage camImage = getCamImage();
    						xyMarker = imgP.detectXYMarkerCOC(camImage, true);
			    			
    						if(xyMarker != null) {
                                iwic.addAlignmentStatistic("prefocus_xy_marker", servoCommunicator.getPos());
                                ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 5.0);
    							// detailedImageFocus sets the inner-marker and border Z values
    							// that the COC finish needs.
    							detailedImageFocus();
                                iwic.addAlignmentStatistic("finished_focusing", servoCommunicator.getPos());
    							return ZMarkerStatus.XY;
    						}
			    			log.trace("Was unable to find ZMarker.");
                            return ZMarkerStatus.FAILURE;
			    		}
			    		else if(foundJunction  == true){
			    			log.trace("Found sorting junction, moving to triangle");
                            // Triangle search from the junction: -0.11 X and the configured Y
                            // distance, then steps in +Y that grow by 0.015 (offsets 0, 0.015,
                            // 0.045, 0.09 and so on), back to the start, the same in -Y, and one
                            // last check.
                            servoCommunicator.moveAllRelative(-0.11f, appData.getDistanceSortingJunctionToTriangle(), 0f);
	
			    			
			    			float[] startPos = servoCommunicator.getPos();
			    			float distance = 0f;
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
	 * Finds a channel wall and its partner, trying the detection at the partner positions, then
	 * walks a ZSearchQueue built from the wall positions and running-average heights. Returns
	 * UNKNOWN on detection, NOTFOUND when walls are missing and FAILURE when the queue runs out.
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
                        float channelWallOneX = servoCommunicator.getXPos() + (centerWall - (image.getWidth() / 2)) / (float) image.getWidth() * IServoCommunicator.CAMERA_IMAGE_WIDTH;
                        float leftWallX = -1f;
                        float rightWallX = -1f;
                        log.trace("Confirmed Channel Wall at X = " + channelWallOneX);

                        iwic.addAlignmentStatistic("left_or_right_wall", servoCommunicator.getPos());

                        log.trace("Looking for left buddy wall");
                        servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), channelWallOneX - 0.2f); //this is the left channel buddy wall!

                        // A detection at the left partner position ends the search before the wall
                        // is confirmed.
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

                            // With leftSideOnly the right partner position is not tested for a
                            // marker.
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
                            // Thorough search runs first at the current X, 0.19 right of the first
                            // wall, then 0.21 left of it, with the same Y and Z pattern as the
                            // sorting-junction search.
                            for (int xLocation = 0; xLocation <= 1 && leftWallX == -1f; xLocation++) {
                                if (xLocation == 1) {
                                    log.trace("Thorough search for left buddy wall");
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
                                            float deltaX = deltaZ * IServoCommunicator.ZSERVO_TO_XSERVO_RATIO;
                                            servoCommunicator.moveAllAbsolute(startingX + deltaX, startingY + deltaY, startingZ + deltaZ);
                                            image = getCamImage();
                                            wallDetect = imgP.detectChannelWall(image);
                                            if (isWallInCenter(wallDetect, channelWallWidth) != -1) {
                                                //wall is in center
                                                if (xLocation == 1) { //left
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

                        // Running-average Y values of both markers and the current Z seed the
                        // queue with the found wall positions.
                        ZSearchQueue targetPositionsB = createZSearchTargets(
                                leftSideOnly,
                                appData.getRunningAvgLeftZ()[1],
                                appData.getRunningAvgRightZ()[1],
                                leftWallX,
                                rightWallX,
                                servoCommunicator.getZPos()
                        );

                        while (!targetPositionsB.isEmpty()) {
                            ZSearchQueue.ZSearchTarget targetB = targetPositionsB.remove();
                            servoCommunicator.moveAllAbsolute(targetB.x(), targetB.y(), targetB.z());

                            if (detection.detect()) {
                                log.trace("3Found Z Marker! search complete.");
                                return ZMarkerStatus.UNKNOWN;
                            }
                            // Each missed target reports the frame's sharpness back through
                            // updateZSharpnessScore.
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

	/**
	 * Detects if there is a triangle on the image and moves so it is at the center of the
	 * camera image
	 * @return True if triangle is present
	 * @throws InterruptedException If servos cannot move
	 */
	private boolean detectTriangle() throws InterruptedException
	{
		BufferedImage img = getCamImage();

		// A copy of the frame is passed to the scorer as the debug image.
		BufferedImage debug = copyImage(img);
		float amount = 0;
		Point triangle = imgP.detectTriangleDiagonal(img);
		if (triangle != null)
		{
			log.info("Triangle at " + triangle.x + ", " + triangle.y);
			amount = imgP.computeSharpnessTriangle(img, triangle, debug);
		}
		else
		{
			log.info("Did not find triangle");
		}
		// Found only above TRIANGLE_THRESHOLD; a missing triangle scores 0.
		boolean foundTriangle = amount > ImageProcessor.TRIANGLE_THRESHOLD;
		log.info("Triangle amount = " + amount);

		if (foundTriangle)
		{
			servoCommunicator.moveXYRelativeCameraSpace(triangle.x, triangle.y);
			imgP.captureImage(getCamImage(),
							  "Detected Triangle Normal X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Detects if there is a zmarker present in the center of the image and moves so it aligns
	 * with center of image
	 * @return True if ZMarker is found
	 * @throws InterruptedException if servos cannot move
	 */
	private boolean detectZMarker() throws InterruptedException
	{
		int[] targetPos = null;
		BufferedImage img = getCamImage();
		targetPos = imgP.detectZMarker(img);
		// A two-element result marks a reference marker: the stage centers on it, moves -0.23 in Y
		// and detects again. Any non-null result is then centered.
		if (targetPos != null && targetPos.length == 2)
		{
			log.trace("Found reference marker. Moving up .23 to look for actual ZMarker");
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			servoCommunicator.moveRelative(servoCommunicator.getYAxis(), -0.23f);
			img = getCamImage();
			targetPos = imgP.detectZMarker(img);
		}
		if (targetPos != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			imgP.captureImage(getCamImage(),
							  "Detected ZMarker Normal X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Finds either buddy ZMarker, if there is one
	 * @param xPos not used
	 * @return 0: Found the left buddy marker, 1: Found the right buddy marker, -1: Did not find
	 * either buddy marker
	 * @throws InterruptedException if motors cannot be moved
	 */
	private int findBuddy(float xPos) throws InterruptedException
	{

		BufferedImage image = getCamImage();

		//compute what side the buddy zmarker may be on from the detected channel walls
		int[] foundWalls = imgP.detectChannelWall(image);
		int foundLeft = 0;
		int foundRight = 0;
		for (int index = 0; foundWalls != null && index < foundWalls.length; index++)
		{
			// Walls below column 590 count as left and above 690 as right, with the band between
			// counting for neither. Ties, including no walls, check the right side first.
			if (foundWalls[index] < 590)
			{
				log.trace("Found wall at " + foundWalls[index]);
				foundLeft++;
			}
			else if (foundWalls[index] > 690)
			{
				log.trace("Found wall at " + foundWalls[index]);
				foundRight++;
			}
		}

		if (foundLeft > foundRight)
		{
			log.trace("Wall on the left so check left buddy ZMarker first");
			if (checkLeftZMarker())
			{
				return 0;
			}
			if (checkRightZMarker())
			{
				return 1;
			}
		}
		else
		{
			log.trace("Wall on the right so check right buddy ZMarker first");
			if (checkRightZMarker())
			{
				return 1;
			}
			if (checkLeftZMarker())
			{
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Moves in a pattern looking for the left buddy ZMarker
	 * @return True if found left buddy ZMarker
	 * @throws InterruptedException If camera is unable to move
	 */
	private boolean checkLeftZMarker() throws InterruptedException
	{
		final float startingPosition[] = servoCommunicator.getPos();
		final float ZMarkerSizeX = 0.37f;
		final float ZMarkerSizeXSmall = 0.08f;
		// Probes at -0.37, -0.45 and -0.53 in X from the start, with one more -0.08 step after the
		// third probe; on failure the stage returns to the start.
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -ZMarkerSizeX);

		for (int postime = 0; postime < 3; postime++)
		{
			BufferedImage image = getCamImage();
			imgP.captureImage(image,
							  "Check Left buddy X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			int[] target = imgP.detectZMarker(image);
			// Only detections that are not two-element reference results count as a partner.
			if (target != null && target.length != 2)
			{
				servoCommunicator.moveXYRelativeCameraSpace(target[0], target[1]);
				imgP.captureImage(image,
								  "Check Left buddy found X=" + servoCommunicator.getXPos() + ", Y="
								  + servoCommunicator.getYPos() + ", Z="
								  + servoCommunicator.getZPos());
				return true;
			}
			if (postime != 3)
			{
				servoCommunicator.moveRelative(servoCommunicator.getXAxis(), -ZMarkerSizeXSmall);
			}
		}

		servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1],
										  startingPosition[2]);
		imgP.captureImage(getCamImage(),
						  "Check Left buddy fail X=" + servoCommunicator.getXPos() + ", Y="
						  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		return false;
	}

	/**
	 * Moves in a pattern looking for the right buddy ZMarker
	 * @return True if found right buddy ZMarker
	 * @throws InterruptedException If camera is unable to move
	 */
	private boolean checkRightZMarker() throws InterruptedException
	{
		final float startingPosition[] = servoCommunicator.getPos();
		final float ZMarkerSizeX = 0.37f;
		final float ZMarkerSizeXSmall = 0.08f;
		// Mirror of checkLeftZMarker: probes at +0.37, +0.45 and +0.53 in X.
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(), ZMarkerSizeX);
		for (int postime = 0; postime < 3; postime++)
		{
			BufferedImage image = getCamImage();
			imgP.captureImage(image,
							  "Check Right buddy X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			int[] target = imgP.detectZMarker(image);
			if (target != null && target.length != 2)
			{
				servoCommunicator.moveXYRelativeCameraSpace(target[0], target[1]);
				imgP.captureImage(image,
								  "Check Right buddy found X=" + servoCommunicator.getXPos() + ", Y="
								  + servoCommunicator.getYPos() + ", Z="
								  + servoCommunicator.getZPos());
				return true;
			}
			if (postime != 3)
			{
				servoCommunicator.moveRelative(servoCommunicator.getXAxis(), ZMarkerSizeXSmall);
			}
		}
		servoCommunicator.moveAllAbsolute(startingPosition[0], startingPosition[1],
										  startingPosition[2]);
		imgP.captureImage(getCamImage(),
						  "Check Right buddy fail X=" + servoCommunicator.getXPos() + ", Y="
						  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		return false;
	}

	/**
	 * Detect if there is a XY Marker present in the center of the image and move so it is
	 * centered on that area
	 * @return True if XY Marker is found
	 * @throws InterruptedException If servos cannot move
	 */
	private boolean detectXYMarker(boolean leftorright) throws InterruptedException
	{
		int[] targetPos = null;
		// leftorright is passed to the detector; the stage centers on any detection.
		BufferedImage img = getCamImage();
		imgP.captureImage(getCamImage(),
						  "Detecting XY X=" + servoCommunicator.getXPos() + ", Y="
						  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
		targetPos = imgP.detectXYMarker(img, leftorright);
		if (targetPos != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			imgP.captureImage(getCamImage(),
							  "Detected XY X=" + servoCommunicator.getXPos() + ", Y="
							  + servoCommunicator.getYPos() + ", Z=" + servoCommunicator.getZPos());
			return true;
		}
		return false;
	}

	/**
	 * Detect if there is a XY Marker present in the center of the image and move so it is
	 * centered on that area
	 * @return True if XY Marker is found and then center on it
	 * @throws InterruptedException If servos cannot move
	 */
	private boolean detectAndCenterOnXYMarkerNew(boolean leftorright) throws InterruptedException
	{
		// XYMARKER is reset first, so callers read zeros after a failure.
		XYMARKER = new float[3];
		BufferedImage img = getCamImage();
		int[] targetPos = imgP.detectXYMarker(img, leftorright);
		if (targetPos != null)
		{
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[0], targetPos[1]);
			// Nets -0.01 in X and Y after the coarse centering, ending with a +0.02 move.
			servoCommunicator.moveAllRelative(-0.03f, -0.03f, 0);
			servoCommunicator.moveAllRelative(0.02f, 0.02f, 0);
			float x = 0.002f;
			float y = 0.002f;
			while (true)
			{
				img = getCamImage();
				targetPos = imgP.detectXYMarker(img, leftorright);
				if (targetPos != null)
				{
					int diffx = targetPos[0] - (img.getWidth() / 2);
					int diffy = targetPos[1] - (img.getHeight() / 2);
					// Step sizes by pixel offset: above 16 keeps 0.002, 16 or less gives 0.0006, 8
					// or less 0.0003, 1 or less stops that axis. Example: 20 moves 0.002, 12 moves
					// 0.0006. Steps never grow back, and any offset of 1 or less, negative ones
					// included, ends correction on that axis.
					if (diffx <= 16)
					{
						x = 0.0006f;
					}
					if (diffy <= 16)
					{
						y = 0.0006f;
					}
					if (diffx <= 8)
					{
						x = 0.0003f;
					}
					if (diffy <= 8)
					{
						y = 0.0003f;
					}
					if (diffx <= 1)
					{
						x = 0;
					}
					if (diffy <= 1)
					{
						y = 0;
					}
					if (x == 0 && y == 0)
					{
						// Both axes have stopped, so the stage position is stored in XYMARKER as
						// the centered marker.
						XYMARKER = servoCommunicator.getPos();
						return true;
					}
					servoCommunicator.moveAllRelative(x, y, 0);
				}
				else
				{
					return false;
				}
			}
		}
		return false;

	}

	private boolean detectAndCenterOnXYMarkerCOC() throws InterruptedException
	{
		XYMARKER = new float[3];
		BufferedImage img = getCamImage();
		// COC variant: the backlash moves come before the camera-space centering on elements 2 and
		// 3, and the fine loop reads elements 0 and 1. The fine loop runs even when this first
		// detection fails, returning false if the next frame has no marker either.
		int[] targetPos = imgP.detectXYMarkerCOC(img, false);
		if (targetPos != null)
		{
			servoCommunicator.moveAllRelative(-0.03f, -0.03f, 0);
			servoCommunicator.moveAllRelative(0.02f, 0.02f, 0);
			servoCommunicator.moveXYRelativeCameraSpace(targetPos[2], targetPos[3]);
		}
		float x = 0.002f;
		float y = 0.002f;
		while (true)
		{
			img = getCamImage();
			targetPos = imgP.detectXYMarkerCOC(img, false);
			if (targetPos != null)
			{
				int diffx = targetPos[0] - (img.getWidth() / 2);
				int diffy = targetPos[1] - (img.getHeight() / 2);
				if (diffx <= 16)
				{
					x = 0.0006f;
				}
				if (diffy <= 16)
				{
					y = 0.0006f;
				}
				if (diffx <= 8)
				{
					x = 0.0003f;
				}
				if (diffy <= 8)
				{
					y = 0.0003f;
				}
				if (diffx <= 1)
				{
					x = 0;
				}
				if (diffy <= 1)
				{
					y = 0;
				}
				if (x == 0 && y == 0)
				{
					XYMARKER = servoCommunicator.getPos();
					return true;
				}
				servoCommunicator.moveAllRelative(x, y, 0);
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Two-stage Z focus on the COC marker: 21 positions at 0.01 and then 0.001 spacing, ranking
	 * the four side scores across positions and summing the ranks. A stage repeats while the best
	 * is at either end. Returns the sharpness result of the final frame.
	 */
	public Object[] cocChipFocus() throws InterruptedException
	{
		final int times = 21;
		final float[] zPos = new float[times];
		int best;

		Object[] raw_result = new Object[3];
		int[][] result = new int[times][4]; // result : score of each direction
		HashMap<Integer, Integer> top_score = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> bot_score = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> left_score = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> right_score = new HashMap<Integer, Integer>();
		int[] total_score = new int[times];
		int[] top_chart = new int[times];
		int[] bot_chart = new int[times];
		int[] left_chart = new int[times];
		int[] right_chart = new int[times];

		float[] offset = {0.01f, 0.001f};
		for (int stage = 0; stage <= 1; stage++)
		{
			do
			{
				// move zPos to many different possible focus depth
				servoCommunicator.moveRelative(servoCommunicator.getZAxis(),
											   -1 * offset[stage] * (times / 2 + 1));
				// After moving back offset * 11, each of the 21 steps moves up first, so positions
				// span -10 to +10 offsets. Example stage 0: -0.10 to +0.10.
				for (int i = 0; i < times; i++)
				{
					servoCommunicator.moveRelative(servoCommunicator.getZAxis(), offset[stage]);
					zPos[i] = servoCommunicator.getZPos();
					raw_result = imgP.calcSharpnessOfCoCMarker(getCamImage());
					result[i] = (int[]) raw_result[0];

					// sharpness score of the 4 sides of the CoC Marker
					top_score.put(i, result[i][0]);
					bot_score.put(i, result[i][1]);
					left_score.put(i, result[i][2]);
					right_score.put(i, result[i][3]);
				}

				// reset score and chart
				total_score = new int[times];
				top_chart = new int[times];
				bot_chart = new int[times];
				left_chart = new int[times];
				right_chart = new int[times];

				// sort and rank 4 sides of CoC Marker
				Iterator itr_top = AlignmentUtil.sortByValue(top_score).iterator();
				// Rank is the position in sortByValue's iteration order, 0 for the first; the
				// chart arrays hold rank plus one.
				int top_cnt = 0;
				while (itr_top.hasNext())
				{
					int index = (int) itr_top.next();
					total_score[index] += top_cnt++;
					top_chart[index] = top_cnt;
				}
				Iterator itr_bot = AlignmentUtil.sortByValue(bot_score).iterator();
				int bot_cnt = 0;
				while (itr_bot.hasNext())
				{
					int index = (int) itr_bot.next();
					total_score[index] += bot_cnt++;
					bot_chart[index] = bot_cnt;
				}
				Iterator itr_left = AlignmentUtil.sortByValue(left_score).iterator();
				int left_cnt = 0;
				while (itr_left.hasNext())
				{
					int index = (int) itr_left.next();
					total_score[index] += left_cnt++;
					left_chart[index] = left_cnt;
				}
				Iterator itr_right = AlignmentUtil.sortByValue(right_score).iterator();
				int right_cnt = 0;
				while (itr_right.hasNext())
				{
					int index = (int) itr_right.next();
					total_score[index] += right_cnt++;
					right_chart[index] = right_cnt;
				}

				best = 0;
				// Strictly greater keeps the earliest of equal totals.
				for (int i = 1; i < total_score.length; i++)
				{
					if (total_score[i] > total_score[best])
					{
						best = i;
					}
				}
				// The next pass, or the next stage, starts from this Z.
				servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(), zPos[best]);
			} while (best == times - 1 || best == 0);
		}

		// The returned result comes from a fresh frame at the final Z.
		raw_result = imgP.calcSharpnessOfCoCMarker(getCamImage());
		return raw_result;
	}

	/**
	 * First looks for an XY marker to align, if there is no XY marker then looks for a
	 * triangle
	 * @return True if either an XY marker or a triangle is found
	 */
	private boolean detectTriangleOrXY() throws InterruptedException
	{
		// Short-circuits: when an XY marker is found and centered, no triangle detection runs.
		return detectXYMarker(true) || detectTriangle();
	}

	public void autoAlign()
	{

	}

	public void manuallyAlign()
	{

	}
}
