/*
 * Wraps one MQTT topic as a single project Variable named after the IO, with the topic as its
 * description; control events pass straight through to it.
 */
package com.welrator.eib;

/**
 * A topic of an MqttCli, seen by the project as its variable. Model only.
 */
public class MqttCliIO extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String topic;
	protected EibContainer vars = new EibContainer();

	public MqttCliIO(String name, String topic) {
		super(ObjId.genId());
		this.name = name;
		this.topic = topic;
		vars.add(new Variable(name, topic, VarDef.ANY, null));
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { vars };
	}

	public String getName() {
		return name;
	}

	public Variable getVariable() {
		return (Variable)vars.iterator().next();
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		// No ttl or hint check here: the variable gets the event exactly as the parent MqttCli
		// forwarded it.
		getVariable().onCtrl(hint, event, data, ttl);
	}

	public boolean onIdle() {
		return false;
	}

	@Override
	public String getDisplayName() {
		EibObj p = getParent();
		// Shown as "client.name" only under an MqttCli; otherwise just the name.
		return ((p instanceof MqttCli) ? ((MqttCli)p).getName() + "." : "") + name;
	}
}
