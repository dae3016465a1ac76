// Stand-in for the BACnet4J library: a single-precision float.
package com.serotonin.bacnet4j.type.primitive;

public class Real extends Primitive {

	private final float value;

	public Real(float value) {
		this.value = value;
	}

	public float floatValue() {
		return value;
	}

	@Override
	protected int getTypeId() {
		return 4;
	}

	@Override
	protected byte[] getContent() {
		int bits = Float.floatToIntBits(value);
		return new byte[] { (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Real && Float.compare(((Real) o).value, value) == 0;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
