// Stand-in for the remote-object registry host: binds and looks up in this process, starts no threads.
package com.welrator.pprmi.spi;

import com.welrator.rmi.RemoteException;
import com.welrator.rmi.registry.Registry;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

public class PpRmiServer implements Registry {
	private static Logger log = Logger.getLogger(PpRmiServer.class);

	private final int port;
	private HashMap bound = new HashMap();

	public PpRmiServer(int port) {
		this.port = port;
		log.info("registry stand-in on port "+port+" (in process)");
	}

	public synchronized void rebind(String name, Object obj) throws RemoteException {
		if (bound==null) {
			throw new RemoteException("registry is shut down");
		}
		bound.put(name, obj);
	}

	public synchronized Object lookup(String name) throws RemoteException {
		if (bound==null) {
			throw new RemoteException("registry is shut down");
		}
		if (!bound.containsKey(name)) {
			throw new RemoteException("not bound: "+name);
		}
		return bound.get(name);
	}

	/** Drops every binding; later calls fail with RemoteException. */
	public synchronized void shutdown() {
		bound = null;
		log.info("registry stand-in on port "+port+" shut down");
	}
}
