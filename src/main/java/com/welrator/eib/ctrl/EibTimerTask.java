package com.welrator.eib.ctrl;

//#########################################################################
public abstract class EibTimerTask implements Runnable {
    //=====================================================================

    protected long nextExecutionTime;
    /**
     * 0 means a single run; a positive value is the repeat period in ms.
     */
    protected long period = 0;

    public abstract void run();

    /** The state of this task, chosen from the constants below. */
    protected volatile int  state = VIRGIN;
    /**
     * Non-null while the task is queued on a timer or running there. The links are changed only
     * under that timer's dispatcher lock.
     */
    protected volatile EibTimer  scheduler = null;
    protected volatile EibTimerTask prev = null;
    protected volatile EibTimerTask next = null;

    /** This task has not yet been scheduled. */
    public static final int VIRGIN = 0;

    /** This task is scheduled for execution. If it is a non-repeating task,
     * it has not yet been executed.
     */
    public static final int SCHEDULED = 1;

    /** This task is being executed. It only happens after the task has been
     * scheduled and before EXECUTED
     */
    public static final int RUNNING = 2;

    /** This task has finished its last execution and has not been
     * cancelled. A repeating task is scheduled again right after
     * reaching this state.
     */
    public static final int EXECUTED = 3;

    /** This task has been cancelled (with a call to EibTimerTask.cancel
     * or EibTimer.cancel) */
    public static final int CANCELLED = 4;

    /**
     * Cancels this timer task. If the task has been scheduled and has not
     * yet run, it will never run. If the task is running when this call
     * occurs, the task will run to completion, but will never run again.
     *
     * @return true if the task was waiting in a timer's queue and has been
     *         removed from it; false otherwise.
     */
    public boolean cancel() {
	// Read once, because the dispatcher may clear scheduler at the same time. Null means the task
	// is not queued, so marking it cancelled is enough.
	EibTimer timer = scheduler;
	if (timer == null) {
	    state = CANCELLED;
	    return false;
	}

	return timer.cancel(this);
    }

    public long deltaExecutionTime() {
	// Milliseconds until the next run, negative when overdue, and -1 when not scheduled.
	return (state == SCHEDULED)
		? nextExecutionTime - System.currentTimeMillis()
		: -1;	// not scheduled
    }

}
//#########################################################################
