package com.welrator.eib;

import java.util.Vector;

/**
 * A chain of converters applied in order; a value is refused when any step refuses what reaches
 * it.
 */
public class ConvMulti implements EibVirtualConverter {
	private Vector converters = new Vector();

	public ConvMulti() {
	}

	public void addConverter(EibVirtualConverter conv) {
		converters.add(conv);
	}

	public boolean isDataValid(Object data) {
		for (int i = 0; i < converters.size(); i++) {
			EibVirtualConverter c = (EibVirtualConverter)converters.get(i);
			if (!c.isDataValid(data))
				return false;
			data = c.convertData(data);
		}
		return data != null;
	}

	public Object convertData(Object data) {
		for (int i = 0; i < converters.size() && data != null; i++) {
			data = ((EibVirtualConverter)converters.get(i)).convertData(data);
		}
		return data;
	}
}
