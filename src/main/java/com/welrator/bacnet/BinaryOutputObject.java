/*
 * Abstract binary output object that can be told of remote present-value writes; the default
 * handler here ignores them, and LD2BinaryObject's anonymous subclass forwards them to the load.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.Polarity;

public abstract class BinaryOutputObject extends com.serotonin.bacnet4j.obj.BinaryOutputObject implements IPresentValueWritten {

    public BinaryOutputObject(LocalDevice localDevice, int instanceNumber, String name, BinaryPV presentValue, boolean outOfService) throws BACnetServiceException {
        // The initial present value is passed a second time as the relinquish default, with normal
        // polarity.
        super(localDevice, instanceNumber, name, presentValue, outOfService, Polarity.normal, presentValue);
    }

    @Override
    public <T extends Encodable> void presentValueWritten(Address from, T value) {

    }

}
