/*
 * Exercises the KNX data-type layer: the demo main's printed output, an encode-and-decode round
 * trip for each root type, the null given for values a type cannot hold, the bounds types report,
 * and NativeTypeConverter's rules. Round trips rebuild the typed value from raw bytes, as received
 * data arrives, so encoding and decoding are checked against each other rather than against fixed
 * byte patterns.
 */
package com.welrator.eibbus.data;

import static org.junit.Assert.*;

import com.welrator.eibbus.data.conv.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class EibDataTest
{
	@Test
	public void testMainPrintsRawValuePairsAndToday()
	{
		// main prints to System.out, so output goes to a buffer and is restored in finally even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			com.welrator.eibbus.data.Test.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		// Splitting on \n or \r\n keeps the check independent of the line ending; copyOf pads a
		// shorter output with nulls so the array compare fails instead of throwing.
		String[] lines = buf.toString().trim().split("\\r?\\n");
		assertArrayEquals(new String[] { "0x87ff -> -0.01", "0x87fe -> -0.02", "0x8000 -> -20.48",
			"0x0001 -> 0.01", "0x87ff -> -0.01", "0x87fe -> -0.02", "0x8000 -> -20.48" }, java.util.Arrays.copyOf(lines, 7));
		// The eighth line carries the current date and time, so only its shape and today's date
		// are checked.
		assertTrue(lines[7], lines[7].startsWith("Current Date, Time is 0x"));
		assertTrue(lines[7], lines[7].contains(" -> " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ", 0x"));
		assertTrue(lines[7], lines[7].matches(".* -> \\d\\d:\\d\\d:\\d\\d$"));
	}

	/**
	 * A refused value fails here with the type and value in the message.
	 */
	private static Object roundTrip(EibTypeDef def, Object value)
	{
		EibDataRawTyped d = def.makeEibData(value);
		assertNotNull(def + " " + value, d);
		// the way received data comes back: untyped bytes, typed again
		return def.makeNativeJavaData(new EibDataRawTyped(def, new EibDataRaw(d.getData(), d.isShortData())));
	}

	@Test
	public void testEachRootTypeConvertsBothWays()
	{
		assertEquals(Boolean.TRUE, roundTrip(ETDBoolean1Bit.RootType, Boolean.TRUE));
		// The string "off" is read as false.
		assertEquals(Boolean.FALSE, roundTrip(ETDBoolean1Bit.RootType, "off"));
		assertEquals(3, roundTrip(ETDControlled1Bit.RootType, 3));
		assertEquals(9, roundTrip(ETDControlled3Bit.RootType, 9));
		assertEquals(-100, roundTrip(ETDSigned8Bit.RootType, -100));
		assertEquals(200, roundTrip(ETDUnsigned8Bit.RootType, 200));
		assertEquals(-30000, roundTrip(ETDSigned16Bit.RootType, -30000));
		assertEquals(65535, roundTrip(ETDUnsigned16Bit.RootType, 65535));
		assertEquals(Integer.MIN_VALUE, roundTrip(ETDSigned32Bit.RootType, Integer.MIN_VALUE));
		assertEquals(3000000000L, roundTrip(ETDUnsigned32Bit.RootType, 3000000000L));
		assertEquals(0xfedcba98L, roundTrip(ETDAccess32Bit.RootType, 0xfedcba98L));
		assertEquals(21.5, roundTrip(ETDFloat16Bit.RootType, 21.5));
		// Only closeness is checked for these: within 0.5 for the temperature subtype and within
		// 1e3 for a 32-bit float of 1.5e10.
		assertEquals(-273.0, (Double) roundTrip(findSub(ETDFloat16Bit.RootType, "Temp"), -273.0), 0.5);
		assertEquals(1.5e10, (Double) roundTrip(ETDFloat32Bit.RootType, 1.5e10), 1e3);
		assertEquals(63, roundTrip(ETDScene.RootType1, 63));
		assertEquals(0x85, roundTrip(ETDScene.RootType2, 0x85));
		assertEquals("A", roundTrip(ETDCharacter8Bit.RootType, "A"));
		assertEquals("Hello KNX 1234", roundTrip(ETDString112Bit.RootType, "Hello KNX 1234"));
		assertEquals(2, roundTrip(ETDUnsigned8BitEnum.RootType, 2));
		assertEquals(0x81, roundTrip(ETDUnsigned8BitSet.RootType, 0x81));

		// A leap day at 23:58:59 covers date and time edges; the 64-bit type decodes to
		// milliseconds, compared with c's own.
		Calendar c = new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 23, 58, 59);
		Calendar date = (Calendar) roundTrip(ETDDate24Bit.RootType, c);
		assertEquals("2024-02-29", new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
		Calendar time = (Calendar) roundTrip(ETDTime24Bit.RootType, c);
		assertEquals("23:58:59", new SimpleDateFormat("HH:mm:ss").format(time.getTime()));
		assertEquals(c.getTimeInMillis(), roundTrip(ETDDateTime64Bit.RootType, c));
		// Thursday 29.02.2024: day of week 4 in the top bits of the time
		assertEquals((4 << 5) | 23, new EibDataTime(c).getData()[0] & 0xff);
	}

	@Test
	public void testOutOfRangeOrWrongTypeGivesNull()
	{
		// Each value is one step past the limit: 4 against a largest value of 3, 16 against 15,
		// 128 against 127, -1 for unsigned types, 65536, 2^31 and scene 64 against 63.
		assertNull(ETDControlled1Bit.RootType.makeEibData(4));
		assertNull(ETDControlled3Bit.RootType.makeEibData(16));
		assertNull(ETDSigned8Bit.RootType.makeEibData(128));
		assertNull(ETDUnsigned8Bit.RootType.makeEibData(-1));
		assertNull(ETDUnsigned16Bit.RootType.makeEibData(65536));
		assertNull(ETDSigned32Bit.RootType.makeEibData(2147483648L));
		assertNull(ETDUnsigned32Bit.RootType.makeEibData(-1));
		assertNull(ETDScene.RootType1.makeEibData(64));
		// Too large for the 16-bit float type, as a year 2090 date is for the 24-bit date type.
		assertNull(ETDFloat16Bit.RootType.makeEibData(670761.0));
		// a subtype's own bound: lux cannot be negative
		assertNull(findSub(ETDFloat16Bit.RootType, "Lux").makeEibData(-1));
		assertNull(ETDDate24Bit.RootType.makeEibData(new GregorianCalendar(2090, 0, 1)));
		// Character types take exactly one character, CharASCII only ASCII ones, and the 112-bit
		// string holds 112 / 8 = 14 characters, so 15 are refused.
		assertNull(ETDCharacter8Bit.RootType.makeEibData("AB"));
		assertNull(findSub(ETDCharacter8Bit.RootType, "CharASCII").makeEibData("\u00e9"));
		assertNull(ETDString112Bit.RootType.makeEibData("fifteen chars!!"));

		// Text that is not a number, boolean or time, an unrelated object and null all give null
		// rather than throwing.
		assertNull(ETDFloat16Bit.RootType.makeEibData("warm"));
		assertNull(ETDUnsigned8Bit.RootType.makeEibData(new Object()));
		assertNull(ETDBoolean1Bit.RootType.makeEibData("maybe"));
		assertNull(ETDTime24Bit.RootType.makeEibData("noon"));
		assertNull(ETDFloat16Bit.RootType.makeEibData(null));
	}

	/**
	 * getSubEibTypeDefs is untyped, hence the casts; a name not found fails the test.
	 */
	private static EibTypeDef findSub(EibTypeDef root, String name)
	{
		for (Object o : root.getSubEibTypeDefs())
			if (((EibTypeDef) o).getName().equals(name))
				return (EibTypeDef) o;
		throw new AssertionError(name);
	}

	@Test
	public void testBoundsAreSetOnEveryType()
	{
		EibTypeDef[] roots = { ETDBoolean1Bit.RootType, ETDControlled1Bit.RootType, ETDControlled3Bit.RootType,
			ETDSigned8Bit.RootType, ETDSigned16Bit.RootType, ETDSigned32Bit.RootType,
			ETDUnsigned8Bit.RootType, ETDUnsigned16Bit.RootType, ETDUnsigned32Bit.RootType };
		// Each integral root has a minimum shared by every subtype; the spot checks below pin
		// actual limits.
		for (EibTypeDef root : roots) {
			assertNotNull(root.toString(), root.getMinimum());
			for (Object sub : root.getSubEibTypeDefs())
				assertEquals(sub.toString(), root.getMinimum(), ((EibTypeDef) sub).getMinimum());
		}
		assertEquals(-128, ETDSigned8Bit.RootType.getMinimum());
		assertEquals(32767, ETDSigned16Bit.RootType.getMaximum());
		assertEquals(15, ETDControlled3Bit.RootType.getMaximum());
		assertEquals(1, ETDBoolean1Bit.RootType.getMaximum());
	}

	@Test
	public void testNativeConversionRules()
	{
		// "128.128" is a non-zero number, so it is true and truncates to 128 as a long; 0.5 is
		// also true; " true " is trimmed and read as 1.0.
		assertEquals(Boolean.TRUE, NativeTypeConverter.makeBoolean("128.128"));
		assertEquals(Boolean.TRUE, NativeTypeConverter.makeBoolean(0.5));
		assertEquals(Boolean.FALSE, NativeTypeConverter.makeBoolean("no"));
		assertEquals(Double.valueOf(1), NativeTypeConverter.makeDouble(" true "));
		assertEquals(Long.valueOf(128), NativeTypeConverter.makeLong("128.128"));
		assertEquals(Long.valueOf(1), NativeTypeConverter.makeLong(Boolean.TRUE));
		// 2^31 does not fit an Integer, giving null; a date string is not parsed as a Calendar,
		// while a long is taken as epoch milliseconds.
		assertNull(NativeTypeConverter.makeInteger(1L << 31));
		assertNull(NativeTypeConverter.makeDouble("abc"));
		assertNull(NativeTypeConverter.makeCalendar("2024-01-01"));
		assertEquals(5000L, NativeTypeConverter.makeCalendar(5000L).getTimeInMillis());

		// typed data is decoded before converting
		EibDataRawTyped t = ETDFloat16Bit.RootType.makeEibData(21.5);
		// The typed 21.5 is decoded first: it rounds to 22 as an Integer, prints as "21.5" and is
		// true; a target type with no conversion gives null.
		assertEquals(Integer.valueOf(22), NativeTypeConverter.makeInteger(t));
		assertEquals("21.5", NativeTypeConverter.make(String.class, t));
		assertEquals(Boolean.TRUE, NativeTypeConverter.make(Boolean.class, t));
		assertNull(NativeTypeConverter.make(StringBuilder.class, t));
		// too few bytes for the type
		assertNull(NativeTypeConverter.make(Double.class, new EibDataRawTyped(ETDFloat16Bit.RootType, new byte[1])));
	}
}
