package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.ETDFloat16Bit;

/**
 * DPT 9, the 2-byte float: value = 0.01 * M * 2^E, bits SEEEEMMMMMMMMMMM with M a 12-bit two's
 * complement number whose sign is S. 0x87ff is -0.01, 0x8000 is -20.48.
 */
public class EibDataFloat16Bit extends EibDataRawTyped
{
	private static final long serialVersionUID = 1L;

	public EibDataFloat16Bit()
	{
		this(ETDFloat16Bit.RootType);
	}

	public EibDataFloat16Bit(EibTypeDef def)
	{
		super(def, new byte[2]);
	}

	/**
	 * Stores value at off with the smallest exponent that holds it. Returns false and leaves the
	 * data as it was when the value is beyond -671088.64..670760.96.
	 */
	public boolean setTiny(int off, float value)
	{
		final int raw = encode(value);
		if (raw < 0)
			return false;
		setShort(off, raw);
		return true;
	}

	/* the raw 16-bit pattern for v, or -1 when it does not fit */
	public static int encode(double v)
	{
		final double x = v * 100.0;
		for (int e = 0; e <= 15; e++) {
			final long m = Math.round(x / (1 << e));
			if ((m >= -2048) && (m <= 2047))
				return (m < 0 ? 0x8000 : 0) | (e << 11) | ((int) m & 0x7ff);
		}
		return -1;
	}

	public static double decode(int raw)
	{
		int m = raw & 0x7ff;
		if ((raw & 0x8000) != 0)
			m -= 2048;
		return (m * (double) (1 << ((raw >> 11) & 0x0f))) / 100.0;
	}
}
