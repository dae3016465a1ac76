/*
 * Tests a Project's BACnet server end to end. Each test builds groups and BacExp exports in a
 * fresh Project and starts it. It then checks the exported objects either directly through
 * getBacNetObject or over the network through a second LocalDevice, which remote() creates on
 * demand. A KNX connection opened in setUp records the telegrams it sees into frames, so tests can
 * assert both what the server sent and that nothing else was sent. Server and client share one
 * randomly chosen port, and tearDown terminates the client, stops the project and closes the bus
 * connection.
 */
package com.welrator.bacnet;

import static org.junit.Assert.*;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.welrator.eib.BacExp;
import com.welrator.eib.MainGroup;
import com.welrator.eib.MidGroup;
import com.welrator.eib.Namespace;
import com.welrator.eib.Project;
import com.welrator.eib.SubGroup;
import com.welrator.eib.VarDef;
import com.welrator.eib.Variable;
import com.welrator.eibbus.EibBus;
import com.welrator.eibbus.EibConnection;
import com.welrator.eibbus.HandlerData;
import com.welrator.eibbus.spi.emi.LPDU;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The controller's BACnet server (Project.start with eib.bacnet.* settings) on the KNX bus stand-in,
 * reached by a second BACnet device over the loopback transport at a port of its own.
 */
public class BacNetServer2Test {

	/**
	 * Chosen once when the class loads, from 40000 to 59999, since nextInt(20000) yields 0 to
	 * 19999. The server settings, the client in remote() and the blocking socket in the port test
	 * all use this value.
	 */
	private static final int PORT = 40000 + new Random().nextInt(20000);

	private final Project prj = new Project("bacnet");
	/**
	 * Filled by export() but handed to the project only when start() calls setBacExps, so every
	 * export must be built before start().
	 */
	private final List<BacExp> exps = new ArrayList<BacExp>();
	/**
	 * Written from the bus handler's thread and read by the test thread, hence the copy-on-write
	 * list; entries look like "1/0/4=50".
	 */
	private final List<String> frames = new CopyOnWriteArrayList<String>();
	/**
	 * Parent of every SubGroup made by group(), under main group 1 and middle group 0, which is
	 * why frames show addresses such as 1/0/4.
	 */
	private MidGroup room;
	/**
	 * A string variable exported as an analog value in writesKeepTheRulesOfTheExport, to check how
	 * text converts into a BACnet value.
	 */
	private Variable text;
	private EibConnection bus;
	/**
	 * Created lazily by remote() and terminated in tearDown only if a test asked for a remote
	 * device.
	 */
	private LocalDevice client;

	@Before
	public void setUp() throws Exception {
		MainGroup main = new MainGroup("office", "", 1);
		prj.addGroup(main);
		main.addGroup(room = new MidGroup("room", "", 0));
		Namespace ns = new Namespace("ns", "");
		prj.addNamespace(ns);
		ns.addVariable(text = new Variable("text", "", VarDef.STRING, ""));
		// These keys switch the server on and give its device id and UDP port; remote(12346)
		// depends on this id.
		prj.storageSet("eib.bacnet.server", Boolean.TRUE);
		prj.storageSet("eib.bacnet.device.id", 12346);
		prj.storageSet("eib.bacnet.network.port", PORT);
		// another device on the KNX bus: sees the controller's telegrams and sends its own (to groups
		// that bus-values.properties leaves alone: the bus is shared by all tests)
		bus = EibBus.findInterfaces()[0].connect();
		bus.setActiveMode(EibConnection.MODE_LINK);
		bus.addDataHandler(new HandlerData() {
			public boolean onData(LPDU f) {
				// Only telegrams whose apci is 0x80 are kept, recorded as destination and first
				// data byte; a value of 50 sent to group 1/0/4 becomes "1/0/4=50".
				if (f.npdu.apci == 0x80) frames.add(f.dstAddr + "=" + f.npdu.data[0]);
				return true;
			}
		});
	}

