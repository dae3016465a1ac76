package com.welrator.calc;

/**
 * The environment an expression is evaluated in: the namespace its names are looked up in.
 */
public class CalcEnv {
	protected NamespaceProvider namespace;

	public CalcEnv(NamespaceProvider _namespace) {
		namespace = _namespace;
	}

	public NamespaceProvider getNamespace() {
		return namespace;
	}
}
