package com.welrator.eib.ui;

import com.welrator.eib.ObjId;
import com.welrator.eib.VDevice;
import com.welrator.eib.ctrl.MacroCommand;

import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

/**
 * What a UI client may ask of the controller: its UI components and macros, stored settings,
 * push delays, the controller's clock and the canvas control.
 */
public interface UIFactoryIface {
	public Iterator getUIComponents();
	public ObjId[] getUIComponentIds();
	public UIComponent getUIComponent(ObjId vComponentId);
	public VDevice getUIVDevice(ObjId vComponentId);
	public UIComponent newUIComponent(Class componentClass);
	public UIComponent newUIComponent(Class componentClass, Properties initProperties);
	public boolean delUIComponent(ObjId vComponentId);
	public MacroCommand[] getMacroCommands();
	public MacroCommand getMacroCommand(ObjId id);

	public Object storageGet(String key);
	public void storageFlush(long delayMillis);
	public Object storageGet(ObjId objId, String key);

	public double getLongPushDelay();
	public double getUltraLongPushDelay();

	public long getControllerCurrentTimeMillis();
	public TimeZone getControllerCurrentTimeZone();

	public boolean registerCanvasControlHandler(HndCanvasCtrl hndCanvasCtrl);
	public void onCanvasPageFlip(String newPage);
}
