/*
 * Calibrates the Gen1 hardware's DC offsets on a background thread while a progress view reports
 * each stage. startProcessor submits launchCalculateOffsetsWorkflow to a single-thread executor.
 * The workflow first raises the OSV high thresholds until the impedance count rate settles on
 * channels A, B and C. It then checks that channel 0 responds to the laser. Finally it polls DC
 * offset measurements into a five-slot circular queue until consecutive averages agree, and writes
 * the last sample as the new RIO offsets. Settings changes are made inside blocks synchronized on
 * the shared HardwareConnectionController, and every outcome is reported back through the view.
 */
package algorithms;

import com.getsentry.raven.util.CircularFifoQueue;
import com.sun.javafx.application.PlatformImpl;

import gui.HardwareConnectionController;
import gui.ICalculateOffsetsProgressView;
import gui.NanoGUI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.CartridgeTrackingInformationModel;
import model.DCOffsetMeasurements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.ThreadHelperMethods;

/**
 *
 * Handles the background process of adjusting the peaks to launch calculate
 * offsets and determine if good offsets have been achieved.
 *
 * This is executed on a separate background thread so that the UI can remain
 * responsive while the process is occurring.
 *
 */
public class ADCCountProcessorGen1 implements IADCCountProcessor {
    private static final Logger log = LogManager.getLogger(ADCCountProcessorGen1.class);

    /**
     * Set true only when offsets were written, either by the workflow, by applyOffsets or by
     * setCalculateOffsetsTrue; startProcessor clears it before each run.
     */
    private boolean mSuccessful;
	/**
	 * Holds the five most recent measurement lists, each with one entry per channel; once the
	 * queue is full, adding a sixth list evicts the oldest, so get(4) is always the newest of a
	 * full queue.
	 */
	private CircularFifoQueue<List<DCOffsetMeasurements>> mRawData;

	private ICalculateOffsetsProgressView mView;

	/**
	 * Runs the workflow on one named thread; terminateProcessor interrupts it through shutdownNow.
	 */
	private ExecutorService mOffsetExecutor;

	private HardwareConnectionController mHardwareConnectionController;
	private ThreadHelperMethods mThreadHelper;

	private NanoGUI mNanoGUI;


	/**
	 * All three collaborators must be non-null or construction fails with a NullPointerException;
	 * the view is supplied later through setView and must be set before the processor starts.
	 */
	public ADCCountProcessorGen1(final HardwareConnectionController hardwareConnectionController,
            final ThreadHelperMethods threadHelper,  final NanoGUI nanoGUI ) {
        mHardwareConnectionController = Objects.requireNonNull(hardwareConnectionController);
        mRawData = new CircularFifoQueue<List<DCOffsetMeasurements>>(5);
        mThreadHelper = Objects.requireNonNull(threadHelper);
        mNanoGUI = Objects.requireNonNull(nanoGUI);

        mOffsetExecutor =
                Executors.newSingleThreadExecutor((Runnable r) -> new Thread(r, "ADC Count Processor"));
    }



    @Override
	public void setView(ICalculateOffsetsProgressView dialog) {
    	mView = Objects.requireNonNull(dialog);
    }

    @Override
	public void startProcessor() {

    	// Cleared here so that a previous run's result cannot leak into this one.
    	mSuccessful = false;

		// A new executor is created on each start, so the processor can be started again after
		// terminateProcessor has shut the previous executor down.
		mOffsetExecutor = Executors.newSingleThreadExecutor((Runnable r) -> new Thread(r, "ADC Count Processor"));
		mOffsetExecutor.submit(() -> {
		    launchCalculateOffsetsWorkflow();
		});
    }

    @Override
	public void terminateProcessor() {
    	// The view is told first; shutdownNow then interrupts the worker, whose sleeps and queries
    	// end it through their InterruptedException handlers.
    	mView.userCancelled();
    	mOffsetExecutor.shutdownNow();
    }


