// Stand-in for the BACnet4J library: an object of a device.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

public class DeviceObjectReference extends BaseType {

	private final ObjectIdentifier deviceIdentifier;
	private final ObjectIdentifier objectIdentifier;

	public DeviceObjectReference(ObjectIdentifier deviceIdentifier, ObjectIdentifier objectIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
		this.objectIdentifier = objectIdentifier;
	}

	public ObjectIdentifier getDeviceIdentifier() {
		return deviceIdentifier;
	}

	public ObjectIdentifier getObjectIdentifier() {
		return objectIdentifier;
	}

	@Override
	public void write(ByteQueue queue) {
		// Both identifiers are written with application tags, and the device identifier is always
		// written. The BACnet encoding that BACnet4J follows uses context tags 0 and 1 and leaves
		// out a missing device identifier.
		deviceIdentifier.write(queue);
		objectIdentifier.write(queue);
	}
}
