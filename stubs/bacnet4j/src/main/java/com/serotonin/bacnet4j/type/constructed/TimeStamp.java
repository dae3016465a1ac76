// Stand-in for the BACnet4J library: a type of the event and text-message callbacks (never built by the stand-in).
package com.serotonin.bacnet4j.type.constructed;

public abstract class TimeStamp extends BaseType {
}
