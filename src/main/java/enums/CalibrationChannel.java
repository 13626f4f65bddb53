package enums;

/**
 * An enum describing a calibration channel
 */
public enum CalibrationChannel {
	/**
	 * Declaration order fixes ordinal(), so NONE has ordinal 0.
	 */
	NONE, A, C
};
