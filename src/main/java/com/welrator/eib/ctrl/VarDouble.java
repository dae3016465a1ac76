/*
 * Floating point parameter: received data is converted to FLOAT and stored; data that does not
 * convert is dropped.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;

/**
 * A floating point parameter of a block.
 */
public class VarDouble extends VarHelper {

	public VarDouble(EibVirtualDevice vdev, double initValue) {
		super(VarDef.FLOAT, vdev, new Double(initValue), true);
	}

	/**
	 * A null conversion result leaves the held value and its consumers unchanged.
	 */
	protected void onData(long hint, Object data) {
		Object d = VarDef.FLOAT.convert(data);
		if (d != null)
			set(hint, d);
	}

	public double getValue() {
		return ((Double)getData()).doubleValue();
	}

	public void setValue(long hint, double value) {
		set(hint, new Double(value));
	}
}
