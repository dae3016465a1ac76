package com.welrator.eib;

/**
 * Told by the project when an object is registered (added), unregistered (removed) or modified.
 */
public interface EibObjectsNotifyHandler {
	public void onAddEibObj(Object ctx, Project prj, EibObj obj);
	public void onRemoveEibObj(Object ctx, Project prj, EibObj obj);
	public void onModifyEibObj(Object ctx, Project prj, EibObj obj, int modifyHint);
}
