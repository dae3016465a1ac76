/*
 * Analog input object, built by the superclass from instance number, name, initial value, units
 * and out-of-service flag, that takes the IPresentValueWritten callback but does nothing when a
 * client writes its present value.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;

public class BinaryInputObject extends com.serotonin.bacnet4j.obj.AnalogInputObject implements IPresentValueWritten {

    public BinaryInputObject(LocalDevice localDevice, int instanceNumber, String name, float presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
        super(localDevice, instanceNumber, name, presentValue, units, outOfService);

    }

    @Override
    public <T extends Encodable> void presentValueWritten(Address from, T value) {

    }

}
