package com.welrator.eib.ctrl;

import com.welrator.tp.comp.Logger;

import java.util.Date;

/**
 * Timer similar to java.util.Timer, working on a sorted list of
 * EibTimerTask objects. Actually there're some differences with
 * java.util.Timer.
 */

//#########################################################################
public class EibTimer {

    // Init Logger
    protected static final Logger log = Logger.getLogger(EibTimer.class);

    /**
     * Doubly linked list ordered by ascending nextExecutionTime. It is read and changed only under
     * the dispatcher lock.
     */
    protected EibTimerTask head = null,
			   tail = null;

    /**
     * true if tasks can be scheduled; set to false by cancel
     */
    boolean newTasksMayBeScheduled = true;

    /**
     * This ID is used to generate thread names.
     */
    private static int nextSerialNumber = 0;
    /**
     * Synchronized so timers created at the same time get distinct names.
     */
    private static synchronized int serialNumber() {
	return nextSerialNumber++;
    }

    /**
     * Creates a new timer whose associated thread gets a generated name
     * and starts it.
     */
    public EibTimer() {
        this("EibTimer-" + serialNumber());
    }

    public EibTimer(boolean isDaemon) {
        this("EibTimer-" + serialNumber(), isDaemon);
    }

    public EibTimer(String name) {
        // Field initializers, including the thread, run before any constructor body, so the thread
        // exists here.
        thread.setName(name);
        thread.start();
    }

    public EibTimer(String name, boolean isDaemon) {
        thread.setName(name);
	// setDaemon must come before start(), or Thread throws IllegalThreadStateException.
	thread.setDaemon(isDaemon);
        thread.start();
    }

    // a single timer for all sub-timer-types. It uses a ShutdownThread
    // instance for proper JVM termination.
    static EibTimer systemTimer = null;
    private static class ShutdownThread extends Thread {
	public void run() {
	    log.debug("EibTimer-ShutdownThread: Activated!");
	    shutdownTimer();
	}
    }

    /**
     * Get a global shared daemon timer. A shutdown hook calls
     * shutdownTimer() when the process terminates.
     */
    public static final synchronized EibTimer getTimer() {
	if (systemTimer == null) {
	    // The hook is registered only on first creation. It calls shutdownTimer(), which cancels
	    // whichever timer is current then.
	    Runtime.getRuntime().addShutdownHook(new ShutdownThread());
	    systemTimer = new EibTimer("EibTimer", true);
	}
	else if (!systemTimer.newTasksMayBeScheduled) {
	    // already canceled; create a new one
	    systemTimer.cancel();
	    systemTimer = new EibTimer("EibTimer", true);
	}
	return systemTimer;
    }

    /**
     * Terminate the global shared system timer. To be called only on
     * process termination, better by a shutdown hook.
     */
    public static final synchronized void shutdownTimer() {
	if (systemTimer != null) {
	    systemTimer.cancel();
	    systemTimer = null;
	}
    }

    /**
     * When this object is finalized, the dispatcher loop is told to stop.
     */
    private Object threadReaper = new Object() {
	    protected void finalize() throws Throwable {
		// Clears the flag under the dispatcher lock and wakes the loop so the thread can leave it.
		synchronized(dispatcher) {
		    newTasksMayBeScheduled = false;
		    dispatcher.notify();
		}
	    }
	};

    /**
     * Schedules the specified task for one execution after the specified delay.
     *
     * @param task task to be scheduled.
     * @param delay delay in milliseconds before task is to be executed.
     * @exception IllegalArgumentException if <tt>delay</tt> is negative.
     */
    public void schedule(EibTimerTask task, long delay) {
	if (delay < 0)
	    throw new IllegalArgumentException("Negative delay.");

	sched(task, System.currentTimeMillis() + delay, 0);
    }

    /**
     * Schedules the specified task for one execution at the specified time.
     *
     * @param task task to be scheduled.
     * @param time time at which task is to be executed.
     * @exception IllegalArgumentException if <tt>time</tt> lies in the past.
     */
    public void schedule(EibTimerTask task, Date time) {
	// Period 0 means a single run.
	sched(task, checkedTime(time), 0);
    }

    /**
     * Schedules the specified task for repeated execution, beginning after
     * the specified delay. Each following execution is scheduled
     * <tt>period</tt> milliseconds after the previous execution has finished.
     *
     * @param task   task to be scheduled.
     * @param delay  delay in milliseconds before task is to be executed.
     * @param period time in milliseconds between successive task executions.
     * @exception IllegalArgumentException if <tt>delay</tt> is negative,
     *       or <tt>period</tt> is not positive.
     */
    public void schedule(EibTimerTask task, long delay, long period) {
	if (delay < 0)
	    throw new IllegalArgumentException("Negative delay.");
	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");

	sched(task, System.currentTimeMillis() + delay, period);
    }

