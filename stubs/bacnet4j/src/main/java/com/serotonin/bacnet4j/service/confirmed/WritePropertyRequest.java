// Stand-in for the BACnet4J library: writes one property of one object; index and priority may be null.
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/**
 * Only holds its fields, which DefaultTransport encodes, whereas BACnet4J's request writes its own
 * encoding.
 */
public class WritePropertyRequest extends Service {

	private final ObjectIdentifier objectIdentifier;
	private final PropertyIdentifier propertyIdentifier;
	private final UnsignedInteger propertyArrayIndex;
	private final Encodable propertyValue;
	private final UnsignedInteger priority;

	public WritePropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier,
			UnsignedInteger propertyArrayIndex, Encodable propertyValue, UnsignedInteger priority) {
		this.objectIdentifier = objectIdentifier;
		this.propertyIdentifier = propertyIdentifier;
		this.propertyArrayIndex = propertyArrayIndex;
		this.propertyValue = propertyValue;
		this.priority = priority;
	}

	public ObjectIdentifier getObjectIdentifier() {
		return objectIdentifier;
	}

	public PropertyIdentifier getPropertyIdentifier() {
		return propertyIdentifier;
	}

	public UnsignedInteger getPropertyArrayIndex() {
		return propertyArrayIndex;
	}

	public Encodable getPropertyValue() {
		return propertyValue;
	}

	public UnsignedInteger getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		return "WriteProperty " + objectIdentifier + " " + propertyIdentifier + "=" + propertyValue + (priority != null ? " @" + priority : "");
	}
}
