package com.welrator.eib;

/**
 * An editable property of an object, for setup screens.
 */
public interface PropertyIface {
	public String getName();
	public String getDisplayName();
	public String getShortDescription();
	public String getDescription();
	public Object getValue() throws Exception;
	public void setValue(Object value) throws Exception;
}
