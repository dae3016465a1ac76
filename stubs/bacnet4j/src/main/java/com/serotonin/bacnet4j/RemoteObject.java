// Stand-in for the BACnet4J library: a type of the I-Have callback (never built by the stand-in).
package com.serotonin.bacnet4j;

public abstract class RemoteObject {
}
