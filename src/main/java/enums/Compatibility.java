package enums;

/**
 * Indicates if items related to each other are compatible or not.
 */
public enum Compatibility {
	/**
	 * Two values only: COMPATIBLE has ordinal 0 and NOT_COMPATIBLE has ordinal 1.
	 */
	COMPATIBLE, NOT_COMPATIBLE
};
