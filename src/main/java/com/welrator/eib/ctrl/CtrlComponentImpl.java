package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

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

	protected void onCtrl(int event, Object data) {
	}

	public void onInit() {
		super.onInit();
		getDefinitions();
	}
}
