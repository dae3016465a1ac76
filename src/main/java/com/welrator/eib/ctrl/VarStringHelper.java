package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;

/**
 * A text Var; received values are turned into strings and handed to onData(long, String).
 */
public class VarStringHelper extends VarHelper {

	public VarStringHelper(EibVirtualDevice vdev, String initValue) {
		super(VarDef.STRING, vdev, initValue, true);
	}

	protected void onData(long hint, Object data) {
		if (data != null)
			onData(hint, data.toString());
	}

	protected void onData(long hint, String data) {
		set(hint, data);
	}
}
