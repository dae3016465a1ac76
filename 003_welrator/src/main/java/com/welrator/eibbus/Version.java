package com.welrator.eibbus;

/**
 * Version of the KNX bus library.
 */
public class Version
{
	public static final String VERSION = "1.0.0";

	public static String getVersionFull()
	{
		return "eibbus " + VERSION;
	}
}
