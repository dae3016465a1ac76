// Stand-in for the BACnet4J library: the polarity of a binary object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class Polarity extends Enumerated {

	public static final Polarity normal = new Polarity(0);

	public Polarity(int value) {
		super(value);
	}
}
