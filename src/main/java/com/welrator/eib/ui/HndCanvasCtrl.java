package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * Client handler that shows the pages of the UI canvas.
 */
public interface HndCanvasCtrl {
	public String getCurrentPageName() throws RemoteException;
	public boolean switchToPage(String page) throws RemoteException;
}
