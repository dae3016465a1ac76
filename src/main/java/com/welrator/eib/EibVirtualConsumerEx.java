package com.welrator.eib;

import java.util.Iterator;

/**
 * A consumer that keeps its producers, with polling per producer and auto polling.
 */
public interface EibVirtualConsumerEx extends EibVirtualConsumer {
	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter, boolean enablePolling);
	public void onAttach(EibVirtualProducer producer);
	public boolean getPolling(EibVirtualProducer producer);
	/** Returns the previous flag. */
	public boolean setPolling(EibVirtualProducer producer, boolean enablePolling);
	public void clearProducers();
	public Iterator getAttachedProducersIterator();
	public void startPolling(long interval);
	public void stopPolling();
}
