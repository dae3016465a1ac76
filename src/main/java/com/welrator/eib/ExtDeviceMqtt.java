package com.welrator.eib;

import java.net.InetAddress;

/**
 * An MQTT broker at address:port, with its ExtServiceMqtt. Model only.
 */
public class ExtDeviceMqtt extends ExtDevice {
	private static final long serialVersionUID = 1L;

	protected InetAddress address;
	protected int port;

	public ExtDeviceMqtt(String name, String descr, InetAddress address, int port) {
		super(name, descr);
		this.address = address;
		this.port = port;
		addService(new ExtServiceMqtt(name, descr));
	}
}
