// Stand-in for the BACnet4J library: the binaryOutput object type; the present value is commandable from the start.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;

public class BinaryOutputObject extends BACnetObject {

	public BinaryOutputObject(LocalDevice localDevice, int instanceNumber, String name, BinaryPV presentValue, boolean outOfService, Polarity polarity, BinaryPV relinquishDefault) throws BACnetServiceException {
		super(localDevice, ObjectType.binaryOutput, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, presentValue);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
		writePropertyInternal(PropertyIdentifier.polarity, polarity);
		makeCommandable(relinquishDefault);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting() {
	}

	public void supportStateText(String inactive, String active) {
		setStateText(inactive, active);
	}
}
