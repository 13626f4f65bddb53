/*
 * Captures a fixed set of settings from a SettingsHousing when constructed: the six fluorescence
 * multipliers, back scatter gain, primary axis and threshold, and the pogo LED flag. It exposes
 * them through read-only getters.
 */
package model.data;

import data.structure.SettingsHousing;

/**
 * A small class to hold only those values we wish to log from a SettingsHousing object.
 */
public class SettingsHousingLoggingInfo {
	
	/**
	 * All fields are primitives copied in the constructor, so later changes to the source housing
	 * do not show up here, and nothing writes them after construction.
	 */
	private float fluorescenceMultiplier1;
	private float fluorescenceMultiplier2;
	private float fluorescenceMultiplier3;
	private float fluorescenceMultiplier4;
	private float fluorescenceMultiplier5;
	private float fluorescenceMultiplier6;
	private float backScatterGain;
	private short primaryAxis;
	private int primaryThreshold;
	private boolean pogoLED; 
	public SettingsHousingLoggingInfo(SettingsHousing settingHousing) {
		// A null housing is not an error: every getter then returns 0, 0.0 or false, the Java
		// defaults for these fields.
		if(settingHousing == null) {
			return;
		}
		fluorescenceMultiplier1 = settingHousing.getFluorescenceMultiplier1();
		fluorescenceMultiplier2 = settingHousing.getFluorescenceMultiplier2();
		fluorescenceMultiplier3 = settingHousing.getFluorescenceMultiplier3();
		fluorescenceMultiplier4 = settingHousing.getFluorescenceMultiplier4();
		fluorescenceMultiplier5 = settingHousing.getFluorescenceMultiplier5();
		fluorescenceMultiplier6 = settingHousing.getFluorescenceMultiplier6();
		backScatterGain         = settingHousing.getBackScatterGain();
		// The flag is read through getPogoLEDEnabled and returned by isPogoLED.
		pogoLED                 = settingHousing.getPogoLEDEnabled();
		primaryAxis             = settingHousing.getPrimaryAxis();
		primaryThreshold        = settingHousing.getPrimaryThreshold();
		
	}
	/**
	 * @return the fluorescenceMultiplier1
	 */
	public float getFluorescenceMultiplier1() {
		return fluorescenceMultiplier1;
	}
	/**
	 * @return the fluorescenceMultiplier2
	 */
	public float getFluorescenceMultiplier2() {
		return fluorescenceMultiplier2;
	}
	/**
	 * @return the fluorescenceMultiplier3
	 */
	public float getFluorescenceMultiplier3() {
		return fluorescenceMultiplier3;
	}
	/**
	 * @return the fluorescenceMultiplier4
	 */
	public float getFluorescenceMultiplier4() {
		return fluorescenceMultiplier4;
	}
	/**
	 * @return the fluorescenceMultiplier5
	 */
	public float getFluorescenceMultiplier5() {
		return fluorescenceMultiplier5;
	}
	/**
	 * @return the fluorescenceMultiplier6
	 */
	public float getFluorescenceMultiplier6() {
		return fluorescenceMultiplier6;
	}
	/**
	 * @return the backScatterGain
	 */
	public float getBackScatterGain() {
		return backScatterGain;
	}
	/**
	 * @return the primaryAxis
	 */
	public short getPrimaryAxis() {
		return primaryAxis;
	}
	/**
	 * @return the primaryThreshold
	 */
	public int getPrimaryThreshold() {
		return primaryThreshold;
	}
	/**
	 * @return the pogoLED
	 */
	public boolean isPogoLED() {
		return pogoLED;
	}
	

}
