package com.welrator.eib;

/**
 * Makes a Boolean: a number is true when not 0, a string "true"/"false" or a number. Other values
 * are refused. With invert set the result is negated.
 */
public class ConvBoolean implements EibVirtualConverter {
	private boolean invert = false;

	public ConvBoolean() {
	}

	public ConvBoolean(boolean invert) {
		this.invert = invert;
	}

	public boolean isDataValid(Object data) {
		return VarDef.BOOLEAN.convert(data) != null;
	}

	public Object convertData(Object data) {
		Boolean b = (Boolean)VarDef.BOOLEAN.convert(data);
		if (b == null)
			return null;
		return Boolean.valueOf(b.booleanValue() != invert);
	}
}
