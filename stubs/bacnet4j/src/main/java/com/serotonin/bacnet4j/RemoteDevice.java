// Stand-in for the BACnet4J library: a device found on the network, with the properties read from it
// (cached by the caller through setObjectProperty).
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteDevice {

	private final int instanceNumber;
	private final Address address;
	private final Map<ObjectIdentifier, Map<PropertyIdentifier, Encodable>> properties = new LinkedHashMap<ObjectIdentifier, Map<PropertyIdentifier, Encodable>>();

	public RemoteDevice(int instanceNumber, Address address) {
		this.instanceNumber = instanceNumber;
		this.address = address;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	public Address getAddress() {
		return address;
	}

	public ObjectIdentifier getObjectIdentifier() {
		return new ObjectIdentifier(ObjectType.device, instanceNumber);
	}

	/** The cached objectName of the device object; null until it was read. */
	public String getName() {
		CharacterString name = getDeviceProperty(PropertyIdentifier.objectName);
		return name == null ? null : name.getValue();
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends Encodable> T getDeviceProperty(PropertyIdentifier pid) {
		Map<PropertyIdentifier, Encodable> props = properties.get(getObjectIdentifier());
		return props == null ? null : (T) props.get(pid);
	}

	public synchronized void setObjectProperty(ObjectIdentifier oid, PropertyIdentifier pid, Encodable value) {
		Map<PropertyIdentifier, Encodable> props = properties.get(oid);
		if (props == null) properties.put(oid, props = new HashMap<PropertyIdentifier, Encodable>());
		props.put(pid, value);
	}

	/** The cache keeps whole properties: a single array element (index given) is not kept. */
	public void setObjectProperty(ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger index, Encodable value) {
		if (index == null) setObjectProperty(oid, pid, value);
	}

	@Override
	public String toString() {
		return "RemoteDevice " + instanceNumber + " at " + address;
	}

	public synchronized String toExtendedString() {
		return toString() + " name=" + getName() + " properties=" + properties;
	}
}
