// Stand-in for the BACnet4J library: the datetimeValue object type; options: commandable, writable, value source.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;

public class DateTimeValueObject extends BACnetObject {

	public DateTimeValueObject(LocalDevice localDevice, int instanceNumber, String name, DateTime presentValue, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.datetimeValue, instanceNumber, name);
		writePropertyInternal(PropertyIdentifier.presentValue, presentValue);
		writePropertyInternal(PropertyIdentifier.outOfService, outOfService ? Boolean.TRUE : Boolean.FALSE);
	}

	/** The loopback transport has no COV subscriptions: accepted, no effect. */
	public void supportCovReporting() {
	}

	public void supportCommandable(DateTime relinquishDefault) {
		makeCommandable(relinquishDefault);
	}

	public void supportWritable() {
		makeWritable();
	}

	public void supportValueSource() {
		makeValueSource();
	}
}
