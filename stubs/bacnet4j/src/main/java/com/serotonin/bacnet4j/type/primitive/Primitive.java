// Stand-in for the BACnet4J library: a primitive value, written as one application tag.
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

public abstract class Primitive extends Encodable {

	/** The application tag number. */
	protected abstract int getTypeId();

	/** The content octets after the tag. */
	protected abstract byte[] getContent();

	@Override
	public void write(ByteQueue queue) {
		writeTagged(queue, getTypeId(), getContent());
	}
}
