package com.welrator.tp.comp;

/** Thrown when a service provider can't be found or loaded. */
public class ServiceConfigurationError extends Error
{
	public ServiceConfigurationError(String msg)
	{
		super(msg);
	}

	public ServiceConfigurationError(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
