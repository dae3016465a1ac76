/*
 * Models a middle group inside a main group. It owns its sub groups, keeps their addresses unique
 * within it, and forwards address changes and control events to them. Its display address borrows
 * the main group's number, falling back to x when detached.
 */
package com.welrator.eib;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A middle group (second part of group addresses, 0..7) in a main group; holds its sub groups.
 */
public class MidGroup extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String			name;
	protected String			descr;
	protected int				addr;

	protected EibContainer		groups = new EibContainer();

	public MidGroup(String _name, String _descr, int _addr) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		addr = _addr;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() { return new EibContainer[] { groups }; }

	/**
	 * Only this middle group's sub groups are checked. A duplicate 5 under 1/2 yields the message
	 * for 1/2/5, and nothing is added.
	 */
	public boolean addGroup(SubGroup grp) throws EibDuplicateAddressException {
		if (getGroupByAddr(grp.getAddr()) != null)
			throw new EibDuplicateAddressException("Sub Group address " + getDisplayAddr() + "/" + grp.getAddr() + " is duplicated!");
		return groups.add(grp);
	}

	/**
	 * Returns the first sub group with that address, or null.
	 */
	public SubGroup getGroupByAddr(int address) {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			SubGroup grp = (SubGroup) iter.next();
			if (grp.getAddr() == address) return grp;
		}
		return null;
	}

	/**
	 * The group is removed straight from the container, without the lookup that
	 * MainGroup.removeGroup performs; the cast result is whatever the container returns.
	 */
	public SubGroup removeGroup(SubGroup grp) {
		return (SubGroup) groups.remove(grp);
	}

	/**
	 * Removes every sub group.
	 */
	public void removeAll() {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) removeGroup((SubGroup) iter.next());
	}

	public Iterator groups() {
		return groups.iterator();
	}

	public Iterator groups(Comparator comp) {
		return groups.iterator(comp);
	}

	public MainGroup getMainGroup() {
		EibObj p = getParent();
		return (p instanceof MainGroup) ? (MainGroup) p : null;
	}

	/**
	 * Main group 1 with addr 2 gives 1/2; with no main group the result is x/2.
	 */
	private String getDisplayAddr() {
		MainGroup main = getMainGroup();
		return ((main != null) ? Integer.toString(main.getAddr()) : "x") + "/" + addr;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
		notify(1);
	}

	public int getAddr() {
		return addr;
	}

	/**
	 * The new value is checked against the sibling middle groups of the parent main group; the
	 * check is skipped when detached. Sub groups unregister under the old address and register
	 * under the new one, in that order, before the notification.
	 */
	public void setAddr(int _addr) throws EibDuplicateAddressException {
		if (addr == _addr) return;
		MainGroup main = getMainGroup();
		if ((main != null) && (main.getGroupByAddr(_addr) != null))
			throw new EibDuplicateAddressException("Middle Group address " + main.getAddr() + "/" + _addr + "/* is duplicated!");
		unregisterAddress();
		addr = _addr;
		registerAddress();
		notify(3);
	}

	protected void unregisterAddress() {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) ((SubGroup) iter.next()).unregisterAddress();
	}

	protected void registerAddress() {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) ((SubGroup) iter.next()).registerAddress();
	}

	private transient long prevEventHint = -1;

	/**
	 * ttl is spent before the hint check, so a ttl of 1 is dropped even for a new hint; sub groups
	 * receive the reduced ttl.
	 */
	public void onCtrl(long hint, int event, Object data, int ttl) {
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		for (Iterator iter = groups(); iter.hasNext(); ) {
			((SubGroup) iter.next()).onCtrl(hint, event, data, ttl);
		}
	}

	public boolean onIdle() { return false; }

	@Override
	public String getDisplayName() {
		return getDisplayAddr() + "/* " + name;
	}

	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("MidGrp[ name='"); sb.append(name);
		sb.append("' descr='"); sb.append(descr);
		sb.append("' id="); sb.append(getId());
		sb.append(" addr="); sb.append(addr);
		sb.append("\n");
		sb.append(prefix); sb.append("  groups=\n");
		sb.append(groups.toString(prefix + "    "));
		sb.append("\n");
		sb.append(prefix); sb.append("]");
		return sb.toString();
	}
}
