/*
 * Links one Modbus unit to a gateway's channel on start and tears it down on stop. The starter
 * reference and the channel are shared state guarded by the object's monitor. start sets starter,
 * connect checks before each step that it is still the current starter, and stop clears starter,
 * which tells a running connect to quit. Once a channel is obtained, the order is fixed: the
 * definition gets the channel, then the operation sequences run, then the pollers are registered.
 */
package com.welrator.eib;

import com.welrator.modbus.ModbusChannel;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.modbus.def.ModbusIO;
import com.welrator.modbus.def.ModbusOpAsyncResult;
import com.welrator.modbus.def.ModbusOpSequence;
import com.welrator.modbus.def.Node;
import com.welrator.tp.comp.Logger;

import java.util.Iterator;

/**
 * A Modbus device (slave "unitId") behind the gateway extDeviceId (an ExtDeviceModbus), described
 * by its ModbusDef. Each export of the definition is a ModbusDevIO with a variable. On start it
 * gets a channel from the gateway's ExtServiceModbus (retrying every 10 s until connected), runs
 * the definition's operation sequences once and polls its register blocks; stop releases the
 * channel, which drops the pollers.
 */
public class ModbusDev extends EibObj implements CtrlIface {
	private static final long serialVersionUID = 1L;

	protected static final Logger log = Logger.getLogger(ModbusDev.class);

	/**
	 * Pause in milliseconds between connection attempts.
	 */
	private static final long RETRY_CONNECT = 10000L;

	protected String name;
	protected String descr;
	protected int unitId = 1;
	protected ObjId extDeviceId = null;
	protected ModbusDef modbusDef = null;
	protected EibContainer ios = new EibContainer();

	private transient ModbusChannel channel = null;
	private transient Thread starter = null;
	private transient long prevEventHint = -1;

	public ModbusDev(String name, String descr, int unitId, ExtDeviceModbus gateway, ModbusDef def) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		this.unitId = unitId;
		this.extDeviceId = (gateway != null) ? gateway.getId() : null;
		// postInit runs before setModbusDef, which fills ios from the definition's exports.
		postInit();
		setModbusDef(def);
	}

	@Override
	protected EibContainer[] getContainers() {
		return new EibContainer[] { ios };
	}

	public String getName() {
		return name;
	}

	public ModbusDef getModbusDef() {
		return modbusDef;
	}

	/**
	 * Adds a ModbusDevIO for every export of the definition that has none yet.
	 */
	public void setModbusDef(ModbusDef def) {
		// IOs already present are kept even when the new definition lacks their export. An unnamed
		// export takes its id as its name.
		modbusDef = def;
		if (def != null && def.getExports() != null) {
			for (Node n : def.getExports().getNodes()) {
				if (n instanceof ModbusIO && getIO(n.getId()) == null) {
					String ioName = (n.getName() != null) ? n.getName() : n.getId();
					ios.add(new ModbusDevIO(ioName, n.getId()));
				}
			}
		}
		notify(4);
	}

	public ModbusDevIO getIO(String ioId) {
		for (Iterator iter = getIOs(); iter.hasNext(); ) {
			ModbusDevIO io = (ModbusDevIO)iter.next();
			if (io.getIoId().equals(ioId)) return io;
		}
		return null;
	}

	public Iterator getIOs() {
		return ios.iterator();
	}

	/**
	 * True only while a channel is held and reports itself connected.
	 */
	public synchronized boolean isConnected() {
		return (channel != null) && channel.isConnected();
	}

	public void onCtrl(long hint, int event, Object data, int ttl) {
		if (--ttl <= 0) return;
		synchronized (this) {
			if (hint <= prevEventHint) return;
			prevEventHint = hint;
		}
		// The IOs see every event before this device starts or stops.
		for (Iterator iter = getIOs(); iter.hasNext(); ) {
			((ModbusDevIO)iter.next()).onCtrl(hint, event, data, ttl);
		}
		if (event == CTRL_Start) start();
		else if (event == CTRL_Stop) stop();
	}

	public boolean onIdle() {
		return false;
	}

	@Override
	public void onRemove() {
		stop();
		for (Iterator iter = getIOs(); iter.hasNext(); ) {
			((ModbusDevIO)iter.next()).onRemove();
		}
	}

	protected synchronized void start() {
		// A second start while a starter exists, or a start with no definition, does nothing.
		if ((starter != null) || (modbusDef == null)) return;
		starter = new Thread(new Runnable() {
			public void run() {
				connect();
			}
		}, "ModbusDev.Start " + name);
		// The thread is a daemon, so a connect loop stuck in retries does not keep the JVM alive.
		starter.setDaemon(true);
		starter.start();
	}

	protected void stop() {
		ModbusChannel ch;
		// Clearing starter under the lock is what makes connect return, and the interrupt cuts its
		// 10 s sleep short. The channel is closed outside the lock.
		synchronized (this) {
			if (starter != null) starter.interrupt();
			starter = null;
			ch = channel;
			channel = null;
		}
		if (modbusDef != null) modbusDef.setChannel(null, unitId);
		if (ch != null) ch.close();
	}

	private void connect() {
		Thread me = Thread.currentThread();
		while (true) {
			synchronized (this) {
				if (starter != me) return;
			}
			try {
				Project prj = getProject();
				EibObj gw = (prj != null) ? prj.getExtDevice(extDeviceId) : null;
				ExtServiceModbus srv = (gw instanceof ExtDeviceModbus) ? ((ExtDeviceModbus)gw).getModbusService() : null;
				// A missing gateway or service ends the attempt with no retry.
				if (srv == null) {
					log.error("ModbusDev '" + name + "': no Modbus gateway " + extDeviceId);
					return;
				}
				ModbusChannel ch = (ModbusChannel)srv.getChannel(true);
				// If stop ran while the channel was being opened, the new channel is closed
				// instead of stored.
				synchronized (this) {
					if (starter != me) {
						ch.close();
						return;
					}
					channel = ch;
				}
				modbusDef.setChannel(ch, unitId);
				runSequences();
				modbusDef.registerPollers();
				log.info("ModbusDev '" + name + "' started, unit " + unitId);
				return;
			} catch (Exception e) {
				log.warn("ModbusDev '" + name + "': connect failed, retry in 10 s: " + e.getMessage());
			}
			try {
				Thread.sleep(RETRY_CONNECT);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void runSequences() {
		// Only ModbusOpSequence nodes run; n is final so the callbacks can name it in their log
		// lines.
		for (final Node n : modbusDef.getNodes()) {
			if (!(n instanceof ModbusOpSequence)) continue;
			((ModbusOpSequence)n).execute(new ModbusOpAsyncResult() {
				public void onModbusOpDone(Node node) {
					log.info("ModbusDev '" + name + "': " + n.getId() + " done");
				}

				public void onModbusOpError(String error) {
					log.error("ModbusDev '" + name + "': " + n.getId() + " failed: " + error);
				}
			});
		}
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String toString(String prefix) {
		return prefix + "ModbusDev[ name='" + name + "' unit=" + unitId + " gateway=" + extDeviceId + " id=" + getId() + "\n"
			+ prefix + "  ios=\n" + ios.toString(prefix + "    ") + "\n" + prefix + "]";
	}
}
