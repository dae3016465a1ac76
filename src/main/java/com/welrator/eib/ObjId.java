package com.welrator.eib;

import java.io.Serializable;

/**
 * Identity of a project object. Saved as its int value; genId() hands out new values above every
 * id the generator has seen (fixIdGen).
 */
public final class ObjId implements Serializable {
	private static final long serialVersionUID = 1L;

	private static int lastId = 0;

	private int id;

	public ObjId(int _id) {
		id = _id;
	}

	public static synchronized ObjId genId() {
		return new ObjId(++lastId);
	}

	/**
	 * Moves the generator past this value, so genId() never hands it out again.
	 */
	public void fixIdGen() {
		synchronized (ObjId.class) {
			if (id > lastId) lastId = id;
		}
	}

	public int getValue() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof ObjId) && (((ObjId) o).id == id);
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return Integer.toString(id);
	}
}
