/*
 * Checks the BACnet conversion helpers in both directions. BacNetConverter turns Java, KNX and
 * BACnet values into the BACnet type chosen by object type or method. BacNetNativeConverter turns
 * BACnet values back into Java values and printed text. Each test pairs accepted inputs with the
 * null returned when a value cannot be converted, so both the kept and the rejected cases are
 * pinned down.
 */
package com.welrator.bacnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectReference;
import com.serotonin.bacnet4j.type.constructed.ValueSource;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.data.conv.ETDBoolean1Bit;
import com.welrator.eibbus.data.conv.ETDFloat16Bit;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** BacNetConverter (Java and KNX values to present values) and BacNetNativeConverter (back). */
public class BacNetConverterTest {

	@Test
	public void presentValueHasTheTypeOfTheObject() {
		// KNX values built with the datapoint root types: 21.5 as a 16-bit float and TRUE as a
		// 1-bit boolean.
		EibDataRawTyped temp = ETDFloat16Bit.RootType.makeEibData(21.5);
		EibDataRawTyped on = ETDBoolean1Bit.RootType.makeEibData(Boolean.TRUE);
		// Analog objects get a Real, binary ones a BinaryPV, and integer and positive-integer ones
		// a signed or unsigned integer. A large analog object gets a Double parsed even from text,
		// and a string object gets a CharacterString.
		assertEquals(new Real(21.5f), BacNetConverter.makePresentValue(ObjectType.analogInput, temp));
		assertEquals(new Real(21.5f), BacNetConverter.makePresentValue(ObjectType.analogValue, temp));
		assertEquals(BinaryPV.active, BacNetConverter.makePresentValue(ObjectType.binaryOutput, on));
		assertEquals(new SignedInteger(-7), BacNetConverter.makePresentValue(ObjectType.integerValue, -7));
		assertEquals(new UnsignedInteger(7), BacNetConverter.makePresentValue(ObjectType.positiveIntegerValue, 7L));
		assertEquals(new com.serotonin.bacnet4j.type.primitive.Double(2.5), BacNetConverter.makePresentValue(ObjectType.largeAnalogValue, "2.5"));
		assertEquals(new CharacterString("hall"), BacNetConverter.makePresentValue(ObjectType.characterstringValue, "hall"));
		// An octet-string object gets the KNX value's raw data bytes unchanged.
		assertArrayEquals(temp.getData(), ((OctetString) BacNetConverter.makePresentValue(ObjectType.octetstringValue, temp)).getBytes());
		// no converter for the type, or none for the value
		assertNull(BacNetConverter.makePresentValue(ObjectType.multiStateInput, 1));
		// Non-numeric text gives null for an analog object, as a null value does.
		assertNull(BacNetConverter.makePresentValue(ObjectType.analogValue, "warm"));
		assertNull(BacNetConverter.makePresentValue(ObjectType.bitstringValue, 5));
		assertNull(BacNetConverter.makePresentValue(ObjectType.analogValue, null));
	}

	@Test
	public void numbersKeepTheirRange() {
		// A negative number gives no unsigned value instead of wrapping around.
		assertNull(BacNetConverter.makeUnsignedInteger(-1));
		// 3000000000 is above int range but survives as unsigned, and the text "5000000000" parses
		// to a signed value of the same size.
		assertEquals(3000000000L, BacNetConverter.makeUnsignedInteger(3000000000L).longValue());
		assertEquals(5000000000L, BacNetConverter.makeSignedInteger("5000000000").longValue());
		// A Double becomes a Real by narrowing to float: 0.1 comes out exactly as 0.1f, with delta
		// 0.
		assertEquals(0.1f, BacNetConverter.makeReal(new com.serotonin.bacnet4j.type.primitive.Double(0.1)).floatValue(), 0f);
		assertEquals(1.5, BacNetConverter.makeDouble(new Real(1.5f)).doubleValue(), 0);
		assertEquals(new Real(4f), BacNetConverter.makeReal(new SignedInteger(4)));
	}

