/*
 * Joins a producer and a consumer in one Var: it produces through its ProducerHelper superclass
 * and receives through a private ConsumerHelper built by init. Each consumer method is forwarded
 * to that helper, whose onData calls back this Var's onData. Data from an attached producer thus
 * flows through the helper to onData, then set, and on to this Var's own consumers. The input type
 * reported to producers follows getInDef, which defaults to the output type.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumerEx;
import com.welrator.eib.EibVirtualConverter;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;

import java.util.Iterator;

/**
 * A value that is both a consumer and a producer: what it receives goes to onData, whose default
 * stores and sends it on. The consumer side is an inner ConsumerHelper that names this Var to its
 * producers.
 */
public class VarHelper extends ProducerHelper implements EibVirtualConsumerEx {

	/**
	 * Built by init in both constructors, after the superclass is set up; every attach, converter
	 * and polling call goes to it.
	 */
	private ConsumerHelper consumer;

	public VarHelper(VarDef _varDef, EibVirtualDevice _vdev) {
		super(_varDef, _vdev);
		init(_vdev);
	}

	protected VarHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData) {
		super(_varDef, _vdev, _initValue, _dropEqualData);
		init(_vdev);
	}

	private void init(EibVirtualDevice _vdev) {
		// The anonymous subclass sends the helper's type query and received data back to this Var,
		// so a subclass overriding getInDef or onData takes effect on the consumer side.
		consumer = new ConsumerHelper(this, _vdev) {
			public VarDef getInDef() {
				return VarHelper.this.getInDef();
			}
			protected void onData(long hint, Object data) {
				VarHelper.this.onData(hint, data);
			}
		};
	}

	/**
	 * Default: store and forward unchanged; typed subclasses convert first.
	 */
	protected void onData(long hint, Object data) {
		set(hint, data);
	}

	public VarDef getInDef() {
		return getOutDef();
	}

	public VarComp canAttach(EibVirtualProducer producer) {
		return consumer.canAttach(producer);
	}

	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter, boolean enablePolling) {
		consumer.onAttach(producer, converter, enablePolling);
	}

	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter) {
		consumer.onAttach(producer, converter);
	}

	public void onAttach(EibVirtualProducer producer) {
		consumer.onAttach(producer);
	}

	public void onDetach(EibVirtualProducer producer) {
		consumer.onDetach(producer);
	}

	public void onChange(EibVirtualProducer producer, long hint) {
		consumer.onChange(producer, hint);
	}

	public void onData(EibVirtualProducer producer, long hint, Object data) {
		consumer.onData(producer, hint, data);
	}

	public void setData(Object data) {
		consumer.setData(data);
	}

	/**
	 * Polls the producers feeding this Var; with none polled, the Var's own poll method applies.
	 */
	public boolean pollData() {
		// The producer side's own poll runs only when the consumer side returns false.
		if (consumer.pollData())
			return true;
		return super.pollData();
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		// The event reaches the producer side first, then the consumer side.
		super.onCtrl(hint, event, data, ttl);
		consumer.onCtrl(hint, event, data, ttl);
	}

	public boolean isProducer(EibVirtualProducer producer) {
		return consumer.isProducer(producer);
	}

	public boolean setConverter(EibVirtualProducer producer, EibVirtualConverter converter) {
		return consumer.setConverter(producer, converter);
	}

	public EibVirtualConverter getConverter(EibVirtualProducer producer) {
		return consumer.getConverter(producer);
	}

	public boolean getPolling(EibVirtualProducer producer) {
		return consumer.getPolling(producer);
	}

	public boolean setPolling(EibVirtualProducer producer, boolean enablePolling) {
		return consumer.setPolling(producer, enablePolling);
	}

	public void clearProducers() {
		consumer.clearProducers();
	}

	public Iterator getAttachedProducersIterator() {
		return consumer.getAttachedProducersIterator();
	}

	public void startPolling(long interval) {
		consumer.startPolling(interval);
	}

	public void stopPolling() {
		consumer.stopPolling();
	}
}
