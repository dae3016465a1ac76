package com.welrator.rmi.registry;

import com.welrator.rmi.RemoteException;

/**
 * Registry of remote objects, by name.
 */
public interface Registry {
	/** Binds obj under name, replacing any earlier binding. */
	void rebind(String name, Object obj) throws RemoteException;

	/** @return the object bound under name; a RemoteException if none is bound or the registry is down */
	Object lookup(String name) throws RemoteException;
}
