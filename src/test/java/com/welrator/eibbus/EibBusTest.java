package com.welrator.eibbus;

import static org.junit.Assert.*;

import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.data.conv.ETDFloat16Bit;
import com.welrator.eibbus.spi.emi.LPDU;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EibBusTest
{
	@Test
	public void testBusAnswersGroupReadThroughHandler() throws Exception
	{
		EibInterface[] ifaces = EibBus.findInterfaces();
		assertEquals(1, ifaces.length);
		EibConnection con = ifaces[0].connect();
		assertTrue((con.getSupportedEmiTypes() & 1) != 0);
		assertTrue(con.setActiveEmiType(1));
		BCU.clrAllAddrs(con);
		assertEquals(0x12, BCU.getMaskVer(con));
		con.setLocalAddress(new EibAddr(0, 0, 0x7F), true);
		assertTrue(con.setActiveMode(2));

		final LinkedBlockingQueue frames = new LinkedBlockingQueue();
		final Thread caller = Thread.currentThread();
		con.addDataHandler(new HandlerData() {
			public boolean onData(LPDU m) {
				if (Thread.currentThread() != caller)
					frames.add(m);
				return true;
			}
		});
		try {
			// 1/0/3 from the stand-in's initial values (no test writes it): 4.0
			EibAddr room = new EibAddr(true, 1, 0, 3);
			con.groupValueReadRequest(room);
			LPDU m = (LPDU) frames.poll(2, TimeUnit.SECONDS);
			assertNotNull("no answer", m);
			assertTrue(m.isDataFrame() && m.npdu.isData());
			assertEquals(0x40, m.npdu.apci);
			assertEquals(room, m.dstAddr);
			assertEquals(4.0, new EibDataRawTyped(ETDFloat16Bit.RootType, new EibDataRaw(m.npdu)).getNativeData());

			// a written value is the one answered next; a 1-bit value travels in the APCI byte
			EibAddr sw = new EibAddr(true, 2, 7, 200);
			con.groupValueWrite(sw, new EibDataRaw(new byte[] { 1 }, true));
			con.groupValueReadRequest(sw);
			m = (LPDU) frames.poll(2, TimeUnit.SECONDS);
			assertEquals(0x40, m.npdu.apci);
			assertEquals("2/7/200", m.dstAddr.toShortString());
			assertTrue(m.npdu.shortData);
			assertEquals(1, m.npdu.data[0]);

			// nothing answers a group that has no value
			con.groupValueReadRequest(new EibAddr(true, 31, 7, 255));
			assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
		}
		finally {
			con.close();
		}
		assertFalse(con.isConnected());
	}
}
