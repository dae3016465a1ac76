/*
 * Exercises a Project's services beyond the bus model. These are the storage file keyed by project
 * uuid, settings kept in that storage, events sent to top-level components, the runtime log,
 * load-definition and UI callbacks, and, once started, the remote registry and the KNXnet/IP
 * server. Each test gets a fresh temporary directory for the project XML and the storage files,
 * and the directory is removed afterwards. reload saves and reloads with the same prefix to model
 * a restart, eibNet reads the private server field by reflection, and waitFor polls a condition
 * every 20 ms until a deadline. Recorders and anonymous callbacks append to the shared list seen,
 * which tests compare with expected sequences.
 */
package com.welrator.eib;

import static org.junit.Assert.*;

import com.welrator.eib.ctrl.Inverter;
import com.welrator.eib.ui.ButToggle;
import com.welrator.eib.ui.UIComponent;
import com.welrator.eib.ui.UIFactoryIface;
import com.welrator.eibbus.BCU;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.EibConnection;
import com.welrator.eibnet.spi.EibNetServer2Impl;
import com.welrator.embed.gui.Setup;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.registry.Registry;
import com.welrator.tp.comp.Color;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The services of a project: persistent storage, settings, events, idle tasks, runtime log,
 * notify handlers, upper-layer callbacks, and, on a running project, the remote UI registry and
 * the KNXnet/IP server (stubs/eibnet) on the bus stand-in.
 */
public class ProjectServicesTest {
	private File dir;
	private String prefix;
	/**
	 * Callbacks from project threads append here, hence the synchronized wrapper.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// A fresh directory under /tmp for each test; tearDown deletes its files, then the
		// directory, and clears the Setup file property.
		dir = Files.createTempDirectory(new File("/tmp").toPath(), "prjsrv").toFile();
		prefix = new File(dir, "pstorage").getPath();
	}

	@After
	public void tearDown() {
		System.clearProperty(Setup.FILE_PROPERTY);
		// Only one level is deleted, since the tests write plain files here and no subdirectories.
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	/** A restart: the project XML (with its uuid) is loaded again with the same storage prefix. */
	private Project reload(Project p) throws Exception {
		String xml = new File(dir, "prj.xml").getPath();
		p.saveProject(xml);
		// The uuid is kept in the XML, so the reloaded project opens the same prefix.uuid.xml
		// storage file.
		return Project.loadProject(xml, prefix);
	}

	private static EibNetServer2Impl eibNet(Project p) throws Exception {
		// The server is reached through its private field, so the name here must match that field.
		java.lang.reflect.Field f = Project.class.getDeclaredField("eibNetServer");
		f.setAccessible(true);
		return (EibNetServer2Impl)f.get(p);
	}

