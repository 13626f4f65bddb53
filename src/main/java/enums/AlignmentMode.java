package enums;

/**
 * Different modes that require different types of alignment run when starting up
 * a new cartridge.
 */

public enum AlignmentMode {
	/**
	 * Each constant carries a display label that toString() returns. Labels differ from constant
	 * names, so valueOf("Gold") throws; valueOf needs the name GOLD.
	 */
	GOLD("Gold"), PDMS("PDMS"), ANALYSIS_PDMS("Analysis PDMS"), COC("CoC"), BOTH(
			"Both"), EPI("EPI"), GOLD_TRIANGLE_TEST("Gold-Triangle Test"), CALIBRATE_BACKLASH(
					"XY Backlash"), Z_CONSISTENCY(
							"Z Consistency"), XY_CONSISTENCY("XY Consistency"), TRIANGLE_TIP(
									"Triangle Tip Test"), Z_SCAN("ZScan"), BACKLASH_TESTX(
											"X Backlash"), BACKLASH_TESTY("Y Backlash"), DETECT_ZMARKER(
													"Detect ZMarker"), Z_FOCUS("Focus Gold"), IMAGE_GATHER(
															"Image Gathering"), MANUAL("Manual"), BUBBLE(
																	"Bubble");

	private final String string;

	private AlignmentMode(final String string) {
		this.string = string;
	}

	/**
	 * Returns an array of string names of all AlignmentMode enum values
	 * included in this non-debug array
	 */
	public static String[] getNonDebugOptions() {
		// Same list as the Gen1 options plus EPI. The order here is the order of the returned
		// array.
		return new String[] { GOLD.toString(), PDMS.toString(), ANALYSIS_PDMS.toString(), COC.toString(),
				EPI.toString(), BUBBLE.toString() };
	}

	/**
	 * Returns an array of string names of all AlignmentMode enum values
	 * included in this non-debug array
	 */
	public static String[] getNonDebugOptionsGen1() {
		return new String[] { GOLD.toString(), PDMS.toString(), ANALYSIS_PDMS.toString(), COC.toString(),
				BUBBLE.toString() };
	}

	/**
	 * Returns an array of string names of all AlignmentMode enum values.
	 *
	 * @return An array of strings for all the AlignmentMode values.
	 */
	public static String[] getAllOptions() {
		// Labels follow declaration order, so adding a constant shifts the indices of every later
		// one.
		final String options[] = new String[values().length];
		for (int i = 0; i < values().length; i++) {
			options[i] = values()[i].toString();
		}
		return options;
	}

	@Override
	public String toString() {
		return this.string;
	}
}
