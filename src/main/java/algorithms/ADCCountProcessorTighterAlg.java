/*
 * Calibrates the hardware's DC offsets on a background thread. First it raises the three OSV high
 * thresholds in 0.01 steps, based on measured impedance count rates. Then it polls DC offset
 * measurements into a five-slot buffer until the buffered sets agree per channel, writes new RIO
 * offsets derived from the newest set, and has the firmware recompute offsets so the result can be
 * checked against final bounds. Progress goes to the view, and failures are counted in the
 * cartridge tracking model: ADC channels under their own index, OSV A, B and C as 5, 6 and 7.
 * setView must be called before startProcessor because the workflow calls the view without a null
 * check.
 */
package algorithms;

import com.getsentry.raven.util.CircularFifoQueue;

import gui.HardwareConnectionController;
import gui.ICalculateOffsetsProgressView;
import gui.NanoGUI;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.DCOffsetMeasurements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.ThreadHelperMethods;

public class ADCCountProcessorTighterAlg extends ADCCountProcessor {

	private static final Logger log = LogManager.getLogger(ADCCountProcessorTighterAlg.class);

	
	/**
	 * Bounds on the spread between buffered sets: channel 4 uses the first value and every other
	 * channel the second. They are volatile so a change from another thread is seen by the worker.
	 */
	public static volatile double DC_OFFSET_BOUNDING_FSC = 2000.0;
	public static volatile double DC_OFFSET_BOUNDING_CHANNELS = 1000.0;
	
	/**
	 * Read-back bounds: channels 0 and 4 must lie in [-2000, 2000], all other channels in [0,
	 * 4000].
	 */
	public static volatile double FINAL_BOUNDING_FSC_BSC = 2000.0;
	public static volatile double FINAL_BOUNDING_FLCHANNELS = 4000.0;

	
	
