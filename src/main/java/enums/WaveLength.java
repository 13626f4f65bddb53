package enums;

/**
 * This is the list of laser wavelengths used across the code.
 * In general we should try to use nanometerValue(), because that is easier for people to read,
 * whereas hardware calls should only care about laserHardwareValue().
 */
public enum WaveLength
{
	FOUR_ZERO_FIVE(1, 405), 
	FOUR_EIGHT_EIGHT(2, 488),
	FIVE_SIX_ONE(3, 561),
	SIX_THREE_SEVEN(4, 637), 
	/**
	 * INVALID uses 0 for both values, so a lookup of 0 nanometers returns INVALID.
	 */
	INVALID(0, 0),;
	
	
	private int laserHardwareValue;
	private int nanometerValue;
	

	WaveLength(int laserValue, int nmValue)
	{
		this.laserHardwareValue = laserValue;
		this.nanometerValue = nmValue;
	}
	
	

	/**
	 * Gets the numeric equivalent of the wavelength
	 * @return The nm wavelength
	 */
	public int nanometerValue()
    {
    	return this.nanometerValue;
    }

	
	/**
	 * Gets the hardware int equivalent of the wavelength
	 * @return The hardware value for the wavelength, which is passed to hardware API calls
	 */
	public int laserHardwareValue()
    {
    	return this.laserHardwareValue;
    }
	
	
	/**
	 * Given a nanometer value, finds the enum for it.
	 * @param wavelengthValue The nanometer value of the wavelength
	 * @return The enum value with exactly that nanometer value, or null if none matches
	 */
	public static WaveLength getWaveLengthEnum(int wavelengthValue)
	{
		// Stays null when no constant matches, e.g. an input of 500. An input of 0 returns
		// INVALID, not null.
		WaveLength ret = null;
		
		// Scans in declaration order and stops at the first match.
		for(WaveLength wv : WaveLength.values())
		{
			if(wv.nanometerValue() == wavelengthValue)
			{
				ret = wv;
				break;
			}
		}

		return ret;
	}
	
	
}
