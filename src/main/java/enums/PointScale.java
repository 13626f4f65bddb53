package enums;

/**
 * The possible scales that points can be drawn at.
 * 
 */
public enum PointScale {
	/**
	 * NONE comes first, then the scales in rising order from three to seven times.
	 */
	NONE, THREE_TIMES, FIVE_TIMES, SEVEN_TIMES
};
