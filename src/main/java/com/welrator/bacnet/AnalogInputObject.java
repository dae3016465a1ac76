/*
 * Analog input object that hands every constructor argument unchanged to the bacnet4j analog input
 * superclass and implements IPresentValueWritten. The present-value-written callback takes the
 * sender's address and the written value.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;

public class AnalogInputObject extends com.serotonin.bacnet4j.obj.AnalogInputObject implements
	IPresentValueWritten {

    /**
     * Passes the initial present value, units and out-of-service flag straight to the superclass.
     * Any BACnetServiceException the superclass raises while registering the object is passed on
     * to the caller.
     */
    public AnalogInputObject(final LocalDevice localDevice, final int instanceNumber, final String name,
	    final float presentValue, final EngineeringUnits units, final boolean outOfService)
		    throws BACnetServiceException {
	super(localDevice, instanceNumber, name, presentValue, units, outOfService);
    }

    @Override
    public <T extends Encodable> void presentValueWritten(final Address from, final T value) {

    }
}
