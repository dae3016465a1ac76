// Stand-in for the BACnet4J library: the timeValue object type; options: commandable, writable, value source.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.Time;

public class TimeValueObject extends BACnetObject {

	public TimeValueObject(LocalDevice localDevice, int instanceNumber, String name, Time presentValue, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.timeValue, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, presentValue);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting() {
	}

	public void supportCommandable(Time relinquishDefault) {
		makeCommandable(relinquishDefault);
	}

	public void supportWritable() {
		makeWritable();
	}

	public void supportValueSource() {
		makeValueSource();
	}
}
