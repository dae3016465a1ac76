/*
 * Converts BACnet4J encodable values into plain Java values: booleans, boxed integers and
 * floating-point numbers, Calendars, strings, or a best-fit object. Each make method tests the
 * value's runtime type in a fixed order and returns the conversion of the first match. Null input
 * gives null, and so does a type a method does not handle, except makeString, which falls back to
 * String.valueOf. makeNumber passes text, bit strings and octet strings to makeLong or makeDouble
 * and narrows the result, and makeNative hands off to makeNumber, makeCalendar and makeString. The
 * only shared state is one DecimalFormat, used only while holding its own lock.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.BaseType;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectReference;
import com.serotonin.bacnet4j.type.constructed.ValueSource;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Primitive;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import com.serotonin.bacnet4j.type.primitive.Unsigned32;
import com.serotonin.bacnet4j.type.primitive.Unsigned8;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import java.text.DecimalFormat;
import java.util.Calendar;

public class BacNetNativeConverter {

    /**
     * Every member is static, so the private constructor only stops instances being made.
     */
    private BacNetNativeConverter() {}

    /**
     * Returns false for null, because instanceof is false for a null reference.
     */
    public static boolean isBacNetPrimitive(Object o) {
        return o instanceof Primitive || o instanceof BaseType;
    }

    /**
     * Numbers count as true when nonzero, but Real and Double use a 0.001 tolerance, so 0.0005
     * gives false and -0.002 gives true. A BitString is true when any bit is set. Text must match
     * one of the fixed true/false words, ignoring case. Any type not listed, OctetString included,
     * gives null rather than false.
     */
    public static <T extends Encodable> Boolean makeBoolean(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue();
        if (value instanceof Enumerated) return ((Enumerated) value).intValue() != 0;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return Math.abs(((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue()) >= 0.001;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return Math.abs(((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue()) >= 0.001;
        if (value instanceof SignedInteger) return ((SignedInteger) value).intValue() != 0;
        if (value instanceof UnsignedInteger) return ((UnsignedInteger) value).intValue() != 0;
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            if ("true".equalsIgnoreCase(s)) return true;
            if ("false".equalsIgnoreCase(s)) return false;
            if ("on".equalsIgnoreCase(s)) return true;
            if ("off".equalsIgnoreCase(s)) return false;
            if ("yes".equalsIgnoreCase(s)) return true;
            if ("no".equalsIgnoreCase(s)) return false;
            if ("y".equalsIgnoreCase(s)) return true;
            if ("n".equalsIgnoreCase(s)) return false;
            if ("1".equalsIgnoreCase(s)) return true;
            if ("0".equalsIgnoreCase(s)) return false;
            if ("enable".equalsIgnoreCase(s)) return true;
            if ("disable".equalsIgnoreCase(s)) return false;
            // Unrecognised text such as "maybe" or "2" returns null, so callers can tell
            // unparseable text from an explicit false.
            return null;
        }
        if (value instanceof BitString) return !((BitString) value).allFalse();
        return null;
    };
    
    /**
     * Numeric branches narrow with plain Java casts, which keep only the low bits. Enumerated 300
     * becomes (byte)300 = 44, and Real 200.7 becomes int 200 and then byte -56. Text is parsed by
     * Byte.valueOf, so only -128..127 succeed and "300" or "1.5" give null.
     */
    public static <T extends Encodable> Byte makeByte(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue() ? (byte)1 : (byte)0;
        if (value instanceof Enumerated) return (byte) ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return (byte) (double) ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return (byte) ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        if (value instanceof SignedInteger) return (byte) ((SignedInteger) value).intValue();
        if (value instanceof UnsignedInteger) return (byte) ((UnsignedInteger) value).intValue();
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            try {
                return Byte.valueOf(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        // Reads at most the first 8 bits, and the first bit ends up most significant. The result
        // is not padded on the right: bits 1,0,1 give 0b101 = 5, and any bits after the eighth are
        // ignored.
        if (value instanceof BitString) {
            int b = 0;
            for (int i=0; i < 8 && i < ((BitString) value).getValue().length; i ++) {
                b = (b << 1) | (((BitString) value).getValue(i) ? 1 : 0);
            }
            return (byte) b;
        }
        if (value instanceof OctetString) {
            // Returns the first octet as a signed byte (0xFF gives -1). An empty octet string
            // gives 0 rather than null.
            return ((OctetString) value).getLength() > 0 ? ((OctetString) value).getBytes()[0] : (byte) 0;
        }
        return null;
    }

    /**
     * Same type order and casting rules as makeByte, widened to 16 bits. Short.valueOf accepts
     * only -32768..32767, and any other text gives null.
     */
    public static <T extends Encodable> Short makeShort(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue() ? (short)1 : (short)0;
        if (value instanceof Enumerated) return (short) ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return (short) (double) ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return (short) ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        if (value instanceof SignedInteger) return (short) ((SignedInteger) value).intValue();
        if (value instanceof UnsignedInteger) return (short) ((UnsignedInteger) value).intValue();
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            try {
                return Short.valueOf(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        if (value instanceof BitString) {
            int b = 0;
            // Takes up to 16 bits, first bit most significant. Sixteen set bits give 0xFFFF, which
            // the cast turns into -1.
            for (int i=0; i < 16 && i < ((BitString) value).getValue().length; i ++) {
                b = (b << 1) | (((BitString) value).getValue(i) ? 1 : 0);
            }
            return (short) b;
        }
        if (value instanceof OctetString) {
            // Zero octets give 0, and one octet gives its unsigned value 0..255. Two or more give
            // the first two octets big-endian and ignore the rest: {0x12,0x34,0x56} gives 0x1234 =
            // 4660, and {0xFF,0xFF} gives -1 after the cast.
            switch (((OctetString) value).getLength()) {
                case 0:
                    return (short)0;
                case 1:
                    return (short) (((OctetString) value).getBytes()[0] & 0xff);
                default:
                    return (short) (((((OctetString) value).getBytes()[0] & 0xff) << 8) | (((OctetString) value).getBytes()[1] & 0xff));
            }
        }
        return null;
    }

    /**
     * Real and Double are cast with Java's float-to-int rules: fractions truncate toward zero, NaN
     * gives 0, and out-of-range values clamp to Integer.MIN_VALUE or MAX_VALUE. Text must be a
     * plain decimal integer for Integer.valueOf, or the result is null.
     */
    public static <T extends Encodable> Integer makeInteger(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue() ? 1 : 0;
        if (value instanceof Enumerated) return ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return (int) ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return (int) ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        if (value instanceof SignedInteger) return ((SignedInteger) value).intValue();
        if (value instanceof UnsignedInteger) return ((UnsignedInteger) value).intValue();
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            try {
                return Integer.valueOf(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        if (value instanceof BitString) {
            // Bits are gathered in a long and cast at the end, so 32 set bits give 0xFFFFFFFF and
            // then -1.
            long b = 0;
            for (int i=0; i < 32 && i < ((BitString) value).getValue().length; i ++) {
                b = (b << 1) | (((BitString) value).getValue(i) ? 1 : 0);
            }
            return (int) b;
        }
        if (value instanceof OctetString) {
            // Packs up to the first 4 octets big-endian with each octet masked to unsigned.
            // {0x00,0x01,0x00} gives 256, and an empty string gives 0.
            long b = 0;
            for (int i=0; i < 4 && i < ((OctetString) value).getLength(); i ++) {
                b = (b << 8) | (((OctetString) value).getBytes()[i] & 0xff);
            }
            return (int) b;
        }
        return null;
    }

    /**
     * Same type order as makeInteger, but SignedInteger and UnsignedInteger use longValue, so
     * values beyond the int range are kept. Bit strings use up to 64 bits and octet strings up to
     * 8 octets, both big-endian.
     */
    public static <T extends Encodable> Long makeLong(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue() ? (long)1 : (long)0;
        if (value instanceof Enumerated) return (long) ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return (long) (double) ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return (long) ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        if (value instanceof SignedInteger) return ((SignedInteger) value).longValue();
        if (value instanceof UnsignedInteger) return ((UnsignedInteger) value).longValue();
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        if (value instanceof BitString) {
            long b = 0;
            for (int i=0; i < 64 && i < ((BitString) value).getValue().length; i ++) {
                b = (b << 1) | (((BitString) value).getValue(i) ? 1 : 0);
            }
            return b;
        }
        if (value instanceof OctetString) {
            long b = 0;
            // Each octet is masked with 0xff before the OR so that its sign does not spread into
            // higher bits. Without the mask, 0x80 would set every upper bit.
            for (int i=0; i < 8 && i < ((OctetString) value).getLength(); i ++) {
                b = (b << 8) | (((OctetString) value).getBytes()[i] & 0xff);
            }
            return b;
        }
        return null;
    }

    /**
     * Integer-like types convert by value. An OctetString is read as the raw IEEE-754 bits
     * instead: {0x3F,0x80,0x00,0x00} gives 1.0f, not 1065353216.
     */
    public static <T extends Encodable> Float makeFloat(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue() ? (float)1 : (float)0;
        if (value instanceof Enumerated) return (float) ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return (float) ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        if (value instanceof SignedInteger) return (float) ((SignedInteger) value).longValue();
        if (value instanceof UnsignedInteger) return (float) ((UnsignedInteger) value).longValue();
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            try {
                return Float.valueOf(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        // A BitString is turned into its integer value (up to 64 bits) and then to float, so bits
        // 1,0,1 give 5.0f. It is not read as a bit pattern.
        if (value instanceof BitString) {
            long b = 0;
            for (int i=0; i < 64 && i < ((BitString) value).getValue().length; i ++) {
                b = (b << 1) | (((BitString) value).getValue(i) ? 1 : 0);
            }
            return (float) b;
        }
        if (value instanceof OctetString) {
            long b = 0;
            for (int i=0; i < 4 && i < ((OctetString) value).getLength(); i ++) {
                b = (b << 8) | (((OctetString) value).getBytes()[i] & 0xff);
            }
            // Up to 4 octets fill the int big-endian, so with fewer than 4 octets the bits sit in
            // the low-order end before being read as a float.
            return Float.intBitsToFloat((int) b);
        }
        return null;
    }

    /**
     * Mirrors makeFloat at double width. Double.valueOf accepts forms such as "1e3" and "NaN", and
     * any other unparseable text gives null.
     */
    public static <T extends Encodable> Double makeDouble(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue() ? (double)1 : (double)0;
        if (value instanceof Enumerated) return (double) ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return (double) ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        if (value instanceof SignedInteger) return (double) ((SignedInteger) value).longValue();
        if (value instanceof UnsignedInteger) return (double) ((UnsignedInteger) value).longValue();
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        if (value instanceof BitString) {
            long b = 0;
            for (int i=0; i < 64 && i < ((BitString) value).getValue().length; i ++) {
                b = (b << 1) | (((BitString) value).getValue(i) ? 1 : 0);
            }
            return (double) b;
        }
        if (value instanceof OctetString) {
            long b = 0;
            for (int i=0; i < 8 && i < ((OctetString) value).getLength(); i ++) {
                b = (b << 8) | (((OctetString) value).getBytes()[i] & 0xff);
            }
            // The first 8 octets are read as IEEE-754 double bits: {0x3F,0xF0,0,0,0,0,0,0} gives
            // 1.0.
            return Double.longBitsToDouble(b);
        }
        return null;
    }

    /**
     * Returns the smallest boxed type that fits rather than one fixed type. Boolean and Enumerated
     * give Integer, Real gives Float, Double gives Double, and the integer types are narrowed by
     * range as below.
     */
    public static <T extends Encodable> Number makeNumber(T value) {
        if (value == null) return null;
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue() ? 1 : 0;
        if (value instanceof Enumerated) return ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        if (value instanceof SignedInteger) {
            long l = ((SignedInteger) value).longValue();
            // A SignedInteger within the int range comes back as Integer and otherwise as Long, so
            // 5000000000 stays a Long.
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
            else return l;
        }
        // The sized unsigned branches come before the general UnsignedInteger branch, and the
        // first instanceof match wins. Each branch narrows only when the value fits the next
        // smaller signed type: Unsigned32 3000000000 gives Long, Unsigned16 40000 gives Integer,
        // and Unsigned8 200 gives Short 200 while 100 gives Byte.
        if (value instanceof Unsigned32) {
            long l = ((Unsigned32) value).longValue();
            if (l <= Integer.MAX_VALUE) return (int) l;
            else return l;
        }
        if (value instanceof Unsigned16) {
            int i = ((Unsigned16) value).intValue();
            if (i <= Short.MAX_VALUE) return (short) i;
            else return i;
        }
        if (value instanceof Unsigned8) {
            // The value is read into a short first, so values 128..255 come back as Short rather
            // than turning negative as a byte.
            short i = (short) ((Unsigned8) value).intValue();
            if (i <= Byte.MAX_VALUE) return (byte) i;
            else return i;
        }
        if (value instanceof UnsignedInteger) {
            long l = ((UnsignedInteger) value).longValue();
            if (l <= Integer.MAX_VALUE) return (int) l;
            else return l;
        }
        if (value instanceof CharacterString) {
            String s = ((CharacterString) value).getValue();
            // Text containing a dot is parsed as a Double ("2.5" gives 2.5). Other text goes
            // through makeLong and is narrowed to Integer when it fits, so "42" gives Integer and
            // "5000000000" gives Long. Text makeLong cannot parse gives null.
            if (s.indexOf('.') >= 0) return makeDouble(value);
            Long res = makeLong(value);
            if (res != null) {
                if (res >= Integer.MIN_VALUE && res <= Integer.MAX_VALUE) return (int) (long) res;
                else return res;
            } else {
                return null;
            }
        }
        // Bit and octet strings reuse makeLong's big-endian packing of up to 64 bits or 8 octets,
        // and then get the same Integer-or-Long narrowing.
        if (value instanceof BitString) {
            Long res = makeLong(value);
            if (res != null) {
                if (res >= Integer.MIN_VALUE && res <= Integer.MAX_VALUE) return (int) (long) res;
                else return res;
            } else {
                return null;
            }
        }
        if (value instanceof OctetString) {
            Long res = makeLong(value);
            if (res != null) {
                if (res >= Integer.MIN_VALUE && res <= Integer.MAX_VALUE) return (int) (long) res;
                else return res;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Date and DateTime use the library's own GregorianCalendar conversion, and any Throwable it
     * raises becomes null. A Time has no date part, so the result uses today's date and the
     * default time zone from Calendar.getInstance, with only the time fields replaced.
     */
    @SuppressWarnings("deprecation")
    public static <T extends Encodable> Calendar makeCalendar(T value) {
        if (value == null) return null;

        if (value instanceof com.serotonin.bacnet4j.type.primitive.Date) {
            try {
                return ((com.serotonin.bacnet4j.type.primitive.Date) value).calculateGC();
            } catch (Throwable throwable) {
                return null;
            }
        }
        if (value instanceof DateTime) {
            try {
                return ((DateTime) value).getGC();
            } catch (Throwable throwable) {
                return null;
            }
        }
        if (value instanceof Time) {
            // Without an hour and minute there is no usable time of day, so null is returned
            // rather than a partly current time.
            if (((Time) value).isHourUnspecified() || ((Time) value).isMinuteUnspecified()) return null;
            Calendar calendar = Calendar.getInstance();
            calendar.set(calendar.HOUR_OF_DAY, ((Time) value).getHour());
            calendar.set(calendar.MINUTE, ((Time) value).getMinute());
            // Fields left unspecified are set to 0 rather than kept from the current clock, so two
            // calls with the same Time give the same time of day.
            if (!((Time) value).isSecondUnspecified()) {
                calendar.set(calendar.SECOND, ((Time) value).getSecond());
            } else {
                calendar.set(calendar.SECOND, 0);
            }
            if (!((Time) value).isHundredthUnspecified()) {
                // BACnet hundredths become milliseconds by multiplying by 10, so hundredth 45 sets
                // 450 ms.
                calendar.set(calendar.MILLISECOND, ((Time) value).getHundredth() * 10);
            } else {
                calendar.set(calendar.MILLISECOND, 0);
            }
            return calendar;
        }
        return null;
    }

    /**
     * Pattern "0.000" always prints exactly three decimals and at least one integer digit: 21.5
     * gives "21.500" and 0.0004 gives "0.000". The decimal separator follows the default locale.
     * DecimalFormat is not thread-safe, so each use synchronizes on this instance.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.000");

    /**
     * Gives a readable form for the types it knows and otherwise falls back to the value's own
     * toString. Only a null input gives null.
     */
    public static <T extends Encodable> String makeString(T value) {
        if (value == null) return null;
        if (value instanceof CharacterString) return ((CharacterString) value).getValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) {
            synchronized (decimalFormat) {
                return decimalFormat.format((double) ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue());
            }
        }
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) {
            synchronized (decimalFormat) {
                return decimalFormat.format(((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue());
            }
        }

        // A ValueSource is shown as '@' followed by the recursive string of its address or object,
        // and one with neither prints "@None".
        if (value instanceof ValueSource) {
            if (((ValueSource) value).isAddress()) {
                return '@' + makeString(((ValueSource)value).getAddress());
            } else if (((ValueSource) value).isObject()) {
                return '@' + makeString(((ValueSource)value).getObject());
            } else {
                return "@None";
            }
        }
        if (value instanceof Address) return ((Address) value).getDescription();
        // A DeviceObjectReference is shown as device instance number, a dot, then object instance
        // number: device 1001 with object 3 gives "1001.3".
        if (value instanceof DeviceObjectReference)
            return "" + ((DeviceObjectReference) value).getDeviceIdentifier().getInstanceNumber() + "." + ((DeviceObjectReference) value).getObjectIdentifier().getInstanceNumber();
        // Builds year/month/day with two-digit month and day. A raw year of 255, a non-specific
        // month, and the day values 255, 32, 33 and 34 each print as dashes. Month 3 and day 7
        // give ".../03/07".
        if (value instanceof Date) {
            Date date = (Date) value;
            StringBuilder sb = new StringBuilder();
            if (date.getYear() != 255) sb.append(date.getCenturyYear()); else sb.append("----");
            sb.append("/");
            if (date.getMonth().isSpecific()) {
                if (date.getMonth().getId() < 10) sb.append('0');
                sb.append(date.getMonth().getId());
            } else sb.append("--");
            sb.append("/");
            int day = date.getDay();
            if (day == 255 || day == 32 || day == 33 || day == 34) {
                sb.append("--");
            } else {
                if (day < 10) sb.append('0');
                sb.append(day);
            }
            return sb.toString();
        }
        // The hour is not padded but minutes, seconds and hundredths are padded to two digits.
        // Seconds appear only when specified, and hundredths only when seconds appear: full fields
        // give "9:05:03.07", unspecified seconds give "9:05", and an unspecified hour gives
        // "--:05".
        if (value instanceof Time) {
            Time time = (Time) value;
            StringBuilder sb = new StringBuilder();
            if (!time.isHourUnspecified()) sb.append(time.getHour()); else sb.append("--");
            sb.append(':');
            if (!time.isMinuteUnspecified()) {
                if (time.getMinute() < 10) sb.append('0');
                sb.append(time.getMinute());
            } else sb.append("--");
            if (!time.isSecondUnspecified()) {
                sb.append(':');
                if (time.getSecond() < 10) sb.append('0');
                sb.append(time.getSecond());
                if (!time.isHundredthUnspecified()) {
                    sb.append('.');
                    if (time.getHundredth() < 10) sb.append('0');
                    sb.append(time.getHundredth());
                }
            }
            return sb.toString();
        }
        // A DateTime joins the date and time forms above with one space.
        if (value instanceof DateTime) return makeString(((DateTime) value).getDate()) + " " + makeString(((DateTime) value).getTime());;

        return String.valueOf(value);
    }

    /**
     * Returns the most direct Java value for each type: Boolean, Integer for Enumerated, Float,
     * Double, String, or a Calendar for dates and times (null if conversion fails). Unsigned,
     * bit-string and octet-string values go through makeNumber, so their boxed type depends on
     * their size.
     */
    public static <T extends Encodable> Object makeNative(T value) {
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Boolean) return ((com.serotonin.bacnet4j.type.primitive.Boolean) value).booleanValue();
        if (value instanceof Enumerated) return ((Enumerated) value).intValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Real) return ((com.serotonin.bacnet4j.type.primitive.Real) value).floatValue();
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Double) return ((com.serotonin.bacnet4j.type.primitive.Double) value).doubleValue();
        // SignedInteger takes intValue directly, not makeNumber, so the result is always an
        // Integer and never widens to Long.
        if (value instanceof SignedInteger) return ((SignedInteger) value).intValue();
        if (value instanceof UnsignedInteger) return makeNumber(((UnsignedInteger) value));
        if (value instanceof CharacterString) return ((CharacterString) value).getValue();
        if (value instanceof BitString) return makeNumber(((BitString) value));
        if (value instanceof OctetString) return makeNumber(((OctetString) value));
        if (value instanceof com.serotonin.bacnet4j.type.primitive.Date || value instanceof DateTime || value instanceof Time) return makeCalendar(value);

        // Every other type, and null, ends in makeString, so null input returns null and any other
        // unhandled value returns its string form.
        return makeString(value);
    }

}
