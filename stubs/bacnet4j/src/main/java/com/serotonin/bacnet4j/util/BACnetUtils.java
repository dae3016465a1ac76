// Stand-in for the BACnet4J library: bit helpers.
package com.serotonin.bacnet4j.util;

public class BACnetUtils {

	/** Packs the bits eight to a byte, first bit in the most significant position. */
	public static byte[] convertToBytes(boolean[] bits) {
		byte[] res = new byte[(bits.length + 7) / 8];
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) res[i / 8] |= 0x80 >> (i % 8);
		}
		return res;
	}
}
