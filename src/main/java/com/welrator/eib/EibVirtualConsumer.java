package com.welrator.eib;

/**
 * Sink of values. A producer's values pass through the converter given on attach.
 */
public interface EibVirtualConsumer extends CtrlIface {
	public EibVirtualDevice getVirtualDevice();
	public VarDef getInDef();
	public VarComp canAttach(EibVirtualProducer producer);
	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter);
	public void onDetach(EibVirtualProducer producer);
	/** The producer's definition changed (hint -1 from setOutDef). */
	public void onChange(EibVirtualProducer producer, long hint);
	public void onData(EibVirtualProducer producer, long hint, Object data);
	/** Sets the value directly, with no producer. */
	public void setData(Object data);
	/** Polls the attached producers; true if any arranged a send. */
	public boolean pollData();
	public boolean isProducer(EibVirtualProducer producer);
	public boolean setConverter(EibVirtualProducer producer, EibVirtualConverter converter);
	public EibVirtualConverter getConverter(EibVirtualProducer producer);
}
