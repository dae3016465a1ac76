// Stand-in for the KNX USB interface: the interface EibBus finds; it connects to the bus stand-in.
package com.welrator.eibbus.spi.usb;

import com.welrator.eibbus.EibConnection;
import com.welrator.eibbus.EibInterface;

public class UsbInterface implements EibInterface
{
	public String getName()
	{
		return "KNX USB interface (stand-in)";
	}

	public EibConnection connect()
	{
		return new EibConnectionImpl(KnxBus.getBus());
	}
}
