/*
 * Wraps ServiceLoader so that a java.util.ServiceConfigurationError from load, hasNext or next is
 * rethrown as this package's ServiceConfigurationError, with the original as cause.
 */
package com.welrator.tp.comp;

import java.util.Iterator;
import java.util.ServiceLoader;

/** Lookup of service providers (META-INF/services) over java.util.ServiceLoader. */
public class Service
{
	public static <T> Iterator<T> providers(Class<T> service) throws ServiceConfigurationError
	{
		final Iterator<T> iter;
		try
		{
			// Providers are looked up through the class loader that loaded Service, not the
			// thread's context loader.
			iter = ServiceLoader.load(service, Service.class.getClassLoader()).iterator();
		}
		catch (java.util.ServiceConfigurationError e)
		{
			throw new ServiceConfigurationError(e.getMessage(), e);
		}
		return new Iterator<T>() {
			public boolean hasNext()
			{
				try
				{
					return iter.hasNext();
				}
				catch (java.util.ServiceConfigurationError e)
				{
					throw new ServiceConfigurationError(e.getMessage(), e);
				}
			}

			public T next()
			{
				try
				{
					return iter.next();
				}
				catch (java.util.ServiceConfigurationError e)
				{
					throw new ServiceConfigurationError(e.getMessage(), e);
				}
			}
		};
	}
}
