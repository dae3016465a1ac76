package com.welrator.eibbus.data;

/**
 * The value bytes of a group telegram.
 */
public interface EibData
{
	/* number of valid bytes in getData() */
	int getSize();

	byte[] getData();
}
