/*
 * Keeps seven independent int counters, all starting at zero. Each can only go up by one through
 * its inc method and be read through its getter. There is no reset or decrement, and a counter
 * passing Integer.MAX_VALUE wraps to a negative value.
 */
package model;

/**
 * 
 * A set of counters to keep track of how many times the user encounters
 * different popups that require user interaction during their 
 * experience with the program
 * 
 */
public class UserInteractionTrackingModel {
	
	private int mSampleSettlingPopups = 0;
	private int mClogDetectionPopups = 0;
	/**
	 * The end-of-run and start-of-run OSV check failures are counted separately, one in each of
	 * these two fields.
	 */
	private int mOSVCheckFailedEnd = 0;
	private int mOSVCheckFailedBeg = 0;
	private int mN1ModuleAligned = 0;
	private int mN1PlateCreated = 0;
	private int mNumberOfPowerUserSettingsChanges = 0;
	
	public UserInteractionTrackingModel() {
		
	}
	
	public void incSampleSettlingCounter() {
		mSampleSettlingPopups++;
	}
	
	public void incClogDetectionCounter() {
		mClogDetectionPopups++;
	}
	
	public void incOSVEndCheckFailureCounter() {
		mOSVCheckFailedEnd++;
	}
	public void incOSVBegCheckFailureCounter() {
		mOSVCheckFailedBeg++;
	}
	
	public void incN1ModuleAlignedCounter() {
		mN1ModuleAligned++;
	}
	
	public void incN1PlateCreatedCounter() {
		mN1PlateCreated++;
	}
	
	public void incPowerUserSettingsChangedCounter() {
		mNumberOfPowerUserSettingsChanges++;
	}
	
	public int getSampleSettlingCounts() {
		return mSampleSettlingPopups;
	}
	
	public int getClogDetectionCounts() {
		return mClogDetectionPopups;
	}
	
	/**
	 * Despite the getter names, these two return the number of failed end and start OSV checks,
	 * not the number of checks run.
	 */
	public int getOSVEndCheckCount() {
		return mOSVCheckFailedEnd;
	}
	
	public int getOSVBegCheckCount() {
		return mOSVCheckFailedBeg;
	}
	
	public int getN1AlignmentCounts() {
		return mN1ModuleAligned;
	}
	
	public int getN1PlateCreatedCounts() {
		return mN1PlateCreated;
	}
	
	public int getPowerUserSettingsChangeCounts() {
		return mNumberOfPowerUserSettingsChanges;
	}
}
