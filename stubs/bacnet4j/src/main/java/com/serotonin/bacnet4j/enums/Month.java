// Stand-in for the BACnet4J library: the month of a BACnet date (id 1 to 12, 255 unspecified).
package com.serotonin.bacnet4j.enums;

public enum Month {
	JANUARY(1), FEBRUARY(2), MARCH(3), APRIL(4), MAY(5), JUNE(6), JULY(7), AUGUST(8), SEPTEMBER(9),
	OCTOBER(10), NOVEMBER(11), DECEMBER(12), UNSPECIFIED(255);

	private final int id;

	Month(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public boolean isSpecific() {
		return id <= 12;
	}

	/** The month with this id; UNSPECIFIED for any other. */
	public static Month forId(int id) {
		for (Month m : values()) {
			if (m.id == id) return m;
		}
		return UNSPECIFIED;
	}
}
