/*
 * Reads and writes one indexed element by fetching the holder's whole current value each time;
 * nothing is cached, so an index out of range surfaces from the underlying array, List or String
 * access.
 */
package com.welrator.calc;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * One element of an array-like value (a Java array, a List or a String) held by another LValue.
 * Setting it writes back a changed copy of the whole value through the holder.
 */
public class LValueArray implements LValue {
	protected LValue holder;
	protected int index;

	public LValueArray(LValue _holder, int _index) {
		holder = _holder;
		index = _index;
	}

	public Object get(CalcEnv env) {
		Object o = holder.get(env);
		if (o == null) return null;
		if (o.getClass().isArray()) return Array.get(o, index);
		if (o instanceof List) return ((List) o).get(index);
		// A String element comes back as a one-character String, not a Character.
		if (o instanceof String) return String.valueOf(((String) o).charAt(index));
		return null;
	}

	public void set(CalcEnv env, Object value) {
		Object o = holder.get(env);
		// With no value behind the holder, or a value that is not array-like, the write is
		// silently dropped.
		if (o == null) return;
		if (o.getClass().isArray()) {
			int len = Array.getLength(o);
			Object copy = Array.newInstance(o.getClass().getComponentType(), len);
			System.arraycopy(o, 0, copy, 0, len);
			Array.set(copy, index, value);
			holder.set(env, copy);
		} else if (o instanceof List) {
			List copy = new ArrayList((List) o);
			copy.set(index, value);
			holder.set(env, copy);
		} else if (o instanceof String) {
			StringBuilder sb = new StringBuilder((String) o);
			String v = String.valueOf(value);
			// Only the first character of the value's text is kept, and an empty text deletes the
			// element: "abc" at index 1 set to "xy" gives "axc", set to "" gives "ac".
			sb.replace(index, index + 1, v.length() > 0 ? v.substring(0, 1) : "");
			holder.set(env, sb.toString());
		}
	}

	public Class getValueClass() {
		Object v = get(null);
		return (v != null) ? v.getClass() : Object.class;
	}

	public boolean isArray(CalcEnv env) {
		return false;
	}

	public int getArraySize(CalcEnv env) {
		return 0;
	}

	public LValue getArrayLValue(CalcEnv env, int index) {
		throw new IndexOutOfBoundsException("not an array");
	}
}
