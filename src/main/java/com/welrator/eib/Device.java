/*
 * Models a device on a line, owning device objects that each need an object number unique within
 * the device. Its full address is built from the parent line, that line's area and its own addr.
 * That address is re-registered with the project whenever addr changes. Control events pass from
 * the device to each object through onCtrl, and connect asks the project for a connection to this
 * device.
 */
package com.welrator.eib;

import com.welrator.eibbus.DeviceConnection;
import com.welrator.eibbus.EibAddr;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

public  class Device extends EibObj implements CtrlIface {
	protected static final Logger log = Logger.getLogger(Device.class);
	
	protected String			name;
	protected String			descr;
	protected int				addr;
	
	protected EibContainer		objects = new EibContainer();
	
	public Device(int id, String _name, String _descr, int _addr) {
		super(new ObjId(id));
		name = _name;
		descr = _descr;
		addr = _addr; 
		postInit();
	}
	
	public Device(String _name, String _descr, int _addr) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		addr = _addr;
		postInit();
	}

	
	@Override
	protected EibContainer[] getContainers() { return new EibContainer[] { objects }; }

	
	/**
	 * Rejects an object whose number another object of this device already uses; the check is a
	 * linear scan.
	 */
	public boolean addObject(DeviceObject obj) throws EibDuplicateAddressException {
		if (getObjectByNumber(obj.getNumber()) != null)
			throw new EibDuplicateAddressException("DeviceObject number " + obj.getNumber() + " is duplicated!");
		return objects.add(obj);
	}
	
	public DeviceObject getObjectByNumber(int number) {
		Iterator iter = objects.iterator();
		while (iter.hasNext()) {
			DeviceObject devObj = (DeviceObject) iter.next();
			if (devObj.getNumber() == number) return devObj;
		}
		return null;
	}
	
	
	public DeviceObject removeObject(DeviceObject obj) {
		return (DeviceObject) objects.remove(obj);
	}
	
	public Iterator objects() {
		return objects.iterator();
	}
	
	public Iterator objects(Comparator comp) {
		return objects.iterator(comp);
	}
	
	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("Dev[ name='"); sb.append(name);
		sb.append("' descr='"); sb.append(descr);
		sb.append("' id="); sb.append(getId());
		sb.append(" addr="); 
		// Prints the full address when the device sits under a line that has an area, and the raw
		// device number otherwise.
		EibAddr ea = getAddress();
		if (ea != null) sb.append(ea);
		else sb.append(addr);
		
		sb.append("\n");
		sb.append(prefix); sb.append("  objects=\n");
		sb.append(objects.toString(prefix+"    "));
		

		sb.append("\n");
		sb.append(prefix); sb.append("]");
		
		return sb.toString();
	}


	public Area getArea() {
		Line line = getLine();
		if (line != null) return line.getArea();
		return null;
	}
		
	public Line getLine() {
		// Only a Line parent counts, so a device with any other parent, or none, has no line, area
		// or full address.
		EibObj res = getParent();
		if (res != null && res instanceof Line) return (Line) res;
		return null;
	}
		
	public EibAddr getAddress() {
		Line line = getLine();
		if (line != null) {
			Area area = line.getArea();
			if (area != null) {
				return new EibAddr(false, area.addr, line.addr, addr);
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getDescr() {
		return descr;
	}

	public int getAddr() {
		return addr;
	}

	protected void unregisterAddress() {
		Project prj = getProject();
		if (prj == null) return;
		prj.unregisterAddress(getAddress());
	}
	
	protected void registerAddress() {
		Project prj = getProject();
		if (prj == null) return;
		prj.registerAddress(getAddress(), this);
	}
	
	public void setAddr(int _addr) throws EibDuplicateAddressException {
		// The early return keeps the duplicate check from finding this device itself.
		// Unregistering runs with the old full address before the assignment, and registering runs
		// with the new one after it.
		if (addr == _addr) return;
		
		Line line = getLine();
		if ((line != null) && (line.getDeviceByAddr(_addr) != null))
			throw new EibDuplicateAddressException("Device address *.*." + _addr + " is duplicated!");
			
		unregisterAddress();
		addr = _addr;
		registerAddress();
		
		notify(3);
	}
	
	public void setName(String _name) {
		name = _name;
		
		notify(1);
	}
	
	public void setDescr(String _descr) {
		descr = _descr;
		
		notify(2);
	}
	

	protected transient long prevEventHint = -1;
	
	@Override
	public void onCtrl(long hint, int event, Object data, int ttl) {
		// Drops the event once the decremented ttl reaches zero, or when the hint is not newer
		// than the last one handled. Otherwise it forwards the event to each object with the
		// reduced ttl.
		if (--ttl <= 0) return;
		synchronized(this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		
		for(Iterator iter = objects(); iter != null && iter.hasNext(); ) {
			DeviceObject object = (DeviceObject) iter.next();
			object.onCtrl(hint, event, data, ttl);
		}
		
	}
	
	@Override
	public boolean onIdle() { return false; }
	
	@Override
	public String getDisplayName() {
		Area area = getArea();
		Line line = getLine();
		if ((area != null) && (line != null)) 
			return Integer.toString(area.addr) + "." + Integer.toString(line.addr) + "." + Integer.toString(addr) + " " + name;
		else if (line != null) 
			return "x." + Integer.toString(line.addr) + "." + Integer.toString(addr) + " " + name;
		else
			return "x.x." + Integer.toString(addr) + " " + name;
	}
	
	
	public DeviceConnection connect(boolean keepAlive) throws IOException {
		// Requires the device to belong to a project, because the result of getProject is
		// dereferenced directly.
		return getProject().connectToDevice(this, keepAlive);
	}
	

}
