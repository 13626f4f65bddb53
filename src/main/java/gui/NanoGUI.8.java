package gui;
import data.structure.NanoGUIModel;
import data.structure.RunDataHousing;
import data.structure.SingleCellSettings;
import enums.WorkflowStatus;
import gui.timeline.ITimeline;
import gui_controller.PZTSortingSpeedDialogController;
import gui_controller.ScanForClogs_fx_controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import javafx.scene.layout.BorderPane;
import model.CartridgeTrackingInformationModel;
import model.OSVDataCollectionModel;
import model.UserInteractionTrackingModel;
import model.data.IFCSFacade;
import model.data.NullFCSFacade;
import org.apache.logging.log4j.Logger;

import tcp.IConnectionStatus;
import utilities.UtilityMethods;
import view.chipAlignment.ChipAlignmentGUI;

public class NanoGUI extends BorderPane implements IConnectionStatus, IMessageDialog, ITimeline {
	
	static final Logger log;
	
	NanoGUIModel nanoGUIModel;
	public static UserInteractionTrackingModel mUserInteractionTracker;
	
	static volatile IFCSFacade collectingFCS;
	private static volatile IFCSFacade currentFCS;
	
	
	/**
	 * Per-channel counts (A, B, C) at the start of the current window, subtracted to get window
	 * deltas.
	 */
	private final int[] mInitialStartingCount = new int[3];
	/**
	 * Entry 0 is the accepted baseline window; later entries are one per 1200-call window.
	 */
	private final ArrayList<OSVCountTracker> osvCountTimeline = new ArrayList<NanoGUI.OSVCountTracker>();
	public SingleCellSettings mSingleCellSettings = new SingleCellSettings();
	
	////////Variables related to detection of clog
	private volatile boolean mScanningForClogs;
	private ScanForClogs_fx_controller mScanForClogs_fx_controller;
	private int mOSVSecondsCounter;
	private int mOSVRunningTime = 0;
	private IFCSFacade mOSVFCS = NullFCSFacade.NULL_INSTANCE;
	
	private volatile int mNumTimesMajorDialogShown = 0;
	
	private volatile boolean mOSVClogPromptOpen = false;
	
	private boolean mOSVBaselineEstablished = false;
	
	
	private OSVDataCollectionModel mOSVDataCollectionModel = new OSVDataCollectionModel();
	//////////////
	
	
	public static class OSVCountTracker
	{
		public String timeStamp;
		public double AOSVCounts;
		public double BOSVCounts;
		public double COSVCounts;
	}
	
