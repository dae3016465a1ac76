package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;

import java.util.HashMap;

/**
 * A load: a consumer that values are sent to, by hand (sendTestLoad), by macros and by its
 * schedules. The consumer is a SubGroup or Variable (consumerId), or an input of a VDevice
 * (consumerId plus ioDefId). Each value the consumer takes on is reported to the project's
 * LoadDefUpdater.
 */
public class LoadDef extends EibObj implements LoadDefIface, CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String		name;
	protected String		descr;
	protected ObjId			consumerId;
	protected String		ioDefId;
	protected HashMap		schedules = new HashMap();

	private transient Watch	watch = null;

	public LoadDef(String _name, ObjId _consumerId) {
		this(_name, _consumerId, null);
	}

	public LoadDef(String _name, ObjId _consumerId, String _ioDefId) {
		super(ObjId.genId());
		name = _name;
		consumerId = _consumerId;
		ioDefId = _ioDefId;
		postInit();
	}

	/**
	 * Listens to the consumer's value and reports it to the project.
	 */
	private class Watch extends ConsumerHelper {
		Watch() {
			super(null);
		}

		public VarDef getInDef() {
			return VarDef.ANY;
		}

		protected void onData(long hint, Object data) {
			Project prj = LoadDef.this.getProject();
			if ((prj == null) || (data == null)) return;
			if (data instanceof Number) prj.loadDefUpdate(LoadDef.this, (Number) data);
			else prj.loadDefUpdate(LoadDef.this, data.toString());
		}
	}

	@Override
	protected synchronized void postInit() {
		if (schedules == null) schedules = new HashMap();
		if (watch == null) watch = new Watch();
		super.postInit();
	}

	public ObjId getConsumerId() {
		return consumerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
		notify(1);
	}

	/**
	 * The consumer object (SubGroup, Variable or VDevice), or null if the project lacks it.
	 */
	public EibObj getConsumer() {
		Project prj = getProject();
		return ((prj != null) && (consumerId != null)) ? prj.get(consumerId) : null;
	}

	public EibVirtualConsumer getVirtualConsumer() {
		return VLink.consumerOf(getConsumer(), ioDefId);
	}

	public EibVirtualProducer getVirtualProducer() {
		return VLink.producerOf(getConsumer(), ioDefId);
	}

	/**
	 * Starts reporting the consumer's values (again: attaching twice is harmless).
	 */
	protected void watch() {
		EibVirtualProducer p = getVirtualProducer();
		if (p != null) p.addConsumer(watch);
	}

	private boolean send(Object value) {
		EibVirtualConsumer c = getVirtualConsumer();
		if ((c == null) || (value == null)) return false;
		watch();
		c.setData(value);
		return true;
	}

	public boolean sendTestLoad(Number value) {
		return send(value);
	}

	public boolean sendTestLoad(String value) {
		return send(value);
	}

	public synchronized HashMap getSchedules() {
		return schedules;
	}

	public synchronized Schedule getSchedule(String key) {
		return (Schedule) schedules.get(key);
	}

	public synchronized Schedule delSchedule(String key) {
		Schedule res = (Schedule) schedules.remove(key);
		notify(5);
		return res;
	}

	public synchronized void setSchedule(Schedule schedule) {
		schedules.put(schedule.getKey(), schedule);
		notify(5);
	}

	private transient long prevEventHint = -1;

	/**
	 * On start and on project load the consumer's values start being reported.
	 */
	public void onCtrl(long hint, int event, Object data, int ttl) {
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		if ((event == CTRL_Start) || (event == PRJ_Link)) watch();
	}

	public boolean onIdle() { return false; }

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String toString(String prefix) {
		return prefix + "LoadDef[ name='" + name + "' id=" + getId() + " consumer=" + consumerId
			+ ((ioDefId != null) ? "." + ioDefId : "") + " schedules=" + schedules.values() + " ]";
	}
}
