package com.welrator.eibbus.spi.emi;

/**
 * Network part of a frame: hop count, transport control and the application data unit.
 */
public class NPDU
{
	public static final int APCI_READ = 0x00;
	public static final int APCI_RESPONSE = 0x40;
	public static final int APCI_WRITE = 0x80;

	public int hopCount = 6;
	/* transport control, upper 6 bits of the TPCI byte; 0 is T_Data_Group */
	public int tpci = 0;
	/* application service: 0 read, 0x40 response, 0x80 write */
	public int apci;
	/* the value: one byte of 6 bits when shortData, otherwise the bytes after the APCI */
	public byte[] data;
	public boolean shortData;

	public NPDU(int _apci, byte[] _data, boolean _shortData)
	{
		apci = _apci;
		data = _data;
		shortData = _shortData;
	}

	/* a data packet, not a transport control packet */
	public boolean isData()
	{
		return (tpci & 0x80) == 0;
	}
}
