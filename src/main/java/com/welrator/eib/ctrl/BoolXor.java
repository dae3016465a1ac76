package com.welrator.eib.ctrl;

/**
 * XOR gate: true while an odd number of the inputs that have received a value are true.
 */
public class BoolXor extends BoolOp {

	public String getDevTypeName() {
		return str("xor.name") + Integer.toString(inputs);
	}

	public String getDevTypeShortName() {
		return str("xor.sname");
	}

	protected void process(long hint) {
		boolean any = false;
		boolean res = false;
		for (int i = 0; i < in.length; i++) {
			if (in[i].isDataValid()) {
				any = true;
				res ^= in[i].getValue();
			}
		}
		if (any)
			output.set(hint, Boolean.valueOf(res));
	}
}
