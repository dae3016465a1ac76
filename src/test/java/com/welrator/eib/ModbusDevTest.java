/*
 * Runs a jamod Modbus TCP slave on a free loopback port with a fixed process image, and starts
 * projects whose Modbus devices reach it through one gateway. The tests check polling, writing,
 * channel release and refused writes. startSlave fills the image in the order the trailing
 * comments give, which are the definition nodes each entry serves. startProject wires every given
 * device to a fresh gateway on that port before starting the project. The image and slave are
 * static and shared by every test of the class, and writes made by one test stay in the image.
 */
package com.welrator.eib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrator.channel.Channel;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.modbus.def.ModbusXmlParser;
import com.welrator.modbus.def.RegInt;
import com.welrator.modbus.def.Regs;
import com.welrator.modbus.def.RegsInt;
import com.welrator.modbus.def.SendResult;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A ModbusDev of a running project against jamod's own Modbus TCP slave on 127.0.0.1.
 */
public class ModbusDevTest {

	/**
	 * Shared by all tests; values the project writes land here and are checked directly.
	 */
	static SimpleProcessImage image;
	static ModbusTCPListener slave;
	/**
	 * Chosen in startSlave and read by startProject when it builds the gateway.
	 */
	static int port;

	@BeforeClass
	public static void startSlave() throws Exception {
		image = new SimpleProcessImage();
		image.addRegister(new SimpleRegister(3));			// hMode
		image.addRegister(new SimpleRegister(100));			// hSetpoint (init sequence writes 215)
		image.addRegister(new SimpleRegister(0xA5));		// hFlags: low nibble 5
		image.addInputRegister(new SimpleInputRegister(0xFFFB));	// iTemp int16 -5
		// Two input registers together form the uint32 iEnergy, high word first: 1 * 65536 +
		// 0x1170 (4464) = 70000.
		image.addInputRegister(new SimpleInputRegister(0x0001));	// iEnergy uint32 70000
		image.addInputRegister(new SimpleInputRegister(0x1170));
		image.addDigitalOut(new SimpleDigitalOut(true));	// cPump
		image.addDigitalOut(new SimpleDigitalOut(false));	// cValve
		// ModbusCoupler is a process-wide singleton, so the image, slave mode and unit id set here
		// apply to this JVM's listener.
		ModbusCoupler.getReference().setProcessImage(image);
		ModbusCoupler.getReference().setMaster(false);
		ModbusCoupler.getReference().setUnitID(1);

		// Port 0 lets the system pick a free port; the socket is closed right away so the listener
		// can bind the same number.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = s.getLocalPort();
		s.close();
		// The first argument is the listener's thread pool size.
		slave = new ModbusTCPListener(3, InetAddress.getByName("127.0.0.1"));
		slave.setPort(port);
		slave.start();
	}

	@AfterClass
	public static void stopSlave() {
		slave.stop();
	}

	/**
	 * Every device gets the new gateway's id, replacing whatever it was built with (null in these
	 * tests). With no devices the project still holds the gateway. start(true) must succeed, or
	 * the test fails before returning.
	 */
	static Project startProject(ModbusDev... devs) throws Exception {
		Project prj = new Project("modbus-test");
		ExtDeviceModbus gw = new ExtDeviceModbus("gw", "test slave", InetAddress.getByName("127.0.0.1"), port);
		prj.addExtDevice(gw);
		for (ModbusDev d : devs) {
			d.extDeviceId = gw.getId();
			prj.addModbusDev(d);
		}
		assertTrue(prj.start(true));
		return prj;
	}

	static ModbusDef exampleDef() throws Exception {
		// Loaded from the test class path; going through toURI and File needs the resource to be a
		// plain file.
		return ModbusXmlParser.parseModbusDef(new File(ModbusDevTest.class.getResource("/com/welrator/modbus/def/modbus-example.xml").toURI()));
	}

