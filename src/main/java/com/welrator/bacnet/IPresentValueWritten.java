/*
 * Callback that PresentValueWrittenProcessor invokes on an object after a remote client writes its
 * presentValue.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;

public interface IPresentValueWritten {

    <T extends Encodable> void presentValueWritten(Address from, T value);

}
