// Stand-in for the BACnet4J library: a string of bytes.
package com.serotonin.bacnet4j.type.primitive;

import java.util.Arrays;

public class OctetString extends Primitive {

	private final byte[] value;

	public OctetString(byte[] value) {
		this.value = value;
	}

	public byte[] getBytes() {
		return value;
	}

	public int getLength() {
		return value.length;
	}

	@Override
	protected int getTypeId() {
		return 6;
	}

	@Override
	protected byte[] getContent() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OctetString && Arrays.equals(((OctetString) o).value, value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : value) sb.append(String.format("%02x", b & 0xFF));
		return sb.toString();
	}
}
