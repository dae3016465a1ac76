/*
 * Tests build small projects of control blocks, each wrapped in a VDevice and wired by VLinks
 * whose converters change values on the way. A value is fed into an input consumer, and what
 * leaves an output producer is recorded by a Capture consumer. Several tests save the project to
 * XML and load it back to check that links, converters and block parameters persist. Other tests
 * check the ProducerHelper and ConsumerHelper rules on their own (dropping equal values, hints,
 * delayed sends, polling), the converters, and the join, range, gate and demo blocks.
 */
package com.welrator.eib.ctrl;

import static com.welrator.eib.ProjectServicesTest.waitFor;
import static org.junit.Assert.*;

import com.welrator.calc.LValue;
import com.welrator.eib.ConvBoolean;
import com.welrator.eib.ConvLUT;
import com.welrator.eib.ConvLinear;
import com.welrator.eib.ConvMulti;
import com.welrator.eib.ConvNone;
import com.welrator.eib.EibInvalidLinkException;
import com.welrator.eib.EibNotCompatibleLinkException;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Namespace;
import com.welrator.eib.Project;
import com.welrator.eib.VDevice;
import com.welrator.eib.VLink;
import com.welrator.eib.VarDef;
import com.welrator.eib.Variable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Control blocks in VDevices of a project, wired by VLinks: values flow from producers to
 * consumers through converters, and each block computes its result.
 */
public class CtrlBlocksTest {

	/** Records what it receives. */
	public static class Capture extends ConsumerHelper {
		/**
		 * Synchronized because some values arrive from other threads, as in the delayed-send and
		 * auto-polling checks, while the test thread reads the list.
		 */
		public final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
		public Capture() {
			super(null);
		}
		public VarDef getInDef() {
			// Declares VarDef.ANY as its input type so that one Capture can be attached to
			// producers of any type in these tests.
			return VarDef.ANY;
		}
		/**
		 * Called only after ConsumerHelper's own checks: the stale and foreign values in
		 * producerAndConsumerHelperRules never get here, so the list shows what the helper let
		 * through.
		 */
		protected void onData(long hint, Object data) {
			got.add(data);
		}
	}

	/**
	 * Registers the device with the project so it gets the id that VLinks and getVDevice use.
	 */
	static VDevice add(Project prj, EibVirtualDevice dev) {
		VDevice vd = new VDevice(dev);
		prj.addVDevice(vd);
		return vd;
	}

	/**
	 * Attaches a new Capture directly to the named producer with no converter, so it records the
	 * block's raw output.
	 */
	static Capture capture(VDevice vd, String out) {
		Capture c = new Capture();
		vd.getVDevice().getProducer(out).addConsumer(c);
		return c;
	}

	/**
	 * Sets data straight on the named input consumer, bypassing any link. The asserts right after
	 * each feed rely on the output arriving before feed returns.
	 */
	static void feed(VDevice vd, String in, Object v) {
		vd.getVDevice().getConsumer(in).setData(v);
	}

	/** Saves the project to a file and loads it back, as the program does. */
	public static Project reload(Project prj) throws Exception {
		// The temp file is created in /tmp, so that directory must exist when this runs.
		File f = File.createTempFile("ctrltest", ".xml", new File("/tmp"));
		f.deleteOnExit();
		prj.saveProject(f.getPath());
		return Project.loadProject(f.getPath());
	}

	@Test
	public void linkCarriesValuesThroughItsConverterAndSurvivesSaveAndLoad() throws Exception {
		Project prj = new Project("links");
		VDevice join = add(prj, new JoinBlock());
		VDevice inv = add(prj, new Inverter());
		// ConvLinear(2, 1) maps x to 2x+1, as convertersConvertAndRefuse shows with 3 giving 7.0.
		VLink link = new VLink(join.getId(), "out", inv.getId(), "in", new ConvLinear(2, 1));
		prj.addVLink(link);
		Capture c = capture(inv, "out");

		// Trace: in1 = 3 leaves the join as 3, the link turns it into 2*3+1 = 7, and the inverter
		// outputs -7.0.
		feed(join, "in1", 3);
		assertEquals(Arrays.asList((Object)(-7.0)), c.got);

		Project prj2 = reload(prj);
		VDevice join2 = prj2.getVDevice(join.getId());
		Capture c2 = capture(prj2.getVDevice(inv.getId()), "out");
		// After the reload, in2 = 4 becomes 9 and then -9.0, which shows that the link and its
		// converter were restored.
		feed(join2, "in2", 4);
		assertEquals(Arrays.asList((Object)(-9.0)), c2.got);
	}

