/*
 * Checks the button handlers that Project.newUIComponent builds by driving them as the UI and the
 * wiring would: clicks and onSetState calls, data pushed into named consumers, and a Capture on
 * the "out" producer that records each value sent. The told list records each state and text
 * change the project's listener hears, so tests can check order and absence of notifications.
 * Persistence is checked by reloading with CtrlBlocksTest.reload and looking the component up
 * again by id; one test goes through storage files and Project.start instead.
 */
package com.welrator.eib.ui.spi;

import static com.welrator.eib.ctrl.CtrlBlocksTest.reload;
import static org.junit.Assert.*;

import com.welrator.eib.Load;
import com.welrator.eib.LoadDef;
import com.welrator.eib.Namespace;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.eib.Variable;
import com.welrator.eib.ctrl.CtrlBlocksTest.Capture;
import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.eib.ui.ButMacro;
import com.welrator.eib.ui.ButMultiState;
import com.welrator.eib.ui.ButToggle;
import com.welrator.eib.ui.UIComponent;
import com.welrator.tp.comp.Color;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The button handlers made by Project.newUIComponent: clicks and states send values through their
 * outputs, inputs set state and text, and the project's UiStateListener is told.
 */
public class UIComponentsTest {

	/**
	 * Log of listener calls as "old->new" for states and "text:new" for text; only projects made
	 * through project() report here.
	 */
	private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

	private Project project(String name) {
		Project prj = new Project(name);
		listen(prj);
		return prj;
	}

	/**
	 * Only the text and state callbacks write to told, so analog, color, white, date and time
	 * changes never show up in the assertions.
	 */
	private void listen(Project prj) {
		prj.setUiStateListener(new Project.UiStateListener() {
			public boolean onChangeText(UIComponent ui, String o, String n) { told.add("text:" + n); return true; }
			public boolean onChangeState(UIComponent ui, int o, int n) { told.add(o + "->" + n); return true; }
			public boolean onChangeAnalog(UIComponent ui, double o, double n) { return true; }
			public boolean onChangeColor(UIComponent ui, Color o, Color n) { return true; }
			public boolean onChangeWhite(UIComponent ui, int o, int n) { return true; }
			public boolean onChangeDate(UIComponent ui, Calendar o, Calendar n) { return true; }
			public boolean onChangeTime(UIComponent ui, Calendar o, Calendar n) { return true; }
		});
	}

	/**
	 * c.got then holds, in order, each value sent through "out" after this call; earlier values
	 * are not captured.
	 */
	private static Capture capture(UIComponentImpl ui) {
		Capture c = new Capture();
		ui.getProducer("out").addConsumer(c);
		return c;
	}

	@Before
	public void clear() {
		told.clear();
	}

	@Test
	public void toggleSendsByStateAndTakesStateAndTextFromItsInputs() throws Exception {
		Project prj = project("toggle");
		ButToggleImpl t = (ButToggleImpl)prj.newUIComponent(ButToggle.class, null);
		Capture c = capture(t);
		// Here the value sent follows the second argument: each click given 0 sends the on value
		// (true, and 42 for t2 below although t2 is in state 1), the one given 1 sends false. The
		// third click, with false last, sends but leaves the state at 0, so told shows only two
		// state changes from clicks.
		t.onClick(null, 0, true);
		t.onClick(null, 1, true);
		t.onClick(null, 0, false);
		assertEquals(Arrays.asList((Object)true, false, true), c.got);
		assertEquals(0, t.getState());
		// The string "true" sets state 1, giving the third "0->1" entry.
		t.getConsumer("in").setData("true");
		assertEquals(1, t.getState());
		t.getConsumer("text").setData("hello");
		assertEquals("hello", t.getText());
		assertEquals(Arrays.asList("0->1", "1->0", "0->1", "text:hello"), told);

		// last state (init mode 0) comes back from storage; the on value is a saved parameter
		t.getConsumer("valon").setData(42);
		Project prj2 = reload(prj);
		ButToggleImpl t2 = (ButToggleImpl)prj2.getUIComponent(t.getId());
		assertEquals(1, t2.getState());
		Capture c2 = capture(t2);
		t2.onClick(null, 0, true);
		assertEquals(Arrays.asList((Object)42), c2.got);

		// init mode 1: the init value (off) wins over the stored state
		t2.getConsumer("initmode").setData(1);
		assertEquals(1, t2.getState());
		ButToggleImpl t3 = (ButToggleImpl)reload(prj2).getUIComponent(t.getId());
		assertEquals(0, t3.getState());
	}

