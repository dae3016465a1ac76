// Stand-in for the BACnet4J library: a value with its BACnet application-tagged encoding.
package com.serotonin.bacnet4j.type;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Double;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

import java.nio.charset.StandardCharsets;

/**
 * Primitives are written as BACnet application tags (tag number, length, content). A DateTime is
 * its Date followed by its Time; a SequenceOf is its elements between the opening tag 0x0E and the
 * closing tag 0x0F.
 */
public abstract class Encodable {

	public abstract void write(ByteQueue queue);

	/**
	 * Reads the next value and returns it as clazz. A subclass of Enumerated or UnsignedInteger
	 * (BinaryPV, ObjectType, Unsigned16, ...) is made from the plain value it is encoded as.
	 * Encodable.class takes whatever comes. Every call returns new instances.
	 */
	public static <T extends Encodable> T read(ByteQueue queue, Class<T> clazz) throws BACnetException {
		try {
			Encodable e = readAny(queue);
			if (clazz == DateTime.class && e instanceof Date) {
				e = new DateTime((Date) e, read(queue, Time.class));
			}
			if (!clazz.isInstance(e) && e instanceof Enumerated && Enumerated.class.isAssignableFrom(clazz)) {
				e = clazz.getConstructor(int.class).newInstance(((Enumerated) e).intValue());
			} else if (!clazz.isInstance(e) && e instanceof UnsignedInteger && UnsignedInteger.class.isAssignableFrom(clazz)) {
				e = clazz.getConstructor(long.class).newInstance(((UnsignedInteger) e).longValue());
			}
			if (!clazz.isInstance(e)) {
				throw new BACnetException("expected " + clazz.getSimpleName() + ", found " + e.getClass().getSimpleName());
			}
			return clazz.cast(e);
		} catch (BACnetException e) {
			throw e;
		} catch (Exception e) {
			throw new BACnetException("cannot read " + clazz.getSimpleName() + ": " + e, e);
		}
	}

	private static Encodable readAny(ByteQueue queue) throws BACnetException {
		int b = queue.popU1B();
		if (b == 0x0E) {
			SequenceOf<Encodable> list = new SequenceOf<Encodable>();
			while (queue.peekU1B() != 0x0F) list.add(readAny(queue));
			queue.pop();
			return list;
		}
		if ((b & 0x08) != 0) throw new BACnetException("not an application tag: " + Integer.toHexString(b));
		int tag = b >> 4;
		int len = b & 0x07;
		if (tag == 1) return new Boolean(len != 0);
		if (len == 5) {
			len = queue.popU1B();
			if (len == 254) len = (queue.popU1B() << 8) | queue.popU1B();
			else if (len == 255) len = queue.popS4B();
		}
		byte[] c = queue.popBytes(len);
		switch (tag) {
		case 0:
			return new Null();
		case 2:
			return new UnsignedInteger(fromBytes(c, false));
		case 3:
			return new SignedInteger(fromBytes(c, true));
		case 4:
			return new Real(Float.intBitsToFloat((int) fromBytes(c, false)));
		case 5:
			return new Double(java.lang.Double.longBitsToDouble(fromBytes(c, false)));
		case 6:
			return new OctetString(c);
		case 7:
			return new CharacterString(new String(c, 1, c.length - 1, StandardCharsets.UTF_8));
		case 8:
			boolean[] bits = new boolean[(c.length - 1) * 8 - c[0]];
			for (int i = 0; i < bits.length; i++) bits[i] = (c[1 + i / 8] & (0x80 >> (i % 8))) != 0;
			return new BitString(bits);
		case 9:
			return new Enumerated((int) fromBytes(c, false));
		case 10:
			return new Date((c[0] & 0xFF) == 255 ? -1 : (c[0] & 0xFF) + 1900, Month.forId(c[1] & 0xFF),
					(c[2] & 0xFF) == 255 ? -1 : c[2] & 0xFF, DayOfWeek.forId(c[3] & 0xFF));
		case 11:
			return new Time(c[0] & 0xFF, c[1] & 0xFF, c[2] & 0xFF, c[3] & 0xFF);
		case 12:
			long id = fromBytes(c, false);
			return new ObjectIdentifier(new ObjectType((int) (id >> 22)), (int) (id & 0x3FFFFF));
		default:
			throw new BACnetException("unknown application tag " + tag);
		}
	}

	/** Writes an application tag with its length and content. */
	protected static void writeTagged(ByteQueue queue, int tag, byte[] content) {
		int len = content.length;
		if (len < 5) {
			queue.push((tag << 4) | len);
		} else {
			queue.push((tag << 4) | 5);
			if (len < 254) {
				queue.push(len);
			} else if (len < 65536) {
				queue.push(254);
				queue.push(len >> 8);
				queue.push(len);
			} else {
				queue.push(255);
				queue.pushS4B(len);
			}
		}
		queue.push(content);
	}

	/** The fewest big-endian bytes that hold v (two's complement when signed). */
	protected static byte[] toBytes(long v, boolean signed) {
		int n = 1;
		while (n < 8 && (signed ? (v >> (8 * n - 1)) != 0 && (v >> (8 * n - 1)) != -1 : (v >>> (8 * n)) != 0)) n++;
		byte[] res = new byte[n];
		for (int i = 0; i < n; i++) res[i] = (byte) (v >> (8 * (n - 1 - i)));
		return res;
	}

	private static long fromBytes(byte[] c, boolean signed) {
		long v = signed && c.length > 0 && c[0] < 0 ? -1 : 0;
		for (byte b : c) v = (v << 8) | (b & 0xFF);
		return v;
	}
}
