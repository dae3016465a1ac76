package com.welrator.ser2net;

import com.welrator.eib.ExtService;

/**
 * A serial port offered over TCP at "port" by a serial-to-network adapter. Model only; an
 * ExtServiceModbus can be made from it.
 */
public class S2NServiceSERIAL extends ExtService {
	private static final long serialVersionUID = 1L;

	protected int port;

	public S2NServiceSERIAL(int port, String name, String descr) {
		super("SERIAL", name, descr);
		this.port = port;
		postInit();
	}

	public int getPort() {
		return port;
	}
}