	public void scanForClogs(boolean fromClogDetection, boolean singleCellClogWorkflow)
	{
		if(NanoGUI.getChipAlignmentGUI() == null) {
			showMessageDialog("Please Align Cartridge Before Scanning For Clogs.");
			return;
		}
		if(mScanningForClogs)
		{
			showMessageDialog("Scan for clogs is already running.");
			return;
		}
		WorkflowStatus currentStatus = NanoGUIModel.getWolfStatus();
		if(mSingleCellSettings.isSingleCellOn() && (currentStatus.equals(WorkflowStatus.SORTING)
				|| currentStatus.equals(WorkflowStatus.SORTING_PAUSED))) {
			showMessageDialog("Can't scan for clogs while sorting in single cell mode");
			return;
		}
		else if(WorkflowStatus.CALIBRATING.equals(currentStatus))
		{
			showMessageDialog("Can't run scan for clogs while calibrating.");
			return;
		}
		if(!ChipAlignmentGUI.getController().getModel().isAnyMoving() && !ChipAlignmentGUI.getController().getModel().isHoming()) {
			if(ChipAlignmentGUI.getController().getModel().isAligning() || ChipAlignmentGUI.getController().getModel().isBubbleScanPaused() || ChipAlignmentGUI.getController().getModel().isBubbleScanStarted()) {
				showMessageDialog("Can't use Scan For Clogs while servos are aligning or running bubble scan.");
				return;
			}
		} else {
			showMessageDialog("Can't use Scan For Clogs while servos are moving.");
			return;
		}
		// Set before the worker starts so a second call is refused while servos move.
		mScanningForClogs = true;
		WorkflowStatus prevStatus = currentStatus;
		// Only an active run is paused, and a paused run is left as it is. The worker uses
		// prevStatus to tell the two apart.
		if(WorkflowStatus.ANALYZING.equals(currentStatus) ||
	               WorkflowStatus.SORTING.equals(currentStatus)) {
			pauseSorter();
		}
		setLEDStatus(true);
		getChipAlignmentGUI().stage.toFront();
		// Servo moves run off the caller's thread with fixed waits between them. The finally block
		// clears the movement flags even if a wait is interrupted.
		new Thread(() -> {
			try {
				ChipAlignmentGUI.getController().chipMapViewMoveToSortingJunction();
				Thread.sleep(8000);
				ChipAlignmentGUI.getController().moveServoRelative(0, 150, 0, 2 * 1000);
	            Thread.sleep(2000);
				ChipAlignmentGUI.getController().moveToCalibratedCenterChannel();
				Thread.sleep(3000);
				setLEDStatus(false);
				Thread.sleep(5000);
			}
			catch(InterruptedException e1) {
        		log.error("Thread sleep interrupted after chip alignment gui move servo", e1);
        	}
        	finally {
        		ChipAlignmentGUI.getController().getModel().setAllMoving(false);
				ChipAlignmentGUI.getController().getModel().setIsAligning(false);
        		ChipAlignmentGUI.getController().getModel().setIsHoming(false);
        	}
			
			WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
			// The run was already paused before the scan, so it stays paused with no prompts.
			if(WorkflowStatus.ANALYZING_PAUSED.equals(prevStatus)
				|| WorkflowStatus.SORTING_PAUSED.equals(prevStatus)) {
				mOSVClogPromptOpen = false;
				mScanningForClogs = false;
				return;
			}
			// The run is not paused here (for example it was reset during the scan), so only the
			// single cell clog workflow still asks about the clog.
			if(!(WorkflowStatus.ANALYZING_PAUSED.equals(currentWorkflowStatus)
				|| WorkflowStatus.SORTING_PAUSED.equals(currentWorkflowStatus))) {
				if(singleCellClogWorkflow && fromClogDetection) {
					int clogPresetDlg = HelperMethods.JFXTwoOptionSelect("Clog seen", null, "Is there a clog in the sorting junction?", "Yes", "No");
					if(clogPresetDlg == 1) {
						int cartridgeDeadDlg = HelperMethods.JFXTwoOptionSelect("Cartridge Status", null, "If no leak visible, re-insert and re-align cartridge.", "Align Cartridge After Inspection", "Cancel Experiment");
						// Option 0 is "Align Cartridge After Inspection"
						if(cartridgeDeadDlg == 0) {
							if(NanoGUI.getChipAlignmentGUI() != null && NanoGUI.getChipAlignmentGUI().openedBefore()) {
								HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
							}
						}
					}
					else {
						showMessageDialog("Sorting with a clog will lead to a cartridge leak, continue at your own risk.");
					}
				}
			} else {
				String runType = WorkflowStatus.SORTING.equals(currentWorkflowStatus)?"sort":"analysis";
				if(fromClogDetection) {
					int clogPresetDlg = HelperMethods.JFXTwoOptionSelect("Clog seen", null, "Is there a clog in the sorting junction?", "Yes", "No");
					if(clogPresetDlg == 1) {
						// The first confirmed clog only counts and resumes. From the second one
						// on, the user is offered a cartridge inspection.
						if(mNumTimesMajorDialogShown > 0) {
							int leadWarningDlg = HelperMethods.JFXTwoOptionSelect("Leak detected", null, "Press Inspect, to stop and take cartridge out to check for leaking.", "Inspect Cartridge", "Resume "+runType);
							if(leadWarningDlg != 0) {
								mOSVClogPromptOpen = false;
								mScanningForClogs = false;
								resumeSorter();
								return;
							}
							resetSorter_UIThread();
							// The options here are the reverse of the single cell dialog above, so
							// index 1 is "Align Cartridge After Inspection".
							int cartridgeDeadDlg = HelperMethods.JFXTwoOptionSelect("Cartridge Status", null, "If no leak visible, re-insert and re-align cartridge.", "Cancel Experiment", "Align Cartridge After Inspection");
							if(cartridgeDeadDlg == 1) {
								if(NanoGUI.getChipAlignmentGUI() != null && NanoGUI.getChipAlignmentGUI().openedBefore()) {
									HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
								}
							}
							
						}
						else  {
							mNumTimesMajorDialogShown++;
							resumeSorter();
						}
					} else {
						int selection = HelperMethods.JFXTwoOptionSelect("Continue?", null, "Continue " + runType + "?", "Continue " + runType, "Cancel " + runType + " experiment");
						if(selection == 0) {
							resumeSorter();
						} else {
							resetSorter_UIThread();
						}
					}
					mOSVClogPromptOpen = false;
				}
				else {
					resumeSorter();
				}
			}
		
			// Clears both flags on every path that reaches the end. The early returns above clear
			// them themselves.
			mOSVClogPromptOpen = false;
			mScanningForClogs = false;
		}).start();
	}
	
