package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Load;
import com.welrator.eib.LoadDef;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.Collection;
import java.util.Vector;

/**
 * A list of loads (one value per LoadDef) sent together when the macro runs. The list is kept in
 * the project's storage under the macro's id. A run goes on the timer thread: running from
 * startMacro until doneMacro.
 */
public class Macro extends CtrlComponentImpl {

	protected static final Logger log = Logger.getLogger(Macro.class);

	public static final String KEY_LOADS = "macro.loads";

	private transient Vector loads = null;
	private transient volatile boolean running = false;
	private transient EibTimerTask runTask = null;

	/**
	 * true starts the macro, false stops it.
	 */
	protected VarBooleanHelper start = new VarBooleanHelper(this, false, false) {
		protected void onData(long hint, boolean data) {
			setValue(hint, data);
			if (data)
				startMacro(true);
			else
				stopMacro(true);
		}
	};

	protected ProducerHelper runningOut = new ProducerHelper(VarDef.BOOLEAN, this, false);

	public Macro() {
	}

	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"),
				str("grp.receive.desc"));
		grpReceive.addIODef(def("macro.start", 18, start, null));
		defs.addIOGroup(grpReceive);

		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"),
				str("grp.transmit.desc"));
		grpTransmit.addIODef(def("macro.running", 4, null, runningOut));
		defs.addIOGroup(grpTransmit);
	}

	public String getDevTypeName() {
		return str("macro.name");
	}

	public String getDevTypeShortName() {
		return str("macro.sname");
	}

	public void setProject(Project prj) {
		super.setProject(prj);
		synchronized (this) {
			loads = null;
		}
	}

	public void setId(ObjId newId) {
		super.setId(newId);
		synchronized (this) {
			loads = null;
		}
	}

	public boolean isMacroRunning() {
		return running;
	}

	private Vector loads() {
		if (loads == null) {
			loads = new Vector();
			if (project != null && id != null) {
				Object o = project.storageGet(id, KEY_LOADS);
				if (o instanceof Collection)
					loads.addAll((Collection)o);
			}
		}
		return loads;
	}

	private void saveLoads() {
		if (project != null && id != null)
			project.storageSet(id, KEY_LOADS, new Vector(loads));
	}

	private int indexOf(ObjId defId) {
		Vector l = loads();
		for (int i = 0; i < l.size(); i++) {
			if (((Load)l.get(i)).getLoadDefId().equals(defId))
				return i;
		}
		return -1;
	}

	/**
	 * The current value of a LoadDef: the value its producer (SubGroup, Variable, ...) holds.
	 */
	private Object currentValue(ObjId defId) {
		LoadDef ld = (project != null) ? project.getLoadDef(defId) : null;
		EibVirtualProducer p = (ld != null) ? ld.getVirtualProducer() : null;
		return (p != null) ? p.getData() : null;
	}

	public synchronized Load getLoad(ObjId defId) {
		int i = indexOf(defId);
		return (i >= 0) ? (Load)loads().get(i) : null;
	}

	/**
	 * Adds a load for the LoadDef, set to its current value. A LoadDef that the project lacks gives
	 * null; one already in the macro gives its load.
	 */
	public synchronized Load addLoad(ObjId loadDefId) {
		int i = indexOf(loadDefId);
		if (i >= 0)
			return (Load)loads().get(i);
		if (project == null || project.getLoadDef(loadDefId) == null)
			return null;
		Load load = new Load(loadDefId, currentValue(loadDefId));
		loads().add(load);
		saveLoads();
		return load;
	}

	public synchronized boolean delLoad(ObjId defId) {
		int i = indexOf(defId);
		if (i < 0)
			return false;
		loads().remove(i);
		saveLoads();
		return true;
	}

	/**
	 * Replaces the load of the same LoadDef; null if the macro has none.
	 */
	public synchronized Load modifyLoad(Load newLoad) {
		int i = indexOf(newLoad.getLoadDefId());
		if (i < 0)
			return null;
		loads().set(i, newLoad);
		saveLoads();
		return newLoad;
	}

	/**
	 * Sends a value to the LoadDef at once (to try it while editing).
	 */
	public boolean sendTestLoad(ObjId defId, Number value) {
		if (project == null)
			return false;
		return project.sendScheduledLoad(defId, value);
	}

	private boolean send(Load load) {
		Object v = load.getValue();
		if (v instanceof Number)
			return project.sendScheduledLoad(load.getLoadDefId(), (Number)v);
		if (v != null)
			return project.sendScheduledLoad(load.getLoadDefId(), v.toString());
		return false;
	}

	/**
	 * Starts a run; with isExec the loads are sent (on the timer thread), else the run only marks
	 * the macro running. A running macro is not started again.
	 */
	protected void startMacro(boolean isExec) {
		final Vector toSend;
		synchronized (this) {
			if (running)
				return;
			running = true;
			toSend = isExec ? new Vector(loads()) : new Vector();
			runTask = new EibTimerTask() {
				public void run() {
					for (int i = 0; i < toSend.size() && running; i++) {
						if (project != null)
							send((Load)toSend.get(i));
					}
					synchronized (Macro.this) {
						if (runTask != this)
							return;
						runTask = null;
					}
					doneMacro();
				}
			};
		}
		runningOut.set(Boolean.TRUE);
		EibTimer.getTimer().schedule(runTask, 0);
	}

	/**
	 * With getStates, each load takes the current value of its LoadDef.
	 */
	protected void startEditMacro(boolean isEdit, boolean getStates) {
		if (!isEdit)
			return;
		onStartEditSignal();
		if (getStates) {
			synchronized (this) {
				Vector l = loads();
				for (int i = 0; i < l.size(); i++) {
					ObjId defId = ((Load)l.get(i)).getLoadDefId();
					l.set(i, new Load(defId, currentValue(defId)));
				}
				saveLoads();
			}
		}
	}

	/**
	 * Stops a run; the loads not sent yet are not sent. With sendStop the run ends at once
	 * (doneMacro).
	 */
	protected void stopMacro(boolean sendStop) {
		synchronized (this) {
			if (!running)
				return;
			if (runTask != null)
				runTask.cancel();
			runTask = null;
		}
		if (sendStop)
			doneMacro();
		else
			running = false;
	}

	/**
	 * The run has ended.
	 */
	protected void doneMacro() {
		running = false;
		runningOut.set(Boolean.FALSE);
	}

	/**
	 * Called when editing starts.
	 */
	protected void onStartEditSignal() {
		if (log.isDebugEnabled())
			log.debug("Macro " + getDevName() + ": edit started");
	}

	protected void onCtrl(int event, Object data) {
		if (event == CTRL_Stop)
			stopMacro(false);
	}
}
