package com.welrator.eib;

import static org.junit.Assert.*;

import com.welrator.eib.ctrl.CtrlDemo;
import com.welrator.eibbus.EibBus;
import com.welrator.eibbus.EibConnection;
import com.welrator.eibbus.HandlerData;
import com.welrator.eibbus.spi.emi.LPDU;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Project.main's path on the KNX bus stand-in: the sample project with the test consumer and
 * producer and the demo thermostat, a value sent through the producer, the room temperature polled.
 */
public class ControllerRunTest {

	@Test
	public void sampleProjectRunsOnTheBus() throws Exception {
		Project prj = Project.loadProject("examples/sample.prj.xml");
		final List got = new CopyOnWriteArrayList();
		final CountDownLatch connected = new CountDownLatch(1);
		((DeviceObject)prj.get(new ObjId(557240))).addConsumer(new TestConsumer() {
			public void onCtrl(long hint, int event, Object data, int ttl) {
				if (event == 10)
					connected.countDown();
				super.onCtrl(hint, event, data, ttl);
			}
			protected void onDataEx(EibVirtualProducer producer, long hint, Object data) {
				got.add(data);
				super.onDataEx(producer, hint, data);
			}
		});
		TestProducer producer = new TestProducer();
		DeviceObject heater = (DeviceObject)prj.get(new ObjId(557242));
		producer.addConsumer(heater.getConsumer());
		DeviceObject room = (DeviceObject)prj.get(new ObjId(69324));
		CtrlDemo.createControlSystem(prj, prj.get(new ObjId(71340)), room, heater, prj.get(new ObjId(557278)));

		// another device on the bus: sees the controller's telegrams and sets the room temperature
		EibConnection bus = EibBus.findInterfaces()[0].connect();
		bus.setActiveMode(EibConnection.MODE_LINK);
		final List frames = new CopyOnWriteArrayList();
		bus.addDataHandler(new HandlerData() {
			public boolean onData(LPDU f) {
				frames.add(f.dstAddr + " " + Integer.toHexString(f.npdu.apci) + " " + f.npdu.data[0]);
				return true;
			}
		});
		SubGroup temp = room.getSendGroup();
		bus.groupValueWrite(temp.getGroupAddress(), temp.getEibTypeDef().makeEibData(Double.valueOf(15.0)));

		assertTrue(prj.start(true));
		try {
			// the worker clears its queues when it starts, then sends event 10 (connected)
			assertTrue(connected.await(5, TimeUnit.SECONDS));
			producer.set(Double.valueOf(128.128));
			producer.set("false");
			waitFor(frames, 2);
			assertEquals(Arrays.asList("1/1/1 80 1", "1/1/1 80 0"), frames);

			// 15.0 is below the set point (21.0): heater on, cooler off
			frames.clear();
			room.pollData();
			waitFor(frames, 4);
			assertEquals(Arrays.asList("1/0/2 0 0", "1/0/2 40 5", "1/1/1 80 1", "1/1/3 80 0"), frames);
			assertEquals(Arrays.asList(Double.valueOf(15.0)), got);
		}
		finally {
			prj.stop();
			bus.close();
		}
	}

	private static void waitFor(List l, int n) throws InterruptedException {
		for (int i = 0; (i < 100) && (l.size() < n); i++)
			Thread.sleep(20);
		Thread.sleep(100);
	}
}
