package com.welrator.eib.ctrl;

//##########################################################################

// Test the EibTimer functionality by scheduling a bunch of events at
// different intervals. They will be printed out with the time relative to
// the program start time; the sub-second times, which are multiples of 1/10
// of seconds, will be placed on approximately the same positions as the
// elementary time ticks
//======================================================================
public class EibTimerTest {
    //==================================================================
    public static void main(String args[]) throws InterruptedException {
	EibTimer.getTimer();	// load the timer and its logger first: that may take longer than the 100 ms offset
	long now = System.currentTimeMillis();
	// Start is offset 100 ms like the first runs, so printed times begin near 0.
	start = now + 100;
	// sched is package-visible and takes an absolute time. All tasks first run together and then
	// drift apart by period.
	EibTimer.getTimer().sched(new TestTask("1.0s"), now + 100, 1000);
	EibTimer.getTimer().sched(new TestTask("2.2s"), now + 100, 2200);
	TestTask t33 = new TestTask("3.3s");
	EibTimer.getTimer().sched(t33, now + 100, 3300);
	EibTimer.getTimer().sched(new TestTask("4.4s"), now + 100, 4400);
	EibTimer.getTimer().sched(new TestTask("5.0s"), now + 100, 5000);
	Thread.sleep(10000);	// sleep for 10 seconds
	t33.cancel();		// cancel the 3.3s events
	// A cancelled task can be scheduled again.
	EibTimer.getTimer().sched(t33, System.currentTimeMillis() + 10, 500);
	Thread.sleep(2000);	// sleep 2 seconds
	EibTimer.getTimer().sched(t33, System.currentTimeMillis() + 10, 100);
	Thread.sleep(2000);	// sleep 2 seconds
	// Ends the dispatcher loop; the timer thread is a daemon anyway.
	EibTimer.getTimer().cancel();	// cancel the timer
    }

    static long start = 0;
	
    //==================================================================
    static class TestTask extends EibTimerTask {
	String message;
	TestTask(String message) {
	    this.message = message;
	}
	public void run() {
	    System.out.println(""+(System.currentTimeMillis()-start)+": "+message);
	}
    }
    //==================================================================
}
//======================================================================
