// Stand-in for the BACnet4J library: a date and a time.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTime extends BaseType {

	public static final DateTime UNSPECIFIED = new DateTime(Date.UNSPECIFIED, Time.UNSPECIFIED);

	private final Date date;
	private final Time time;

	public DateTime(Date date, Time time) {
		this.date = date;
		this.time = time;
	}

	public Date getDate() {
		return date;
	}

	public Time getTime() {
		return time;
	}

	/** Fails when the date is not fully specified; unspecified time fields count as 0. */
	public GregorianCalendar getGC() {
		GregorianCalendar gc = date.calculateGC();
		gc.set(Calendar.HOUR_OF_DAY, time.isHourUnspecified() ? 0 : time.getHour());
		gc.set(Calendar.MINUTE, time.isMinuteUnspecified() ? 0 : time.getMinute());
		gc.set(Calendar.SECOND, time.isSecondUnspecified() ? 0 : time.getSecond());
		gc.set(Calendar.MILLISECOND, time.isHundredthUnspecified() ? 0 : time.getHundredth() * 10);
		return gc;
	}

	@Override
	public void write(ByteQueue queue) {
		date.write(queue);
		time.write(queue);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateTime && ((DateTime) o).date.equals(date) && ((DateTime) o).time.equals(time);
	}

	@Override
	public int hashCode() {
		return date.hashCode() * 31 + time.hashCode();
	}

	@Override
	public String toString() {
		return date + " " + time;
	}
}
