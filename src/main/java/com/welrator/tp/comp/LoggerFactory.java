package com.welrator.tp.comp;

/** Provider of loggers, found through META-INF/services/com.welrator.tp.comp.LoggerFactory. */
public interface LoggerFactory
{
	/** @return true if this factory can run on this platform */
	boolean initialize();

	Logger getLogger(Class clazz);
}