	@Test
	public void blockParametersAndLookUpTablesSurviveSaveAndLoad() throws Exception {
		Project prj = new Project("params");
		HashMap m = new HashMap();
		m.put("inputs", 3);
		BoolOp and = new BoolAnd();
		// Setting inputs to 3 in onLoad gives the gate the inputs in1 to in3.
		and.onLoad(m);
		VDevice gate = add(prj, and);
		// dropequal is set before the save, so the result at 208 shows whether it survived the
		// reload.
		feed(gate, "dropequal", true);
		VDevice join = add(prj, new JoinBlock());
		VDevice range = add(prj, new Range(100, 0));
		ConvLUT lut = new ConvLUT();
		lut.addCase(1, 18.5);
		lut.addCase(2, 21.0);
		prj.addVLink(new VLink(join.getId(), "out", range.getId(), "in", lut));

		Project prj2 = reload(prj);
		VDevice gate2 = prj2.getVDevice(gate.getId());
		Capture cg = capture(gate2, "out");
		feed(gate2, "in1", true);
		feed(gate2, "in2", true);
		feed(gate2, "in3", true);
		// Without dropequal, one output is sent per input (see boolGatesComputeOverTheirInputs).
		// Here three true inputs give a single true.
		assertEquals(Arrays.asList((Object)true), cg.got);
		Capture c = capture(prj2.getVDevice(range.getId()), "out");
		VDevice join2 = prj2.getVDevice(join.getId());
		feed(join2, "in1", 1);
		// 7 has no case and the table has no default, so the converter refuses it and nothing
		// reaches the range. The output list therefore holds only 18.5 and 21.0.
		feed(join2, "in1", 7);
		feed(join2, "in1", 2);
		assertEquals(Arrays.asList((Object)18.5, 21.0), c.got);
	}

	@Test
	public void addVLinkRefusesBadLinksAndRemoveVDeviceRemovesItsLinks() throws Exception {
		Project prj = new Project("refuse");
		VDevice range = add(prj, new Range());
		VDevice inv = add(prj, new Inverter());
		try {
			// Range has no node named "nosuchnode", so the link is refused as invalid.
			prj.addVLink(new VLink(range.getId(), "nosuchnode", inv.getId(), "in"));
			fail("invalid link accepted");
		} catch (EibInvalidLinkException expected) {
		}
		Namespace ns = new Namespace("ns", "");
		prj.addNamespace(ns);
		// A Calendar-typed variable cannot feed a FLOAT variable, so this link is refused as not
		// compatible.
		Variable date = new Variable("date", "", new VarDef("calendar", Calendar.class), null);
		Variable num = new Variable("num", "", VarDef.FLOAT, 0.0);
		ns.addVariable(date);
		ns.addVariable(num);
		try {
			prj.addVLink(new VLink(date.getId(), null, num.getId(), null));
			fail("incompatible link accepted");
		} catch (EibNotCompatibleLinkException expected) {
		}
		// Neither refused link was added to the project.
		assertFalse(prj.getVLinks().hasNext());

		prj.addVLink(new VLink(range.getId(), "out", inv.getId(), "in"));
		prj.addVLink(new VLink(inv.getId(), "out", num.getId(), null));
		// Removing the inverter drops both links that touch it, the incoming one from the range
		// and the outgoing one to num.
		prj.removeVDevice(inv);
		assertFalse(prj.getVLinks().hasNext());
		feed(range, "in", 5);
		// With the links gone, num keeps its initial 0.0.
		assertEquals(0.0, num.getData());
	}

