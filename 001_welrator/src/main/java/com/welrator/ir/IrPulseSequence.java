package com.welrator.ir;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An IR code: carrier frequency (Hz), repeat count and its pulses.
 */
public class IrPulseSequence implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int frequency;
	protected int repeat = 1;
	protected ArrayList<IrPulse> pulses = new ArrayList<IrPulse>();

	public IrPulseSequence(int frequency) {
		this.frequency = frequency;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void add(IrPulse p) {
		pulses.add(p);
	}

	public List<IrPulse> getPulses() {
		return pulses;
	}

	@Override
	public String toString() {
		return frequency + "Hz x" + repeat + " " + pulses;
	}
}
