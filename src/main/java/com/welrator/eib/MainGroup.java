/*
 * Models a main group that owns its middle groups, keeps their addresses unique within it, and
 * checks its own address against the project's main groups. Removal cascades downward, and address
 * changes move the registrations of everything below. Control events pass to each middle group
 * once per hint.
 */
package com.welrator.eib;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A main group (first part "m/ * / *" of group addresses, 0..31); holds its middle groups.
 */
public class MainGroup extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String			name;
	protected String			descr;
	protected int				addr;

	protected EibContainer		groups = new EibContainer();

	public MainGroup(String _name, String _descr, int _addr) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		addr = _addr;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() { return new EibContainer[] { groups }; }

	public boolean addGroup(MidGroup grp) throws EibDuplicateAddressException {
		if (getGroupByAddr(grp.getAddr()) != null)
			throw new EibDuplicateAddressException("Middle Group address " + addr + "/" + grp.getAddr() + "/* is duplicated!");
		return groups.add(grp);
	}

	public MidGroup getGroupByAddr(int address) {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			MidGroup grp = (MidGroup) iter.next();
			if (grp.getAddr() == address) return grp;
		}
		return null;
	}

	/**
	 * The argument is resolved to the instance the container holds, giving null for null or for an
	 * unknown group. That group's sub groups are removed before it leaves the container.
	 */
	public MidGroup removeGroup(MidGroup grp) {
		if (grp == null) return null;
		grp = (MidGroup) groups.get(grp);
		if (grp == null) return null;
		grp.removeAll();
		return (MidGroup) groups.remove(grp);
	}

	/**
	 * Removes every middle group, each after its own sub groups.
	 */
	public void removeAll() {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) removeGroup((MidGroup) iter.next());
	}

	public Iterator groups() {
		return groups.iterator();
	}

	public Iterator groups(Comparator comp) {
		return groups.iterator(comp);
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
	 * The same value returns without notifying. The duplicate test asks the project for a main
	 * group at the new address and is skipped when there is no project. Middle groups drop their
	 * registrations under the old address before addr changes and register again after.
	 */
	public void setAddr(int _addr) throws EibDuplicateAddressException {
		if (addr == _addr) return;
		Project prj = getProject();
		if ((prj != null) && (prj.getGroupByAddr(_addr) != null))
			throw new EibDuplicateAddressException("Main Group address " + _addr + "/*/* is duplicated!");
		unregisterAddress();
		addr = _addr;
		registerAddress();
		notify(3);
	}

	protected void unregisterAddress() {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) ((MidGroup) iter.next()).unregisterAddress();
	}

	protected void registerAddress() {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) ((MidGroup) iter.next()).registerAddress();
	}

	private transient long prevEventHint = -1;

	/**
	 * This works like the other levels: ttl 2 arrives as 1 at each middle group, which then stops
	 * at its own decrement.
	 */
	public void onCtrl(long hint, int event, Object data, int ttl) {
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		for (Iterator iter = groups(); iter.hasNext(); ) {
			((MidGroup) iter.next()).onCtrl(hint, event, data, ttl);
		}
	}

	public boolean onIdle() { return false; }

	@Override
	public String getDisplayName() {
		return addr + "/*/* " + name;
	}

	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("MainGrp[ name='"); sb.append(name);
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
