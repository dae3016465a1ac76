package com.welrator.eib;

import com.welrator.eibbus.EibAddr;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A communication object of a device, numbered within it. It is linked to its group addresses by
 * DeviceObject2SubGroup entries; the first linked group is the one it sends on. Its values are
 * those of its groups: consumers added here listen to every linked group, and getConsumer() is
 * the sending group.
 */
public class DeviceObject extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String			name;
	protected String			descr;
	protected int				number;
	protected int				eibType = -1;

	protected EibContainer		groups = new EibContainer();

	public DeviceObject(String _name, String _descr, int _number) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		number = _number;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() { return new EibContainer[] { groups }; }

	public Device getDevice() {
		EibObj p = getParent();
		return (p instanceof Device) ? (Device) p : null;
	}

	/**
	 * Links this object to a group; false if it is linked already.
	 */
	public boolean addSubGroup(SubGroup grp) {
		if (getGroupLink(grp.getId()) != null) return false;
		return groups.add(new DeviceObject2SubGroup(getId(), grp.getId()));
	}

	private DeviceObject2SubGroup getGroupLink(ObjId grpId) {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
			if (grpId.equals(link.dstId)) return link;
		}
		return null;
	}

	/**
	 * The linked groups found in the project, in link order.
	 */
	public Iterator getSubGroups() {
		ArrayList res = new ArrayList();
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			SubGroup sg = ((DeviceObject2SubGroup) iter.next()).getSubGroup();
			if (sg != null) res.add(sg);
		}
		return res.iterator();
	}

	/**
	 * The sending group (the first linked one), or null.
	 */
	public SubGroup getSendGroup() {
		Iterator iter = getSubGroups();
		return iter.hasNext() ? (SubGroup) iter.next() : null;
	}

	public EibVirtualConsumer getConsumer() {
		return getSendGroup();
	}

	public boolean isConsumer() {
		return getConsumer() != null;
	}

	public void addConsumer(EibVirtualConsumer consumer) {
		Iterator iter = getSubGroups();
		while (iter.hasNext()) ((SubGroup) iter.next()).addConsumer(consumer);
	}

	/**
	 * Reads the sending group's value from the bus.
	 */
	public boolean pollData() {
		SubGroup sg = getSendGroup();
		return (sg != null) && sg.pollData();
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
		notify(1);
	}

	public int getNumber() {
		return number;
	}

	/**
	 * Groups get their events from their main groups, so nothing is forwarded.
	 */
	public void onCtrl(long hint, int event, Object data, int ttl) {
	}

	public boolean onIdle() { return false; }

	@Override
	public String getDisplayName() {
		Device dev = getDevice();
		EibAddr ea = (dev != null) ? dev.getAddress() : null;
		return ((ea != null) ? ea.toString() : "x.x.x") + "#" + number + " " + name;
	}

	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("DevObj[ name='"); sb.append(name);
		sb.append("' descr='"); sb.append(descr);
		sb.append("' id="); sb.append(getId());
		sb.append(" number="); sb.append(number);
		sb.append(" groups=");
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			sb.append(((DeviceObject2SubGroup) iter.next()).getDstId());
			if (iter.hasNext()) sb.append(",");
		}
		sb.append(" ]");
		return sb.toString();
	}
}
