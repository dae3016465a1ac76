package com.welrator.eib;

/**
 * Links a DeviceObject (srcId) to one of its SubGroups (dstId). It lives in the DeviceObject; the
 * project indexes it by group (Project.getDeviceObjectGroups).
 */
public class DeviceObject2SubGroup extends EibObjLink {
	private static final long serialVersionUID = 1L;

	public DeviceObject2SubGroup(ObjId srcId, ObjId dstId) {
		super(ObjId.genId(), srcId, dstId);
		postInit();
	}

	public SubGroup getSubGroup() {
		EibObj o = getDst();
		return (o instanceof SubGroup) ? (SubGroup) o : null;
	}

	@Override
	public String toString() {
		return "DevObj2SubGrp[ id=" + getId() + " obj=" + srcId + " grp=" + dstId + " ]";
	}
}
