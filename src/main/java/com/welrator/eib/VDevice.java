package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Holds a virtual device (a control block or UI component) in the project. The device itself is
 * not saved: its class name, name, the settings from its onSave() and its parameter values are, and
 * after a load the device is made again (constructor (Properties) with null, or no-arg) and given
 * them: first by onLoad(), then the parameter values.
 * The device shares this object's id.
 */
public class VDevice extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;
	protected static final Logger log = Logger.getLogger(VDevice.class);

	protected String vdevClass;
	protected String name;
	protected HashMap settings;

	private transient EibVirtualDevice vdev = null;
	private transient boolean loadPending = false;

	public VDevice(EibVirtualDevice _vdev) {
		super(ObjId.genId());
		vdev = _vdev;
		vdevClass = _vdev.getClass().getName();
		postInit();
	}

	public EibVirtualDevice getVDevice() {
		return vdev;
	}

	@Override
	protected synchronized void postInit() {
		if ((vdev == null) && (vdevClass != null)) {
			try {
				Class c = Class.forName(vdevClass);
				Constructor ctor;
				try {
					ctor = c.getDeclaredConstructor(Properties.class);
					ctor.setAccessible(true);
					vdev = (EibVirtualDevice) ctor.newInstance(new Object[] { null });
				}
				catch (NoSuchMethodException nsme) {
					ctor = c.getDeclaredConstructor();
					ctor.setAccessible(true);
					vdev = (EibVirtualDevice) ctor.newInstance();
				}
				loadPending = true;
			}
			catch (Exception ex) {
				log.error("Unable to create virtual device " + vdevClass + " (id=" + getId() + "): " + ex, ex);
			}
		}
		if (vdev != null) vdev.setId(getId());
		super.postInit();
	}

	/**
	 * Gives the device its project, its saved settings (after a load) and onInit().
	 */
	@Override
	protected void attach(EibObj parent) {
		super.attach(parent);
		if (vdev == null) return;
		vdev.setProject(getProject());
		synchronized (this) {
			if (loadPending) {
				loadPending = false;
				if (name != null) vdev.setDevName(name);
				HashMap m = (settings != null) ? settings : new HashMap();
				vdev.onLoad(m);
				loadVariables(m);
			}
		}
		vdev.onInit();
	}

	/**
	 * XStream calls this before writing: the device's current settings are taken.
	 */
	private Object writeReplace() {
		if (vdev != null) {
			HashMap m = new HashMap();
			vdev.onSave(m);
			Iterator iter = vdev.getIODefsIterator();
			while (iter.hasNext()) {
				EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iter.next();
				if (def.isVariable() && def.getVariable() != null)
					m.put("var." + def.getId(), def.getVariable());
			}
			settings = m;
			name = vdev.getDevName();
		}
		return this;
	}

	/**
	 * Sets the saved parameters ("var." plus the IODef id): the structural ones (flag 32, e.g. a
	 * count of states) first, as they rebuild the definitions, then the others, each looked up
	 * again by its id.
	 */
	private void loadVariables(HashMap storage) {
		Iterator iter = vdev.getIODefsIterator();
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
			EibVirtualDevice.IODef def = vdev.getIODef(((String)key).substring(4));
			if (def != null && def.isVariable() && def.isConsumer() && (def.getFlags() & 32) == 0)
				def.getConsumer().setData(storage.get(key));
		}
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		if (vdev != null) vdev.onCtrl(hint, event, data, ttl);
	}

	public boolean onIdle() {
		return false;
	}

	@Override
	public String getDisplayName() {
		return (vdev != null) ? vdev.getDevName() : name;
	}

	@Override
	public String getLongDisplayName() {
		return getDisplayName() + " (" + ((vdev != null) ? vdev.getDevTypeName() : vdevClass) + ", id=" + getId() + ")";
	}

	@Override
	public String toString(String prefix) {
		return prefix + "VDevice[ id=" + getId() + " '" + getDisplayName() + "' class=" + vdevClass + " ]";
	}
}
