package com.welrator.tp.comp;

import java.io.Serializable;

/** A colour of a UI component, as ARGB. */
public class Color implements Serializable
{
	private int argb;

	public Color(int argb)
	{
		this.argb = argb;
	}

	public int getARGB()
	{
		return argb;
	}
}
