// Stand-in for the BACnet4J library: the analogValue object type; its present value is writable from the start (a BACnet rule for this
// type); options: commandable, value source.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.Real;

public class AnalogValueObject extends BACnetObject {

	public AnalogValueObject(LocalDevice localDevice, int instanceNumber, String name, float presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.analogValue, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, new Real(presentValue));
		writePropertyInternal(PropertyIdentifier.units, units);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
		makeWritable();
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting(float covIncrement) {
	}

	public void supportCommandable(float relinquishDefault) {
		makeCommandable(new Real(relinquishDefault));
	}

	public void supportWritable() {
		makeWritable();
	}

	public void supportValueSource() {
		makeValueSource();
	}
}
