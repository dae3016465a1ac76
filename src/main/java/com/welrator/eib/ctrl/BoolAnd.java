package com.welrator.eib.ctrl;

/**
 * AND gate: true while every input that has received a value is true.
 */
public class BoolAnd extends BoolOp {

	public String getDevTypeName() {
		return str("and.name") + Integer.toString(inputs);
	}

	public String getDevTypeShortName() {
		return str("and.sname");
	}

	protected void process(long hint) {
		boolean any = false;
		boolean res = true;
		for (int i = 0; i < in.length; i++) {
			if (in[i].isDataValid()) {
				any = true;
				res &= in[i].getValue();
			}
		}
		if (any)
			output.set(hint, Boolean.valueOf(res));
	}
}
