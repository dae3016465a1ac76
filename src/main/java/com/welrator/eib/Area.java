/*
 * Models an area that holds lines, each with a line address that must be unique within the area.
 * Setters store a field and then call notify with a code for that field. Changing the area address
 * is checked against the project, and each line is re-registered around the change. Control events
 * flow down from the area to each line through onCtrl, filtered by hint and a decrementing ttl.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;

public  class Area extends EibObj implements CtrlIface {
	protected static final Logger log = Logger.getLogger(Area.class);
	
	protected String			name;
	protected String			descr;
	protected int				addr;
	
	protected EibContainer		lines = new EibContainer();
	
	public Area(int id, String _name, String _descr, int _addr) {
		super(new ObjId(id));
		name = _name;
		descr = _descr;
		addr = _addr; 
		postInit();
	}
	
	public Area(String _name, String _descr, int _addr) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		addr = _addr;
		postInit();
	}
	
	
	@Override
	protected EibContainer[] getContainers() { return new EibContainer[] { lines }; }
	
	
	/**
	 * Throws before adding if any existing line already uses the same address, found by a linear
	 * scan. Otherwise it returns whatever the container's add returns.
	 */
	public boolean addLine(Line obj) throws EibDuplicateAddressException {
		if (getLineByAddr(obj.getAddr()) != null) {
			throw new EibDuplicateAddressException("Line address *." + obj.getAddr() + ".* is duplicated!");
		}
		
		return lines.add(obj);
	}
	
	public Line getLineByAddr(int address) {
		Iterator iter = lines.iterator();
		while (iter.hasNext()) {
			Line line = (Line) iter.next();
			if (line.getAddr() == address) return line;
		}
		return null;
	}
	
	
	public Line removeLine(Line obj) {
		return (Line) lines.remove(obj);
	}
	
	public Iterator lines() {
		return lines.iterator();
	}
	
	public Iterator lines(Comparator comp) {
		return lines.iterator(comp);
	}
	
	
	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("Area[ name='"); sb.append(name);
		sb.append("' descr='"); sb.append(descr);
		sb.append("' id="); sb.append(getId());
		sb.append(" addr="); sb.append(addr);
		
		sb.append("\n");
		sb.append(prefix); sb.append("  lines=\n");
		sb.append(lines.toString(prefix+"    "));
		

		sb.append("\n");
		sb.append(prefix); sb.append("]");
		
		return sb.toString();
	}
	

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
		
		notify(1);
	}


	public String getDescr() {
		return descr;
	}


	public void setDescr(String descr) {
		this.descr = descr;
		
		notify(2);
	}


	public int getAddr() {
		return addr;
	}

	public void setAddr(int _addr) throws EibDuplicateAddressException {
		// The early return on an unchanged address keeps the project check below from finding this
		// area itself and throwing.
		if (addr == _addr) return;

		Project prj = getProject();
		if ((prj != null) && (prj.getAreaByAddr(_addr) != null))
			throw new EibDuplicateAddressException("Area address " + _addr + ".*.* is duplicated!");
			
		
		// Lines are unregistered while addr still holds the old value and registered again after
		// the new value is stored. Swapping that order would give the lines the same address both
		// times. Both loops are skipped when the area has no project.
		if (prj != null) {
			Iterator iter = lines.iterator();
			while (iter.hasNext()) {
				Line line = (Line) iter.next();
				line.unregisterAddress();
			}
		}
		
		addr = _addr;

		
		if (prj != null) {
			Iterator iter = lines.iterator();
			while (iter.hasNext()) {
				Line line = (Line) iter.next();
				line.registerAddress();
			}
		}
			
		notify(3);
	}
	
	

	private transient long prevEventHint = -1;
	
	@Override
	public void onCtrl(long hint, int event, Object data, int ttl) {
		// An event sent with ttl 1 stops here, because the ttl is decremented first. The
		// synchronized check drops any hint that is not newer than the last one handled, such as a
		// second delivery of hint 7.
		if (--ttl <= 0) return;
		synchronized(this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		
		for(Iterator iter = lines(); iter != null && iter.hasNext(); ) {
			Line line = (Line) iter.next();
			line.onCtrl(hint, event, data, ttl);
		}
		
	}
	
	@Override
	public boolean onIdle() { return false; }


	@Override
	public String getDisplayName() {
		return Integer.toString(addr) + ".*.* " + name;
	}
	
}