	@After
	public void tearDown() {
		// client stays null when a test never called remote(), so the guard avoids a
		// NullPointerException.
		if (client != null) client.terminate();
		prj.stop();
		bus.close();
	}

	/**
	 * Adds sub group sub under room and sets its EIB type code. group(8, -1) gives a group without
	 * a type, whose object does not come into service.
	 */
	private SubGroup group(int sub, int type) throws Exception {
		SubGroup s = new SubGroup("g" + sub, "", sub);
		room.addGroup(s);
		s.setEibType(type);
		return s;
	}

	/**
	 * Sets the BACnet identity of an export and names it type plus instance; analogValue with
	 * instance 4, for example, is named "analogValue 4". The export is only queued in exps until
	 * start().
	 */
	private BacExp export(BacExp be, int instance, ObjectType type) {
		be.setInstanceNumber(instance);
		be.setObjectType(type);
		be.setName(type + " " + instance);
		exps.add(be);
		return be;
	}

	/**
	 * Both asserts are needed because start(true) can succeed while the BACnet server is not
	 * running, as the port-taken test shows.
	 */
	private void start() {
		prj.setBacExps(exps);
		assertTrue(prj.start(true));
		assertTrue(prj.isBacNetServerRunning());
	}

	/**
	 * The client uses device id 4711 on the same PORT with address reuse, so it can bind beside
	 * the server. getRemoteDeviceBlocking waits for the given device id to answer.
	 */
	private RemoteDevice remote(int deviceId) throws Exception {
		if (client == null) {
			client = new LocalDevice(4711, new DefaultTransport(new IpNetworkBuilder().withPort(PORT).withReuseAddress(true).build()));
			client.initialize();
		}
		return client.getRemoteDeviceBlocking(deviceId);
	}

	/**
	 * Reads the present value from the server's local object, with no network round trip. Called
	 * for an instance that was not exported, it throws a NullPointerException, because
	 * getBacNetObject returns null for it.
	 */
	private Encodable pv(int instance) {
		return prj.getBacNetObject(instance).get(PropertyIdentifier.presentValue);
	}

	/**
	 * Polls c every 20 ms for at most 100 tries (about two seconds), then sleeps 50 ms more so
	 * that related effects can settle. It never fails on timeout; the assertion that follows
	 * reports the problem.
	 */
	private static void until(Callable<Boolean> c) throws Exception {
		for (int i = 0; (i < 100) && !c.call(); i++)
			Thread.sleep(20);
		Thread.sleep(50);
	}

