/*
 * Static conversions that turn an arbitrary Java or BACnet value into the BACnet primitive a given
 * object type's present value needs. Each converter maps null to null and passes through a value
 * that is already the target type. It handles closely related BACnet types directly. Anything else
 * is reduced to a plain Java value (Boolean, Double, Long, Calendar or String), using
 * BacNetNativeConverter for BACnet primitives and NativeTypeConverter for everything else, and
 * that value is then wrapped. makePresentValue picks the converter from the ObjectType, and a null
 * result means the value could not be converted.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.BACnetUtils;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.conv.NativeTypeConverter;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BacNetConverter {

    /**
     * Private so the class cannot be instantiated; callers use only the static methods.
     */
    private BacNetConverter() {
    }

    public static com.serotonin.bacnet4j.type.primitive.Boolean makeBoolean(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof Boolean) {
	    return ((Boolean) v).booleanValue() ? com.serotonin.bacnet4j.type.primitive.Boolean.TRUE
		    : com.serotonin.bacnet4j.type.primitive.Boolean.FALSE;
	}

	if (v instanceof com.serotonin.bacnet4j.type.primitive.Boolean) {
	    return (com.serotonin.bacnet4j.type.primitive.Boolean) v;
	}

	// Any nonzero BinaryPV code counts as true, so active maps to TRUE and inactive maps to FALSE.
	if (v instanceof BinaryPV) {
	    return ((BinaryPV) v).intValue() != 0 ? com.serotonin.bacnet4j.type.primitive.Boolean.TRUE
		    : com.serotonin.bacnet4j.type.primitive.Boolean.FALSE;
	}

	// Fallback path: which helper is used depends on whether the value is a BACnet primitive, and
	// a null from either helper becomes a null result.
	Boolean b;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    b = BacNetNativeConverter.makeBoolean((Encodable) v);
	} else {
	    b = NativeTypeConverter.makeBoolean(v);
	}

	if (b == null) {
	    return null;
	} else {
	    return b.booleanValue() ? com.serotonin.bacnet4j.type.primitive.Boolean.TRUE
		    : com.serotonin.bacnet4j.type.primitive.Boolean.FALSE;
	}
    }

    /**
     * Works the same way as makeBoolean but yields active or inactive. For example, Boolean.TRUE
     * gives active and the BACnet FALSE constant gives inactive.
     */
    public static BinaryPV makeBinaryPV(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof Boolean) {
	    return ((Boolean) v).booleanValue() ? BinaryPV.active : BinaryPV.inactive;
	}

	if (v instanceof BinaryPV) {
	    return (BinaryPV) v;
	}

	if (v instanceof com.serotonin.bacnet4j.type.primitive.Boolean) {
	    return ((com.serotonin.bacnet4j.type.primitive.Boolean) v).booleanValue() ? BinaryPV.active
		    : BinaryPV.inactive;
	}

	Boolean b;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    b = BacNetNativeConverter.makeBoolean((Encodable) v);
	} else {
	    b = NativeTypeConverter.makeBoolean(v);
	}

	if (b == null) {
	    return null;
	} else {
	    return b.booleanValue() ? BinaryPV.active : BinaryPV.inactive;
	}
    }

    public static Real makeReal(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof Real) {
	    return (Real) v;
	}

	if (v instanceof com.serotonin.bacnet4j.type.primitive.Double) {
	    // Narrowing to float rounds the value to the nearest float, and magnitudes beyond float
	    // range become infinity.
	    return new Real((float) ((com.serotonin.bacnet4j.type.primitive.Double) v).doubleValue());
	}

	Double d;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    d = BacNetNativeConverter.makeDouble((Encodable) v);
	} else {
	    d = NativeTypeConverter.makeDouble(v);
	}

	if (d == null) {
	    return null;
	} else {
	    return new Real(d.floatValue());
	}
    }

    public static com.serotonin.bacnet4j.type.primitive.Double makeDouble(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof com.serotonin.bacnet4j.type.primitive.Double) {
	    return (com.serotonin.bacnet4j.type.primitive.Double) v;
	}

	if (v instanceof Real) {
	    // Widening a float to double is exact, so a Real is carried over without loss.
	    return new com.serotonin.bacnet4j.type.primitive.Double(((Real) v).floatValue());
	}

	Double d;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    d = BacNetNativeConverter.makeDouble((Encodable) v);
	} else {
	    d = NativeTypeConverter.makeDouble(v);
	}

	if (d == null) {
	    return null;
	} else {
	    return new com.serotonin.bacnet4j.type.primitive.Double(d);
	}
    }

    public static SignedInteger makeSignedInteger(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof SignedInteger) {
	    return (SignedInteger) v;
	}

	Long l;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    l = BacNetNativeConverter.makeLong((Encodable) v);
	} else {
	    l = NativeTypeConverter.makeLong(v);
	}

	if (l == null) {
	    return null;
	} else if (l < Integer.MAX_VALUE && l > Integer.MIN_VALUE) {
	    return new SignedInteger(l.intValue());
	} else {
	    return new SignedInteger(l.longValue());
	}
    }

    public static UnsignedInteger makeUnsignedInteger(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof UnsignedInteger) {
	    return (UnsignedInteger) v;
	}

	Long l;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    l = BacNetNativeConverter.makeLong((Encodable) v);
	} else {
	    l = NativeTypeConverter.makeLong(v);
	}

	// Negative numbers cannot be unsigned and give null; for example, -1 gives null. Zero is
	// allowed, and 2147483648 goes to the long constructor.
	if (l == null || l < 0) {
	    return null;
	} else if (l <= Integer.MAX_VALUE) {
	    return new UnsignedInteger(l.intValue());
	} else {
	    return new UnsignedInteger(l.longValue());
	}
    }

    public static Time makeTime(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof Time) {
	    return (Time) v;
	}

	// A DateTime contributes only its time part.
	if (v instanceof DateTime) {
	    return ((DateTime) v).getTime();
	}

	Calendar c;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    c = BacNetNativeConverter.makeCalendar((Encodable) v);
	} else {
	    c = NativeTypeConverter.makeCalendar(v);
	}

	if (c == null) {
	    return null;
	} else if (c != null && c.isSet(Calendar.HOUR_OF_DAY) && c.isSet(Calendar.MINUTE)) {
	    return new Time((GregorianCalendar) c);
	} else {
	    return null;
	}
    }

    public static Date makeDate(final Object v) {

	if (v == null) {
	    return null;
	}

	// A Time carries no date, so there is nothing to convert and the result is null.
	if (v instanceof Time) {
	    return null;
	}

	if (v instanceof DateTime) {
	    return ((DateTime) v).getDate();
	}

	Calendar c;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    c = BacNetNativeConverter.makeCalendar((Encodable) v);
	} else {
	    c = NativeTypeConverter.makeCalendar(v);
	}

	if (c == null) {
	    return null;
	} else if (c != null && c.isSet(Calendar.YEAR) && c.isSet(Calendar.MONTH) && c.isSet(Calendar.DAY_OF_MONTH)) {
	    return new Date((GregorianCalendar) c);
	} else {
	    return null;
	}
    }

    /**
     * A lone Time or Date is paired with the UNSPECIFIED constant for the missing half. Otherwise
     * both halves are derived from the same value. For example, a calendar with only hour and
     * minute set yields an UNSPECIFIED date with that time, and null is returned only when neither
     * half can be built.
     */
    public static DateTime makeDateTime(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof Time) {
	    return new DateTime(Date.UNSPECIFIED, (Time) v);
	}

	if (v instanceof Date) {
	    return new DateTime((Date) v, Time.UNSPECIFIED);
	}

	if (v instanceof DateTime) {
	    return (DateTime) v;
	}

	final Date d = makeDate(v);
	final Time t = makeTime(v);

	if (d == null && t == null) {
	    return null;
	} else {
	    return new DateTime(d != null ? d : Date.UNSPECIFIED, t != null ? t : Time.UNSPECIFIED);
	}
    }

    public static CharacterString makeCharacterString(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof CharacterString) {
	    return (CharacterString) v;
	}

	if (v instanceof String) {
	    return new CharacterString((String) v);
	}

	String s;
	if (BacNetNativeConverter.isBacNetPrimitive(v)) {
	    s = BacNetNativeConverter.makeString((Encodable) v);
	} else {
	    s = NativeTypeConverter.makeString(v);
	}

	if (s == null) {
	    return null;
	} else {
	    return new CharacterString(s);
	}
    }

    /**
     * Numbers are written big-endian with their full width: Short takes 2 bytes, Integer and Float
     * 4, Long and Double 8. The & 0xFF drops sign-extension bits, so Short 0x1234 gives {0x12,
     * 0x34} and Short -1 gives {0xFF, 0xFF}. Any type not listed, such as String, gives null.
     */
    public static OctetString makeOctetString(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof OctetString) {
	    return (OctetString) v;
	}

	if (v instanceof BitString) {
	    // BACnetUtils packs the bit values into bytes.
	    final byte[] data = BACnetUtils.convertToBytes(((BitString) v).getValue());
	    return new OctetString(data);
	}

	// All boolean-like inputs (Java Boolean, BACnet Boolean and BinaryPV) become a single byte, 1
	// for true and 0 for false.
	if (v instanceof Boolean) {
	    final boolean b = (Boolean) v;
	    return new OctetString(new byte[] { (byte) (b ? 1 : 0) });
	}

	if (v instanceof com.serotonin.bacnet4j.type.primitive.Boolean) {
	    final boolean b = ((com.serotonin.bacnet4j.type.primitive.Boolean) v).booleanValue();
	    return new OctetString(new byte[] { (byte) (b ? 1 : 0) });
	}

	if (v instanceof BinaryPV) {
	    final boolean b = ((BinaryPV) v).intValue() != 0;
	    return new OctetString(new byte[] { (byte) (b ? 1 : 0) });
	}

	if (v instanceof byte[]) {
	    // The bytes are copied, so later changes to the caller's array do not alter the
	    // OctetString.
	    final byte[] data = new byte[((byte[]) v).length];
	    System.arraycopy((byte[]) v, 0, data, 0, data.length);
	    return new OctetString(data);
	}

	if (v instanceof Byte) {
	    return new OctetString(new byte[] { (Byte) v });
	}

	if (v instanceof Short) {
	    final byte[] data = new byte[2];
	    data[0] = (byte) (((Short) v).shortValue() >> 8 & 0xFF);
	    data[1] = (byte) (((Short) v).shortValue() & 0xFF);
	    return new OctetString(data);
	}

	if (v instanceof Integer) {
	    final byte[] data = new byte[4];
	    final int d = (Integer) v;
	    data[0] = (byte) (d >> 24 & 0xFF);
	    data[1] = (byte) (d >> 16 & 0xFF);
	    data[2] = (byte) (d >> 8 & 0xFF);
	    data[3] = (byte) (d & 0xFF);
	    return new OctetString(data);
	}

	if (v instanceof Long) {
	    final byte[] data = new byte[8];
	    final long d = (Long) v;
	    data[0] = (byte) (d >> 56 & 0xFF);
	    data[1] = (byte) (d >> 48 & 0xFF);
	    data[2] = (byte) (d >> 40 & 0xFF);
	    data[3] = (byte) (d >> 32 & 0xFF);
	    data[4] = (byte) (d >> 24 & 0xFF);
	    data[5] = (byte) (d >> 16 & 0xFF);
	    data[6] = (byte) (d >> 8 & 0xFF);
	    data[7] = (byte) (d & 0xFF);
	    return new OctetString(data);
	}

	if (v instanceof Float) {
	    final byte[] data = new byte[4];
	    // Floats are stored as their IEEE 754 bit pattern rather than a rounded integer; for
	    // example, 1.0f has bits 0x3F800000 and gives {0x3F, 0x80, 0x00, 0x00}.
	    final int d = Float.floatToIntBits((Float) v);
	    data[0] = (byte) (d >> 24 & 0xFF);
	    data[1] = (byte) (d >> 16 & 0xFF);
	    data[2] = (byte) (d >> 8 & 0xFF);
	    data[3] = (byte) (d & 0xFF);
	    return new OctetString(data);
	}

	if (v instanceof Real) {
	    final byte[] data = new byte[4];
	    final int d = Float.floatToIntBits(((Real) v).floatValue());
	    data[0] = (byte) (d >> 24 & 0xFF);
	    data[1] = (byte) (d >> 16 & 0xFF);
	    data[2] = (byte) (d >> 8 & 0xFF);
	    data[3] = (byte) (d & 0xFF);
	    return new OctetString(data);
	}

	if (v instanceof Double) {

	    final byte[] data = new byte[8];
	    final long d = Double.doubleToLongBits((Double) v);
	    data[0] = (byte) (d >> 56 & 0xFF);
	    data[1] = (byte) (d >> 48 & 0xFF);
	    data[2] = (byte) (d >> 40 & 0xFF);
	    data[3] = (byte) (d >> 32 & 0xFF);
	    data[4] = (byte) (d >> 24 & 0xFF);
	    data[5] = (byte) (d >> 16 & 0xFF);
	    data[6] = (byte) (d >> 8 & 0xFF);
	    data[7] = (byte) (d & 0xFF);
	    return new OctetString(data);
	}

	if (v instanceof com.serotonin.bacnet4j.type.primitive.Double) {
	    final byte[] data = new byte[8];
	    final long d = Double.doubleToLongBits(((com.serotonin.bacnet4j.type.primitive.Double) v).doubleValue());
	    data[0] = (byte) (d >> 56 & 0xFF);
	    data[1] = (byte) (d >> 48 & 0xFF);
	    data[2] = (byte) (d >> 40 & 0xFF);
	    data[3] = (byte) (d >> 32 & 0xFF);
	    data[4] = (byte) (d >> 24 & 0xFF);
	    data[5] = (byte) (d >> 16 & 0xFF);
	    data[6] = (byte) (d >> 8 & 0xFF);
	    data[7] = (byte) (d & 0xFF);
	    return new OctetString(data);
	}

	if (v instanceof EibData) {
	    // Copies exactly getSize() bytes starting from the front of getData().
	    final byte[] data = new byte[((EibData) v).getSize()];
	    System.arraycopy(((EibData) v).getData(), 0, data, 0, data.length);
	    return new OctetString(data);
	}

	return null;
    }

    /**
     * Only an existing BitString is accepted; every other non-null input gives null.
     */
    public static BitString makeBitString(final Object v) {

	if (v == null) {
	    return null;
	}

	if (v instanceof BitString) {
	    return (BitString) v;
	}

	return null;
    }

    /**
     * Selects the converter by object type: analog types use Real, binary types use BinaryPV,
     * integer and positive-integer values use signed and unsigned integers, and large analog
     * values use Double. A type not listed here, including a null type (since equals(null) is
     * false), is logged as an error and yields null.
     */
    public static Encodable makePresentValue(final ObjectType t, final Object v) {

	if (ObjectType.analogInput.equals(t)) {
	    return makeReal(v);
	} else if (ObjectType.analogOutput.equals(t)) {
	    return makeReal(v);
	} else if (ObjectType.analogValue.equals(t)) {
	    return makeReal(v);
	} else if (ObjectType.binaryInput.equals(t)) {
	    return makeBinaryPV(v);
	} else if (ObjectType.binaryOutput.equals(t)) {
	    return makeBinaryPV(v);
	} else if (ObjectType.binaryValue.equals(t)) {
	    return makeBinaryPV(v);
	} else if (ObjectType.integerValue.equals(t)) {
	    return makeSignedInteger(v);
	} else if (ObjectType.positiveIntegerValue.equals(t)) {
	    return makeUnsignedInteger(v);
	} else if (ObjectType.largeAnalogValue.equals(t)) {
	    return makeDouble(v);
	} else if (ObjectType.timeValue.equals(t)) {
	    return makeTime(v);
	} else if (ObjectType.dateValue.equals(t)) {
	    return makeDate(v);
	} else if (ObjectType.datetimeValue.equals(t)) {
	    return makeDateTime(v);
	} else if (ObjectType.characterstringValue.equals(t)) {
	    return makeCharacterString(v);
	} else if (ObjectType.octetstringValue.equals(t)) {
	    return makeOctetString(v);
	} else if (ObjectType.bitstringValue.equals(t)) {
	    return makeBitString(v);
	} else {
	    BacNetServer2.log.error("Unimplemented BACnet present-value converter for ObjectType: " + t);
	    return null;
	}
    }
}
