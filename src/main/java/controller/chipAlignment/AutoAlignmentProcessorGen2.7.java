package controller.chipAlignment;

import enums.AlignmentMode;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import model.chipAlignment.ChipAlignmentModel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacpp.PointerScope;

import view.chipAlignment.ChipAlignmentGUI;

//This class controls the most crucial steps of the auto-alignment process. This will:
// *Locate Z and then XY Markers
// *Calibrate backlash
// *Locate Triangle Tips
// *Move to locations of interest
public class AutoAlignmentProcessorGen2 extends AbstractAlignmentProcessor {
	
	//LOGGER object
	private static final Logger log = LogManager.getLogger(AutoAlignmentProcessorGen2.class.getName());
	
	String cartridgeID;							//ID of the cartridge used in Wolf.
	private boolean findZOnly = false; 			//If only the Z marker should be found
	private double[] quickFocus = null;			//Array of quick focus sharpness scores;
	private double[] detailedFocus = null;		//Array of detailed focus sharpness scores;
	
	private String startCOCTime;
	
	/**
	 * This initializer runs at construction, when cartridgeID and startCOCTime hold whatever they
	 * have then, and it needs ChipAlignmentGUI's controller to exist already; createEpiDebugData
	 * rebuilds the name with the current values.
	 */
	private String debugCOCFolder =  "Cartridge_" + cartridgeID + "_" + ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_" + startCOCTime;
	
