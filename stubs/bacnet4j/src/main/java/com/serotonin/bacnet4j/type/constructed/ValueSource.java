// Stand-in for the BACnet4J library: who last wrote a present value: none or an address (the stand-in
// never names an object as the source).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

public class ValueSource extends BaseType {

	private final Address address;

	public ValueSource() {
		this(null);
	}

	public ValueSource(Address address) {
		this.address = address;
	}

	public boolean isAddress() {
		return address != null;
	}

	public boolean isObject() {
		return false;
	}

	public Address getAddress() {
		return address;
	}

	public DeviceObjectReference getObject() {
		return null;
	}

	@Override
	public void write(ByteQueue queue) {
		if (address != null) address.write(queue);
		else new Null().write(queue);
	}

	@Override
	public String toString() {
		return address != null ? address.toString() : "none";
	}
}
