package com.welrator.eib;

/**
 * What the Scheduler needs from its project: the loads and their schedules, the location (for
 * sunrise/sunset times), the clock, and a way to send a load.
 */
public interface SchedulerIface {
	public LoadDefIface[] getLoadDefsArray();
	public Schedule[] getSchedules(ObjId loadDef);
	public void delSchedule(ObjId loadDef, int type, int index);
	public void setSchedule(Schedule schedule);
	public Double getLatitude();
	public Double getLongitude();
	public long getControllerCurrentTimeMillis();
	public java.util.TimeZone getControllerCurrentTimeZone();
	public boolean sendScheduledLoad(ObjId loadDefId, Number load);
	public boolean sendScheduledLoad(ObjId loadDefId, String load);
}
