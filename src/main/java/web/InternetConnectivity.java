package web;

import data.structure.VersionHousing;

import gui.HardwareConnectionController;
import gui.NanoGUI;

/**
 * Tells whether the web service (WebBaseURL) can be reached: it asks for the version check and
 * counts every answer WebRequestVersionCheck accepts. The check needs the sorter's serial and
 * firmware version, so without a connected sorter, or without an address, the service counts as
 * unreachable.
 */
public class InternetConnectivity {

	/** Set by the answers of every version check (WebRequestVersionCheck). */
	public static volatile boolean isAccessUp = false;

	/** Result of this object's last check. */
	public boolean accessible = false;

	private final String mSerial;
	private final String mVersion;

	public InternetConnectivity(String serial, String version) {
		mSerial = serial;
		mVersion = version;
	}

	/** Runs one version check (waits for its answer, at most a few seconds). */
	public boolean isConnectionUp() {
		accessible = false;
		String baseURL = WebBaseURL.getBaseURL();
		if (!baseURL.isEmpty()) {
			WebRequestVersionCheck.access = false;
			new WebRequestVersionCheck(mSerial, mVersion, getFirmwareVersion(), baseURL, true).execute();
			accessible = WebRequestVersionCheck.access;
		}
		return accessible;
	}

	public boolean isInternetUp() {
		return isConnectionUp();
	}

	/** Firmware version of the connected sorter, null while none is known. */
	static String getFirmwareVersion() {
		NanoGUI gui = NanoGUI.returnGUI();
		HardwareConnectionController hardware = gui == null ? null : gui.getHardwareConnectionController();
		VersionHousing version = hardware == null ? null : hardware.getRecentFirmwareVersion();
		return version == null ? null : version.getVersionString();
	}
}
