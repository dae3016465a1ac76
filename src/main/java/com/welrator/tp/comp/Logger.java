/*
 * Static entry point for logging: getLogger asks a factory that getFactory finds once and caches.
 * The search walks the providers in order, skips any that fail to load, and keeps the first whose
 * initialize returns true. If none qualifies it throws, and the next call searches again because
 * the cache is still null.
 */
package com.welrator.tp.comp;

import java.util.Iterator;

/**
 * Logger handed out by the first LoggerFactory provider (META-INF/services) whose initialize
 * returns true; the same lookup as FileService.Factory.
 */
public abstract class Logger
{
	/**
	 * Read and written only inside the synchronized getFactory, under the class lock.
	 */
	private static LoggerFactory factory = null;

	public static synchronized LoggerFactory getFactory()
	{
		if (factory == null)
		{
			Iterator<LoggerFactory> iter = Service.providers(LoggerFactory.class);
			while (iter.hasNext())
			{
				LoggerFactory f;
				try
				{
					f = iter.next();
				}
				catch (ServiceConfigurationError sce)
				{
					continue;
				}
				// A provider whose initialize returns false is passed over, and the search goes
				// on.
				if (f.initialize())
				{
					factory = f;
					break;
				}
			}
			if (factory == null)
				throw new ServiceConfigurationError("No LoggerFactory provider! Check /META-INF/services/...");
		}
		return factory;
	}

	public static Logger getLogger(Class clazz)
	{
		return getFactory().getLogger(clazz);
	}

	public abstract String getName();

	public abstract boolean isDebugEnabled();
	public abstract void debug(Object message);
	public abstract void debug(String message, Throwable th);

	public abstract boolean isInfoEnabled();
	public abstract void info(Object message);
	public abstract void info(String message, Throwable th);

	public abstract void warn(Object message);
	public abstract void warn(String message, Throwable th);

	public abstract void error(Object message);
	public abstract void error(String message, Throwable th);

	public abstract void fatal(Object message);
	public abstract void fatal(String message, Throwable th);
}
