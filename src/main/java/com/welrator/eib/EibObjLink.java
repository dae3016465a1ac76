package com.welrator.eib;

/**
 * A saved relation between two project objects, kept as their ids and resolved through the
 * project (Project.get) while attached.
 */
public class EibObjLink extends EibObj {
	private static final long serialVersionUID = 1L;

	protected ObjId srcId;
	protected ObjId dstId;

	public EibObjLink(ObjId _id, ObjId _srcId, ObjId _dstId) {
		super(_id);
		srcId = _srcId;
		dstId = _dstId;
	}

	public ObjId getSrcId() {
		return srcId;
	}

	public ObjId getDstId() {
		return dstId;
	}

	public EibObj getSrc() {
		Project prj = getProject();
		return ((prj != null) && (srcId != null)) ? prj.get(srcId) : null;
	}

	public EibObj getDst() {
		Project prj = getProject();
		return ((prj != null) && (dstId != null)) ? prj.get(dstId) : null;
	}

	@Override
	public String getDisplayName() {
		EibObj src = getSrc();
		EibObj dst = getDst();
		return ((src != null) ? src.getDisplayName() : "?" + srcId) + " -> " + ((dst != null) ? dst.getDisplayName() : "?" + dstId);
	}
}
