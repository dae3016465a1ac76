package com.welrator.eib;

import java.net.InetAddress;
import java.util.Iterator;

/**
 * A Modbus TCP gateway at address:port. Its ExtServiceModbus carries the traffic of the project's
 * Modbus devices (ModbusDev) behind it.
 */
public class ExtDeviceModbus extends ExtDevice {
	private static final long serialVersionUID = 1L;

	protected InetAddress address;

	public ExtDeviceModbus(String name, String descr, InetAddress address, int port) {
		super(name, descr);
		this.address = address;
		addService(new ExtServiceModbus(port, name, descr));
	}

	public InetAddress getAddress() {
		return address;
	}

	public ExtServiceModbus getModbusService() {
		for (Iterator iter = getServices(); iter.hasNext(); ) {
			Object srv = iter.next();
			if (srv instanceof ExtServiceModbus) return (ExtServiceModbus)srv;
		}
		return null;
	}
}
