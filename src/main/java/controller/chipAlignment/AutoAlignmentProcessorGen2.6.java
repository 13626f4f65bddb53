package controller.chipAlignment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;

import javax.imageio.ImageIO;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.chipAlignment.ChipAlignmentGUI;

public class AutoAlignmentProcessorGen2  extends AbstractAlignmentProcessor{
	
	private final static Logger log = LogManager.getLogger(AutoAlignmentProcessorGen2.class);
	
	String cartridgeID;
	private String startCOCTime;
	/**
	 * Built once, when the object is constructed, from the values the fields hold at that moment;
	 * later assignments to cartridgeID or startCOCTime do not change this folder name.
	 */
	private String debugCOCFolder =  "Cartridge_"  + cartridgeID + "_"+ ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_"+ startCOCTime;
	private float innerMarkerZMotorValue;
	
	
/**
 * Centers on the XY marker from its detected shape and stores that position as the left XY. It
 * then moves to the center channel using the stored inner marker Z and returns false if that Z was
 * never found. Debug images and CSV rows are written only when alignment debug is on.
 */
public boolean finishCOCAlignmentByXYMarkerBorder() throws InterruptedException {
		
		controller_2.setAutoExpose(false);
		//Move camera over marker
		BufferedImage camImage = getCamImage();
		 int[] XYMarkerShape = new ImageProcessor().getShapeOfXYMarkerFromBuffedImage(camImage);
		// Elements 2 and 1 of the shape are passed as the camera-space X and Y, each reduced by
		// 150. The second pass below uses them without that reduction.
		servoCommunicator.moveXYRelativeCameraSpace(XYMarkerShape[2]-150,XYMarkerShape[1]-150);
		Thread.sleep(500);
		//Small relative Z step
		servoCommunicator.moveRelative(servoCommunicator.getZAxis(),-0.04f);
		//Offset the position, then capture the marker again and get its shape
		servoCommunicator.moveAllAbsolute(servoCommunicator.getXPos()+(0.04f),servoCommunicator.getYPos() + (0.04f),servoCommunicator.getZPos()+(0.04f));
		camImage = getCamImage();
		XYMarkerShape = new ImageProcessor().getShapeOfXYMarkerFromBuffedImage(camImage);
		servoCommunicator.moveXYRelativeCameraSpace(XYMarkerShape[2],XYMarkerShape[1]);
		Thread.sleep(500);
		String folderName = debugCOCFolder;
		File folder = new File(folderName);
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
		appData.setZLeft(XYMARKER_LEFT[2]);
		appData.setZRight(appData.getRightXY()[2]);
		appData.setRightXY(appData.getRightXY());
		
		if(ChipAlignmentGUI.getController().getModel().isAlignmentDebug()) {
			//Save the motor values of the final Align Position
			try {
				// Append mode is used, so each run adds a header row and an XY row to the same
				// file.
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
				// This draws a 300-pixel box centered in the frame. For a 640x480 image it spans
				// (170,90) to (470,390).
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
			log.error("Failed to find Inner Marker Peak. Alignment Failed.");
			return false;
		}
		
		// The total X step is 0.35 + 0.0095 + final X offset. For example, with an offset of 0.01
		// the X step is 0.3695. The Y step is 0.39 + final Y offset.
		float xoffset = 0.0095f + appData.getFinalXOffset();
		float yoffset = appData.getFinalYOffset();
		float zoffset = -0.015f;
		// Z is set first, 0.015 below the inner marker value, and then Y and X are moved relative
		// to the XY marker position. So the XY moves start from the marker position, not from the
		// center.
		servoCommunicator.moveAbsolute(servoCommunicator.getZAxis(),innerMarkerZMotorValue+zoffset);
		servoCommunicator.moveRelative(servoCommunicator.getYAxis(),0.39f+yoffset);
		servoCommunicator.moveRelative(servoCommunicator.getXAxis(),0.35f+xoffset);
		appData.setCenterChannel(servoCommunicator.getPos());
		log.error("Center channel final position");
		log.error("X: "+ servoCommunicator.getXPos()+ " Y: "+ servoCommunicator.getYPos()+ " Z: "+ servoCommunicator.getZPos());

		iwic.addAlignmentStatistic("center_channel", servoCommunicator.getPos());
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
			Canvas c = new Canvas(image.getTileWidth(), image.getHeight());
			GraphicsContext img = c.getGraphicsContext2D();
			
			int drawx = image.getWidth()/2;
			int drawy = image.getHeight()/2;
			img.setStroke(javafx.scene.paint.Color.GREEN);
			int height = 362;
			int width = 482;
			img.strokeRect(drawx-(width/2), drawy-(height/2), width, height);
			img.setStroke(javafx.scene.paint.Color.CYAN);
			height = 362;
			width = 602;
			img.strokeRect(drawx-(width/2), drawy-(height/2), width, height);
			img.setStroke(javafx.scene.paint.Color.MAGENTA);
			width=200;
			height=150;
			img.strokeRect(drawx-(width/2), drawy-(height/2), width, height);
			img.setStroke(javafx.scene.paint.Color.RED);
			width = 300;
			height = 300;
			img.strokeRect(drawx-(width/2), drawy-(height/2), width, height);
			img.strokeLine(image.getWidth(), image.getHeight()/2, 0, image.getHeight()/2);
			img.strokeLine(image.getWidth()/2, image.getHeight(), image.getWidth()/2, 0);
			
			try {
				ImageIO.write(image,"png",new File (name));  
			} catch (IOException e) {
				log.error("Error saving picture for aligned position",e);
				// In debug mode, failing to save this picture ends the method before the INI
				// update, so the INI is written only after the picture is saved.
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
 * Centers on the XY marker below the left triangle, scanning in Y if the first attempt fails, and
 * then moves to the center channel. It returns false only when no left marker position was
 * obtained.
 */
public boolean finishCOCAlignment() throws InterruptedException {
		
		controller_2.setAutoExpose(false);
		float[] XYMARKER_LEFT = null;
		log.debug("Fixated On Square Marker");
		//Square marker should be roughly centered in the field of view; if not, scan a small area
		boolean centeredXYMarker = detectAndCenterOnXYMarkerCOC();
		if(!centeredXYMarker) {
			log.info("Failed to detect/center on XY Marker below left Triangle Marker, attempting small scan.");
			//Step along Y with growing distance until the marker is centered or the scan range is used up
			float distance = 0;
			// The scan first backs up 0.2 in Y. Each step then moves by the accumulated distance,
			// not by a fixed step, so the offsets from the start run -0.2, -0.185, -0.155, -0.11
			// and so on. There are about 14 moves before distance reaches 0.2.
			servoCommunicator.moveAllRelative(0,-0.2f, 0);
			while(distance <0.2f) {
				BufferedImage camImage = getCamImage();
				 int[] x = imgP.detectXYMarkerCOC(camImage, true);
				 if(x == null) {
					 distance = distance+ 0.015f;
					 servoCommunicator.moveAllRelative(0,distance, 0);
					continue;
				}
				// These nudges are not symmetric: low positions (below 100) step back by 0.1, and
				// high positions (above 450) step forward by 0.15.
				if(x[2] < 100) { servoCommunicator.moveAllRelative(-0.1f,0, 0);}
				if(x[3] < 100) { servoCommunicator.moveAllRelative(0,-0.1f, 0);}
				if(x[2] > 450) { servoCommunicator.moveAllRelative(0.15f,0, 0);}
				if(x[3] > 450) { servoCommunicator.moveAllRelative(0,0.15f, 0);}
				centeredXYMarker = detectAndCenterOnXYMarkerCOC();
				if(centeredXYMarker) {
					log.info("Successfully detected/centered on XY Marker below left Triangle Marker");
					// A fresh array is used so that later writes to XYMARKER do not alter the
					// stored left position.
					XYMARKER_LEFT = new float[] {XYMARKER[0],XYMARKER[1],XYMARKER[2]};
					break;
				}
				distance = distance+ 0.015f;
				servoCommunicator.moveAllRelative(0,distance, 0);
			}

		}else {
			// Centering is run a second time. The left position is kept only if this second
			// attempt also succeeds.
			centeredXYMarker =	detectAndCenterOnXYMarkerCOC();
		if(centeredXYMarker) {

			log.info("Successfully detected/centered on XY Marker below left Triangle Marker");
			XYMARKER_LEFT = new float[] {XYMARKER[0],XYMARKER[1],XYMARKER[2]};

		}
		}
		// A null value here means neither the direct attempt nor the scan centered on the marker.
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
		saveResults(appData, null, null, XYMARKER_LEFT, null);
		if (XYMARKER_LEFT != null)
			servoCommunicator.moveAllAbsolute(XYMARKER_LEFT[0], XYMARKER_LEFT[1], XYMARKER_LEFT[2]);
		//We should now be over XY Marker with triangle in view
		
		//Debug stuff
		String folderName = debugCOCFolder;
		// The debug folder is created here in every run, whether or not alignment debug is on.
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
		// The Y step is 0.35 + 0.04 + final Y offset, which is the same 0.39 base as the border
		// variant. X uses a 0.3 base, and Z gets no extra offset.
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
		// A failed INI update is reported to the user, but the method still returns true.
		try {
			iniP.updateINI(true);
		} catch (IOException e) {
			AlignmentUtil.showErrorMessage("Failed to update INI file");
		}
		return true;
	}

}
