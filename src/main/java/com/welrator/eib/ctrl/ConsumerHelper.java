/*
 * Keeps a map from each attached producer to a record of its converter and polling flag, and hands
 * producer data to subclasses through onDataEx and the abstract onData. onAttach and onDetach
 * update the map under its own lock, then register or unregister thiz with the producer. onData
 * looks up the producer, drops stale hints, applies the converter's check and conversion, and
 * passes the result on. pollData asks each producer with polling enabled for data, and an
 * AutoPoller task on the shared EibTimer repeats it once startPolling or a CTRL_Start event starts
 * it. onCtrl relays control events to the virtual device and to every producer, using a hint check
 * to stop them circling.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConsumerEx;
import com.welrator.eib.EibVirtualConverter;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Project;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//##########################################################################
abstract public class ConsumerHelper implements EibVirtualConsumerEx {
    //======================================================================

    // Init Logger
    protected static final Logger log = Logger.getLogger(ConsumerHelper.class);

    /**
     * The consumer passed to producers in addConsumer and removeConsumer; it is this object unless
     * the second constructor supplies another, so that other object receives the producers'
     * callbacks.
     */
    private EibVirtualConsumer thiz = null;
    /**
     * Keys are producers, values ProdConv records; onAttach, onDetach and pollData lock on this
     * map itself.
     */
    private HashMap producers = new HashMap();
    /**
     * Last accepted hints for onChange and onData; starting at -1 lets any positive first hint
     * through.
     */
    private long prevChangeHint = -1;
    private long prevDataHint = -1;
    private EibVirtualDevice vdev = null;

    private static class ProdConv {
	EibVirtualProducer producer;
	EibVirtualConverter converter;
	boolean polling;
	ProdConv(EibVirtualProducer _producer,
		 EibVirtualConverter _converter,
		 boolean _polling) {
	    producer = _producer;
	    converter = _converter;
	    polling = _polling;
	}
    }

    public ConsumerHelper(EibVirtualDevice _vdev) {
	thiz = this;
	vdev = _vdev;
    }

    public ConsumerHelper(EibVirtualConsumer _thiz, EibVirtualDevice _vdev) {
	thiz = _thiz;
	vdev = _vdev;
    }

    public EibVirtualDevice getVirtualDevice() { return vdev; }
    abstract public VarDef getInDef();

    /**
     * Refuses only a null producer; every other producer is reported compatible.
     */
    public VarComp canAttach(EibVirtualProducer producer) {
	if (producer == null)
	    return VarComp.NULL;
	return VarComp.OK;
    }

    public void onAttach(EibVirtualProducer producer,
	    EibVirtualConverter converter, boolean enablePolling) {
	if (producer == null)
	    return;
	synchronized (producers) {
	    ProdConv pc = (ProdConv)producers.get(producer);
	    // For a producer already attached, only its converter changes; its polling flag stays and
	    // addConsumer is not called a second time.
	    if (pc != null) {
		// already in the list (in fact, replace the converter)
		pc.converter = converter;
		return;
	    }
	    // The producer is told only after the lock is released, and only for a new entry.
	    producers.put(producer, new ProdConv(producer, converter, enablePolling));
	}
	// notify the producer itself
	producer.addConsumer(thiz, converter);
    }

    public void onAttach(EibVirtualProducer producer,
	    EibVirtualConverter converter) {
	onAttach(producer, converter, true);
    }

    public void onAttach(EibVirtualProducer producer) {
	onAttach(producer, null);
    }

    public void onDetach(EibVirtualProducer producer) {
	if (producer == null)
	    return;
	synchronized (producers) {
	    // remove returns null for a producer that was never attached, so removeConsumer is called
	    // only for producers that were in the map.
	    ProdConv pc = (ProdConv)producers.remove(producer);
	    if (pc == null)
		return;
	}
	producer.removeConsumer(thiz);
    }

    /**
     * A positive hint not greater than the last one is dropped: with the last hint at 5, hint 5 is
     * ignored and 6 is kept. A hint of 0 or below is always accepted and recorded, which lowers
     * the stored value.
     */
    public void onChange(EibVirtualProducer producer, long hint) {
	if (producer == null
	     || (hint > 0 && hint <= prevChangeHint))
	    return;
	prevChangeHint = hint;
    }

    /**
     * Unlike onChange, an equal hint passes: with the last hint at 5, hint 5 is kept and 4 is
     * dropped. Data from an unknown producer is dropped without touching the hint. The hint is
     * recorded before the converter's check, so a value the converter rejects still advances it.
     */
    public void onData(EibVirtualProducer producer, long hint, Object data) {
	if (producer == null
	     || (hint > 0 && hint < prevDataHint))
	    return;
	ProdConv pc = (ProdConv)producers.get(producer);
	if (pc == null)
	    return;
	// producer is valid; check hint and data
	prevDataHint = hint;
	if (pc.converter != null) {
	    if (!pc.converter.isDataValid(data))
		return;
	    data = pc.converter.convertData(data);
	}
	onDataEx(producer, hint, data);
    }

    /**
     * Goes straight to the subclass onData with hint -1, skipping the hint filter and any
     * converter.
     */
    public void setData(Object data) {
	onData(-1, data);
    }

    public boolean pollData() {
	boolean result = false;
	// A copy taken under the lock, so an attach or detach on another thread cannot break the
	// poll.
	Iterator iter;
	synchronized (producers) {
	    iter = new ArrayList(producers.values()).iterator();
	}
	// Uses |= so that every polling producer is asked; the result is true if any of them returned
	// true.
	while (iter != null && iter.hasNext()) {
	    ProdConv pc = (ProdConv)iter.next();
	    if (pc.polling)
		result |= pc.producer.pollData();
	}
	return result;
    }

    abstract protected void onData(long hint, Object data);

    protected void onDataEx(EibVirtualProducer producer, long hint, Object data) {
	// Note: if derived class needs to know the data source,
	// for instance the producer's name, it can override
	// this method to get the producer as parameter and
	// prevent further processing of the data as long as
	// it does not call onData()

	// default: No need for producer, so just call default onData()
	onData(hint, data);
    }

    // avoid duplicates (infinite loops)
    private transient long prevEventHint = -1;

    /**
     * ttl is decremented first, so an event arriving with ttl 1 stops here. The hint must be
     * strictly greater than the last event's hint, so an event that comes back along the chain is
     * dropped. It is forwarded to the device and the producers before this object handles it.
     */
    public void onCtrl(long hint, int event, Object data, int ttl) {
	if (--ttl <= 0)
	    return;
	synchronized (this) {
	    if (hint <= prevEventHint)
		return;
	    prevEventHint = hint;
	}
	// send event further across the virtual device...
	if (vdev != null)
	    vdev.onCtrl(hint, event, data, ttl);
	// ...and across producers
	Iterator iter = producers.values().iterator();
	while (iter != null && iter.hasNext()) {
	    ProdConv pc = (ProdConv)iter.next();
	    pc.producer.onCtrl(hint, event, data, ttl);
	}
	// process event internally if necessary
	switch (event) {
	// Restarts polling with the last interval given to startPolling; before any such call that
	// value is -1, which makes startPolling stop polling instead.
	case CTRL_Start:
	    startPolling(pollInterval);
	    break;
	case CTRL_Stop:
	    stopPolling();
	    break;
	}
    }

    public boolean onIdle() {
	return false;
    }

    public Project getProject() {
	return (vdev != null) ? vdev.getProject() : null;
    }

    public boolean isProducer(EibVirtualProducer producer) {
	return producers.containsKey(producer);
    }

    public boolean setConverter(EibVirtualProducer producer,
			      EibVirtualConverter converter) {
	ProdConv pc = (ProdConv)producers.get(producer);
	if (pc != null) {
	    pc.converter = converter;
	    return true;
	}
	else
	    return false;
    }

    public EibVirtualConverter getConverter(EibVirtualProducer producer) {
	ProdConv pc = (ProdConv)producers.get(producer);
	return (pc != null) ? pc.converter : null;
    }

    public boolean getPolling(EibVirtualProducer producer) {
	ProdConv pc = (ProdConv)producers.get(producer);
	return (pc != null) ? pc.polling : false;
    }

    /**
     * Returns the producer's previous flag, or false for an unknown producer, which changes
     * nothing. When a flag goes from false to true, every other entry's flag is cleared.
     */
    public boolean setPolling(EibVirtualProducer producer, boolean enablePolling) {
	ProdConv pc = (ProdConv)producers.get(producer);
	boolean result;
	if (pc != null) {
	    result = pc.polling;
	    pc.polling = enablePolling;
	    // if enabling polling for a producer then disable
	    // polling for all others
	    if (enablePolling && result != enablePolling) {
		Iterator iter = producers.values().iterator();
		while (iter.hasNext()) {
		    ProdConv cur = (ProdConv)iter.next();
		    if (cur != pc && cur.polling)
			cur.polling = false;
		}
	    }
	    return result;
	}
	else
	    return false;
    }

    /**
     * Each entry is removed through the iterator before its producer is told to drop thiz.
     */
    public void clearProducers() {
	Iterator iter = producers.values().iterator();
	while (iter != null && iter.hasNext()) {
	    ProdConv pc = (ProdConv)iter.next();
	    iter.remove();
	    pc.producer.removeConsumer(thiz);
	}
    }

    public Iterator getAttachedProducersIterator() {
	return producers.keySet().iterator();
    }

    protected int getAttachedProducersCount() {
	return producers.size();
    }

    /**
     * isActive is set by shedule and cleared by run and cancel; while it is set, further shedule
     * calls do nothing.
     */
    private class AutoPoller extends EibTimerTask {
	boolean isActive = false;
	public synchronized void run() {
	    pollData();
	    isActive = false;
	}
	public synchronized boolean isActive() {
	    return isActive;
	}
	public synchronized void shedule(EibTimer timer, long delay) {
	    if (isActive)
		return;
	    isActive = true;
	    // The first run comes after delay, and each later run comes delay milliseconds after the
	    // previous one ends.
	    timer.schedule(this, delay, delay);
	}
	// A cancelled poller is no longer pending, so startPolling schedules it again.
	public synchronized boolean cancel() {
	    isActive = false;
	    return super.cancel();
	}
    }

    private AutoPoller autoPoller = new AutoPoller();
    private long pollInterval = -1;

    /**
     * A negative interval stops polling. Values from 0 to 999 are raised to 1000, so 250 becomes
     * 1000 while 5000 stays 5000. If the poller is already active, the new interval is stored but
     * the current schedule keeps its old period.
     */
    public void startPolling(long interval) {
	if (interval < 0) {
	    stopPolling();
	    return;
	}
	if (interval < 1000)
	    pollInterval = 1000;
	else
	    pollInterval = interval;
	autoPoller.shedule(EibTimer.getTimer(), pollInterval);
    }

    public void stopPolling() {
	// AutoPoller.cancel clears isActive, so a later startPolling can schedule the poller again.
	autoPoller.cancel();
    }
}
//======================================================================
