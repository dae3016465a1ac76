package com.welrator.eib.ctrl;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EibTimerJobTest
{
	static class Counter extends EibTimerTask
	{
		AtomicInteger runs = new AtomicInteger();

		public void run()
		{
			runs.incrementAndGet();
		}
	}

	@Test
	public void periodicCancelAndReschedule() throws Exception
	{
		EibTimer timer = new EibTimer(true);
		Counter periodic = new Counter(), once = new Counter();
		timer.schedule(periodic, 0, 50);
		timer.schedule(once, 20);
		Thread.sleep(330);
		int n = periodic.runs.get();
		assertTrue("periodic runs: " + n, n >= 4 && n <= 8);
		assertEquals(1, once.runs.get());

		assertTrue(periodic.cancel());
		Thread.sleep(120);
		int afterCancel = periodic.runs.get();
		Thread.sleep(120);
		assertEquals(afterCancel, periodic.runs.get());

		timer.schedule(periodic, 0, 20);
		Thread.sleep(200);
		assertTrue(periodic.runs.get() - afterCancel >= 5);
		timer.cancel();
	}

	@Test
	public void refusesPastTimesAndBadPeriods()
	{
		EibTimer timer = new EibTimer(true);
		Counter t = new Counter();
		try { timer.schedule(t, -1); fail(); } catch (IllegalArgumentException e) { }
		try { timer.schedule(t, 10, 0); fail(); } catch (IllegalArgumentException e) { }
		try { timer.schedule(t, new java.util.Date(System.currentTimeMillis() - 1000)); fail(); } catch (IllegalArgumentException e) { }
		assertEquals(EibTimerTask.VIRGIN, t.state);
		timer.cancel();
	}
}
