package com.welrator.eib;

/**
 * Source of values. Every attached consumer gets each new value through onData.
 */
public interface EibVirtualProducer extends CtrlIface {
	public EibVirtualDevice getVirtualDevice();
	public VarDef getOutDef();
	/** Returns the previous definition. */
	public VarDef setOutDef(VarDef newOutDef);
	public VarComp canAttach(EibVirtualConsumer consumer);
	/** Asks for the current value to be sent again; true if a send was arranged. */
	public boolean pollData();
	public Object getData();
	public void addConsumer(EibVirtualConsumer consumer, EibVirtualConverter converter);
	public void addConsumer(EibVirtualConsumer consumer);
	public void removeConsumer(EibVirtualConsumer consumer);
	public boolean isConsumer(EibVirtualConsumer consumer);
	public void clearConsumers();
}
