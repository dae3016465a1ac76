package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A UI component of the project as its clients see it.
 */
public interface UIComponent {
	/**
	 * The client handler is gone; null: the component itself is removed.
	 */
	public void onDestroy(HndUI handler) throws RemoteException;
	public Class getComponentClass() throws RemoteException;
}
