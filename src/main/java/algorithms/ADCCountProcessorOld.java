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

import model.CartridgeTrackingInformationModel;
import model.DCOffsetMeasurements;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import system.ThreadHelperMethods;

/**
 * Runs the calculate offsets workflow on a background thread. The OSV high
 * thresholds are first stepped up until each channel is locked, then DC offset
 * measurements are collected until the last five sets are stable. The new RIO
 * offsets are calculated from the latest set, applied, and verified against
 * the final bounds. Failing channels are counted in the cartridge tracking
 * model and the view is informed of the outcome.
 */
public class ADCCountProcessorOld extends ADCCountProcessor
{
	/** Class/package level logger */
	private static final Logger log = LogManager.getLogger(ADCCountProcessorOld.class);

	/**
	 * This will set the FSC historical trend. This represents the acceptable
	 * deltas in between the FSC values
	 */
	public static volatile double DC_OFFSET_BOUNDING_FSC = 2000;

	/**
	 * This will set the other non-FSC historical trend. This represents the
	 * acceptable deltas in between the non-FSC values
	 */
	public static volatile double DC_OFFSET_BOUNDING_CHANNELS = 1000;

	/** This will set the threshold for our literal bounding conditions */
	public static volatile double FINAL_BOUNDING_FSC_BSC = 2000;

	/** This will set the threshold for our literal bounding conditions */
	public static volatile double FINAL_BOUNDING_FLCHANNELS = 4000;

	/** Test pass or calculation successful flag */
	private boolean mSuccessful;

	/** This field will hold our incoming raw data */
	private CircularFifoQueue<List<DCOffsetMeasurements>> mRawData;

	/** This will be the view for propagating messages */
	private ICalculateOffsetsProgressView mView;

	/** Executor running the offset workflow */
	private ExecutorService mOffsetExecutor;

	/** Facade to allow our program to send commands to the XLP */
	private HardwareConnectionController mHardwareConnectionController;

	/**
	 * This will be the method calls necessary for making a test wait for so
	 * long
	 */
	private ThreadHelperMethods mThreadHelper;

	/** This will be the NanoGUI to set Thresholds */
	private NanoGUI mNanoGUI;

	/**
	 * The queue keeps only the last five sets; once full, each add drops the oldest, so index 0 is
	 * the oldest and index 4 the newest. The executor is built here so terminateProcessor has one
	 * to shut down even before startProcessor runs.
	 */
	public ADCCountProcessorOld(final HardwareConnectionController hardwareConnectionController,
			final ThreadHelperMethods threadHelper, final NanoGUI nanoGUI)
	{
		this.mHardwareConnectionController = Objects.requireNonNull(hardwareConnectionController);
		this.mRawData = new CircularFifoQueue<List<DCOffsetMeasurements>>(5);
		this.mThreadHelper = Objects.requireNonNull(threadHelper);
		this.mNanoGUI = Objects.requireNonNull(nanoGUI);
		this.mOffsetExecutor = Executors.newSingleThreadExecutor((r) ->
			{
			return new Thread(r, "ADC Count Processor");
			});
	}

	@Override
	public void setView(final ICalculateOffsetsProgressView dialog)
	{
		// Must be set before startProcessor or terminateProcessor, since both the workflow and
		// cancellation report through the view.
		this.mView = Objects.requireNonNull(dialog);
	}

	@Override
	public void startProcessor()
	{
		// Each run starts unsuccessful and gets a fresh single worker thread, so the workflow
		// never blocks the caller.
		this.mSuccessful = false;
		this.mOffsetExecutor.shutdown();
		this.mOffsetExecutor = Executors.newSingleThreadExecutor((r) ->
			{
			return new Thread(r, "ADC Count Processor");
			});

		this.mOffsetExecutor.submit(() -> this.launchCalculateOffsetsWorkflow());
	}

