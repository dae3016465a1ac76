package com.welrator.rmi;

import java.io.IOException;

/**
 * Failure of a call on a remote object (or on a registry). Checked, like any IOException.
 */
public class RemoteException extends IOException {
	private static final long serialVersionUID = 1L;

	public RemoteException(String msg) {
		super(msg);
	}

	public RemoteException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
