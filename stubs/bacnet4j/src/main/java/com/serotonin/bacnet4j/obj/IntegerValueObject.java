// Stand-in for the BACnet4J library: the integerValue object type; options: commandable, writable, value source.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;

public class IntegerValueObject extends BACnetObject {

	public IntegerValueObject(LocalDevice localDevice, int instanceNumber, String name, int presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.integerValue, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, new SignedInteger(presentValue));
		writePropertyInternal(PropertyIdentifier.units, units);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting(int covIncrement) {
	}

	public void supportCommandable(int relinquishDefault) {
		makeCommandable(new SignedInteger(relinquishDefault));
	}

	public void supportWritable() {
		makeWritable();
	}

	public void supportValueSource() {
		makeValueSource();
	}
}
