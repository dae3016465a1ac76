package com.welrator.eibbus;

import java.io.IOException;

/**
 * Calls to the bus coupler unit (BCU 1) behind an EMI1 connection, done through its memory.
 */
public class BCU
{
	/* length of the address table; entry 0 is the individual address */
	public static final int ADDR_TAB_LEN = 0x0116;
	/* the individual address, first entry of the address table */
	public static final int ADDR_TAB = 0x0117;
	/* the mask version, two bytes */
	public static final int MASK_VERSION = 0x004E;

	private BCU() {}

	/**
	 * Clears the group address table, leaving only the individual address, so the coupler filters
	 * no group address for the link layer.
	 */
	public static void clrAllAddrs(EibConnection con) throws IOException
	{
		con.writeMemory(ADDR_TAB_LEN, new byte[] { 1 });
	}

	public static int getMaskVer(EibConnection con) throws IOException
	{
		final byte[] b = con.readMemory(MASK_VERSION, 2);
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}
}
