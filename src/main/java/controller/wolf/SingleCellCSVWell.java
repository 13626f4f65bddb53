package controller.wolf;

import java.time.Duration;
import java.util.Map;

import model.data.ParameterType;

/**
 * One well of a single-cell plate as the plate analyzer shows it: its label (e.g. "B7"), the values
 * of the cell placed there and how long the well took.
 */
public class SingleCellCSVWell {

	/** Whether the well passes the analyzer's current thresholds. */
	public boolean mContained = true;

	private String mWellPosition;
	private Map<ParameterType, Integer> mParameterValues;
	private Duration mTimeInWell;

	public SingleCellCSVWell(String wellPosition, Map<ParameterType, Integer> parameterValues, Duration timeInWell) {
		mWellPosition = wellPosition;
		mParameterValues = parameterValues;
		mTimeInWell = timeInWell;
	}

	public String getWellPostion() {
		return mWellPosition;
	}

	public Duration getTimeInWell() {
		return mTimeInWell;
	}

	public Map<ParameterType, Integer> getParameterValues() {
		return mParameterValues;
	}
}
