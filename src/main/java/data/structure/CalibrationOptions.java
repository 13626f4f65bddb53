/*
 * Holds the settings of one calibration run as plain mutable values. The sort-delay range, step,
 * calibration channel and calibrate-window range come from the constructor, and every other option
 * starts at a field default and changes only through its setter. No setter checks its value or
 * compares it with another; each stores exactly what it is given.
 */
package data.structure;

import enums.CalibrationType;

public class CalibrationOptions
{
	/**
	 * Each argument is stored through its setter, so the StepSize argument ends up in the step
	 * delay that getStepDelay returns. Field initializers run before this body even though they
	 * are declared below it, so they never overwrite these values.
	 */
	public CalibrationOptions(int MinSortDelay, int MaxSortDelay, int StepSize, String CalibrationChannel, int MinCalibrateWindow,
			int MaxCalibrateWindow)
	{
		setMinSortDelay(MinSortDelay);
		setMaxSortDelay(MaxSortDelay);
		setStepDelay(StepSize);
		setCalibrationChannel(CalibrationChannel);
		setMinCalibrateWindow(MinCalibrateWindow);
		setMaxCalibrateWindow(MaxCalibrateWindow);
	}

	private int mMinSortDelay, mMaxSortDelay, mStepDelay, mMinCalibrateWindow, mMaxCalibrateWindow;
	private String mCalibrationChannel;
	/**
	 * These are the defaults for options the constructor does not take: the B channel is hidden,
	 * the sort validation limit is 100, the passing threshold is 80 and the time after triggers is
	 * 1000. The calibration type stays null and the trigger threshold stays 0 until their setters
	 * are called.
	 */
	private boolean mHideBChannel = true;
	private int mSortValidationLimit = 100;
	/**
	 * This field is volatile, so a value written by one thread through
	 * setCalibrationPassingThreshold is seen by the next read on any other thread.
	 */
	private volatile double calibrationPassingThreshold = 80;
	private long timeAfterTriggers = 1000;
	private CalibrationType mCaliType;
	private int mCalibrationTriggerThreshold;

	public int getMinSortDelay()
	{
		return mMinSortDelay;
	}

	public void setMinSortDelay(int minSortDelay)
	{
		this.mMinSortDelay = minSortDelay;
	}

	public int getMaxSortDelay()
	{
		return mMaxSortDelay;
	}

	public void setMaxSortDelay(int maxSortDelay)
	{
		this.mMaxSortDelay = maxSortDelay;
	}

	public int getStepDelay()
	{
		return mStepDelay;
	}

	public void setStepDelay(int stepDelay)
	{
		this.mStepDelay = stepDelay;
	}

	public String getCalibrationChannel()
	{
		return mCalibrationChannel;
	}

	public void setCalibrationChannel(String calibrationChannel)
	{
		this.mCalibrationChannel = calibrationChannel;
	}

	public int getMinCalibrateWindow()
	{
		return mMinCalibrateWindow;
	}

	public void setMinCalibrateWindow(int minCalibrateWindow)
	{
		this.mMinCalibrateWindow = minCalibrateWindow;
	}

	public int getMaxCalibrateWindow()
	{
		return mMaxCalibrateWindow;
	}

	public void setMaxCalibrateWindow(int maxCalibrateWindow)
	{
		this.mMaxCalibrateWindow = maxCalibrateWindow;
	}

	public boolean getHideBChannel()
	{
		return mHideBChannel;
	}

	public void setHideBChannel(boolean hideBChannel)
	{
		this.mHideBChannel = hideBChannel;
	}

	/**
	 * Callers must use these accessors by their names as written, getmSortValidationLimit and
	 * setmSortValidationLimit, which do not follow the pattern of the other accessors.
	 */
	public int getmSortValidationLimit()
	{
		return mSortValidationLimit;
	}

	/**
	 * @param mSortValidationLimit
	 *            the mSortValidationLimit to set
	 */
	public void setmSortValidationLimit(int mSortValidationLimit)
	{
		this.mSortValidationLimit = mSortValidationLimit;
	}

	public double getCalibrationPassingThreshold()
	{
		return calibrationPassingThreshold;
	}

	/**
	 * @param calibrationPassingThreshold
	 *            the calibrationPassingThreshold to set
	 */
	public void setCalibrationPassingThreshold(double calibrationPassingThreshold)
	{
		this.calibrationPassingThreshold = calibrationPassingThreshold;
	}

	public long getTimeAfterTriggers()
	{
		return timeAfterTriggers;
	}

	/**
	 * @param timeAfterTriggers
	 *            the timeAfterTriggers to set
	 */
	public void setTimeAfterTriggers(long timeAfterTriggers)
	{
		this.timeAfterTriggers = timeAfterTriggers;
	}

	/**
	 * @return the mCaliType
	 */
	public CalibrationType getCalibrationType()
	{
		// This returns null until setCalibrationType is called, because the constructor never sets
		// it.
		return mCaliType;
	}

	/**
	 * @param mCaliType
	 *            the mCaliType to set
	 */
	public void setCalibrationType(CalibrationType mCaliType)
	{
		this.mCaliType = mCaliType;
	}

	/**
	 * @return the mCalibrationTriggerThreshold
	 */
	public int getCalibrationTriggerThreshold()
	{
		return mCalibrationTriggerThreshold;
	}

	/**
	 * @param mCalibrationTriggerThreshold
	 *            the mCalibrationTriggerThreshold to set
	 */
	public void setCalibrationTriggerThreshold(int mCalibrationTriggerThreshold)
	{
		this.mCalibrationTriggerThreshold = mCalibrationTriggerThreshold;
	}
}
