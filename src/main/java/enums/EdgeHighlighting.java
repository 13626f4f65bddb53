package enums;

/**
 * Indicates whether or not there should be border highlighting, and which side
 * should be highlighted.
 * 
 */
public enum EdgeHighlighting {
	/**
	 * NONE means no side is highlighted. It is declared last, with ordinal 2.
	 */
	RIGHT, LEFT, NONE
};
