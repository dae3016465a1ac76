// Stand-in for the BACnet4J library: where a datagram came from. Every station of the loopback transport
// sends from the same host and port, so the address also names the sending station.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

public class Address extends BaseType {

	private final String host;
	private final int port;
	private final int station;

	public Address(String host, int port, int station) {
		this.host = host;
		this.port = port;
		this.station = station;
	}

	public int getStation() {
		return station;
	}

	public String getDescription() {
		return host + ":" + port + "#" + Integer.toHexString(station);
	}

	@Override
	public void write(ByteQueue queue) {
		new CharacterString(getDescription()).write(queue);
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
