/*
 * Round-trips a BacExp and several BACnet values through XStream with the converters from
 * XStreamBACnetConverters, and checks that unreadable XML is rejected. Each xstream() call builds
 * a new instance, so writing and reading back use separate XStream objects and everything needed
 * must be in the XML.
 */
package com.welrator.bacnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.welrator.eib.BacExp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** BACnet values in project files, through the converters Project registers. */
public class XStreamBACnetConvertersTest {

	private static XStream xstream() {
		XStream xs = new XStream();
		XStreamBACnetConverters.registerConverters(xs);
		// XStream's security setup refuses to read classes outside the allowed types; these
		// wildcards admit both package trees the test serialises.
		xs.allowTypesByWildcard(new String[] { "com.welrator.**", "com.serotonin.bacnet4j.**" });
		return xs;
	}

	@Test
	public void bacExpValuesSurviveXml() {
		BacExp exp = new BacExp();
		exp.setInstanceNumber(4);
		exp.setObjectType(ObjectType.analogValue);
		exp.setUnits(EngineeringUnits.degreesCelsius);
		exp.setInitValue(new Real(21.5f));
		List<Object> values = new ArrayList<Object>(Arrays.asList(exp, BinaryPV.active, new Date(2024, Month.JANUARY, 5, DayOfWeek.FRIDAY),
				new DateTime(new Date(2024, Month.MARCH, 15, DayOfWeek.FRIDAY), new Time(7, 5, 0, 255)), new SignedInteger(-300),
				new Unsigned16(40000), new CharacterString("Küche"), new EngineeringUnits(200)));
		String xml = xstream().toXML(values);
		// objectType and units must appear as their names, such as analogValue, rather than as
		// numeric codes.
		assertTrue(xml, xml.contains("<objectType>analogValue</objectType>") && xml.contains("<units>degreesCelsius</units>"));
		List<?> back = (List<?>) xstream().fromXML(xml);
		BacExp e = (BacExp) back.get(0);
		assertEquals(4, e.getInstanceNumber());
		// == checks that reading resolves to the same constant instances, not to equal copies.
		assertTrue(ObjectType.analogValue == e.getObjectType() && EngineeringUnits.degreesCelsius == e.getUnits());
		assertEquals(new Real(21.5f), e.getInitValue());
		// The remaining values compare with equals, including EngineeringUnits(200), which is
		// built from its numeric code.
		assertEquals(values.subList(1, values.size()), back.subList(1, back.size()));
	}

	@Test
	public void unreadableValueIsAConversionError() {
		try {
			// A plain 44 lacks the Real's four bytes the converter reads, so ConversionException
			// must be raised.
			xstream().fromXML("<BACnet.Real>44</BACnet.Real>");
			fail("a Real without its four bytes was read");
		} catch (ConversionException e) {
			// expected
		}
	}
}
