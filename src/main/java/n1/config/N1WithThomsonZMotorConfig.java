package n1.config;

/**
 * N1 with a Thomson Z motor (Z lead screw 8.46 mm); otherwise as the N1 with a Dings Z motor.
 */
public class N1WithThomsonZMotorConfig extends N1WithDingsZMotorConfig {

	private static N1WithThomsonZMotorConfig _instance;

	public static synchronized N1WithThomsonZMotorConfig getInstance() {
		if (_instance == null)
			_instance = new N1WithThomsonZMotorConfig();
		return _instance;
	}

	@Override
	public double getZLeadScrewLength() {
		return 8.46;
	}
}
