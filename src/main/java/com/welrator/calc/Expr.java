package com.welrator.calc;

/**
 * An expression: evaluates to a value, or to an LValue when it can be assigned.
 */
public abstract class Expr {
	public abstract Object evaluate(CalcEnv env);

	/**
	 * null when the expression cannot be assigned.
	 */
	public LValue evaluateLValue(CalcEnv env) {
		return null;
	}
}
