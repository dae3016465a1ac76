// Stand-in for the BACnet4J library: a date whose fields may be unspecified (255).
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Date extends Primitive {

	public static final Date UNSPECIFIED = new Date(-1, Month.UNSPECIFIED, -1, DayOfWeek.UNSPECIFIED);

	private final int year;	// years since 1900, 255 unspecified
	private final Month month;
	private final int day;	// 255 unspecified
	private final DayOfWeek dayOfWeek;

	/** year is the full year (2024); year and day are -1 when unspecified. */
	public Date(int year, Month month, int day, DayOfWeek dayOfWeek) {
		this.year = year == -1 ? 255 : year - 1900;
		this.month = month;
		this.day = day == -1 ? 255 : day;
		this.dayOfWeek = dayOfWeek;
	}

	public Date(GregorianCalendar gc) {
		this(gc.get(Calendar.YEAR), Month.forId(gc.get(Calendar.MONTH) + 1), gc.get(Calendar.DAY_OF_MONTH),
				DayOfWeek.forId((gc.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
	}

	public int getYear() {
		return year;
	}

	public int getCenturyYear() {
		return year + 1900;
	}

	public Month getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	/** Midnight of this date; fails when year, month or day is unspecified. */
	public GregorianCalendar calculateGC() {
		if (year == 255 || !month.isSpecific() || day > 31) throw new IllegalStateException("date not fully specified: " + this);
		return new GregorianCalendar(getCenturyYear(), month.getId() - 1, day);
	}

	@Override
	protected int getTypeId() {
		return 10;
	}

	@Override
	protected byte[] getContent() {
		return new byte[] { (byte) year, (byte) month.getId(), (byte) day, (byte) dayOfWeek.getId() };
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Date)) return false;
		Date d = (Date) o;
		return d.year == year && d.month == month && d.day == day && d.dayOfWeek == dayOfWeek;
	}

	@Override
	public int hashCode() {
		return ((year * 31 + month.getId()) * 31 + day) * 31 + dayOfWeek.getId();
	}

	@Override
	public String toString() {
		return (year == 255 ? "*" : String.valueOf(getCenturyYear())) + "-" + (month.isSpecific() ? month.getId() : "*") + "-"
				+ (day == 255 ? "*" : String.valueOf(day)) + " " + dayOfWeek;
	}
}
