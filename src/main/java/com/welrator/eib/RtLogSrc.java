package com.welrator.eib;

/**
 * A source of runtime log entries, with its own level, detail and formatter settings.
 */
public interface RtLogSrc {
	public String getRtLogSrcName();
	public int getRtLogLevel();
	public void setRtLogLevel(int level);
	public int getRtLogDetails();
	public void setRtLogDetails(int details);
	public String getRtLogFormatter();
	public void setRtLogFormatter(String formatter);
}
