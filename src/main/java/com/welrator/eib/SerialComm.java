/*
 * Groups the values read or written on one serial line, together with the line's SerialParams and
 * the id of the serial service behind it. Control events go to every SerialCommIO held, once per
 * hint and with ttl decremented.
 */
package com.welrator.eib;

import com.welrator.serial.SerialParams;

import java.util.Iterator;

/**
 * A serial line of the project (on the serial service serviceId) with its values (SerialCommIO).
 * Model only.
 */
public class SerialComm extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String descr;
	protected ObjId serviceId;
	/**
	 * Starts as a new SerialParams with whatever defaults that class sets.
	 */
	protected SerialParams serialParams = new SerialParams();
	protected EibContainer ios = new EibContainer();

	private transient long prevEventHint = -1;

	public SerialComm(String name, String descr, ObjId serviceId) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		this.serviceId = serviceId;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { ios };
	}

	public String getName() {
		return name;
	}

	public boolean addIO(SerialCommIO io) {
		return ios.add(io);
	}

	public Iterator getIOs() {
		return ios.iterator();
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		// Dropped when ttl runs out or when the hint is not newer than the last one handled; the
		// check runs under the lock, so only one thread passes per hint.
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		for (Iterator iter = getIOs(); iter.hasNext(); ) {
			((SerialCommIO)iter.next()).onCtrl(hint, event, data, ttl);
		}
	}

	public boolean onIdle() {
		return false;
	}

	@Override
	public String getDisplayName() {
		return name;
	}
}