	public void checkForOSVClogging(RunDataHousing runData) {
		WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
		if(!WorkflowStatus.ANALYZING.equals(currentWorkflowStatus) &&
		   !WorkflowStatus.SORTING.equals(currentWorkflowStatus))
		{
			// Any pause, idle state, missing FCS or open prompt restarts the current window, so a
			// window only covers uninterrupted collection.
			mOSVSecondsCounter = 0;
			return;
		}
		
		if(collectingFCS == NullFCSFacade.NULL_INSTANCE) {
			mOSVSecondsCounter = 0;
			return;
		}
		
		if(mOSVClogPromptOpen)
		{
			mOSVSecondsCounter = 0;
			return;
		}
		
		mOSVRunningTime++;
		// Nothing is measured until 2400 counted calls have passed while running with an open FCS
		// and no prompt. Only resetOSVCloggerCounts restarts this warm-up.
		if(mOSVRunningTime < 2400)
		{
			return;
		}
		
		// A new FCS file re-seeds the per-channel start counts and drops the old timeline, so
		// windows never span two files.
		if(!collectingFCS.hasSameFCS(mOSVFCS)) {
			mOSVFCS = collectingFCS;
			//Resetting default values
			mInitialStartingCount[0] = (int)runData.getOSVAImpedanceCount();
			mInitialStartingCount[1] = (int)runData.getOSVBImpedanceCount();
			mInitialStartingCount[2] = (int)runData.getOSVCImpedanceCount(); 
			mOSVBaselineEstablished = false;
			osvCountTimeline.clear();
		}
		mOSVSecondsCounter ++;
		
		
		// The first full 1200-call window becomes the baseline only if it saw more than 100 events
		// in total. Otherwise the next window tries again.
		if(mOSVSecondsCounter >= 1200 && !mOSVBaselineEstablished) {
			
			osvCountTimeline.clear();
			OSVCountTracker baseLine = new OSVCountTracker();
			baseLine.timeStamp = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
			baseLine.AOSVCounts = (int)(runData.getOSVAImpedanceCount() - mInitialStartingCount[0]);
			baseLine.BOSVCounts = (int)(runData.getOSVBImpedanceCount() - mInitialStartingCount[1]);
			baseLine.COSVCounts = (int)(runData.getOSVCImpedanceCount() - mInitialStartingCount[2]);
			
			// Start counts move to the current totals after every window, so each entry holds the
			// events of one window, not running totals.
			mInitialStartingCount[0] = (int)runData.getOSVAImpedanceCount();
			mInitialStartingCount[1] = (int)runData.getOSVBImpedanceCount();
			mInitialStartingCount[2] = (int)runData.getOSVCImpedanceCount();
			
			mOSVSecondsCounter = 0;
			
			if(baseLine.AOSVCounts + baseLine.BOSVCounts + baseLine.COSVCounts > 100)
			{
				osvCountTimeline.add(baseLine);
				mOSVDataCollectionModel.addOSVCounts(baseLine);
				mOSVBaselineEstablished = true;
			}
			else
			{
				mOSVBaselineEstablished= false;
			}
			
			
		}
		else if(mOSVSecondsCounter >= 1200 && mOSVBaselineEstablished) 
		{
			mOSVSecondsCounter = 0;
			
			OSVCountTracker currentOSVCounts = new OSVCountTracker();
			currentOSVCounts.timeStamp = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
			currentOSVCounts.AOSVCounts = (int)(runData.getOSVAImpedanceCount() - mInitialStartingCount[0]);
			currentOSVCounts.BOSVCounts = (int)(runData.getOSVBImpedanceCount() - mInitialStartingCount[1]);
			currentOSVCounts.COSVCounts = (int)(runData.getOSVCImpedanceCount() - mInitialStartingCount[2]);
			mOSVDataCollectionModel.addOSVCounts(currentOSVCounts);
			osvCountTimeline.add(currentOSVCounts);
			
			
			////Resetting baseline values
			mInitialStartingCount[0] = (int)runData.getOSVAImpedanceCount();
			mInitialStartingCount[1] = (int)runData.getOSVBImpedanceCount();
			mInitialStartingCount[2] = (int)runData.getOSVCImpedanceCount();
			
			
			// Each ratio is relative to the baseline window, as a fraction rather than a percent:
			// baseline A = 50 and current A = 35 gives -0.3. The CSV "PercentChange" columns hold
			// these fractions.
			double aBaseChange = (currentOSVCounts.AOSVCounts - osvCountTimeline.get(0).AOSVCounts) / osvCountTimeline.get(0).AOSVCounts;
			double bBaseChange = (currentOSVCounts.BOSVCounts - osvCountTimeline.get(0).BOSVCounts) / osvCountTimeline.get(0).BOSVCounts;
			double cBaseChange = (currentOSVCounts.COSVCounts - osvCountTimeline.get(0).COSVCounts) / osvCountTimeline.get(0).COSVCounts;
			
			double totalBaseOSVCounts = osvCountTimeline.get(0).AOSVCounts + osvCountTimeline.get(0).BOSVCounts + osvCountTimeline.get(0).COSVCounts;
			double totalCurrentOSVCounts = currentOSVCounts.AOSVCounts + currentOSVCounts.BOSVCounts + currentOSVCounts.COSVCounts;
			
			// The baseline is always entry 0 and the current window was just added, so size is at
			// least 2 and prevNdx is at least 0. With exactly two entries, "previous" is the
			// baseline.
			int prevNdx = osvCountTimeline.size() - 2;
			double bPrevChange = (currentOSVCounts.BOSVCounts - osvCountTimeline.get(prevNdx).BOSVCounts) / osvCountTimeline.get(prevNdx).BOSVCounts;
			double totalPrevCounts = osvCountTimeline.get(prevNdx).AOSVCounts + osvCountTimeline.get(prevNdx).BOSVCounts + osvCountTimeline.get(prevNdx).COSVCounts;
			
			double totalChangeFromPrevious = (totalCurrentOSVCounts - totalPrevCounts) / totalPrevCounts;
			
			File path = new File("files/OSVDetectionData/");
			path.mkdirs();
			File osvFileToSave = new File("files/OSVDetectionData/" + HelperMethods.sanitizeName(currentFCS.getFileName()) +".CSV");
			boolean fileAlreadyExists = osvFileToSave.isFile();
			PrintWriter writer;
			try {
				// The file is opened in append mode so rows from later windows of the same FCS
				// file accumulate. The header is written only when the file is new.
				writer = new PrintWriter(new FileOutputStream(osvFileToSave, true));
				
				if(!fileAlreadyExists)
				{
					writer.println("TimeStamp, ACounts, BCounts, CCounts, APercentChange, BPercentChange, CPercentChange");
				}
				
				//Initiate baseline
				if(osvCountTimeline.size() == 2)
				{
					writer.println(osvCountTimeline.get(0).timeStamp + ", " + osvCountTimeline.get(0).AOSVCounts + ", " + osvCountTimeline.get(0).BOSVCounts + 
							", " + osvCountTimeline.get(0).COSVCounts + ", " + 0 + ", " + 0 + ", " + 0);
				}
				
				if(osvCountTimeline.size() >= 2)
				{
					writer.println(currentOSVCounts.timeStamp + ", " + currentOSVCounts.AOSVCounts + ", " +  currentOSVCounts.BOSVCounts +
							", " + currentOSVCounts.COSVCounts + ", " + aBaseChange + ", " + bBaseChange + ", " + cBaseChange);
				}
				
				writer.close();
			} catch (IOException e) {
				UtilityMethods.printStackTrace(e);
			}
			
			
			// Compares against the previous window only. Total 120 falling to 10 gives -0.917, a
			// major leak. B alone falling from 40 to 8 gives exactly -0.8, which also triggers.
			// Every branch that raises a prompt returns, so the settling check below runs only
			// when none fired.
			if(totalChangeFromPrevious <= -0.9 || bPrevChange <= -0.8) {
				log.error("LEAKING DETECTED TOTAL CHANGE % : " + (totalCurrentOSVCounts - totalBaseOSVCounts)/totalBaseOSVCounts );
				majorLeakClogWarning();
				return;
			}
			else if(WorkflowStatus.SORTING.equals(currentWorkflowStatus) && mSingleCellSettings.isSingleCellOn())
			{
				// Allowed count per window in A or C for single cell sorting. With 1 cell per well
				// and a dispensing delay of 0.5, this is 1 * 120 = 120, so the limit is 480.
				// Sorting without single cell mode skips both per-channel checks.
				double cellsPerChannel = mSingleCellSettings.getCellsPerWell() * (60.0 / mSingleCellSettings.getDispensingDelay());
				
				if(currentOSVCounts.AOSVCounts > 4 * cellsPerChannel)
				{
					log.error("CLOG DETECTED, 50% INCREASED EVENTS IN A CHANNEL");
					minorClogDetected();
					return;
				}
				else if(currentOSVCounts.COSVCounts > 4 * cellsPerChannel)
				{
					log.error("CLOG DETECTED, 50% INCREASED EVENTS IN C CHANNEL");
					minorClogDetected();
					return;
				}
			}
			else if(!WorkflowStatus.SORTING.equals(currentWorkflowStatus))
			{
				if(currentOSVCounts.AOSVCounts >= 20)
				{
					log.error("CLOG DETECTED, INCREASE EVENTS IN A CHANNEL DURING ANALYSIS");
					minorClogDetected();
					return;
				}
				else if(currentOSVCounts.COSVCounts >= 20)
				{
					log.error("CLOG DETECTED, INCREASE EVENTS IN C CHANNEL DURING ANALYSIS");
					minorClogDetected();
					return;
				}
			}
			
			
			// Compares the total against the baseline rather than the previous window. A B count
			// of zero means a leak; otherwise the drop is treated as the sample settling.
			if((totalCurrentOSVCounts - totalBaseOSVCounts)/totalBaseOSVCounts <= -0.8) {
				if(currentOSVCounts.BOSVCounts == 0) {
					log.info("MAJOR LEAK DETECTED NO BOSVCounts and total counts have reduce greater than 80%.");
					majorLeakClogWarning();
				}else { 
					log.info("BEADS SETTLING % : " + (totalCurrentOSVCounts - totalBaseOSVCounts)/totalBaseOSVCounts );
					osvCartridgeSampleSettling("Sample may have settled. Click \"Pause\" to mix your sample, or \"Continue\" to proceed.");	
				}
			}
		}
	}
	
