// Stand-in for the BACnet4J library: a list of values (BACnet arrays count from 1).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SequenceOf<E extends Encodable> extends BaseType implements Iterable<E> {

	private final List<E> values;

	public SequenceOf() {
		this(new ArrayList<E>());
	}

	public SequenceOf(List<E> values) {
		this.values = values;
	}

	public void add(E value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	/** Element index, 1 to size(). */
	public E get(int index) {
		return values.get(index - 1);
	}

	@Override
	public Iterator<E> iterator() {
		return values.iterator();
	}

	@Override
	public void write(ByteQueue queue) {
		// Brackets the elements itself so that Encodable.read can find where the list ends.
		// BACnet4J's SequenceOf writes only its elements and leaves any opening and closing tags
		// to the enclosing type.
		queue.push(0x0E);
		for (E e : values) e.write(queue);
		queue.push(0x0F);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SequenceOf && ((SequenceOf<?>) o).values.equals(values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
