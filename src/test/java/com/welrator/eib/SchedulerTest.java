package com.welrator.eib;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Scheduler sends a due schedule's value through Project.sendScheduledLoad, and the rules that
 * say when a schedule is due.
 */
public class SchedulerTest {

	@Test
	public void dueScheduleIsSentToItsLoad() throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 7);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		final long[] now = { c.getTimeInMillis() - 10000L };
		Project prj = new Project("sched") {
			public long getControllerCurrentTimeMillis() {
				return now[0];
			}
		};
		Namespace ns = new Namespace("ns", "");
		Variable v = new Variable("heat", "", VarDef.FLOAT, Double.valueOf(0));
		ns.addVariable(v);
		prj.addNamespace(ns);
		LoadDef ld = new LoadDef("heat", v.getId());
		prj.addLoadDef(ld);
		final ArrayList updates = new ArrayList();
		prj.setLoadDefUpdater(new Project.LoadDefUpdater() {
			public void loadDefUpdate(LoadDef loadDef, Number value) {
				updates.add(value);
			}
			public void loadDefUpdate(LoadDef loadDef, String value) {
				updates.add(value);
			}
		});
		prj.setSchedule(new Schedule(ld.getId(), Schedule.TYPE_TIME, 0, new TimeAbs(7, 30, 0), 0, Double.valueOf(42)));
		prj.setSchedule(new Schedule(ld.getId(), Schedule.TYPE_TIME, 1, new TimeAbs(7, 31, 0), 0, Double.valueOf(99)));

		Scheduler s = new Scheduler(prj);
		s.start();
		try {
			now[0] += 20000L;	// 07:30:10: the first is due, the second not yet
			for (int i = 0; (i < 40) && (updates.size() == 0); i++) Thread.sleep(100);
		}
		finally {
			s.stop();
		}
		assertEquals(Double.valueOf(42), v.getData());
		assertEquals("[42.0]", updates.toString());
	}

	@Test
	public void nextTimeFollowsDaysDatesAndTheSun() {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		Calendar c = Calendar.getInstance(utc);
		c.clear();
		c.set(2024, Calendar.JUNE, 21, 7, 29);	// a Friday
		long from = c.getTimeInMillis();
		ObjId ld = new ObjId(1);

		// every day: today; Saturdays only (bit 6): tomorrow
		assertEquals(from + 60000L, new Schedule(ld, Schedule.TYPE_TIME, 0, new TimeAbs(7, 30, 0), 0, "on").nextTime(from, utc, 0, 0));
		assertEquals(from + 60000L + 86400000L, new Schedule(ld, Schedule.TYPE_TIME, 0, new TimeAbs(7, 30, 1 << 6), 0, "on").nextTime(from, utc, 0, 0));
		// once: on its date only, never after it has passed
		assertEquals(from + 60000L, new Schedule(ld, Schedule.TYPE_TIME, 0, new TimeAbs(2024, 6, 21, 7, 30), 0, "on").nextTime(from, utc, 0, 0));
		assertEquals(-1, new Schedule(ld, Schedule.TYPE_TIME, 0, new TimeAbs(2024, 6, 21, 7, 28), 0, "on").nextTime(from, utc, 0, 0));

		// sunset at 42.7N 23.3E on 21 June is about 18:14 UTC (plus the offset); sunrise tomorrow about 02:49
		c.set(2024, Calendar.JUNE, 21, 18, 14);
		long sunset = new Schedule(ld, Schedule.TYPE_SUNSET, 0, new TimeAbs(0, 0, 0), 10, "on").nextTime(from, utc, 42.7, 23.3);
		assertEquals(c.getTimeInMillis() + 600000L, sunset, 600000L);
		c.set(2024, Calendar.JUNE, 22, 2, 49);
		long sunrise = new Schedule(ld, Schedule.TYPE_SUNRISE, 0, new TimeAbs(0, 0, 0), 0, "on").nextTime(from, utc, 42.7, 23.3);
		assertEquals(c.getTimeInMillis(), sunrise, 600000L);
		// no sunset in the polar day
		assertEquals(-1, new Schedule(ld, Schedule.TYPE_SUNSET, 0, new TimeAbs(0, 0, 0), 0, "on").nextTime(from, utc, 80, 0));
	}
}
