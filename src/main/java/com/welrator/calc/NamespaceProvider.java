package com.welrator.calc;

import java.util.TimeZone;

/**
 * Resolves names for expressions: nested namespaces, names, and the controller's clock.
 */
public interface NamespaceProvider {
	public NamespaceProvider lookupNs(String name);
	public Expr lookup(String name);
	public Expr lookup(ExprName name);
	public long getControllerCurrentTimeMillis();
	public TimeZone getControllerCurrentTimeZone();
}
