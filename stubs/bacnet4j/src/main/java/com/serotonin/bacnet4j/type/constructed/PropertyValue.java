// Stand-in for the BACnet4J library: a property and the value written to it.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

public class PropertyValue extends BaseType {

	private final PropertyIdentifier propertyIdentifier;
	private final Encodable value;

	public PropertyValue(PropertyIdentifier propertyIdentifier, Encodable value) {
		this.propertyIdentifier = propertyIdentifier;
		this.value = value;
	}

	public PropertyIdentifier getPropertyIdentifier() {
		return propertyIdentifier;
	}

	public Encodable getValue() {
		return value;
	}

	@Override
	public void write(ByteQueue queue) {
		// Writes the two fields with application tags and has no array index or priority.
		// BACnet4J's PropertyValue follows the BACnet encoding, with context tags 0 to 3 and an
		// optional index and priority.
		propertyIdentifier.write(queue);
		value.write(queue);
	}

	@Override
	public String toString() {
		return propertyIdentifier + "=" + value;
	}
}
