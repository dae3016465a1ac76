// Stand-in for the BACnet4J library: the binaryValue object type; its present value is writable from the start (a BACnet rule for this
// type); options: commandable, value source.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;

public class BinaryValueObject extends BACnetObject {

	public BinaryValueObject(LocalDevice localDevice, int instanceNumber, String name, BinaryPV presentValue, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.binaryValue, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, presentValue);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
		makeWritable();
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting() {
	}

	public void supportCommandable(BinaryPV relinquishDefault) {
		makeCommandable(relinquishDefault);
	}

	public void supportWritable() {
		makeWritable();
	}

	public void supportValueSource() {
		makeValueSource();
	}

	public void supportStateText(String inactive, String active) {
		setStateText(inactive, active);
	}
}
