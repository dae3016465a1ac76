/*
 * Exposes a property of any object by reflection on its public get and set methods, with name used
 * as the method-name suffix.
 */
package com.welrator.eib;

import java.lang.reflect.Method;

/**
 * Property read and written through the owner's get&lt;name&gt; and set&lt;name&gt; methods.
 */
public class PropertyHelper implements PropertyIface {

	protected Object owner;
	protected String name;
	protected String displayName;
	protected String shortDescr;
	protected String descr;

	public PropertyHelper(Object owner, String name, String displayName, String shortDescr, String descr) {
		this.owner = owner;
		this.name = name;
		this.displayName = displayName;
		this.shortDescr = shortDescr;
		this.descr = descr;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getShortDescription() {
		return shortDescr;
	}

	public String getDescription() {
		return descr;
	}

	public Object getValue() throws Exception {
		// name is appended as it stands, so name "Name" calls getName; a missing public getter
		// throws NoSuchMethodException.
		return owner.getClass().getMethod("get" + name).invoke(owner);
	}

	public void setValue(Object value) throws Exception {
		// The setter's parameter type is taken from the getter's return type, so the two must
		// match exactly: an int getter needs a set method taking int, and invoke unboxes an
		// Integer value for it.
		Class type = owner.getClass().getMethod("get" + name).getReturnType();
		Method m = owner.getClass().getMethod("set" + name, type);
		m.invoke(owner, value);
	}
}
