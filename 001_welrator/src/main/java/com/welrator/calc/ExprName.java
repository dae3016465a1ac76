package com.welrator.calc;

/**
 * A name in an expression, "ns.name" or "name"; evaluates to what the environment's namespace
 * gives for it.
 */
public class ExprName extends Expr {
	protected String namespace;
	protected String name;

	public ExprName(String _namespace, String _name) {
		namespace = _namespace;
		name = _name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	protected Expr resolve(CalcEnv env) {
		NamespaceProvider np = env.getNamespace();
		return (np != null) ? np.lookup(this) : null;
	}

	public Object evaluate(CalcEnv env) {
		Expr e = resolve(env);
		return (e != null) ? e.evaluate(env) : null;
	}

	public LValue evaluateLValue(CalcEnv env) {
		Expr e = resolve(env);
		return (e != null) ? e.evaluateLValue(env) : null;
	}

	public String toString() {
		return (namespace != null) ? namespace + "." + name : name;
	}
}