	@Test
	public void eachBacExpIsAnObjectThatFollowsItsKnxGroup() throws Exception {
		// Sixteen types at instances 100 to 115. The first fifteen are expected as objects;
		// multiStateInput, the last, gets instance 115 and is expected to be skipped.
		ObjectType[] types = { ObjectType.analogInput, ObjectType.analogOutput, ObjectType.analogValue, ObjectType.binaryInput,
				ObjectType.binaryOutput, ObjectType.binaryValue, ObjectType.integerValue, ObjectType.positiveIntegerValue,
				ObjectType.largeAnalogValue, ObjectType.timeValue, ObjectType.dateValue, ObjectType.datetimeValue,
				ObjectType.characterstringValue, ObjectType.octetstringValue, ObjectType.bitstringValue, ObjectType.multiStateInput };
		SubGroup any = group(9, 0x0501);
		for (int i = 0; i < types.length; i++)
			export(new BacExp(any), 100 + i, types[i]);
		final SubGroup temp = group(7, 0x0901);
		BacExp ai = export(new BacExp(temp), 7, ObjectType.analogInput);
		ai.setUnits(EngineeringUnits.degreesCelsius);
		ai.setDesc("office");
		ai.setMinValue(-20);
		ai.setMaxValue(60);
		// With poll on startup the server reads group 7 when it starts, which is why 18.5 is
		// written to the bus before start().
		ai.setPollOnStartup(true);
		final SubGroup sw = group(5, 0x0101);
		BacExp bv = export(new BacExp(sw), 3, ObjectType.binaryValue);
		bv.setInactiveText("off");
		bv.setActiveText("on");
		// A second export of the switch group, as an octet string; further down it is expected to
		// carry the raw byte 1.
		export(new BacExp(sw), 10, ObjectType.octetstringValue);
		bus.groupValueWrite(temp.getGroupAddress(), temp.getEibTypeDef().makeEibData(Double.valueOf(18.5)));
		start();

		// types.length - 1 leaves out multiStateInput, whose absence is checked separately.
		for (int i = 0; i < types.length - 1; i++) {
			assertEquals(new ObjectIdentifier(types[i], 100 + i), prj.getBacNetObject(100 + i).getId());
			assertEquals(types[i] + " " + (100 + i), prj.getBacNetObject(100 + i).getObjectName());
		}
		assertNull(prj.getBacNetObject(115));	// a type make() does not handle is not exported
		BACnetObject o = prj.getBacNetObject(7);
		assertEquals(EngineeringUnits.degreesCelsius, o.get(PropertyIdentifier.units));
		assertEquals(new CharacterString("office"), o.get(PropertyIdentifier.description));
		assertEquals(new Real(-20), o.get(PropertyIdentifier.minPresValue));
		assertEquals(new Real(60), o.get(PropertyIdentifier.maxPresValue));
		assertEquals(new CharacterString("on"), prj.getBacNetObject(3).get(PropertyIdentifier.activeText));

		// polled on startup: the bus answers with 18.5, and the object comes into service
		until(() -> new Real(18.5f).equals(pv(7)));
		assertEquals(new Real(18.5f), pv(7));
		// outOfService is expected to read false once the polled value has arrived.
		assertEquals(com.serotonin.bacnet4j.type.primitive.Boolean.FALSE, o.get(PropertyIdentifier.outOfService));
		bus.groupValueWrite(temp.getGroupAddress(), temp.getEibTypeDef().makeEibData(Double.valueOf(19.0)));
		bus.groupValueWrite(sw.getGroupAddress(), sw.getEibTypeDef().makeEibData(Boolean.TRUE));
		// The wait covers only the switch value; the earlier temperature write is assumed to have
		// been handled by then, so pv(7) is checked without a wait of its own.
		until(() -> BinaryPV.active.equals(pv(3)));
		assertEquals(new Real(19.0f), pv(7));
		assertEquals(BinaryPV.active, pv(3));
		assertEquals(new OctetString(new byte[] { 1 }), pv(10));	// the KNX "on" byte
		assertEquals(Arrays.asList(), frames);	// nothing echoed to the bus

		// a setter restarts the running server; stop removes the objects
		prj.setBacNetDeviceId(12347);
		// remote(12347) resolves only if the restarted server now answers under the new device id.
		assertEquals(12347, remote(12347).getInstanceNumber());
		prj.stopBacNetServer();
		assertNull(prj.getBacNetObject(7));
		assertTrue(prj.startBacNetServer());
		// The object rebuilt by startBacNetServer must reach 19.0 again, the last value sent to
		// its group.
		until(() -> new Real(19.0f).equals(pv(7)));
		assertEquals(new Real(19.0f), pv(7));
	}

