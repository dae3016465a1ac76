package com.welrator.tp.comp;

import java.util.Enumeration;

/** Provider of loggers, found through META-INF/services/com.welrator.tp.comp.LoggerFactory. */
public interface LoggerFactory
{
	/** @return true if this factory can run on this platform */
	boolean initialize();

	Logger getLogger(String name);

	Logger getLogger(Class clazz);

	Enumeration<Logger> getCurrentLoggers();
}
