package com.welrator.eib.ctrl;

/**
 * OR gate: true while any input that has received a value is true.
 */
public class BoolOr extends BoolOp {

	public String getDevTypeName() {
		return str("or.name") + Integer.toString(inputs);
	}

	public String getDevTypeShortName() {
		return str("or.sname");
	}

	protected void process(long hint) {
		boolean any = false;
		boolean res = false;
		for (int i = 0; i < in.length; i++) {
			if (in[i].isDataValid()) {
				any = true;
				res |= in[i].getValue();
			}
		}
		if (any)
			output.set(hint, Boolean.valueOf(res));
	}
}
