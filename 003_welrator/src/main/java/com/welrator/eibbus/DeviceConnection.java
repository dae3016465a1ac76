package com.welrator.eibbus;

import java.io.IOException;

/**
 * A connection to one device (individual address) on the bus.
 */
public interface DeviceConnection
{
	void close() throws IOException;
}
