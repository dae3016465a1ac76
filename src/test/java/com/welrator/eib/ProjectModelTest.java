/*
 * build assembles one small project through the public API, and each test starts from a fresh copy
 * of it. The project holds an area, a line and a device whose object is on group 1/0/2, a float
 * variable linked through an Inverter to that group, and a load definition with one schedule. The
 * tests save and reload it, run the checker and the dump, try duplicate addresses and names, add
 * and remove links, push values through the group and watch notify handlers. count walks an
 * iterator to its end and is also used by other test classes of the package.
 */
package com.welrator.eib;

import static org.junit.Assert.*;

import com.welrator.eib.ctrl.Inverter;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.data.EibDataRaw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The project model built through the API: save/load, checkProject, dumpProject, duplicate
 * rules, links and the values that flow through groups.
 */
public class ProjectModelTest {

	/**
	 * Holds the built project and the parts tests reach by reference, so their ids can be compared
	 * with a loaded copy.
	 */
	static class Built {
		Project prj;
		Area area;
		Device dev;
		DeviceObject obj;
		MainGroup main;
		SubGroup sg;
		Namespace ns;
		Variable var;
		VDevice inv;
		LoadDef ld;
	}

	/**
	 * Area 1 / line 1 / device 5 with object #0 on group 1/0/2 (9.001); Variable ns.a ->
	 * Inverter -> 1/0/2; a LoadDef on the Variable with one schedule.
	 */
	static Built build() throws EibException {
		Built b = new Built();
		b.prj = new Project("test");
		b.area = new Area("A", "area", 1);
		b.prj.addArea(b.area);
		Line line = new Line("L", "line", 1);
		b.area.addLine(line);
		b.dev = new Device("D", "dev", 5);
		line.addDevice(b.dev);
		b.obj = new DeviceObject("Temp", "temperature", 0);
		b.dev.addObject(b.obj);

		b.main = new MainGroup("M", "main", 1);
		MidGroup mid = new MidGroup("m", "mid", 0);
		b.main.addGroup(mid);
		b.prj.addGroup(b.main);
		b.sg = new SubGroup("T", "temp", 2);
		// 0x0901 is the type later read back as 9.001.
		b.sg.setEibType(0x0901);
		mid.addGroup(b.sg);
		// The object joins the group, which after loading is its send group.
		b.obj.addSubGroup(b.sg);

		b.ns = new Namespace("ns", "vars");
		b.var = new Variable("a", "var a", VarDef.FLOAT, Double.valueOf(0));
		b.ns.addVariable(b.var);
		b.prj.addNamespace(b.ns);

		b.inv = new VDevice(new Inverter());
		b.prj.addVDevice(b.inv);
		// Links name their ends by id, with a port name on the virtual device and null for the
		// variable and the group: var to in, then out to the group.
		b.prj.addVLink(new VLink(b.var.getId(), null, b.inv.getId(), "in"));
		b.prj.addVLink(new VLink(b.inv.getId(), "out", b.sg.getId(), null));

		b.ld = new LoadDef("load a", b.var.getId());
		b.prj.addLoadDef(b.ld);
		// A single time schedule at 7:30 is attached to the load definition by its id.
		b.prj.setSchedule(new Schedule(b.ld.getId(), Schedule.TYPE_TIME, 0, new TimeAbs(7, 30, 0x3e), 0, Double.valueOf(3)));
		return b;
	}

