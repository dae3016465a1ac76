/*
 * Groups IrCommand objects under a named remote, all kept in the single container that
 * getContainers reports.
 */
package com.welrator.eib;

import java.util.Iterator;

/**
 * The IR codes (IrCommand) of one remote control. Model only.
 */
public class IrRemote extends EibObj {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String descr;
	protected EibContainer commands = new EibContainer();

	public IrRemote(String name, String descr) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { commands };
	}

	public String getName() {
		return name;
	}

	/**
	 * The result comes straight from the container's add; no check is made for a command with the
	 * same name.
	 */
	public boolean addCommand(IrCommand cmd) {
		return commands.add(cmd);
	}

	public Iterator getCommands() {
		return commands.iterator();
	}

	@Override
	public String getDisplayName() {
		return name;
	}
}
