/*
 * Keeps a named, typed value that is both a consumer and a producer. The inner In helper receives
 * data, converts it with the variable's type and passes it to a ProducerHelper, which holds the
 * current value and sends it on to attached consumers. postInit builds any missing helper and
 * defaults the type to ANY, so it must run before any method that touches out or in. The producer
 * side of the interfaces delegates to out, and the consumer side to in, except that
 * canAttach(producer) also checks the types.
 */
package com.welrator.eib;

import com.welrator.calc.Expr;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;

import java.io.Serializable;

/**
 * A named value in a Namespace. It is a consumer (values set on it are converted to its type)
 * and a producer (its consumers get every new value). value is the initial value it starts with.
 */
public class Variable extends EibObj implements EibVirtualProducer, EibVirtualConsumer {
	private static final long serialVersionUID = 1L;

	protected String		name;
	protected String		descr;
	protected VarDef		type;
	protected Serializable	value;

	/**
	 * Not saved: postInit creates the helpers again from type and value whenever they are null.
	 */
	private transient ProducerHelper	out = null;
	private transient In			in = null;

	public Variable(String _name, String _descr, VarDef _type, Serializable _value) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		type = _type;
		value = _value;
		postInit();
	}

	private class In extends ConsumerHelper {
		In() {
			super(Variable.this, null);
		}

		public VarDef getInDef() {
			return Variable.this.getInDef();
		}

		/**
		 * A value that converts to null, such as "abc" for an INTEGER variable, is dropped and the
		 * current value stays; any other value goes to out with its hint.
		 */
		protected void onData(long hint, Object data) {
			Object v = getOutDef().convert(data);
			if (v != null) out.set(hint, v);
		}
	}

	@Override
	protected synchronized void postInit() {
		if (type == null) type = VarDef.ANY;
		// The stored value, converted to the type, is handed to the new producer helper; for
		// example, the string "5" on an INTEGER variable is passed as Integer 5.
		if (out == null) out = new ProducerHelper(this, type, null, getOutDef().convert(value));
		if (in == null) in = new In();
		super.postInit();
	}

	public Namespace getNamespace() {
		EibObj p = getParent();
		return (p instanceof Namespace) ? (Namespace) p : null;
	}

	public String getName() {
		return name;
	}

	/**
	 * The variable as an expression (reads give its value, assignments set it).
	 */
	public Expr getAsExpr() {
		return out.getAsExpr();
	}

	// EibVirtualProducer

	public EibVirtualDevice getVirtualDevice() {
		return null;
	}

	public VarDef getOutDef() {
		return type;
	}

	/**
	 * Changes both the stored type and the helper's type; In converts with getOutDef, so values
	 * received afterwards convert to the new type.
	 */
	public VarDef setOutDef(VarDef newOutDef) {
		type = newOutDef;
		return out.setOutDef(newOutDef);
	}

	public VarComp canAttach(EibVirtualConsumer consumer) {
		return out.canAttach(consumer);
	}

	/**
	 * Polls the producers this variable listens to.
	 */
	public boolean pollData() {
		return in.pollData();
	}

	public Object getData() {
		return out.getData();
	}

	public void addConsumer(EibVirtualConsumer consumer, EibVirtualConverter converter) {
		out.addConsumer(consumer, converter);
	}

	public void addConsumer(EibVirtualConsumer consumer) {
		out.addConsumer(consumer);
	}

	public void removeConsumer(EibVirtualConsumer consumer) {
		out.removeConsumer(consumer);
	}

	public boolean isConsumer(EibVirtualConsumer consumer) {
		return out.isConsumer(consumer);
	}

	public void clearConsumers() {
		out.clearConsumers();
	}

	// EibVirtualConsumer

	public VarDef getInDef() {
		return type;
	}

	public VarComp canAttach(EibVirtualProducer producer) {
		VarComp vc = in.canAttach(producer);
		// The helper's own check runs first, and only when it passes are the producer's type and
		// this variable's type compared.
		return vc.isOk() ? checkTypes(producer.getOutDef(), getInDef()) : vc;
	}

	/**
	 * A producer's values fit a consumer when one type is the other's (or ANY), or both are
	 * scalars (Number, Boolean, String), which convert into each other.
	 */
	static VarComp checkTypes(VarDef outDef, VarDef inDef) {
		Class o = (outDef != null) ? outDef.getNativeJavaType() : null;
		Class i = (inDef != null) ? inDef.getNativeJavaType() : null;
		// A missing type on either side is accepted, as is any pair where one class extends the
		// other, e.g. ANY's Object against any type.
		if ((o == null) || (i == null) || i.isAssignableFrom(o) || o.isAssignableFrom(i)) return VarComp.OK;
		// For example, an INTEGER producer and a STRING consumer are both scalars and pass,
		// because VarDef.convert turns one into the other.
		if (isScalar(o) && isScalar(i)) return VarComp.OK;
		return new VarComp(VarComp.C_INCOMPATIBLE, "Producer type " + outDef + " does not fit consumer type " + inDef);
	}

	private static boolean isScalar(Class c) {
		return Number.class.isAssignableFrom(c) || (c == Boolean.class) || (c == String.class);
	}

	public void onAttach(EibVirtualProducer producer, EibVirtualConverter converter) {
		in.onAttach(producer, converter);
	}

	public void onDetach(EibVirtualProducer producer) {
		in.onDetach(producer);
	}

	public void onChange(EibVirtualProducer producer, long hint) {
		in.onChange(producer, hint);
	}

	public void onData(EibVirtualProducer producer, long hint, Object data) {
		in.onData(producer, hint, data);
	}

	public void setData(Object data) {
		in.setData(data);
	}

	public boolean isProducer(EibVirtualProducer producer) {
		return in.isProducer(producer);
	}

	public boolean setConverter(EibVirtualProducer producer, EibVirtualConverter converter) {
		return in.setConverter(producer, converter);
	}

	public EibVirtualConverter getConverter(EibVirtualProducer producer) {
		return in.getConverter(producer);
	}

	// CtrlIface

	public void onCtrl(long hint, int event, Object data, int ttl) {
		out.onCtrl(hint, event, data, ttl);
	}

	public boolean onIdle() {
		return out.onIdle();
	}

	@Override
	public String getDisplayName() {
		Namespace ns = getNamespace();
		// Without a Namespace parent, only the bare name is shown.
		return ((ns != null) ? ns.getName() + "." : "") + name;
	}

	@Override
	public String toString(String prefix) {
		return prefix + "Variable[ name='" + name + "' id=" + getId() + " type=" + type + " value=" + getData() + " ]";
	}
}
