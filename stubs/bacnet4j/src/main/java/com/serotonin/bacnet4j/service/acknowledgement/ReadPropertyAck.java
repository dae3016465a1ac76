// Stand-in for the BACnet4J library: the answer to a ReadPropertyRequest.
package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.Encodable;

public class ReadPropertyAck extends Service {

	private final Encodable value;

	public ReadPropertyAck(Encodable value) {
		this.value = value;
	}

	public Encodable getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ReadPropertyAck " + value;
	}
}
