package com.welrator.eib;

import java.io.Serializable;
import java.util.Calendar;

/**
 * When a schedule fires: a time of day (hour, minute), either on one date (year, month 1..12,
 * day) or on the week days in weekDays (bit 0 Sunday .. bit 6 Saturday; 0 = every day).
 */
public class TimeAbs implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int year = -1;
	protected int month = -1;
	protected int day = -1;
	protected int hour;
	protected int minute;
	protected int weekDays = 0;

	/**
	 * Every day (or the given week days) at hour:minute.
	 */
	public TimeAbs(int _hour, int _minute, int _weekDays) {
		hour = _hour;
		minute = _minute;
		weekDays = _weekDays;
	}

	/**
	 * Once, on the given date at hour:minute.
	 */
	public TimeAbs(int _year, int _month, int _day, int _hour, int _minute) {
		year = _year;
		month = _month;
		day = _day;
		hour = _hour;
		minute = _minute;
	}

	public boolean isOnce() {
		return year >= 0;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	/**
	 * Whether the day cal is on falls on this time's date or week days.
	 */
	public boolean matchesDay(Calendar cal) {
		if (isOnce())
			return (cal.get(Calendar.YEAR) == year) && (cal.get(Calendar.MONTH) + 1 == month) && (cal.get(Calendar.DAY_OF_MONTH) == day);
		return (weekDays == 0) || ((weekDays & (1 << (cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) != 0);
	}

	@Override
	public String toString() {
		return (isOnce() ? year + "-" + month + "-" + day : "days=0x" + Integer.toHexString(weekDays)) + " " + hour + ":" + (minute < 10 ? "0" : "") + minute;
	}
}
