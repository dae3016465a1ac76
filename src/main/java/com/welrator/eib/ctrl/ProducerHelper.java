/*
 * Keeps the last value of one output and delivers it to a list of attached consumers, either at
 * once, after a timer delay, or when the project next goes idle. A call to set stores the value in
 * prevValue and then either calls sendNow directly or arms the single SendDelayed timer task; idle
 * delivery is marked by the sendOnNextIdle flag and completed by onIdle. Control events arriving
 * through onCtrl are filtered by hint and ttl, then passed on to the device and to every consumer.
 * getAsExpr exposes the same value to expressions as a readable and assignable variable whose
 * writes go back through set.
 */
package com.welrator.eib.ctrl;

import com.welrator.calc.CalcEnv;
import com.welrator.calc.Expr;
import com.welrator.calc.LValue;
import com.welrator.calc.LValueArray;
import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConverter;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.Project;
import com.welrator.eib.VarComp;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProducerHelper implements EibVirtualProducer {

	protected static final Logger log = Logger.getLogger(ProducerHelper.class);
	
	/**
	 * Poll mode tag; two modes are distinguished only by their integer code, and equal compares
	 * that code, returning false for null.
	 */
	public static class OnPollMethod {
		private static final int DISABLED = 0;
		private static final int NEXTIDLE = 1;
		int method;
		private OnPollMethod(int _method) {
			method = _method;
		}
		public boolean equal(OnPollMethod m) {
			if ((m == null) || (m.method != method)) {
				return false;
			}
			return true;
		}
	}
	public static final OnPollMethod POLLING_DISABLED = new OnPollMethod(OnPollMethod.DISABLED);
	public static final OnPollMethod POLLING_NEXTIDLE = new OnPollMethod(OnPollMethod.NEXTIDLE);
		
	
	/**
	 * Producer reported to consumers as the source of every callback; it is this object itself
	 * unless a constructor taking _thiz supplies an enclosing producer.
	 */
	private EibVirtualProducer thiz = null; //self or parent
	
	protected VarDef varDef = null;
	/**
	 * A copy-on-write list, so iterations in sendNow, setOutDef and onCtrl work on a snapshot and
	 * are not disturbed by consumers attaching or detaching during delivery.
	 */
	protected CopyOnWriteArrayList consumers = new CopyOnWriteArrayList();
	protected boolean dropEqualData = true;
	/**
	 * Last accepted value; it is both what consumers receive and the reference for dropping equal
	 * data, and an initial value passed to a constructor makes pollData possible before any set.
	 */
	protected Object prevValue = null;
	protected EibVirtualDevice vdev = null;
	protected long delay = 0;
	protected OnPollMethod onPollMethod = null;
	/**
	 * True while a value waits for idle delivery; sendNow clears it.
	 */
	protected boolean sendOnNextIdle = false;

	
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		onPollMethod = method;
	}

	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		delay = _sendDelay;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		delay = _sendDelay;
		onPollMethod = method;
	}

	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		onPollMethod = method;
	}

	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, long _sendDelay) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		delay = _sendDelay;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		delay = _sendDelay;
		onPollMethod = method;
	}

	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
		onPollMethod = method;
	}

	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, long _sendDelay) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
		delay = _sendDelay;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, long _sendDelay, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
		delay = _sendDelay;
		onPollMethod = method;
	}

	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
		onPollMethod = method;
	}

	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, long _sendDelay) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
		delay = _sendDelay;
	}
	public ProducerHelper(VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
		super();
		thiz = this;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
		delay = _sendDelay;
		onPollMethod = method;
	}

	
	
	
	/**
	 * Same options as the constructors above, but callbacks name _thiz instead of this helper as
	 * their producer.
	 */
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		onPollMethod = method;
	}

	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		delay = _sendDelay;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, long _sendDelay, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		delay = _sendDelay;
		onPollMethod = method;
	}

	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		onPollMethod = method;
	}

	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, long _sendDelay) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		delay = _sendDelay;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		delay = _sendDelay;
		onPollMethod = method;
	}

	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
		onPollMethod = method;
	}

	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, long _sendDelay) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
		delay = _sendDelay;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, long _sendDelay, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		prevValue = _initValue;
		delay = _sendDelay;
		onPollMethod = method;
	}

	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
		onPollMethod = method;
	}

	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, long _sendDelay) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
		delay = _sendDelay;
	}
	public ProducerHelper(EibVirtualProducer _thiz, VarDef _varDef, EibVirtualDevice _vdev, Object _initValue, boolean _dropEqualData, long _sendDelay, OnPollMethod method) {
		super();
		thiz = _thiz;
		varDef = _varDef;
		vdev = _vdev;
		dropEqualData = _dropEqualData;
		prevValue = _initValue;
		delay = _sendDelay;
		onPollMethod = method;
	}

	public EibVirtualDevice getVirtualDevice() {
		return vdev;
	}
	public VarDef getOutDef() {
		return varDef;
	}
	/**
	 * Accepts any non-null consumer without checking types.
	 */
	public VarComp canAttach(EibVirtualConsumer consumer) {
		if (consumer == null) {
			return VarComp.NULL;
		}
		return VarComp.OK;
	}	
	/**
	 * Each attached consumer gets onChange with -1 so it can react to the new definition; the
	 * previous definition is returned.
	 */
	public VarDef setOutDef(VarDef newOutDef) {
		VarDef prev = varDef;
		varDef = newOutDef;
		Iterator iter = consumers.iterator();
		while(iter.hasNext()) {
			EibVirtualConsumer consumer = (EibVirtualConsumer)iter.next();
			consumer.onChange(thiz, -1);
		}
		return prev;
	}
	public boolean getDropEqualData() {
		return dropEqualData;
	}
	public void setDropEqualData(boolean drop) {
		dropEqualData = drop;
	}
	/**
	 * Only works once a value exists and a poll mode was given. With the next-idle mode it marks
	 * the value pending and registers with the device's project so onIdle re-sends it.
	 */
	public boolean pollData() {
		if ((prevValue == null) || (onPollMethod == null)) {
			return false;
		}
		if (POLLING_DISABLED.equal(onPollMethod)) {
			return false;
		} else if (POLLING_NEXTIDLE.equal(onPollMethod)) {
			sendOnNextIdle = true;
			getProject().registerIdle(this);
			return true;
		}
		return false;
	}
	public Object getData() {
		return prevValue;
	}
	/**
	 * An already attached consumer only gets its converter replaced and no second onAttach.
	 */
	public void addConsumer(EibVirtualConsumer consumer, EibVirtualConverter converter) {
		if (consumer == null) {
			return;
		}
		if (consumers.contains(consumer)) {
			consumer.setConverter(thiz, converter);
			return;
		}
		// The list is changed under the lock that clearConsumers uses to swap lists, while
		// onAttach runs outside it.
		synchronized(this) {
			consumers.add(consumer);
		}
		consumer.onAttach(thiz, converter);
		if (prevValue != null) {
		}
	}
	public void addConsumer(EibVirtualConsumer consumer) {
		addConsumer(consumer, null);
	}
	/**
	 * onDetach is called only when the consumer was actually in the list.
	 */
	public void removeConsumer(EibVirtualConsumer consumer) {
		if (consumer == null) {
			return;
		}
		boolean res;
		synchronized(this) {
			res = consumers.remove(consumer);
		}
		if (res) {
			consumer.onDetach(thiz);
		}
	}
	public boolean isConsumer(EibVirtualConsumer consumer) {
		if (consumer == null) {
			return false;
		}
		return consumers.contains(consumer);
	}
	/**
	 * The list is swapped for an empty one under the lock, so consumers added from now on go to
	 * the new list, and the old ones are detached outside the lock.
	 */
	public void clearConsumers() {
		List temp;
		synchronized(this) {
			temp = consumers;
			consumers = new CopyOnWriteArrayList();
		}
		Iterator iter = temp.iterator();
		while(iter.hasNext()) {
			EibVirtualConsumer consumer = (EibVirtualConsumer)iter.next();
			consumer.onDetach(thiz);
		}
		temp.clear();
	}
	
	public boolean set(Object data) {
		long hint = System.currentTimeMillis();
		return set(hint, data);
	}

	/**
	 * Delivers the current prevValue, not a value passed in, so a delayed send carries the latest
	 * value set.
	 */
	private void sendNow(long hint) {
		synchronized(this) {
			sendOnNextIdle = false;
		}
		Iterator iter = consumers.iterator();
		while(iter.hasNext()) {
			EibVirtualConsumer consumer = (EibVirtualConsumer)iter.next();
			consumer.onData(thiz, hint, prevValue);
		}		
	}
	
	
	/**
	 * Cancels any timer-based send and holds the value until onIdle runs, which happens after
	 * registration with the project through a CTRL_Start event or pollData.
	 */
	public void sendOnNextIdle(Object data) {
		sendDelayed.cancel();
		prevValue = data;
		sendOnNextIdle = true;
	}
	
	
	/**
	 * The single pending delayed send. While active, further sets only replace prevValue, so a
	 * burst is sent once; with delay 500, set(1) at 0 ms and set(2) at 300 ms give one delivery of
	 * 2 at about 500 ms.
	 */
	private class SendDelayed extends EibTimerTask {
		boolean isActive = false;
		public synchronized void run() {
			sendNow(System.currentTimeMillis());
			isActive = false;
		}
		public synchronized boolean isActive() {
			return isActive;
		}
		/**
		 * Returns without scheduling while a send is pending, so the delay counts from the first
		 * set of a burst, not the last.
		 */
		public synchronized void shedule(EibTimer timer, long delay) {
			if (isActive) {
				return;
			}
			isActive = true;
			timer.schedule(this, delay);
		}
		// A cancelled send is no longer pending, so the next delayed set schedules again.
		public synchronized boolean cancel() {
			isActive = false;
			return super.cancel();
		}
	}
	private SendDelayed sendDelayed = new SendDelayed(); 

	
	/**
	 * Returns true whenever the value is accepted, even if delivery is deferred; null is refused.
	 */
	public boolean set(long hint, Object data) {
		if (data == null) {
			return false;
		}
		// With dropping on and prevValue 3.0, set(3.0) returns false and nothing is sent.
		if (dropEqualData && data.equals(prevValue)) {
			return false;
		}
		if (delay > 0) {
			// Holding the task's monitor makes storing the value and arming the timer atomic with
			// respect to run, which is synchronized on the same object.
			synchronized(sendDelayed) {
				prevValue = data;
				sendDelayed.shedule(EibTimer.getTimer(), delay);
			}
		} else {
			prevValue = data;
			sendNow(hint);
		}
		
		return true;
	}


	/**
	 * Highest hint handled so far; an event whose hint is not greater is ignored, so one event
	 * reaching this helper by several paths is handled once.
	 */
	private transient long prevEventHint = -1;
	
	public void onCtrl(long hint, int event, Object data, int ttl) {
		// ttl bounds forwarding depth: an event arriving with ttl 1 drops to 0 and stops here.
		ttl--;
		if (ttl <= 0) {
			return;
		}
		synchronized(this) {
			if (hint <= prevEventHint) {
				return;
			}
			prevEventHint = hint;
		}
		switch(event) {
		case CTRL_Start: //idle
			if (sendOnNextIdle) {
				// For a start event the data is the project; registration happens only if an idle
				// send is pending.
				Project prj = (Project)data;
				prj.registerIdle(this);
			}
			break;
		case CTRL_Stop: //shutdown
			sendDelayed.cancel();
			break;
		}
		// Forwarding happens after this helper's own handling, first to the device, then to each
		// consumer, with the reduced ttl.
		if (vdev != null) {
			vdev.onCtrl(hint, event, data, ttl);
		}
		Iterator iter = consumers.iterator();
		while(iter.hasNext()) {
			EibVirtualConsumer consumer = (EibVirtualConsumer)iter.next();
			consumer.onCtrl(hint, event, data, ttl);
		}
	}
	/**
	 * sendNow clears the flag, so after a send this returns false unless the flag was set again
	 * meanwhile; it reports whether a send is still pending.
	 */
	public boolean onIdle() {
		if (sendOnNextIdle) {
			sendNow(System.currentTimeMillis());
		}
		return sendOnNextIdle;
	}
	public Project getProject() {
		return vdev != null ? vdev.getProject() : null;
	}

	
	private transient Expr expr = null;
	/**
	 * Synchronized so only one VarExpr is created for this helper.
	 */
	public synchronized Expr getAsExpr() {
		if (expr == null) {
			expr = new VarExpr();
		}
		return expr;
	}

	
	/**
	 * Expression view of the output: reads return the current value, writes go through the output
	 * definition.
	 */
	private class VarExpr extends Expr implements LValue {
		
		public LValue evaluateLValue(CalcEnv env) {
			return this;
		}

		public Object evaluate(CalcEnv env) {
			return getData();
		}

		/**
		 * The value is converted by the output definition first, so an assignment is subject to
		 * the same dropping and delay as a direct set.
		 */
		public void set(CalcEnv env, Object value) {
			Object o = getOutDef().convert(value);
			ProducerHelper.this.set(o);
		}

		public Class getValueClass() {
			return getOutDef().getNativeJavaType();
		}

		public Object get(CalcEnv env) {
			return getData();
		}

		/**
		 * Arrays, Lists and Strings count as indexable; a String's size is its length.
		 */
		public boolean isArray(CalcEnv env) {
			Object o = get(env);
			if (o == null) {
				return false;
			} else if (o.getClass().isArray()) {
				return true;
			} else if (o instanceof List) {
				return true;
			} else if (o instanceof String) {
				return true;
			}
			return false;
		}

		public int getArraySize(CalcEnv env) {
			Object o = get(env);
			if (o == null) {
				return 0;
			} else if (o.getClass().isArray()) {
				return Array.getLength(o);
			} else if (o instanceof List) {
				return ((List)o).size();
			} else if (o instanceof String) {
				return ((String)o).length();
			} else {
				return 0;
			}
		}

		public LValue getArrayLValue(CalcEnv env, int index) {
			// Valid indexes run from 0 to size minus 1; for a value of size 3, index 3 throws.
			if ((index >= 0) && (index < getArraySize(env))) {
				return new LValueArray(this, index);
			} else {
				throw new IndexOutOfBoundsException("index=" + index);
			}
		}
		
	}
}
