/*
 * Links one Modbus register export to a single project Variable. The register is found on demand,
 * through the parent ModbusDev's definition, by ioId. A control event first starts or stops the
 * link and is then passed on to the variable. While started, a Reg.Listener copies each value
 * received from the register into the variable and keeps it in lastRead. A Writer consumer on the
 * same variable sends any other value back to the register.
 */
package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.modbus.def.ModbusIO;
import com.welrator.modbus.def.Node;
import com.welrator.modbus.def.Reg;
import com.welrator.modbus.def.SendResult;
import com.welrator.tp.comp.Logger;

/**
 * One export (ModbusIO "ioId") of a ModbusDev, seen by the project as its variable. While the
 * project runs, every value read from the register goes to the variable, and a value set on the
 * variable (e.g. by a link or BACnet) is written to the register through Reg.sendValue.
 */
public class ModbusDevIO extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected static final Logger log = Logger.getLogger(ModbusDevIO.class);

	protected String name;
	protected String ioId;
	/**
	 * Holds exactly one Variable, added in the constructor; getVariable relies on that.
	 */
	protected EibContainer vars = new EibContainer();

	private transient Reg reg = null;
	/**
	 * Last value received from the register; Writer compares against it so a value just read is
	 * not written back to the register.
	 */
	private transient Object lastRead = null;
	private transient Reg.Listener reader = null;
	private transient Writer writer = null;
	/**
	 * Highest control hint handled so far; onCtrl drops any event whose hint is not greater.
	 */
	private transient long prevEventHint = -1;

	public ModbusDevIO(String name, String ioId) {
		super(ObjId.genId());
		this.name = name;
		this.ioId = ioId;
		vars.add(new Variable(name, "Modbus " + ioId, VarDef.ANY, null));
		postInit();
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { vars };
	}

	public String getName() {
		return name;
	}

	public String getIoId() {
		return ioId;
	}

	public Variable getVariable() {
		return (Variable)vars.iterator().next();
	}

	public ModbusDev getModbusDev() {
		EibObj p = getParent();
		return (p instanceof ModbusDev) ? (ModbusDev)p : null;
	}

	/**
	 * The register of the export in the device's definition, or null.
	 */
	public Reg getReg() {
		ModbusDev dev = getModbusDev();
		ModbusDef def = (dev != null) ? dev.getModbusDef() : null;
		Node io = (def != null) ? def.findNode(ioId) : null;
		// Looked up on every call, so a changed device definition is picked up. Null when the
		// parent is not a ModbusDev, the device has no definition, or the ioId node is not a
		// ModbusIO.
		return (io instanceof ModbusIO) ? ((ModbusIO)io).getReg() : null;
	}

	/**
	 * Writes the value to the register; the outcome goes to result (may be null).
	 */
	public void setValue(Object value, SendResult result) {
		Reg r = getReg();
		if (r == null) {
			// Even without a register the outcome still reaches result, as a failure.
			if (result != null) result.onSendFailure(new IllegalStateException("No register for " + ioId));
			return;
		}
		r.sendValue(value, result);
	}

	private class Writer extends ConsumerHelper {
		Writer() {
			super(null);
		}

		public VarDef getInDef() {
			return VarDef.ANY;
		}

		protected void onData(long hint, Object data) {
			Object cur = lastRead;
			if (data == null || data.equals(cur)) return;
			// Numbers compare by double value, so an Integer 5 arriving after a Double 5.0 was
			// read is also skipped.
			if ((data instanceof Number) && (cur instanceof Number)
					&& ((Number)data).doubleValue() == ((Number)cur).doubleValue()) return;
			// Write failures are only logged and success is ignored; nothing retries the write.
			setValue(data, new SendResult() {
				public void onSendSuccess() {
				}

				public void onSendFailure(Throwable t) {
					log.warn("Modbus write of " + getDisplayName() + " failed: " + t);
				}
			});
		}
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		// ttl is decremented before use and the event is dropped at zero, which limits how far one
		// event travels; the variable receives the decremented ttl.
		if (--ttl <= 0) return;
		synchronized (this) {
			// The hint check runs under the lock, so two threads delivering the same event cannot
			// both pass; only strictly increasing hints are handled.
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		if (event == CTRL_Start) start();
		else if (event == CTRL_Stop) stop();
		getVariable().onCtrl(hint, event, data, ttl);
	}

	public boolean onIdle() {
		return false;
	}

	protected synchronized void start() {
		// Already started: a second start adds no second listener or consumer.
		if (reg != null) return;
		reg = getReg();
		// reg stays null here, so a later start tries the lookup again.
		if (reg == null) {
			log.error("ModbusDevIO " + getDisplayName() + ": no register for " + ioId);
			return;
		}
		reader = new Reg.Listener() {
			public void onReceived(Reg r, Object oldValue, Object newValue) {
				lastRead = newValue;
				getVariable().setData(newValue);
			}

			public void onSend(Reg r, Object value) {
			}
		};
		writer = new Writer();
		reg.addListener(reader);
		getVariable().addConsumer(writer);
	}

	protected synchronized void stop() {
		if (reg == null) return;
		reg.removeListener(reader);
		getVariable().removeConsumer(writer);
		// Clearing reg lets start run again, and start then replaces reader and writer.
		reg = null;
	}

	@Override
	public void onRemove() {
		// Removing the export from its device also detaches it from the register and the variable.
		stop();
	}

	@Override
	public String getDisplayName() {
		ModbusDev dev = getModbusDev();
		return ((dev != null) ? dev.getName() + "." : "") + name;
	}
}
