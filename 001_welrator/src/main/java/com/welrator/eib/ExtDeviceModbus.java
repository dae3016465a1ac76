package com.welrator.eib;

import java.net.InetAddress;
import java.util.Iterator;

/**
 * A Modbus TCP gateway at address:port. Its ExtServiceModbus carries the traffic of the project's
 * Modbus devices (ModbusDev) behind it.
 */
public class ExtDeviceModbus extends ExtDevice {
	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_PORT = 502;

	protected InetAddress address;

	public ExtDeviceModbus(String name, String descr, InetAddress address, int port) {
		super(name, descr);
		this.address = address;
		addService(new ExtServiceModbus(port, name, descr));
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
		notify(3);
	}

	/**
	 * The port of its Modbus service, 0 without one.
	 */
	public int getPort() {
		ExtServiceModbus srv = getModbusService();
		return (srv != null) ? srv.getPort() : 0;
	}

	public void setPort(int port) {
		ExtServiceModbus srv = getModbusService();
		if (srv != null) srv.setPort(port);
		notify(4);
	}

	public ExtServiceModbus getModbusService() {
		for (Iterator iter = getServices(); iter.hasNext(); ) {
			Object srv = iter.next();
			if (srv instanceof ExtServiceModbus) return (ExtServiceModbus)srv;
		}
		return null;
	}
}
