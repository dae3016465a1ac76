package com.welrator.eib;

/**
 * y = factor * x + offset, as a Double. Values that are not numbers (or numeric strings or
 * booleans) are refused.
 */
public class ConvLinear implements EibVirtualConverter {
	private double factor = 1.0;
	private double offset = 0.0;

	public ConvLinear() {
	}

	public ConvLinear(double factor, double offset) {
		this.factor = factor;
		this.offset = offset;
	}

	public boolean isDataValid(Object data) {
		return VarDef.FLOAT.convert(data) != null;
	}

	public Object convertData(Object data) {
		Double d = (Double)VarDef.FLOAT.convert(data);
		if (d == null)
			return null;
		return new Double(factor * d.doubleValue() + offset);
	}
}
