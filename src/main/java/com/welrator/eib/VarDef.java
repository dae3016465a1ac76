/*
 * Names a value type together with its Java class and converts values into it. Equality and
 * hashing use the name alone, so two VarDefs with the same name but different classes count as
 * equal.
 */
package com.welrator.eib;

import java.io.Serializable;

/**
 * Type of a value carried between producers and consumers.
 */
public class VarDef implements Serializable {
	public static final VarDef ANY     = new VarDef("any", Object.class);
	public static final VarDef BOOLEAN = new VarDef("boolean", Boolean.class);
	public static final VarDef INTEGER = new VarDef("integer", Integer.class);
	public static final VarDef FLOAT   = new VarDef("float", Double.class);
	public static final VarDef STRING  = new VarDef("string", String.class);

	private String name;
	private Class type;

	public VarDef(String name, Class type) {
		this.name = name;
		this.type = type;
	}

	public Class getNativeJavaType() {
		return type;
	}

	/**
	 * Converts a value to this type: numbers, booleans and their strings convert to each other
	 * (true is 1). Returns null for null or a value that cannot be converted.
	 */
	public Object convert(Object value) {
		// Null and values already of the type are returned unchanged; for ANY this covers every
		// non-null value, since every object is an Object.
		if (value == null || type.isInstance(value))
			return value;
		if (type == String.class)
			return value.toString();
		// Other values pass through a Double. For example, the string " 2.6 " becomes 2.6 and, for
		// INTEGER, rounds to 3; "TRUE" becomes 1.0, so BOOLEAN gets true.
		Double d = null;
		if (value instanceof Number) {
			d = new Double(((Number)value).doubleValue());
		} else if (value instanceof Boolean) {
			d = new Double(((Boolean)value).booleanValue() ? 1 : 0);
		} else if (value instanceof String) {
			String s = ((String)value).trim();
			if (s.equalsIgnoreCase("true"))
				d = new Double(1);
			else if (s.equalsIgnoreCase("false"))
				d = new Double(0);
			else {
				try {
					d = Double.valueOf(s);
				} catch (NumberFormatException nfe) {
					return null;
				}
			}
		}
		if (d == null)
			return null;
		if (type == Double.class)
			return d;
		if (type == Integer.class)
			return new Integer((int)Math.round(d.doubleValue()));
		if (type == Boolean.class)
			return Boolean.valueOf(d.doubleValue() != 0);
		// Reached only when the target class is none of the scalar classes handled above and the
		// value is not already an instance of it.
		return null;
	}

	public boolean equals(Object o) {
		return (o instanceof VarDef) && ((VarDef)o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name + "(" + type.getName() + ")";
	}
}
