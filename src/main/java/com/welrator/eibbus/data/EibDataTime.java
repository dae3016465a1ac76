/*
 * Encodes a Calendar as the three bytes of a KNX time of day, packing day of week and hour into
 * the first byte.
 */
package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.ETDTime24Bit;

import java.util.Calendar;

/**
 * DPT 10, time of day: [day of week (1 Monday .. 7 Sunday) << 5 | hour] [minute] [second].
 */
public class EibDataTime extends EibDataRawTyped
{
	private static final long serialVersionUID = 1L;

	public EibDataTime(Calendar c)
	{
		this(ETDTime24Bit.RootType, c);
	}

	public EibDataTime(EibTypeDef def, Calendar c)
	{
		super(def, new byte[3]);
		// Calendar counts Sunday 1 .. Saturday 7; (x + 5) % 7 + 1 maps Monday (2) to 1 and Sunday
		// (1) to 7.
		final int dow = ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
		data[0] = (byte) ((dow << 5) | c.get(Calendar.HOUR_OF_DAY));
		data[1] = (byte) c.get(Calendar.MINUTE);
		data[2] = (byte) c.get(Calendar.SECOND);
	}
}
