/*
 * Abstract analog output object built on the bacnet4j analog output superclass, which a concrete
 * subclass must extend before it can be created. It implements IPresentValueWritten, whose
 * callback takes the address a write came from and the value written.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;

public abstract class AnalogOutputObject extends com.serotonin.bacnet4j.obj.AnalogOutputObject implements
	IPresentValueWritten {

    /**
     * The superclass takes one more float argument than this constructor does. That extra slot is
     * filled with the same initial present value.
     */
    public AnalogOutputObject(final LocalDevice localDevice, final int instanceNumber, final String name,
	    final float presentValue, final EngineeringUnits unit, final boolean outOfService)
		    throws BACnetServiceException {
	// The initial present value is passed twice: once as the current value and once as the
	// superclass's last argument, the relinquish default.
	super(localDevice, instanceNumber, name, presentValue, unit, outOfService, presentValue);
    }

    @Override
    public <T extends Encodable> void presentValueWritten(final Address from, final T value) {

    }
}
