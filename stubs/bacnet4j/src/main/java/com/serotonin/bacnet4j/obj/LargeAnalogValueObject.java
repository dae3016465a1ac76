// Stand-in for the BACnet4J library: the largeAnalogValue object type; options: commandable, writable, value source.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.Double;

public class LargeAnalogValueObject extends BACnetObject {

	public LargeAnalogValueObject(LocalDevice localDevice, int instanceNumber, String name, double presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.largeAnalogValue, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, new Double(presentValue));
		writePropertyInternal(PropertyIdentifier.units, units);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting(double covIncrement) {
	}

	public void supportCommandable(double relinquishDefault) {
		makeCommandable(new Double(relinquishDefault));
	}

	public void supportWritable() {
		makeWritable();
	}

	public void supportValueSource() {
		makeValueSource();
	}
}
