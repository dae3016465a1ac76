package com.welrator.eib;

/**
 * Version of the controller (project model) part, stored in saved projects (firmwareEib) and
 * shown by the BACnet device.
 */
public class Version {
	public static final int MAJOR = 1;
	public static final int MINOR = 0;
	public static final int BUILD = 0;

	/**
	 * "major.minor", e.g. "1.0".
	 */
	public static String getVersion() {
		return MAJOR + "." + MINOR;
	}

	/**
	 * "major.minor.build", e.g. "1.0.0".
	 */
	public static String getVersionFull() {
		return getVersion() + "." + BUILD;
	}
}
