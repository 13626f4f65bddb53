/*
 * Builds one run's acquisition settings through a single static factory call. createSettings first
 * picks the two PZT hold times, preferring a manual override, then the latest cartridge tag data,
 * then fixed values per cartridge material. It then resolves the trigger channel name from the
 * laser combo's parameters. Last, it sets the trigger threshold and PMT gains from the experiment
 * type, the instrument generation and the controller serial number. Slope, impedance, blackout and
 * sort-delay values are final fields that are only read through getters.
 */
package file.configs;

import controller.wolf.ApplicationLaserCombo;

import enums.CartridgeMaterialType;

import gui.HelperMethods;
import gui.NanoGUI;
import gui.NanoGUIGetter;

import model.WolfGeneration;
import model.data.ParameterType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import rfid.UdiLabel;

import utilities.Constants;

/**
 * Holds the acquisition settings for one run. Slope, impedance, blackout and sort-delay values are
 * fixed. Hold times, trigger channel, trigger threshold and PMT gains are chosen by
 * createSettings, the only way to get an instance.
 */
public class WOLFSettings
{

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------
	private static final Logger log = LogManager.getLogger(WOLFSettings.class);

	/**
	 * Gen1 thresholds come in pairs: createSettings uses the NEWER value when
	 * HelperMethods.isMachine35Plus accepts the serial number, and the OLDER value otherwise.
	 */
	private static final int DEFAULT_CELL_TRIGGER_THRESHOLD_GEN1_OLDER = 50000;
	private static final int DEFAULT_CELL_TRIGGER_THRESHOLD_GEN1_NEWER = 84000;
	private static final int DEFAULT_RAINBOW_TRIGGER_THRESHOLD_GEN1_OLDER = 5000;
	private static final int DEFAULT_RAINBOW_TRIGGER_THRESHOLD_GEN1_NEWER = 8400;

	private final double FirstSlope = 2;
	private final double SecondSlope = 2;
	private final double MaxThreshold = 15;
	/**
	 * getImpedanceTresholds returns this same three-entry array, so a caller that writes into it
	 * changes this instance.
	 */
	private final double[] ImpedanceTresholds = { 0.04, 0.06, 0.05 };
	private final double blackoutStart = 2000;
	private final double blackoutWidth = 10000;
	private final int minSortDelay = 5;
	private final int maxSortDelay = 100;
	private final int sortDelayStep = 10;
	private double HoldTimeA;
	private double HoldTimeC;
	/**
	 * Only the manual-override branch of createSettings sets this to true; every other path leaves
	 * it false.
	 */
	private boolean isManualOverridePZTHoldTime = false;
	private String TriggerChannel;
	private int TriggerThreshold;
	private double[] PMTGains;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------
	private WOLFSettings()
	{
	}

