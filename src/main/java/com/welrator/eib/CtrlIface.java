/*
 * Contract for receiving control events with a hint, an event code, data and a ttl, plus an idle
 * check and project access.
 */
package com.welrator.eib;

public interface CtrlIface {
	public static final int CTRL_Start =  1;
	public static final int CTRL_Stop  =  2;
	
	public static final int CTRL_EibConUp   = 10;
	public static final int CTRL_EibConDown = 11;
	
	public static final int PRJ_Link        = 100;
	
	public void onCtrl(long hint, int event, Object data, int ttl);
	public boolean onIdle();
	public Project getProject();
}
