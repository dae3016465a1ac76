// Stand-in for the BACnet4J library: the day of week of a BACnet date (Monday 1 to Sunday 7, 255 unspecified).
package com.serotonin.bacnet4j.enums;

public enum DayOfWeek {
	MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7), UNSPECIFIED(255);

	private final int id;

	DayOfWeek(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** The day with this id; UNSPECIFIED for any other. */
	public static DayOfWeek forId(int id) {
		for (DayOfWeek d : values()) {
			if (d.id == id) return d;
		}
		return UNSPECIFIED;
	}
}
