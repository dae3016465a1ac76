/*
 * Abstract analog value object built on the bacnet4j analog value superclass, which a concrete
 * subclass must extend before it can be created. It implements IPresentValueWritten, whose
 * callback receives the address a write came from and the value written.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;

public abstract class AnalogValueObject extends com.serotonin.bacnet4j.obj.AnalogValueObject implements
	IPresentValueWritten {

    /**
     * Forwards the name, initial present value, units and out-of-service flag unchanged to the
     * superclass. The superclass may throw BACnetServiceException while the object is being set
     * up.
     */
    public AnalogValueObject(final LocalDevice localDevice, final int instanceNumber, final String name,
	    final float presentValue, final EngineeringUnits unit, final boolean outOfService)
		    throws BACnetServiceException {
	super(localDevice, instanceNumber, name, presentValue, unit, outOfService);
    }

    @Override
    public <T extends Encodable> void presentValueWritten(final Address from, final T value) {

    }
}
