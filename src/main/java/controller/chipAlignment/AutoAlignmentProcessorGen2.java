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
import org.bytedeco.javacpp.opencv_core;

import view.chipAlignment.ChipAlignmentGUI;

/**
 * Alignment processor that locates Z and XY markers, stores the resulting positions and center
 * channel in the model, and can run a threaded Z focus scan.
 */
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {

    private static final Logger log = LogManager.getLogger(AutoAlignmentProcessorGen2.class);

    public static final String ALIGNMENT_LOCATION_START_EPI_G_2="start_epi_g2";
    public static final String ALIGNMENT_LOCATION_START_PDMS_G_2="start_pdms_g2";
    public static final String ALIGNMENT_LOCATION_Z_MARKER_FOCUSED="z_marker_focused";
    public static final String ALIGNMENT_LOCATION_Z_MARKER_VERTEX="z_marker_vertex";
    public static final String ALIGNMENT_LOCATION_FINAL_XY_MARKER="final_xy_marker";
    public static final String ALIGNMENT_LOCATION_CENTER_CHANNEL="center_channel";
    private final int TIME_TO_GIVE_UP = 5000;
    String cartridgeID;
    private boolean findZOnly = false;
    private ArrayBlockingQueue<Pair<BufferedImage,String>> zScanQueue;
    private boolean zScanFinished = false;
    private volatile LinkedBlockingQueue<Pair<BufferedImage,Integer>> pdmsProcessingInputQueue;
    private volatile LinkedBlockingQueue<Pair<Integer,Float>> pdmsProcessingOutputQueue;
    private volatile boolean pdmsImageCollectionFinished;
    private String startCOCTime;
    private double[] quickFocus = null;
    private double[] detailedFocus = null;
    private String debugCOCFolder = "Cartridge_"+cartridgeID+"_"+ChipAlignmentGUI.getController().getModel().getWolfSerial()+"_"+startCOCTime;
    private float innerMarkerZMotorValue;
    private float markerLeftBorderZMotorValue;
    
    
    /**
     * Creates a processor with findZOnly disabled.
     */
    public AutoAlignmentProcessorGen2(IServoCommunicator sCon,
                                      ChipAlignmentModel appData,
                                      CamImageObserver camThread,
                                      INIProcessor iniP,
                                      ChipAlignmentControllerInterface controller1,
                                      IWebInterfaceController iwic){
    	// Delegates to the full constructor with findZOnly set to false.
    	this(sCon, appData, camThread, iniP, controller1, iwic, false);
    }
    public AutoAlignmentProcessorGen2(IServoCommunicator sCon,
    		ChipAlignmentModel appData,
    		CamImageObserver camThread,
    		INIProcessor iniP,
    		ChipAlignmentControllerInterface controller1,
    		IWebInterfaceController iwic,
    		boolean findZOnly){
        super(sCon,appData,camThread,iniP,controller1, iwic);
        this.findZOnly=findZOnly;
    }


    
    /**
     * Saves the results of a triangle tip search - either a left or right triangle tip should be passed in
     * meaning that the tip is in the center of view, and the other direction should be null
     * @return false if both tips are null
     */
    public static boolean saveResultsTriangleTip(ChipAlignmentModel appData, float[] leftTip, float[] rightTip) {
		// Stays null only when both tips are null, so every call that gets past the first check
		// returns true.
		float[] CENTERCHANNEL = null;
		if (leftTip==null && rightTip==null){
			log.error("ERROR! both left and right Tip are null!");
			return false;
		} else if (leftTip!=null) {
			appData.setXStep1(leftTip[0]);
			appData.setYStep1(leftTip[1]);
			appData.setZStep1(leftTip[2]);
	        appData.setLatestZ(leftTip[0], leftTip[1], leftTip[2]);
			CENTERCHANNEL = new float[3];
            log.debug("left tip to center x"+appData.getXLeftTipToCenter());
			// The center channel is offset from the found tip, e.g. left tip x 10.0 with
			// XLeftTipToCenter 1.2 gives center x 11.2. From a right tip the X offset is
			// subtracted instead.
			CENTERCHANNEL[0] = leftTip[0] + appData.getXLeftTipToCenter();
			CENTERCHANNEL[1] = leftTip[1] + appData.getYTipToCenter();
			CENTERCHANNEL[2] = leftTip[2] + appData.getZTipToCenter();
			appData.setLeftXY(leftTip);
			if (rightTip==null){
				// A missing partner tip is placed 0.5 in x from the found tip, with the same y and
				// z.
				appData.setRightXY(new float[]{leftTip[0]+0.5f, leftTip[1], leftTip[2]});
			} else {
				appData.setRightXY(rightTip);
			}
            appData.setLatestXY(leftTip[0], leftTip[1], leftTip[2]);
		} else if (rightTip!=null && leftTip==null) {
			appData.setXStep1(rightTip[0]);
			appData.setYStep1(rightTip[1]);
			appData.setZStep1(rightTip[2]);
	        appData.setLatestZ(rightTip[0], rightTip[1], rightTip[2]);
			CENTERCHANNEL = new float[3];
			CENTERCHANNEL[0] = rightTip[0] - appData.getXRightTipToCenter();
			CENTERCHANNEL[1] = rightTip[1] + appData.getYTipToCenter();
			CENTERCHANNEL[2] = rightTip[2] + appData.getZTipToCenter();
			appData.setRightXY(rightTip);
			appData.setLeftXY(new float[]{rightTip[0]-0.5f, rightTip[1], rightTip[2]});
            appData.setLatestXY(rightTip[0], rightTip[1], rightTip[2]);
		}
		
		// The Z side values are stored for every non-null tip, including the right tip when the
		// left one seeded step 1.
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
        float[] CENTERCHANNEL = null;
        // In COC mode the leftZ argument is replaced by the model's stored value, which may be
        // null.
        if (appData.getAlignMode()== AlignmentMode.COC){
        	leftZ = appData.getLeftZ();
        }
        // Step 1 is seeded from whichever Z marker exists. When both exist, the presence of leftXY
        // decides the side.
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

        if (leftXY==null && rightXY==null){
            log.info("Both left and right XY are null!");
        } else if (leftXY!=null && rightXY==null) {
            CENTERCHANNEL = new float[3];
            // Center x is the marker x shifted toward the channel by XStep3, e.g. left x 5.0 + 2.0
            // = 7.0, or right x 9.0 - 2.0 = 7.0. Y gets YStep3 below.
            CENTERCHANNEL[0] = leftXY[0] + appData.getXStep3();
            CENTERCHANNEL[1] = leftXY[1];
            appData.setXStep2(leftXY[0] - appData.getXStep1());
            appData.setYStep2(leftXY[1] - appData.getYStep1());
            appData.setZStep2(leftXY[2]-appData.getZStep1());
            appData.setLeftXY(leftXY);
            // The synthesized partner is 0.350 in x from the found marker, unlike the 0.5 used for
            // triangle tips.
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
            // Step 2 deltas and the latest XY follow which Z marker exists, not the side chosen
            // for the center channel above.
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
        	// YStep3 is added once, whichever side produced the center channel.
        	CENTERCHANNEL[1]+=appData.getYStep3();
        }



        // Without any Z marker the method returns false and stores no center channel, although XY
        // results may already be written to the model.
        if (leftZ==null && rightZ==null){
        	CENTERCHANNEL = null;
        	return false;
        } else {

	        if (rightZ!=null){
	            appData.setZRight(rightZ[2]);
	            appData.setRightZ(rightZ,false);
	            // Center z is marker z plus ZStep3. Left is applied after right, so it wins when
	            // both sides qualify.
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
	 * Counts detected walls left or right of pixel column 640. A wall exactly at 640 counts for
	 * neither side. Returns 0 for equal counts, including none found or a null result, 1 when more
	 * lie right, and -1 when more lie left.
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


    private static boolean compareDoubles(double one, double two, double threshold){
    	// The threshold is inclusive.
    	return Math.abs(one-two) <=threshold ;
	}
	

    /**
     * Runs six X moves: forward or backward 0.04 steps, some with a 0.02 reversal. Each ends by
     * returning to the start, logs every position and delta, then waits on a "Next" dialog.
     */
    public void backlashTest() throws InterruptedException{
        float[] xpos;
    	int index;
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
            
            servoCommunicator.moveAbsolute(servoCommunicator.getXAxis(), xpos[0]);
            xpos[index++]=servoCommunicator.getXPos();
            // Logging stops at the first 0.0 entry, so a reading of exactly zero ends that mode's
            // output early.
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
    
    public void collectZScan(String location) throws InterruptedException, IOException {
    	// A fair queue of 5000 entries. The producer below retries a full queue once a second
    	// instead of dropping frames.
    	zScanQueue = new ArrayBlockingQueue<Pair<BufferedImage, String>>(5000,true);
    	zScanFinished = false;
    	int size = 300;
    	double[] fourierRegion = new double[size];
    	
    	// worker that scores and stores each queued image until the scan is finished
    	Thread thread = new Thread(()->{
    		int count = 0;
    		boolean outputNull = true;
            // The worker ends only after the finished flag is set and the queue is drained. It
            // polls without blocking.
            while(!zScanFinished || !zScanQueue.isEmpty()){
            	Pair<BufferedImage, String> pair = zScanQueue.poll();
            	if(pair!=null) {
            		try {
						String parent = new java.io.File(pair.getValue()).getAbsoluteFile().getParent();
						// Scores are appended to a file in the parent of the stored path, opened
						// and closed once per image.
						BufferedWriter sharpnessScores = new BufferedWriter(new FileWriter(parent + "/Sharpness_scores.txt", true));
						BufferedImage img = pair.getKey();
	            		sharpnessScores.write(imgP.calcSharpnessOfImage(img, 15)+"");
	            		sharpnessScores.newLine();
	            		sharpnessScores.close();
	            		String fname = pair.getValue();
	        			ImageIO.write(img, "png", new File(fname + "/image" + count + ".png"));
	            		
	        			opencv_core.IplImage iplImg = imgP.convertToIplImage(img);
	        			iplImg = imgP.hanningWindow(iplImg, img.getWidth(), img.getHeight());
	        			iplImg = imgP.fourierTransform(iplImg);
	        			// count indexes one score per image. With size 300 it matches the 300 Z
	        			// targets.
	        			fourierRegion[count] = imgP.fourierRegionScore(iplImg, imJP);
	        			// count advances only after both images are written, so an IOException
	        			// leaves the next image in the same slot.
	        			ImageIO.write(ImageProcessor.IplImageToBufferedImage(iplImg), "png", new File(fname + "/dft" + (count++) + ".png"));
					} catch (IOException e) {
						log.error("Could not pull the image: {} from the zScanQueue", pair.getValue(), e);
					}
            	} else {
            		if(outputNull) {
            			outputNull = false;
            		}
            	}
            }
    		// After draining, the scores are published to the model as the single "sharpness"
    		// dataset.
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
    		for(int i = 0; i < fourierRegion.length; i++) {
    			data[i] = (float)fourierRegion[i];	
    		}
            appData.setDataset_score(new float[][]{data}, new String[]{"sharpness"});
    	});
    	thread.start();
    	float[] start = servoCommunicator.getPos();
    	int x = 1;
    	int y = 1;
    	float[][] targets = new float[size][3];
    	for(int i = 0; i < targets.length; i++) {
    		targets[i][1] = start[1] + (y-1) * 0;
    		// Z targets run in 0.001 steps centered on the start: i=0 gives start-0.150 and i=299
    		// gives start+0.149. X and Y stay at the start.
    		targets[i][2] = start[2] + (i - size / (float)2) * .001f;
    		targets[i][0] = start[0] + (x-1) * 0;
    	}
    	ChipAlignmentGUI.getController().getModel().setCartridgeId("000000018");
    	// The location and millisecond time in the name keep repeated scans in separate folders.
    	// mkdir creates only this one level.
    	String folderName = "Cartridge_" + ChipAlignmentGUI.getController().getModel().getCartridgeId().trim() +
                "_" + location + "_scantime_" + System.currentTimeMillis() + "/";
    		File folder = new File(folderName);
    		if(!folder.exists()) folder.mkdir();
    		BufferedWriter motorvalues = new BufferedWriter(new FileWriter(folder.getAbsolutePath()+"/data.txt", true));
    		motorvalues.write("x, y, z, sharpness\n");
    		for(int i = 0; i < targets.length; i++){
    			servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(),targets[i][2]);
    			// Each data.txt line has the form "x y z, score".
    			motorvalues.write(servoCommunicator.getXPos()+" "+servoCommunicator.getYPos()+" "+servoCommunicator.getZPos());
    			motorvalues.write(", ");
    			motorvalues.write(Double.toString(fourierRegion[i]));
    			motorvalues.newLine();
    			boolean success = false;
    			// One camera frame is taken at each Z target after the move.
    			BufferedImage image = getCamImage(false);
    			String name = folder.getAbsolutePath();
    			while(!success) {
    				success = zScanQueue.offer(new Pair<BufferedImage, String>(image, name));
    				if(!success) Thread.sleep(1000);
    			}
    		}
    		motorvalues.close();
		// Set after the last frame is queued so the worker can drain and stop. The method returns
		// without waiting for the worker.
		zScanFinished = true;
    }
}
