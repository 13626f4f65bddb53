/*
 * Describes a cartridge clog by three choices: when it was seen, how large it was and what it
 * looked like. Each is an enum of index and display-text pairs with NONE at index 0. The static
 * lookups turn a stored index back into a constant, and subclasses report the current selection
 * through the three abstract getters.
 */
package model;

public abstract class ClogDescription {
	public enum ClogTiming {
		NONE	(0, "None Selected"),
		AFTER_PRIME (1, "After prime"),
		AFTER_SORTING_CALIBRATION	(2, "After sorting calibration"),
		AFTER_LOADING_SAMPLE	(3, "After loading sample"),
		BETWEEN_1_2_HOURS	(4, "Between 1-2 hours"),
		BETWEEN_2_3_HOURS	(5, "Between 2-3 hours"),
		BETWEEN_3_4_HOURS	(6, "Between 3-4 hours"),
		POST_EXPERIMENT (7, "Post Experiment");
	    
		/**
		 * The field name holds display text and is separate from the enum's built-in name(), which
		 * returns the constant's identifier such as AFTER_PRIME.
		 */
		int index;
		String name;
		ClogTiming(int index, String name) {
			this.index = index;
			this.name = name;
		}
		public int getIndex() {
			return index;
		}
		public String getName() {
			return name;
		}
	};
	/**
	 * Scans values() in order and returns the first constant whose index matches, falling back to
	 * NONE for an unknown index; 7 gives POST_EXPERIMENT and 8 gives NONE.
	 */
	public static ClogTiming getClogTiming(int index) {
		for(ClogTiming val : ClogTiming.values()){
            if(val.getIndex() == index){
                return val;
            }
        }
        return ClogTiming.NONE;
	}
	

	public enum ClogSize {
		NONE	(0, "None Selected"),
		LESS_THAN_1_CH_WIDTH (1, "<1 Sorting Channel Width"),
		ONE_CH_WIDTH	(2, "1 Sorting Channel Width"),
		TWO_CH_WIDTH	(3, "2 Sorting Channel Width"),
		THREE_CH_WIDTH	(4, "3 Sorting Channel Width");
	    
		int index;
		String name;
		ClogSize(int index, String name) {
			this.index = index;
			this.name = name;
		}
		public int getIndex() {
			return index;
		}
		public String getName() {
			return name;
		}
	};
	/**
	 * Same lookup for size: 3 gives TWO_CH_WIDTH, and 5 or -1 gives NONE.
	 */
	public static ClogSize getClogSize(int index) {
		for(ClogSize val : ClogSize.values()){
            if(val.getIndex() == index){
                return val;
            }
        }
        return ClogSize.NONE;
	}
	
	public enum ClogType {
		NONE	(0, "None Selected"),
		FIBER_LIKE (1, "Fiber-like"),
		ADHESIVE_LIKE	(2, "Adhesive-like"),
		PLASTIC_LIKE	(3, "Plastic-like"),
		GUNK_STRINGLY	(4, "Gunk-Stringly");
	    
		int index;
		String name;
		ClogType(int index, String name) {
			this.index = index;
			this.name = name;
		}
		public int getIndex() {
			return index;
		}
		public String getName() {
			return name;
		}
	};
	/**
	 * Same lookup for type; any index outside 0 to 4 yields NONE rather than an error.
	 */
	public static ClogType getClogType(int index) {
		for(ClogType val : ClogType.values()){
            if(val.getIndex() == index){
                return val;
            }
        }
        return ClogType.NONE;
	}
	
	public abstract ClogType getClogType();
	public abstract ClogSize getClogSize();
	public abstract ClogTiming getClogTiming();
	
}
