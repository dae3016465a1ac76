package com.welrator.eib;

/**
 * A subscribed topic of an MqttCli. Model only.
 */
public class MqttCliSub extends MqttCliIO {
	private static final long serialVersionUID = 1L;

	public MqttCliSub(String name, String topic) {
		super(name, topic);
	}
}
