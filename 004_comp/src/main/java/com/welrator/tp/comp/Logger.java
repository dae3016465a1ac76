package com.welrator.tp.comp;

import java.util.Iterator;

/**
 * Logger handed out by the first LoggerFactory provider (META-INF/services) whose initialize
 * returns true; the same lookup as FileService.Factory.
 */
public abstract class Logger
{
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

	public static Logger getLogger(String name)
	{
		return getFactory().getLogger(name);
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

	/** 0 off, 1 fatal, 2 errors, 3 warning, 4 info, 5 debug, 6 verbose, 7 everything. */
	public abstract int getDebugLevel();
	public abstract void setDebugLevel(int level);
}
