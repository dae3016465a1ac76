// Stand-in for the BACnet4J library: the analogOutput object type; the present value is commandable from the start.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.Real;

public class AnalogOutputObject extends BACnetObject {

	public AnalogOutputObject(LocalDevice localDevice, int instanceNumber, String name, float presentValue, EngineeringUnits units, boolean outOfService, float relinquishDefault) throws BACnetServiceException {
		super(localDevice, ObjectType.analogOutput, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, new Real(presentValue));
		writePropertyInternal(PropertyIdentifier.units, units);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
		makeCommandable(new Real(relinquishDefault));
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting(float covIncrement) {
	}
}