	@Test
	public void savedProjectLoadsBackWithSameObjectsAddressesAndLinks() throws Exception {
		Built b = build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.prj.saveProject(out, true);

		Project p = Project.loadProject(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(b.prj.getProjectUUID(), p.getProjectUUID());
		assertEquals(1, p.getVersion());

		Device dev = (Device) p.get(b.dev.getId());
		assertEquals(new EibAddr(1, 1, 5), dev.getAddress());
		// Device and group addresses are registered in the project, so a lookup by EibAddr gives
		// the same object as a lookup by id.
		assertSame(dev, p.get(new EibAddr(1, 1, 5)));
		SubGroup sg = (SubGroup) p.get(new EibAddr(true, 1, 0, 2));
		assertEquals(b.sg.getId(), sg.getId());
		// Only the first five characters are compared, since the display name continues after the
		// type number.
		assertEquals("9.001", sg.getEibTypeDef().getDisplayName().substring(0, 5));
		DeviceObject obj = (DeviceObject) p.get(b.obj.getId());
		assertSame(sg, obj.getSendGroup());
		assertEquals(1, p.getDeviceObjectGroups(sg.getId()).size());
		assertEquals("a", ((Variable) p.get(b.var.getId())).getName());
		assertEquals(b.main.getId(), p.getGroupByAddr(1).getId());

		LoadDef ld = p.getLoadDef(b.ld.getId());
		// The load definition resolves its consumer id to the loaded variable object itself.
		assertSame(p.get(b.var.getId()), ld.getConsumer());
		assertEquals(1, p.getSchedules(ld.getId()).length);

		// the links are live again: ns.a -> Inverter -> 1/0/2
		assertEquals(2, count(p.getVLinks()));
		VDevice inv = p.getVDevice(b.inv.getId());
		assertTrue(inv.getVDevice() instanceof Inverter);
		assertEquals(1, count(p.getVLinks(inv.getId(), null)));
		((Variable) p.get(b.var.getId())).setData(Double.valueOf(2.5));
		// The Inverter negates, so 2.5 on the variable arrives as -2.5 on the group.
		assertEquals(Double.valueOf(-2.5), sg.getData());

		// loading again gives the same text (nothing lost or doubled)
		ByteArrayOutputStream out2 = new ByteArrayOutputStream();
		p.saveProject(out2, false);
		// Equal lengths show that nothing was added or dropped in the round trip; the content
		// itself is not compared.
		assertEquals(out.toString("UTF-8").length(), out2.toString("UTF-8").length());
	}

	@Test
	public void checkProjectReportsBrokenLinkAndUntypedGroup() throws Exception {
		Built b = build();
		assertEquals(Arrays.asList(new String[0]), Arrays.asList(b.prj.checkProject()));

		// Removing the namespace leaves the variable-to-Inverter link and the load definition
		// pointing at a missing id, and the new sub group has no EIB type.
		b.prj.removeNamespace(b.ns);
		SubGroup untyped = new SubGroup("U", "no type", 9);
		b.main.getGroupByAddr(0).addGroup(untyped);

		List res = Arrays.asList(b.prj.checkProject());
		// Three messages are expected, in the order group types, links, load definitions; the
		// Inverter-to-group link is still whole and adds none.
		assertEquals(res.toString(), 3, res.size());
		assertTrue(res.toString(), ((String) res.get(0)).startsWith("EIB type is not defined for Sub Group: 1/0/9"));
		assertTrue(res.toString(), ((String) res.get(1)).startsWith("Link without source producer: ?"));
		assertTrue(res.toString(), ((String) res.get(2)).startsWith("Load Def without attached consumer"));
	}

	@Test
	public void dumpProjectListsTheParts() throws Exception {
		Built b = build();
		// The totals and the device and group lines are matched whole, including their eight-space
		// indent, while the link lines are only searched in the joined text.
		List res = Arrays.asList(b.prj.dumpProject(true, true, true, true));
		String all = res.toString();
		assertTrue(all, res.contains("=== Total Areas=1 Lines=1 Devices=1 ==="));
		assertTrue(all, res.contains("=== Total Groups Main=1 Middle=1 Sub=1 ==="));
		assertTrue(all, res.contains("=== Total Virtual Devices=1 ==="));
		assertTrue(all, res.contains("        Device: 1.1.5 D (id=" + b.dev.getId() + ")"));
		assertTrue(all, res.contains("        Sub: 1/0/2 T (id=" + b.sg.getId() + ")"));
		assertTrue(all, all.contains("ns.a -> " + b.inv.getDisplayName() + ".in"));
		assertTrue(all, all.contains(b.inv.getDisplayName() + ".out -> 1/0/2 T"));
	}

	@Test
	public void takenAddressesAndNamesAreRefused() throws Exception {
		Built b = build();
		try {
			// Area 1 is already taken by build; the counts at the end show that refused calls add
			// nothing.
			b.prj.addArea(new Area("A2", "", 1));
			fail("area");
		} catch (EibDuplicateAddressException expected) {}
		try {
			b.prj.addGroup(new MainGroup("M2", "", 1));
			fail("main group");
		} catch (EibDuplicateAddressException expected) {}
		try {
			b.main.addGroup(new MidGroup("m2", "", 0));
			fail("middle group");
		} catch (EibDuplicateAddressException expected) {}
		try {
			b.main.getGroupByAddr(0).addGroup(new SubGroup("T2", "", 2));
			fail("sub group");
		} catch (EibDuplicateAddressException expected) {}
		try {
			b.prj.addNamespace(new Namespace("ns", ""));
			fail("namespace");
		} catch (EibDuplicateNameException expected) {}
		try {
			// A second load definition on the same consumer is refused as a duplicate address, not
			// as a duplicate name.
			b.prj.addLoadDef(new LoadDef("again", b.var.getId()));
			fail("load def");
		} catch (EibDuplicateAddressException expected) {}
		assertEquals(1, count(b.prj.getAreas()));
		assertEquals(1, count(b.prj.getGroups()));
		assertEquals(1, count(b.prj.getNamespaces()));
	}

	@Test
	public void linksAreCheckedAndRemovingADeviceRemovesItsLinks() throws Exception {
		Built b = build();
		try {
			// The Inverter has no port named nosuch.
			b.prj.addVLink(new VLink(b.inv.getId(), "nosuch", b.sg.getId(), null));
			fail("unknown node");
		} catch (EibInvalidLinkException expected) {}
		SubGroup time = new SubGroup("time", "", 3);
		time.setEibType(0x0A01);	// 10.001 time of day
		b.main.getGroupByAddr(0).addGroup(time);
		try {
			// A float variable cannot feed a time-of-day group.
			b.prj.addVLink(new VLink(b.var.getId(), null, time.getId(), null));
			fail("float to time");
		} catch (EibNotCompatibleLinkException expected) {}
		// Neither refused link was kept.
		assertEquals(2, count(b.prj.getVLinks()));

		// an added link carries values at once, and adding it again changes nothing
		b.var.setData(Double.valueOf(1));
		assertEquals(Double.valueOf(-1), b.sg.getData());
		assertTrue(((VLink) b.prj.getVLinks().next()).createLink());
		// Removing the virtual device drops both links that touch it and unregisters its id.
		b.prj.removeVDevice(b.inv);
		assertEquals(0, count(b.prj.getVLinks()));
		assertNull(b.prj.get(b.inv.getId()));
		// the removed links no longer carry values
		b.var.setData(Double.valueOf(4));
		// -1 is the value from before the removal, unchanged.
		assertEquals(Double.valueOf(-1), b.sg.getData());
	}

	@Test
	public void groupsCarryBusValuesToConsumersAndObjectsUseTheirGroups() throws Exception {
		Built b = build();
		Variable v = new Variable("t", "", VarDef.FLOAT, null);
		b.ns.addVariable(v);
		// After this the object's consumer is its group, not the variable, and the variable is fed
		// through the group.
		b.obj.addConsumer(v);
		assertSame(b.sg, b.obj.getConsumer());

		b.sg.onWrite(new EibDataRaw(new byte[] { 0x0c, 0x33 }, false));	// 9.001 21.5
		assertEquals(Double.valueOf(21.5), v.getData());
		// This frame differs from the first only in its last byte, and the variable follows with
		// 21.52; a read response reaches consumers just as a write does.
		b.sg.onReadResponse(new EibDataRaw(new byte[] { 0x0c, 0x34 }, false));
		assertEquals(Double.valueOf(21.52), v.getData());

		// a value sent to the group reaches its other consumers too
		b.obj.getConsumer().setData(Double.valueOf(20));
		assertEquals(Double.valueOf(20), v.getData());

		// moving the main group moves the registered group address
		b.main.setAddr(3);
		assertNull(b.prj.get(new EibAddr(true, 1, 0, 2)));
		assertSame(b.sg, b.prj.get(new EibAddr(true, 3, 0, 2)));
	}

	@Test
	public void notifyHandlersSeeAddModifyAndRemove() throws Exception {
		Project prj = new Project("n");
		final StringBuilder sb = new StringBuilder();
		// Records each call as context, sign and display name, plus the hint for a modify.
		EibObjectsNotifyHandler h = new EibObjectsNotifyHandler() {
			public void onAddEibObj(Object ctx, Project p, EibObj obj) {
				sb.append(ctx).append("+").append(obj.getDisplayName()).append(";");
			}
			public void onRemoveEibObj(Object ctx, Project p, EibObj obj) {
				sb.append(ctx).append("-").append(obj.getDisplayName()).append(";");
			}
			public void onModifyEibObj(Object ctx, Project p, EibObj obj, int hint) {
				sb.append(ctx).append("*").append(obj.getDisplayName()).append(hint).append(";");
			}
		};
		prj.attachNotifyHandler(h, "x");
		// The same handler attached again keeps one registration with the new context, so every
		// entry below starts with h.
		prj.attachNotifyHandler(h, "h");	// only the context is replaced
		Area area = new Area("A", "", 1);
		Line line = new Line("L", "", 2);
		area.addLine(line);
		assertEquals("", sb.toString());	// nothing is told before the area joins the project
		prj.addArea(area);
		line.setName("L2");
		prj.removeArea(area);
		// Adding the area reports the area, then its line. The rename gives hint 1 right after the
		// new name L2. Removal reports the line before the area.
		assertEquals("h+1.*.* A;h+1.2.* L;h*1.2.* L21;h-1.2.* L2;h-1.*.* A;", sb.toString());
		// The line is unregistered along with its area.
		assertNull(prj.get(line.getId()));
		Namespace ns = new Namespace("ns", "");
		Variable a = new Variable("a", "", VarDef.FLOAT, 0.0), b = new Variable("b", "", VarDef.FLOAT, 0.0);
		ns.addVariable(a);
		ns.addVariable(b);
		prj.addNamespace(ns);
		sb.setLength(0);
		prj.addVLink(new VLink(a.getId(), null, b.getId(), null));
		assertEquals("h+ns.a -> ns.b;", sb.toString());	// told once, though addVLink attaches the link twice
		// a handler that detaches itself while being told: the handlers after it are still told
		prj.attachNotifyHandler(new EibObjectsNotifyHandler() {
			public void onAddEibObj(Object ctx, Project p, EibObj obj) {
				p.detachNotifyHandler(this);
			}
			public void onRemoveEibObj(Object ctx, Project p, EibObj obj) {
			}
			public void onModifyEibObj(Object ctx, Project p, EibObj obj, int hint) {
			}
		}, "self");
		prj.attachNotifyHandler(new EibObjectsNotifyHandler() {
			public void onAddEibObj(Object ctx, Project p, EibObj obj) {
				sb.append(ctx).append("+").append(obj.getDisplayName()).append(";");
			}
			public void onRemoveEibObj(Object ctx, Project p, EibObj obj) {
			}
			public void onModifyEibObj(Object ctx, Project p, EibObj obj, int hint) {
			}
		}, "last");
		// h is detached before the add, so only last records it; last is still called although the
		// handler before it detached itself during the same notify.
		prj.detachNotifyHandler(h);
		prj.addArea(new Area("Z", "", 2));
		assertFalse(sb.toString(), sb.toString().contains("h+2"));
		assertTrue(sb.toString(), sb.toString().endsWith("last+2.*.* Z;"));
	}

	@Test
	public void storedAddressesSurviveTheStorageFile() throws Exception {
		File dir = tmp.getRoot();
		// The second argument is the storage prefix; the storage file is written as prefix, uuid
		// and .xml next to it.
		Project p = new Project("st", dir + "/ps");
		InetSocketAddress isa = new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 47808);
		// An InetSocketAddress value must be stored as text and read back as an equal address.
		p.storageSet("bbmd", isa);
		p.storageFlush();
		p.saveProject(dir + "/p.xml");

		// Loading with the same prefix and the saved uuid opens the same storage file.
		Project p2 = Project.loadProject(dir + "/p.xml", dir + "/ps");
		assertEquals(isa, p2.storageGet("bbmd"));
		String text = new String(Files.readAllBytes(new File(dir, "ps." + p.getProjectUUID() + ".xml").toPath()), "UTF-8");
		assertTrue(text, text.contains("<IP>127.0.0.1</IP>"));
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Consumes the iterator, so the caller cannot use it again afterwards.
	 */
	static int count(Iterator iter) {
		int n = 0;
		while (iter.hasNext()) {
			iter.next();
			n++;
		}
		return n;
	}
}