	@Test
	public void booleansFromJavaBacnetAndText() {
		assertEquals(BinaryPV.active, BacNetConverter.makeBinaryPV(Boolean.TRUE));
		// Text such as "on" gives active, and so does the BACnet string "Enable", while "maybe"
		// gives null.
		assertEquals(BinaryPV.active, BacNetConverter.makeBinaryPV("on"));
		// A Real of 0.0005 gives inactive, not active.
		assertEquals(BinaryPV.inactive, BacNetConverter.makeBinaryPV(new Real(0.0005f)));
		assertEquals(BinaryPV.active, BacNetConverter.makeBinaryPV(new CharacterString("Enable")));
		assertNull(BacNetConverter.makeBinaryPV(new CharacterString("maybe")));
		// makeBoolean converts the other way, for a BinaryPV and for numbers: active is TRUE and 0
		// is FALSE.
		assertEquals(com.serotonin.bacnet4j.type.primitive.Boolean.TRUE, BacNetConverter.makeBoolean(BinaryPV.active));
		assertEquals(com.serotonin.bacnet4j.type.primitive.Boolean.FALSE, BacNetConverter.makeBoolean(0));
	}

	@Test
	public void datesAndTimes() {
		GregorianCalendar c = new GregorianCalendar(2024, Calendar.JANUARY, 5, 7, 5, 30);
		c.set(Calendar.MILLISECOND, 450);
		Date date = new Date(2024, Month.JANUARY, 5, DayOfWeek.FRIDAY);
		// The calendar's 450 ms is expected as 45 hundredths in the BACnet Time.
		Time time = new Time(7, 5, 30, 45);
		assertEquals(date, BacNetConverter.makeDate(c));
		assertEquals(time, BacNetConverter.makeTime(c));
		assertEquals(new DateTime(date, time), BacNetConverter.makeDateTime(c));
		// A lone Date becomes a DateTime with an unspecified time.
		assertEquals(new DateTime(date, Time.UNSPECIFIED), BacNetConverter.makeDateTime(date));
		Calendar day = Calendar.getInstance();	// a KNX date: only the date fields are set
		// clear() unsets every field first, so the time fields stay unset and the DateTime gets an
		// unspecified time.
		day.clear();
		day.set(2024, Calendar.JANUARY, 5);
		assertEquals(new DateTime(date, Time.UNSPECIFIED), BacNetConverter.makeDateTime(day));
		assertEquals(time, BacNetConverter.makeTime(new DateTime(date, time)));
		// Mismatched inputs give null: a Time yields no Date, and the text "noon" yields no
		// DateTime.
		assertNull(BacNetConverter.makeDate(time));
		assertNull(BacNetConverter.makeDateTime("noon"));
	}

	@Test
	public void octetStringsAreBigEndian() {
		// Numbers become big-endian bytes: short 0x1234 is 12 34, int 1 is four bytes ending in 1,
		// and float 1.0 is its IEEE 754 bits 3F 80 00 00.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, BacNetConverter.makeOctetString((short) 0x1234).getBytes());
		assertArrayEquals(new byte[] { 0, 0, 0, 1 }, BacNetConverter.makeOctetString(1).getBytes());
		assertArrayEquals(new byte[] { 0x3F, (byte) 0x80, 0, 0 }, BacNetConverter.makeOctetString(1.0f).getBytes());
		// The first bit of a bit string goes into the high bit of a byte, so true,false gives
		// 0x80.
		assertArrayEquals(new byte[] { (byte) 0x80 }, BacNetConverter.makeOctetString(new BitString(new boolean[] { true, false })).getBytes());
		// Booleans and BinaryPV take one byte, 1 or 0, and text gives null.
		assertArrayEquals(new byte[] { 1 }, BacNetConverter.makeOctetString(Boolean.TRUE).getBytes());
		assertArrayEquals(new byte[] { 0 }, BacNetConverter.makeOctetString(BinaryPV.inactive).getBytes());
		assertNull(BacNetConverter.makeOctetString("text"));
	}

