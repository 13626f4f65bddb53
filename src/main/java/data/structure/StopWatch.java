package data.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a stop watch with methods for starting and
 * stopping it, as well as retrieving the time elapsed until the
 * current time.  It also stores the duration of each run between
 * a start and a stop, meaning that it can re-start without having
 * to clear its data.
 *
 */
public class StopWatch {

	private static final int NANOSECONDS_IN_SECONDS = 1000000000;

	private List<Long> mRunDurations;
	private Long mRunStartNanos;

	public StopWatch() {
		mRunDurations = new ArrayList<>();
	}

	/**
	 * This method retrieves the total amount of time elapsed between
	 * sequences of start and stop times, including the current run
	 * @return the total elapsed time in whole seconds
	 */
	public synchronized long getTotalElapsedTime() {
		// Read the clock once, so the current run is measured against the same instant throughout.
		long cached = System.nanoTime();
		long time = 0;
		for(Long ele: mRunDurations)
			time+=ele;
		if (mRunStartNanos != null)
			time += (cached - mRunStartNanos);
		// Integer division truncates, so 2.9 s of total runtime is reported as 2.
		return time/NANOSECONDS_IN_SECONDS;
	}
	
	public synchronized double calculatePumpVolume(List<Float> pumpSpeeds){
		long cached = System.nanoTime();
		double volume = 0;
		for (int i = 0; i < mRunDurations.size(); i++)
		{
			// Speeds are per minute and are paired by index with the recorded runs. A 30 s run at
			// 12 per minute adds 30 × 0.2 = 6. The list needs one entry per recorded run, and its
			// last entry is used for a run still in progress.
			volume += (mRunDurations.get(i)/(double) NANOSECONDS_IN_SECONDS) * (pumpSpeeds.get(i)/60);
		}
		if (mRunStartNanos != null)
			volume += ((cached - mRunStartNanos)/(double) NANOSECONDS_IN_SECONDS) 
				* (pumpSpeeds.get(pumpSpeeds.size()-1)/60);
		return volume;
	}

	/**
	 * This method stops the stopwatch if it is currently running.  If not,
	 * it has no effect.
	 */
	public synchronized void stop() {
		long time = System.nanoTime();
		if (mRunStartNanos == null)
			return;
		mRunDurations.add(time-mRunStartNanos);
		mRunStartNanos = null;
	}

	/**
	 * This method starts the stopwatch.  If it is already running, the
	 * current run is recorded and a new run is started.
	 */
	public synchronized void start() {

		// Starting while running closes the current run into the history, so no elapsed time is
		// lost.
		if (mRunStartNanos != null && mRunDurations != null) {
			long stoppedTime = System.nanoTime();
			mRunDurations.add(stoppedTime - mRunStartNanos);
			mRunStartNanos = System.nanoTime();
		} else
			mRunStartNanos = System.nanoTime();
	}

	/**
	 * This method resets the stopwatch so that it can be used again.
	 */
	public synchronized void clear() {
		mRunDurations.clear();
		mRunStartNanos = null;
	}
}
