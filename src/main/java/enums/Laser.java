package enums;

/**
 * The available lasers, each with a color code and frequency.
 */
public enum Laser {

	/**
	 * Each frequency matches the digits in its constant name, e.g. FREQ_488_NM has 488.
	 */
	FREQ_405_NM('V', 405), FREQ_488_NM('B', 488), FREQ_561_NM('Y', 561), FREQ_637_NM('R', 637);

	private char frequencyColorCode;
	private String freqName;
	private int frequency;

	private Laser(final char clrCode, final int frequency) {
		this.frequencyColorCode = clrCode;
		this.frequency = frequency;
		// Computed once from frequency, e.g. 405 gives "405", and not taken from the constant
		// name.
		this.freqName = Integer.toString(frequency);
	}

	/**
	 * Get the color of the Laser
	 * 
	 * @return The frequencyColorCode
	 */
	public char colorCode() {
		return this.frequencyColorCode;
	}

	/**
	 * Get the frequency of the Laser as a string.
	 * 
	 * @return The frequency as a string, e.g. "405"
	 */
	public String frequencyName() {
		return this.freqName;
	}

	public int frequency() {
		return this.frequency;
	}
}
