package com.welrator.eibbus.spi.emi;

import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.data.EibDataRaw;

/**
 * A link-layer data frame as EMI1 carries it (without the message code): control field, source,
 * destination, NPCI (address type, hop count, length), TPCI/APCI and data.
 */
public class LPDU
{
	/* standard frame, data, not repeated, low priority */
	public static final int CTRL_STANDARD_DATA = 0xBC;

	public int ctrl;
	public EibAddr srcAddr;
	public EibAddr dstAddr;
	public NPDU npdu;

	public LPDU(int _ctrl, EibAddr _srcAddr, EibAddr _dstAddr, NPDU _npdu)
	{
		ctrl = _ctrl;
		srcAddr = _srcAddr;
		dstAddr = _dstAddr;
		npdu = _npdu;
	}

	/**
	 * Parses a frame. The NPCI length counts the bytes after the TPCI byte: 1 means the value sits
	 * in the 6 low bits of the APCI byte.
	 */
	public LPDU(byte[] f)
	{
		ctrl = f[0] & 0xff;
		srcAddr = new EibAddr(false, ((f[1] & 0xff) << 8) | (f[2] & 0xff));
		dstAddr = new EibAddr((f[5] & 0x80) != 0, ((f[3] & 0xff) << 8) | (f[4] & 0xff));
		final int len = f[5] & 0x0f;
		final int apci = ((f[6] & 0x03) << 8) | (f[7] & 0xc0);
		if (len <= 1) {
			npdu = new NPDU(apci, new byte[] { (byte) (f[7] & 0x3f) }, true);
		} else {
			byte[] data = new byte[len - 1];
			System.arraycopy(f, 8, data, 0, data.length);
			npdu = new NPDU(apci, data, false);
		}
		npdu.hopCount = (f[5] >> 4) & 0x07;
		npdu.tpci = f[6] & 0xfc;
	}

	public byte[] toBytes()
	{
		final int len = npdu.shortData ? 1 : npdu.data.length + 1;
		byte[] f = new byte[7 + len];
		f[0] = (byte) ctrl;
		f[1] = (byte) (srcAddr.getAddr() >> 8);
		f[2] = (byte) srcAddr.getAddr();
		f[3] = (byte) (dstAddr.getAddr() >> 8);
		f[4] = (byte) dstAddr.getAddr();
		f[5] = (byte) ((dstAddr.isGroupAddress() ? 0x80 : 0) | ((npdu.hopCount & 0x07) << 4) | len);
		f[6] = (byte) (npdu.tpci | ((npdu.apci >> 8) & 0x03));
		f[7] = (byte) (npdu.apci & 0xc0);
		if (npdu.shortData)
			f[7] |= (byte) (npdu.data[0] & 0x3f);
		else
			System.arraycopy(npdu.data, 0, f, 8, npdu.data.length);
		return f;
	}

	/* standard frame carrying data (not a poll frame) */
	public boolean isDataFrame()
	{
		return (ctrl & 0xc0) == 0x80;
	}

	/* extended frame carrying data */
	public boolean isExtDataFrame()
	{
		return (ctrl & 0xc0) == 0x00;
	}

	public String toString()
	{
		final String service = npdu.apci == NPDU.APCI_READ ? "read" : npdu.apci == NPDU.APCI_RESPONSE ? "response" : npdu.apci == NPDU.APCI_WRITE ? "write" : "apci=0x" + Integer.toHexString(npdu.apci);
		StringBuilder sb = new StringBuilder("LPDU[");
		sb.append(srcAddr).append(" -> ").append(dstAddr).append(' ').append(service);
		if (npdu.apci != NPDU.APCI_READ)
			sb.append(' ').append(new EibDataRaw(npdu.data, npdu.shortData).toHexString());
		return sb.append(']').toString();
	}
}
