// Stand-in for the BACnet4J library: the Null value (relinquishes a priority when written to a commandable value).
package com.serotonin.bacnet4j.type.primitive;

public class Null extends Primitive {

	@Override
	protected int getTypeId() {
		return 0;
	}

	@Override
	protected byte[] getContent() {
		return new byte[0];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Null;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "Null";
	}
}
