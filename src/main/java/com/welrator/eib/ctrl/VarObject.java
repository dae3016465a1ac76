/*
 * Parameter of type ANY: received data is stored and forwarded unchanged by VarHelper.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;

/**
 * A parameter holding any value.
 */
public class VarObject extends VarHelper {

	public VarObject(EibVirtualDevice vdev, Object initValue) {
		super(VarDef.ANY, vdev, initValue, true);
	}
}
