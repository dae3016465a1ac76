/*
 * Remote interface of a macro button: a client starts, stops or edits the macro and reports
 * clicks, naming its handler, and registers a two-state handler.
 */
package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * Button that runs (state 1) or stops (state 0) a macro.
 */
public interface ButMacro extends UIComponent {
	public void startMacro(HndUI ui) throws RemoteException;
	public void stopMacro(HndUI ui) throws RemoteException;
	public void startEditMacro(HndUI ui, boolean initStates) throws RemoteException;
	public void onClick(HndUI ui) throws RemoteException;
	public void onLongClick(HndUI ui) throws RemoteException;
	public void onUltraLongClick(HndUI ui) throws RemoteException;
	public void addHndState(Hnd2State handler) throws RemoteException;
}
