// Stand-in for the BACnet4J library: an enumerated value. Subclasses name their values as public static
// constants of their own type; toString gives that name and forName reads it back.
package com.serotonin.bacnet4j.type.primitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class Enumerated extends Primitive {

	private final int value;

	public Enumerated(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	protected int getTypeId() {
		return 9;
	}

	@Override
	protected byte[] getContent() {
		return toBytes(value & 0xFFFFFFFFL, false);
	}

	/** Equal when of the same class and value: BinaryPV.active is not ObjectType.analogOutput. */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Enumerated) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	/** The name of the constant with this value, or the number when there is none. */
	@Override
	public String toString() {
		try {
			for (Field f : getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == getClass() && equals(f.get(null))) return f.getName();
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return String.valueOf(value);
	}

	/** The constant named name, or a new value when name is a number; null otherwise. */
	protected static <T extends Enumerated> T forName(Class<T> clazz, String name) {
		try {
			Field f = clazz.getField(name);
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == clazz) return clazz.cast(f.get(null));
		} catch (NoSuchFieldException e) {
			// not a constant name: maybe a number
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		try {
			return clazz.getConstructor(int.class).newInstance(Integer.parseInt(name.trim()));
		} catch (NumberFormatException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
