// Stand-in for the controller's hardware-identity reader. This machine has no such identity: every
// method returns null, so nothing built from it can match a licence.
package com.welrator.util;

/**
 * Hardware identity of the controller, decoded from an identity string.
 */
public class HwI {
	/** @return the bytes of an identity or code string; always null here */
	public static byte[] getArr(String str) {
		return null;
	}

	/** @return the network (MAC) part of a hardware identity; always null here */
	public static byte[] getMac(byte[] hwId) {
		return null;
	}

	/** @return the disk part of a hardware identity; always null here */
	public static byte[] getHdId(byte[] hwId) {
		return null;
	}
}
