package com.welrator.eib;

import com.welrator.eib.ctrl.ProducerHelper;

/**
 * Sends every value it is given to its consumers (Project.main's test producer).
 */
public class TestProducer extends ProducerHelper {

	public TestProducer() {
		super(VarDef.ANY, null, false);
	}

	public String toString() {
		return "TestProducer";
	}
}
