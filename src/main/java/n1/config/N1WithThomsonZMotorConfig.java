package n1.config;

/**
 * N1 with a Thomson Z motor (Z lead screw 8.46 mm).
 */
public class N1WithThomsonZMotorConfig implements IN1Config {

	private static N1WithThomsonZMotorConfig _instance;

	public static synchronized N1WithThomsonZMotorConfig getInstance() {
		if (_instance == null)
			_instance = new N1WithThomsonZMotorConfig();
		return _instance;
	}

	@Override
	public double getP96WellPlateXInitPosition() {
		return 100.0;
	}

	@Override
	public double getP96WellPlateYInitPosition() {
		return 60.0;
	}

	// The 384 plate's first well sits 2.25 mm from the 96 plate's (see N1AlignmentWizardFX).
	@Override
	public double getP384WellPlateXInitPosition() {
		return 102.25;
	}

	@Override
	public double getP384WellPlateYInitPosition() {
		return 62.25;
	}

	@Override
	public double getXLeadScrewLength() {
		return 12.7;
	}

	@Override
	public double getYLeadScrewLength() {
		return 12.7;
	}

	@Override
	public double getZLeadScrewLength() {
		return 8.46;
	}

	@Override
	public double getDefaultAbsoluteDipDepth() {
		return 22.0;
	}

	@Override
	public double getMaxZTravelLength() {
		return 30.0;
	}
}