	@Test
	public void aClientFindsReadsAndWritesTheController() throws Exception {
		// Group 7 gets no bus value here; 21.5 is put into the object directly with
		// writePropertyInternal and then read remotely.
		export(new BacExp(group(7, 0x0901)), 7, ObjectType.analogInput);
		BacExp av = export(new BacExp(group(4, 0x0501)), 4, ObjectType.analogValue);
		av.setMinValue(0);
		av.setMaxValue(100);
		av.setInitValue(new Real(0));
		start();
		prj.getBacNetObject(7).writePropertyInternal(PropertyIdentifier.presentValue, new Real(21.5f));

		RemoteDevice rd = remote(12346);
		SequenceOf<ObjectIdentifier> list = TestBacnetCli.readDeviceObjectList(client, rd);
		// The device object comes first, and analogValue 4 comes before analogInput 7 even though
		// it was exported second.
		assertEquals("[device 12346, analogValue 4, analogInput 7]", list.toString());
		assertEquals(new CharacterString("BACnet - KNX HA gateway"), TestBacnetCli.readDeviceProperty(client, rd, PropertyIdentifier.objectName));
		assertEquals(new CharacterString("analogValue 4"), TestBacnetCli.readDeviceObjectProperty(client, rd, list.get(2), PropertyIdentifier.objectName));
		ObjectIdentifier av4 = new ObjectIdentifier(ObjectType.analogValue, 4);
		assertEquals(new Real(21.5f), TestBacnetCli.readDeviceObjectProperty(client, rd, new ObjectIdentifier(ObjectType.analogInput, 7), PropertyIdentifier.presentValue));
		// A remote write to the analog value is forwarded to its group and seen on the bus as
		// "1/0/4=50".
		TestBacnetCli.writeDeviceObjectProperty(client, rd, av4, PropertyIdentifier.presentValue, new Real(50f));
		until(() -> !frames.isEmpty());
		assertEquals(Arrays.asList("1/0/4=50"), frames);
		assertEquals(new Real(50f), TestBacnetCli.readDeviceObjectProperty(client, rd, av4, PropertyIdentifier.presentValue));
	}

	@Test
	public void writesKeepTheRulesOfTheExport() throws Exception {
		BacExp av = export(new BacExp(group(4, 0x0501)), 4, ObjectType.analogValue);
		av.setMinValue(10);
		av.setMaxValue(90);
		av.setInitValue(new Real(20));
		export(new BacExp(group(6, 0x0501)), 6, ObjectType.analogValue);	// commandable without init value
		export(new BacExp(text), 9, ObjectType.analogValue);
		export(new BacExp(group(8, -1)), 8, ObjectType.analogValue);	// a group without a type
		// A negative init value on a positiveIntegerValue is not used: relinquishDefault is
		// expected to be 0 right after start.
		export(new BacExp(group(3, 0x0501)), 3, ObjectType.positiveIntegerValue).setInitValue(new SignedInteger(-5));
		start();
		assertEquals(new UnsignedInteger(0), prj.getBacNetObject(3).get(PropertyIdentifier.relinquishDefault));
		prj.setBacExps(prj.getBacExps());	// the live list given back keeps its exports
		assertEquals(5, prj.getBacExps().size());
		RemoteDevice rd = remote(12346);
		ObjectIdentifier av4 = new ObjectIdentifier(ObjectType.analogValue, 4), av6 = new ObjectIdentifier(ObjectType.analogValue, 6);

		// range: bounds are inclusive, a value outside is refused and reaches nobody
		TestBacnetCli.writeDeviceObjectProperty(client, rd, av4, PropertyIdentifier.presentValue, new Real(90f));
		try {
			// 90.5 is above the maximum of 90, so the write must fail with a BACnetException and
			// send no frame.
			TestBacnetCli.writeDeviceObjectProperty(client, rd, av4, PropertyIdentifier.presentValue, new Real(90.5f));
			fail("out of range write accepted");
		}
		catch (BACnetException e) {
		}
		assertEquals(new Real(90f), pv(4));
		// relinquish: the init value comes back and goes to the group; without one nothing is sent
		TestBacnetCli.writeDeviceObjectProperty(client, rd, av4, PropertyIdentifier.presentValue, new Null());
		TestBacnetCli.writeDeviceObjectProperty(client, rd, av6, PropertyIdentifier.presentValue, new Real(30f));
		// av6 has no init value, so relinquishing it sends nothing and leaves the present value at
		// 0. The 30 written before it is therefore the third and last frame.
		TestBacnetCli.writeDeviceObjectProperty(client, rd, av6, PropertyIdentifier.presentValue, new Null());
		until(() -> frames.size() >= 3);
		assertEquals(Arrays.asList("1/0/4=90", "1/0/4=20", "1/0/6=30"), frames);
		assertEquals(new Real(20f), pv(4));
		assertEquals(new Real(0f), pv(6));

		// out of service: a value that does not convert, and a group without a type
		com.serotonin.bacnet4j.type.primitive.Boolean no = com.serotonin.bacnet4j.type.primitive.Boolean.FALSE;
		// Group 8 has no type, so its object is never reported as in service.
		assertNotEquals(no, prj.getBacNetObject(8).get(PropertyIdentifier.outOfService));
		// "21.5" converts to 21.5. "warm" cannot convert, so the old value stays and the object
		// leaves service. "22" then brings it back into service with 22.
		text.setData("21.5");
		assertEquals(new Real(21.5f), pv(9));
		text.setData("warm");
		assertEquals(new Real(21.5f), pv(9));
		assertNotEquals(no, prj.getBacNetObject(9).get(PropertyIdentifier.outOfService));
		text.setData("22");
		assertEquals(new Real(22f), pv(9));
		assertEquals(no, prj.getBacNetObject(9).get(PropertyIdentifier.outOfService));
	}

