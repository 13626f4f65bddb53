package tcp;

/**
 * Camera settings the WOLF reported (type 0x07); exposure -1 means automatic.
 */
public class CameraSettings {

	private final double mExposure;

	public CameraSettings(double exposure) {
		mExposure = exposure;
	}

}
