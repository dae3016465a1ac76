/*
 * Holds project Variables under unique names and serves them to the expression evaluator as a
 * NamespaceProvider. A name lookup returns the variable's expression form. Other namespaces and
 * the controller clock and time zone come from the owning Project. Control events fan out to each
 * variable, once per hint.
 */
package com.welrator.eib;

import com.welrator.calc.Expr;
import com.welrator.calc.ExprName;
import com.welrator.calc.NamespaceProvider;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * A named set of Variables; a variable's name in an expression is looked up here.
 */
public class Namespace extends EibObj implements NamespaceProvider, CtrlIface {
	private static final long serialVersionUID = 1L;

	protected String			name;
	protected String			descr;

	protected EibContainer		variables = new EibContainer();

	public Namespace(String _name, String _descr) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() { return new EibContainer[] { variables }; }

	public boolean addVariable(Variable var) throws EibDuplicateNameException {
		// Names match by case-sensitive equals in a linear scan, so each add costs time in
		// proportion to the number of variables.
		if (getVariable(var.getName()) != null)
			throw new EibDuplicateNameException("Variable '" + name + "." + var.getName() + "' is duplicated!");
		return variables.add(var);
	}

	public Variable getVariable(String _name) {
		Iterator iter = variables.iterator();
		while (iter.hasNext()) {
			Variable v = (Variable) iter.next();
			// Returns the first match; addVariable keeps names unique.
			if (v.getName().equals(_name)) return v;
		}
		return null;
	}

	public void removeAll() {
		Iterator iter = variables.iterator();
		while (iter.hasNext()) {
			iter.next();
			// Elements are removed through the iterator one at a time, so the container's iterator
			// must support remove.
			iter.remove();
		}
	}

	public Iterator getVariables() {
		return variables.iterator();
	}

	public Iterator getVariables(Comparator comp) {
		return variables.iterator(comp);
	}

	public String getName() {
		return name;
	}

	// NamespaceProvider

	public NamespaceProvider lookupNs(String nsName) {
		Project prj = getProject();
		// Null when the namespace is not attached to a project.
		return (prj != null) ? prj.lookupNs(nsName) : null;
	}

	public Expr lookup(String varName) {
		Variable v = getVariable(varName);
		return (v != null) ? v.getAsExpr() : null;
	}

	public Expr lookup(ExprName en) {
		// Qualified names are never resolved here; this always returns null.
		return null;
	}

	public long getControllerCurrentTimeMillis() {
		Project prj = getProject();
		// Falls back to the host clock outside a project; the time zone below falls back the same
		// way, to the JVM default.
		return (prj != null) ? prj.getControllerCurrentTimeMillis() : System.currentTimeMillis();
	}

	public TimeZone getControllerCurrentTimeZone() {
		Project prj = getProject();
		return (prj != null) ? prj.getControllerCurrentTimeZone() : TimeZone.getDefault();
	}

	// CtrlIface

	private transient long prevEventHint = -1;

	public void onCtrl(long hint, int event, Object data, int ttl) {
		// ttl is decremented first and the event is dropped at zero. A hint not greater than the
		// last one handled is ignored, so a repeated event reaches the variables only once.
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		for (Iterator iter = getVariables(); iter.hasNext(); ) {
			((Variable) iter.next()).onCtrl(hint, event, data, ttl);
		}
	}

	public boolean onIdle() { return false; }

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String toString(String prefix) {
		// Variables are listed with the prefix deepened by four spaces.
		return prefix + "Namespace[ name='" + name + "' id=" + getId() + "\n" + variables.toString(prefix + "    ") + "\n" + prefix + "]";
	}
}