	// ------------------------------------------------------------------------
	// Factory Method
	// ------------------------------------------------------------------------
	public static WOLFSettings createSettings(String ExperimentType, CartridgeMaterialType type, ApplicationLaserCombo appLaserCombo, float pztAHoldTime, float pztCHoldTime, boolean isManualOverridePZTHoldTime,
			String sbRIOSerialNumber)
	{
		// Initialize settings file
		WOLFSettings settings = new WOLFSettings();
		log.info("SbRIO serial number " + sbRIOSerialNumber);

		// Read once per call from the GUI singleton; a null result, or one flagged as an error,
		// sends hold-time selection to the material-based fallback.
		UdiLabel cartridgeReaderData = NanoGUIGetter.getInstance().getNanoGUI().getLatestCartridgeReaderData();

		// Hold-time precedence is the explicit override first, then the tag, then the material
		// table.
		if (isManualOverridePZTHoldTime)
		{
			settings.setHoldTimeA(pztAHoldTime);
			settings.setHoldTimeC(pztCHoldTime);
			settings.setManualOverridePZTHoldTime(true);
		}
		else if (cartridgeReaderData != null && !cartridgeReaderData.isError())
		{
			// set hold times from rfid tag

			if (NanoGUI.mWolfConfig.isGen2Config())
			{
				// The tag stores separate Gen1 and Gen2 hold times. The pair used follows the
				// shared wolf config, not the laser combo's generation that the trigger code below
				// checks.
				settings.setHoldTimeA(cartridgeReaderData.getPztHoldTimeAGen2());
				settings.setHoldTimeC(cartridgeReaderData.getPztHoldTimeCGen2());
			}
			else
			{
				settings.setHoldTimeA(cartridgeReaderData.getPztHoldTimeAGen1());
				settings.setHoldTimeC(cartridgeReaderData.getPztHoldTimeCGen1());
			}
		}
		else
		{
			// set hold time A and hold time C based on cartridge type
			switch (type)
			{
			// Only bubble cartridges differ by generation. PDMS and GOLD share one pair, and any
			// other material gets 0 for both hold times.
			case BUBBLE:
				if (NanoGUI.mWolfConfig.isGen2Config())
				{
					settings.setHoldTimeA(Constants.BUBBLE_HOLD_TIME_A_GEN2);
					settings.setHoldTimeC(Constants.BUBBLE_HOLD_TIME_C_GEN2);
				} else
				{
					settings.setHoldTimeA(Constants.BUBBLE_HOLD_TIME_A_GEN1);
					settings.setHoldTimeC(Constants.BUBBLE_HOLD_TIME_C_GEN1);
				}
				break;
			case COC:
				settings.setHoldTimeA(Constants.COC_HOLD_TIME_A);
				settings.setHoldTimeC(Constants.COC_HOLD_TIME_C);
				break;
			case PDMS:
			case GOLD:
				settings.setHoldTimeA(Constants.PDMS_HOLD_TIME_A);
				settings.setHoldTimeC(Constants.PDMS_HOLD_TIME_C);
				break;
			default:
				settings.setHoldTimeA(0);
				settings.setHoldTimeC(0);
			}
		}

		log.info("Setting PZT hold time A: " + settings.getHoldTimeA());
		log.info("Setting PZT hold time C: " + settings.getHoldTimeC());

		// Find the Trigger Channel
		ParameterType[] parameterTypes = appLaserCombo.getCurrentLaserComboParameters().getParameterTypes();
		// FSC is used as written. The FL1 name is the custom name of the parameter whose original
		// name is FL1-H; it stays null if no parameter matches, and the last match wins if several
		// do.
		String customFSCTriggerChannelName = "FSC";
		String customFL1TriggerChannelName = null;

		for (ParameterType parameterType : parameterTypes)
		{
			// Just search for FL1
			if (parameterType.getOriginalName().equals("FL1-H"))
			{
				customFL1TriggerChannelName = parameterType.getFluorescentParameter().getCustomName();
			}
		}

		// Matching is a case-insensitive substring test, checked in the order CELLS, RAINBOW,
		// CALI. A type containing both CELLS and RAINBOW therefore takes this branch, and "Rainbow
		// Beads" becomes "RAINBOW BEADS" and takes the rainbow branch. A type matching none leaves
		// the trigger channel null, the threshold 0 and the PMT gains null.
		if (ExperimentType.toUpperCase().contains("CELLS"))
		{
			// We're going to trigger off of the FSC channel
			settings.setTriggerChannel(customFSCTriggerChannelName);

			// The generation here comes from the laser combo: Gen1 gets four PMT gains and every
			// other generation gets six.
			if (appLaserCombo.getCurrentLaserComboParameters().getGeneration().equals(WolfGeneration.Gen1))
			{
				if ((HelperMethods.isMachine35Plus(sbRIOSerialNumber)))
				{
					settings.setTriggerThreshold(DEFAULT_CELL_TRIGGER_THRESHOLD_GEN1_NEWER);
				} else
				{
					settings.setTriggerThreshold(DEFAULT_CELL_TRIGGER_THRESHOLD_GEN1_OLDER);
				}
				
				settings.setPMTGains(new double[] { 0.4, 0.4, 0.4, 0.28 });
			} else
			{
				// Non-Gen1 combos get 50000 whatever the serial number.
				settings.setTriggerThreshold(DEFAULT_CELL_TRIGGER_THRESHOLD_GEN1_OLDER);
				// In the six-entry arrays, the fourth slot is the one the calibration branch names
				// bsc.
				settings.setPMTGains(new double[] { 0.4, 0.4, 0.4, 0.24, 0.4, 0.4 });
			}
		} else if (ExperimentType.toUpperCase().contains("RAINBOW"))
		{
			settings.setTriggerChannel(customFSCTriggerChannelName);

			if (appLaserCombo.getCurrentLaserComboParameters().getGeneration().equals(WolfGeneration.Gen1))
			{
				if ((HelperMethods.isMachine35Plus(sbRIOSerialNumber)))
				{
					settings.setTriggerThreshold(DEFAULT_RAINBOW_TRIGGER_THRESHOLD_GEN1_NEWER);
				} else
				{
					settings.setTriggerThreshold(DEFAULT_RAINBOW_TRIGGER_THRESHOLD_GEN1_OLDER);
				}
				settings.setPMTGains(new double[] { 0.43, 0.43, 0.43, 0.28 });
			}else
			{
				// Non-Gen1 rainbow runs take a fixed threshold of 10000 and use the combo's
				// rainbow voltages as gains, storing the returned array reference.
				settings.setTriggerThreshold(10000);
				settings.setPMTGains(appLaserCombo.getCurrentLaserComboParameters().getRainbowVoltages());
			}
		} else if (ExperimentType.toUpperCase().contains("CALI"))
		{

			// We're going to trigger off of the FL1 channel
			// Todo: set PMT gains dynamically based on laser configuration
			if (appLaserCombo.getCurrentLaserComboParameters().getGeneration().equals(WolfGeneration.Gen1))
			{
				settings.setTriggerChannel(customFL1TriggerChannelName);
				settings.setPMTGains(new double[] { 0.15, 0.2, 0.2, 0.28 });
			} else
			{
				// for other generations, set trigger channel to B525
				for (ParameterType parameterType : parameterTypes)
				{
					// Just search for B525
					if (parameterType.getOriginalName().equals("B525-H"))
					{
						customFL1TriggerChannelName = parameterType.getFluorescentParameter().getCustomName();
					}
				}
				// For non-Gen1 combos, the name is looked up again from B525-H. If no parameter
				// has that name, the FL1-H result (or null) found earlier is kept.
				settings.setTriggerChannel(customFL1TriggerChannelName);
				double pmt1 = 0.15, pmt2 = .15, pmt3 = .15, pmt4 = 0.15, pmt5 = 0.15;
				double bsc = 0.24;
				settings.setPMTGains(new double[] { pmt1, pmt2, pmt3, bsc, pmt4, pmt5 });
			}

			// The threshold here follows the shared wolf config rather than the combo generation:
			// 50000 for a Gen2 config and 400000 otherwise.
			if (NanoGUI.mWolfConfig.isGen2Config())
			{
				settings.setTriggerThreshold(50000);

			} else
			{
				settings.setTriggerThreshold(400000);
			}
		}
		return settings;
	}

