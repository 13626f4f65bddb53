/*
 * Tracks the event counts and elapsed time of a collection as stored totals plus the live counts
 * held in RunDataHousing. Each count getter returns the stored value plus the live value.
 * pauseCounts and pauseCountsNoStopWatch fold the live counts into the stored totals and then
 * reset RunDataHousing, so no event is counted twice. Trigger counts also carry a previous-count
 * offset set by callers, and the elapsed time adds a starting time to the stopwatch total.
 */
package data.structure;

import controller.wolf.ICommandPumps;

import gui.NanoGUI;
import gui.NanoGUIGetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import model.data.IFCSFacade;

/**
 * Class containing all counts of events collected from the machine. FCS files can be loaded and will set the starting values for all counts
 */
public class CollectionStatsModel
{

	// A off set value is used currently to store previous time AND counts collected
	private long mATriggerCount;
	private long mAImpedanceCount;
	private long mAbortedCount;
	private long mBImpedanceCount;
	private long mCTriggerCount;
	private long mCImpedanceCount;
	private long mTotalCellCount;
	private long mATriggerPreviousCount;
	private long mCTriggerPreviousCount;
	private long mOSVCountsA;
	private long mOSVCountsB;
	private long mOSVCountsC;

	private double mLoadedFileTime;
	private StopWatch mStopWatch;
	private List<Float> mPumpSpeeds;

	private RunDataHousing mRunDataHousing;

	/**
	 * startingElapsedTime becomes the loaded-file time that getTimeElapsed adds to the stopwatch.
	 * The previous-count offsets and the OSV counts are not set here and start at 0.
	 */
	public CollectionStatsModel(RunDataHousing runDataHousing, double startingElapsedTime)
	{
		mRunDataHousing = Objects.requireNonNull(runDataHousing);

		mATriggerCount = 0;
		mAImpedanceCount = 0;
		mAbortedCount = 0;
		mBImpedanceCount = 0;
		mCTriggerCount = 0;
		mCImpedanceCount = 0;
		mTotalCellCount = 0;
		mLoadedFileTime = startingElapsedTime;

		mStopWatch = new StopWatch();
		mPumpSpeeds = new ArrayList<>();
	}

	/**
	 * Each start appends the sample pump's current speed when pumps is non-null, so
	 * calculateVolume gets one speed per such start. With null pumps the stopwatch still starts,
	 * but no speed is recorded.
	 */
	public void startStopWatch(ICommandPumps pumps)
	{
		mStopWatch.start();
		if (pumps != null)
		{
			mPumpSpeeds.add(pumps.getCurrentSpeed(ICommandPumps.SAMPLE_PUMP_ADDRESS));
		}
	}

	public double calculateVolume()
	{
		return mStopWatch.calculatePumpVolume(mPumpSpeeds);
	}

	public long getATriggerLatestCount()
	{
		IFCSFacade currentFCS = NanoGUIGetter.getInstance().getNanoGUI().getCurrentFCS();

		// Live run counts are added only while the FCS being collected is the one currently shown.
		// For example, 100 stored, a 20 offset and 5 live give 125 when it is shown and 120 when
		// it is not.
		if (NanoGUI.getCollectingFCS().hasSameFCS(currentFCS))
		{
			return mATriggerCount + mATriggerPreviousCount + mRunDataHousing.getATriggerCount();
		}
		else
		{
			return mATriggerCount + mATriggerPreviousCount;
		}
	}

	public long getATriggerPreviousCount()
	{
		return mATriggerPreviousCount;
	}

	public void setATriggerPreviousCount(long ATriggerOffSet)
	{
		this.mATriggerPreviousCount = ATriggerOffSet;
	}

	/**
	 * Unlike the trigger counts, the impedance, waste, aborted, total and OSV getters always add
	 * the live RunDataHousing count, whichever FCS is shown.
	 */
	public long getAImpedanceCount()
	{
		return mAImpedanceCount + mRunDataHousing.getAImpedanceCount();
	}

	public long getCTriggerLatestCount()
	{
		IFCSFacade currentFCS = NanoGUIGetter.getInstance().getNanoGUI().getCurrentFCS();

		if (NanoGUI.getCollectingFCS().hasSameFCS(currentFCS))
		{
			return mCTriggerCount + mCTriggerPreviousCount + mRunDataHousing.getCTriggerCount();
		}
		else
		{
			return mCTriggerCount + mCTriggerPreviousCount;
		}
	}

	public long getCTriggerPreviousCount()
	{
		return mCTriggerPreviousCount;
	}

	public void setCTriggerPreviousCount(long CTriggerOffSet)
	{
		this.mCTriggerPreviousCount = CTriggerOffSet;
	}

	public long getCImpedanceCount()
	{
		return mCImpedanceCount + mRunDataHousing.getCImpedanceCount();
	}

	public long getWasteCounts()
	{
		return mBImpedanceCount + mRunDataHousing.getBImpedanceCount();
	}

	public long getAbortedCounts()
	{
		return mAbortedCount + mRunDataHousing.getAbortedCount();
	}

