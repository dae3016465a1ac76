// Stand-in for the BACnet4J library: an unsigned integer of at most 32 bits.
package com.serotonin.bacnet4j.type.primitive;

public class Unsigned32 extends UnsignedInteger {

	public Unsigned32(long value) {
		super(value);
	}
}
