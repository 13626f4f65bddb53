package enums;

/**
 * States for a colored light.
 */
public enum LightColor {
	/**
	 * GRAY is first, with ordinal 0. Reordering changes any ordinal-based value.
	 */
	GRAY, RED, GREEN
};
