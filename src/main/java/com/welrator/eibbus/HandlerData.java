package com.welrator.eibbus;

import com.welrator.eibbus.spi.emi.LPDU;

/**
 * Receives the frames a connection reads from the bus, on the connection's own thread.
 */
public interface HandlerData
{
	/* returns true when the frame was taken */
	boolean onData(LPDU message);
}
