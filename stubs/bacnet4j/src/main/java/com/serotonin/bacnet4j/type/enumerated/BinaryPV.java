// Stand-in for the BACnet4J library: the value of a binary object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class BinaryPV extends Enumerated {

	public static final BinaryPV inactive = new BinaryPV(0);
	public static final BinaryPV active = new BinaryPV(1);

	public BinaryPV(int value) {
		super(value);
	}

	public static BinaryPV forName(String name) {
		return forName(BinaryPV.class, name);
	}
}
