package com.welrator.eibbus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Entry point of the bus library.
 */
public class EibBus
{
	private EibBus() {}

	/**
	 * The interfaces listed under META-INF/services/com.welrator.eibbus.EibInterface; none when no
	 * interface is installed.
	 */
	public static EibInterface[] findInterfaces()
	{
		ArrayList list = new ArrayList();
		for (Iterator it = ServiceLoader.load(EibInterface.class).iterator(); it.hasNext(); )
			list.add(it.next());
		return (EibInterface[]) list.toArray(new EibInterface[list.size()]);
	}
}