	/**
	 * Takes one snapshot of every channel's DC offset averages from the data querier and appends
	 * it to the circular queue.
	 */
	public void addRawData() throws InterruptedException {

		List<DCOffsetMeasurements> list;
        try {
            list = mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements();
        } catch (IOException e) {
            // An I/O failure skips this poll silently, so the queue simply does not grow and the
            // caller's next poll tries again.
            return;				// does not add to list if error occurs, we may want to displayError instead
        }

        if (list == null) {
            return;
        }

        mRawData.add(list);
    }

	/**
	 * Passes only if, for every channel, each pair of adjacent samples differs by no more than the
	 * bound, with the FSC bound used for index 4 and the channel bound used elsewhere. For
	 * example, averages of 1759, 1760, 1761, 1762 and 1759 give deltas of 1, 1, 1 and 3. At least
	 * one sample must be queued; the workflow calls this only once five are held.
	 */
	public boolean calculateOffsets() {
        for (int i = 0; i < mRawData.get(0).size(); i++) {
            for (int j = 1; j < mRawData.size(); j++) {
                double previousAvg = mRawData.get(j-1).get(i).getAverage();
                double currentAvg = mRawData.get(j).get(i).getAverage();

                double delta = Math.abs(currentAvg - previousAvg);

                if (i == 4){
                    if (!(delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC)) {
                        return false;
                    }
                }
                else {
                    if (!(delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS)) {
                        return  false;
                    }
                }
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see algorithms.IADCCountProcessor#finalFailureCheck()
     */
	public void finalFailureCheck() {

        // With no samples there is nothing to compare, so no failures are recorded.
        if (mRawData.size() == 0) {
            return;
        }

        // Tracks which channels have already been counted, so each channel adds at most one
        // failure case however many of its adjacent pairs exceed the bound.
        boolean[] alreadyFailed = new boolean[mRawData.get(0).size()];

        for (int i = 0; i < alreadyFailed.length; i++) {
            alreadyFailed[i] = false;
        }

        for (int i = 0; i < mRawData.get(0).size(); i++) {
            for (int j = 1; j < mRawData.size(); j++) {
                double previousAvg = mRawData.get(j-1).get(i).getAverage();
                double currentAvg = mRawData.get(j).get(i).getAverage();

                double delta = Math.abs(currentAvg - previousAvg);

                // The model is fetched again on every pair; each failure increments a case whose
                // number is the channel index, from 0 to 4.
                CartridgeTrackingInformationModel cartridgeTrackingInformationModel =
                        mNanoGUI.getModel().getCartridgeTrackingInformationModel();

                if (i == 4){
                    if (!(delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_FSC) && alreadyFailed[i] == false) {
                        alreadyFailed[i] = true;
                        cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(4);
                    }
                }
                else if (i == 0) {
                    if (!(delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS) && alreadyFailed[i] == false) {
                        alreadyFailed[i] = true;
                        cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(0);
                    }
                }
                else {
                    if (!(delta <= ADCCountProcessorParameters.DC_OFFSET_BOUNDING_CHANNELS) && alreadyFailed[i] == false) {
                        alreadyFailed[i] = true;
                        cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(i);
                    }
                }
            }
        }
    }




	/**
	 * Runs the whole calibration in stages: reset the OSV peaks, settle the OSV thresholds, check
	 * the laser response, then poll offsets until they are stable. Each stage exits through a view
	 * callback, either userCancelled on interrupt, operationTimedOut on I/O failure or timeout,
	 * osvFailureCalibration, or finishedProcessing on success.
	 */
	public void launchCalculateOffsetsWorkflow() {
	    boolean aLocked = false;
        boolean bLocked = false;
        boolean cLocked = false;

        // Clears samples left by a previous run so that stability is judged only on fresh data.
        mRawData.clear();

        /*
         * In some cases, the peaks increase past the initial default peak increase
         * we need to reset them
         */
        synchronized (mHardwareConnectionController) {
            // The controller decides whether the reset to 0.04 is applied; when the defaults were
            // changed it refuses and the current peaks are kept.
            if (mHardwareConnectionController.tryUpdateOSVPeaks(0.04f,false)) {
                log.debug("OSV peaks reset to 0.040");
            } else {
                log.debug("OSV default peaks have been modified from the factory defaults. " +
                        "The peaks have NOT been reset for the offset workflow");
            }
        }


        // Allows at most three passes to settle the OSV thresholds; each pass takes about 5.5
        // seconds.
        for (int i = 0; i < 3; i++) {

    		try {

  			    long priorA = mHardwareConnectionController.
                        getRunDataHousing().
                        getOSVAImpedanceCount();
                long priorB = mHardwareConnectionController.
                        getRunDataHousing().
                        getOSVBImpedanceCount();
                long priorC = mHardwareConnectionController.
                        getRunDataHousing().
                        getOSVCImpedanceCount();

                // The count difference over this 5-second sleep is divided by 5.0 below to give
                // counts per second; for example, 12 new counts give a rate of 2.4.
                mThreadHelper.sleep(5000);

                long currentA = mHardwareConnectionController.
                        getRunDataHousing().
                        getOSVAImpedanceCount();
                long currentB = mHardwareConnectionController.
                        getRunDataHousing().
                        getOSVBImpedanceCount();
                long currentC = mHardwareConnectionController.
                        getRunDataHousing().
                        getOSVCImpedanceCount();

                float currentOSVValA = mHardwareConnectionController.getSettings().getOSVThresholdHighA();
                float currentOSVValB = mHardwareConnectionController.getSettings().getOSVThresholdHighB();
                float currentOSVValC = mHardwareConnectionController.getSettings().getOSVThresholdHighC();

                // Each unlocked channel has its threshold raised by 0.01 on every pass. A channel
                // locks if its threshold was already at least 0.059 and its rate is at most 2, or
                // if its rate is below 0.5. Otherwise it stays unlocked. For example, a threshold
                // of 0.04 with a rate of 1.0 rises to 0.05 and the channel stays unlocked.
                synchronized (mHardwareConnectionController) {
                    // as soon as offsets are found, lock that channel
                    if(!aLocked){
                        if(!aLocked && currentOSVValA >= 0.059 && (currentA-priorA)/5.0 <= 2) {

                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighA(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighA()+ 0.01f);
                            aLocked = true;

                        } else if (!aLocked && ((currentA-priorA)/5.0 >= 0.5)) {
                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighA(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighA()+ 0.01f);

                        } else {
                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighA(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighA()+ 0.01f);
                            aLocked = true;
                        }
                    }
                    if(!bLocked){
                        if(!bLocked && currentOSVValB >= 0.059 && (currentB-priorB)/5.0 <= 2) {

                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighB(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighB()+ 0.01f);
                            bLocked = true;

                        } else if (!bLocked && ((currentB-priorB)/5.0 >= 0.5)) {
                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighB(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighB()+ 0.01f);

                        } else {
                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighB(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighB()+ 0.01f);
                            bLocked = true;

                        }
                    }

                    if(!cLocked){
                        if(!cLocked && currentOSVValC >= 0.059 && (currentC-priorC)/5.0 <= 2) {

                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighC(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighC()+ 0.01f);
                            cLocked = true;
                        } else if(!cLocked && ((currentC-priorC)/5.0 >= 0.5)){
                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighC(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighC()+ 0.01f);

                        } else {
                            mHardwareConnectionController.getSettings().
                                    setOSVThresholdHighC(mHardwareConnectionController.getSettings().
                                            getOSVThresholdHighC()+ 0.01f);
                            cLocked = true;

                        }
                    }


                    // The three adjusted thresholds are sent to the hardware together in one
                    // settings update, followed by a half-second pause.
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

		// Reaching here with any channel unlocked means three passes ran out, so the run takes the
		// OSV failure branch below.
		if (aLocked && bLocked && cLocked) {

		    // set the new thresholds with the UI peaks
			mNanoGUI.setNewOSVThresholds(new float[]{
			        mHardwareConnectionController.getSettings().getOSVThresholdHighA(),
                    mHardwareConnectionController.getSettings().getOSVThresholdHighB(),
                    mHardwareConnectionController.getSettings().getOSVThresholdHighC()});

			mHardwareConnectionController.setLaserOperation(false);
			try {
                mThreadHelper.sleep(2500);
            } catch (InterruptedException e1) {
                mHardwareConnectionController.setLaserOperation(true);
                mView.userCancelled();
                return;
            }

			// Index 0 holds the laser-off baseline and indexes 1 to 4 hold laser-on readings taken
			// half a second apart.
			List<List<DCOffsetMeasurements>> values = new ArrayList<List<DCOffsetMeasurements>>();
            try {
                values.add(mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements());
            } catch (IOException e2) {
                mHardwareConnectionController.setLaserOperation(true);
                mView.operationTimedOut();
                return;
            } catch (InterruptedException e2) {
                mHardwareConnectionController.setLaserOperation(true);
                mView.userCancelled();
                return;
            }

			mHardwareConnectionController.setLaserOperation(true);
			try {
                mThreadHelper.sleep(2500);
            } catch (InterruptedException e1) {
                mView.userCancelled();
                return;
            }

			// take measurements while in laser power

            for (int i = 0; i < 4; i++) {
                try {

                    mThreadHelper.sleep(500);
                    values.add(mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements());

                } catch (IOException e) {
                    mView.operationTimedOut();
                    return;
                } catch (InterruptedException e) {
                    mView.userCancelled();
                    return;
                }
            }

            // calculate test point difference of laser on vs laser off
			int[] count = new int[]{0};
			// The test counts samples whose channel 0 average lies within 2000 of the baseline.
			// The baseline always matches itself, so the count runs from 1 to 5. A count of 5
			// means that no laser-on reading moved away from the baseline.
			int testPoints = 5;
			for (int i = 0; i < testPoints; i++) {
			    if (Math.abs(values.get(0).get(0).getAverage() - values.get(i).get(0).getAverage()) <
                        2000.0) {

			        count[0]++;
                }
            }

			// Arrays are used so that the lambda can write results back. Index 0 holds the user's
			// bypass answer and index 1 records that the dialog was shown.
			boolean[] bypassResult = new boolean[]{false, false};
			// runAndWait runs the dialog on the JavaFX thread and blocks this worker until it
			// closes.
			PlatformImpl.runAndWait( () -> {
                if (count[0] >= 5) {
                    log.info("Calculate offsets test point failed " + count[0] + "/" + testPoints  +" times");
                    bypassResult[0] = mView.laserPowerFailureBypass(count[0], testPoints);
                    bypassResult[1] = true; // modal launched
                }
            } );

			// Cancels only if the dialog was shown and the user declined to bypass; when no dialog
			// was shown, the workflow carries on.
			if (!bypassResult[0] && bypassResult[1]) {
                mView.userCancelled();
                return;
            }

			// Counts completed 2-second waits; after 15 of them without stable offsets the run
			// times out.
			int i = 0;

			while (true) {
				try {

					addRawData();

				} catch (InterruptedException e) {
					mView.userCancelled();
					return;
				}

				mView.displayRawValues(mRawData);

				// Stability is only judged on a full queue of five samples, so at least five polls
				// always happen before success.
				if (mRawData.size() == 5 && calculateOffsets()) {
				    mSuccessful = true;
				    synchronized (mHardwareConnectionController) {

				        float[] arr = mHardwareConnectionController.
                                getSettings().
                                getRIOOffsets();

				        // Each offset is taken from the newest sample. FSC at index 4 uses its
				        // average, channel 0 uses the negated average, and the other channels use
				        // the negated average plus 2000. For example, an average of 1760 on
				        // channel 1 gives 240.
				        for (int j = 0; j < arr.length; j++) {
				            // case, if FSC
				            if (j == 4) {
				                arr[j] = (float)(mRawData.get(4).get(j).getAverage());

                                // case, if Channel A
                            } else if (j == 0) {
                                arr[j] = (float)-(mRawData.get(4).get(j).getAverage());
                                // case, remaining channels
                            } else {
                                arr[j] = (float)(-(mRawData.get(4).get(j).getAverage()) + 2000.0);
                            }
                        }

				        mHardwareConnectionController.getSettings().
                                setRIOOffsets(arr);

                        mHardwareConnectionController.setNewSettings(mHardwareConnectionController.getSettings());
                    }

					mView.finishedProcessing();

					return;
				}

				try {
					mThreadHelper.sleep(2000);

					i++;
				} catch (InterruptedException e) {
					mView.userCancelled();
					return;
				}

				// Before the timeout is reported, each channel that failed the stability check is
				// recorded in the tracking model.
				if (i == 15) {
				    finalFailureCheck();
					mView.operationTimedOut();
					return;
				}
			}
		} else {

		    log.error(
		            "Calculate Offsets, " +
                    "OSV Failure Channel A: " + !aLocked + ", " +
                    "OSV Failure Channel B: " + !bLocked + ", " +
                    "OSV Failure Channel C: " + !cLocked);

	        CartridgeTrackingInformationModel cartridgeTrackingInformationModel =
                    mNanoGUI.getModel().getCartridgeTrackingInformationModel();

	        // OSV failures are recorded as cases 5, 6 and 7 for channels A, B and C, separate from
	        // the stability cases 0 to 4.
	        if (!aLocked) {
                cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(5);
            }

            if (!bLocked) {
                cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(6);
            }

            if (!cLocked) {
                cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(7);
            }

			mView.osvFailureCalibration(); 							// calibration failed prompt
			return;
		}
	}

    /**
     * Lets the view mark the run successful when it has set the offsets by force.
     */
    @Override
    public void setCalculateOffsetsTrue() {
        mSuccessful = true;
    }

    @Override
    public boolean wasSuccessful() {
        return mSuccessful;
    }

	/**
	 * Takes one more sample and, once the queue holds five, writes offsets from the newest without
	 * the stability check. Index 4 uses its average, index 0 uses the negated average, and the
	 * other channels use the static parameter in place of the workflow's 2000.
	 */
	@Override
	public void applyOffsets() {
		try {
			addRawData();
		} catch (InterruptedException e1) {
			return;
		}
		// With fewer than five samples nothing is written and the success flag is left as it was.
		if (mRawData.size() == 5) {
		    mSuccessful = true;
		    synchronized (mHardwareConnectionController) {

		        float[] arr = mHardwareConnectionController.
                        getSettings().
                        getRIOOffsets();

		        for (int j = 0; j < arr.length; j++) {
		            // case, if FSC
		            if (j == 4) {
		                arr[j] = (float)(mRawData.get(4).get(j).getAverage());

                        // case, if Channel A
                    } else if (j == 0) {
                        arr[j] = (float)-(mRawData.get(4).get(j).getAverage());
                        // case, remaining channels
                    } else {
                        arr[j] = (float)(
                                -(mRawData.get(4).get(j).getAverage()) + ADCCountProcessorParameters.JERRY_OFFSET
                        );
                    }
                }

		        mHardwareConnectionController.getSettings().
                        setRIOOffsets(arr);

                mHardwareConnectionController.setNewSettings(mHardwareConnectionController.getSettings());
            }
		}
	}

	/**
	 * Writes a static field, so the value applies to every processor instance and to later
	 * applyOffsets calls.
	 */
	@Override
	public void setJerryOffset(double offset) {
		ADCCountProcessorParameters.JERRY_OFFSET = offset;
	}
}
