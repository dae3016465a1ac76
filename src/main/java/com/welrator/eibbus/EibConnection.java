package com.welrator.eibbus;

import com.welrator.eibbus.data.EibData;

import java.io.IOException;

/**
 * An open connection to the bus through an interface (EMI: External Message Interface).
 */
public interface EibConnection
{
	/* bit of getSupportedEmiTypes and value of setActiveEmiType for EMI1 */
	public static final int EMI1 = 1;
	/* link layer: every group telegram reaches the data handlers */
	public static final int MODE_LINK = 2;
	/* the bus coupler runs its application; the link layer is not open */
	public static final int MODE_APPLICATION = 4;

	boolean isConnected();

	void close();

	/* bit set of EMI types the interface speaks */
	int getSupportedEmiTypes();

	boolean setActiveEmiType(int emiType);

	boolean setActiveMode(int mode);

	int getActiveMode();

	/**
	 * The individual address frames are sent from; when toBcu, it is also written into the bus
	 * coupler's address table.
	 */
	void setLocalAddress(EibAddr addr, boolean toBcu) throws IOException;

	void setTransmissionRate(int rate);

	/* pause in ms between two sent frames */
	void setSendDelay(long delay);

	void addDataHandler(HandlerData handler);

	void removeDataHandler(HandlerData handler);

	void groupValueWrite(EibAddr addr, EibData data) throws IOException;

	void groupValueReadRequest(EibAddr addr) throws IOException;

	DeviceConnection connectToDevice(EibAddr addr, boolean keepAlive) throws IOException;

	/* reads len bytes of the bus coupler's memory (EMI1 PC_GetValue) */
	byte[] readMemory(int addr, int len) throws IOException;

	/* writes the bus coupler's memory (EMI1 PC_SetValue) */
	void writeMemory(int addr, byte[] data) throws IOException;
}
