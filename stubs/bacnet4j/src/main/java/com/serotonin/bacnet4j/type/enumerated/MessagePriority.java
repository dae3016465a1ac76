// Stand-in for the BACnet4J library: a type of the event or text-message callbacks (never built by the stand-in).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Primitive;

public abstract class MessagePriority extends Primitive {
}