	@Test
	public void producerAndConsumerHelperRules() throws Exception {
		// drop-equal: an equal value is not sent again unless dropping is off
		ProducerHelper p = new ProducerHelper(VarDef.ANY, null);
		Capture c = new Capture();
		p.addConsumer(c);
		p.set(1);
		p.set(1);
		p.set(2);
		// With dropping off, the second 2 is sent too, giving the third entry.
		p.setDropEqualData(false);
		p.set(2);
		assertEquals(Arrays.asList((Object)1, 2, 2), c.got);

		// stale hints are dropped, an equal one passes; a producer not attached is ignored
		c.got.clear();
		// Hints are compared per producer: a lower hint than the last one is stale, and an equal
		// one passes.
		long h = System.currentTimeMillis() + 1000;
		c.onData(p, h, "a");
		c.onData(p, h - 1, "stale");
		c.onData(p, h, "b");
		// This producer was never attached to c, so its value is ignored even though its hint is
		// the newest.
		c.onData(new ProducerHelper(VarDef.ANY, null), h + 1, "foreign");
		assertEquals(Arrays.asList((Object)"a", "b"), c.got);

		// the converter given on attach stays, from either side
		ProducerHelper q = new ProducerHelper(VarDef.ANY, null);
		Capture viaProducer = new Capture();
		Capture viaConsumer = new Capture();
		q.addConsumer(viaProducer, new ConvLinear(10, 0));
		viaConsumer.onAttach(q, new ConvLinear(-1, 0));
		// Trace: 2 becomes 10*2 = 20.0 for the converter given by addConsumer, and -1*2 = -2.0 for
		// the one given by onAttach.
		q.set(2);
		assertEquals(Arrays.asList((Object)20.0), viaProducer.got);
		assertEquals(Arrays.asList((Object)(-2.0)), viaConsumer.got);

		// delayed send: several sets within the delay make one send of the last value
		ProducerHelper d = new ProducerHelper(VarDef.ANY, null, 100L);
		Capture cd = new Capture();
		d.addConsumer(cd);
		d.set(1);
		d.set(2);
		d.set(3);
		// Nothing is sent while the delay is running.
		assertTrue(cd.got.isEmpty());
		waitFor("delayed send", 10000, () -> !cd.got.isEmpty());
		// The extra wait after the first arrival checks that no later sends follow the single
		// value 3.
		Thread.sleep(100);
		assertEquals(Arrays.asList((Object)3), cd.got);
		// a pending send cancelled for the next idle does not stop the next delayed send
		d.set(4);
		d.sendOnNextIdle(5);
		d.set(6);
		// Only the arrival of 6 is checked. Whether 4 or 5 were sent is not asserted.
		waitFor("delayed send after a cancel", 10000, () -> cd.got.contains(6));

		// poll on next idle: the consumer's poll makes the producer send its value again
		Project prj = new Project("poll");
		JoinBlock owner = new JoinBlock();
		owner.setProject(prj);
		ProducerHelper pp = new ProducerHelper(VarDef.ANY, owner, ProducerHelper.POLLING_NEXTIDLE);
		Capture cp = new Capture();
		pp.addConsumer(cp);
		// There is no value yet, so the poll is not answered.
		assertFalse(cp.pollData());
		pp.set(5);
		assertTrue(cp.pollData());
		assertFalse(pp.onIdle());
		// The first 5 comes from set. The poll makes the same 5 arrive a second time.
		assertEquals(Arrays.asList((Object)5, 5), cp.got);
		// A producer created with POLLING_DISABLED answers a poll with false, even though a value
		// is given at construction.
		assertFalse(new ProducerHelper(VarDef.ANY, owner, 5, ProducerHelper.POLLING_DISABLED).pollData());

		// as an expression, the value's elements are indexed 0..size-1
		ProducerHelper text = new ProducerHelper(VarDef.ANY, null);
		text.set("abc");
		LValue lv = text.getAsExpr().evaluateLValue(null);
		// "abc" has three elements, so index 2 is the last one that can be read.
		assertNotNull(lv.getArrayLValue(null, 2));
		try {
			lv.getArrayLValue(null, 3);
			fail("index == size accepted");
		} catch (IndexOutOfBoundsException expected) {
		}

		// auto polling: below a second is raised to a second
		final int[] polls = { 0 };
		ProducerHelper counted = new ProducerHelper(VarDef.ANY, null) {
			// Counts each poll instead of sending, so the test can see when polling starts.
			public boolean pollData() {
				polls[0]++;
				return true;
			}
		};
		Capture ca = new Capture();
		counted.addConsumer(ca);
		ca.startPolling(100);
		Thread.sleep(500);
		// A 100 ms request is raised to one second, so no poll has happened after 500 ms.
		assertEquals(0, polls[0]);
		waitFor("auto poll", 10000, () -> polls[0] >= 1);
		// Stops the polling thread so it does not outlive the test.
		ca.stopPolling();
	}

