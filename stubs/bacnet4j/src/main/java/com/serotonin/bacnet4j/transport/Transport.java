// Stand-in for the BACnet4J library: what a local device asks of its transport.
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.ServiceFuture;
import com.serotonin.bacnet4j.service.Service;

public interface Transport {

	void initialize(LocalDevice localDevice) throws Exception;

	void terminate();

	/** Asks device deviceId (-1: every device) to answer with I-Am. */
	void whoIs(int deviceId);

	void iAm();

	ServiceFuture send(RemoteDevice d, Service request);
}
