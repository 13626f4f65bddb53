package model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A single shared instance counts how often each calibration status occurred. The counts decide
 * the failure message and whether the limits are reached.
 */
public class CalibrationResultMapping implements ICalibrationResultMapping{
	
	private static final String CONSECUTIVE_ERROR_STRING = "Calibration failed (code %d).\n\nSince this is a consecutive failure, we recommend that you do NOT insert another cartridge.\n\nPlease contact support@vendor.example.\n";
	private static final String FAILED_ERROR_STRING = "Calibration failed (code %d).\n\nContact support to report failure, and restart software with same cartridge.\n\nPlease contact support@vendor.example.\n";
	private static final String INSERT_CARTRIDGE_ERROR_STRING = "Calibration failed (code %d).  Please insert new cartridge and contact support@vendor.example";
	
	private HashMap<CalibrationStatus, Integer> mRunStatusMapping = 
			new HashMap<CalibrationStatus, Integer>();
	
	private CalibrationResultMapping(){		
	}
	
	@Override
	public void incrementMapResultAtLocation(CalibrationResult result){
		// A status seen for the first time starts at 1.
		if (mRunStatusMapping.get(result.mCalibrationStatus) == null){
			mRunStatusMapping.put(result.mCalibrationStatus, 1);
		}
		else{
			mRunStatusMapping.put(result.mCalibrationStatus, 
				mRunStatusMapping.get(result.mCalibrationStatus) + 1);
		}
	}
	
	//this will get the failure message to be used
	@Override
	public String getFailureMessage(CalibrationResult recentResult, boolean consecutiveFailure){
		// The crash count is raised before the check below, so a missing result after two earlier
		// crashes makes 3 and gives the general failure. Only exactly 3 does this; a fourth crash
		// falls through to the branches below.
		Integer counts = mRunStatusMapping.get(CalibrationStatus.SOFTWARE_CRASH);
		if (counts == null){
			counts = 0;
		}
		//a missing result counts as a software crash
		if (recentResult == null){
			mRunStatusMapping.put(CalibrationStatus.SOFTWARE_CRASH, ++counts);
		}
		
		//after three software crashes, report a general failure
		if (counts == 3){
			return String.format(FAILED_ERROR_STRING, 1);
		}
		//if this is a consecutive failure
		else if(consecutiveFailure)
		{
			if (recentResult == null){
				return String.format(FAILED_ERROR_STRING, 1);
			}
			//advise against inserting another cartridge
			else{
				// Statuses listed here report their own code. All others, including FINISHED and
				// ASSERTION, report code 6.
				switch(recentResult.mCalibrationStatus){
				case MOVE_DOWN_10um:
				case MOVE_DOWN_20um:
				case MOVE_UP_10um:
				case MOVE_UP_20um:
				case BAD_SETUP:
				case REDOChannel:
				case HIGH_SIGNAL:
				case LOW_SIGNAL:
				case CHANNEL_OVERFLOW:
					return String.format(CONSECUTIVE_ERROR_STRING, 
							recentResult.mCalibrationStatus.getErrorCode());
				default:
					return String.format(CONSECUTIVE_ERROR_STRING, 6);
				}
			}
		}
		else{//non consecutive calibration failures
			if (recentResult == null){
				return "Calibration failed (code 01).  Re-Calibrate this is a non-cartridge related issue, likely software.";	
			}
			else{//switch to determine what code to show
				switch(recentResult.mCalibrationStatus){
				case MOVE_DOWN_10um:
				case MOVE_DOWN_20um:
				case MOVE_UP_10um:
				case MOVE_UP_20um:
				case BAD_SETUP:
				case REDOChannel:
				case HIGH_SIGNAL:
				case LOW_SIGNAL:
				case CHANNEL_OVERFLOW:
					return String.format(INSERT_CARTRIDGE_ERROR_STRING, 
							recentResult.mCalibrationStatus.getErrorCode());
				default:
					return String.format(INSERT_CARTRIDGE_ERROR_STRING, 6);
				}
			}
		}
	}
	
