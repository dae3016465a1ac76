package com.welrator.eib.ctrl;

import com.welrator.eib.Load;
import com.welrator.eib.ObjId;

/**
 * A macro as the UI sees it: a list of loads, one per LoadDef, sent together when it runs.
 */
public interface MacroCommand {
	public boolean isMacroRunning();
	public Load getLoad(ObjId defId);
	public Load addLoad(ObjId loadDefId);
	public boolean delLoad(ObjId defId);
	public Load modifyLoad(Load newLoad);
	public boolean sendTestLoad(ObjId defId, Number value);
	public void startMacro();
	public void stopMacro();
	public void startEditMacro(boolean initStates);
}
