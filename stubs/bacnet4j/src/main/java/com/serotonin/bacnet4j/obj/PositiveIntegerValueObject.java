// Stand-in for the BACnet4J library: the positiveIntegerValue object type; options: commandable, writable, value source.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class PositiveIntegerValueObject extends BACnetObject {

	public PositiveIntegerValueObject(LocalDevice localDevice, int instanceNumber, String name, int presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.positiveIntegerValue, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, new UnsignedInteger(presentValue));
		writePropertyInternal(PropertyIdentifier.units, units);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting(int covIncrement) {
	}

	public void supportCommandable(int relinquishDefault) {
		makeCommandable(new UnsignedInteger(relinquishDefault));
	}

	public void supportWritable() {
		makeWritable();
	}

	public void supportValueSource() {
		makeValueSource();
	}
}
