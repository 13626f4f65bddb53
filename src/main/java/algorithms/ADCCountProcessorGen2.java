/*
 * Calibrates per-channel DC offsets for two lasers on a single background thread. startProcessor
 * submits launchCalculateOffsetsWorkflow. That workflow first raises three OSV high thresholds
 * until impedance event rates settle. It then collects DC offset readings into a five-entry
 * rolling queue until consecutive readings are stable, and writes negated averages from the newest
 * reading as the laser offsets. Finally it asks the firmware to recompute and checks the results
 * against bounds. Outcomes go to the view and to failure counters in the cartridge tracking model.
 * Measurement lists are indexed so that entry 2*i pairs with laser1Offsets[i] and entry 2*i+1 with
 * laser2Offsets[i].
 */
package algorithms;

import com.getsentry.raven.util.CircularFifoQueue;

import data.structure.Gen2LaserOffsets;

import gui.HardwareConnectionController;
import gui.ICalculateOffsetsProgressView;
import gui.NanoGUI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.DCOffsetMeasurements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.ThreadHelperMethods;

/**
 * Implementation of {@link IADCCountProcessor} for Gen2.
 */
public class ADCCountProcessorGen2 implements IADCCountProcessor {

	private final static Logger log = LogManager.getLogger(ADCCountProcessorGen2.class);

	/**
	 * Variable that stores whether offset calculation was successful.
	 */
	private boolean mSuccessful;

	/**
	 * Data structure that stores the raw ADC counts from the laser calls.
	 */
	private CircularFifoQueue<List<DCOffsetMeasurements>> mRawData;

	/**
	 * The {@link ICalculateOffsetsProgressView} that controls the GUI portion
	 * of offset calculations.
	 */
	private ICalculateOffsetsProgressView mView;

	/**
	 * The executor service to use for the offset calculation.
	 */
	private ExecutorService mOffsetExecutor;
	
	/**
	 * The {@link HardwareConnectionController} being used to get the ADC count
	 * and communicate with the hardware.
	 */
	private HardwareConnectionController mHardwareConnectionController;
	
	/**
	 * The {@link ThreadHelperMethods} being used for sleep methods.
	 */
	private ThreadHelperMethods mThreadHelper;

	/**
	 * Whether both lasers are being used.
	 */
	private boolean mBothLasers;

	/**
	 * Supplies the model whose failure counters are incremented, and receives the final OSV
	 * thresholds.
	 */
	private NanoGUI mNanoGUI;

	/**
	 * Creates a new {@link ADCCountProcessorGen2}.
	 * @param hardwareConnectionController The
	 * 		{@link HardwareConnectionController} being used for communication.
	 */
	public ADCCountProcessorGen2(HardwareConnectionController hardwareConnectionController, ThreadHelperMethods threadHelper, NanoGUI nanoGUI, boolean bothLasers) {
		mHardwareConnectionController = Objects.requireNonNull(hardwareConnectionController);
		// Capacity 5: once full, each add evicts the oldest reading, so the queue always holds the
		// most recent five readings at most.
		mRawData = new CircularFifoQueue<List<DCOffsetMeasurements>>(5);
		mThreadHelper = Objects.requireNonNull(threadHelper);
		mNanoGUI = Objects.requireNonNull(nanoGUI);
		// This executor is replaced by startProcessor before any run, so its only role is to give
		// terminateProcessor something to shut down.
		mOffsetExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ADC Count Processor"));
		mBothLasers = bothLasers;
	}

	/**
	 * Sets the view to be the specific {@link ICalculateOffsetsProgressView}.
	 * @param dialog The {@link ICalculateOffsetsProgressView} being used in this run.
	 */
	public void setView(ICalculateOffsetsProgressView dialog) {
		// Must be called before startProcessor or terminateProcessor, since both the workflow and
		// terminateProcessor dereference mView.
		mView = Objects.requireNonNull(dialog);
	}

	/**
	 * Starts the {@link ADCCountProcessorGen2} as soon as the thread is ready.
	 */
	public void startProcessor() {
		// Reset so wasSuccessful reports only the outcome of the run about to start.
		mSuccessful = false;
		// ensure executor is started as needed
		if (mOffsetExecutor != null && !mOffsetExecutor.isShutdown()) {
			// Interrupts any workflow still running on the previous executor, so two runs never
			// share mRawData or the hardware settings.
			mOffsetExecutor.shutdownNow();
		}
		mOffsetExecutor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ADC Count Processor"));
		mOffsetExecutor.submit(this::launchCalculateOffsetsWorkflow);
	}