	@Test
	public void convertersConvertAndRefuse() {
		ConvNone none = new ConvNone();
		assertEquals("x", none.convertData("x"));
		// null is not valid data, even for the pass-through converter.
		assertFalse(none.isDataValid(null));

		ConvBoolean bool = new ConvBoolean();
		assertEquals(Boolean.FALSE, bool.convertData(0));
		// Any non-zero number maps to true, so 2.5 gives true.
		assertEquals(Boolean.TRUE, bool.convertData(2.5));
		assertEquals(Boolean.TRUE, bool.convertData("true"));
		// The true constructor flag inverts the result.
		assertEquals(Boolean.FALSE, new ConvBoolean(true).convertData(Boolean.TRUE));
		assertFalse(bool.isDataValid("abc"));

		ConvLinear lin = new ConvLinear(2, 1);
		// The string "3" is parsed before the mapping is applied: 2*3+1 = 7.0. At 354, false
		// counts as 0 and gives 1.0.
		assertEquals(7.0, lin.convertData("3"));
		assertEquals(1.0, lin.convertData(Boolean.FALSE));
		assertFalse(lin.isDataValid("abc"));
		assertFalse(lin.isDataValid(null));

		ConvLUT lut = new ConvLUT();
		lut.addCase(1, "on");
		lut.addCase(0, "off");
		// The double 1.0 matches the integer case 1, so keys are compared as numbers.
		assertEquals("on", lut.convertData(1.0));
		assertEquals("off", lut.convertData(0));
		assertFalse(lut.isDataValid(5));
		lut.setDefault("other");
		assertTrue(lut.isDataValid(5));
		assertEquals("other", lut.convertData(5));

		ConvMulti multi = new ConvMulti();
		multi.addConverter(new ConvLinear(1, -1));
		multi.addConverter(new ConvBoolean());
		// The converters run in the order they were added: 1-1 = 0 gives false, and 3-1 = 2 gives
		// true. "x" fails at the first converter.
		assertEquals(Boolean.FALSE, multi.convertData(1));
		assertEquals(Boolean.TRUE, multi.convertData(3));
		assertFalse(multi.isDataValid("x"));
	}

	@Test
	public void joinBlockPassesTheLastInput() {
		Project prj = new Project("join");
		JoinBlock jb = new JoinBlock();
		HashMap m = new HashMap();
		m.put("inputs", 3);
		jb.onLoad(m);
		VDevice vd = add(prj, jb);
		Capture c = capture(vd, "out");
		feed(vd, "in2", "a");
		feed(vd, "in3", 5);
		feed(vd, "in1", "b");
		// Each input is passed on as it arrives, whatever its type. The output order follows the
		// feed order, not the input numbers.
		assertEquals(Arrays.asList((Object)"a", 5, "b"), c.got);
	}

