/*
 * Prints each value it receives, with the value's class and the producer's long display name (or
 * its string form), then hands the value to the base consumer; onData does nothing.
 */
package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;

/**
 * Prints every value it is given, with its producer (Project.main's test consumer).
 */
public class TestConsumer extends ConsumerHelper {

	public TestConsumer() {
		super(null);
	}

	public VarDef getInDef() {
		return VarDef.ANY;
	}

	protected void onDataEx(EibVirtualProducer producer, long hint, Object data) {
		System.out.println("TestConsumer: " + data + (data != null ? " (" + data.getClass().getName() + ")" : "")
				+ " from " + ((producer instanceof EibObj) ? ((EibObj)producer).getLongDisplayName() : String.valueOf(producer)));
		super.onDataEx(producer, hint, data);
	}

	protected void onData(long hint, Object data) {
	}
}
