/*
 * Builds a project holding one of each external object kind, writes it to a byte array and loads
 * it back. The kinds are a Modbus gateway, a Global Cache device with an IR service, a Modbus
 * device, an IR remote, a serial port, an MQTT client and a Vantage definition. The test then
 * checks that addresses, parent links, variable ids and display names come through the round trip,
 * and that removing a device unregisters it.
 */
package com.welrator.eib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrator.modbus.def.Reg;
import com.welrator.vantage.VanDef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import org.junit.Test;

/**
 * External devices and their project objects in a project file.
 */
public class ExtModelTest {

	@Test
	public void externalDevicesSurviveSaveAndLoad() throws Exception {
		Project prj = new Project("ext");
		ExtDeviceModbus gw = new ExtDeviceModbus("gw", "gateway", InetAddress.getByName("127.0.0.1"), 1502);
		prj.addExtDevice(gw);
		ExtDeviceGlobalCache gc = new ExtDeviceGlobalCache("gc", "", InetAddress.getByName("127.0.0.2"));
		gc.addService(new ExtServiceGlobalCacheIR(1, 3, "ir3", ""));
		prj.addExtDevice(gc);
		// Unit 7 behind the gateway gw; exampleDef parses the shared modbus-example.xml, which
		// also supplies the ioTemp IO and the hMode register used below.
		ModbusDev dev = new ModbusDev("heater", "", 7, gw, ModbusDevTest.exampleDef());
		prj.addModbusDev(dev);
		IrRemote tv = new IrRemote("tv", "");
		tv.addCommand(new IrCommand("power", null));
		prj.addIrRemote(tv);
		SerialComm sc = new SerialComm("rs485", "", null);
		sc.addIO(new SerialCommIO("level"));
		prj.addSerialComm(sc);
		MqttCli mc = new MqttCli("broker", "", null);
		mc.addIO(new MqttCliSub("temp", "home/temp"));
		prj.addMqttCli(mc);
		prj.addVantage(new VanDef("lights", ""));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Save and load go through memory only, and every lookup below uses the loaded copy res,
		// except where the built dev is asked for the original variable id.
		prj.saveProject(out, false);
		Project res = Project.loadProject(new ByteArrayInputStream(out.toByteArray()));

		ModbusDev d = res.getModbusDev("heater");
		// The device keeps only the gateway's id, and the gateway object is looked up through the
		// project by that id.
		ExtDeviceModbus g = (ExtDeviceModbus)res.getExtDevice(d.extDeviceId);
		assertEquals(InetAddress.getByName("127.0.0.1"), g.getAddress());
		assertEquals(1502, g.getModbusService().getPort());
		// After loading, the Modbus service must point back at the loaded device itself.
		assertEquals(g, g.getModbusService().getParent());
		assertTrue(d.getModbusDef().getLinkErrors().isEmpty());
		// The register's root must be the device's own definition, so the loaded nodes sit in the
		// same tree the device holds.
		assertEquals(d.getModbusDef(), ((Reg)d.getModbusDef().findNode("hMode")).getRoot());
		// the exported variables keep their ids, so links and BACnet exports still find them
		ModbusDevIO io = d.getIO("ioTemp");
		assertEquals(dev.getIO("ioTemp").getVariable().getId(), io.getVariable().getId());
		assertEquals(io.getVariable(), res.get(io.getVariable().getId()));
		assertEquals(io, res.get(io.getId()));
		assertEquals("heater.Temperature", io.getDisplayName());

		assertEquals("power", ((IrCommand)res.getIrRemote("tv").getCommands().next()).getDisplayName());
		assertEquals("rs485.level", ((SerialCommIO)res.getSerialComm("rs485").getIOs().next()).getDisplayName());
		assertEquals("broker.temp", ((MqttCliIO)res.getMqttCli("broker").getIOs().next()).getDisplayName());
		assertNotNull(res.getVantage("lights"));
		// The two external devices together give two services, and the IR service added to gc is
		// one of them.
		assertEquals(2, ProjectModelTest.count(res.getExtServices()));

		// removing the gateway takes it out of the project
		res.removeExtDevice(g);
		assertNull(res.getExtDevice(g.getId()));
	}
}
