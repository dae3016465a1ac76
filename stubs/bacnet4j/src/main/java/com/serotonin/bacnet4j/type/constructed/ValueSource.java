// Stand-in for the BACnet4J library: who last wrote a present value: none, an address or an object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

public class ValueSource extends BaseType {

	private final Address address;
	private final DeviceObjectReference object;

	public ValueSource() {
		this(null, null);
	}

	public ValueSource(Address address) {
		this(address, null);
	}

	public ValueSource(DeviceObjectReference object) {
		this(null, object);
	}

	private ValueSource(Address address, DeviceObjectReference object) {
		this.address = address;
		this.object = object;
	}

	public boolean isAddress() {
		return address != null;
	}

	public boolean isObject() {
		return object != null;
	}

	public Address getAddress() {
		return address;
	}

	public DeviceObjectReference getObject() {
		return object;
	}

	@Override
	public void write(ByteQueue queue) {
		if (address != null) address.write(queue);
		else if (object != null) object.write(queue);
		else new Null().write(queue);
	}

	@Override
	public String toString() {
		return address != null ? address.toString() : object != null ? object.toString() : "none";
	}
}
