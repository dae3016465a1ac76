// Stand-in for the BACnet4J library: an unsigned integer of at most 16 bits.
package com.serotonin.bacnet4j.type.primitive;

public class Unsigned16 extends UnsignedInteger {

	public Unsigned16(long value) {
		super(value);
	}
}