	@Test
	public void aServerWhosePortIsTakenDoesNotRunAndStartsOnceItIsFree() throws Exception {
		export(new BacExp(group(7, 0x0901)), 7, ObjectType.analogInput);
		// setBacExps is called directly because start() would assert that the server is running.
		prj.setBacExps(exps);
		DatagramSocket taken = new DatagramSocket(PORT);
		try {
			assertTrue(prj.start(true));
			assertFalse(prj.isBacNetServerRunning());
			assertNull(prj.getBacNetObject(7));
		}
		finally {
			taken.close();
		}
		assertTrue(prj.startBacNetServer());
		assertTrue(prj.isBacNetServerRunning());
		assertEquals(12346, remote(12346).getInstanceNumber());
	}

	@Test
	public void aRemoteWriteReachesTheWrittenObject() throws Exception {
		final List<String> written = new CopyOnWriteArrayList<String>();
		LocalDevice server = new LocalDevice(1234567, new DefaultTransport(new IpNetworkBuilder().withPort(PORT).withReuseAddress(true).build()));
		// The test relies on PresentValueWrittenProcessor, added as a listener, to route remote
		// present value writes to presentValueWritten in each object below.
		server.getEventHandler().addListener(new PresentValueWrittenProcessor());
		new AnalogValueObject(server, 2, "av", 1f, EngineeringUnits.noUnits, false) {
			public <T extends Encodable> void presentValueWritten(Address from, T value) {
				written.add(getObjectName() + "=" + value);
			}
		};
		new BinaryValueObject(server, 1, "bv", BinaryPV.active, false) {
			public <T extends Encodable> void presentValueWritten(Address from, T value) {
				written.add(getObjectName() + "=" + value);
			}
		};
		server.initialize();
		try {
			RemoteDevice rd = remote(1234567);
			ObjectIdentifier av2 = new ObjectIdentifier(ObjectType.analogValue, 2);
			TestBacnetCli.writeDeviceObjectProperty(client, rd, av2, PropertyIdentifier.presentValue, new Real(77.5f));
			TestBacnetCli.writeDeviceObjectProperty(client, rd, new ObjectIdentifier(ObjectType.binaryValue, 1), PropertyIdentifier.presentValue, BinaryPV.inactive);
			// This write changes objectName rather than the present value, so it must not appear
			// in written, leaving exactly two entries.
			TestBacnetCli.writeDeviceObjectProperty(client, rd, av2, PropertyIdentifier.objectName, new CharacterString("av2"));
			assertEquals(Arrays.asList("av=77.5", "bv=inactive"), written);
		}
		finally {
			// Terminating in finally frees PORT even when an assertion fails; the client is
			// terminated separately by tearDown.
			server.terminate();
		}
	}
}
