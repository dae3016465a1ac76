/*
 * Abstract binary value object that receives remote present-value writes through
 * IPresentValueWritten; the default handler ignores them, so LD2BinaryObject supplies one that
 * forwards to the load.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;

public abstract class BinaryValueObject extends com.serotonin.bacnet4j.obj.BinaryValueObject implements IPresentValueWritten {

    public BinaryValueObject(LocalDevice localDevice, int instanceNumber, String name, BinaryPV presentValue, boolean outOfService) throws BACnetServiceException {
        super(localDevice, instanceNumber, name, presentValue, outOfService);
    }

    @Override
    public <T extends Encodable> void presentValueWritten(Address from, T value) {

    }

}
