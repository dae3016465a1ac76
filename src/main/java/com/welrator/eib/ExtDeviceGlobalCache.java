package com.welrator.eib;

import java.net.InetAddress;

/**
 * A network adapter with serial, relay and IR ports (ExtServiceGlobalCache* services). Model only.
 */
public class ExtDeviceGlobalCache extends ExtDevice {
	private static final long serialVersionUID = 1L;

	protected InetAddress address;

	public ExtDeviceGlobalCache(String name, String descr, InetAddress address) {
		super(name, descr);
		this.address = address;
	}
}
