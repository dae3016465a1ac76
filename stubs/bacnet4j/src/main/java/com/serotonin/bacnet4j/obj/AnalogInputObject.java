// Stand-in for the BACnet4J library: the analogInput object type; its present value is written by its owner only.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.Real;

public class AnalogInputObject extends BACnetObject {

	public AnalogInputObject(LocalDevice localDevice, int instanceNumber, String name, float presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.analogInput, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, new Real(presentValue));
		writePropertyInternal(PropertyIdentifier.units, units);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting(float covIncrement) {
	}
}
