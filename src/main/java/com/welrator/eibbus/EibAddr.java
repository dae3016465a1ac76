package com.welrator.eibbus;

import java.io.Serializable;

/**
 * A KNX bus address: a group address main/middle/sub (5/3/8 bits) or an individual address
 * area.line.device (4/4/8 bits), kept as its 16-bit value.
 */
public class EibAddr implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean group;
	private int addr;

	/* individual address area.line.device */
	public EibAddr(int a, int b, int c)
	{
		this(false, a, b, c);
	}

	public EibAddr(boolean _group, int a, int b, int c)
	{
		group = _group;
		if (group)
			addr = ((a & 0x1f) << 11) | ((b & 0x07) << 8) | (c & 0xff);
		else
			addr = ((a & 0x0f) << 12) | ((b & 0x0f) << 8) | (c & 0xff);
	}

	/* from the 16-bit value of a frame */
	public EibAddr(boolean _group, int _addr)
	{
		group = _group;
		addr = _addr & 0xffff;
	}

	public boolean isGroupAddress()
	{
		return group;
	}

	/* the 16-bit value as sent on the bus */
	public int getAddr()
	{
		return addr;
	}

	/**
	 * "M/m/s" for a group address, "a.l.d" for an individual one.
	 */
	public String toShortString()
	{
		if (group)
			return (addr >> 11) + "/" + ((addr >> 8) & 0x07) + "/" + (addr & 0xff);
		else
			return (addr >> 12) + "." + ((addr >> 8) & 0x0f) + "." + (addr & 0xff);
	}

	public boolean equals(Object o)
	{
		return (o instanceof EibAddr) && ((EibAddr) o).group == group && ((EibAddr) o).addr == addr;
	}

	public int hashCode()
	{
		return group ? (addr | 0x10000) : addr;
	}

	public String toString()
	{
		return toShortString();
	}
}
