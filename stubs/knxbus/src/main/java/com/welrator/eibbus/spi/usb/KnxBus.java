// Stand-in for the KNX bus: prints every telegram, keeps group values and answers group reads.
package com.welrator.eibbus.spi.usb;

import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.spi.emi.LPDU;
import com.welrator.eibbus.spi.emi.NPDU;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One bus per JVM. A write or response stores the group's value and reaches every other
 * connection; a read is answered by the group's device with a response carrying the last value,
 * or the value from bus-values.properties when nothing was written yet. Telegrams reach the
 * connections on the bus's own thread.
 */
public class KnxBus
{
	/* the individual address of the devices that answer reads */
	private static final EibAddr DEVICE_ADDR = new EibAddr(1, 1, 1);

	private static KnxBus bus = null;

	private final CopyOnWriteArrayList connections = new CopyOnWriteArrayList();
	private final HashMap values = new HashMap();
	private final Timer thread = new Timer("KNX bus stand-in", true);

	public static synchronized KnxBus getBus()
	{
		if (bus == null)
			bus = new KnxBus();
		return bus;
	}

	/**
	 * Reads the initial values: "main/middle/sub = hex bytes", or "short:hex" for a value of
	 * 6 bits or less.
	 */
	private KnxBus()
	{
		final Properties p = new Properties();
		try (InputStream in = KnxBus.class.getResourceAsStream("bus-values.properties")) {
			if (in != null)
				p.load(in);
		}
		catch (Exception e) {
			System.out.println("KNX bus: cannot read bus-values.properties: " + e);
		}
		for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext(); ) {
			final String ga = (String) it.next();
			final String[] abc = ga.trim().split("/");
			String hex = p.getProperty(ga).replace(" ", "");
			final boolean shortData = hex.startsWith("short:");
			if (shortData)
				hex = hex.substring(6);
			final byte[] d = new byte[hex.length() / 2];
			for (int i = 0; i < d.length; i++)
				d[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			values.put(new EibAddr(true, Integer.parseInt(abc[0]), Integer.parseInt(abc[1]), Integer.parseInt(abc[2])), new NPDU(NPDU.APCI_RESPONSE, d, shortData));
		}
	}

	void attach(EibConnectionImpl con)
	{
		connections.add(con);
	}

	void detach(EibConnectionImpl con)
	{
		connections.remove(con);
	}

	/**
	 * A telegram sent by con; data is the value as the sender gave it (printed when typed).
	 */
	synchronized void send(EibConnectionImpl con, LPDU frame, EibData data)
	{
		System.out.println("KNX bus: " + frame + ((data instanceof EibDataRawTyped) ? " = " + data : ""));
		deliver(con, frame);
		if (frame.npdu.apci == NPDU.APCI_READ) {
			final NPDU value = (NPDU) values.get(frame.dstAddr);
			if (value != null) {
				final LPDU answer = new LPDU(new LPDU(LPDU.CTRL_STANDARD_DATA, DEVICE_ADDR, frame.dstAddr, new NPDU(NPDU.APCI_RESPONSE, value.data, value.shortData)).toBytes());
				System.out.println("KNX bus: " + answer);
				deliver(null, answer);
			}
		}
		else {
			values.put(frame.dstAddr, frame.npdu);
		}
	}

	/* to every connection but the sender, on the bus thread */
	private void deliver(final EibConnectionImpl sender, final LPDU frame)
	{
		thread.schedule(new TimerTask() {
			public void run()
			{
				for (Iterator it = connections.iterator(); it.hasNext(); ) {
					final EibConnectionImpl c = (EibConnectionImpl) it.next();
					if (c != sender) {
						try {
							c.receive(frame);
						}
						catch (Throwable e) {
							System.out.println("KNX bus: a data handler failed: " + e);
						}
					}
				}
			}
		}, 0);
	}
}
