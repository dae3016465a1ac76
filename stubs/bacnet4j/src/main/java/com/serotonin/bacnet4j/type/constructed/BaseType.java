// Stand-in for the BACnet4J library: a constructed (non-primitive) value.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

public abstract class BaseType extends Encodable {
}