	@Test
	public void nativeValuesBack() {
		assertEquals(Boolean.TRUE, BacNetNativeConverter.makeNative(com.serotonin.bacnet4j.type.primitive.Boolean.TRUE));
		// A BinaryPV comes back as the int 1, not as a Boolean.
		assertEquals(1, BacNetNativeConverter.makeNative(BinaryPV.active));
		assertEquals(21.5f, BacNetNativeConverter.makeNative(new Real(21.5f)));
		assertEquals(-3, BacNetNativeConverter.makeNative(new SignedInteger(-3)));
		// 30000 fits a short and comes back as one; 40000 does not fit and comes back as an int.
		assertEquals((short) 30000, BacNetNativeConverter.makeNative(new Unsigned16(30000)));
		assertEquals(40000, BacNetNativeConverter.makeNative(new Unsigned16(40000)));
		assertEquals(3000000000L, BacNetNativeConverter.makeNative(new UnsignedInteger(3000000000L)));
		assertEquals("hall", BacNetNativeConverter.makeNative(new CharacterString("hall")));
		// Octet strings are read big-endian, so bytes 01 00 give 256.
		assertEquals(256, BacNetNativeConverter.makeNative(new OctetString(new byte[] { 1, 0 })));
		// Bit string true,false,true gives 5, binary 101, with the first bit the most significant.
		assertEquals(5, BacNetNativeConverter.makeNative(new BitString(new boolean[] { true, false, true })));
		// Where a number is asked for, Boolean TRUE counts as 1 and FALSE as 0.
		assertEquals(1, BacNetNativeConverter.makeNumber(com.serotonin.bacnet4j.type.primitive.Boolean.TRUE));
		assertEquals(Integer.valueOf(0), BacNetNativeConverter.makeInteger(com.serotonin.bacnet4j.type.primitive.Boolean.FALSE));
		// A double packed into octets by BacNetConverter reads back as the same double.
		assertEquals(Double.valueOf(2.5), BacNetNativeConverter.makeDouble(BacNetConverter.makeOctetString(2.5)));
		// A Date becomes a Calendar at midnight of that day, compared through getTime.
		Calendar c = (Calendar) BacNetNativeConverter.makeNative(new Date(2024, Month.MARCH, 15, DayOfWeek.FRIDAY));
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 15).getTime(), c.getTime());
		// An unspecified date, a time with hour 255, and null itself all give null.
		assertNull(BacNetNativeConverter.makeNative(Date.UNSPECIFIED));
		assertNull(BacNetNativeConverter.makeNative(new Time(255, 5, 0, 0)));
		assertNull(BacNetNativeConverter.makeNative(null));
	}

	@Test
	public void numbersFromText() {
		// The text "42" comes back as an int, "5000000000" as a long and "3.5" as a double, while
		// exponent form gives null.
		assertEquals(42, BacNetNativeConverter.makeNumber(new CharacterString("42")));
		assertEquals(5000000000L, BacNetNativeConverter.makeNumber(new CharacterString("5000000000")));
		assertEquals(3.5, BacNetNativeConverter.makeNumber(new CharacterString("3.5")));
		assertNull(BacNetNativeConverter.makeNumber(new CharacterString("1e5")));
		// Non-numeric text gives null rather than throwing.
		assertNull(BacNetNativeConverter.makeDouble(new CharacterString("warm")));
	}

	@Test
	public void printedForms() {
		// Dates print as year/month/day, with month and day in two digits.
		assertEquals("2024/01/05", BacNetNativeConverter.makeString(new Date(2024, Month.JANUARY, 5, DayOfWeek.FRIDAY)));
		// Day 32 prints as "--" and year -1 as "----", the same way an unspecified month prints.
		assertEquals("2024/12/--", BacNetNativeConverter.makeString(new Date(2024, Month.DECEMBER, 32, DayOfWeek.UNSPECIFIED)));
		assertEquals("----/--/05", BacNetNativeConverter.makeString(new Date(-1, Month.UNSPECIFIED, 5, DayOfWeek.UNSPECIFIED)));
		// With seconds and hundredths of 255 only hours and minutes print, while 30 and 45 print
		// as :30.45. The hour has no leading zero.
		assertEquals("7:05", BacNetNativeConverter.makeString(new Time(7, 5, 255, 255)));
		assertEquals("7:05:30.45", BacNetNativeConverter.makeString(new Time(7, 5, 30, 45)));
		// An unspecified time inside a DateTime prints as --:--.
		assertEquals("2024/01/05 --:--", BacNetNativeConverter.makeString(new DateTime(new Date(2024, Month.JANUARY, 5, DayOfWeek.FRIDAY), Time.UNSPECIFIED)));
		// A ValueSource prints with an @ prefix: None when empty, otherwise the address
		// description.
		assertEquals("@None", BacNetNativeConverter.makeString(new ValueSource()));
		Address a = new Address("127.0.0.1", 47808, 1);
		assertEquals("@" + a.getDescription(), BacNetNativeConverter.makeString(new ValueSource(a)));
		// A device object reference prints its two instance numbers joined by a dot; the object
		// types do not appear.
		assertEquals("1001.3", BacNetNativeConverter.makeString(new DeviceObjectReference(
				new ObjectIdentifier(ObjectType.binaryValue, 1001), new ObjectIdentifier(ObjectType.analogValue, 3))));
		// A DateTime counts as a BACnet primitive here, even when fully unspecified.
		assertTrue(BacNetNativeConverter.isBacNetPrimitive(new DateTime(Date.UNSPECIFIED, Time.UNSPECIFIED)));
	}
}
