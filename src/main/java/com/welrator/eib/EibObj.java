package com.welrator.eib;

import java.io.Serializable;

/**
 * Base of every project object. Only the id is saved here; parent is transient and set by
 * attach(), so a loaded tree is wired again by Project.attach() after postInit().
 *
 * Conventions for subclasses:
 * - the constructor sets its fields and calls postInit() last;
 * - postInit() (re)creates transient state and must stay safe to call twice; overrides call
 *   super.postInit(), which hands every container its owner and runs postInit() on the children;
 * - getContainers() lists the object's child containers; attach()/detach() walk them;
 * - while attached to a project, the object is registered there and can be found by
 *   Project.get(getId()); relations to other objects are kept as ObjIds and resolved that way.
 */
public class EibObj implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ObjId id;

	private transient EibObj parent = null;

	public EibObj(ObjId _id) {
		id = _id;
	}

	public ObjId getId() {
		return id;
	}

	public EibObj getParent() {
		return parent;
	}

	/**
	 * The project this object is attached to through its parents, or null.
	 */
	public Project getProject() {
		EibObj p = parent;
		return (p != null) ? p.getProject() : null;
	}

	protected EibContainer[] getContainers() {
		return null;
	}

	protected void postInit() {
		EibContainer[] containers = getContainers();
		for (int i = 0; (containers != null) && (i < containers.length); i++) {
			if (containers[i] != null) containers[i].onOwnerInit(this);
		}
	}

	/**
	 * Sets the parent, registers this object in the parent's project (if any) and attaches the
	 * children.
	 */
	protected void attach(EibObj _parent) {
		parent = _parent;
		Project prj = getProject();
		// Attached twice (e.g. Project.addVLink, then its container), it is registered once.
		if ((prj != null) && (prj.get(getId()) != this)) prj.register(this);

		EibContainer[] containers = getContainers();
		for (int i = 0; (containers != null) && (i < containers.length); i++) {
			if (containers[i] != null) containers[i].onOwnerAttach(this);
		}
	}

	/**
	 * Detaches the children, then unregisters this object and drops the parent.
	 */
	protected void detach() {
		EibContainer[] containers = getContainers();
		for (int i = 0; (containers != null) && (i < containers.length); i++) {
			if (containers[i] != null) containers[i].onOwnerDetach();
		}

		Project prj = getProject();
		if (prj != null) prj.unregister(this);
		parent = null;
	}

	/**
	 * Called by the project before the object is removed; subclasses release what they hold.
	 */
	public void onRemove() {
	}

	/**
	 * Tells the project's notify handlers that this object changed (hint says what).
	 */
	protected void notify(int hint) {
		Project prj = getProject();
		if (prj != null) prj.notify(hint, this);
	}

	public String getDisplayName() {
		return getClass().getSimpleName() + "[" + id + "]";
	}

	public String getLongDisplayName() {
		return getDisplayName() + " (id=" + id + ")";
	}

	public String toString(String prefix) {
		return prefix + toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[ id=" + id + " '" + getDisplayName() + "' ]";
	}
}
