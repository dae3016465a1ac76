/*
 * Models an external gateway as a named holder of ExtService objects, kept in the one container
 * that getContainers reports. Control events fan out to every service once per hint, and removal
 * is passed on to each service.
 */
package com.welrator.eib;

import java.util.Iterator;

/**
 * An external device (gateway) reached over the network, with the services it offers.
 */
public class ExtDevice extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String descr;

	protected EibContainer services = new EibContainer();

	public ExtDevice(String name, String descr) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { services };
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		notify(1);
	}

	public boolean addService(ExtService srv) {
		return services.add(srv);
	}

	public Iterator getServices() {
		return services.iterator();
	}

	/**
	 * Last hint handled; it starts below any non-negative hint, so the first event passes.
	 */
	private transient long prevEventHint = -1;

	/**
	 * One unit of ttl is spent before the event is passed on, so ttl 1 stops here and ttl 3
	 * reaches the services as 2. A hint no newer than the last one seen is dropped.
	 */
	public void onCtrl(long hint, int event, Object data, int ttl) {
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		for (Iterator iter = getServices(); iter.hasNext(); ) {
			((ExtService)iter.next()).onCtrl(hint, event, data, ttl);
		}
	}

	public boolean onIdle() {
		return false;
	}

	@Override
	public void onRemove() {
		for (Iterator iter = getServices(); iter.hasNext(); ) {
			((ExtService)iter.next()).onRemove();
		}
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String toString(String prefix) {
		return prefix + getClass().getSimpleName() + "[ name='" + name + "' descr='" + descr + "' id=" + getId() + "\n"
			+ prefix + "  services=\n" + services.toString(prefix + "    ") + "\n" + prefix + "]";
	}
}
