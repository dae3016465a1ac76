/*
 * Groups the topics of one MQTT client and passes each control event to every topic it holds, once
 * per hint and with ttl decremented.
 */
package com.welrator.eib;

import java.util.Iterator;

/**
 * An MQTT client of the project on the broker extDeviceId (an ExtDeviceMqtt), with its topics
 * (MqttCliPub, MqttCliSub). Model only.
 */
public class MqttCli extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String descr;
	protected ObjId extDeviceId;
	protected EibContainer ios = new EibContainer();

	private transient long prevEventHint = -1;

	public MqttCli(String name, String descr, ObjId extDeviceId) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		this.extDeviceId = extDeviceId;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { ios };
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the container's add result unchanged.
	 */
	public boolean addIO(MqttCliIO io) {
		return ios.add(io);
	}

	public Iterator getIOs() {
		return ios.iterator();
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		// The event is dropped when ttl reaches zero or when its hint is not newer than the last
		// one handled; the hint check is done under the lock.
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		for (Iterator iter = getIOs(); iter.hasNext(); ) {
			((MqttCliIO)iter.next()).onCtrl(hint, event, data, ttl);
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