	@Test
	public void pollsRegistersIntoVariablesAndWritesThem() throws Exception {
		final ModbusDev dev = new ModbusDev("heater", "", 1, null, exampleDef());
		Project prj = startProject(dev);
		try {
			// Passes once the first poll and the init sequence have both gone through: -5 and
			// 70000 come from the input registers, true from coil 0, and 215 from holding register
			// 1.
			ProjectServicesTest.waitFor("polled values", 10000, () -> Integer.valueOf(-5).equals(dev.getIO("ioTemp").getVariable().getData())
					&& Long.valueOf(70000).equals(dev.getIO("ioEnergy").getVariable().getData())
					&& Boolean.TRUE.equals(dev.getIO("ioPump").getVariable().getData())
					&& Integer.valueOf(215).equals(dev.getIO("ioSetpoint").getVariable().getData()));
			// the init sequence wrote the configured setpoint; the bit field reads its nibble
			assertEquals(215, image.getRegister(1).getValue());
			assertEquals(5, ((com.welrator.modbus.def.Reg)dev.getModbusDef().findNode("hFlags")).getValue());
			assertEquals(3, ((RegInt)dev.getModbusDef().findNode("hMode")).getIntValue().intValue());

			// a value set on the variable goes to the holding register, a coil follows setValue
			dev.getIO("ioSetpoint").getVariable().setData(Integer.valueOf(230));
			// The pump is driven through the IO's setValue rather than through its variable.
			dev.getIO("ioPump").setValue(Boolean.FALSE, null);
			// Both writes happen asynchronously, so the image is polled until both show up.
			ProjectServicesTest.waitFor("written values", 10000, () -> image.getRegister(1).getValue() == 230 && !image.getDigitalOut(0).isSet());
		} finally {
			prj.stop();
		}
	}

	@Test
	public void releasingTheLastChannelReturns() throws Exception {
		// With no Modbus devices, only the gateway's own service is under test.
		final Project prj = startProject();
		Thread release = null;
		try {
			ProjectServicesTest.waitFor("running", 10000, () -> prj.isRunning());
			final ExtServiceModbus srv = ((ExtDeviceModbus)prj.getExtDevices().next()).getModbusService();
			// The channel is taken here and released from another thread; that thread is joined
			// with a 10 s limit so a hang shows up as a failed assert.
			final Channel ch = srv.getChannel(true);
			release = new Thread(() -> srv.releaseChannel(ch));
			// A daemon thread, so a hung release does not keep the JVM alive after the tests end.
			release.setDaemon(true);
			release.start();
			release.join(10000);
		} finally {
			if ((release == null) || !release.isAlive())	// a hung release holds the service, and stop would hang too
				prj.stop();
		}
		// release is always set here, because an exception before its assignment leaves the method
		// through the finally block.
		assertFalse("releaseChannel hangs", release.isAlive());
	}

	/**
	 * Blocks up to 10 s for the callback, and the queue of capacity 1 takes its result. Only
	 * failures are wanted: a success string, or null on timeout, fails the assert.
	 */
	static Throwable sendAndWait(RegInt reg, Object value) throws Exception {
		final ArrayBlockingQueue<Object> res = new ArrayBlockingQueue<Object>(1);
		reg.sendValue(value, new SendResult() {
			public void onSendSuccess() {
				res.add("ok");
			}

			public void onSendFailure(Throwable t) {
				res.add(t);
			}
		});
		Object r = res.poll(10, TimeUnit.SECONDS);
		assertTrue("expected failure, got " + r, r instanceof Throwable);
		return (Throwable)r;
	}

	@Test
	public void refusedWritesReportFailure() throws Exception {
		// a holding register the slave does not have: the slave answers with an exception
		ModbusDef ghostDef = new ModbusDef();
		// Address 50 lies past the image's three holding registers (0 to 2).
		RegsInt regs = new RegsInt("h", Regs.Type.Holdings);
		RegInt ghost = new RegInt("ghost");
		ghost.setAddr(50);
		regs.add(ghost);
		ghostDef.add(regs);
		// link is called by hand because this definition is built in code.
		ghostDef.link();

		final ModbusDev dev = new ModbusDev("heater", "", 1, null, exampleDef());
		final ModbusDev bad = new ModbusDev("ghost", "", 1, null, ghostDef);
		Project prj = startProject(dev, bad);
		try {
			ProjectServicesTest.waitFor("connection", 10000, () -> dev.isConnected() && bad.isConnected());

			// iTemp is an input register, and the failure must call it read-only.
			Throwable t = sendAndWait((RegInt)dev.getModbusDef().findNode("iTemp"), Integer.valueOf(1));
			assertTrue(t.toString(), t.getMessage().contains("read-only"));

			t = sendAndWait(ghost, Integer.valueOf(1));
			assertTrue(t.toString(), t.getMessage().contains("ExceptionResponse"));
		} finally {
			prj.stop();
		}
		// stopped: the definition has no channel any more
		Throwable t = sendAndWait((RegInt)dev.getModbusDef().findNode("hMode"), Integer.valueOf(1));
		assertTrue(t.toString(), t.getMessage().contains("Not Connected"));
	}
}
