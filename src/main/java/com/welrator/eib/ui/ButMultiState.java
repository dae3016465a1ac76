package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * Button with n states: choosing state n sends the value of state n.
 */
public interface ButMultiState extends UIComponent {
	public void onSetState(HndUI handler, int nstate) throws RemoteException;
	public void addHndState(HndState handler) throws RemoteException;
}
