package com.welrator.eibbus.data;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

/**
 * Value bytes that know their datapoint type, so they convert to a Java value.
 */
public class EibDataRawTyped extends EibDataRaw
{
	private static final long serialVersionUID = 1L;

	protected EibTypeDef typeDef;

	public EibDataRawTyped(EibTypeDef def, byte[] _data)
	{
		super(_data, (def.getRawType() >= 1) && (def.getRawType() <= 6));
		typeDef = def;
	}

	/* types raw data, e.g. a received value for its group's type */
	public EibDataRawTyped(EibTypeDef def, EibData raw)
	{
		this(def, copy(raw));
	}

	private static byte[] copy(EibData raw)
	{
		byte[] d = new byte[raw.getSize()];
		System.arraycopy(raw.getData(), 0, d, 0, d.length);
		return d;
	}

	public EibTypeDef getEibTypeDef()
	{
		return typeDef;
	}

	/* raw hex and value, e.g. "0x87ff -> -0.01" */
	public String toString()
	{
		return toHexString() + " -> " + NativeTypeConverter.makeString(this);
	}
}
