package com.welrator.eib;

/**
 * The client service of an ExtDeviceMqtt; MqttCli entries use it. Model only.
 */
public class ExtServiceMqtt extends ExtService {
	private static final long serialVersionUID = 1L;

	protected String clientId;

	public ExtServiceMqtt(String name, String descr) {
		super("MQTT", name, descr);
		postInit();
	}
}
