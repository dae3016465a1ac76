package com.welrator.eib;

/**
 * Converts a producer's value for a consumer. Data that isDataValid refuses is dropped.
 */
public interface EibVirtualConverter {
	public boolean isDataValid(Object data);
	public Object convertData(Object data);
}
