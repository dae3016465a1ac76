/*
 * Pairs a name with an IR pulse sequence under a newly generated id; the name serves as both
 * getName and the display name.
 */
package com.welrator.eib;

import com.welrator.ir.IrPulseSequence;

/**
 * A named IR code of an IrRemote.
 */
public class IrCommand extends EibObj {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected IrPulseSequence sequence;

	public IrCommand(String name, IrPulseSequence sequence) {
		super(ObjId.genId());
		this.name = name;
		this.sequence = sequence;
		postInit();
	}

	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}
}
