// Stand-in for the BACnet4J library: a double-precision float.
package com.serotonin.bacnet4j.type.primitive;

public class Double extends Primitive {

	private final double value;

	public Double(double value) {
		this.value = value;
	}

	public double doubleValue() {
		return value;
	}

	@Override
	protected int getTypeId() {
		return 5;
	}

	@Override
	protected byte[] getContent() {
		long bits = java.lang.Double.doubleToLongBits(value);
		byte[] res = new byte[8];
		for (int i = 0; i < 8; i++) res[i] = (byte) (bits >> (56 - 8 * i));
		return res;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Double && java.lang.Double.compare(((Double) o).value, value) == 0;
	}

	@Override
	public int hashCode() {
		return java.lang.Double.hashCode(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