    /**
     * Schedules the specified task for repeated execution, beginning at
     * the specified time. Each following execution is scheduled
     * <tt>period</tt> milliseconds after the previous execution has finished.
     *
     * @param task   task to be scheduled.
     * @param firstTime First time at which task is to be executed.
     * @param period time in milliseconds between successive task executions.
     * @exception IllegalArgumentException if <tt>period</tt> is not
     *       positive, or <tt>firstTime</tt> lies in the past.
     */
    public void schedule(EibTimerTask task, Date firstTime, long period) {
	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");

	sched(task, checkedTime(firstTime), period);
    }

    /**
     * Schedules the specified task for repeated execution, beginning after
     * the specified delay. Behaves like schedule(task, delay, period): each
     * following execution is scheduled relative to the end of the previous
     * execution.
     *
     * @param task   task to be scheduled.
     * @param delay  delay in milliseconds before task is to be executed.
     * @param period time in milliseconds between successive task executions.
     * @exception IllegalArgumentException if <tt>delay</tt> is negative,
     *       or <tt>period</tt> is not positive.
     */
    public void scheduleAtFixedRate(EibTimerTask task, long delay, long period) {
	if (delay < 0)
	    throw new IllegalArgumentException("Negative delay.");
	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");

	sched(task, System.currentTimeMillis() + delay, period);
    }

    /**
     * Schedules the specified task for repeated execution, beginning at
     * the specified time. Behaves like schedule(task, firstTime, period):
     * each following execution is scheduled relative to the end of the
     * previous execution.
     *
     * @param task   task to be scheduled.
     * @param firstTime First time at which task is to be executed.
     * @param period time in milliseconds between successive task executions.
     * @exception IllegalArgumentException if <tt>period</tt> is not
     *       positive, or <tt>firstTime</tt> lies in the past.
     */
    public void scheduleAtFixedRate(EibTimerTask task, Date firstTime,
				    long period) {
	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");

	sched(task, checkedTime(firstTime), period);
    }

    /**
     * The time of a run given as a Date. One in the past is refused: no way to run code in the
     * past.
     */
    private static long checkedTime(Date time) {
	if (time.getTime() < System.currentTimeMillis())
	    throw new IllegalArgumentException("Illegal execution time.");
	return time.getTime();
    }

    /**
     * Terminates this timer, discarding any currently scheduled tasks.
     * Does not interfere with a currently executing task (if it exists).
     * Once a timer has been terminated, its execution thread terminates
     * gracefully.
     */
    public void cancel() {
	// Tasks in the list are unlinked and marked cancelled. A running task is not in the list and
	// finishes its run. The notify wakes the loop so it sees the cleared flag.
	synchronized(dispatcher) {
	    newTasksMayBeScheduled = false;
	    EibTimerTask next;
	    for (EibTimerTask cur = head; cur != null; cur = next) {
		next = cur.next;
		cur.state = EibTimerTask.CANCELLED;
		cur.prev = null;
		cur.next = null;
		cur.scheduler = null;
	    }
	    head = null;
	    tail = null;
	    dispatcher.notify();
	}
    }

    /**
     * Removes the specified task from the timer's task queue.
     * Returns <tt>true</tt> if task was on the task queue prior to
     * the call.  If this method returns <tt>true</tt>, and the task
     * is repeating, it is guaranteed that the task will not run again.
     *
     * @param task task to be removed
     */
    public boolean cancel(EibTimerTask task) {
	synchronized(dispatcher) {
	    // Only a task last scheduled on this timer is touched.
	    if (task.scheduler != this)
		return false;
	    // A queued task is unlinked, with head and tail fixed when it was at either end.
	    if (task.state == EibTimerTask.SCHEDULED) {
		// remove it from queue and mark it as cancelled
		task.state = EibTimerTask.CANCELLED;
		if (task.prev != null)
		    task.prev.next = task.next;
		else
		    head = task.next;
		if (task.next != null)
		    task.next.prev = task.prev;
		else
		    tail = task.prev;
		task.prev = null;
		task.next = null;
		task.scheduler = null;
		return true;
	    }
	    else {
		// if called for executing task, cancel for next run
		task.state = EibTimerTask.CANCELLED;
		task.prev = null;
		task.next = null;
		task.scheduler = null;
	    }
	}
	return false;
    }

