/*
 * Wraps one serial value as a single project Variable, described as "Serial " plus the name;
 * control events go straight to that variable.
 */
package com.welrator.eib;

/**
 * One value of a SerialComm, seen by the project as its variable. Model only.
 */
public class SerialCommIO extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected EibContainer vars = new EibContainer();

	public SerialCommIO(String name) {
		super(ObjId.genId());
		this.name = name;
		vars.add(new Variable(name, "Serial " + name, VarDef.ANY, null));
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { vars };
	}

	public String getName() {
		return name;
	}

	public Variable getVariable() {
		// The constructor adds exactly one variable, so the first item is that variable.
		return (Variable)vars.iterator().next();
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		getVariable().onCtrl(hint, event, data, ttl);
	}

	public boolean onIdle() {
		return false;
	}

	@Override
	public String getDisplayName() {
		EibObj p = getParent();
		// Shown as "line.name" only under a SerialComm; otherwise just the name.
		return ((p instanceof SerialComm) ? ((SerialComm)p).getName() + "." : "") + name;
	}
}