	@Test
	public void rangeClampsToItsBounds() {
		Project prj = new Project("range");
		VDevice vd = add(prj, new Range(10, 0));
		Capture c = capture(vd, "out");
		feed(vd, "in", 15);
		feed(vd, "in", -3);
		feed(vd, "in", "4.5");
		feed(vd, "in", "abc");
		// The numeric 4.5 sends nothing, because the output already holds the 4.5 that came from
		// the string. "abc" before it is refused.
		feed(vd, "in", 4.5);
		assertEquals(Arrays.asList((Object)10.0, 0.0, 4.5), c.got);
		// bounds set in the wrong order still clamp
		feed(vd, "from", 8);
		feed(vd, "to", 2);
		feed(vd, "in", 9);
		// With from = 8 and to = 2, the range is taken as 2..8, so 9 gives 8.0 and 1 gives 2.0.
		feed(vd, "in", 1);
		assertEquals(Arrays.asList((Object)10.0, 0.0, 4.5, 8.0, 2.0), c.got);
	}

	@Test
	public void boolGatesComputeOverTheirInputs() {
		Project prj = new Project("gates");
		HashMap m = new HashMap();
		m.put("inputs", 3);
		BoolOp and = new BoolAnd(), or = new BoolOr(), xor = new BoolXor();
		and.onLoad(m);
		or.onLoad(m);
		xor.onLoad(m);
		VDevice[] vds = { add(prj, and), add(prj, or), add(prj, xor) };
		Capture[] cs = new Capture[3];
		for (int i = 0; i < 3; i++) {
			cs[i] = capture(vds[i], "out");
			feed(vds[i], "in1", true);
			feed(vds[i], "in2", true);
			feed(vds[i], "in3", false);
			// Inputs not yet set do not count: AND gives true after in1 alone. For XOR the outputs
			// are true, true⊕true = false, true⊕true⊕false = false, and true⊕true⊕true = true.
			feed(vds[i], "in3", true);
		}
		assertEquals(Arrays.asList((Object)true, true, false, true), cs[0].got);
		assertEquals(Arrays.asList((Object)true, true, true, true), cs[1].got);
		assertEquals(Arrays.asList((Object)true, false, false, true), cs[2].got);
	}

	@Test
	public void ctrlDemoSwitchesHeaterBelowAndCoolerAboveTheSetPoint() throws Exception {
		Project prj = new Project("demo");
		Namespace ns = new Namespace("ns", "");
		prj.addNamespace(ns);
		Variable upDown = new Variable("updown", "", VarDef.BOOLEAN, false);
		Variable temp = new Variable("temp", "", VarDef.FLOAT, 0.0);
		Variable heater = new Variable("heater", "", VarDef.BOOLEAN, false);
		Variable cooler = new Variable("cooler", "", VarDef.BOOLEAN, false);
		ns.addVariable(upDown);
		ns.addVariable(temp);
		ns.addVariable(heater);
		ns.addVariable(cooler);

		CtrlDemo.createControlSystem(prj, upDown, temp, heater, cooler);
		// At 21.2 with updown false, the cooler runs. Setting updown true at the same temperature
		// switches to the heater. At 20.0 the heater runs.
		temp.setData(21.2);
		assertEquals(Boolean.FALSE, heater.getData());
		assertEquals(Boolean.TRUE, cooler.getData());
		upDown.setData(true);
		assertEquals(Boolean.TRUE, heater.getData());
		assertEquals(Boolean.FALSE, cooler.getData());
		upDown.setData(false);
		temp.setData(20.0);
		assertEquals(Boolean.TRUE, heater.getData());

		Project prj2 = reload(prj);
		Variable temp2 = (Variable)prj2.get(temp.getId());
		Variable heater2 = (Variable)prj2.get(heater.getId());
		Variable cooler2 = (Variable)prj2.get(cooler.getId());
		Variable upDown2 = (Variable)prj2.get(upDown.getId());
		// The reloaded system still switches the cooler on at 21.7 with updown true.
		upDown2.setData(true);
		temp2.setData(21.7);
		assertEquals(Boolean.TRUE, cooler2.getData());
		assertEquals(Boolean.FALSE, heater2.getData());

		// Null variables must not make the demo setup throw.
		CtrlDemo.createControlSystem(new Project("nulls"), null, null, null, null);
	}
}
