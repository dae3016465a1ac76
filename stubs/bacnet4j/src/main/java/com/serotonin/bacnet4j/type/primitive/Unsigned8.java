// Stand-in for the BACnet4J library: an unsigned integer of at most 8 bits.
package com.serotonin.bacnet4j.type.primitive;

public class Unsigned8 extends UnsignedInteger {

	public Unsigned8(long value) {
		super(value);
	}
}
