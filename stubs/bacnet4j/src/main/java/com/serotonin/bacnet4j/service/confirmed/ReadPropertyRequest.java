// Stand-in for the BACnet4J library: reads one property of one object (one element when an index is given).
package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class ReadPropertyRequest extends Service {

	private final ObjectIdentifier objectIdentifier;
	private final PropertyIdentifier propertyIdentifier;
	private final UnsignedInteger propertyArrayIndex;

	public ReadPropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier) {
		this(objectIdentifier, propertyIdentifier, null);
	}

	public ReadPropertyRequest(ObjectIdentifier objectIdentifier, PropertyIdentifier propertyIdentifier, UnsignedInteger propertyArrayIndex) {
		this.objectIdentifier = objectIdentifier;
		this.propertyIdentifier = propertyIdentifier;
		this.propertyArrayIndex = propertyArrayIndex;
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

	@Override
	public String toString() {
		return "ReadProperty " + objectIdentifier + " " + propertyIdentifier + (propertyArrayIndex != null ? "[" + propertyArrayIndex + "]" : "");
	}
}
