/*
 * Tests EibTimer with counting EibTimerTask subclasses. The first test checks that a periodic task
 * runs at most about once per period, that cancel stops it except for a run already under way, and
 * that a cancelled task can be scheduled again. The second test checks the arguments the timer
 * refuses.
 */
package com.welrator.eib.ctrl;

import static com.welrator.eib.ProjectServicesTest.waitFor;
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
		long start = System.currentTimeMillis();
		timer.schedule(periodic, 0, 50);
		timer.schedule(once, 20);
		waitFor("periodic runs", 10000, () -> periodic.runs.get() >= 4 && once.runs.get() == 1);
		int n = periodic.runs.get();
		// at most one run a period, plus one
		assertTrue("periodic runs: " + n, n <= (System.currentTimeMillis() - start) / 50 + 1);

		assertTrue(periodic.cancel());
		int afterCancel = periodic.runs.get();
		Thread.sleep(300);
		// a run already started may end after the cancel
		assertTrue(periodic.runs.get() - afterCancel <= 1);
		assertEquals(1, once.runs.get());

		int before = periodic.runs.get();
		// A task that was cancelled can be scheduled again and keeps counting.
		timer.schedule(periodic, 0, 20);
		waitFor("rescheduled runs", 10000, () -> periodic.runs.get() - before >= 5);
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
		// Refused calls leave the task VIRGIN, which is why it can still be scheduled at 530.
		assertEquals(EibTimerTask.VIRGIN, t.state);
		// a delay from now is never in the past, also when the clock ticks during the call
		for (int i = 0; i < 20000; i++)
			timer.schedule(t, 0);
		timer.cancel();
	}
}
