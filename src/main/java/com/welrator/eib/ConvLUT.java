package com.welrator.eib;

import java.util.Vector;

/**
 * Look-up table: a value equal to a case's input (numbers compared by value) gives that case's
 * output; any other value gives the default output, and is refused when there is no default.
 */
public class ConvLUT implements EibVirtualConverter {

	public static class LUTCase {
		private Object in;
		private Object out;

		private LUTCase() {
		}

		public LUTCase(Object in, Object out) {
			this.in = in;
			this.out = out;
		}

		boolean matches(Object data) {
			if (in == null || data == null)
				return false;
			if (in.equals(data))
				return true;
			if ((in instanceof Number || data instanceof Number) && !(in instanceof Boolean) && !(data instanceof Boolean)) {
				Object a = VarDef.FLOAT.convert(in);
				Object b = VarDef.FLOAT.convert(data);
				return a != null && a.equals(b);
			}
			return false;
		}
	}

	private Vector cases = new Vector();
	private Object defaultOut = null;

	public ConvLUT() {
	}

	public void addCase(Object in, Object out) {
		cases.add(new LUTCase(in, out));
	}

	public void setDefault(Object out) {
		defaultOut = out;
	}

	private LUTCase find(Object data) {
		for (int i = 0; i < cases.size(); i++) {
			LUTCase c = (LUTCase)cases.get(i);
			if (c.matches(data))
				return c;
		}
		return null;
	}

	public boolean isDataValid(Object data) {
		return data != null && (find(data) != null || defaultOut != null);
	}

	public Object convertData(Object data) {
		LUTCase c = find(data);
		return (c != null) ? c.out : defaultOut;
	}
}