	@Test
	public void buttonsShowTheirStoredStateOnceTheProjectStartsWithItsStorage() throws Exception {
		// No listener here; the states come back from the files under the storage prefix.
		File dir = Files.createTempDirectory(new File("/tmp").toPath(), "uistate").toFile();
		String prefix = new File(dir, "ps").getPath();
		String xml = new File(dir, "prj.xml").getPath();
		Project prj = new Project("stored", prefix);
		ButToggleImpl t = (ButToggleImpl)prj.newUIComponent(ButToggle.class, null);
		ButMultiStateImpl m = (ButMultiStateImpl)prj.newUIComponent(ButMultiState.class, null);
		t.onClick(null, 0, true);
		m.onSetState(null, 2);
		prj.saveProject(xml);
		// The XML holds the components and the storage their last states, so both are written
		// before loading.
		prj.storageFlush();

		// as Project.main: load with the storage prefix, then start
		Project prj2 = Project.loadProject(xml, prefix);
		UIComponentImpl t2 = (UIComponentImpl)prj2.getUIComponent(t.getId());
		UIComponentImpl m2 = (UIComponentImpl)prj2.getUIComponent(m.getId());
		// States reach the components only after start, hence polling up to 250 × 20 ms = 5 s.
		assertTrue(prj2.start(true));
		try {
			for (int i = 0; i < 250 && (t2.getState() != 1 || m2.getState() != 2); i++)
				Thread.sleep(20);
			assertEquals(1, t2.getState());
			assertEquals(2, m2.getState());
		} finally {
			prj2.stop();
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
	}

	@Test
	public void multiStateSendsTheValueOfTheChosenState() throws Exception {
		Project prj = project("multi");
		Properties props = new Properties();
		props.setProperty("NumStates", "4");
		// NumStates 4 gives states 0 to 3; with their starting values state n sends n + 1, so
		// state 2 sends 3, and onSetState(4) sends nothing and keeps state 2.
		ButMultiStateImpl m = (ButMultiStateImpl)prj.newUIComponent(ButMultiState.class, props);
		Capture c = capture(m);
		m.onSetState(null, 2);
		m.onSetState(null, 4);
		assertEquals(Arrays.asList((Object)3), c.got);
		assertEquals(2, m.getState());

		// The input picks the state holding that value: 4 selects state 3 ("2->3"); 9 and 0 match
		// none and change nothing.
		m.getConsumer("in").setData(4);
		m.getConsumer("in").setData(9);
		m.getConsumer("in").setData(0);
		assertEquals(3, m.getState());
		assertEquals(Arrays.asList("0->2", "2->3"), told);

		// One state drops the state5 input; five adds it back empty, so "five" is set after the
		// resize.
		m.getConsumer("numstates").setData(1);
		assertNull(m.getIODef("state5"));
		m.getConsumer("numstates").setData(5);
		m.getConsumer("state5").setData("five");
		m.onSetState(null, 4);
		assertEquals(Arrays.asList((Object)3, "five"), c.got);

		ButMultiStateImpl m2 = (ButMultiStateImpl)reload(prj).getUIComponent(m.getId());
		Capture c2 = capture(m2);
		m2.onSetState(null, 4);
		assertEquals(Arrays.asList((Object)"five"), c2.got);
	}

	@Test
	public void macroSendsItsLoadsWhenItRuns() throws Exception {
		Project prj = project("macro");
		Namespace ns = new Namespace("ns", "");
		prj.addNamespace(ns);
		// The Capture on v records each value the macro or a test load writes to the variable
		// behind ld.
		Variable v = new Variable("v", "", VarDef.FLOAT, 0.0);
		ns.addVariable(v);
		LoadDef ld = new LoadDef("ld", v.getId());
		prj.addLoadDef(ld);
		Capture c = new Capture();
		v.addConsumer(c);

		ButMacroImpl b = (ButMacroImpl)prj.newUIComponent(ButMacro.class, null);
		assertEquals(Arrays.asList((MacroCommand)b), Arrays.asList(prj.getMacroCommands()));
		// An unknown id gives null; a known one gives a Load starting at the variable's current
		// value, 0.0.
		assertNull(b.addLoad(new ObjId(-99)));
		assertEquals(0.0, b.addLoad(ld.getId()).getValue());
		assertNotNull(b.modifyLoad(new Load(ld.getId(), 42.0)));
		assertNull(b.modifyLoad(new Load(new ObjId(-99), 1.0)));

		// The macro runs in the background, so the loop waits up to 50 × 20 ms = 1 s.
		b.onClick(null);
		for (int i = 0; i < 50 && b.isMacroRunning(); i++)
			Thread.sleep(20);
		assertFalse(b.isMacroRunning());
		assertEquals(Arrays.asList((Object)42.0), c.got);
		assertEquals(0, b.getState());

		// The test load reaches the variable as 7.0 and leaves the stored 42, as the reload shows.
		assertTrue(b.sendTestLoad(ld.getId(), 7));
		assertEquals(Arrays.asList((Object)42.0, 7.0), c.got);

		MacroCommand b2 = reload(prj).getMacroCommand(b.getId());
		assertEquals(42.0, b2.getLoad(ld.getId()).getValue());
		assertTrue(b.delLoad(ld.getId()));
		assertFalse(b.delLoad(ld.getId()));
		assertNull(b.getLoad(ld.getId()));
	}
}
