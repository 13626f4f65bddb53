package enums;

/**
 * Enumeration for the type of experiment being performed with a Data structure.
 */
public enum ExperimentType {
    /**
     * Choosing the experiment was skipped or not performed
     */
    UNSELECTED,
    /**
     * Wolf bringup experiment
     */
    WOLF_BRINGUP,
    /**
     * Cartridge Qualification experiment
     */
    CARTRIDGE_QUALIFICATION,
	/**
	 *  Cell Experiment
	 */
	CELLS,
    /**
     * Any other experiment, which falls outside the categories above
     */
    OTHER;
    
}
