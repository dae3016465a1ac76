package com.welrator.eibbus;

/**
 * Version of the KNX bus library.
 */
public class Version
{
	public static String getVersionFull()
	{
		return "eibbus 1.0.0";
	}
}