	// ----------------------------------------------------------------------------
	// Getters / Setters
	// ----------------------------------------------------------------------------
	public double getFirstSlope()
	{
		return FirstSlope;
	}

	public double getSecondSlope()
	{
		return SecondSlope;
	}

	public double getMaxThreshold()
	{
		return MaxThreshold;
	}

	public double getHoldTimeA()
	{
		return HoldTimeA;
	}

	public void setHoldTimeA(double holdTime)
	{
		HoldTimeA = holdTime;
	}

	public double getHoldTimeC()
	{
		return HoldTimeC;
	}

	public void setHoldTimeC(double holdTime)
	{
		HoldTimeC = holdTime;
	}

	public String getTriggerChannel()
	{
		return TriggerChannel;
	}

	public void setTriggerChannel(String triggerChannel)
	{
		TriggerChannel = triggerChannel;
	}

	public int getTriggerThreshold()
	{
		return TriggerThreshold;
	}

	public void setTriggerThreshold(int triggerThreshold)
	{
		TriggerThreshold = triggerThreshold;
	}

	public double[] getPMTGains()
	{
		return PMTGains;
	}

	public void setPMTGains(double[] pMTGains)
	{
		PMTGains = pMTGains;
	}

	public double[] getImpedanceTresholds()
	{
		return ImpedanceTresholds;
	}

	public double getBlackoutStart()
	{
		return blackoutStart;
	}

	public double getBlackoutWidth()
	{
		return blackoutWidth;
	}

	public int getMinSortDelay()
	{
		return minSortDelay;
	}

	public int getMaxSortDelay()
	{
		return maxSortDelay;
	}

	public int getSortDelayStep()
	{
		return sortDelayStep;
	}

	public boolean isManualOverridePZTHoldTime()
	{
		return isManualOverridePZTHoldTime;
	}

	public void setManualOverridePZTHoldTime(boolean overridePZTHoldTime)
	{
		this.isManualOverridePZTHoldTime = overridePZTHoldTime;
	}
}