	/**
	 * Check the new offsets.
	 *
	 * @return true, if successful
	 */
	private boolean checkNewRawOffsets()
	{
		// Assumes the firmware returns at least as many measurement channels as there are RIO
		// offsets, since mes is indexed by the offset index.
		List<DCOffsetMeasurements> mes = null;
		final CartridgeTrackingInformationModel cartridgeTrackingInformationModel = this.mNanoGUI.getModel()
				.getCartridgeTrackingInformationModel();
		try
		{
			this.mHardwareConnectionController.calculateFirmwareOffsets();

			/** Give the firmware 5 seconds before reading the measurements */
			this.mThreadHelper.sleep(5000);
			// Read only after the 5 second wait so the measurements reflect the firmware offsets
			// just calculated.
			mes = this.mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements();
		} catch (InterruptedException | IOException e)
		{
			// A read failure or interrupt fails the check without counting any channel failure.
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
			return false;
		}

		if (mes == null)
		{
			return false;
		}

		final float[] arr = this.mHardwareConnectionController.getSettings().getRIOOffsets();

		for (int i = 0; i < arr.length; i++)
		{
			float offsetAppliedVal;
			if (i == 4)
			{
				// Signs mirror how the offsets were set: channel 4 stores +average and the others
				// store -average, so each residual here should land near its target. Example:
				// channel 2 averaged 1500, offset 500; a new average of 1500 gives 2000, inside
				// 0..4000.
				offsetAppliedVal = -(float) mes.get(i).getAverage() + arr[i];
			} else
			{
				offsetAppliedVal = (float) mes.get(i).getAverage() + arr[i];
			}

			// Channels 0 and 4 are expected near zero and may swing either side; the others carry
			// a +2000 shift and must stay in 0..4000.
			if ((i == 0) || (i == 4))
			{
				if (!((offsetAppliedVal >= -ADCCountProcessorOld.FINAL_BOUNDING_FSC_BSC)
						&& (offsetAppliedVal <= ADCCountProcessorOld.FINAL_BOUNDING_FSC_BSC)))
				{
					if (i == 0)
					{
						cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(0);
					} else if (i == 4)
					{
						cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(4);
					}
					ADCCountProcessorOld.log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: "
							+ offsetAppliedVal + "Original Offset := " + arr[i]);

					// Stops at the first out-of-bounds channel, so at most one failure is counted
					// per check.
					return false;
				}
			} else
			{
				if (!((offsetAppliedVal >= 0) && (offsetAppliedVal <= ADCCountProcessorOld.FINAL_BOUNDING_FLCHANNELS)))
				{
					cartridgeTrackingInformationModel.incrementCalculateOffsetFailureCase(i);

					ADCCountProcessorOld.log.error("Bound Test Failed, Channel: " + i + " Failed due to value being: "
							+ offsetAppliedVal + "Original Offset := " + arr[i]);
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void terminateProcessor()
	{
		this.mView.userCancelled();
		// shutdownNow interrupts the worker, so a pending sleep in the workflow ends with
		// InterruptedException and the workflow returns.
		this.mOffsetExecutor.shutdownNow();
	}

	@Override
	public void addRawData() throws InterruptedException
	{
		List<DCOffsetMeasurements> list;
		try
		{
			list = this.mHardwareConnectionController.getDataQuerier().getDCOffsetMeasurements();
		} catch (final IOException e)
		{
			/** Skip this sample on a read failure */
			return;
		}

		// A failed or empty read adds nothing, so that attempt cannot reach five sets.
		if ((list == null) || list.isEmpty())
		{
			return;
		}

		this.mRawData.add(list);

	}

	/**
	 * Checks that, for every channel, the averages of successive raw data sets
	 * differ by no more than the channel's bound. Channel 4 (FSC) uses the FSC
	 * bound, all other channels use the channel bound.
	 *
	 * @return true or false
	 */
	@Override
	public boolean calculateOffsets()
	{
		// Needs at least one set; with only one, no pair is compared and the result is true. The
		// workflow only calls this with five sets, giving four deltas per channel.
		for (int i = 0; i < this.mRawData.get(0).size(); i++)
		{
			for (int j = 1; j < this.mRawData.size(); j++)
			{

				/**
				 * Get the average of the old current set vs the new incoming
				 * set.
				 */
				final double previousAvg = this.mRawData.get(j - 1).get(i).getAverage();
				final double currentAvg = this.mRawData.get(j).get(i).getAverage();

				/** Perform our difference and get the absolute value. */
				final double delta = Math.abs(currentAvg - previousAvg);

				/**
				 * If the channel is the FSC, we should check our fail safe
				 * conditions.
				 */
				if (i == 4)
				{
					if (!(delta <= ADCCountProcessorOld.DC_OFFSET_BOUNDING_FSC))
					{
						return false;
					}
				} else
				{
					/**
					 * If the channels are non-fsc, check that they are within a
					 * threshold
					 */
					if (!(delta <= ADCCountProcessorOld.DC_OFFSET_BOUNDING_CHANNELS))
					{
						return false;
					}
				}
			}
		}

		/** If we didn't fail, then return true */
		return true;
	}

	/**
	 * This should be called after all data collection attempts failed the
	 * threshold. This will determine the channels that actually failed and
	 * increment the relevant model data once per channel.
	 */
	@Override
	public void finalFailureCheck()
	{
		if (this.mRawData.size() == 0)
		{
			return;
		}

		/** Set our local array to hold if this channel has already failed. */
		final boolean[] alreadyFailed = new boolean[this.mRawData.get(0).size()];

		/** No channel has failed yet. */
		for (int i = 0; i < alreadyFailed.length; i++)
		{
			alreadyFailed[i] = false;
		}

		/**
		 * Loop through the raw data to determine which channel did not meet the
		 * delta requirements.
		 */
		for (int i = 0; i < this.mRawData.get(0).size(); i++)
		{
			for (int j = 1; j < this.mRawData.size(); j++)
			{

				/**
				 * Get the average of the old current set vs the new incoming
				 * set.
				 */
				final double previousAvg = this.mRawData.get(j - 1).get(i).getAverage();
				final double currentAvg = this.mRawData.get(j).get(i).getAverage();

				/** Perform our difference and get the absolute value. */
				final double delta = Math.abs(currentAvg - previousAvg);

				/**
				 * If the channel is the FSC, we should check our fail safe
				 * conditions.
				 */
				if (i == 4)
				{
					if (!(delta <= ADCCountProcessorOld.DC_OFFSET_BOUNDING_FSC))
					{
						if (!alreadyFailed[i])
						{
							alreadyFailed[i] = true;
							this.mNanoGUI.getModel().getCartridgeTrackingInformationModel()
									.incrementCalculateOffsetFailureCase(4);

						}
					}
				} else if (i == 0)
				{
					/**
					 * If the channels are non-fsc, check that they are within a
					 * threshold
					 */
					if (!(delta <= ADCCountProcessorOld.DC_OFFSET_BOUNDING_CHANNELS))
					{
						if (!alreadyFailed[i])
						{
							alreadyFailed[i] = true;
							this.mNanoGUI.getModel().getCartridgeTrackingInformationModel()
									.incrementCalculateOffsetFailureCase(0);
						}
					}
				} else
				{
					if (!(delta <= ADCCountProcessorOld.DC_OFFSET_BOUNDING_CHANNELS))
					{
						if (!alreadyFailed[i])
						{
							alreadyFailed[i] = true;
							this.mNanoGUI.getModel().getCartridgeTrackingInformationModel()
									.incrementCalculateOffsetFailureCase(i);
						}
					}
				}
			}
		}
	}

	@Override
	public void launchCalculateOffsetsWorkflow()
	{
		// Sets from an earlier run must not count toward this run's stability window.
		this.mRawData.clear();

		boolean aLocked;
		boolean bLocked;
		boolean cLocked;

		// Settings are shared through the controller, so changes are made under its lock.
		synchronized (this.mHardwareConnectionController)
		{
			/**
			 * Try to reset the high OSV peaks; they are left alone if they were
			 * modified from the factory defaults.
			 */
			if (this.mHardwareConnectionController.tryUpdateOSVPeaks(0.04f, false))
			{
				log.debug("OSV peaks reset to 0.040");
			} else
			{
				log.debug("OSV default peaks have been modified from the factory defaults. The peaks have NOT been reset for the offset workflow");
			}

			aLocked = false;
			bLocked = false;
			cLocked = false;
		}

		try
		{
			// At most three passes; each samples impedance counts over 5 seconds and raises every
			// unlocked threshold by 0.01.
			for (int i = 0; i < 3; i++)
			{
				final long priorA = this.mHardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();
				final long priorB = this.mHardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();
				final long priorC = this.mHardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();
				this.mThreadHelper.sleep(5000);

				final long currentA = this.mHardwareConnectionController.getRunDataHousing().getOSVAImpedanceCount();
				final long currentB = this.mHardwareConnectionController.getRunDataHousing().getOSVBImpedanceCount();
				final long currentC = this.mHardwareConnectionController.getRunDataHousing().getOSVCImpedanceCount();

				final float currentOSVValA = this.mHardwareConnectionController.getSettings().getOSVThresholdHighA();
				final float currentOSVValB = this.mHardwareConnectionController.getSettings().getOSVThresholdHighB();
				final float currentOSVValC = this.mHardwareConnectionController.getSettings().getOSVThresholdHighC();

				/** Set the values */
				synchronized (this.mHardwareConnectionController)
				{
					if (!aLocked)
					{
						if (!aLocked)
						{
							/** If we are above a certain OSV threshold */
							if ((currentOSVValA >= 0.059) && (((currentA - priorA) / 5.0) <= 2.0))
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighA(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighA()
												+ 0.01f);

								aLocked = true;
							} else if (!aLocked && (((currentA - priorA) / 5.0) >= 0.5))
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighA(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighA()
												+ 0.01f);
							} else
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighA(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighA()
												+ 0.01f);

								aLocked = true;
							}
						}
					}

					if (!bLocked)
					{
						if (!bLocked)
						{
							/** If we are above a certain OSV threshold */
							if ((currentOSVValB >= 0.059) && (((currentB - priorB) / 5.0) <= 2.0))
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighB(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighB()
												+ 0.01f);

								bLocked = true;
							} else if (!bLocked && (((currentB - priorB) / 5.0) >= 0.5))
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighB(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighB()
												+ 0.01f);
							} else
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighB(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighB()
												+ 0.01f);

								bLocked = true;
							}
						}
					}

					if (!cLocked)
					{
						if (!cLocked)
						{
							/** If we are above a certain OSV threshold */
							if ((currentOSVValC >= 0.059) && (((currentC - priorC) / 5.0) <= 2.0))
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighC(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighC()
												+ 0.01f);

								cLocked = true;
							} else if (!cLocked && (((currentC - priorC) / 5.0) >= 0.5))
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighC(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighC()
												+ 0.01f);
							} else
							{
								this.mHardwareConnectionController.getSettings().setOSVThresholdHighC(
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighC()
												+ 0.01f);

								cLocked = true;
							}
						}
					}

					// Pushed once per pass after all three channels are adjusted, then given 500
					// ms before the next sample.
					this.mHardwareConnectionController
							.setNewSettings(this.mHardwareConnectionController.getSettings());
					this.mThreadHelper.sleep(500);

					if (aLocked && bLocked && cLocked)
					{
						// Ends the passes early once all three channels are locked.
						break;
					}
				}
			}
		} catch (final InterruptedException e)
		{
			this.mView.userCancelled();
			return;
		}

		/** If everything is stable now, commit and proceed */
		if (aLocked && bLocked && cLocked)
		{
			// Thresholds are committed only when every channel locked.
			this.mNanoGUI
					.setNewOSVThresholds(
							new float[]
								{ this.mHardwareConnectionController.getSettings().getOSVThresholdHighA(),
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighB(),
										this.mHardwareConnectionController.getSettings().getOSVThresholdHighC() });

			// Runs until success returns or the fifteenth attempt (i = 14) gives up, with a 2
			// second wait between attempts.
			for (int i = 0; true; i++)
			{
				try
				{
					this.addRawData();
				} catch (final InterruptedException e)
				{
					this.mView.userCancelled();
					return;
				}

				this.mView.displayRawValues(this.mRawData);

				/** Check and Calculate Offsets */
				if ((this.mRawData.size() == 5) && this.calculateOffsets())
				{
					this.mSuccessful = true;

					synchronized (this.mHardwareConnectionController)
					{
						final float[] arr = this.mHardwareConnectionController.getSettings().getRIOOffsets();

						for (int k = 0; k < arr.length; k++)
						{
							/**
							 * Make sure explicitly that are channel floats are
							 * wrapped as floats.
							 */
							if (k == 4)
							{
								// Example with averages of 300: channel 4 gets 300, channel 0 gets
								// -300, and any other channel gets -300 + 2000 = 1700.
								arr[k] = (float) this.mRawData.get(4).get(k).getAverage();
							} else if (k == 0)
							{
								arr[k] = (float) -this.mRawData.get(4).get(k).getAverage();
							} else
							{
								arr[k] = (float) (-this.mRawData.get(4).get(k).getAverage() + 2000.0);
							}
						}

						/** Apply Offsets */
						this.mHardwareConnectionController.getSettings().setRIOOffsets(arr);
						this.mHardwareConnectionController
								.setNewSettings(this.mHardwareConnectionController.getSettings());
					}

					/** Call final test */
					if (!this.checkNewRawOffsets())
					{
						// A failed final check clears success and reports a timeout, but
						// finishedProcessing is still called after it.
						this.mSuccessful = false;
						if (Thread.currentThread().isInterrupted())
						{
							this.mView.userCancelled();
							return;
						}
						this.mView.operationTimedOut();
					}

					this.mView.finishedProcessing();
					return;
				} else
				{
					try
					{
						this.mThreadHelper.sleep(2000);
					} catch (final InterruptedException e)
					{
						this.mView.userCancelled();
						return;
					}
				}

				/** Timer Case: give up after 15 attempts */
				if (i >= 14)
				{
					/**
					 * The data did not stabilize within the allowed attempts.
					 * Perform a final failure check that counts all the
					 * failures.
					 */
					this.finalFailureCheck();
					this.mView.operationTimedOut();
					break;
				}
			}

		} else
		{
			ADCCountProcessorOld.log
					.error("Calculate Offsets, OSV Failure Channel A: " + !aLocked + ", OSV Failure Channel B: "
							+ !bLocked + ", OSV Failure Channel C: " + !cLocked);

			/**
			 * Increment the correct failure item, based off what channel we
			 * failed
			 */
			if (!aLocked)
			{
				this.mNanoGUI.getModel().getCartridgeTrackingInformationModel()
						.incrementCalculateOffsetFailureCase(5);
			}

			if (!bLocked)
			{
				this.mNanoGUI.getModel().getCartridgeTrackingInformationModel()
						.incrementCalculateOffsetFailureCase(6);
			}

			if (!cLocked)
			{
				this.mNanoGUI.getModel().getCartridgeTrackingInformationModel()
						.incrementCalculateOffsetFailureCase(7);
			}

			mView.osvFailureCalibration();
		}
	}

	@Override
	public void setCalculateOffsetsTrue()
	{
		// Marks the calculation successful from outside the workflow.
		this.mSuccessful = true;
	}

	@Override
	public boolean wasSuccessful()
	{
		return this.mSuccessful;
	}
}
