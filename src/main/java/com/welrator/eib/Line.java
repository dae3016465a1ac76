/*
 * Models a line within an area. It owns its devices, keeps device addresses unique inside the
 * line, and moves the devices' address registrations when its own address changes. Control events
 * travel down to each device once per hint, with one unit of ttl spent.
 */
package com.welrator.eib;

import java.util.Comparator;
import java.util.Iterator;

/**
 * A line in an area; its addr is the middle part of its devices' addresses ("a.l.*").
 */
public class Line extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String			name;
	protected String			descr;
	protected int				addr;

	protected EibContainer		devices = new EibContainer();

	public Line(String _name, String _descr, int _addr) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		addr = _addr;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() { return new EibContainer[] { devices }; }

	/**
	 * A device whose address matches one already on this line, such as a second *.*.7, is rejected
	 * before the container is touched.
	 */
	public boolean addDevice(Device dev) throws EibDuplicateAddressException {
		if (getDeviceByAddr(dev.getAddr()) != null)
			throw new EibDuplicateAddressException("Device address *.*." + dev.getAddr() + " is duplicated!");
		return devices.add(dev);
	}

	public Device getDeviceByAddr(int address) {
		Iterator iter = devices.iterator();
		while (iter.hasNext()) {
			Device dev = (Device) iter.next();
			if (dev.getAddr() == address) return dev;
		}
		return null;
	}

	public Iterator getDevices() {
		return devices.iterator();
	}

	public Iterator getDevices(Comparator comp) {
		return devices.iterator(comp);
	}

	public Area getArea() {
		// Null when the line is detached or its parent is not an Area.
		EibObj p = getParent();
		return (p instanceof Area) ? (Area) p : null;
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
	 * Setting the current value returns early without notifying. The duplicate check only runs
	 * when the line sits in an area. Devices are unregistered while addr still holds the old value
	 * and registered again after it takes the new one, so moving 1.2 to 1.3 drops the 1.2 entries
	 * first.
	 */
	public void setAddr(int _addr) throws EibDuplicateAddressException {
		if (addr == _addr) return;
		Area area = getArea();
		if ((area != null) && (area.getLineByAddr(_addr) != null))
			throw new EibDuplicateAddressException("Line address *." + _addr + ".* is duplicated!");
		unregisterAddress();
		addr = _addr;
		registerAddress();
		notify(3);
	}

	/**
	 * The devices' registrations follow the line (and area) address.
	 */
	protected void unregisterAddress() {
		Iterator iter = devices.iterator();
		while (iter.hasNext()) ((Device) iter.next()).unregisterAddress();
	}

	protected void registerAddress() {
		Iterator iter = devices.iterator();
		while (iter.hasNext()) ((Device) iter.next()).registerAddress();
	}

	private transient long prevEventHint = -1;

	/**
	 * One unit of ttl is spent, and hints not newer than the last one are ignored, so an event
	 * reaching the line twice is handled once.
	 */
	public void onCtrl(long hint, int event, Object data, int ttl) {
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		for (Iterator iter = getDevices(); iter.hasNext(); ) {
			((Device) iter.next()).onCtrl(hint, event, data, ttl);
		}
	}

	public boolean onIdle() { return false; }

	@Override
	public String getDisplayName() {
		Area area = getArea();
		return ((area != null) ? Integer.toString(area.getAddr()) : "x") + "." + addr + ".* " + name;
	}

	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("Line[ name='"); sb.append(name);
		sb.append("' descr='"); sb.append(descr);
		sb.append("' id="); sb.append(getId());
		sb.append(" addr="); sb.append(addr);
		sb.append("\n");
		sb.append(prefix); sb.append("  devices=\n");
		sb.append(devices.toString(prefix + "    "));
		sb.append("\n");
		sb.append(prefix); sb.append("]");
		return sb.toString();
	}
}
