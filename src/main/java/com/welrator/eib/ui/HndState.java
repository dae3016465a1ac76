package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * Client handler told of the state and text of a multi-state component.
 */
public interface HndState extends HndUI {
	public void onState(int newState) throws RemoteException;
	public void onText(String newText) throws RemoteException;
}
