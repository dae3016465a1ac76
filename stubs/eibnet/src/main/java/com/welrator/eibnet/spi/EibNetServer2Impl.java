// Stand-in for the KNXnet/IP server host: it logs what it is told and serves no one (opens no sockets).
package com.welrator.eibnet.spi;

import com.welrator.eibbus.EibConnection;
import com.welrator.eibnet.EibNetServer2;
import com.welrator.tp.comp.Logger;

public class EibNetServer2Impl implements EibNetServer2 {
	private static Logger log = Logger.getLogger(EibNetServer2Impl.class);

	private volatile EibConnection eib = null;
	private volatile boolean running = false;

	public EibNetServer2Impl() {
		log.info("KNXnet/IP server stand-in created");
	}

	public void setEib(EibConnection con) {
		eib = con;
		log.info("KNXnet/IP server stand-in: bus connection "+con);
	}

	public EibConnection getEib() {
		return eib;
	}

	public void start() {
		running = true;
		log.info("KNXnet/IP server stand-in started");
	}

	public void stop() {
		running = false;
		log.info("KNXnet/IP server stand-in stopped");
	}

	public boolean isRunning() {
		return running;
	}
}
