package com.welrator.eib;

/**
 * A published topic of an MqttCli. Model only.
 */
public class MqttCliPub extends MqttCliIO {
	private static final long serialVersionUID = 1L;

	public MqttCliPub(String name, String topic) {
		super(name, topic);
	}
}
