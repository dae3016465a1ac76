package com.welrator.eib;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sends value (a Number or a String) to a LoadDef at a time. type says what the time is:
 * TYPE_TIME the clock time in time; TYPE_SUNRISE and TYPE_SUNSET the sun's time that day plus
 * offset minutes, on time's days. A LoadDef keeps its schedules by genKey(loadDefId, type, index).
 */
public class Schedule implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int TYPE_TIME = 0;
	public static final int TYPE_SUNRISE = 1;
	public static final int TYPE_SUNSET = 2;

	protected ObjId loadDefId;
	protected int type;
	protected int index;
	protected TimeAbs time;
	protected int offset;
	protected Object value;
	protected boolean enabled = true;

	public Schedule(ObjId _loadDefId, int _type, int _index, TimeAbs _time, int _offset, Object _value) {
		loadDefId = _loadDefId;
		type = _type;
		index = _index;
		time = _time;
		offset = _offset;
		value = _value;
	}

	public static String genKey(ObjId loadDefId, int type, int index) {
		return loadDefId + "." + type + "." + index;
	}

	public String getKey() {
		return genKey(loadDefId, type, index);
	}

	public ObjId getLoadDefId() {
		return loadDefId;
	}

	public int getType() {
		return type;
	}

	public TimeAbs getTime() {
		return time;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The first time after 'after' (ms) this schedule fires, or -1 if none within the next week
	 * (or never again, for a one-date schedule that has passed).
	 */
	public long nextTime(long after, TimeZone tz, double latitude, double longitude) {
		if (!enabled || (time == null)) return -1;
		Calendar day = Calendar.getInstance(tz);
		day.setTimeInMillis(after);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 8; i++) {
			if (time.matchesDay(day)) {
				long t;
				if (type == TYPE_TIME) {
					Calendar c = (Calendar) day.clone();
					c.set(Calendar.HOUR_OF_DAY, time.getHour());
					c.set(Calendar.MINUTE, time.getMinute());
					t = c.getTimeInMillis();
				}
				else {
					t = sunTime(day, type == TYPE_SUNRISE, latitude, longitude);
					if (t >= 0) t += offset * 60000L;
				}
				if (t > after) return t;
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return -1;
	}

	/**
	 * Sunrise or sunset (ms, UTC based) on the date of day, or -1 when the sun does not rise or
	 * set that day. Standard almanac approximation, zenith 90.833 degrees.
	 */
	static long sunTime(Calendar day, boolean rise, double lat, double lon) {
		double n = day.get(Calendar.DAY_OF_YEAR);
		double lngHour = lon / 15;
		double t = n + (((rise ? 6 : 18) - lngHour) / 24);
		double m = 0.9856 * t - 3.289;
		double l = norm(m + 1.916 * sin(m) + 0.020 * sin(2 * m) + 282.634, 360);
		double ra = norm(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
		ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
		double sinDec = 0.39782 * sin(l);
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * sin(lat)) / (cosDec * Math.cos(Math.toRadians(lat)));
		if ((cosH > 1) || (cosH < -1)) return -1;
		double h = Math.toDegrees(Math.acos(cosH));
		if (rise) h = 360 - h;
		double ut = norm(h / 15 + ra - 0.06571 * t - 6.622 - lngHour, 24);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis() + (long) (ut * 3600000L);
	}

	private static double sin(double deg) {
		return Math.sin(Math.toRadians(deg));
	}

	private static double norm(double v, double range) {
		v = v % range;
		return (v < 0) ? v + range : v;
	}

	@Override
	public String toString() {
		return "Schedule[ " + getKey() + " " + time + " offset=" + offset + " value=" + value + (enabled ? "" : " disabled") + " ]";
	}
}
