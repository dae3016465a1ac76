// Stand-in for the BACnet4J library: a boolean; its value is in the tag's length field.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.util.sero.ByteQueue;

public class Boolean extends Primitive {

	public static final Boolean TRUE = new Boolean(true);
	public static final Boolean FALSE = new Boolean(false);

	private final boolean value;

	public Boolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	protected int getTypeId() {
		return 1;
	}

	@Override
	protected byte[] getContent() {
		return new byte[0];
	}

	@Override
	public void write(ByteQueue queue) {
		queue.push(value ? 0x11 : 0x10);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Boolean && ((Boolean) o).value == value;
	}

	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
