package com.welrator.eib;

/**
 * Passes every value through unchanged; only null is refused.
 */
public class ConvNone implements EibVirtualConverter {

	public boolean isDataValid(Object data) {
		return data != null;
	}

	public Object convertData(Object data) {
		return data;
	}
}