	public void updatePZTSortingSpeed (RunDataHousing arg) {
		if (NanoGUIModel.getWolfStatus() == WorkflowStatus.SORTING)
			PZTSortingSpeedDialogController.getInstance().updatePZTSortingSpeed(arg);
		else PZTSortingSpeedDialogController.getInstance().blankOutDialog();
	}
	
	private void resetOSVCloggerCounts()
	{
		// Restores the start-up state, so the next run waits through the full warm-up and builds a
		// new baseline.
		mOSVFCS = NullFCSFacade.NULL_INSTANCE;
		mOSVSecondsCounter = 0;
		mOSVRunningTime = 0;
		mInitialStartingCount[0] = 0;
		mInitialStartingCount[1] = 0;
		mInitialStartingCount[2] = 0;
		osvCountTimeline.clear();
		mOSVBaselineEstablished = false;
	}
	
	private void majorLeakClogWarning()
	{
		WorkflowStatus currentWorkflowStatus = NanoGUIModel.getWolfStatus();
		CartridgeTrackingInformationModel cartridgeTrackingInformationModel = nanoGUIModel.getCartridgeTrackingInformationModel();
		// The failure is recorded and counted before the detection checkbox is checked, so it is
		// tracked even when prompts are turned off.
		cartridgeTrackingInformationModel.addCartridgeCloggingFailure("Major Clog/Leak Detected.");
		
		mUserInteractionTracker.incClogDetectionCounter();
		if(!mScanForClogs_fx_controller.ClogDetectionisChecked())
			return;
		
		// Only one prompt sequence at a time. While it is open, checkForOSVClogging stops
		// counting.
		if(mOSVClogPromptOpen)
			return;
			
		mOSVClogPromptOpen = true;
		HelperMethods.runLater(() -> {
			// currentWorkflowStatus was read before runLater, so the dialogs reflect the status
			// when the warning was raised.
			String runType = WorkflowStatus.SORTING.equals(currentWorkflowStatus) ? "Sort" : "Analysis";
			int lowSampleDlg = HelperMethods.JFXTwoOptionSelect("Output rate has decreased significantly", null, "Do you have enough volume in your sample tube?", "Yes", "No");
			if(WorkflowStatus.SORTING.equals(currentWorkflowStatus) && mSingleCellSettings.isSingleCellOn()) {
				if(lowSampleDlg == 0) {
					int scanForClogsDlg = HelperMethods.JFXTwoOptionSelect("Scan for clogs?", null, "Scan cartridge for clogs, this will cancel single cell sorting.", "Scan", "Continue Plate");
					// The single cell run is reset before scanning. mOSVClogPromptOpen stays true
					// here and is cleared by the scan worker.
					if(scanForClogsDlg == 0) {
						resetSorter_UIThread();
						scanForClogs(true, true);
					}
					else if(scanForClogsDlg == 1) {
						mOSVClogPromptOpen = false;  
					}
					else {
						mOSVClogPromptOpen = false;  
					}
				}
				else if(lowSampleDlg == 1) {
					int scanForBubblesDlg = HelperMethods.JFXTwoOptionSelect("Scan for bubbles?", null, "Scan cartridge for bubbles in chip (will cancel single cell sorting)?", "Scan for bubbles", "Continue "+runType);
					if(scanForBubblesDlg == 0) {
						if( NanoGUI.getChipAlignmentGUI() != null &&  NanoGUI.getChipAlignmentGUI().openedBefore()) {
							 HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
						}
					} 
					mOSVClogPromptOpen = false;
				}
				else {
					mOSVClogPromptOpen = false;
				}
			}
			else if(WorkflowStatus.ANALYZING.equals(currentWorkflowStatus) ||
					WorkflowStatus.SORTING.equals(currentWorkflowStatus)) 
			{
				if(lowSampleDlg == 0) {
					int scanForClogsDlg = HelperMethods.JFXTwoOptionSelect("Scan for clogs?", null, "Scan cartridge for clogs?", "Scan", "Continue "+runType);
					if(scanForClogsDlg == 0) {
						scanForClogs(true, false);
					}
					else if(scanForClogsDlg == 1) {
						mOSVClogPromptOpen = false;
					}
					else {
						mOSVClogPromptOpen = false;
					}
				}
				else if(lowSampleDlg == 1) {
					pauseSorter();
					int scanForBubblesDlg = HelperMethods.JFXTwoOptionSelect("Scan for bubbles?", null, "Scan cartridge for bubbles in chip?", "Scan for bubbles", "Continue "+runType);
					if(scanForBubblesDlg == 0) {
						if( NanoGUI.getChipAlignmentGUI() != null &&  NanoGUI.getChipAlignmentGUI().openedBefore()) {
							 HelperMethods.runLater(() ->  NanoGUI.getChipAlignmentGUI().minimizeWindow(false));
						}
					} else resumeSorter();
					mOSVClogPromptOpen = false;
				}
				else {
					mOSVClogPromptOpen = false;
				}
			}
		});
	}
	
	
	
}
