package com.welrator.ir;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An IR code: carrier frequency (Hz), repeat count and its pulses.
 */
public class IrPulseSequence implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int frequency;
	protected int repeat = 1;
	protected ArrayList<IrPulse> pulses = new ArrayList<IrPulse>();
}
