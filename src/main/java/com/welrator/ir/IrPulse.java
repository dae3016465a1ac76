package com.welrator.ir;

import java.io.Serializable;

/**
 * One mark (carrier on) and the space after it, both in carrier cycles.
 */
public class IrPulse implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int on;
	protected int off;
}
