/*
 * Encodes a Calendar as the three bytes of a KNX date; the year range is not checked here, but
 * EibDataFactory refuses years outside 1990..2089.
 */
package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.ETDDate24Bit;

import java.util.Calendar;

/**
 * DPT 11, date: [day] [month] [year % 100], years 90..99 meaning 1990..1999 and 0..89 meaning
 * 2000..2089.
 */
public class EibDataDate extends EibDataRawTyped
{
	private static final long serialVersionUID = 1L;

	public EibDataDate(Calendar c)
	{
		this(ETDDate24Bit.RootType, c);
	}

	public EibDataDate(EibTypeDef def, Calendar c)
	{
		super(def, new byte[3]);
		data[0] = (byte) c.get(Calendar.DAY_OF_MONTH);
		// Calendar months run 0..11 and KNX months 1..12, so MONTH 0 (January) is stored as 1.
		data[1] = (byte) (c.get(Calendar.MONTH) + 1);
		data[2] = (byte) (c.get(Calendar.YEAR) % 100);
	}
}
