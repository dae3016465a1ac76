// Stand-in for the BACnet4J library: the answer to a request, awaited by get().
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.Service;

public class ServiceFuture {

	private static final long TIMEOUT = 5000;

	private boolean done = false;
	private Service result = null;
	private String error = null;

	public synchronized void complete(Service result) {
		this.result = result;
		done = true;
		notifyAll();
	}

	public synchronized void fail(String error) {
		this.error = error;
		done = true;
		notifyAll();
	}

	/** The acknowledgement (null for a write); fails on an error answer or after 5 s without one. */
	public synchronized Service get() throws BACnetException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!done) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) throw new BACnetException("no answer within " + TIMEOUT + " ms");
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new BACnetException("interrupted while waiting for an answer", e);
			}
		}
		if (error != null) throw new BACnetException(error);
		return result;
	}
}
