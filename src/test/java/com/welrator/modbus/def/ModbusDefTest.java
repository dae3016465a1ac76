/*
 * Checks Modbus device definitions: parsing the example XML, saving and reloading it through
 * TestParser with the tree linked again, the link errors collected for broken references and
 * reported by Project.checkProject, and ModbusUtils' conversion of typed values to and from 16-bit
 * registers.
 */
package com.welrator.modbus.def;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrator.eib.ModbusDev;
import com.welrator.eib.Project;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.procimg.Register;

import org.junit.Test;

public class ModbusDefTest {

	/**
	 * The resource must be a plain file on the test classpath, not inside a jar, for the File
	 * conversion.
	 */
	static File example() throws Exception {
		return new File(ModbusDefTest.class.getResource("/com/welrator/modbus/def/modbus-example.xml").toURI());
	}

	@Test
	public void parsedDefinitionSurvivesSaveAndReload() throws Exception {
		ModbusDef def = ModbusXmlParser.parseModbusDef(example());
		assertTrue(def.getLinkErrors().isEmpty());

		File f = File.createTempFile("modbusdef", ".xml", new File("/tmp"));
		try {
			TestParser.saveXS(f.getPath(), def);
			ModbusDef res = (ModbusDef)TestParser.loadXS(f.getPath());
			// Equal dumps show the same content; the checks below show the links being rebuilt.
			assertEquals(def.dump(), res.dump());
			assertTrue(res.getLinkErrors().isEmpty());
			// reload links the tree again: parents, span and parameter lookups work
			Regs holdings = (Regs)res.findNode("holdings");
			assertEquals(res, holdings.getRoot());
			assertEquals(500, res.getPollInterval(holdings));
			assertEquals(3, ((ReadMultipleRegistersRequest)holdings.getReadRequest()).getWordCount());
			assertTrue(((Param)res.findNode("setpoint")).checkDependencies());
			// comfortBoost's dependencies do not hold in the example as parsed, and mode's stop
			// holding once heating is false.
			assertFalse(((Param)res.findNode("comfortBoost")).checkDependencies());
			assertTrue(((Param)res.findNode("mode")).checkDependencies());
			((Param)res.findNode("heating")).setValue("false");
			assertFalse(((Param)res.findNode("mode")).checkDependencies());
		} finally {
			f.delete();
		}
	}

	@Test
	public void brokenReferencesAreLinkErrors() throws Exception {
		File f = File.createTempFile("modbusdef", ".xml", new File("/tmp"));
		try {
			FileWriter w = new FileWriter(f);
			// One broken reference of each kind, plus a bit block of type Inputs that is also
			// expected among the errors: five in all.
			w.write("<ModbusDef id='bad'><ModbusConfig><ParamInt id='p' value='1' depends='ghost=1'/></ModbusConfig>"
					+ "<RegsInt id='h' type='Holdings' pollIntervalId='missing'><RegInt id='r' addr='0' type='float32'/></RegsInt>"
					+ "<RegsBit id='c' type='Inputs'><RegBit id='b' addr='0'/></RegsBit>"
					+ "<Exports><ModbusDefIO id='io' reg='nope'/></Exports>"
					+ "<ModbusOpS><ModbusOpSet ref='r' param='unknownParam'/></ModbusOpS></ModbusDef>");
			// Closed before parsing so the content reaches the file.
			w.close();
			ModbusDef def = ModbusXmlParser.parseModbusDef(f);
			String errs = def.getLinkErrors().toString();
			for (String ref : Arrays.asList("'ghost'", "'missing'", "'nope'", "'unknownParam'", "RegsBit{id=c"))
				assertTrue(ref + " in " + errs, errs.contains(ref));
			assertEquals(5, def.getLinkErrors().size());

			// the project's check reports them for the device
			Project prj = new Project("check");
			prj.addModbusDev(new ModbusDev("bad", "", 1, null, def));
			String check = Arrays.asList(prj.checkProject()).toString();
			assertTrue(check, check.contains("Modbus Device Definition XML contains Errors: bad") && check.contains("'nope'"));
		} finally {
			f.delete();
		}
	}

	@Test
	public void typedValuesToAndFromRegisters() {
		// Each case is a type name, an input and the value read back; strings and other Java types
		// are converted, and float32 reads back as a Float.
		Object[][] cases = {
			{ "int16", Integer.valueOf(-5), Integer.valueOf(-5) },
			{ "uint16", "65535", Integer.valueOf(65535) },
			{ "uint32", Long.valueOf(70000), Long.valueOf(70000) },
			{ "int32", Double.valueOf(-70000), Integer.valueOf(-70000) },
			{ "float32", Double.valueOf(21.5), Float.valueOf(21.5f) },
			{ "int64", Boolean.TRUE, Long.valueOf(1) },
			{ "float64", "0.1", Double.valueOf(0.1) },
		};
		for (Object[] c : cases) {
			Register[] regs = ModbusUtils.toRegisters(c[1], (String)c[0]);
			assertEquals(ModbusUtils.getSize((String)c[0]), regs.length);
			assertEquals(c[2], ModbusUtils.toValue((String)c[0], regs, 0));
		}
		// The high word comes first: 70000 = 0x11170, so register 0 holds 0x0001.
		assertEquals(0x0001, ModbusUtils.toRegisters(Long.valueOf(70000), "uint32")[0].getValue());

		// Out-of-range values, a fraction for an integer type and an unknown type name are all
		// refused with IllegalArgumentException.
		Object[][] refused = { { "uint16", Integer.valueOf(65536) }, { "uint16", Integer.valueOf(-1) },
				{ "int16", Integer.valueOf(32768) }, { "int16", Double.valueOf(1.5) }, { "uint32", Long.valueOf(-1) },
				{ "bcd", Integer.valueOf(1) } };
		for (Object[] c : refused) {
			try {
				ModbusUtils.toRegisters(c[1], (String)c[0]);
				fail(Arrays.toString(c));
			} catch (IllegalArgumentException expected) {
			}
		}
		// A uint32 needs two registers, so reading it from a uint16's single register runs past
		// the array.
		try {
			ModbusUtils.toValue("uint32", ModbusUtils.toRegisters(Integer.valueOf(1), "uint16"), 0);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}
}
