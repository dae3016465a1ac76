// Stand-in for the remote-object registry host: registries live in this process and open no sockets.
package com.welrator.pprmi;

import com.welrator.pprmi.spi.PpRmiServer;

import java.io.IOException;

public class PpRmiFactory {
	/** The port a registry uses when the caller passes -1. */
	public static final int DEFAULT_PORT = 1099;

	/**
	 * @param port the registry port, -1 for DEFAULT_PORT
	 */
	public static PpRmiServer createRegistry(int port) throws IOException {
		return new PpRmiServer(port==-1 ? DEFAULT_PORT : port);
	}
}