	@Override
	public void run() {
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0, 5.0);
		ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, -1.0, 5.0);
		ChipAlignmentGUI.getController().getWolfCommunicator().setPogoLedStatus(true);
		
		usingAutoExposure = appData.getAutoExposure();
		boolean success = false;
		iwic.setAlignmentMode(appData.getAlignMode().toString());
		usingAutoExposure = appData.getAutoExposure();
		log.info("Starting AutoAlignment "+appData.getAlignMode().toString());
		chipLabel="unknown";
		if (appData.getRequestChipName()) {
			chipLabel = AlignmentUtil.showInputMessage("What is the Chip Label?", "TCS");
			// An empty answer is stored as "unknown", the same as when no label is requested.
			if (chipLabel.equals("")) chipLabel="unknown";
		}
				
		servoCam.resetTotalDelay();			//Reset the total delay
		// Taken after the chip-label prompt, so the reported alignment time leaves out time spent
		// in that dialog.
		final long startTime = System.currentTimeMillis();

		try {
			// Process based on alignment type.
			if (appData.getAlignMode() == AlignmentMode.GOLD_TRIANGLE_TEST) {
				doGoldvsTriangleTest();
			} else if (appData.getAlignMode() == AlignmentMode.TRIANGLE_TIP) {
				// Zero or a negative count runs no tests, but the beep still sounds.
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
				focusOnZMarkerNew();

			} else if (appData.getAlignMode() == AlignmentMode.Z_SCAN) {

				if (ChipAlignmentGUI.getController().getModel().isPolygonsLoadedFromFile()) {
					imJP.loadPolygons();
				} else {
					imJP.loadPolygonDefaultsEPI();
				}
				ChipAlignmentGUI.getController().getWolfCommunicator()
				.setPogoLedStatus(false);
				ChipAlignmentGUI.getController().getWolfCommunicator()
				.setEpiLedStatus(true);
				setExposureToPercentile(95,ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());
				
				// Native JavaCPP pointers allocated inside this scope are released when it closes,
				// which keeps memory from growing across the scan.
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
				if (ChipAlignmentModel.getIsGen2()) {
					ChipAlignmentGUI.getController().getWolfCommunicator()
					.setPogoLedStatus(false);
					ChipAlignmentGUI.getController().getWolfCommunicator().setEpiLedStatus(true);
					setExposureToPercentile(95,ChipAlignmentGUI.getController().getModel().getMedianPixelIntensityEPI());
					// Pauses 2 s after switching LEDs and exposure before aligning; an interrupt
					// here aborts the whole run.
					Thread.sleep(2000);
					success=autoAlignmentPDMSGen2();
				} else {
					BufferedImage b = getCamImage();
					if (appData.getSaturationMode()) {
						medianForExposureAlg = imgP.getPercentileofPixels(b, 50);
						double exposure = ChipAlignmentGUI.getController().getModel().getExposureSortingJunctionCOC();
						// Scales the camera value by target over measured median, e.g. 1000.0 *
						// 100 / 50 = 2000.0.
						ChipAlignmentGUI.getController().getWolfCommunicator().sendCameraSettings((short) 0, 1000.0*exposure/medianForExposureAlg, 5.0);
					}
					success=startAutoAlignmentPDMS();
					// Sends the same value as at the start of run, once Gen1 PDMS alignment has
					// finished.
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
					// No failure dialog appears when the user stopped the alignment.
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
					if (appData.getAlignMode() == AlignmentMode.IMAGE_GATHER) {
						// IMAGE_GATHER scans at the centre channel, shifts by -0.300 in X and
						// -0.015 in Y for a second scan, then returns to the centre.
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
				// Only for a Z-only search: it moves from the found Z marker by YStep2 in Y to
				// look for the XY marker. The left marker wins if both exist. This path neither
				// marks alignment finished nor shows a completion message.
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
				success = false;
				String infoMessage = "";
				success = startAutoAlignmentGold();
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				if (success == false) {
					infoMessage += "Failed to complete Gold Alignment, ";
				} else {
					infoMessage += "Completed Gold Alignment, ";
				}
				// success is overwritten, so from here on it reflects only the PDMS result; the
				// gold result survives only in infoMessage.
				success = startAutoAlignmentPDMS();
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(success);
				if (success == false) {
					infoMessage += "Failed to complete PDMS Alignment.";
				} else {
					infoMessage += "Completed PDMS Alignment.";
				}
				// Logged at error level whether or not both alignments succeeded.
				log.error(infoMessage);
				AlignmentUtil.showInfoMessage(infoMessage);
				// Try to complete Gold and PDMS alignments, and inform
				// if succeeded or encountered error on which one.
			} else if (appData.getAlignMode() == AlignmentMode.EPI 
					|| appData.getAlignMode() == AlignmentMode.BUBBLE) {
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
					createEpiDebugData();
				}
				
				restorePogoLedAndTurnOffEpi();
				// EPI and BUBBLE report success whenever focusing returns without an exception; no
				// focus result is checked.
				ChipAlignmentGUI.getController().getWolfCommunicator().alignmentSuccess(true);
				iwic.setFinishedAligning(true);

				appData.setAlignFinished();
				long endingTime = System.currentTimeMillis();
				long totalTime = endingTime - startTime;
				try {
					// A failed INI update shows an error, but the alignment has already been
					// marked finished.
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
			appData.setAlignAborted();
			log.error(e.getMessage(), e);
			iwic.setAlignmentManualAbort(true);
			return;
		} finally {
				// Runs on every exit path, so the LEDs end with pogo on and EPI off even after an
				// abort. The PDMS branch has already called this once.
				restorePogoLedAndTurnOffEpi();
			stopAlignment();		//stops the alignment
			if (mBatchProcessor != null) {
				mBatchProcessor.stopThreads();
			}
			appData.setIsAligning(false);
			// Auto exposure is turned back on only if it was on when the run began.
			if (usingAutoExposure) {
				try {
					controller.setAutoExpose(true);
				} catch (InterruptedException e) {
					log.error("Setting Auto Exposure",e);
				}
			}
			iwic.sendAlignmentStats();
			controller.autoAlignmentViewStop();
		}
	}
	
	private void createEpiDebugData() {
		// Both arrays must be non-null here, or a NullPointerException follows. The EPI branch
		// calls this only after both focus passes have run.
		int maxLength = Integer.max(quickFocus.length, detailedFocus.length);
	
		debugCOCFolder =  "Cartridge_" + cartridgeID + "_" + ChipAlignmentGUI.getController().getModel().getWolfSerial() + "_" + startCOCTime;
		String folderName = debugCOCFolder;
		// The folder path is relative to the working directory.
		File folder = new File(folderName);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		try {
			
			// The file is overwritten on each run rather than appended to.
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

}
