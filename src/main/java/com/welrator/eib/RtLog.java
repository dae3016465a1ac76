package com.welrator.eib;

/**
 * A runtime logger: receives log entries (level, source, data, message) and control commands
 * (1 start, 2 stop, 3 flush).
 */
public interface RtLog {
	public void rtLog(int level, Object src, Object data, String message);
	public void rtLogCtrl(int command, Object data);
}
