/*
 * Converts Java values or typed data into the bytes of a datapoint type, choosing the encoding by
 * the main type in the high byte of the type code and otherwise falling back to a big-endian
 * integer of the type's bit length. Values pass through NativeTypeConverter and are checked
 * against the type's bit range and its minimum and maximum; out-of-range values are refused with
 * null, never clipped.
 */
package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Builds typed KNX data from Java values.
 */
public class EibDataFactory
{
	private EibDataFactory() {}

	/**
	 * An all-zero value of the type's size; variable-length strings get the empty string.
	 */
	public static EibDataRawTyped makeData(EibTypeDef def)
	{
		final int bits = def.getRawType();
		if (bits < 0)
			return null;
		// bits / 8 gives e.g. 14 bytes for 112 bits; sizes up to 8 bits and RAW_VARIABLE (0) give
		// one zero byte.
		return new EibDataRawTyped(def, new byte[bits <= 8 ? 1 : bits / 8]);
	}

	/**
	 * Converts value (a Java value, or typed data of any type) to data of type def. Returns null
	 * when it does not convert: wrong type, outside the type's bounds or encoding.
	 */
	public static EibDataRawTyped makeData(EibTypeDef def, Object value)
	{
		if ((def == null) || (value == null))
			return null;
		final int main = (def.getEibType() >> 8) & 0xff;
		final int bits = def.getRawType();
		switch (main) {
			case 0x01: {
				final Boolean b = NativeTypeConverter.makeBoolean(value);
				return (b == null) ? null : new EibDataRawTyped(def, new byte[] { (byte) (b.booleanValue() ? 1 : 0) });
			}
			case 0x09: {
				final Double d = inRange(def, NativeTypeConverter.makeDouble(value));
				final EibDataFloat16Bit f = new EibDataFloat16Bit(def);
				// setTiny can still refuse a value the type's bounds allow, when it lies beyond
				// the 16-bit float range.
				return ((d != null) && f.setTiny(0, d.floatValue())) ? f : null;
			}
			case 0x0E: {
				final Double d = inRange(def, NativeTypeConverter.makeDouble(value));
				if (d == null)
					return null;
				final EibDataRawTyped r = new EibDataRawTyped(def, new byte[4]);
				r.setUnsigned(0, 4, Float.floatToIntBits(d.floatValue()));
				return r;
			}
			case 0x0A: {
				final Calendar c = NativeTypeConverter.makeCalendar(value);
				return (c == null) ? null : new EibDataTime(def, c);
			}
			case 0x0B: {
				final Calendar c = NativeTypeConverter.makeCalendar(value);
				// The two-digit year only covers 1990..2089, the same window the decoder in
				// NativeTypeConverter uses.
				return ((c == null) || (c.get(Calendar.YEAR) < 1990) || (c.get(Calendar.YEAR) > 2089)) ? null : new EibDataDate(def, c);
			}
			case 0x13: {
				final Calendar c = NativeTypeConverter.makeCalendar(value);
				// The year is stored as one byte counting from 1900, so only 1900..2155 fit.
				if ((c == null) || (c.get(Calendar.YEAR) < 1900) || (c.get(Calendar.YEAR) > 2155))
					return null;
				// flags: working day unknown (NWD), summer time (SUTI)
				return new EibDataRawTyped(def, new byte[] { (byte) (c.get(Calendar.YEAR) - 1900), (byte) (c.get(Calendar.MONTH) + 1),
					(byte) c.get(Calendar.DAY_OF_MONTH), (byte) (((((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1) << 5) | c.get(Calendar.HOUR_OF_DAY)),
					(byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND), (byte) (0x20 | (c.get(Calendar.DST_OFFSET) != 0 ? 1 : 0)), 0 });
			}
			case 0x04: case 0x10: case 0x18: case 0x1C:
				return makeString(def, main, NativeTypeConverter.makeString(value));
		}
		// Any other main type is an integer; RAW_VARIABLE (0) and unknown sizes are refused.
		if ((bits < 1) || (bits > 64))
			return null;
		final Long l = NativeTypeConverter.makeLong(value);
		if (l == null)
			return null;
		final long v = l.longValue();
		if (bits < 64) {
			final boolean signed = EibType.Helper.isSignedType(def.getEibType());
			// With 8 bits, signed allows -128..127 and unsigned 0..255; 64 bits skip this test
			// because 1L << 64 would wrap.
			if (v < (signed ? -(1L << (bits - 1)) : 0) || v > (signed ? (1L << (bits - 1)) - 1 : (1L << bits) - 1))
				return null;
		}
		// Type bounds come after the bit range, e.g. scene number 64 fits 8 bits but exceeds the
		// maximum 63.
		if (((def.getMinimum() != null) && (v < def.getMinimum().longValue())) || ((def.getMaximum() != null) && (v > def.getMaximum().longValue())))
			return null;
		// Only the low bytes of v are written, so negative values end up in two's complement, e.g.
		// -1 in one byte is 0xff.
		final int size = bits <= 8 ? 1 : bits / 8;
		final EibDataRawTyped r = new EibDataRawTyped(def, new byte[size]);
		r.setUnsigned(0, size, v);
		return r;
	}

	private static Double inRange(EibTypeDef def, Double d)
	{
		// NaN fails every comparison, so it is refused explicitly.
		if ((d == null) || d.isNaN())
			return null;
		if (((def.getMinimum() != null) && (d.doubleValue() < def.getMinimum().doubleValue())) || ((def.getMaximum() != null) && (d.doubleValue() > def.getMaximum().doubleValue())))
			return null;
		return d;
	}

	/**
	 * One character (DPT 4), up to 14 characters padded with zeros (DPT 16), or a zero-terminated
	 * string (ISO-8859-1 or UTF-8). The type's maximum is the highest character code allowed.
	 */
	private static EibDataRawTyped makeString(EibTypeDef def, int main, String s)
	{
		if (s == null)
			return null;
		if (main == 0x1C) {
			// UTF-8 strings have no character limit and end with one zero byte.
			final byte[] u = s.getBytes(StandardCharsets.UTF_8);
			final byte[] b = new byte[u.length + 1];
			System.arraycopy(u, 0, b, 0, u.length);
			return new EibDataRawTyped(def, b);
		}
		if (((main == 0x04) && (s.length() != 1)) || ((main == 0x10) && (s.length() > 14)))
			return null;
		final int max = (def.getMaximum() != null) ? def.getMaximum().intValue() : 0xff;
		// DPT 4 takes one byte, DPT 16 always 14 bytes with zero padding, and the rest the
		// characters plus a zero terminator.
		final byte[] b = new byte[main == 0x04 ? 1 : main == 0x10 ? 14 : s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > max)
				return null;
			b[i] = (byte) s.charAt(i);
		}
		return new EibDataRawTyped(def, b);
	}
}