	public static void waitFor(String what, long millis, java.util.function.BooleanSupplier cond) throws Exception {
		// The condition is checked first, so one that already holds returns at once; fail throws
		// and ends the loop.
		long end = System.currentTimeMillis()+millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis()>end)
				fail("timed out waiting for "+what);
			Thread.sleep(20);
		}
	}

	/**
	 * Adds log calls to seen as "log", the level, a colon and the message, and control calls as
	 * "ctrl" plus the command.
	 */
	private class Recorder implements RtLog {
		public void rtLog(int level, Object src, Object data, String message) {
			seen.add("log"+level+":"+message);
		}

		public void rtLogCtrl(int command, Object data) {
			seen.add("ctrl"+command);
		}
	}

	@Test
	public void storageKeepsValuesPerProjectUuidAndBesideTheProjectFile() throws Exception {
		// values set before storage opens are read-only ones, saved with the project XML
		Project p = new Project("st");
		p.storageSet("ro.a", "A");
		p.storageSet("ro.b", "B");
		// After the reload nothing has changed since storage opened, so the modified mark is
		// clear.
		p = reload(p);
		assertEquals("A", p.storageGet("ro.a"));
		assertFalse(p.storageIsModified());

		ObjId id = new ObjId(4711);
		p.storageSet("k", new Integer(1));
		// A per-object key is stored under the object's id number and a dot, so the plain key
		// 4711.k reads it too.
		p.storageSet(id, "k", "per-object");
		p.storageSet("gone", "x");
		assertEquals("x", p.storageRemove("gone"));
		p.storageSet("ro.a", "A2");	// rw value hides the ro one
		assertEquals("per-object", p.storageGet("4711.k"));
		assertTrue(p.storageIsModified());
		p.storageFlush();
		// storageGetFileName joins the prefix, the project uuid and .xml.
		File file = new File(p.storageGetFileName(prefix));
		assertEquals(new File(prefix+"."+p.getProjectUUID()+".xml"), file);
		assertTrue(file.exists());
		assertFalse("a flush clears the modified mark", p.storageIsModified());

		p = reload(p);
		assertEquals(new Integer(1), p.storageGet("k"));
		assertEquals("per-object", p.storageGet(id, "k"));
		assertNull(p.storageGet("gone"));
		// The rw value wins over the ro value from the XML, and ro.b, never overwritten, still
		// reads its ro value.
		assertEquals("A2", p.storageGet("ro.a"));
		assertEquals("B", p.storageGet("ro.b"));
		assertEquals("per-object", p.storageRemove(id, "k"));
		assertNull(p.storageGet(id, "k"));

		// removing a read-only key masks it, and the mask survives a restart
		p.storageFlush();
		p = reload(p);
		// ro.b exists only as read-only, so removing it stores a mask, which has to be flushed to
		// outlive the reload.
		p.storageRemove("ro.b");
		assertNull(p.storageGet("ro.b"));
		p.storageFlush();
		p = reload(p);
		assertNull(p.storageGet("ro.b"));
		assertEquals("A2", p.storageGet("ro.a"));

		// another project's storage file imported
		Project q = new Project("other", new File(dir, "other").getPath());
		// Importing brings over the rw values and the ro values seen through the file, and it
		// marks q as modified.
		assertTrue(q.storageImport(file.getPath()));
		assertEquals(new Integer(1), q.storageGet("k"));
		assertEquals("A2", q.storageGet("ro.a"));
		assertTrue(q.storageIsModified());
	}

	@Test
	public void settingsAreKeptInStorageAcrossARestart() throws Exception {
		Project p = new Project("set", prefix);
		// The defaults are local address 0.0.127 and a long push delay of 0.5.
		assertEquals(new EibAddr(0, 0, 0x7F), p.getEibLocalAddress());
		assertEquals(0.5, p.getLongPushDelay(), 0.0);
		p.setEibLocalAddress(new EibAddr(1, 1, 250));
		p.setEibSendDelay(800);	// clamped to 500
		p.setLongPushDelay(0.8);
		try {
			// A group address is refused here; the call ends in a NullPointerException, which the
			// test expects.
			p.setEibLocalAddress(new EibAddr(true, 1, 0, 1));
			fail("group address taken as local address");
		}
		catch (NullPointerException e) {
		}

		// All three settings come back after a reload with the same prefix.
		p = reload(p);
		assertEquals(new EibAddr(1, 1, 250), p.getEibLocalAddress());
		assertEquals(500, p.getEibSendDelay());
		assertEquals(0.8, p.getLongPushDelay(), 0.0);

		// latitude and longitude come from Setup, with Project's defaults
		File setup = new File(dir, "setup.properties");
		try (FileWriter w = new FileWriter(setup)) {
			w.write("LOCALE_LATITUDE=48.1\n");
		}
		// Setup reads the file named by this property, and tearDown clears it again.
		System.setProperty(Setup.FILE_PROPERTY, setup.getPath());
		assertEquals(48.1, p.getLatitude(), 0.0);
		// Only the latitude is in the file, so the longitude falls back to 23.3.
		assertEquals(23.3, p.getLongitude(), 0.0);
	}

	@Test
	public void eventsReachEveryComponentOncePerHint() throws Exception {
		Project p = new Project("ev");
		// Each top-level kind records its events, and the expected list fixes the order sendEvent
		// visits them in: areas, groups, virtual devices, namespaces, load definitions, external
		// devices.
		p.addArea(new Area("a", "", 1) {
			public void onCtrl(long hint, int event, Object data, int ttl) { seen.add("area"+event); }
		});
		p.addGroup(new MainGroup("m", "", 1) {
			public void onCtrl(long hint, int event, Object data, int ttl) { seen.add("group"+event); }
		});
		p.addVDevice(new VDevice(new Inverter()) {
			public void onCtrl(long hint, int event, Object data, int ttl) { seen.add("vdev"+event); }
		});
		p.addNamespace(new Namespace("ns", "") {
			public void onCtrl(long hint, int event, Object data, int ttl) { seen.add("ns"+event); }
		});
		p.addLoadDef(new LoadDef("ld", new ObjId(1)) {
			public void onCtrl(long hint, int event, Object data, int ttl) { seen.add("load"+event); }
		});
		p.addExtDevice(new ExtDevice("ext", "") {
			public void onCtrl(long hint, int event, Object data, int ttl) { seen.add("ext"+event); }
		});

		// The two-argument form picks the hint itself.
		p.sendEvent(100, p);
		assertEquals(List.of("area100", "group100", "vdev100", "ns100", "load100", "ext100"), seen);
		seen.clear();
		// A hint one minute ahead of the clock, so the form without a hint has to go above it.
		long hint = System.currentTimeMillis()+60000L;
		p.sendEvent(hint, 10, p, 32);
		p.sendEvent(hint, 11, p, 32);	// same hint: dropped
		p.sendEvent(1, p);	// the clock is behind the last hint: the hint still increases
		assertEquals(List.of("area10", "group10", "vdev10", "ns10", "load10", "ext10",
				"area1", "group1", "vdev1", "ns1", "load1", "ext1"), seen);
	}

	@Test
	public void runtimeLogPassesEnabledLevelsAndKeepsLevelsInStorage() throws Exception {
		Project p = new Project("rt", prefix);
		p.attachRtLogger(new Recorder());
		Recorder twice = new Recorder();
		p.attachRtLogger(twice);
		// Attaching the same Recorder a second time still counts it once; with the first Recorder,
		// each passed call shows up twice.
		p.attachRtLogger(twice);
		assertTrue(p.getEnableRtLogLevel(2));	// enabled by default
		assertFalse(p.getAlarmRtLogLevel(2));	// alarms off by default
		p.setEnableRtLogLevel(2, false);
		p.setAlarmRtLogLevel(3, true);
		// Of these calls only level 1 reaches the loggers: 0 and 6 never do, and 2 was switched
		// off.
		p.rtLog(0, p, "zero");
		p.rtLog(1, p, "one");
		p.rtLog(2, p, "two");
		p.rtLog(6, p, "six");	// no such level
		// Control calls do not depend on the level switches.
		p.rtLogCtrl(3, null);
		assertEquals(List.of("log1:one", "log1:one", "ctrl3", "ctrl3"), seen);
		seen.clear();
		p.detachRtLogger(twice);
		// A negative level is passed through as given.
		p.rtLog(-3, p, null, "m3");
		assertEquals(List.of("log-3:m3"), seen);

		// The levels live in storage, so they must be flushed to outlive the reload.
		p.storageFlush();
		p = reload(p);
		assertFalse(p.getEnableRtLogLevel(2));
		assertTrue(p.getEnableRtLogLevel(1));
		assertTrue(p.getAlarmRtLogLevel(3));
		// An unknown level still reads as disabled after the reload.
		assertFalse(p.getEnableRtLogLevel(6));
	}

	@Test
	public void loadDefUpdaterAndUiStateListenerAreTold() throws Exception {
		Project p = new Project("up");
		MainGroup m = new MainGroup("m", "", 1);
		MidGroup mi = new MidGroup("mi", "", 0);
		SubGroup s = new SubGroup("s", "", 5);
		p.addGroup(m);
		m.addGroup(mi);
		mi.addGroup(s);
		s.setEibType(0x0901);
		// The load definition takes the group as its consumer.
		LoadDef ld = new LoadDef("heater", s.getId());
		p.addLoadDef(ld);
		p.setLoadDefUpdater(new Project.LoadDefUpdater() {
			public void loadDefUpdate(LoadDef loadDef, Number value) { seen.add(loadDef.getName()+"="+value); }
			public void loadDefUpdate(LoadDef loadDef, String value) { seen.add(loadDef.getName()+"='"+value+"'"); }
		});
		// A Number value goes to the Number overload, and the String overload is not called.
		assertTrue(ld.sendTestLoad(new Double(21.5)));
		assertEquals(List.of("heater=21.5"), seen);
		seen.clear();

		// The button is created through the project, so its state changes go to the listener set
		// next.
		ButToggle but = (ButToggle)p.newUIComponent(ButToggle.class);
		p.setUiStateListener(new Project.UiStateListener() {
			public boolean onChangeText(UIComponent ui, String o, String n) { seen.add("text "+n); return false; }
			public boolean onChangeState(UIComponent ui, int o, int n) { seen.add("state "+o+">"+n); return false; }
			public boolean onChangeAnalog(UIComponent ui, double o, double n) { return false; }
			public boolean onChangeColor(UIComponent ui, Color o, Color n) { return false; }
			public boolean onChangeWhite(UIComponent ui, int o, int n) { return false; }
			public boolean onChangeDate(UIComponent ui, Calendar o, Calendar n) { return false; }
			public boolean onChangeTime(UIComponent ui, Calendar o, Calendar n) { throw new IllegalStateException("logged"); }
		});
		// One click toggles the state from 0 to 1, and onChangeState gets both values.
		but.onClick(null, 0, true);
		assertEquals(List.of("state 0>1"), seen);
		// The listener's onChangeTime throws; the project catches the exception and still returns
		// true.
		assertTrue(p.onChangeTime(but, null, null));	// a failing listener is logged only
	}

	@Test
	public void runningProjectBindsRemoteUiAndDrivesKnxNetIpServer() throws Exception {
		Project p = new Project("run", prefix);
		// Set before start, so the remote factory reports it and storage holds it under
		// long.push.delay.
		p.setLongPushDelay(0.7);
		p.newUIComponent(ButToggle.class);
		p.attachRtLogger(new Recorder());
		assertNull(p.getRmiRegistry());
		// start(true) creates the registry, which was null before.
		assertTrue(p.start(true));
		try {
			assertTrue(seen.contains("ctrl1"));	// loggers started

			// remote UI registry, reachable by lookup
			Registry reg = p.getRmiRegistry();
			UIFactoryIface ui = (UIFactoryIface)reg.lookup("RmiUIFactory");
			assertArrayEquals(p.getUIComponentIds(), ui.getUIComponentIds());
			assertEquals(1, ui.getUIComponentIds().length);
			assertEquals(0, ui.getMacroCommands().length);
			assertEquals(0.7, ui.getLongPushDelay(), 0.0);
			// The ultra-long push delay is not set here, so 2.5 is its default.
			assertEquals(2.5, ui.getUltraLongPushDelay(), 0.0);
			assertEquals(0.7, ui.storageGet("long.push.delay"));
			// Remote callers cannot create components, so the factory answers null.
			assertNull(ui.newUIComponent(ButToggle.class));	// read-only remotely
			assertSame(Setup.getInstance(), reg.lookup("RmiSetup"));

			// KNXnet/IP server: created with the bus connection, serving only when switched on
			EibNetServer2Impl net = eibNet(p);
			EibConnection con = net.getEib();
			assertNotNull(con);
			assertTrue(con.isConnected());
			// The server holds a live connection from start but does not serve until it is
			// switched on.
			assertFalse(net.isRunning());
			p.setEibNetServerEnabled(true);
			assertTrue(net.isRunning());

			// the local address is programmed again on the live connection
			p.setEibLocalAddress(new EibAddr(1, 1, 42));
			// The address table must already start with the bytes for 1.1.42, so the new address
			// went to the live connection at once.
			assertArrayEquals(new byte[] {0x11, 42}, con.readMemory(BCU.ADDR_TAB, 2));

			// a delayed flush is done by the worker
			p.storageSet("delayed", "yes");
			// A delayed flush leaves the write to the worker; the file is deleted first so only
			// that later write can bring it back.
			p.storageFlush(100);
			File file = new File(p.storageGetFileName(prefix));
			file.delete();
			waitFor("delayed flush", 3000, () -> file.exists());

			// Stop ends the server, drops its connection, unbinds the registry and sends ctrl2 to
			// the loggers.
			p.stop();
			assertFalse(net.isRunning());
			assertNull(net.getEib());
			assertNull(p.getRmiRegistry());
			try {
				reg.lookup("RmiUIFactory");
				fail("registry still answers after stop");
			}
			catch (RemoteException e) {
			}
			assertEquals("ctrl2", seen.get(seen.size()-1));	// loggers stopped

			// a restart reuses the server and hands it the new connection
			assertTrue(p.start(true));
			// The same server object is kept across stop and start.
			assertSame(net, eibNet(p));
			assertTrue(net.isRunning());
			assertNotNull(net.getEib());
			assertTrue(net.getEib().isConnected());
		}
		finally {
			p.stop();
		}
	}

	@Test
	public void aProjectStartedAgainAfterTheBusDroppedRunsOneScheduler() throws Exception {
		Project p = new Project("again");
		// Taking a baseline first makes the check relative to the scheduler threads that already
		// exist.
		int before = schedulers();
		assertTrue(p.start(false));
		try {
			// Closing the connection under the running project makes its worker end.
			eibNet(p).getEib().close();
			waitFor("worker ends with the bus", 5000, () -> !p.isRunning());
			// After the second start exactly one more scheduler thread runs than before the first
			// start.
			assertTrue(p.start(false));
			assertEquals(before + 1, schedulers());
		}
		finally {
			p.stop();
		}
	}

	/**
	 * Counts live threads whose name matches exactly.
	 */
	private static int schedulers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Project.Scheduler"))
				n++;
		return n;
	}

	@Test
	public void idleTasksRunEverySecondAndTheBusIsHandedOverOnReconnect() throws Exception {
		Project p = new Project("idle");
		// The area counts down on event 1, which the test takes as the worker having started; idle
		// tasks are registered only after it.
		java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
		p.addArea(new Area("a", "", 1) {
			public void onCtrl(long hint, int event, Object data, int ttl) { if (event==1) started.countDown(); }
		});
		assertTrue(p.start(true));
		try {
			// the worker clears the idle list as it starts
			assertTrue(started.await(3, java.util.concurrent.TimeUnit.SECONDS));
			AtomicInteger forever = new AtomicInteger(), twice = new AtomicInteger();
			long registered = System.currentTimeMillis();
			// An idle task that returns true stays registered, and one that returns false is
			// removed after that run.
			p.registerIdle(new Namespace("f", "") {
				public boolean onIdle() { forever.incrementAndGet(); return true; }
			});
			p.registerIdle(new Namespace("t", "") {
				// Returns true on the first run and false on the second, so it runs exactly twice.
				public boolean onIdle() { return twice.incrementAndGet()<2; }
			});

			// the bus drops: the server is detached, and gets the new connection after a reconnect
			EibNetServer2Impl net = eibNet(p);
			EibConnection first = net.getEib();
			first.close();
			// The server must lose the connection within 2.5 s and get a different one within 8 s.
			waitFor("detach", 2500, () -> net.getEib()==null);
			waitFor("reconnect", 8000, () -> net.getEib()!=null);
			assertNotSame(first, net.getEib());
			assertTrue(net.getEib().isConnected());

			waitFor("idle runs", 10000, () -> forever.get()>=4);
			int n = forever.get();
			// at most one run a second, plus one
			assertTrue("idle runs: "+n, n<=(System.currentTimeMillis()-registered)/1000+1);
			assertEquals(2, twice.get());
		}
		finally {
			p.stop();
		}
	}
}
