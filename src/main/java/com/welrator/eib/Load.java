package com.welrator.eib;

import java.io.Serializable;

/**
 * A value to send to a LoadDef (a Number or a String), e.g. one step of a macro.
 */
public class Load implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ObjId loadDefId;
	protected Object value;

	public Load(ObjId _loadDefId, Object _value) {
		loadDefId = _loadDefId;
		value = _value;
	}

	public ObjId getLoadDefId() {
		return loadDefId;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Load[ " + loadDefId + " := " + value + " ]";
	}
}