	//clears the movement, finished, redo and assertion counts
	@Override
	public void clearOverheadStatus(){
		HashSet<CalibrationStatus> overheads = new HashSet<>();
		overheads.add(CalibrationStatus.MOVE_DOWN_10um);
		overheads.add(CalibrationStatus.MOVE_DOWN_20um);
		overheads.add(CalibrationStatus.MOVE_UP_10um);
		overheads.add(CalibrationStatus.MOVE_UP_20um);
		overheads.add(CalibrationStatus.FINISHED);
		overheads.add(CalibrationStatus.REDOChannel);
		overheads.add(CalibrationStatus.ASSERTION);
		// Removing through keySet deletes the entries from the map itself.
		this.mRunStatusMapping.keySet().removeAll(overheads);
	}
	//like clearOverheadStatus, but keeps the movement counts
	@Override
	public void clearOverheadStatusNoMovementClear(){
		HashSet<CalibrationStatus> overheads = new HashSet<>();
		overheads.add(CalibrationStatus.FINISHED);
		overheads.add(CalibrationStatus.REDOChannel);
		overheads.add(CalibrationStatus.ASSERTION);
		this.mRunStatusMapping.keySet().removeAll(overheads);
	}
	
	//will get a boolean that tells if the failure limits have been reached.
	@Override
	public boolean get3FailureEntries(){
		// An empty map, or one holding only FINISHED or BEAD_VIAL_REPLACEMENT, never reaches the
		// movement checks and returns false.
		for (Map.Entry<CalibrationStatus, Integer> calibrationEntry : this.mRunStatusMapping.entrySet()) {
			//finished and bead vial replacement entries don't count
			if (calibrationEntry.getKey() == CalibrationStatus.FINISHED || 
				calibrationEntry.getKey() == CalibrationStatus.BEAD_VIAL_REPLACEMENT){
				continue;
			}
			// Only the 20um moves count toward the movement limits. For example, 5 down and 1 up
			// differ by 4, and 4 down and 4 up total 8; both return true.
			int moveDowns = 0, moveUps = 0;
			if (this.mRunStatusMapping.get(CalibrationStatus.MOVE_DOWN_20um) != null){
				moveDowns = this.mRunStatusMapping.get(CalibrationStatus.MOVE_DOWN_20um);
			}
			if (this.mRunStatusMapping.get(CalibrationStatus.MOVE_UP_20um) != null){
				moveUps = this.mRunStatusMapping.get(CalibrationStatus.MOVE_UP_20um);
			}
			//if we have four more moves downs than moves ups, that's bad
			if (moveDowns - moveUps >= 4){
				return true;
			}
			//if we have four more moves ups than moves downs, that's bad
			if (moveUps - moveDowns >= 4){
				return true;
			}
			//if we hit the threshold, then don't allow us keep running
			if (moveDowns+moveUps >= 8){
				return true;
			}
			//movement counts are handled above
			if (calibrationEntry.getKey().toString().contains("MOVE")){
				continue;
			}
			else if (calibrationEntry.getKey().toString().contains("REDO") || 
					 calibrationEntry.getKey().toString().contains("BAD_SETUP")){
				// For example, with 3 bad setups and 2 redo channels, 3/2 = 1, plus 2 gives 3, so true.
				int badSetupCount = 0, redoChannelCount = 0;
				if (this.mRunStatusMapping.get(CalibrationStatus.BAD_SETUP) != null){
					badSetupCount = this.mRunStatusMapping.get(CalibrationStatus.BAD_SETUP);
				}
				if (this.mRunStatusMapping.get(CalibrationStatus.REDOChannel) != null){
					redoChannelCount = this.mRunStatusMapping.get(CalibrationStatus.REDOChannel);
				}
				//half the bad setups plus the redo channels may not reach 3
				if ((badSetupCount/2 + redoChannelCount) >= 3){
					return true;
				}
			}
			
			//any other status may fail at most twice
			else if (calibrationEntry.getValue() >= 3){
				return true;
			}
		}
		return false;
	}
	
	//resets all failure counts
	@Override
	public void clearFailureMap(){
		this.mRunStatusMapping.clear();
	}
	
	@Override
	public Set<Map.Entry<CalibrationStatus,Integer>> entrySet(){
		return this.mRunStatusMapping.entrySet();
	}
	
	@Override
	public Integer get(CalibrationStatus status){
		return this.mRunStatusMapping.get(status);
	}
	
	private static CalibrationResultMapping mCaliMapping;
	
	/**
	 * Created on the first call, after which every caller shares the same counts.
	 */
	public static CalibrationResultMapping getCalibrationInstance(){
		if (mCaliMapping == null){
			mCaliMapping = new CalibrationResultMapping();
		}
		return mCaliMapping;
	}

	/**
	 * Returns the live map, so changes made through it alter the counts.
	 */
	public HashMap<CalibrationStatus, Integer> getRunStatusMapping() {
		return mRunStatusMapping;
	}
}
