package com.welrator.eib;

import com.welrator.tp.comp.Logger;

/**
 * Sends each schedule's value to its LoadDef when its time comes. A daemon thread checks every
 * second which schedule times fell between the previous check and now; schedules are read from
 * the project at every check, so changes (onScheduleMod) take effect at the next one.
 */
public class Scheduler implements Runnable {
	protected static final Logger log = Logger.getLogger(Scheduler.class);

	private static final long CHECK_INTERVAL = 1000L;

	private SchedulerIface prj;
	private Thread thread = null;
	private volatile boolean running = false;
	private long lastCheck;

	public Scheduler(SchedulerIface _prj) {
		prj = _prj;
	}

	public synchronized void start() {
		if (thread != null) return;
		lastCheck = prj.getControllerCurrentTimeMillis();
		running = true;
		thread = new Thread(this, "Project.Scheduler");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		Thread t;
		synchronized (this) {
			running = false;
			t = thread;
			thread = null;
		}
		if (t != null) {
			t.interrupt();
			try {
				t.join(5000);
			}
			catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void onScheduleMod(Schedule schedule) {
		if (log.isDebugEnabled()) log.debug("Schedule changed: " + schedule);
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(CHECK_INTERVAL);
			}
			catch (InterruptedException ie) {
				break;
			}
			try {
				check();
			}
			catch (Throwable th) {
				log.error("Scheduler error: " + th.getMessage(), th);
			}
		}
	}

	/**
	 * Fires every schedule whose time is in (lastCheck, now].
	 */
	protected void check() {
		long now = prj.getControllerCurrentTimeMillis();
		long from = lastCheck;
		lastCheck = now;
		if (now <= from) return;

		double lat = prj.getLatitude().doubleValue();
		double lon = prj.getLongitude().doubleValue();
		java.util.TimeZone tz = prj.getControllerCurrentTimeZone();
		LoadDefIface[] lds = prj.getLoadDefsArray();
		for (int i = 0; i < lds.length; i++) {
			Object[] ss = lds[i].getSchedules().values().toArray();
			for (int j = 0; j < ss.length; j++) {
				Schedule s = (Schedule) ss[j];
				long t = s.nextTime(from, tz, lat, lon);
				if ((t > 0) && (t <= now)) fire(lds[i], s);
			}
		}
	}

	protected void fire(LoadDefIface ld, Schedule s) {
		Object v = s.getValue();
		boolean ok;
		if (v instanceof Number) ok = prj.sendScheduledLoad(ld.getId(), (Number) v);
		else ok = (v != null) && prj.sendScheduledLoad(ld.getId(), v.toString());
		if (log.isInfoEnabled()) log.info("Schedule " + s + " fired for '" + ld.getName() + "'" + (ok ? "" : " (not sent)"));
	}
}
