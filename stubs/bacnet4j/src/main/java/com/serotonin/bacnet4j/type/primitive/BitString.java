// Stand-in for the BACnet4J library: a string of bits.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.util.BACnetUtils;

import java.util.Arrays;

public class BitString extends Primitive {

	private final boolean[] value;

	public BitString(boolean[] value) {
		this.value = value;
	}

	public boolean[] getValue() {
		return value;
	}

	public boolean getValue(int index) {
		return value[index];
	}

	public boolean allFalse() {
		for (boolean b : value) {
			if (b) return false;
		}
		return true;
	}

	@Override
	protected int getTypeId() {
		return 8;
	}

	/** The count of unused bits in the last byte, then the bits. */
	@Override
	protected byte[] getContent() {
		byte[] bits = BACnetUtils.convertToBytes(value);
		byte[] res = new byte[bits.length + 1];
		res[0] = (byte) (bits.length * 8 - value.length);
		System.arraycopy(bits, 0, res, 1, bits.length);
		return res;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BitString && Arrays.equals(((BitString) o).value, value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (boolean b : value) sb.append(b ? '1' : '0');
		return sb.toString();
	}
}
