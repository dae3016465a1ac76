/*
 * Integer Var: received data is converted to INTEGER and passed to onData(long, int), whose
 * default stores it; getValue unboxes the stored Integer.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;

/**
 * An integer Var; received values are converted and handed to onData(long, int).
 */
public class VarIntegerHelper extends VarHelper {

	/**
	 * Starts at 0; the caller chooses whether equal data is dropped.
	 */
	public VarIntegerHelper(EibVirtualDevice vdev, boolean dropEqualData) {
		super(VarDef.INTEGER, vdev, new Integer(0), dropEqualData);
	}

	public VarIntegerHelper(EibVirtualDevice vdev, int initValue) {
		super(VarDef.INTEGER, vdev, new Integer(initValue), true);
	}

	protected void onData(long hint, Object data) {
		Object i = VarDef.INTEGER.convert(data);
		if (i != null)
			onData(hint, ((Integer)i).intValue());
	}

	/**
	 * Override point: VarInteger checks its range here before setValue.
	 */
	protected void onData(long hint, int data) {
		setValue(hint, data);
	}

	public void setValue(int value) {
		set(new Integer(value));
	}

	public void setValue(long hint, int value) {
		set(hint, new Integer(value));
	}

	public int getValue() {
		return ((Integer)getData()).intValue();
	}
}
