package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Base of the control blocks: the IO definitions are built once by populateIoDefs and cached
 * until resetDefinitions.
 */
public abstract class CtrlComponentImpl extends AbstractDevice {

	private transient EibVirtualDevice.IODefs definitions = null;

	protected abstract void populateIoDefs(EibVirtualDevice.IODefs defs);

	protected synchronized EibVirtualDevice.IODefs getDefinitions() {
		if (definitions == null) {
			EibVirtualDevice.IODefs defs = new EibVirtualDevice.IODefs();
			populateIoDefs(defs);
			definitions = defs;
		}
		return definitions;
	}

	/**
	 * Only drops the cache; the next lookup rebuilds the definitions.
	 */
	protected synchronized void resetDefinitions() {
		definitions = null;
	}

	/**
	 * Saves the value of every parameter under "var." plus its IODef id.
	 */
	public void onSave(HashMap storage) {
		Iterator iter = getIODefsIterator();
		while (iter.hasNext()) {
			EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iter.next();
			if (def.isVariable() && def.getVariable() != null)
				storage.put("var." + def.getId(), def.getVariable());
		}
	}

	/**
	 * Sets the saved parameters: the structural ones (flag 32, e.g. a count of states) first, as
	 * they rebuild the definitions, then the others, each looked up again by its id.
	 */
	public void onLoad(HashMap storage) {
		Iterator iter = getIODefsIterator();
		while (iter.hasNext()) {
			EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iter.next();
			Object v = storage.get("var." + def.getId());
			if ((def.getFlags() & 32) != 0 && v != null && def.isConsumer())
				def.getConsumer().setData(v);
		}
		iter = storage.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			if (!(key instanceof String) || !((String)key).startsWith("var."))
				continue;
			EibVirtualDevice.IODef def = getIODef(((String)key).substring(4));
			if (def != null && def.isVariable() && def.isConsumer() && (def.getFlags() & 32) == 0)
				def.getConsumer().setData(storage.get(key));
		}
	}

	protected void onCtrl(int event, Object data) {
	}

	public void onInit() {
		super.onInit();
		getDefinitions();
	}
}