	/**
	 * Performs a final check on offset values after running calibration.
	 * 
	 * @return boolean if all offsets are correct
	 */
	private boolean checkNewRawOffsets() {
		List<DCOffsetMeasurements> mes = null;
		try {
			// Has the firmware compute its own offsets, waits 5 s for that to finish, then reads
			// fresh measurements to judge them.
			mHardwareConnectionController.calculateFirmwareOffsets();
			mThreadHelper.sleep(5000);
			mes = mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements();
		} catch (InterruptedException | IOException e) {
			// A failed or interrupted read counts as a failed check rather than propagating.
			return false;
		}
		if (mes == null) {
			return false;
		}
		float[] laser1Offsets = mHardwareConnectionController.getSettings().getLaser1Offsets().getOffsetsInOrder();
		float[] laser2Offsets = mHardwareConnectionController.getSettings().getLaser2Offsets().getOffsetsInOrder();
		// The loop length follows laser1Offsets, so mes must hold at least twice that many
		// entries.
		for (int i = 0; i < laser1Offsets.length; i++) {
			float offsetAppliedVal1;
			float offsetAppliedVal2;
			// For channel 4 the average is negated before the stored offset is added; elsewhere it
			// is added directly. For example, average 30 with offset 25 gives -5 on channel 4, but
			// 55 on channel 2.
			if (i == 4) {
				offsetAppliedVal1 = -(float) mes.get(i * 2).getAverage() + laser1Offsets[i];
				offsetAppliedVal2 = -(float) mes.get(i * 2 + 1).getAverage() + laser2Offsets[i];
			} else {
				offsetAppliedVal1 = (float) mes.get(i * 2).getAverage() + laser1Offsets[i];
				offsetAppliedVal2 = (float) mes.get(i * 2 + 1).getAverage() + laser2Offsets[i];
			}
			// Channels 0 and 4 must lie within ±FINAL_BOUNDING_FSC_BSC. Other channels must lie in
			// [0, FINAL_BOUNDING_FLCHANNELS], because withinBounds negates the lower argument.
			if (i == 0 || i == 4) {
				boolean laser1Passed = false;
				boolean laser2Passed = false;
				if (withinBounds(offsetAppliedVal1, ADCCountProcessorParameters.FINAL_BOUNDING_FSC_BSC, ADCCountProcessorParameters.FINAL_BOUNDING_FSC_BSC)) {
					laser1Passed = true;
				}
				// With a single laser, laser 2 passes unconditionally, so its values never fail
				// the check.
				if (withinBounds(offsetAppliedVal2, ADCCountProcessorParameters.FINAL_BOUNDING_FSC_BSC, ADCCountProcessorParameters.FINAL_BOUNDING_FSC_BSC) || !mBothLasers) {
					laser2Passed = true;
				}
				// The first failing channel ends the check. Later channels are not examined and
				// their counters are not touched. The counter index matches the measurement index
				// (2*i or 2*i+1).
				if (!laser1Passed || !laser2Passed) {
					if (!laser1Passed) {
						mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(i * 2); 
						log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: " + offsetAppliedVal1 + "Original Offset := " + laser1Offsets[i]);
					} 
					if (!laser2Passed) {
						mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(i * 2 + 1); 
						log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: " + offsetAppliedVal2 + "Original Offset := " + laser2Offsets[i]);
					}
					return false;
				}
			} else {
				boolean laser1Passed = false;
				boolean laser2Passed = false;
				// The lower bound 0.0 becomes -0.0, which compares equal to 0, so exactly zero
				// passes.
				if (withinBounds(offsetAppliedVal1, 0.0, ADCCountProcessorParameters.FINAL_BOUNDING_FLCHANNELS)) {
					laser1Passed = true;
				}
				if (withinBounds(offsetAppliedVal2, 0.0, ADCCountProcessorParameters.FINAL_BOUNDING_FLCHANNELS) || !mBothLasers) {
					laser2Passed = true;
				}
				if (!laser1Passed || !laser2Passed) {
					if (!laser1Passed) {
						mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(i * 2); 
						log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: " + offsetAppliedVal1 + "Original Offset := " + laser1Offsets[i]);
					} 
					if (!laser2Passed) {
						mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(i * 2 + 1);
						log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: " + offsetAppliedVal2 + "Original Offset := " + laser2Offsets[i]);
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks whether a particular offset value is within the correct range when
	 * applied to a raw ADC count and offset.
	 * 
	 * @param offset
	 *            the value in question with a raw ADC count and offset applied
	 * @param lower
	 *            the lower bound for the range
	 * @param upper
	 *            the upper bound for the range
	 * @return boolean if the value is within range
	 */
	private boolean withinBounds(float offset, double lower, double upper) {
		// lower is a magnitude, not a signed bound. withinBounds(v, 5, 10) accepts -5 through 10
		// inclusive.
		return offset >= -lower && offset <= upper;
	}

	/**
	 * Terminates the laser calibration.
	 */
	public void terminateProcessor() {
		// Notifies the view before interrupting the workflow thread. mView must already have been
		// set.
		mView.userCancelled();
		
		// ensure executor is shutdown
		mOffsetExecutor.shutdownNow();
	}

	/**
	 * Adds the current DC offset measurements to the raw data.
	 * 
	 * @throws InterruptedException
	 *             thrown when the {ADCCountProcessorGen2} thread is stopped
	 *             from user input
	 */
	public void addRawData() throws InterruptedException {
		List<DCOffsetMeasurements> list;
		try {
			// An IOException is treated like a null reply: nothing is added, and the caller cannot
			// tell that a reading was missed.
			list = mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements();
		} catch (IOException e) {
			return;
		}

		// A null response is ignored without updating mRawData.
		if(list == null)
			return;
		
		// When the queue already holds five lists, this evicts the oldest, giving a sliding window
		// of readings.
		this.mRawData.add(list);
	}

	/**
	 * Determines if the values for the offset calculation are within the safe
	 * range.
	 * 
	 * @return A boolean indicating whether the offsets can be calculated.
	 */
	public boolean calculateOffsets() {
		// Expects mRawData to hold at least one reading. The workflow only calls this once five
		// are held.
		for (int i = 0; i < mRawData.get(0).size(); i++) {
			// With one laser, odd indices (laser 2) are skipped, so their stability is never
			// judged.
			if (i%2 == 1 && !mBothLasers) {
				continue;
			}
			// Every consecutive pair of readings must differ by no more than the bound. For
			// example, averages 100, 103 and 98 with a bound of 4 give deltas 3 and 5, so the
			// method returns false on the second pair.
			for (int j = 1; j < mRawData.size(); j++) {
				double previousAvg = mRawData.get(j - 1).get(i).getAverage();
				double currentAvg = mRawData.get(j).get(i).getAverage();
				double delta = Math.abs(currentAvg - previousAvg);
				// Indices 8 and 9 (channel 4 of both lasers) use the FSC bound. All other indices
				// use the general channel bound.
				if (i == 8 || i == 9) {
					if (delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC) {
						continue;
					} else {
						return false;
					}
				} else {
					if (delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS) {
						continue;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Applies the same pairwise stability test as calculateOffsets, but does not stop at the first
	 * failure. Every unstable index gets its failure counter incremented.
	 */
	public void finalFailureCheck() {
		if (mRawData.isEmpty()) {
			return;
		}
		// Ensures each index is counted at most once per call, even if several consecutive pairs
		// exceed the bound.
		boolean[] alreadyFailed = new boolean[mRawData.get(0).size()];
		for (int i = 0; i < mRawData.get(0).size(); i++) {
			if (i%2 == 1 && !mBothLasers) {
				continue;
			}
			for (int j = 1; j < mRawData.size(); j++) {
				double previousAvg = mRawData.get(j - 1).get(i).getAverage();
				double currentAvg = mRawData.get(j).get(i).getAverage();
				double delta = Math.abs(currentAvg - previousAvg);
				if (i == 8 || i == 9) {
					if (delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC) {
						continue;
					} else {
						
						if (!alreadyFailed[i]) {
							alreadyFailed[i] = true;
							mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(i); 
						}
					}
				} else {
					if (delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS) {
						continue;
					} else {
						if (!alreadyFailed[i]) {
							alreadyFailed[i] = true;
							mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(i); 
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the offset calculation workflow for the device.
	 */
	public void launchCalculateOffsetsWorkflow() {
		// Drops readings from any earlier run so they cannot count toward the five needed here.
		mRawData.clear();

		// reset Gen2 OSV as needed
		boolean aLocked = false;
		boolean bLocked = false;
		boolean cLocked = false;
		// Settings changes are made while holding the controller's monitor, serialising them with
		// the other blocks here that lock it.
		synchronized(mHardwareConnectionController) {
			// The call returns false and leaves the peaks alone when they differ from factory
			// defaults.
			if (mHardwareConnectionController.tryUpdateOSVPeaks(0.04f,false)) {
				log.debug("OSV peaks reset to 0.040");
			} else {
				log.debug("OSV default peaks have been modified from the factory defaults. The peaks have NOT been reset for the offset workflow");
			}
		}
		
		// At most three tuning rounds. Each round measures impedance event counts over a 5 s
		// window.
		for (int j = 0; j < 3; j++) {
			try {
				long priorA = mHardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();
				long priorB = mHardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();
				long priorC = mHardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();
				mThreadHelper.sleep(5000);

				long currentA = mHardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();
				long currentB = mHardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();
				long currentC = mHardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();
				
				float currentOSVValA = mHardwareConnectionController.getSettings().getOSVThresholdHighA();
				float currentOSVValB = mHardwareConnectionController.getSettings().getOSVThresholdHighB();
				float currentOSVValC = mHardwareConnectionController.getSettings().getOSVThresholdHighC();
				
				synchronized(mHardwareConnectionController) {

					if(!aLocked){
						// The rate is events per second over the 5 s window. Every branch raises
						// the threshold by 0.01. A channel locks when its threshold is already at
						// least .059 with a rate of 2 or less, or when its rate is below .5.
						// Example: threshold 0.04 and 10 new events give rate 2.0, so the
						// threshold becomes 0.05 and the channel stays unlocked. If the next round
						// sees 1 event, the rate is 0.2, and the channel is raised once more and
						// locked.
						if (!aLocked && currentOSVValA >= .059 && (currentA - priorA) / 5. <= 2) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighA(mHardwareConnectionController.getSettings().getOSVThresholdHighA()+0.01f);
							aLocked = true;
						} else if (!aLocked && (currentA - priorA) / 5. >= .5) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighA(mHardwareConnectionController.getSettings().getOSVThresholdHighA()+0.01f);
						} else {
							mHardwareConnectionController.getSettings().setOSVThresholdHighA(mHardwareConnectionController.getSettings().getOSVThresholdHighA()+0.01f);
							aLocked = true;
						}
					}
					
					if(!bLocked){
						if (!bLocked && currentOSVValB >= .059 && (currentB - priorB) / 5. <= 2) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighB(mHardwareConnectionController.getSettings().getOSVThresholdHighB()+0.01f);
							bLocked = true;
						} else if (!bLocked && (currentB - priorB) / 5. >= .5) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighB(mHardwareConnectionController.getSettings().getOSVThresholdHighB()+0.01f);
						} else {
							mHardwareConnectionController.getSettings().setOSVThresholdHighB(mHardwareConnectionController.getSettings().getOSVThresholdHighB()+0.01f);
							bLocked = true;
						}
					}
					
					if(!cLocked){
						if (!cLocked && currentOSVValC >= .059 && (currentC - priorC) / 5. <= 2) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighC(mHardwareConnectionController.getSettings().getOSVThresholdHighC()+0.01f);
							cLocked = true;
						} else if (!cLocked && (currentC - priorC) / 5. >= .5) {
							mHardwareConnectionController.getSettings().setOSVThresholdHighC(mHardwareConnectionController.getSettings().getOSVThresholdHighC()+0.01f);
						} else {
							mHardwareConnectionController.getSettings().setOSVThresholdHighC(mHardwareConnectionController.getSettings().getOSVThresholdHighC()+0.01f);
							cLocked = true;
						}
					}
					
					// Pushes the adjusted thresholds to the hardware, then pauses 500 ms so they
					// take effect before the next sample window.
					mHardwareConnectionController.setNewSettings(mHardwareConnectionController.getSettings());
					mThreadHelper.sleep(500);
					if (aLocked && bLocked && cLocked) {
						// Exits the three-round loop early once all three channels have locked.
						break;
					}
				}
			} catch (InterruptedException e) {
				mView.userCancelled();
				return;
			}
		}

		// All three channels must lock within the three rounds. Otherwise the run ends with an OSV
		// failure and offsets are never computed.
		if (aLocked && bLocked && cLocked) {
			mNanoGUI.setNewOSVThresholds(new float[] {mHardwareConnectionController.getSettings().getOSVThresholdHighA(), mHardwareConnectionController.getSettings().getOSVThresholdHighB(), mHardwareConnectionController.getSettings().getOSVThresholdHighC()});
			// set laser to safemode
			mHardwareConnectionController.setLaserOperation(false);
			List<List<DCOffsetMeasurements>> values = new ArrayList<>();
			try {
				values.add(mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements());
			} catch (IOException | InterruptedException e) {
				mView.operationTimedOut();
				return;
			}

			mHardwareConnectionController.setLaserOperation(true);
			for (int i = 0; i < 4; i++) {
				try {
					mThreadHelper.sleep(2000);
					values.add(mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements());
				} catch (IOException | InterruptedException e) {
					mView.operationTimedOut();
					return;
				}
			}
			// Each pass adds one reading. Once five are held and stable, offsets are written.
			// Retries is incremented after each 2 s wait, so there are at most 15 passes before
			// giving up.
			int retries = 0;
			do {
				try {
					addRawData();
				} catch (InterruptedException e) {
					mView.userCancelled();
					return;
				}
				mView.displayRawValues(mRawData);
				// Success is set only after the firmware re-check passes. A run that fails
				// checkNewRawOffsets reports wasSuccessful() as false.
				if (mRawData.size() == 5 && calculateOffsets()) {
					synchronized(mHardwareConnectionController) {
						// The newest reading (index 4) sets the offsets. Channel 0 of laser 1 and
						// channel 4 of both lasers get -average. Every other entry gets -average +
						// 2000. For example, average 150 gives -150 or 1850. With one laser, all
						// laser 2 offsets are zeroed.
						float[] laser1Offsets = mHardwareConnectionController.getSettings().getLaser1Offsets().getOffsetsInOrder();
						float[] laser2Offsets = mHardwareConnectionController.getSettings().getLaser2Offsets().getOffsetsInOrder();
						for (int channel = 0; channel < laser1Offsets.length; channel++) {
							if (channel == 4) {
								laser1Offsets[channel] = (float) -mRawData.get(4).get(channel * 2).getAverage();
								if (mBothLasers) {
									laser2Offsets[channel] = (float) -mRawData.get(4).get(channel * 2 + 1).getAverage();
								} else {
									laser2Offsets[channel] = 0.0f;
								}
							} else if (channel == 0) {
								laser1Offsets[channel] = (float) -mRawData.get(4).get(channel * 2).getAverage();
								if (mBothLasers) {
									laser2Offsets[channel] = (float) (-mRawData.get(4).get(channel * 2 + 1).getAverage() + 2000.0);
								} else {
									laser2Offsets[channel] = 0.0f;
								}
							} else {
								laser1Offsets[channel] = (float) (-mRawData.get(4).get(channel * 2).getAverage() + 2000.0);
								if (mBothLasers) {
									laser2Offsets[channel] = (float) (-mRawData.get(4).get(channel * 2 + 1).getAverage() + 2000.0);
								} else {
									laser2Offsets[channel] = 0.0f;
								}
							}
						}
						// The edited arrays are wrapped and stored, then the whole settings object
						// is pushed to the hardware.
						mHardwareConnectionController.getSettings().setLaser1Offsets(new Gen2LaserOffsets(laser1Offsets));
						mHardwareConnectionController.getSettings().setLaser2Offsets(new Gen2LaserOffsets(laser2Offsets));
						mHardwareConnectionController.setNewSettings(mHardwareConnectionController.getSettings());
					}
					// check that the firmware-calculated offset values are accurate as well
					if (!checkNewRawOffsets()) {
						mView.operationTimedOut();
						return;
					}
					mSuccessful = true;
					mView.finishedProcessing();
					return;
				}
				try {
					mThreadHelper.sleep(2000);
					retries++;
				} catch (InterruptedException e) {
					mView.userCancelled();
					return;
				}
			} while (retries < 15);
			// Records which channels were still unstable in the final window before reporting the
			// timeout.
			finalFailureCheck();
			mView.operationTimedOut();
		} else {
			log.error("Calculate Offsets, OSV Failure Channel A: " + !aLocked + ", OSV Failure Channel B: " + !bLocked + ", OSV Failure Channel C: " + !cLocked);
			if (!aLocked) {
				// Counter indices 14, 15 and 16 record OSV channels A, B and C, separate from the
				// 0–9 measurement indices.
				mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(14);
			}
			if (!bLocked) {
				mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(15);
			}
			if (!cLocked) {
				mNanoGUI.getModel().getCartridgeTrackingInformationModel().incrementCalculateOffsetFailureCaseGen2(16);
			}
			mView.osvFailureCalibration();
		}
	}

	/**
	 * Sets whether or not the offsets were calculated.
	 */
	@Override
	public void setCalculateOffsetsTrue() {
		// Lets callers mark offsets as calculated without running the workflow. A later
		// startProcessor resets it to false.
		mSuccessful = true;
	}

	/**
	 * Returns whether or not the calculate offsets routine was run successfully.
	 */
	@Override
	public boolean wasSuccessful() {
		return mSuccessful;
	}

	/**
	 * Takes one more reading and, if the queue then holds five, writes offsets from the newest
	 * one. This uses the same channel rules as the workflow, but adds JERRY_OFFSET instead of 2000
	 * and skips the stability test. With fewer than five readings, nothing is written.
	 */
	@Override
	public void applyOffsets() {
		try {
			addRawData();
		} catch (InterruptedException e) {
			// An interrupt ends the call without writing offsets.
			return;
		}
		if (mRawData.size() == 5) {
			synchronized(mHardwareConnectionController) {
			float[] laser1Offsets = mHardwareConnectionController.getSettings().getLaser1Offsets().getOffsetsInOrder();
			float[] laser2Offsets = mHardwareConnectionController.getSettings().getLaser2Offsets().getOffsetsInOrder();
			for (int j = 0; j < laser1Offsets.length; j++) {
				if (j == 4) {
					laser1Offsets[j] = (float) -mRawData.get(4).get(j * 2).getAverage();
					if (mBothLasers) {
						laser2Offsets[j] = (float) -mRawData.get(4).get(j * 2 + 1).getAverage();
					} else {
						laser2Offsets[j] = 0.0f;
					}
				} else if (j == 0) {
					laser1Offsets[j] = (float) -mRawData.get(4).get(j * 2).getAverage();
					if (mBothLasers) {
						laser2Offsets[j] = (float) (-mRawData.get(4).get(j * 2 + 1).getAverage() + ADCCountProcessorParameters.JERRY_OFFSET);
					} else {
						laser2Offsets[j] = 0.0f;
					}
				} else {
					laser1Offsets[j] = (float) (-mRawData.get(4).get(j * 2).getAverage() + ADCCountProcessorParameters.JERRY_OFFSET);
					if (mBothLasers) {
						laser2Offsets[j] = (float) (-mRawData.get(4).get(j * 2 + 1).getAverage() + ADCCountProcessorParameters.JERRY_OFFSET);
					} else {
						laser2Offsets[j] = 0.0f;
					}
				}
			}
			mHardwareConnectionController.getSettings().setLaser1Offsets(new Gen2LaserOffsets(laser1Offsets));
			mHardwareConnectionController.getSettings().setLaser2Offsets(new Gen2LaserOffsets(laser2Offsets));
			mHardwareConnectionController.setNewSettings(mHardwareConnectionController.getSettings());
			}
		}
	}

	/**
	 * Sets the offset added to the channel offsets in {@link #applyOffsets()}.
	 */
	@Override
	public void setJerryOffset(double offset) {
		// The parameter is static, so the new value applies to every instance and to all later
		// applyOffsets calls.
		ADCCountProcessorParameters.JERRY_OFFSET = offset;
	}
}