    /*
     * NOTE: it is synchronized on dispatcher lock
     */
    protected void sched(EibTimerTask task, long nextExecutionTime, long period) {
	// The check runs before taking the lock. Period 0 means a single run. A time given as a
	// delay from now is never refused: the clock may have moved on since it was read.
	if (period < 0)
	    throw new IllegalArgumentException("Illegal period.");
	synchronized(dispatcher) {
	    // A task that is already queued is removed first, so it never sits in the list twice.
	    if (task.state == EibTimerTask.SCHEDULED)
		task.cancel();
	    task.scheduler = this;
	    task.nextExecutionTime = nextExecutionTime;
	    task.period = period;
	    task.state = EibTimerTask.SCHEDULED;
	    if (head == null) {
		task.prev = null;
		task.next = null;
		head = task;
		tail = task;
		dispatcher.notify();
		return;
	    }
	    // A new head needs a notify because the dispatcher may be waiting for the old, later head.
	    if (head.nextExecutionTime > task.nextExecutionTime) {
		task.prev = null;
		task.next = head;
		task.next.prev = task;
		head = task;
		dispatcher.notify();
		return;
	    }
	    EibTimerTask cur = head;
	    while (cur.next != null) {
		// Strict > places a task after others with the same time, so equal times run in scheduling
		// order. The head is unchanged here, so no notify is needed.
		if (cur.next.nextExecutionTime > task.nextExecutionTime) {
		    task.prev = cur;
		    task.next = cur.next;
		    cur.next = task;
		    task.next.prev = task;
		    return;
		}
		cur = cur.next;
	    }
	    cur.next = task;
	    task.prev = cur;
	    task.next = null;
	    tail = task;
	}
    }

    /**
     * The dispatcher loop: runs the tasks at the head of the sorted task
     * list when they are due and reschedules repeating tasks after each run.
     */
    private final Runnable dispatcher = new Runnable() {
	public void run() {
    	    while (newTasksMayBeScheduled) {
		// Waits are capped at one second, so the loop rechecks newTasksMayBeScheduled at least
		// once a second, even with an empty list and no notify.
		long delay = 1000L;
		EibTimerTask task;
		synchronized(dispatcher) {
		    if (head != null) {
			long now = System.currentTimeMillis();
			delay = head.nextExecutionTime - now;
			if (delay > 1000)
			    delay = 1000;
		    }
		    if (delay > 0) {
			// Wait either until next task is ready for execution
			// or we are notified that there's a newly scheduled
			// task or we should terminate.
			try {
			    dispatcher.wait(delay); 
			} catch(InterruptedException e) {}
			// Restarts from the top, because the list may have changed while waiting.
			continue;
		    }
		    // Get the next task for execution
		    task = head;
		    head = task.next;
		    if (head != null)
			head.prev = null;
		    else
			tail = null;
		    task.next = null;
		    task.prev = null;
		    // Any task that is no longer SCHEDULED is dropped without running.
		    if (task.state != EibTimerTask.SCHEDULED) {
			task.scheduler = null;
			continue;
		    }
		    // Set before releasing the lock, so a cancel(task) during the run takes the non-queued
		    // branch.
		    task.state = EibTimerTask.RUNNING;
		}
		// Execute task and handle status change as needed
		if (delay < -1000) {
		    log.warn("Task "+task+" is delayed "+ (-delay)+"millis!!!");
		}
		try {
		    // Runs outside the lock, so the task can schedule or cancel without blocking callers.
		    // Throwable is caught so one failing task does not end the thread.
		    task.run();
		} catch(Throwable e) {
		    if (!(e instanceof InterruptedException))
			log.error("Error in Upper layer: " + e.getMessage(), e);
		} finally {
		    synchronized(dispatcher) {
			// Reschedule only if the task was not cancelled meanwhile
			if (task.state == EibTimerTask.RUNNING) {
			    task.state = EibTimerTask.EXECUTED;
			    if (task.period > 0)
				sched(task, System.currentTimeMillis() + task.period, task.period);
			    else
				task.scheduler = null;
			}
		    }	// end synchronized(dispatcher)
		}	// end finally
	    }	// end while loop
	}
    };

    /**
     * Must be declared after dispatcher: initializers run in text order, and dispatcher would
     * still be null above it.
     */
    private final Thread thread = new Thread(dispatcher);
}
//#########################################################################