	public long getTotalCellCount()
	{
		return mTotalCellCount + mRunDataHousing.getTotalCellCount();
	}

	public long getTimeElapsed()
	{
		// The cast truncates the sum of the stopwatch total and the loaded-file time toward zero,
		// so 1500.9 gives 1500.
		return (long) (mStopWatch.getTotalElapsedTime() + mLoadedFileTime);
	}

	public long getOSVCountsA()
	{
		return mOSVCountsA + mRunDataHousing.getOSVAImpedanceCount();
	}

	public long getOSVCountsB()
	{
		return mOSVCountsB + mRunDataHousing.getOSVBImpedanceCount();
	}

	public long getOSVCountsC()
	{
		return mOSVCountsC + mRunDataHousing.getOSVCImpedanceCount();
	}

	// Percentages for each channel
	public double getAEfficiency()
	{
		// Both halves of this condition come down to a zero trigger count, which returns 0 instead
		// of dividing by zero. Otherwise the result is impedance over trigger as a percentage: 45
		// impedance and 60 triggers give 75.0.
		if ((getATriggerLatestCount() == 0 && getAImpedanceCount() != 0) || (getATriggerLatestCount() == 0 && getAImpedanceCount() == 0))
		{
			return 0.00;
		}
		else
		{
			return (double) getAImpedanceCount() / (double) getATriggerLatestCount() * 100;
		}
	}

	public double getCEfficiency()
	{
		// This follows the same rule as getAEfficiency, using the C-channel counts.
		if ((getCTriggerLatestCount() == 0 && getCImpedanceCount() != 0) || (getCTriggerLatestCount() == 0 && getCImpedanceCount() == 0))
		{
			return 0.00;
		}
		else
		{
			return (double) getCImpedanceCount() / (double) getCTriggerLatestCount() * 100;
		}
	}

	/**
	 * The same as pauseCountsNoStopWatch, except also stops the stop watch.
	 */
	public void pauseCounts()
	{
		mStopWatch.stop();
		// Every live count must be added before resetCounts runs at the end. Resetting first would
		// lose the run, and skipping the reset would count the same events again on the next
		// getter call or pause.
		mATriggerCount += mRunDataHousing.getATriggerCount();
		mAImpedanceCount += mRunDataHousing.getAImpedanceCount();
		mAbortedCount += mRunDataHousing.getAbortedCount();
		mBImpedanceCount += mRunDataHousing.getBImpedanceCount();
		mCTriggerCount += mRunDataHousing.getCTriggerCount();
		mCImpedanceCount += mRunDataHousing.getCImpedanceCount();
		mOSVCountsA += mRunDataHousing.getOSVAImpedanceCount();
		mOSVCountsB += mRunDataHousing.getOSVBImpedanceCount();
		mOSVCountsC += mRunDataHousing.getOSVCImpedanceCount();
		// The total is rebuilt from the A, B and C impedance totals only, so aborted and OSV
		// counts never contribute; totals of 40, 10 and 30 give 80.
		mTotalCellCount = mAImpedanceCount + mBImpedanceCount + mCImpedanceCount;
		mRunDataHousing.resetCounts();
	}

	/**
	 * The same as pauseCounts, except does not stop the timer.
	 * 
	 * This should be used if the system is not done collection, just done with a specific collection
	 */
	public void pauseCountsNoStopWatch()
	{
		mATriggerCount += mRunDataHousing.getATriggerCount();
		mAImpedanceCount += mRunDataHousing.getAImpedanceCount();
		mAbortedCount += mRunDataHousing.getAbortedCount();
		mBImpedanceCount += mRunDataHousing.getBImpedanceCount();
		mCTriggerCount += mRunDataHousing.getCTriggerCount();
		mCImpedanceCount += mRunDataHousing.getCImpedanceCount();
		mOSVCountsA += mRunDataHousing.getOSVAImpedanceCount();
		mOSVCountsB += mRunDataHousing.getOSVBImpedanceCount();
		mOSVCountsC += mRunDataHousing.getOSVCImpedanceCount();
		mTotalCellCount = mAImpedanceCount + mBImpedanceCount + mCImpedanceCount;
		mRunDataHousing.resetCounts();
	}

	public void reset()
	{
		// This clears the live counts, the stored counts, both previous-count offsets and the
		// loaded-file time, so the next collection starts from zero.
		mRunDataHousing.resetCounts();

		mATriggerCount = 0;
		mATriggerPreviousCount = 0;
		mAImpedanceCount = 0;
		mAbortedCount = 0;
		mBImpedanceCount = 0;
		mCTriggerCount = 0;
		mCTriggerPreviousCount = 0;
		mCImpedanceCount = 0;
		mTotalCellCount = 0;
		mOSVCountsA = 0;
		mOSVCountsB = 0;
		mOSVCountsC = 0;
		mLoadedFileTime = 0;

		// Clearing the pump speeds keeps speeds recorded before the reset out of the next
		// calculateVolume.
		mPumpSpeeds.clear();
		mStopWatch.clear();
	}

}
