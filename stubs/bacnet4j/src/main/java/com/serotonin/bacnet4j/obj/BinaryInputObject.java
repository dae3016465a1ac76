// Stand-in for the BACnet4J library: the binaryInput object type; its present value is written by its owner only.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;

public class BinaryInputObject extends BACnetObject {

	public BinaryInputObject(LocalDevice localDevice, int instanceNumber, String name, BinaryPV presentValue, boolean outOfService, Polarity polarity) throws BACnetServiceException {
		super(localDevice, ObjectType.binaryInput, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, presentValue);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
		writePropertyInternal(PropertyIdentifier.polarity, polarity);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting() {
	}

	public void supportStateText(String inactive, String active) {
		setStateText(inactive, active);
	}
}
