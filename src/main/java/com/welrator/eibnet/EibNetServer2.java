package com.welrator.eibnet;

import com.welrator.eibbus.EibConnection;

/**
 * KNXnet/IP server: lets KNXnet/IP clients reach the bus through the project's EIB connection.
 */
public interface EibNetServer2 {
	/** Sets the bus connection the server forwards to, or null while there is none. */
	void setEib(EibConnection con);

	/** Starts accepting clients. */
	void start();

	/** Stops accepting clients and drops the connected ones. */
	void stop();
}
