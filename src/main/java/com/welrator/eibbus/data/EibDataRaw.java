package com.welrator.eibbus.data;

import com.welrator.eibbus.spi.emi.NPDU;

import java.io.Serializable;

/**
 * Value bytes without a type, as they come off the bus.
 */
public class EibDataRaw implements EibData, Serializable
{
	private static final long serialVersionUID = 1L;

	protected byte[] data;
	/* the value has 6 bits or less and travels in the APCI byte of the frame */
	protected boolean shortData;

	public EibDataRaw(byte[] _data, boolean _shortData)
	{
		data = _data;
		shortData = _shortData;
	}

	/* the value of a received frame */
	public EibDataRaw(NPDU npdu)
	{
		this(npdu.data.clone(), npdu.shortData);
	}

	public int getSize()
	{
		return data.length;
	}

	public byte[] getData()
	{
		return data;
	}

	public boolean isShortData()
	{
		return shortData;
	}

	/* big-endian unsigned value of len bytes from off */
	public long getUnsigned(int off, int len)
	{
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (data[off + i] & 0xff);
		return v;
	}

	public void setUnsigned(int off, int len, long v)
	{
		for (int i = len - 1; i >= 0; i--, v >>= 8)
			data[off + i] = (byte) v;
	}

	/* sets the raw 16-bit value at off */
	public void setShort(int off, int v)
	{
		setUnsigned(off, 2, v);
	}

	/* "0x" and the bytes in hex */
	public String toHexString()
	{
		StringBuilder sb = new StringBuilder("0x");
		for (int i = 0; i < data.length; i++)
			sb.append(String.format("%02x", data[i] & 0xff));
		return sb.toString();
	}

	public String toString()
	{
		return toHexString();
	}
}
