package com.welrator.eib.ctrl;

import com.welrator.tp.comp.Logger;

//#########################################################################
public abstract class EibTimerTaskOld implements Runnable {
    //=====================================================================

    // Init Logger
    protected static final Logger log = Logger.getLogger(EibTimerTaskOld.class);

    protected EibTimerTaskOld() {
        state = VIRGIN;
    }

    public abstract void run();

    /**
     * Lock guarding the execution state of this task.
     */
    final Object lock = new Object();

    /**
     * The state of this task, chosen from the constants below.
     */
    int state = VIRGIN;

    /**
     * This task has not yet been scheduled
     */
    static final int VIRGIN = 0;

    /**
     * This task is scheduled for execution. If it is a non-repeating task,
     * it has not yet been executed
     */
    static final int SCHEDULED = 1;

    /**
     * This non-repeating task has already been executed
     * or is in execution phase
     * and has not been cancelled.
     */
    static final int EXECUTED = 2;

    /**
     * This task has been cancelled
     */
    static final int CANCELLED = 3;

    /**
     * Next execution time for this task in the format returned by
     * System.currentTimeMillis.
     */
    long nextExecutionTime;

    /**
     * Period in milliseconds for repeating tasks. A value of 0 indicates
     * a non-repeating task.
     */
    long period = 0;

    /**
     * Returns true only if the task was SCHEDULED. Afterwards the state is always CANCELLED.
     */
    public boolean cancel() {
	boolean result;
	synchronized(lock) {
	    result = (state == SCHEDULED);
	    state = CANCELLED;
	}
	return result;
    }

    public long scheduledExecutionTime() {
	synchronized(lock) {
	    // The magnitude of period is subtracted either way: nextExecutionTime 5000 with period
	    // 1000 or -1000 gives 4000.
	    return (period < 0
		    ? nextExecutionTime + period
		    : nextExecutionTime - period);
	}
    }

    /**
     * Return the time interval between 'now' and nearer execution
     * time of this task.
     */
    public long deltaExecutionTime() {
	long time;
	synchronized(lock) {
	    // scheduledExecutionTime takes the same lock again, which Java allows for the owning
	    // thread.
	    time = (state == SCHEDULED
		    ? scheduledExecutionTime() - System.currentTimeMillis()
		    : -1);
	}
	return time;
    }

}
//#########################################################################