	private boolean mSuccessful;
	/**
	 * Holds at most five measurement sets; adding a sixth drops the oldest, so index 0 is the
	 * oldest and index 4 the newest once full.
	 */
	private CircularFifoQueue<List<DCOffsetMeasurements>> mRawData;
	private ICalculateOffsetsProgressView mView;
	private ExecutorService mOffsetExecutor;
	private HardwareConnectionController mHardwareConnectionController;
	private ThreadHelperMethods mThreadHelper;
	private NanoGUI mNanoGUI;

	
	public ADCCountProcessorTighterAlg(HardwareConnectionController hardwareConnectionController, ThreadHelperMethods threadHelper, NanoGUI nanoGUI) {
		mHardwareConnectionController = Objects.requireNonNull(hardwareConnectionController);
		mRawData = new CircularFifoQueue<>(5);
		mThreadHelper = Objects.requireNonNull(threadHelper);
		mNanoGUI = Objects.requireNonNull(nanoGUI);
		mOffsetExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ADC Count Processor"));
	}
	
	
	
	
	@Override
	public void setView(ICalculateOffsetsProgressView dialog) {
		mView = Objects.requireNonNull(dialog);
	}


	
	@Override
	public void startProcessor() {
		mSuccessful = false;
		// A shut-down executor accepts no new tasks, so a fresh single-thread executor is built
		// for each run.
		mOffsetExecutor.shutdown();
		mOffsetExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ADC Count Processor"));
		mOffsetExecutor.submit(() -> { launchCalculateOffsetsWorkflow(); });				//start A thread of checking ADC Counts
	}
	
	
	
	
	/***
	 * Send a manual update offset request to the hardware.  Once complete verify result
	 * If it fails, log that, if it doesn't fail (excellent) keep going
	 * @return true if every channel with the new offsets applied is within its bounds
	 */
	private boolean checkNewRawOffsets() {
		List<DCOffsetMeasurements> mes = null;
		
		try {
			// The firmware is asked to compute its own offsets, given 5 seconds, and then its
			// measurements are read back.
			mHardwareConnectionController.calculateFirmwareOffsets();
			mThreadHelper.sleep(5000);
			mes = mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the workflow's Thread.interrupted check can tell
			// cancellation apart from a failed check.
			Thread.currentThread().interrupt();
			return false;
		} catch (IOException e) {
			return false;
		}
		
		if (mes == null) {
			return false;
		}
		
		// Each channel's check value is its measured average plus its stored offset, with the
		// average negated for channel 4. Example: channel 4 average 300 and offset 1500 gives
		// 1200, which passes; channel 1 average -2500 and offset 2000 gives -500, which fails.
		float arr[] = mHardwareConnectionController.getSettings().getRIOOffsets();
		
		for (int i = 0; i < arr.length; i++) {
			float offsetAppliedVal;
			if (i == 4) {
				offsetAppliedVal = -(float) mes.get(i).getAverage() + arr[i];
			} else {
				offsetAppliedVal = (float) mes.get(i).getAverage() + arr[i];
			}
			
			if (i == 0 || i == 4) {
				// The negated comparisons also reject NaN. The loop returns on the first failing
				// channel, so only that channel's failure is counted.
				if (! (offsetAppliedVal >= -FINAL_BOUNDING_FSC_BSC) || ! (offsetAppliedVal <= FINAL_BOUNDING_FSC_BSC) ) {
					mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(i);
					log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: " + offsetAppliedVal + "Original Offset := " + arr[i]);
					return false;
				}
			}
			else {
				if (! (offsetAppliedVal >= 0) || ! (offsetAppliedVal <= FINAL_BOUNDING_FLCHANNELS) ) {
					mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(i);
					log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: " + offsetAppliedVal + "Original Offset := " + arr[i]);
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	
	
	@Override
	public void terminateProcessor() {
		mView.userCancelled();
		// shutdownNow interrupts the worker thread, which the workflow's interrupt handlers report
		// as a cancellation.
		mOffsetExecutor.shutdownNow();
	}
	
	
	
	/***
	 * Try to add the raw ADC count data to the CircularFifoQueue<List<DCOffsetMeasurements>>.  If the measurements
	 * cannot be read (IOException) or are null, nothing is added.
	 */
	@Override
	public void addRawData() throws InterruptedException {
		
		List<DCOffsetMeasurements> list;
		
		try {
			list = mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements();
		} catch (IOException e) {
			return;
		}
		
		if (list == null) {
			return;
		}
		
		mRawData.add(list);
	}
	
	
	
	
	/***
	 * In order to declare a successful offset calculation for this setting we need to see every
	 * channel's average value stay within DC_OFFSET_BOUNDING_CHANNELS (DC_OFFSET_BOUNDING_FSC for channel 4)
	 * across all collected sets.
	 */
	@Override
	public boolean calculateOffsets() {
		// Every ordered pair of sets is compared, so passing means the largest difference between
		// any two sets is within the bound. Example: channel 2 averages of 100, 400 and 1200 fail
		// because 1200 - 100 = 1100 > 1000. This expects a non-empty buffer whose sets all have as
		// many channels as the first.
		for (int i = 0; i < mRawData.get(0).size(); i++) {			//iterate over all the channels
			for (int j = 0; j < mRawData.size(); j++) {				//iterate over all mRawData sets
				for (int k = 0; k < mRawData.size(); k++) {			//iterate over all mRawData sets
					if (j != k) {
						double avg1 = mRawData.get(k).get(i).getAverage();
						double avg2 = mRawData.get(j).get(i).getAverage();
						
						double delta = Math.abs(avg2-avg1);
						
						if (i == 4) {
							if (!(delta <= DC_OFFSET_BOUNDING_FSC)) {
								return false;
							}
						} else {
							if (!(delta <= DC_OFFSET_BOUNDING_CHANNELS)) {
								return false;
							}
						}		
					}
				}
			}
		}
		
		return true;
	}
	
	
	
	
	@Override
	public void finalFailureCheck() {
		if (mRawData.size() == 0) {
			return;
		}
		// Unlike calculateOffsets, this keeps scanning after a failure, and the per-channel flag
		// ensures each failing channel is counted at most once.
		boolean alreadyFailed[] = new boolean[mRawData.get(0).size()];

		for (int i = 0; i < alreadyFailed.length; i++) {
			alreadyFailed[i] = false;
		}
		
		for (int i = 0; i < mRawData.get(0).size(); i++) {				//iterate over all channels
			for (int j = 0; j < mRawData.size(); j++) {					//iterate over all mRawData sets
				for (int k = 0; k < mRawData.size(); k++) {				//iterate over all mRawData sets
					if (j != k) {
						double avg1 = mRawData.get(k).get(i).getAverage();
						double avg2 = mRawData.get(j).get(i).getAverage();
						
						double delta = Math.abs(avg2-avg1);
						
						if (i == 4) {
							if (!(delta <= DC_OFFSET_BOUNDING_FSC)) {
								if (!alreadyFailed[i]) {
									alreadyFailed[i] = true;
									mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(4);
								}
							}
						} 
						else if (i == 0) {
							if (!(delta <= DC_OFFSET_BOUNDING_CHANNELS)) {
								if (!alreadyFailed[i]) {
									alreadyFailed[i] = true;
									mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(0);
								}
							}
						}
						else {
							if (!(delta <= DC_OFFSET_BOUNDING_CHANNELS)) {
								if (!alreadyFailed[i]) {
									alreadyFailed[i] = true;
									mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(i);
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	
	@Override
	public void launchCalculateOffsetsWorkflow() {
		// Clearing prevents sets from an earlier run being compared with new ones.
		mRawData.clear();
		
		boolean aLocked;			//whether or not those OSV peaks have been set
		boolean bLocked;
		boolean cLocked;
		
		
		synchronized (mHardwareConnectionController) {
			// The result only changes the log message; the workflow continues either way.
			if (mHardwareConnectionController.tryUpdateOSVPeaks(.04f, false)) {
				log.debug("OSV peaks reset to 0.040");
			} else {
				log.debug("OSV default peaks have been modified from the factory defaults. The peaks have NOT been reset for the offset workflow");
			}			
			
			aLocked = false;
			bLocked = false;
			cLocked = false;	
		}
			
		
		//raise the OSV thresholds in 0.01 steps based on the impedance count rate until every channel is locked
		for (int j= 0; j < 3; j++) {		//OSV check 3 times
			try {

				long priorA;
				long priorB;
				long priorC;
				long currentA;
				long currentB;
				long currentC;
				float currentOSVValA;
				float currentOSVValB;
				float currentOSVValC;
					
				// Counts are sampled 5 seconds apart, so (current - prior) / 5 is the count rate
				// per second.
				priorA = mHardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();
				priorB = mHardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();
				priorC = mHardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();

				mThreadHelper.sleep(5000);

				currentA = mHardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();
				currentB = mHardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();
				currentC = mHardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();	
			
				currentOSVValA = mHardwareConnectionController.getSettings().getOSVThresholdHighA();
				currentOSVValB = mHardwareConnectionController.getSettings().getOSVThresholdHighB();
				currentOSVValC = mHardwareConnectionController.getSettings().getOSVThresholdHighC();
				
				synchronized (mHardwareConnectionController) {
					//check for channel A being concerned about
					if (!aLocked) {
						// Every branch raises the threshold by 0.01. A channel locks when its
						// threshold is already at least 0.059 and the rate is at most 2/s, or when
						// the rate is below 0.5/s. Example: starting at 0.04 with 1/s each pass,
						// 0.04 goes to 0.05, then 0.06, and locks at 0.07 on the third pass.
						if (!aLocked && currentOSVValA >= .059 && (((double) (currentA - priorA)) / 5) <= 2.0) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighA(mHardwareConnectionController.getSettings().getOSVThresholdHighA() + 0.01f);
							aLocked = true;
						}
						else if (!aLocked && ((double) (currentA - priorA)) / 5 >= .5) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighA(mHardwareConnectionController.getSettings().getOSVThresholdHighA() + 0.01f);
						}
						else {
							mHardwareConnectionController.getSettings().setOSVThresholdHighA(mHardwareConnectionController.getSettings().getOSVThresholdHighA() + 0.01f);
							aLocked = true;
						}
					}
					
					//check for channel B being concerned about
					if (!bLocked) {
						if (!bLocked && currentOSVValB >= .059 && ((((double) (currentB - priorB)) / 5) <= 2.0)) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighB(mHardwareConnectionController.getSettings().getOSVThresholdHighB() + 0.01f);
							bLocked = true;
						} 
						else if (!bLocked && ((double) (currentB - priorB)) / 5.0 >= .5) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighB(mHardwareConnectionController.getSettings().getOSVThresholdHighB() + 0.01f);
						}
						else {
							mHardwareConnectionController.getSettings().setOSVThresholdHighB(mHardwareConnectionController.getSettings().getOSVThresholdHighB() + 0.01f);
							bLocked = true;
						}
					}
					
					
					//check for channel C being concerned about
					if (!cLocked) {
						if (!cLocked && currentOSVValC >= .059 && (((double) (currentC - priorC)) / 5.0) <= 2.0) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighC(mHardwareConnectionController.getSettings().getOSVThresholdHighC() + 0.01f);
							cLocked = true;
						} 
						else if (!cLocked && ((double) (currentC - priorC)) / 5.0 >= .5) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighC(mHardwareConnectionController.getSettings().getOSVThresholdHighC() + 0.01f);
						}
						else {
							mHardwareConnectionController.getSettings().setOSVThresholdHighC(mHardwareConnectionController.getSettings().getOSVThresholdHighC() + 0.01f);
							cLocked = true;
						}
					}
					
					// Pushes the changed thresholds to the hardware and waits 500 ms before the
					// next sampling pass. The break leaves the three-pass loop early once all
					// channels are locked.
					mHardwareConnectionController.setNewSettings(mHardwareConnectionController.getSettings());	
					mThreadHelper.sleep(500);
					
					if (aLocked && bLocked && cLocked) {
						break;
					}

				}
				
				
			} catch (InterruptedException e) {
				mView.userCancelled();
				return;
			}
		}
			
			
		// The GUI only receives the thresholds when all three channels locked; otherwise each
		// unlocked channel is counted and the run ends.
		if (aLocked && bLocked && cLocked) {
			//pass the new thresholds on to the GUI
			mNanoGUI.setNewOSVThresholds(new float[] {
					mHardwareConnectionController.getSettings().getOSVThresholdHighA(), 
					mHardwareConnectionController.getSettings().getOSVThresholdHighB(), 
					mHardwareConnectionController.getSettings().getOSVThresholdHighC()});
		}
		else {
			log.error("Calculate Offsets, OSV Failure Channel A: " + !aLocked + ", OSV Failure Channel B: " + !bLocked + ", OSV Failure Channel C: " + !cLocked);
			if (! aLocked) {
				mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(5);
			}
			if (! bLocked) {
				mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(6);
			}
			if (! cLocked) {
				mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCase(7);
			}
			mView.osvFailureCalibration();
			return;
		}

		
		// Sets are polled 2 seconds apart. Comparison only begins once five sets are buffered, so
		// at most eleven comparisons happen in the 15 attempts.
		for (int i = 0; i < 15; i++) {						//up to 15 attempts to collect stable raw data
			
			try {
				addRawData();
			} catch (InterruptedException e) {
				mView.userCancelled();
				return;
			}
			
			mView.displayRawValues(mRawData);
			
			if (mRawData.size() == 5) {
				if (calculateOffsets()) {
					mSuccessful = true;
					
					synchronized (mHardwareConnectionController) {						
						// New offsets come from the newest set: channel 4 takes its average,
						// channel 0 the negated average, and the others the negated average plus
						// 2000. Example: channel 2 averaging 500 gets 1500.
						float arr[] = mHardwareConnectionController.getSettings().getRIOOffsets();
						
						for (int channel = 0; channel < arr.length; channel++) {
							if (channel == 4) {
								arr[channel] = (float) mRawData.get(4).get(channel).getAverage();
							} 
							else if (channel == 0){
								arr[channel] = (float) (-mRawData.get(4).get(channel).getAverage());
							}
							else {
								//negated and shifted by 2000 for the remaining channels
								arr[channel] = (float) (-(mRawData.get(4).get(channel).getAverage()) + 2000);
							}
						}
						
						mHardwareConnectionController.getSettings().setRIOOffsets(arr);
						mHardwareConnectionController.setNewSettings(mHardwareConnectionController.getSettings());
					}
					
					
					// Thread.interrupted clears the flag while checking it. On a non-interrupt
					// failure the view is told of a timeout and then of finishing.
					if (!checkNewRawOffsets()) {
						mSuccessful = false;
						if (Thread.interrupted()) {
							mView.userCancelled();
							return;
						}
						mView.operationTimedOut();
					}
					
					
					mView.finishedProcessing();
					return;
				}
			}	
			
			try {
				mThreadHelper.sleep(2000);
			} catch (InterruptedException e) {
				mView.userCancelled();
				return;
			}

		}
		
		// Reached only after 15 attempts without agreement, so the failing channels are counted
		// before reporting the timeout.
		finalFailureCheck();
		mView.operationTimedOut();
	}

	
	
	@Override
	public void setCalculateOffsetsTrue() {
		// Forces the success flag, which startProcessor resets to false on the next run.
		mSuccessful = true;
	}
	
	
	
	@Override
	public boolean wasSuccessful() {
		return mSuccessful;
	}

}
