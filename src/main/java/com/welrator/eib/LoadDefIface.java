package com.welrator.eib;

import java.util.HashMap;

/**
 * A load definition as the Scheduler sees it: its id, name and schedules (by Schedule key).
 */
public interface LoadDefIface {
	public ObjId getId();
	public String getName();
	public HashMap getSchedules();
}
