package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * Two-state button: a click sends the on or off value by the current state.
 */
public interface ButToggle extends UIComponent {
	public void onClick(HndUI handler, int state, boolean activate) throws RemoteException;
	public void onLongClick(HndUI handler, int state, boolean activate) throws RemoteException;
	public void onUltraLongClick(HndUI handler, int state, boolean activate) throws RemoteException;
	public void addHndState(Hnd2State handler) throws RemoteException;
}
