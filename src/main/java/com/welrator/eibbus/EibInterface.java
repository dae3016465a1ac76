package com.welrator.eibbus;

import java.io.IOException;

/**
 * A bus interface found on this machine (e.g. a USB interface).
 */
public interface EibInterface
{
	String getName();

	EibConnection connect() throws IOException;
}
