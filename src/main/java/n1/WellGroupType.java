package n1;

/**
 * Selection state of a well in the single-cell plate grid: not selected, selected, or one of the
 * two focusing (analysis) wells.
 */
public enum WellGroupType {
	NONE, SELECTED, FOCUSED
}
