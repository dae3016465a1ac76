// Stand-in for the BACnet4J library: a signed integer.
package com.serotonin.bacnet4j.type.primitive;

public class SignedInteger extends Primitive {

	private final long value;

	public SignedInteger(long value) {
		this.value = value;
	}

	public int intValue() {
		return (int) value;
	}

	public long longValue() {
		return value;
	}

	@Override
	protected int getTypeId() {
		return 3;
	}

	@Override
	protected byte[] getContent() {
		return toBytes(value, true);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SignedInteger && ((SignedInteger) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
