// Stand-in for the KNX USB interface: an EMI1 connection to the bus stand-in (KnxBus).
package com.welrator.eibbus.spi.usb;

import com.welrator.eibbus.BCU;
import com.welrator.eibbus.DeviceConnection;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.EibConnection;
import com.welrator.eibbus.HandlerData;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.spi.emi.LPDU;
import com.welrator.eibbus.spi.emi.NPDU;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Speaks EMI1 only, accepts link mode and a local address, sends group telegrams to the bus and
 * hands the bus's telegrams to the data handlers while in link mode.
 */
public class EibConnectionImpl implements EibConnection
{
	private final KnxBus bus;
	private final CopyOnWriteArrayList handlers = new CopyOnWriteArrayList();
	private volatile boolean connected = true;
	private int activeMode = MODE_APPLICATION;
	private EibAddr localAddr = new EibAddr(0, 0, 0xFF);
	/* the bus coupler's memory: mask version 0x0012 (BCU 1) */
	private final byte[] memory = new byte[0x200];

	EibConnectionImpl(KnxBus _bus)
	{
		bus = _bus;
		memory[BCU.MASK_VERSION + 1] = 0x12;
		bus.attach(this);
	}

	/* the bus always has power here, so this never closes the connection */
	public void setCloseIfNoPower(boolean close)
	{
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void close()
	{
		connected = false;
		bus.detach(this);
	}

	public int getSupportedEmiTypes()
	{
		return EMI1;
	}

	public boolean setActiveEmiType(int emiType)
	{
		return emiType == EMI1;
	}

	public synchronized boolean setActiveMode(int mode)
	{
		if (mode != MODE_LINK)
			return false;
		activeMode = mode;
		return true;
	}

	public synchronized int getActiveMode()
	{
		return activeMode;
	}

	public synchronized void setLocalAddress(EibAddr addr, boolean toBcu) throws IOException
	{
		localAddr = addr;
		if (toBcu)
			writeMemory(BCU.ADDR_TAB, new byte[] { (byte) (addr.getAddr() >> 8), (byte) addr.getAddr() });
		System.out.println("KNX bus: interface local address " + addr);
	}

	/* the bus stand-in delivers at once: rate and delay change nothing */
	public void setTransmissionRate(int rate)
	{
	}

	public void setSendDelay(long delay)
	{
	}

	public void addDataHandler(HandlerData handler)
	{
		handlers.addIfAbsent(handler);
	}

	public void removeDataHandler(HandlerData handler)
	{
		handlers.remove(handler);
	}

	public void groupValueWrite(EibAddr addr, EibData data) throws IOException
	{
		final boolean shortData = (data instanceof EibDataRaw) && ((EibDataRaw) data).isShortData();
		final byte[] d = new byte[data.getSize()];
		System.arraycopy(data.getData(), 0, d, 0, d.length);
		send(addr, new NPDU(NPDU.APCI_WRITE, d, shortData), data);
	}

	public void groupValueReadRequest(EibAddr addr) throws IOException
	{
		send(addr, new NPDU(NPDU.APCI_READ, new byte[1], true), null);
	}

	private void send(EibAddr addr, NPDU npdu, EibData data) throws IOException
	{
		if (!connected)
			throw new IOException("connection is closed");
		bus.send(this, new LPDU(new LPDU(LPDU.CTRL_STANDARD_DATA, localAddr, addr, npdu).toBytes()), data);
	}

	public DeviceConnection connectToDevice(EibAddr addr, boolean keepAlive) throws IOException
	{
		throw new IOException("the bus stand-in has no device to connect to: " + addr);
	}

	public synchronized byte[] readMemory(int addr, int len) throws IOException
	{
		final byte[] b = new byte[len];
		System.arraycopy(memory, addr, b, 0, len);
		return b;
	}

	public synchronized void writeMemory(int addr, byte[] data) throws IOException
	{
		System.arraycopy(data, 0, memory, addr, data.length);
	}

	/* called on the bus thread with a telegram from the bus */
	void receive(LPDU frame)
	{
		if (!connected || (getActiveMode() != MODE_LINK))
			return;
		for (Iterator it = handlers.iterator(); it.hasNext(); )
			((HandlerData) it.next()).onData(frame);
	}
}
