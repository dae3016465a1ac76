package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;

/**
 * A boolean Var; received values are converted (numbers: not 0, strings: "true"/"false" or a
 * number) and handed to onData(long, boolean).
 */
public class VarBooleanHelper extends VarHelper {

	public VarBooleanHelper(EibVirtualDevice vdev) {
		this(vdev, false, true);
	}

	public VarBooleanHelper(EibVirtualDevice vdev, boolean initValue, boolean dropEqualData) {
		super(VarDef.BOOLEAN, vdev, Boolean.valueOf(initValue), dropEqualData);
	}

	protected void onData(long hint, Object data) {
		Object b = VarDef.BOOLEAN.convert(data);
		if (b != null)
			onData(hint, ((Boolean)b).booleanValue());
	}

	protected void onData(long hint, boolean data) {
		setValue(hint, data);
	}

	protected void setValue(long hint, boolean value) {
		set(hint, Boolean.valueOf(value));
	}

	protected boolean getValue() {
		Object o = getData();
		return (o instanceof Boolean) && ((Boolean)o).booleanValue();
	}
}
