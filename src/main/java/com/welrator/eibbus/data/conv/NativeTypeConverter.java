package com.welrator.eibbus.data.conv;

import com.welrator.eibbus.data.EibDataFloat16Bit;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.data.EibType;
import com.welrator.eibbus.data.EibTypeDef;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Turns typed KNX data and plain Java values into the Java class asked for. Each make* method
 * returns null for null and for values that do not convert. Typed data is first decoded to its
 * type's native value.
 */
public class NativeTypeConverter
{
	private NativeTypeConverter() {}

	/**
	 * The value of data as the given class (Boolean, Integer, Long, Double, String, Calendar or a
	 * class the native value already is).
	 */
	public static Object make(Class type, EibDataRawTyped data)
	{
		final Object v = decode(data);
		if ((v == null) || (type == null) || type.isInstance(v))
			return v;
		if (type == Boolean.class)
			return makeBoolean(v);
		if (type == Integer.class)
			return makeInteger(v);
		if (type == Long.class)
			return makeLong(v);
		if (type == Double.class)
			return makeDouble(v);
		if (type == String.class)
			return makeString(v);
		if (type == Calendar.class)
			return makeCalendar(v);
		return null;
	}

	/**
	 * Numbers are true when not zero; strings may be true/false, on/off, yes/no or a number.
	 */
	public static Boolean makeBoolean(Object v)
	{
		v = value(v);
		if (v instanceof Boolean)
			return (Boolean) v;
		final Double d = makeDouble(v);
		return (d == null) ? null : Boolean.valueOf(d.doubleValue() != 0);
	}

	/* Long as makeLong gives it, null outside the int range */
	public static Integer makeInteger(Object v)
	{
		final Long l = makeLong(v);
		if ((l == null) || (l.longValue() < Integer.MIN_VALUE) || (l.longValue() > Integer.MAX_VALUE))
			return null;
		return new Integer(l.intValue());
	}

	/**
	 * Fractions are rounded to the nearest whole number; true is 1; a Calendar or Date gives its
	 * milliseconds.
	 */
	public static Long makeLong(Object v)
	{
		v = value(v);
		if ((v instanceof Long) || (v instanceof Integer) || (v instanceof Short) || (v instanceof Byte))
			return new Long(((Number) v).longValue());
		if (v instanceof Calendar)
			return new Long(((Calendar) v).getTimeInMillis());
		if (v instanceof java.util.Date)
			return new Long(((java.util.Date) v).getTime());
		if (v instanceof String) {
			try {
				return Long.valueOf(((String) v).trim());
			}
			catch (NumberFormatException nfe) {
			}
		}
		final Double d = makeDouble(v);
		if ((d == null) || d.isNaN() || d.isInfinite())
			return null;
		return new Long(Math.round(d.doubleValue()));
	}

	public static Double makeDouble(Object v)
	{
		v = value(v);
		if (v instanceof Number)
			return new Double(((Number) v).doubleValue());
		if (v instanceof Boolean)
			return new Double(((Boolean) v).booleanValue() ? 1 : 0);
		if (v instanceof String) {
			final String s = ((String) v).trim();
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes"))
				return new Double(1);
			if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off") || s.equalsIgnoreCase("no"))
				return new Double(0);
			try {
				return Double.valueOf(s);
			}
			catch (NumberFormatException nfe) {
			}
		}
		return null;
	}

	/**
	 * A Calendar, a Date or milliseconds (Long). A KNX date has only its date fields set; a KNX
	 * time is today at that time. A Calendar comes back as a copy: reading its fields fills in
	 * the unset ones, which would make a date look like a date and a time.
	 */
	public static Calendar makeCalendar(Object v)
	{
		v = value(v);
		if (v instanceof Calendar)
			return (Calendar) ((Calendar) v).clone();
		if ((v instanceof java.util.Date) || (v instanceof Long)) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis((v instanceof Long) ? ((Long) v).longValue() : ((java.util.Date) v).getTime());
			return c;
		}
		return null;
	}

	/**
	 * A KNX time prints as HH:mm:ss, a KNX date as yyyy-MM-dd, other calendars as both.
	 */
	public static String makeString(Object v)
	{
		String format = "yyyy-MM-dd HH:mm:ss";
		if (v instanceof EibDataRawTyped) {
			final int main = (((EibDataRawTyped) v).getEibTypeDef().getEibType() >> 8) & 0xff;
			format = (main == 0x0A) ? "HH:mm:ss" : (main == 0x0B) ? "yyyy-MM-dd" : format;
		}
		v = value(v);
		if (v == null)
			return null;
		if (v instanceof Calendar)
			return new SimpleDateFormat(format).format(((Calendar) v).getTime());
		return String.valueOf(v);
	}

	private static Object value(Object v)
	{
		return (v instanceof EibDataRawTyped) ? decode((EibDataRawTyped) v) : v;
	}

	/**
	 * The native value of the data's type, or null when the data is shorter than the type needs.
	 */
	private static Object decode(EibDataRawTyped d)
	{
		if (d == null)
			return null;
		final EibTypeDef def = d.getEibTypeDef();
		final int main = (def.getEibType() >> 8) & 0xff;
		final int bits = def.getRawType();
		final int size = bits <= 8 ? 1 : bits / 8;
		final byte[] b = d.getData();
		if ((bits < 0) || (d.getSize() < size))
			return null;
		switch (main) {
			case 0x09:
				return new Double(EibDataFloat16Bit.decode((int) d.getUnsigned(0, 2)));
			case 0x0E:
				return new Double(Float.intBitsToFloat((int) d.getUnsigned(0, 4)));
			case 0x0A: {
				final Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, b[0] & 0x1f);
				c.set(Calendar.MINUTE, b[1] & 0x3f);
				c.set(Calendar.SECOND, b[2] & 0x3f);
				c.set(Calendar.MILLISECOND, 0);
				return c;
			}
			case 0x0B: {
				final int y = b[2] & 0x7f;
				final Calendar c = Calendar.getInstance();
				c.clear();
				c.set(y < 90 ? 2000 + y : 1900 + y, (b[1] & 0x0f) - 1, b[0] & 0x1f);
				return c;
			}
			case 0x13: {
				final Calendar c = Calendar.getInstance();
				c.clear();
				c.set(1900 + (b[0] & 0xff), (b[1] & 0x0f) - 1, b[2] & 0x1f, b[3] & 0x1f, b[4] & 0x3f, b[5] & 0x3f);
				return new Long(c.getTimeInMillis());
			}
			case 0x04: case 0x10: case 0x18: case 0x1C: {
				int n = 0;
				while ((n < d.getSize()) && (b[n] != 0))
					n++;
				return new String(b, 0, n, (main == 0x1C) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
			}
		}
		long v = d.getUnsigned(0, size);
		if (bits < 8)
			v &= (1L << bits) - 1;
		if (EibType.Helper.isSignedType(def.getEibType()) && (bits < 64) && ((v & (1L << (bits - 1))) != 0))
			v -= 1L << bits;
		if (def.getNativeJavaType() == Boolean.class)
			return Boolean.valueOf(v != 0);
		if ((def.getNativeJavaType() == Long.class) || (v > Integer.MAX_VALUE))
			return new Long(v);
		return new Integer((int) v);
	}
}
