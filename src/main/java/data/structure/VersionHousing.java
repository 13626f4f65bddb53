package data.structure;

import java.util.Observable;

/**
 * This class holds the firmware's major and minor version, the mezz version,
 * the build number and the serial number.
 *
 */

public class VersionHousing extends Observable {

	/** Major version number */
	private short majorFirmwareVersion;

	/** Minor version number */
	private short minorFirmwareVersion;

	/** Mezz version number */
	private short mezzVersion;

	/** Build number */
	private short buildNumber;

	/** Serial number */
	private String serialNumber;

	/**
	 * @param majorFirmwareVersion
	 * @param minorFirmwareVersion
	 * @param serialNumber
	 * @param mezzVersion
	 * @param buildNumber
	 */
	public VersionHousing(short majorFirmwareVersion, short minorFirmwareVersion, String serialNumber, short mezzVersion, 
			short buildNumber) {

		super();
		// There are no setters, so these values are fixed here. The serial number comes between
		// the minor and mezz versions in the argument order.
		this.majorFirmwareVersion = majorFirmwareVersion;
		this.minorFirmwareVersion = minorFirmwareVersion;
		this.serialNumber = serialNumber;
		this.mezzVersion = mezzVersion;
		this.buildNumber = buildNumber;		
	}

	/**
	 * @return the majorFirmwareVersion - returns only major version
	 */
	public short getMajorVersion() {
		return majorFirmwareVersion;
	}

	/**
	 * @return the minorFirmwareVersion - returns only minor version
	 */
	public short getMinorVersion() {
		return minorFirmwareVersion;
	}

	/**
	 * @return the mezzVersion - returns Mezz Version
	 */
	public short getMezzVersion() {
		return mezzVersion;
	}

	/**
	 * @return buildNumber instance
	 */
	public short getBuildNumber() {
		return buildNumber;
	}

	/**
	 * @return serialNumber instance
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	public String getVersionString() {
		// The mezz version is not included, so major 2, minor 5, build 117 gives "2.5.117".
		return majorFirmwareVersion + "." + minorFirmwareVersion + "." + buildNumber;
	}
}
