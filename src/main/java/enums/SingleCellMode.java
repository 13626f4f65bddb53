package enums;

/**
 * How a single-cell run places cells. The name is what an FCS file stores, so FCS facades map
 * "NORMAL" back to NORMAL and anything else to NONE.
 */
public enum SingleCellMode {
	/**
	 * Not a single-cell run.
	 */
	NONE,
	/**
	 * Cells sorted into the selected wells of a plate.
	 */
	NORMAL
}
