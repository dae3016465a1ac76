package com.welrator.eib;

/**
 * A service offered by an external device (a Modbus gateway, a serial or IR port, an MQTT
 * broker). Its run-time log level and details say how much it reports to the project's log.
 */
public class ExtService extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String type;
	protected String name;
	protected String descr;

	protected int rtLogLevel = 1;
	protected int rtLogDetails = 0;

	public ExtService(String type, String name, String descr) {
		super(ObjId.genId());
		this.type = type;
		this.name = name;
		this.descr = descr;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		notify(1);
	}

	public String getDescription() {
		return descr;
	}

	public int getRtLogLevel() {
		return rtLogLevel;
	}

	public int getRtLogDetails() {
		return rtLogDetails;
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
	}

	public boolean onIdle() {
		return false;
	}

	/**
	 * A removed service is stopped like on the project's stop.
	 */
	@Override
	public void onRemove() {
		onCtrl(System.currentTimeMillis(), CTRL_Stop, null, 1);
	}

	@Override
	public String getDisplayName() {
		return type + ":" + name;
	}
}
