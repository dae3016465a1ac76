// Stand-in for the BACnet4J library: a time of day whose fields may be unspecified (255).
package com.serotonin.bacnet4j.type.primitive;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Time extends Primitive {

	public static final Time UNSPECIFIED = new Time(255, 255, 255, 255);

	private final int hour;
	private final int minute;
	private final int second;
	private final int hundredth;

	public Time(int hour, int minute, int second, int hundredth) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.hundredth = hundredth;
	}

	public Time(GregorianCalendar gc) {
		this(gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND), gc.get(Calendar.MILLISECOND) / 10);
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public int getHundredth() {
		return hundredth;
	}

	public boolean isHourUnspecified() {
		return hour == 255;
	}

	public boolean isMinuteUnspecified() {
		return minute == 255;
	}

	public boolean isSecondUnspecified() {
		return second == 255;
	}

	public boolean isHundredthUnspecified() {
		return hundredth == 255;
	}

	@Override
	protected int getTypeId() {
		return 11;
	}

	@Override
	protected byte[] getContent() {
		return new byte[] { (byte) hour, (byte) minute, (byte) second, (byte) hundredth };
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Time)) return false;
		Time t = (Time) o;
		return t.hour == hour && t.minute == minute && t.second == second && t.hundredth == hundredth;
	}

	@Override
	public int hashCode() {
		return ((hour * 61 + minute) * 61 + second) * 101 + hundredth;
	}

	@Override
	public String toString() {
		return f(hour) + ":" + f(minute) + ":" + f(second) + "." + f(hundredth);
	}

	private static String f(int v) {
		return v == 255 ? "*" : String.format("%02d", v);
	}
}
