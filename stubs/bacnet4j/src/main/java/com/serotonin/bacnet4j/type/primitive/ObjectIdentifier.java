// Stand-in for the BACnet4J library: object type and instance number.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;

/**
 * Unlike the library's class, this stub has no getObjectType; only the instance number can be read
 * back.
 */
public class ObjectIdentifier extends Primitive {

	private final ObjectType objectType;
	private final int instanceNumber;

	public ObjectIdentifier(ObjectType objectType, int instanceNumber) {
		this.objectType = objectType;
		this.instanceNumber = instanceNumber;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	@Override
	protected int getTypeId() {
		return 12;
	}

	/** 10 bits of type, 22 bits of instance. */
	@Override
	protected byte[] getContent() {
		int v = (objectType.intValue() << 22) | (instanceNumber & 0x3FFFFF);
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectIdentifier && ((ObjectIdentifier) o).objectType.equals(objectType)
				&& ((ObjectIdentifier) o).instanceNumber == instanceNumber;
	}

	@Override
	public int hashCode() {
		return objectType.intValue() * 31 + instanceNumber;
	}

	@Override
	public String toString() {
		return objectType + " " + instanceNumber;
	}
}
