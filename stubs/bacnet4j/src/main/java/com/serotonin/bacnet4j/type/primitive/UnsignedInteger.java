// Stand-in for the BACnet4J library: an unsigned integer.
package com.serotonin.bacnet4j.type.primitive;

public class UnsignedInteger extends Primitive {

	private final long value;

	/**
	 * Negative values are kept here; BACnet4J rejects them with IllegalArgumentException.
	 */
	public UnsignedInteger(long value) {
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
		return 2;
	}

	@Override
	protected byte[] getContent() {
		return toBytes(value, false);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((UnsignedInteger) o).value == value;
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
