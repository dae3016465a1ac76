package com.welrator.calc;

/**
 * Something an expression can assign to; an array-like value also gives LValues of its elements.
 */
public interface LValue {
	public void set(CalcEnv env, Object value);
	public Object get(CalcEnv env);
	public Class getValueClass();
	public boolean isArray(CalcEnv env);
	public int getArraySize(CalcEnv env);
	public LValue getArrayLValue(CalcEnv env, int index);
}
