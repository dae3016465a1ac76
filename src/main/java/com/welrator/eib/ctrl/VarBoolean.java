package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

/**
 * A boolean parameter of a block.
 */
public class VarBoolean extends VarBooleanHelper {

	public VarBoolean(EibVirtualDevice vdev, boolean initValue) {
		super(vdev, initValue, true);
	}
}
