package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

/**
 * A choice parameter: an index into its list of labels (the range), starting at 0. Received
 * values outside the range are ignored.
 */
public class VarInteger extends VarIntegerHelper {

	private String[] range;

	public VarInteger(EibVirtualDevice vdev, String[] range) {
		super(vdev, 0);
		this.range = range;
	}

	protected void onData(long hint, int data) {
		if (data >= 0 && (range == null || data < range.length))
			setValue(hint, data);
	}

	public void setRange(String[] newRange) {
		range = newRange;
	}
}
