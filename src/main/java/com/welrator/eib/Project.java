/*
 * Holds one KNX/EIB bus project. It keeps the physical area tree, the group address tree, virtual
 * devices and the links between them, load definitions with their schedules, namespaces, gateway
 * and fieldbus devices, and BACnet exports, each in a container owned by this object, plus an id
 * registry and an address index filled as objects register. Projects are written and read as XML
 * through XStream, and after reading, the containers are re-attached, the virtual links recreated
 * and the BACnet exports bound before PRJ_Link is announced. Settings live in a two-layer
 * key-value storage: a read-only map saved inside the project XML and a read-write map kept in a
 * separate file named after the project UUID. start() opens the bus and launches a Worker thread
 * that handles received telegrams, queued writes and read requests one at a time, and runs a
 * once-a-second idle pass that reconnects, calls idle handlers and flushes storage and loggers.
 * stop() takes this down again.
 */
package com.welrator.eib;

import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.core.TreeMarshallingStrategy;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.welrator.bacnet.BacNetServer2;
import com.welrator.bacnet.XStreamBACnetConverters;
import com.welrator.calc.Expr;
import com.welrator.calc.ExprName;
import com.welrator.calc.NamespaceProvider;
import com.welrator.eib.ctrl.CtrlDemo;
import com.welrator.eib.ctrl.EibTimer;
import com.welrator.eib.ctrl.EibTimerTask;
import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.eib.ui.HndCanvasCtrl;
import com.welrator.eib.ui.UIComponent;
import com.welrator.eib.ui.UIFactoryIface;
import com.welrator.eib.ui.spi.InternalFactory;
import com.welrator.eib.ui.spi.UIComponentImpl;
import com.welrator.eibbus.BCU;
import com.welrator.eibbus.DeviceConnection;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.EibBus;
import com.welrator.eibbus.EibConnection;
import com.welrator.eibbus.EibInterface;
import com.welrator.eibbus.HandlerData;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.spi.emi.LPDU;
import com.welrator.eibbus.spi.emi.NPDU;
import com.welrator.eibbus.spi.usb.EibConnectionImpl;
import com.welrator.eibnet.EibNetServer2;
import com.welrator.eibnet.spi.EibNetServer2Impl;
import com.welrator.embed.gui.Setup;
import com.welrator.ir.IrPulse;
import com.welrator.ir.IrPulseSequence;
import com.welrator.modbus.def.ConfigParams;
import com.welrator.modbus.def.Exports;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.modbus.def.ModbusIO;
import com.welrator.modbus.def.ModbusOpCheck;
import com.welrator.modbus.def.ModbusOpRead;
import com.welrator.modbus.def.ModbusOpSequence;
import com.welrator.modbus.def.ModbusOpSet;
import com.welrator.modbus.def.ParamBool;
import com.welrator.modbus.def.ParamInt;
import com.welrator.modbus.def.ParamMultiInt;
import com.welrator.modbus.def.ParamMultiItemInt;
import com.welrator.modbus.def.RegBit;
import com.welrator.modbus.def.RegBits;
import com.welrator.modbus.def.RegInt;
import com.welrator.modbus.def.RegsBit;
import com.welrator.modbus.def.RegsInt;
import com.welrator.pprmi.PpRmiFactory;
import com.welrator.pprmi.spi.PpRmiServer;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.registry.Registry;
import com.welrator.tp.comp.Color;
import com.welrator.tp.comp.Logger;
import com.welrator.util.HwI;
import com.welrator.vantage.VanDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/*
	Project (combine Groups, Virtual Devices, Load Definitions)
	VirtualDevice Definitions + Schedules
	DeviceObject -> SubGroup
*/
public class Project extends EibObj implements UIFactoryIface, PersistentStorage, NamespaceProvider, SchedulerIface, RtLog, RtLogSrc {
	protected static final Logger log = Logger.getLogger(Project.class);

	/**
	 * Receives UI value changes passed on by the onChange methods further down. The project
	 * ignores each returned boolean and always reports true to its own caller. Any exception a
	 * listener throws is logged there and not passed on, so one faulty listener cannot break the
	 * UI component that triggered the change.
	 */
	public interface UiStateListener {
		public boolean onChangeText(UIComponent ui, String oldText, String newText);
		public boolean onChangeState(UIComponent ui, int oldState, int newState);
		public boolean onChangeAnalog(UIComponent ui, double oldAnalog, double newAnalog);
		public boolean onChangeColor(UIComponent ui, Color oldColor, Color newColor);
		public boolean onChangeWhite(UIComponent ui, int oldWhiteness, int newWhiteness);
		public boolean onChangeDate(UIComponent ui, Calendar oldDate, Calendar newDate);
		public boolean onChangeTime(UIComponent ui, Calendar oldTime, Calendar newTime);
	};

	/**
	 * Installed through setEibConnectonFactory. When a factory is set, openConnection returns its
	 * result directly and skips scanning for local bus interfaces and the EMI1 negotiation.
	 */
	public interface EibConnectionFactory {
		/**
		* when other connection type is needed...
		* @return an EibConnection for communication or if fails null.
		*/
		public EibConnection openConnection();
	}

	/**
	 * Called by onCanvasPageFlip once per registered listener, on the caller's thread, while the
	 * listener list is locked.
	 */
	public interface CanvasCtrlListener {
		public void onCanvasPageFlip(String newPage);
	}

	/**
	 * Receives LoadDef results passed on by the two loadDefUpdate methods. Only one updater is
	 * held at a time, and anything it throws is logged rather than returned to the LoadDef.
	 */
	public interface LoadDefUpdater {
		public void loadDefUpdate(LoadDef loadDef, Number value);
		public void loadDefUpdate(LoadDef loadDef, String value);
	}

	protected String name = null;

	protected String uuid = null; // generated on first access, if not loaded with the project
	/**
	 * Raised by one on every save to a file, and on stream saves that ask for it. versionDate then
	 * takes the save time in milliseconds since the epoch.
	 */
	protected int version = 0;
	protected long versionDate = 0;

	protected String firmwareBus = null; // save current firmwareBus
	protected String firmwareEib = null; // save current firmwareEib

	/**
	 * Every EibContainer below is saved with the project and attached to this project by attach().
	 * getContainers returns them in a fixed order, which attach and detach both walk.
	 */
	protected EibContainer areas = new EibContainer();
	protected EibContainer groups = new EibContainer();
	protected EibContainer vdevices = new EibContainer();
	protected EibContainer namespaces = new EibContainer(); // variables reside in namespaces!
	protected EibContainer loaddefs = new EibContainer();
	protected EibContainer extdevices = new EibContainer();
	protected EibContainer irremotes = new EibContainer();
	protected EibContainer serialcomms = new EibContainer();
	protected EibContainer modbusdevs = new EibContainer();
	protected EibContainer mqttclis = new EibContainer();
	protected EibContainer vantages = new EibContainer();
	/**
	 * The BACnet exports are a plain list, not an EibContainer, so attach and detach do not reach
	 * them. linkBacExps binds each export to this project instead.
	 */
	protected ArrayList bacexps = new ArrayList();
	protected EibContainer vlinks = new EibContainer();

	/**
	 * Keys into the layered storage read with storageGet and written with storageSet. Each getter
	 * casts the stored value, so a key must keep the type its setter writes: an address, a
	 * Boolean, a Long, an Integer, a Double or a String.
	 */
	private static final String EIB_LOCAL_ADDRESS = "eib.local.address";
	private static final String EIB_TRANSMISSION_RATE = "eib.transmission.rate";
	private static final String EIB_SEND_DELAY = "eib.send.delay";
	private static final String LONGPUSH_DELAY = "long.push.delay";
	private static final String ULONGPUSH_DELAY = "ultra.long.push.delay";
	private static final String EIBNET_SERVER = "eib.eibnet.server";
	private static final String BACNET_SERVER = "eib.bacnet.server";
	private static final String BACNET_DEVICE_ID = "eib.bacnet.device.id";
	private static final String BACNET_DEVICE_NAME = "eib.bacnet.device.name";
	private static final String BACNET_NETWORK_NUMBER = "eib.bacnet.network.number";
	private static final String BACNET_NETWORK_PORT = "eib.bacnet.network.port";
	private static final String BACNET_BBMD = "eib.bacnet.bbmd";
	private static final String BACNET_BBMD_HOST = "eib.bacnet.bbmd.host";
	private static final String BACNET_BBMD_PORT = "eib.bacnet.bbmd.port";

	/**
	 * Every constructor runs postInit and then fixes a UUID. The two that take a storage prefix
	 * also open the read-write storage file. Its name embeds the UUID, so the UUID has to exist
	 * before _storageInit runs.
	 */
	public Project(int id, String name) {
		super(new ObjId(id));

		this.name = name;

		postInit();
		getProjectUUID();
	}

	/**
	 * Same as the constructor above, but the id comes from ObjId.genId() instead of from the
	 * caller.
	 */
	public Project(String name) {
		super(ObjId.genId());

		this.name = name;

		postInit();
		getProjectUUID();
	}

	public Project(int id, String name, String persistentStorageFilePrefix) {
		super(new ObjId(id));

		this.name = name;

		postInit();
		getProjectUUID();
		// Called last because storageGetFileName needs the UUID assigned just before.
		_storageInit(persistentStorageFilePrefix);
	}

	public Project(String name, String persistentStorageFilePrefix) {
		super(ObjId.genId());

		this.name = name;

		postInit();
		getProjectUUID();
		_storageInit(persistentStorageFilePrefix);
	}

	// this method is used to calculate the FIRST uuid in this object
	// be sure, you do this, before toXml() sequence will be called...
	public synchronized String getProjectUUID() {
		// Assigned lazily. loadProject sets the field to null before reading the XML, so a UUID
		// stored in the file is kept, and only a file without one gets a fresh random UUID here.
		if (uuid==null) {
			uuid = java.util.UUID.randomUUID().toString();
		}
		return uuid;
	};

	public int getVersion() {
		return version;
	}

	public long getVersionDate() {
		return versionDate;
	}

	public String getFirmwareBus() {
		return firmwareBus;
	}

	public String getFirmwareEib() {
		return firmwareEib;
	}

	/**
	 * Recreates the container and attaches it to this project when the field is null, so no caller
	 * ever sees a missing container. The same pattern repeats for each container getter below.
	 */
	private synchronized EibContainer getAreasContainer() {
		if (areas==null) {
			areas = new EibContainer();
			areas.onOwnerAttach(this);
		}
		return areas;
	}

	private synchronized EibContainer getGroupsContainer() {
		if (groups==null) {
			groups = new EibContainer();
			groups.onOwnerAttach(this);
		}
		return groups;
	}

	private synchronized EibContainer getVdevicesContainer() {
		if (vdevices==null) {
			vdevices = new EibContainer();
			vdevices.onOwnerAttach(this);
		}
		return vdevices;
	}

	private synchronized EibContainer getVlinksContainer() {
		if (vlinks==null) {
			vlinks = new EibContainer();
			vlinks.onOwnerAttach(this);
		}
		return vlinks;
	}

	private synchronized EibContainer getLoaddefsContainer() {
		if (loaddefs==null) {
			loaddefs = new EibContainer();
			loaddefs.onOwnerAttach(this);
		}
		return loaddefs;
	}

	private synchronized EibContainer getNamespacesContainer() {
		if (namespaces==null) {
			namespaces = new EibContainer();
			namespaces.onOwnerAttach(this);
		}
		return namespaces;
	}

	private synchronized EibContainer getExtdevicesContainer() {
		if (extdevices==null) {
			extdevices = new EibContainer();
			extdevices.onOwnerAttach(this);
		}
		return extdevices;
	}

	private synchronized EibContainer getIrremotesContainer() {
		if (irremotes==null) {
			irremotes = new EibContainer();
			irremotes.onOwnerAttach(this);
		}
		return irremotes;
	}

	private synchronized EibContainer getSerialcommsContainer() {
		if (serialcomms==null) {
			serialcomms = new EibContainer();
			serialcomms.onOwnerAttach(this);
		}
		return serialcomms;
	}

	private synchronized EibContainer getModbusdevsContainer() {
		if (modbusdevs==null) {
			modbusdevs = new EibContainer();
			modbusdevs.onOwnerAttach(this);
		}
		return modbusdevs;
	}

	private synchronized EibContainer getMqttClisContainer() {
		if (mqttclis==null) {
			mqttclis = new EibContainer();
			mqttclis.onOwnerAttach(this);
		}
		return mqttclis;
	}

	private synchronized EibContainer getVantagesContainer() {
		if (vantages==null) {
			vantages = new EibContainer();
			vantages.onOwnerAttach(this);
		}
		return vantages;
	}

	/**
	 * Unlike the container getters, this recreates the list without attaching anything, because
	 * the exports are bound separately by linkBacExps.
	 */
	private synchronized ArrayList<BacExp> getBacExpsContainer() {
		if (bacexps==null) {
			bacexps = new ArrayList();
		}
		return bacexps;
	}

	/**
	 * Makes sure the BACnet export list exists as a side effect, although it is not among the
	 * twelve containers returned. The order is areas, groups, virtual devices, load defs,
	 * namespaces, external devices, IR remotes, serial comms, Modbus devices, MQTT clients,
	 * Vantage definitions and links. attach and detach follow this order.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected synchronized EibContainer[] getContainers() {
		getBacExpsContainer();

		return new EibContainer[] {
			getAreasContainer(), getGroupsContainer(), getVdevicesContainer(),
			getLoaddefsContainer(), getNamespacesContainer(), getExtdevicesContainer(),
			getIrremotesContainer(), getSerialcommsContainer(),
			getModbusdevsContainer(), getMqttClisContainer(), getVantagesContainer(), getVlinksContainer()
		};
	}

	@Override
	public Project getProject() {
		return this;
	}

	public EibAddr getEibLocalAddress() {
		// With nothing stored, the fixed default address is returned. A stored value of any other
		// type would fail the cast.
		EibAddr result =  (EibAddr)storageGet(EIB_LOCAL_ADDRESS);
		if (result==null) {
			result = new EibAddr(0,0,0x7F);
		}
		return result;
	}

	public void setEibLocalAddress(EibAddr addr) {
		// Null addresses and group addresses are both rejected with NullPointerException. Only a
		// physical address can be used as the interface's own address.
		if (addr==null)
			throw new NullPointerException("addr == null!");
		if (addr.isGroupAddress())
			throw new NullPointerException("addr is group address! must be physical!");

		// The value is stored and flushed before anything else, so it survives a restart even if
		// the live change below fails.
		storageSet(EIB_LOCAL_ADDRESS, addr);
		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			// The address changes at once only when the project is running and the bus is
			// connected. Otherwise the Worker applies it the next time it prepares a connection.
			// The steps here (clear addresses, read the mask version, set the address, with a 100
			// ms pause after each) are the same ones the Worker runs on every new connection.
			if (isRunning() && (con!=null) && con.isConnected()) {
				try {
					BCU.clrAllAddrs(con);
					Thread.sleep(100);
					BCU.getMaskVer(con);
					Thread.sleep(100);

					con.setLocalAddress(addr, true);
					Thread.sleep(100);
				}
				catch (IOException ioe) {
					log.error("Unable to change Eib Local Address in runmode! "+ioe.getMessage());
				}
				catch (InterruptedException ie) {
					log.warn("Thread is interrupted!");
				}
			}
		}
	}

	public boolean getEibNetServerEnabled() {
		// A missing value means disabled, so a fresh project does not start the EibNet server.
		Boolean result = (Boolean)storageGet(EIBNET_SERVER);
		if (result!=null)
			return result.booleanValue();

		return false;
	}

	public void setEibNetServerEnabled(boolean enabled) {
		// Each setter from here on follows the same order. It stores the value, flushes at once
		// (logging a failure instead of throwing), and then changes the live server or connection
		// only if the project is running.
		storageSet(EIBNET_SERVER, new Boolean(enabled));

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			// While the project is stopped, only the stored flag changes. start() reads it and
			// starts the EibNet server then.
			if (isRunning() && (eibNetServer!=null)) {
				if (enabled)
					eibNetServer.start();
				else
					eibNetServer.stop();
			}
		}
	}

	/**
	* @return true if the bacnet server is running
	* !! NOT the same as getBacNetServerEnabled() !!
	*/
	public synchronized boolean isBacNetServerRunning() {
		// Also false when BacNetServer2 failed to construct in start(), which leaves bacNetServer
		// null even while the project runs.
		return (isRunning()
			&& (bacNetServer!=null) && bacNetServer.isRunning());
	}

	/**
	* start the bacnet server, if enabled
	* @return true, if started, or false if not started
	* (not enabled, Project NOT running or BacNetServer not configured)
	*/
	public boolean startBacNetServer() {
		// The enabled flag is read outside the lock, since it only reads storage. The running
		// check and the start itself happen under the project lock, together with the null check
		// on the server.
		boolean enabled = getBacNetServerEnabled();
		if (!enabled)
			return false;

		synchronized (this) {
			if (isRunning() && (bacNetServer!=null)) {
				bacNetServer.start();
				return true;
			}
			else {
				return false;
			}
		}
	}

	public synchronized void stopBacNetServer() {
		if (bacNetServer!=null)
			bacNetServer.stop();
	}

	public boolean getBacNetServerEnabled() {
		// Accepts a Boolean, or any Number where non-zero means enabled, so a value imported as a
		// number still works. Anything else, including a missing key, reads as disabled.
		Object result = storageGet(BACNET_SERVER);
		if (result instanceof Boolean)
			return ((Boolean)result).booleanValue();
		else
		if (result instanceof Number)
			return ((Number)result).intValue()!=0;
		else
			return false;
	}

	public void setBacNetServerEnabled(boolean enabled) {
		storageSet(BACNET_SERVER, new Boolean(enabled));

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isRunning() && (bacNetServer!=null)) {
				if (enabled)
					bacNetServer.start();
				else
					bacNetServer.stop();
			}
		}
	}

	public int getBacNetDeviceId() {
		// -1 means no device id was stored.
		Integer result = (Integer)storageGet(BACNET_DEVICE_ID);
		if (result!=null)
			return result.intValue();

		return -1;
	}

	/**
	* just change the value in the persistent storage
	* if bacnet server is running, it will be restarted...
	*/
	public void setBacNetDeviceId(int id) {
		storageSet(BACNET_DEVICE_ID, new Integer(id));

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			// A change to the device identity or network settings needs a restart of a running
			// server to take effect. A stopped server simply uses the stored value the next time
			// it starts.
			if (isBacNetServerRunning()) {
				// restart the server!
				bacNetServer.restart();
			}
		}
	}

	public String getBacNetDeviceName() {
		// Stored names are trimmed. A null, empty or blank name yields the default gateway name,
		// and the setter below normalises input the same way.
		String result = (String)storageGet(BACNET_DEVICE_NAME);
		if (result!=null) {
			result = result.trim();
			if (!result.isEmpty())
				return result;
		}
		return "BACnet - KNX HA gateway";
	}

	public void setBacNetDeviceName(String name) {
		if (name==null)
			name = "BACnet - KNX HA gateway";
		else {
			name = name.trim();
			if (name.isEmpty())
				name = "BACnet - KNX HA gateway";
		}
		storageSet(BACNET_DEVICE_NAME, name);

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isBacNetServerRunning()) {
				// restart the server!
				bacNetServer.restart();
			}
		}
	}

	public int getBacNetLocalNetworkNumber() {
		Integer result = (Integer)storageGet(BACNET_NETWORK_NUMBER);
		if (result!=null)
			return result.intValue();

		return 0; // local network number, 0 if unknown
	}

	public void setBacNetLocalNetworkNumber(int num) {
		storageSet(BACNET_NETWORK_NUMBER, new Integer(num));

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isBacNetServerRunning()) {
				// restart the server!
				bacNetServer.restart();
			}
		}
	}

	public int getBacNetLocalNetworkPort() {
		Integer result = (Integer)storageGet(BACNET_NETWORK_PORT);
		// A missing, zero or negative stored port falls back to 47808. The setter stores any value
		// it is given, so this check is what keeps the port usable. Example: a stored 0 returns
		// 47808, and a stored 47809 returns 47809.
		if ((result!=null) && (result.intValue()>0))
			return result.intValue();

		return 47808; // network port to use for UDP (default is 47808)...
	}

	public void setBacNetLocalNetworkPort(int num) {
		storageSet(BACNET_NETWORK_PORT, new Integer(num));

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isBacNetServerRunning()) {
				// restart the server!
				bacNetServer.restart();
			}
		}
	}

	public boolean isBacNetServerRegisterAsForeignDeviceEnabled() {
		// Uses the same Boolean-or-Number reading as getBacNetServerEnabled.
		Object result = storageGet(BACNET_BBMD);
		if (result instanceof Boolean)
			return ((Boolean)result).booleanValue();
		else
		if (result instanceof Number)
			return ((Number)result).intValue()!=0;
		else
			return false;
	}

	/**
	* just change the value in the persistent storage
	* if bacnet server is running, it will be restarted...
	*/
	public void setBacNetServerRegisterAsForeignDeviceEnabled(boolean enabled) {
		storageSet(BACNET_BBMD, new Boolean(enabled));

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isBacNetServerRunning()) {
				// restart the server!
				bacNetServer.restart();
			}
		}
	}

	public int getBacNetBbmdPort() {
		Integer result = (Integer)storageGet(BACNET_BBMD_PORT);
		// Uses the same rule as the local port: only a positive stored value is used, otherwise
		// 47808.
		if ((result!=null) && (result.intValue()>0))
			return result.intValue();

		return 47808;
	}

	public String getBacNetBbmdHost() {
		// A blank or missing host reads as null, which getBacNetBbmdSocketAddress turns into no
		// BBMD address at all.
		String result = (String)storageGet(BACNET_BBMD_HOST);
		if (result!=null) {
			result = result.trim();
			if (!result.isEmpty())
				return result;
		}
		return null;
	}

	public InetSocketAddress getBacNetBbmdSocketAddress() {
		// Returns null unless both a non-blank host and a positive port are known. Building an
		// InetSocketAddress from a host name tries to resolve that name, which may block.
		String host = getBacNetBbmdHost();
		if ((host==null) || host.isEmpty())
			return null;

		int port = getBacNetBbmdPort();
		if (port<=0)
			return null;

		return new InetSocketAddress(host, port);
	}

	public void setBacNetBbmdSocketAddress(String host, int port) {
		// Host and port are stored exactly as given, without trimming or checks. The getters apply
		// the blank-host and non-positive-port fallbacks when reading.
		storageSet(BACNET_BBMD_HOST, host);
		storageSet(BACNET_BBMD_PORT, new Integer(port));

		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isBacNetServerRunning()) {
				// restart the server!
				bacNetServer.restart();
			}
		}
	}

	public long getEibTransmissionRate() {
		// Defaults to 9600 bits per second when nothing is stored.
		Long result =  (Long)storageGet(EIB_TRANSMISSION_RATE);
		if (result==null) {
			result = 9600L;
		}
		return result;
	}

	public void setEibTransmissionRate(long bitsPerSec) {
		// Zero and negative rates are rejected with NullPointerException before anything is
		// stored.
		if (bitsPerSec<=0)
			throw new NullPointerException("BitsPerSec is less than 0!");

		storageSet(EIB_TRANSMISSION_RATE, new Long(bitsPerSec));
		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isRunning() && (con!=null) && con.isConnected()) {
				// The long rate is narrowed to int for the connection. The Worker applies the
				// stored rate again on every new connection, so a value set while stopped is not
				// lost.
				con.setTransmissionRate((int)bitsPerSec);
			}
		}
	}

	public long getEibSendDelay() {
		Long result =  (Long)storageGet(EIB_SEND_DELAY);
		if (result==null) {
			result = 0L;
		}
		return result;
	}

	public void setEibSendDelay(long millis) {
		// Out-of-range delays are clamped into 0..500 ms instead of rejected. Example: -20 becomes
		// 0 and 800 becomes 500. The clamped value is what gets stored and applied.
		if (millis<0L) millis = 0L;
		if (millis>500L) millis = 500L;

		storageSet(EIB_SEND_DELAY, new Long(millis));
		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}

		synchronized (this) {
			if (isRunning() && (con!=null) && con.isConnected()) {
				con.setSendDelay(millis);
			}
		}
	}

	public double getLongPushDelay() {
		// Defaults to 0.5 when unset. RmiUIFactory passes this value on to remote UI clients.
		Double result = (Double)storageGet(LONGPUSH_DELAY);
		if (result==null)
			return 0.5;
		else
			return result.doubleValue();
	}

	public void setLongPushDelay(double delay) {
		// Zero and negative delays are rejected. Unlike the bus settings, nothing live is updated
		// here; readers pick up the new value on their next call.
		if (delay<=0)
			throw new NullPointerException("delay is negative or zero!");

		storageSet(LONGPUSH_DELAY, new Double(delay));
		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
	}

	public double getUltraLongPushDelay() {
		// Defaults to 2.5 when unset.
		Double result = (Double)storageGet(ULONGPUSH_DELAY);
		if (result==null)
			return 2.5;
		else
			return result.doubleValue();
	}

	public void setUltraLongPushDelay(double delay) {
		if (delay<=0)
			throw new NullPointerException("delay is negative or zero!");

		storageSet(ULONGPUSH_DELAY, new Double(delay));
		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
	}

	public boolean addArea(Area area) throws EibDuplicateAddressException {
		// Areas are unique by address, not by object. Adding a second area with an address already
		// in use throws, even if the two objects differ.
		if (getAreaByAddr(area.getAddr())!=null) {
			throw new EibDuplicateAddressException("Area address "+area.getAddr()+".*.* is duplicated!");
		}
		return areas.add(area);
	}

	public Area getArea(ObjId key) {
		return (Area)areas.get(key);
	}

	public Area getAreaByAddr(int address) {
		// Linear scan that returns the first area with a matching address, or null.
		Iterator iter = areas.iterator();
		while (iter.hasNext()) {
			Area area = (Area)iter.next();
			if (area.getAddr()==address)
				return area;
		}
		return null;
	}

	public Area removeArea(Area area) {
		return (Area)areas.remove(area);
	}

	public Iterator getAreas() {
		return areas.iterator();
	}

	public Iterator getAreas(Comparator comp) {
		return areas.iterator(comp);
	}

	public boolean addGroup(MainGroup grp) throws EibDuplicateAddressException {
		if (getGroupByAddr(grp.getAddr())!=null) {
			throw new EibDuplicateAddressException("Main Group address "+grp.getAddr()+"/*/* is duplicated!");
		}
		return groups.add(grp);
	}

	public MainGroup getGroup(ObjId key) {
		return (MainGroup)groups.get(key);
	}

	public MainGroup getGroupByAddr(int address) {
		Iterator iter = groups.iterator();
		while (iter.hasNext()) {
			MainGroup group = (MainGroup)iter.next();
			if (group.getAddr()==address)
				return group;
		}
		return null;
	}

	public MainGroup removeGroup(MainGroup grp) {
		if (grp==null)
			return null;
		// The group is looked up again by id, so only a group that belongs to this project is
		// emptied and removed. A foreign or unknown group returns null and is left untouched.
		grp = getGroup(grp.getId());
		if (grp==null)
			return null;
		// The group's children are removed before the group itself leaves the container.
		grp.removeAll();
		return (MainGroup)groups.remove(grp);
	}

	public Iterator getGroups() {
		return groups.iterator();
	}

	public Iterator getGroups(Comparator comp) {
		return groups.iterator(comp);
	}

	public MainGroup getMainGroup(int address) {
		// Same search as getGroupByAddr, but it reads the addr field directly instead of calling
		// getAddr().
		Iterator iter = getGroups();
		while (iter.hasNext()) {
			MainGroup result = (MainGroup)iter.next();
			if (result.addr == address) {
				return result;
			}
		}
		return null;
	}

	public boolean addNamespace(Namespace grp) throws EibDuplicateNameException {
		// Namespace names must be unique under exact, case-sensitive equals. lookupNs later
		// resolves names through getNamespace(String), so a duplicate could never be reached.
		if (getNamespace(grp.getName())!=null) {
			throw new EibDuplicateNameException("Namespace '"+grp.getName()+"' is duplicated!");
		}
		return namespaces.add(grp);
	}

	public Namespace getNamespace(ObjId key) {
		return (Namespace)namespaces.get(key);
	}

	public Namespace getNamespace(String name) {
		// Returns the first namespace whose name equals the argument. A stored namespace with a
		// null name would throw here.
		Iterator iter = namespaces.iterator();
		while (iter.hasNext()) {
			Namespace n = (Namespace)iter.next();
			if (n.getName().equals(name))
				return n;
		}
		return null;
	}

	public Namespace removeNamespace(Namespace grp) {
		if (grp==null)
			return null;

		// Looked up again by id, as in removeGroup. The namespace is emptied with removeAll before
		// it leaves the container.
		grp = getNamespace(grp.getId());
		if (grp==null)
			return null;

		grp.removeAll();
		return (Namespace)namespaces.remove(grp);
	}

	public Iterator getNamespaces() {
		return namespaces.iterator();
	}

	public Iterator getNamespaces(Comparator comp) {
		return namespaces.iterator(comp);
	}

	public boolean addIrRemote(IrRemote ir) throws EibDuplicateNameException {
		// IR remote names must be unique under exact equals. A second remote with the same name
		// throws before anything is added.
		if (getIrRemote(ir.getName())!=null) {
			throw new EibDuplicateNameException("IrRemote '"+ir.getName()+"' is duplicated!");
		}
		return irremotes.add(ir);
	}

	public IrRemote getIrRemote(ObjId key) {
		return (IrRemote)irremotes.get(key);
	}

	public IrRemote getIrRemote(String name) {
		Iterator iter = irremotes.iterator();
		while (iter.hasNext()) {
			IrRemote ir = (IrRemote)iter.next();
			if (ir.getName().equals(name))
				return ir;
		}
		return null;
	}

	public IrRemote removeIrRemote(IrRemote ir) {
		if (ir==null)
			return null;

		ir = getIrRemote(ir.getId());
		if (ir == null)
			return null;

		// onRemove runs only for a remote found in this project, before it is taken out of the
		// container.
		ir.onRemove();
		return (IrRemote)irremotes.remove(ir);
	}

	public Iterator getIrRemotes() {
		return irremotes.iterator();
	}

	public Iterator getIrRemotes(Comparator comp) {
		return irremotes.iterator(comp);
	}

	public boolean addSerialComm(SerialComm r) throws EibDuplicateNameException {
		if (getSerialComm(r.getName())!=null) {
			throw new EibDuplicateNameException("SerialComm '"+r.getName()+"' is duplicated!");
		}
		return serialcomms.add(r);
	}

	public SerialComm getSerialComm(ObjId key) {
		return (SerialComm)serialcomms.get(key);
	}

	public SerialComm getSerialComm(String name) {
		Iterator<SerialComm> iter = serialcomms.iterator();
		while (iter.hasNext()) {
			SerialComm r = iter.next();
			if (r.getName().equals(name))
				return r;
		}
		return null;
	}

	public SerialComm removeSerialComm(SerialComm r) {
		if (r==null)
			return null;

		r = getSerialComm(r.getId());
		if (r == null)
			return null;

		r.onRemove();
		return (SerialComm)serialcomms.remove(r);
	}

	public Iterator getSerialComms() {
		return serialcomms.iterator();
	}

	public Iterator getSerialComms(Comparator comp) {
		return serialcomms.iterator(comp);
	}

	public boolean addModbusDev(ModbusDev md) throws EibDuplicateNameException {
		if (getModbusDev(md.getName())!=null) {
			throw new EibDuplicateNameException("ModbusDev '"+md.getName()+"' is duplicated!");
		}
		return modbusdevs.add(md);
	}

	public ModbusDev getModbusDev(ObjId key) {
		return (ModbusDev)modbusdevs.get(key);
	}

	public ModbusDev getModbusDev(String name) {
		Iterator<ModbusDev> iter = modbusdevs.iterator();
		while (iter.hasNext()) {
			ModbusDev md = iter.next();
			if (md.getName().equals(name))
				return md;
		}
		return null;
	}

	public ModbusDev removeModbusDev(ModbusDev md) {
		if (md==null)
			return null;

		md = getModbusDev(md.getId());
		if (md == null)
			return null;

		md.onRemove();
		return (ModbusDev)modbusdevs.remove(md);
	}

	public Iterator getModbusDevs() {
		return modbusdevs.iterator();
	}

	public Iterator getModbusDevs(Comparator comp) {
		return modbusdevs.iterator(comp);
	}

	public boolean addMqttCli(MqttCli md) throws EibDuplicateNameException {
		if (getMqttCli(md.getName())!=null) {
			throw new EibDuplicateNameException("MqttCli '"+md.getName()+"' is duplicated!");
		}
		return mqttclis.add(md);
	}

	public MqttCli getMqttCli(ObjId key) {
		return (MqttCli)mqttclis.get(key);
	}

	public MqttCli getMqttCli(String name) {
		Iterator<MqttCli> iter = mqttclis.iterator();
		while (iter.hasNext()) {
			MqttCli md = iter.next();
			if (md.getName().equals(name))
				return md;
		}
		return null;
	}

	public MqttCli removeMqttCli(MqttCli md) {
		if (md==null)
			return null;

		md = getMqttCli(md.getId());
		if (md == null)
			return null;

		md.onRemove();
		return (MqttCli)mqttclis.remove(md);
	}

	public Iterator getMqttClis() {
		return mqttclis.iterator();
	}

	public Iterator getMqttClis(Comparator comp) {
		return mqttclis.iterator(comp);
	}

	public boolean addVantage(VanDef vd) throws EibDuplicateNameException {
		if (getVantage(vd.getName())!=null) {
			throw new EibDuplicateNameException("Vantage '"+vd.getName()+"' is duplicated!");
		}
		return vantages.add(vd);
	}

	public VanDef getVantage(ObjId key) {
		return (VanDef)vantages.get(key);
	}

	public VanDef getVantage(String name) {
		Iterator<VanDef> iter = vantages.iterator();
		while (iter.hasNext()) {
			VanDef vd = iter.next();
			if (vd.getName().equals(name))
				return vd;
		}
		return null;
	}

	public VanDef removeVantage(VanDef vd) {
		if (vd==null)
			return null;

		vd = getVantage(vd.getId());
		if (vd == null)
			return null;

		// Unlike the other device types, a Vantage definition is removed without an onRemove call.
		return (VanDef)vantages.remove(vd);
	}

	public Iterator getVantages() {
		return vantages.iterator();
	}

	public Iterator getVantages(Comparator comp) {
		return vantages.iterator(comp);
	}

	// Virtual Devices
	public boolean addVDevice(VDevice vdev) {
		// No duplicate check is made here; virtual devices are told apart only by their ObjId.
		return vdevices.add(vdev);
	}

	public VDevice getVDevice(ObjId key) {
		return (VDevice)vdevices.get(key);
	}

	public VDevice removeVDevice(VDevice vdev) {
		// Both link directions are cleared before the device is removed: links the device produces
		// and links that consume from it.
		vdev = (VDevice)vdevices.get(vdev);
		if (vdev!=null) {
			Iterator iter = getVLinks(vdev.getId(), null);
			// Calling iter.remove() right after next() is allowed, because
			// LinksFilterIterator.next() clears its look-ahead.
			while ((iter!=null) && iter.hasNext()) {
				VLink vlink = (VLink)iter.next();
				if (vlink!=null) {
					iter.remove();
				}
			}

			iter = getVLinks(null, vdev.getId());
			while ((iter!=null) && iter.hasNext()) {
				VLink vlink = (VLink)iter.next();
				if (vlink!=null) {
					iter.remove();
				}
			}
		}

		return (VDevice)vdevices.remove(vdev);
	}

	public Iterator getVDevices() {
		return vdevices.iterator();
	}

	public Iterator getVDevices(Comparator comp) {
		return vdevices.iterator(comp);
	}

	// External Gateway Devices
	public synchronized boolean addExtDevice(ExtDevice extdev) throws EibDuplicateNameException {
		// If this very object is already present, the method returns false without an exception. A
		// different device whose name matches ignoring case throws instead. Example: with 'Gate1'
		// present, adding another device named 'GATE1' is rejected.
		Iterator iter = getExtDevices();
		while (iter.hasNext()) {
			ExtDevice cur = (ExtDevice)iter.next();

			if (cur==extdev)
				return false;

			if (cur.getName().equalsIgnoreCase(extdev.getName())) {
				throw new EibDuplicateNameException("ExtDevice with name='"+extdev.getName()+"' already exists!");
			}
		}

		return extdevices.add(extdev);
	}

	public ExtDevice getExtDevice(ObjId key) {
		return (ExtDevice)extdevices.get(key);
	}

	public synchronized ExtDevice removeExtDevice(ExtDevice extdev) {
		// onRemove runs only when the device is found in the container.
		extdev = (ExtDevice)extdevices.get(extdev);
		if (extdev!=null) {
			extdev.onRemove();
		}

		return (ExtDevice)extdevices.remove(extdev);
	}

	public Iterator getExtDevices() {
		return extdevices.iterator();
	}

	public Iterator getExtDevices(Comparator comp) {
		return extdevices.iterator(comp);
	}

	// External Services for all devices
	public Iterator getExtServices() {
		// Flattens the services of all external devices into one read-only sequence, taken device
		// by device in container order.
		return new ServicesIterator(getExtDevices());
	}

	/**
	 * Keeps one service of look-ahead in curNext. hasNext just tests it, and next hands it out
	 * while fetching the following one.
	 */
	private static class ServicesIterator implements Iterator {
		private Iterator devIter;
		private Iterator srvIter = null;
		private ExtService curNext = null;

		ServicesIterator(Iterator devIter) {
			this.devIter = devIter;

			prepareNext();
		}

		public boolean hasNext() {
			return (curNext != null);
		}

		public Object next() {
			Object result = curNext;
			prepareNext();
			return result;
		}

		public void remove() {
			// Removal is refused by throwing NullPointerException.
			throw new NullPointerException("BUG! This iterator is READ-ONLY!");
		}

		/**
		 * Moves on to the next device whenever the current service iterator is missing or used up.
		 * Devices with no services, or whose getServices returns null, are therefore skipped. When
		 * the devices run out, all state is cleared and curNext becomes null, ending the
		 * iteration.
		 */
		private void prepareNext() {
			while (true) {
				if ( (srvIter != null) && srvIter.hasNext() ) {
					curNext = (ExtService)srvIter.next();
					return;
				}

				if ( (devIter != null) && devIter.hasNext()) {
					ExtDevice dev = (ExtDevice)devIter.next();
					srvIter = dev.getServices();
				}
				else {
					devIter = null;
					srvIter = null;
					curNext = null;
					return;
				}
			}
		}
	}

	// vLinks
	public boolean addVLink(VLink vlink) throws EibInvalidLinkException, EibBusyLinkException, EibNotCompatibleLinkException {
		// The link is attached before the checks so it can resolve its producer and consumer.
		// Every failure path below detaches it again, so a rejected link leaves nothing attached.
		vlink.attach(this);

		EibVirtualProducer producer = vlink.getProducer();
		EibVirtualConsumer consumer = vlink.getConsumer();

		if ((producer!=null) && (consumer!=null)) {
			// Both sides must accept: first the producer checks the consumer, then the consumer
			// checks the producer. Result codes map to exceptions as follows: -2 gives busy, -3
			// invalid, C_INCOMPATIBLE not compatible, and any other error code invalid.
			VarComp vc = producer.canAttach(consumer);
			if ((vc!=null) && vc.isError()) {
				vlink.detach();

				switch (vc.getCode()) {
					case -2: throw new EibBusyLinkException(vc.getMessage());
					case -3: throw new EibInvalidLinkException(vc.getMessage());
					case VarComp.C_INCOMPATIBLE: throw new EibNotCompatibleLinkException(vc.getMessage());
					default: throw new EibInvalidLinkException(vc.getMessage());
				}
			}

			vc = consumer.canAttach(producer);
			if ((vc!=null) && vc.isError()) {
				vlink.detach();

				switch (vc.getCode()) {
					case -2: throw new EibBusyLinkException(vc.getMessage());
					case -3: throw new EibInvalidLinkException(vc.getMessage());
					case VarComp.C_INCOMPATIBLE: throw new EibNotCompatibleLinkException(vc.getMessage());
					default: throw new EibInvalidLinkException(vc.getMessage());
				}
			}

			// Only a link that passed both checks is stored, and it stays attached.
			return vlinks.add(vlink);
		}
		else {
			vlink.detach();

			throw new EibInvalidLinkException("Invalid Link! Producer or Consumer does not exists!");
		}
	}

	public VLink getVLink(ObjId key) {
		return (VLink)vlinks.get(key);
	}

	public VLink removeVLink(VLink vlink) {
		// Only takes the link out of the container; no detach is made here.
		return (VLink)vlinks.remove(vlink);
	}

	public Iterator getVLinks() {
		return vlinks.iterator();
	}

	public Iterator getVLinks(ObjId producer, ObjId consumer) {
		// A null id on either side matches any device on that side. Both null gives every link.
		return new LinksFilterIterator(vlinks.iterator(), producer, consumer, null, null);
	}

	/**
	 * An IODef argument matches links on the device that owns it whose node equals the IODef's id,
	 * name or short name.
	 */
	public Iterator getVLinks(EibVirtualDevice.IODef producer, EibVirtualDevice.IODef consumer) {
		return new LinksFilterIterator(vlinks.iterator(), producer, consumer);
	}

	public Iterator getVLinks(EibVirtualDevice.IODef producer, ObjId consumer, String consumerIONode) {
		return new LinksFilterIterator(vlinks.iterator(), producer, consumer, consumerIONode);
	}

	public Iterator getVLinks(ObjId producer, String producerIONode, EibVirtualDevice.IODef consumer) {
		return new LinksFilterIterator(vlinks.iterator(), producer, producerIONode, consumer);
	}

	public Iterator getVLinks(ObjId producer, String producerIONode, ObjId consumer, String consumerIONode) {
		return new LinksFilterIterator(vlinks.iterator(), producer, consumer, producerIONode, consumerIONode);
	}

	/**
	 * Filters links lazily, one link of look-ahead at a time. Every criterion left null matches
	 * anything, so with all of them null every link passes.
	 */
	private static class LinksFilterIterator implements Iterator {
		Iterator iter;

		EibVirtualDevice.IODef producerIODef = null;
		EibVirtualDevice.IODef consumerIODef = null;

		ObjId producer = null;
		String producerIONode = null;
		ObjId consumer = null;
		String consumerIONode = null;

		VLink curNext = null;

		LinksFilterIterator(Iterator _iter, EibVirtualDevice.IODef _producer, EibVirtualDevice.IODef _consumer) {
			iter = _iter;

			producerIODef = _producer;
			consumerIODef = _consumer;

			// The device ids are taken from the IODefs, so both the device test and the node test
			// apply to these sides.
			if (producerIODef!=null)
				producer = producerIODef.getVirtualDevice().getId();

			if (consumerIODef!=null)
				consumer = consumerIODef.getVirtualDevice().getId();
		}

		LinksFilterIterator(Iterator _iter, EibVirtualDevice.IODef _producer, ObjId _consumer, String _consumerIONode) {
			iter = _iter;

			producerIODef = _producer;
			if (producerIODef!=null)
				producer = producerIODef.getVirtualDevice().getId();

			consumer = _consumer;
			consumerIONode = _consumerIONode;
		}

		LinksFilterIterator(Iterator _iter, ObjId _producer, String _producerIONode, EibVirtualDevice.IODef _consumer) {
			iter = _iter;

			consumerIODef = _consumer;
			if (consumerIODef!=null)
				consumer = consumerIODef.getVirtualDevice().getId();

			producer = _producer;
			producerIONode = _producerIONode;
		}

		LinksFilterIterator(Iterator _iter, ObjId _producer, ObjId _consumer, String _producerIONode, String _consumerIONode) {
			iter = _iter;

			producer = _producer;
			consumer = _consumer;
			producerIONode = _producerIONode;
			consumerIONode = _consumerIONode;
		}

		public boolean hasNext() {
			if (curNext==null)
				curNext = filterNext();

			return (curNext != null);
		}

		public Object next() {
			if (curNext==null)
				curNext = filterNext();

			Object res = curNext;
			curNext = null;

			return res;
		}

		/**
		 * remove is only allowed while no look-ahead is pending. After hasNext, the underlying
		 * iterator has already moved on to the next match, so removing through it then would drop
		 * that match instead of the link last returned.
		 */
		public void remove() {
			if (curNext == null) {
				iter.remove();
				return;
			}

			throw new NullPointerException("BUG! Please call Iterator.remove() before iterator.hasNext()!");
		}

		private VLink filterNext() {
			while (iter.hasNext()) {
				VLink cur = (VLink)iter.next();

				// All four tests must hold. Example: getVLinks(devA, null) sets only
				// producer=devA, so a link from devA to any consumer on any node passes, while a
				// link from devB fails the first test.
				if (
					((producer==null) || producer.equals(cur.getSrcId()))
				&&
					((consumer==null) || consumer.equals(cur.getDstId()))
				&&
					(	(producerIODef!=null) ?
						(
							cur.producerIONode.equals(producerIODef.getId()) ||
							cur.producerIONode.equals(producerIODef.getName()) ||
							cur.producerIONode.equals(producerIODef.getShortName())
						)
					:
						((producerIONode==null) || producerIONode.equals(cur.producerIONode))
					)
				&&
					(	(consumerIODef!=null) ?
						(
							cur.consumerIONode.equals(consumerIODef.getId()) ||
							cur.consumerIONode.equals(consumerIODef.getName()) ||
							cur.consumerIONode.equals(consumerIODef.getShortName())
						)
					:
						((consumerIONode==null) || consumerIONode.equals(cur.consumerIONode))
					)
				) {
					return cur;
				}
			}
			return null;
		}
	}

	/**
	* add the LoadDef to this project.
	* @param loadDef the load def to add
	* @return false if set did nothing, (alredy contains this LoadDef)
	*/
	public boolean addLoadDef(LoadDef loadDef) throws EibDuplicateAddressException {
		// A LoadDef bound to an IODef must be unique per consumer device and IODef id. One without
		// an ioDefId must be unique per consumer. Example: two LoadDefs for device 7 with IODef
		// 'out' collide, while 'out' and 'in' on device 7 do not.
		if (loadDef.ioDefId!=null) {
			if (this.getLoadDefByIoDef(loadDef.getConsumerId(), loadDef.ioDefId)!=null)
				throw new EibDuplicateAddressException("LoadDef for Consumer Id="+loadDef.getConsumerId()+"."+loadDef.ioDefId+" is duplicated!");
		}
		else {
			if (this.getLoadDefByConsumerId(loadDef.getConsumerId())!=null)
				throw new EibDuplicateAddressException("LoadDef for Consumer Id="+loadDef.getConsumerId()+" is duplicated!");
		}

		return loaddefs.add(loadDef);
	}

	public LoadDef getLoadDef(ObjId key) {
		return (LoadDef)loaddefs.get(key);
	}

	public LoadDef getLoadDefByConsumer(EibObj consumer) {
		return getLoadDefByConsumerId(consumer.getId());
	}

	public LoadDef getLoadDefByConsumerId(ObjId consumerId) {
		// Returns the first LoadDef for this consumer, whatever its ioDefId. A null consumerId
		// throws here.
		Iterator iter = loaddefs.iterator();
		while (iter.hasNext()) {
			LoadDef loadDef = (LoadDef)iter.next();
			if (consumerId.equals(loadDef.getConsumerId())) {
				return loadDef;
			}
		}

		return null;
	}

	public LoadDef getLoadDefByIoDef(EibVirtualDevice.IODef iodef) {
		Iterator iter = loaddefs.iterator();
		EibVirtualDevice vdev = iodef.getVirtualDevice();
		if (vdev==null)
			return null;

		// A null IODef id is compared as the empty string, so it matches only LoadDefs whose
		// ioDefId is exactly "".
		String iodefId = iodef.getId();
		if (iodefId==null)
			iodefId = "";

		while (iter.hasNext()) {
			LoadDef loadDef = (LoadDef)iter.next();
			if (loadDef.getConsumerId().equals(vdev.getId()) && iodefId.equals(loadDef.ioDefId)) {
				return loadDef;
			}
		}

		return null;
	}

	public LoadDef getLoadDefByIoDef(ObjId vdevId, String iodefId) {
		Iterator iter = loaddefs.iterator();
		if (vdevId==null)
			return null;

		if (iodefId==null)
			iodefId = "";

		while (iter.hasNext()) {
			LoadDef loadDef = (LoadDef)iter.next();
			if (loadDef.getConsumerId().equals(vdevId) && iodefId.equals(loadDef.ioDefId)) {
				return loadDef;
			}
		}

		return null;
	}

	public LoadDef removeLoadDef(LoadDef loadDef) {
		return (LoadDef)loaddefs.remove(loadDef);
	}

	public Iterator getLoadDefs() {
		return loaddefs.iterator();
	}

	public Iterator getLoadDefs(Comparator comp) {
		return loaddefs.iterator(comp);
	}

	public int getLoadDefsSize() {
		return loaddefs.size();
	}

	public LoadDefIface[] getLoadDefsArray() {
		// The array is sized from the container before iterating, so the container must not change
		// during the copy.
		LoadDefIface[] res = new LoadDefIface[getLoadDefsSize()];
		Iterator iter = getLoadDefs();
		int i=0;
		while (iter.hasNext()) {
			res[i]=(LoadDef)iter.next();
			i++;
		}
		return res;
	}

	public Schedule[] getSchedules(ObjId loadDef) {
		LoadDef ld = getLoadDef(loadDef);
		if (ld==null)
			return null;
		// Schedules live in a map inside the LoadDef, so the array follows the map's value order,
		// not the schedule indices. An unknown LoadDef gives null, not an empty array.
		HashMap s=ld.getSchedules();
		return (Schedule[])s.values().toArray(new Schedule[s.size()]);
	}

	public void delSchedule(ObjId loadDef, int type, int index) {
		LoadDef ld = getLoadDef(loadDef);
		if (ld==null)
			return;

		// The key is built by Schedule.genKey from LoadDef id, type and index, the same key the
		// LoadDef stores under. An unknown LoadDef or key returns silently.
		String key=Schedule.genKey(loadDef, type, index);
		Schedule schedule=ld.getSchedule(key);
		if (schedule==null)
			return;

		ld.delSchedule(key);

		// The scheduler field is read once into a local because start and stop replace it. While
		// the project is stopped, only the LoadDef is updated.
		Scheduler s=scheduler;
		if (s!=null) {
			s.onScheduleMod(schedule);
		}
	}

	public void setSchedule(Schedule schedule) {
		if (schedule==null)
			return;

		// A schedule whose LoadDef is not part of this project is ignored.
		LoadDef ld = getLoadDef(schedule.getLoadDefId());
		if (ld==null)
			return;

		ld.setSchedule(schedule);

		Scheduler s=scheduler;
		if (s!=null) {
			s.onScheduleMod(schedule);
		}
	}

	/** SchedulerIface - methods, for accessing the latitude and longitude
	* used in scheduler calculations
	* (from "LOCALE_LATITUDE" and "LOCALE_LONGTITUDE" in Setup)
	*/
	public Double getLatitude() {
		Double result = null;
		try {
			// Setup errors are ignored on purpose. A missing or unreadable value falls back to the
			// default below.
			result = Setup.getInstance().getDouble("LOCALE_LATITUDE");
		}
		catch (RemoteException re) {
			// IGNORE!
		}
		if (result==null)
			result = new Double(42.7);	// default latitude

		return result;
	}

	public Double getLongitude() {
		Double result = null;
		try {
			result = Setup.getInstance().getDouble("LOCALE_LONGTITUDE");
		}
		catch (RemoteException re) {
			// IGNORE!
		}
		if (result==null)
			result = new Double(23.3);	// default longitude

		return result;
	}

	/** SchedulerIface - methods, used by Scheduler to send the scheduled load
	*/
	public boolean sendScheduledLoad(ObjId loadDefId, Number load) {
		// An unknown LoadDef id reports false. Otherwise the result of the LoadDef's own test send
		// is returned.
		LoadDef ld = getLoadDef(loadDefId);
		if (ld==null)
			return false;

		return ld.sendTestLoad(load);
	}

	public boolean sendScheduledLoad(ObjId loadDefId, String load) {
		LoadDef ld = getLoadDef(loadDefId);
		if (ld==null)
			return false;

		return ld.sendTestLoad(load);
	}

	/**
	 * Kept while no server is running, and handed to a newly built BacNetServer2 in start().
	 */
	private transient InterfaceAddress bacNetInterfaceAddress = null;

	public void setBacNetInterfaceAddress(InterfaceAddress addr) {
		this.bacNetInterfaceAddress = addr;
	}

	public InterfaceAddress getBacNetInterfaceAddress() {
		synchronized (this) {
			// A running server reports the interface it actually uses. Otherwise the configured
			// address, possibly null, is returned.
			if (this.isBacNetServerRunning()) {
				return this.bacNetServer.getInterfaceAddress();
			}
		}
		return this.bacNetInterfaceAddress;
	}

	/**
	* return the currently configure BacExp-s collection
	* (live list, using it will auto chage this project,
	* so it is assumed, you use this only when stopped)...
	* not null (but could be empty)
	*/
	public Collection<BacExp> getBacExps() {
		return this.getBacExpsContainer();
	}

	/**
	* set NEW BacExp-s collection to this project and link them;
	* exports without exported object are dropped.
	* @param exps (the exports, this project to be advertized)
	*/
	public synchronized void setBacExps(Collection<BacExp> exps) {
		ArrayList<BacExp> bacexps=this.getBacExpsContainer();

		// The list is refilled in place, so a collection returned earlier by getBacExps() sees the
		// new contents. exps is copied first, as it may be that very list.
		ArrayList<BacExp> copy=new ArrayList<BacExp>(exps);
		bacexps.clear();
		bacexps.addAll(copy);

		this.linkBacExps();
	}

	/**
	* @return null if not found or the BACnet server is not running!
	*/
	public synchronized BACnetObject getBacNetObject(int instanceNumber) {
		// Only the live server can resolve an instance number. While it is stopped, every lookup
		// gives null.
		if (this.isBacNetServerRunning()) {
			return this.bacNetServer.getBacNetObject(instanceNumber);
		}
		else {
			return null;
		}
	}

	/** links all BacExp-s to this project
	* (called after loading the project and from setBacExps())
	*/
	private synchronized void linkBacExps() {
		ArrayList<BacExp> bacexps=this.getBacExpsContainer();

		/* for all BacExp-s, associated to this Project */

		Iterator<BacExp> iter = bacexps.iterator();
		while (iter.hasNext()) {
			BacExp be = iter.next();
			// link must run first, because getExportedObj reports whether the exported object
			// could be found in this project.
			be.link(this);
			if (be.getExportedObj()==null) { /* the exported object does not exist - drop the export */
				iter.remove();
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Project[ name='");
		sb.append(name);
		sb.append("' id=");
		sb.append(super.getId());
		sb.append(" ver="+getVersion());
		sb.append(" ]");
		return sb.toString();
	}

	@Override
	public String toString(String prefix) {
		// Lists only areas, groups, virtual devices, links and load defs, each nested block
		// indented four spaces deeper than prefix.
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("Project[ name='");
		sb.append(name);
		sb.append("' id=");
		sb.append(super.getId());
		sb.append("\n");
		sb.append(prefix);
		sb.append("  areas=\n");
		sb.append(areas.toString(prefix + " "+" "+" "+" "));
		sb.append("\n");
		sb.append(prefix);
		sb.append("  groups=\n");
		sb.append(groups.toString(prefix + " "+" "+" "+" "));
		sb.append("\n");
		sb.append(prefix);
		sb.append("  vDevices=\n");
		sb.append(vdevices.toString(prefix + " "+" "+" "+" "));
		sb.append("\n");
		sb.append(prefix);
		sb.append("  vLinks=\n");
		sb.append(vlinks.toString(prefix + " "+" "+" "+" "));
		sb.append("\n");
		sb.append(prefix);
		sb.append("  loadDefs=\n");
		sb.append(loaddefs.toString(prefix + " "+" "+" "+" "));
		sb.append("\n");
		sb.append(prefix);
		sb.append("]");
		return sb.toString();
	}

	@Override
	protected final void attach(EibObj parent) {
		// Detaching first means a repeated attach starts from an empty id registry and freshly
		// detached containers.
		detach();
		getId().fixIdGen();

		EibContainer[] containers = getContainers();
		for (int i=0; (containers!=null) && (i<containers.length); i++) {
			// The parent argument is not used; the containers always get this project as their
			// owner.
			containers[i].onOwnerAttach(this);
		}
	}

	@Override
	protected final void detach() {
		EibContainer[] containers = getContainers();
		for (int i=0; (containers!=null) && (i<containers.length); i++) {
			containers[i].onOwnerDetach();
		}

		// Only the id registry is cleared here. addr2object and grp2objects are not touched.
		registry.clear();
	}

	protected final void registerAddress(EibAddr addr, EibObj obj) {
		// A null address or object is ignored. A second object on an address already in use
		// replaces the first in the map, and an error is logged.
		if ((addr==null) || (obj==null)) {
			return;
		}
		EibObj prevObj;
		if ((prevObj=(EibObj)addr2object.put(addr, obj))!=null) {
			log.error("BUG! Duplicate Device Address "+addr+" for object "+obj.getLongDisplayName()+" and "+prevObj.getLongDisplayName());
		}
	}

	protected final void unregisterAddress(EibAddr addr) {
		if (addr==null)
			return;
		// Removing an address that was never registered is accepted silently.
		if (addr2object.remove(addr)==null) {
			/*
				not found (obj) - not found address... no problem!
			*/
		}
	}

	protected final void register(EibObj obj) {
		// add the registry
		obj.getId().fixIdGen();
		// Registering the same object again is allowed. A different object with an equal id
		// throws, after a fatal log naming both.
		EibObj prevObj = (EibObj)registry.get(obj.getId());
		if ((prevObj!=null) && (prevObj!=obj)) {
			log.fatal("BUG! Duplicate ID-s! "+obj.toString()+" have equal id with "+prevObj.toString());
			throw new NullPointerException("BUG! Duplicate ID-s! NOTE: If this is old project, please don't use them - make NEW ONE!!! Use Stack Trace to locate problem!");
		}
		registry.put(obj.getId(), obj);

		// update address...
		if (obj instanceof Device) {
			((Device)obj).registerAddress();
		}
		else
		if (obj instanceof SubGroup) {
			((SubGroup)obj).registerAddress();
		}
		else
		if (obj instanceof DeviceObject2SubGroup) {
			// Links from device objects to subgroups are also indexed by destination subgroup id,
			// then by source id, so getDeviceObjectGroups can list a subgroup's device objects.
			// Example: a link 5 -> 9 is stored as grp2objects[9][5]. A repeated source in the same
			// subgroup replaces the old link and logs an error.
			DeviceObject2SubGroup link = (DeviceObject2SubGroup)obj;
			HashMap hm = (HashMap)grp2objects.get(link.dstId);
			if (hm==null) {
				hm = new HashMap();
				grp2objects.put(link.dstId, hm);
			}
			if (hm.put(link.srcId, link)!=null) {
				log.error("BUG! Duplicate DeviceObject->SubGroup link! "+link);
			}
		}

		// Handlers are told only after the object is in the registry and the indexes, so get(id)
		// already finds it.
		notify(true, obj);	// notify handler!
	}

	public HashMap getDeviceObjectGroups(Object dstId) {
		// A missing entry is created and stored, so even a lookup leaves an empty map behind for
		// that id.
		HashMap map = (HashMap)grp2objects.get(dstId);
		if (map==null) {
			map = new HashMap();
			grp2objects.put(dstId, map);
		}
		return map;
	}

	protected final void unregister(EibObj obj) {
		// update address...
		if (obj instanceof Device) {
			((Device)obj).unregisterAddress();
		}
		else
		if (obj instanceof SubGroup) {
			((SubGroup)obj).unregisterAddress();
		}
		else
		if (obj instanceof DeviceObject2SubGroup) {
			// Mirrors register: a missing subgroup map or link entry only logs an error and the
			// removal goes on.
			DeviceObject2SubGroup link = (DeviceObject2SubGroup)obj;
			HashMap hm = (HashMap)grp2objects.get(link.dstId);
			if (hm==null) {
					log.error("BUG! Missing inverse mapping entry for SubGroup! "+obj);
			}
			else
			if (hm.remove(link.srcId)==null) {
				log.error("BUG! Missing inverse mapping entry for DeviceObject in SubGroup! "+obj);
			}
		}

		// remove
		registry.remove(obj.getId());

		// Handlers hear of a removal only after the object has left the registry.
		notify(false, obj);	// notify handler!
	}

	public final EibObj get(ObjId id) {
		return (EibObj)registry.get(id);
	}

	public final EibObj get(EibAddr addr) {
		return (EibObj)addr2object.get(addr);
	}

	/**
	 * Pairs a handler with the context it was attached with. Any Throwable from the handler is
	 * caught and logged, so one handler cannot stop the others.
	 */
	private static class NotifyHandler {
		Project project;
		EibObjectsNotifyHandler handler;
		Object context;

		NotifyHandler(Project _project, EibObjectsNotifyHandler _handler, Object _context) {
			project = _project;
			handler = _handler;
			context = _context;
		}

		void notify(boolean add, EibObj obj) {
			try {
				if (add)
					handler.onAddEibObj(context, project, obj);
				else
					handler.onRemoveEibObj(context, project, obj);
			}
			catch (Throwable th) {
				log.error("APP runtime exception from notifyHandler: "+th.getMessage(), th);
			}
		}

		void notify(int modify_hint, EibObj obj) {
			try {
				handler.onModifyEibObj(context, project, obj, modify_hint);
			}
			catch (Throwable th) {
				log.error("APP runtime exception from notifyHandler: "+th.getMessage(), th);
			}
		}
	}

	protected transient HashMap registry = new HashMap();
	protected transient HashMap addr2object = new HashMap();

	protected transient HashMap grp2objects = new HashMap();	// inverse mapping (from Group to Object (Obj2Group) links...

	private transient java.util.LinkedList handlers = null;

	/**
	 * Attaching a handler that is already present (the same instance) only replaces its context,
	 * so each handler is called once per event.
	 */
	public synchronized void attachNotifyHandler(EibObjectsNotifyHandler handler, Object context) {
		if (handlers==null)
			handlers = new java.util.LinkedList();
		else {
			Iterator iter = handlers.iterator();
			while (iter.hasNext()) {
				NotifyHandler h = (NotifyHandler)iter.next();
				if (h.handler==handler) {
					h.context=context;
					return;
				}
			}
		}
		handlers.add(new NotifyHandler(this, handler, context));
	}

	public synchronized void detachNotifyHandler(EibObjectsNotifyHandler handler) {
		if (handlers==null)
			return;

		Iterator iter = handlers.iterator();
		while (iter.hasNext()) {
			NotifyHandler h = (NotifyHandler)iter.next();
			if (h.handler==handler) {
				iter.remove();
				return;
			}
		}
	}

	/**
	 * Handlers run outside the project lock on a copy of the list, so they may call back into the
	 * project and attach or detach handlers. Their exceptions are caught and logged per handler.
	 */
	private void notify(boolean add, EibObj obj) {
		Iterator iter=null;
		synchronized (this) {
			if (handlers==null)
				return;
			iter = new java.util.LinkedList(handlers).iterator();
		}
		while (iter.hasNext()) {
			NotifyHandler h = (NotifyHandler)iter.next();
			h.notify(add, obj);
		}
	}

	/**
	 * Same snapshot-then-call pattern as the add/remove variant, with modify_hint passed through
	 * unchanged.
	 */
	protected void notify(int modify_hint, EibObj obj) {
		Iterator iter=null;
		synchronized (this) {
			if (handlers==null)
				return;
			iter = new java.util.LinkedList(handlers).iterator();
		}
		while (iter.hasNext()) {
			NotifyHandler h = (NotifyHandler)iter.next();
			h.notify(modify_hint, obj);
		}
	}

	///////////////////////////////////////////////////////////////////

	private static XStream createXStream() {
		// A fresh XStream is built on every call, for saving, loading and each storage read or
		// write.
		XStream xstream = new XStream(new PureJavaReflectionProvider(), new Xpp3Driver());
		xstream.setMode(XStream.NO_REFERENCES);
		// With tree marshalling and NO_REFERENCES, an object reachable twice is written
		// twice. On load it comes back as separate copies.
		xstream.setMarshallingStrategy(new TreeMarshallingStrategy());
		xstream.registerConverter(new XStreamInetAddress());
		// Registered at PRIORITY_VERY_HIGH so this converter is chosen for InetSocketAddress ahead of
		// XStream's built-in converters.
		xstream.registerConverter(new XStreamInetSocketAddress(), XStream.PRIORITY_VERY_HIGH);
		XStreamBACnetConverters.registerConverters(xstream);

		// These aliases fix the element names used in both project and storage XML. Renaming one
		// stops files written with the old name from loading.
		xstream.alias("EibProject", Project.class);
		xstream.alias("Id", ObjId.class);
		xstream.alias("Obj", EibObj.class);
		xstream.alias("Link", EibObjLink.class);
		xstream.alias("Container", EibContainer.class);
		xstream.alias("Device", Device.class);
		xstream.alias("DevObj", DeviceObject.class);
		xstream.alias("DevObj2SubGrp", DeviceObject2SubGroup.class);
		xstream.alias("MainGrp", MainGroup.class);
		xstream.alias("MidGrp", MidGroup.class);
		xstream.alias("SubGrp", SubGroup.class);
		xstream.alias("Area", Area.class);
		xstream.alias("Line", Line.class);
		xstream.alias("VDevice", VDevice.class);
		xstream.alias("VLink", VLink.class);
		xstream.alias("LoadDef", LoadDef.class);
		xstream.alias("Load", Load.class);
		xstream.alias("Schedule", Schedule.class);
		xstream.alias("Namespace", Namespace.class);
		xstream.alias("Variable", Variable.class);
		xstream.alias("ExtDevice", ExtDevice.class);
		xstream.alias("ExtDeviceGc", ExtDeviceGlobalCache.class);
		xstream.alias("ExtDeviceModbus", ExtDeviceModbus.class);
		xstream.alias("ExtDeviceMqtt", ExtDeviceMqtt.class);
		xstream.alias("ExtService", ExtService.class);
		xstream.alias("ExtServiceGcSerial", ExtServiceGlobalCacheSERIAL.class);
		xstream.alias("ExtServiceGcRelay", ExtServiceGlobalCacheRELAY.class);
		xstream.alias("ExtServiceGcIr", ExtServiceGlobalCacheIR.class);
		xstream.alias("ExtServiceModbus", ExtServiceModbus.class);
		xstream.alias("ExtServiceMqtt", ExtServiceMqtt.class);
		xstream.alias("IrPulse", IrPulse.class);
		xstream.alias("IrPulseSequence", IrPulseSequence.class);
		xstream.alias("IrRemote", IrRemote.class);
		xstream.alias("IrCommand", IrCommand.class);
		xstream.alias("ConvMulti", ConvMulti.class);
		xstream.alias("ConvNone", ConvNone.class);
		xstream.alias("ConvBoolean", ConvBoolean.class);
		xstream.alias("ConvLinear", ConvLinear.class);
		xstream.alias("ConvLUT", ConvLUT.class);
		xstream.alias("ConvLUT.Case", ConvLUT.LUTCase.class);
		xstream.alias("TimeAbs", TimeAbs.class);
		xstream.alias("ModbusDef", ModbusDef.class);
		xstream.alias("RegsBit", RegsBit.class);
		xstream.alias("RegBit", RegBit.class);
		xstream.alias("RegsInt", RegsInt.class);
		xstream.alias("RegInt", RegInt.class);
		xstream.alias("RegBits", RegBits.class);
		xstream.alias("ModbusConfig", ConfigParams.class);
		xstream.alias("ParamBool", ParamBool.class);
		xstream.alias("ParamInt", ParamInt.class);
		xstream.alias("SelectInt", ParamMultiInt.class);
		xstream.alias("OptionInt", ParamMultiItemInt.class);
		xstream.alias("Exports", Exports.class);
		xstream.alias("ModbusDefIO", ModbusIO.class);
		xstream.alias("ModbusOpS", ModbusOpSequence.class);
		xstream.alias("ModbusOpRead", ModbusOpRead.class);
		xstream.alias("ModbusOpCheck", ModbusOpCheck.class);
		xstream.alias("ModbusOpSet", ModbusOpSet.class);
		xstream.alias("ModbusDev", ModbusDev.class);
		xstream.alias("ModbusDevIO", ModbusDevIO.class);
		xstream.alias("MqttCli", MqttCli.class);
		xstream.alias("MqttCliSub", MqttCliSub.class);
		xstream.alias("MqttCliPub", MqttCliPub.class);
		// VanDef adds its own aliases and returns an XStream, which is used from here on in place
		// of the one built above.
		xstream = VanDef.configXStream(xstream);
		xstream.alias("BacExp", BacExp.class);
		xstream.alias("BacNet.ObjectType", ObjectType.class);
		xstream.alias("EngineeringUnits", EngineeringUnits.class);

		// Only the listed types may be deserialized. A persisted class outside com.welrator and
		// bacnet4j must be allowed here, or loading it fails.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] {
			"com.welrator.**",
			"com.serotonin.bacnet4j.**"
		});
		xstream.allowTypeHierarchy(java.net.InetAddress.class);
		xstream.allowTypes(new Class[] { InetSocketAddress.class });
		return xstream;
	}

	public void saveProject(OutputStream out, boolean increaseVersion) throws IOException {
		XStream xstream = createXStream();
		OutputStreamWriter fout = null;
		try {
			// UTF-8 is used for both saving and loading, independent of the platform charset.
			fout = new OutputStreamWriter(out, "UTF-8");

			// Only callers that ask for it raise the version. The firmware strings are refreshed
			// on every save.
			if (increaseVersion) {
				version++;
				versionDate = System.currentTimeMillis();
			}
			firmwareBus = com.welrator.eibbus.Version.getVersionFull();
			firmwareEib = Version.getVersionFull();

			xstream.toXML(this, fout);
		}
		catch (IOException ioe) {
			log.fatal("Unable to save EIB Project: "+ioe.getMessage());
			throw ioe;
		}
		finally {
			if (fout != null) {
				// Closing the writer also closes the caller's stream.
				fout.close();
			}
		}
	}

	public void saveProject(String filename) throws FileNotFoundException, IOException {
		XStream xstream = createXStream();
		OutputStreamWriter fout = null;
		try {
			fout = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");

			// Saving to a file always raises the version and date, unlike the stream variant.
			version++;
			versionDate = System.currentTimeMillis();
			firmwareBus = com.welrator.eibbus.Version.getVersionFull();
			firmwareEib = Version.getVersionFull();

			xstream.toXML(this, fout);
		}
		catch (FileNotFoundException fnfe) {
			log.fatal("Unable to save EIB Project: "+fnfe.getMessage());
			throw fnfe;
		}
		catch (IOException ioe) {
			log.fatal("Unable to save EIB Project: "+ioe.getMessage());
			throw ioe;
		}
		finally {
			if (fout != null) {
				fout.close();
			}
		}
	}

	public static Project loadProject(InputStream inputStream) throws IOException {
		XStream xstream = createXStream();
		// A throwaway project built by the normal constructor serves as the XStream root. The
		// stored fields fill it, while its transient fields, such as the registries and listener
		// lists, keep their constructed values.
		Project result = new Project(-1, null);
		InputStreamReader fin = null;
		try {
			fin = new InputStreamReader(inputStream, "UTF-8");
			result.uuid = null;	// old projects have no uuid
			result = (Project)xstream.fromXML(fin, result);
		}
		catch (IOException ioe) {
			log.fatal("Unable to load EIB Project: "+ioe.getMessage());
			throw ioe;
		}
		finally {
			if (fin != null) {
				fin.close();
			}
		}

		// Then, in this order: a UUID is assigned if the file had none, postInit runs, the
		// containers are attached, every virtual link is recreated, the BACnet exports are bound
		// and PRJ_Link is announced. Links are created only after the containers are attached.
		result.getProjectUUID();
		result.postInit();
		result.attach(null);

		Iterator iter = result.getVLinks();
		while (iter.hasNext()) {
			VLink link = (VLink)iter.next();
			// A link that cannot be created is logged and stays in the project.
			if (!link.createLink()) {
				log.error("Unable to create LINK! "+link);
			}
		}

		result.linkBacExps();

		result.sendEvent(CtrlIface.PRJ_Link, result);	// project loaded

		if (log.isDebugEnabled()) {
			log.debug("=== LOADED EIB PROJECT ===\n"+result.toString()+"\n============================");
		}
		return result;
	}

	public static Project loadProject(String filename) throws FileNotFoundException, IOException {
		XStream xstream = createXStream();
		// Same sequence as the stream loader, with a separate log for a missing file.
		Project result = new Project(-1, null);
		InputStreamReader fin = null;
		try {
			fin = new InputStreamReader(new FileInputStream(filename), "UTF-8");
			result.uuid = null;	// old projects have no uuid
			result = (Project)xstream.fromXML(fin, result);
		}
		catch (FileNotFoundException fnfe) {
			log.fatal("Unable to load EIB Project: "+fnfe.getMessage());
			throw fnfe;
		}
		catch (IOException ioe) {
			log.fatal("Unable to load EIB Project: "+ioe.getMessage());
			throw ioe;
		}
		finally {
			if (fin != null) {
				fin.close();
			}
		}

		result.getProjectUUID();
		result.postInit();
		result.attach(null);

		Iterator iter = result.getVLinks();
		while (iter.hasNext()) {
			VLink link = (VLink)iter.next();
			if (!link.createLink()) {
				log.error("Unable to create LINK! "+link);
			}
		}

		result.linkBacExps();

		result.sendEvent(CtrlIface.PRJ_Link, result);	// project loaded

		if (log.isDebugEnabled()) {
			log.debug("=== LOADED EIB PROJECT ===\n"+result.toString()+"\n============================");
		}
		return result;
	}

	public static Project loadProject(String filename, String persistentStorageFilePrefix) throws FileNotFoundException, IOException {
		Project result = loadProject(filename);
		// The storage file is opened only after loading, because its name uses the UUID read from
		// the project.
		result._storageInit(persistentStorageFilePrefix);
		return result;
	}

	// UIFactoryIface exported via RMI
	public static class RmiUIFactory implements UIFactoryIface {
		Project project;

		RmiUIFactory(Project project) {
			this.project = project;
		}

		/**
		 * Methods that would create, delete or enumerate project contents return null or false.
		 * Only ids, component and macro lookups, storage reads, flush requests, timing values and
		 * the controller clock are passed through to the project.
		 */
		public Iterator getUIComponents() {
			return null;
		}

		public ObjId[] getUIComponentIds() {
			return project.getUIComponentIds();
		}

		public UIComponent getUIComponent(ObjId vComponentId) {
			return project.getUIComponent(vComponentId);
		}

		public VDevice getUIVDevice(ObjId vComponentId) {
			return null;
		}

		public UIComponent newUIComponent(Class componentClass) {
			return null;
		}

		public UIComponent newUIComponent(Class componentClass, Properties initProperties) {
			return null;
		}

		public boolean delUIComponent(ObjId vComponentId) {
			return false;
		}

		public MacroCommand[] getMacroCommands() {
			return project.getMacroCommands();
		}

		public MacroCommand getMacroCommand(ObjId id) {
			return project.getMacroCommand(id);
		}

		// storage comms
		public Object storageGet(String key) {
			return project.storageGet(key);
		}

		public void storageFlush(long delayMillis) {
			// A remote client may request an immediate or a delayed flush, using the same rules as
			// the project method.
			project.storageFlush(delayMillis);
		}

		public Object storageGet(ObjId objId, String key) {
			return project.storageGet(objId, key);
		}

		// timing settings by upper layer...
		public double getLongPushDelay() {
			return project.getLongPushDelay();
		}

		public double getUltraLongPushDelay() {
			return project.getUltraLongPushDelay();
		}

		// time sync with embedded controller...
		public long getControllerCurrentTimeMillis() {
			return project.getControllerCurrentTimeMillis();
		}

		public TimeZone getControllerCurrentTimeZone() {
			return project.getControllerCurrentTimeZone();
		}

		// canvas controlling interface
		public boolean registerCanvasControlHandler(HndCanvasCtrl hndCanvasCtrl) {
			return false;
		}

		public void onCanvasPageFlip(String newPage) {
			// not supported via the remote api
		}
	}

	private transient RmiUIFactory rmiUIFactory = null;
	private transient PpRmiServer rmiServer = null;

	/**
	 * Created once and reused, so every restart of the registry binds the same object.
	 */
	private synchronized RmiUIFactory getRmiUIFactory() {
		if (rmiUIFactory==null) {
			rmiUIFactory = new RmiUIFactory(this);
		}
		return rmiUIFactory;
	}

	private synchronized void rmiStart(int port) {
		// An existing registry is shut down first, so at most one is held at a time.
		if (rmiServer!=null) {
			rmiStop();
		}

		try {
			rmiServer = (PpRmiServer)PpRmiFactory.createRegistry(port);
		}
		catch (IOException ex) {
			log.error("Unable to create/start PpRmiRegistry: "+ex.getMessage(), ex);
			// When the registry cannot be created, nothing is bound and getRmiRegistry returns
			// null.
			return;
		}

		try {
			// Two names are published: RmiUIFactory for the project view and RmiSetup for the
			// Setup singleton. A failed bind is logged and the other bind is still tried.
			rmiServer.rebind("RmiUIFactory", getRmiUIFactory());
		} catch (RemoteException ex) {
			log.error("Unable to bind/export remote RmiUIFactory interface: "+ex.getMessage(), ex);
		}

		try {
			rmiServer.rebind("RmiSetup", Setup.getInstance());
		} catch (RemoteException ex) {
			log.error("Unable to bind/export remote RmiUIFactory interface: "+ex.getMessage(), ex);
		}
	}

	public synchronized Registry getRmiRegistry() {
		if (rmiServer != null) {
			return(rmiServer);
		}
		else {
			return(null);
		}
	}

	private synchronized void rmiStop() {
		if (log.isDebugEnabled()) {
			log.debug("EibProject.rmiStop() is called!");
		}

		if (rmiServer==null) {
			return;
		}

		rmiServer.shutdown();
		rmiServer=null;
	}

	/**
	 * to support NamespaceProvider for variables
	 */
	public NamespaceProvider lookupNs(String name) {
		// Namespaces are looked up by exact name. An unknown name gives null.
		return getNamespace(name);
	}

	/**
	 * to support NamespaceProvider for variables, etc.
	 */
	public Expr lookup(String name) {
		// The project itself defines no expressions; names resolve only through namespaces.
		return null;
	}

	/**
	 * to support NamespaceProvider for variables, etc.
	 */
	public Expr lookup(ExprName name) {
		return null;
	}

	/**
	 * to support NamespaceProvider for emulation and schedule verification
	 */
	public long getControllerCurrentTimeMillis() {
		// Uses the host clock and the JVM's default time zone. RmiUIFactory passes both to
		// clients.
		return System.currentTimeMillis();
	}

	/**
	 * to support NamespaceProvider for emulation and schedule verification
	 */
	public java.util.TimeZone getControllerCurrentTimeZone() {
		return java.util.TimeZone.getDefault();
	}

	///////////////////////////////////////////////////////////////////

	private transient LinkedList<RtLog> loggers = null;
	private transient RtLog alarm = null;

	/**
	 * A logger already in the list (by equals) is not added a second time.
	 */
	public synchronized void attachRtLogger(RtLog logger) {
		if (loggers==null) {
			loggers = new LinkedList();
		}
		if (!loggers.contains(logger)) {
			loggers.add(logger);
		}
	}

	public synchronized void detachRtLogger(RtLog logger) {
		if (loggers!=null) {
			loggers.remove(logger);
		}
	}

	/**
	* RtLog - implementation
	*/
	public synchronized void rtLog(int level, Object src, Object data, String message) {
		// Level 0 is never logged. Any other level goes to the alarm logger and to the attached
		// loggers only when it is enabled. The project lock is held while they run.
		if (level==0) {
			return;
		}

		if ((alarm!=null) && getEnableRtLogLevel(level)) {
			alarm.rtLog(level, src, data, message);
		}

		if ((loggers!=null) && getEnableRtLogLevel(level)) {
			Iterator<RtLog> iter = loggers.iterator();
			while (iter.hasNext()) {
				iter.next().rtLog(level, src, data, message);
			}
			return;
		}
	}

	/**
	 * Convenience form without a data object; it applies the same level-0 filter before
	 * delegating.
	 */
	public void rtLog(int level, Object src, String message) {
		if (level==0) {
			return;
		}
		rtLog(level, src, null, message);
	}

	/**
	* RtLog - implementation
	*/
	public synchronized void rtLogCtrl(int command, Object data) {
		// Control commands go only to attached loggers, never to the alarm logger. start() and
		// stop() send 1 and 2, and _loggerTask sends 3.
		if (loggers==null) {
			return;
		}
		Iterator<RtLog> iter = loggers.iterator();
		while (iter.hasNext()) {
			iter.next().rtLogCtrl(command, data);
		}
	}

	private transient long lastLogFlushTime = -1;
	private static final long LOG_FLUSH_INTERVAL = 600000L; // 10 min

	private void _loggerTask() {
		// Runs on each idle pass. The first call only records the time, so the first flush comes
		// one full interval after the first idle pass of this instance.
		long now = System.currentTimeMillis();

		if (lastLogFlushTime<0) {
			lastLogFlushTime = now;
			return;
		}

		if ((now-lastLogFlushTime)>=LOG_FLUSH_INTERVAL) {
			lastLogFlushTime = now;
			rtLogCtrl(3, null);	// flush the loggers
		}
	}

	protected int rtLogLevel = 0;
	protected int rtLogDetails = 0;

	public String getRtLogSrcName() {
		return "Prj['"+getName()+"']";
	}

	public int getRtLogLevel() {
		return rtLogLevel;
	}

	public void setRtLogLevel(int level) {
		rtLogLevel = level;
	}

	public int getRtLogDetails() {
		return rtLogDetails;
	}

	public void setRtLogDetails(int level) {
		rtLogDetails = level;
	}

	public String getRtLogFormatter() {
		return "$"; // default formatter (ATM just text pass throgh...)
	}

	public void setRtLogFormatter(String formatter) {
		// ignored
	}

	// caches for the levels -3..5, indexed by level+3
	private transient Boolean[] rtLogEnableCache = null;
	private transient Boolean[] rtLogAlarmCache = null;

	public synchronized void setEnableRtLogLevel(int level, boolean enable) {
		// Out-of-range levels are ignored and nothing is stored. Example: level 2 writes key
		// rtlog.2.enabled. The value is not flushed here; the worker's storage task or stop()
		// writes it later.
		if ((level<-3) || (level>5)) {
			return;
		}

		storageSet("rtlog."+level+".enabled", enable?Boolean.TRUE:Boolean.FALSE);

		if (rtLogEnableCache!=null) {
			rtLogEnableCache[level+3] = enable?Boolean.TRUE:Boolean.FALSE;
		}

		if (log.isDebugEnabled()) {
			log.debug("setEnableLogLevel( "+level+", "+enable+" )");
		}
	}

	public synchronized boolean getEnableRtLogLevel(int level) {
		if ((level<-3) || (level>5)) {
			return false;
		}

		if (rtLogEnableCache!=null) {
			Boolean b = rtLogEnableCache[level+3];
		}
		else {
			rtLogEnableCache = new Boolean[9];
		}

		// The stored value is read on every call. A missing or non-Boolean value counts as
		// enabled.
		Object e = storageGet("rtlog."+level+".enabled");
		if (e instanceof Boolean) {
			rtLogEnableCache[level+3] = (Boolean)e;
			if (log.isDebugEnabled()) {
				log.debug("getEnableLogLevel( "+level+" )= "+e+" from Storage!");
			}
			return (Boolean)e;
		}

		rtLogEnableCache[level+3] = Boolean.TRUE;
		if (log.isDebugEnabled()) {
			log.debug("getEnableLogLevel( "+level+" )= TRUE by Default!");
		}
		return true;
	}

	public synchronized void setAlarmRtLogLevel(int level, boolean enable) {
		if ((level<-3) || (level>5)) {
			return;
		}

		// Stored under rtlog.<level>.alarm and not flushed at once.
		storageSet("rtlog."+level+".alarm", new Boolean(enable));

		if (rtLogAlarmCache!=null) {
			rtLogAlarmCache[level+3] = enable;
		}
	}

	public synchronized boolean getAlarmRtLogLevel(int level) {
		if ((level<-3) || (level>5)) {
			return false;
		}

		// A cached answer wins. Otherwise storage is read once and the result, false by default,
		// is cached, so changes made to that storage key without going through setAlarmRtLogLevel
		// are not seen later.
		if (rtLogAlarmCache!=null) {
			Boolean enable = rtLogAlarmCache[level+3];
			if (enable!=null)
				return enable;
		}
		else {
			rtLogAlarmCache = new Boolean[9];
		}

		Object e = storageGet("rtlog."+level+".alarm");
		if (e instanceof Boolean) {
			rtLogAlarmCache[level+3] = (Boolean)e;
			return (Boolean)e;
		}

		rtLogAlarmCache[level+3] = Boolean.FALSE;
		return false;
	}

	/**
	 * Checks the licence values held by Setup against a SHA digest. It ends the process when
	 * nothing matches or the licence has expired, and does nothing on Android.
	 */
	private static class EibTestTask extends EibTimerTask {
		private static final boolean debug = false;

		@Override
		public void run() {
			if (Setup.isAndroid()) {
				return;
			}

			// The hardware identity is split with HwI into a MAC part and a disk part. Either part
			// may be null, which only leaves it out of the digests.
			String hwIdStr = null;
			try {
				hwIdStr = Setup.getInstance().getString("LICENSE_IDENT");
			}
			catch (RemoteException e) {
			}
			byte[] hwId = null;
			if (hwIdStr!=null) {
				hwId = HwI.getArr(hwIdStr);
			}
			byte[] mac = null;
			byte[] hd = null;
			if (hwId!=null) {
				mac = HwI.getMac(hwId);
				hd = HwI.getHdId(hwId);
			}

			Long exp = null;
			try {
				exp = Setup.getInstance().getLong("LICENSE_EXP");
			}
			catch (RemoteException e) {
			}
			// expl0 drops the last four decimal digits of LICENSE_EXP. Example: 1234567 gives
			// 1230000. Further down it is compared with System.currentTimeMillis().
			long expl = 0L;
			long expl0 = 0L;
			int fuses = 0;
			if (exp!=null) {
				expl = exp;
				fuses = (int)(expl % 10000L) & 0x1fff;
				expl0 = expl / 10000L * 10000L;
			}

			String serial = null;
			String licensedTo = null;
			String codeStr = null;
			try {
				serial = Setup.getInstance().getString("PRODUCT_SERIAL");
				licensedTo = Setup.getInstance().getString("LICENSE_CONSUMER");
				codeStr = Setup.getInstance().getString("LICENSE_CODE");
			}
			catch (RemoteException e) {
			}
			if (codeStr==null) {
				// A missing licence code, or one HwI cannot parse, ends the process immediately.
				System.exit(-13);
			}
			byte[] code = HwI.getArr(codeStr);
			if (code==null) {
				System.exit(-13);
			}

			long now = System.currentTimeMillis();

			MessageDigest sha = null;
			try {
				sha = MessageDigest.getInstance("SHA");
			}
			catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
				System.exit(-13);
			}

			// 1: mac + hd
			sha.reset();
			// Four digests are tried in turn: MAC and disk id, disk id only, MAC only, and
			// neither. Each one covers the chosen parts, then the serial, the licensee and the
			// eight bytes of expl. The first match decides the outcome.
			if (mac!=null) {
				sha.update(mac);
			}
			if (hd!=null) {
				sha.update(hd);
			}
			if (serial!=null) {
				sha.update(serial.getBytes());
			}
			if (licensedTo!=null) {
				sha.update(licensedTo.getBytes());
			}
			// expl goes in as eight bytes, lowest byte first, so the digest covers the full value
			// including its last four digits.
			sha.update((byte)(expl & 0xffL));
			sha.update((byte)((expl >> 8) & 0xffL));
			sha.update((byte)((expl >> 16) & 0xffL));
			sha.update((byte)((expl >> 24) & 0xffL));
			sha.update((byte)((expl >> 32) & 0xffL));
			sha.update((byte)((expl >> 40) & 0xffL));
			sha.update((byte)((expl >> 48) & 0xffL));
			sha.update((byte)((expl >> 56) & 0xffL));
			byte[] digest = sha.digest();
			if ((digest==null) || (digest.length==0)) {
				System.exit(-13);
			}
			// A match needs the same length and every byte equal. On a match, a positive expl0
			// earlier than now sets the status to Exp and exits; otherwise the status becomes OK
			// and the check ends.
			if (digest.length==code.length) {
				boolean equals = true;
				for (int i=0; i<code.length; i++) {
					if (digest[i]!=code[i]) {
						equals = false;
						break;
					}
				}
				if (equals) {
					if ((expl0>0L) && (expl0<now)) {
						try {
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch (RemoteException e) {
						}
						System.out.println("Expired!");
						System.exit(-13);
					}
					try {
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch (RemoteException e) {
					}
					return;
				}
			}

			// 2: hd only
			sha.reset();
			if (hd!=null) {
				sha.update(hd);
			}
			if (serial!=null) {
				sha.update(serial.getBytes());
			}
			if (licensedTo!=null) {
				sha.update(licensedTo.getBytes());
			}
			sha.update((byte)(expl & 0xffL));
			sha.update((byte)((expl >> 8) & 0xffL));
			sha.update((byte)((expl >> 16) & 0xffL));
			sha.update((byte)((expl >> 24) & 0xffL));
			sha.update((byte)((expl >> 32) & 0xffL));
			sha.update((byte)((expl >> 40) & 0xffL));
			sha.update((byte)((expl >> 48) & 0xffL));
			sha.update((byte)((expl >> 56) & 0xffL));
			digest = sha.digest();
			if ((digest==null) || (digest.length==0)) {
				System.exit(-13);
			}
			if (digest.length==code.length) {
				boolean equals = true;
				for (int i=0; i<code.length; i++) {
					if (digest[i]!=code[i]) {
						equals = false;
						break;
					}
				}
				if (equals) {
					if ((expl0>0L) && (expl0<now)) {
						try {
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch (RemoteException e) {
						}
						System.out.println("Expired!");
						System.exit(-13);
					}
					try {
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch (RemoteException e) {
					}
					return;
				}
			}

			// 3: mac only
			sha.reset();
			if (mac!=null) {
				sha.update(mac);
			}
			if (serial!=null) {
				sha.update(serial.getBytes());
			}
			if (licensedTo!=null) {
				sha.update(licensedTo.getBytes());
			}
			sha.update((byte)(expl & 0xffL));
			sha.update((byte)((expl >> 8) & 0xffL));
			sha.update((byte)((expl >> 16) & 0xffL));
			sha.update((byte)((expl >> 24) & 0xffL));
			sha.update((byte)((expl >> 32) & 0xffL));
			sha.update((byte)((expl >> 40) & 0xffL));
			sha.update((byte)((expl >> 48) & 0xffL));
			sha.update((byte)((expl >> 56) & 0xffL));
			digest = sha.digest();
			if ((digest==null) || (digest.length==0)) {
				System.exit(-13);
			}
			if (digest.length==code.length) {
				boolean equals = true;
				for (int i=0; i<code.length; i++) {
					if (digest[i]!=code[i]) {
						equals = false;
						break;
					}
				}
				if (equals) {
					if ((expl0>0L) && (expl0<now)) {
						try {
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch (RemoteException e) {
						}
						System.out.println("Expired!");
						System.exit(-13);
					}
					try {
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch (RemoteException e) {
					}
					return;
				}
			}

			// 4: no hardware id
			sha.reset();
			if (serial!=null) {
				sha.update(serial.getBytes());
			}
			if (licensedTo!=null) {
				sha.update(licensedTo.getBytes());
			}
			sha.update((byte)(expl & 0xffL));
			sha.update((byte)((expl >> 8) & 0xffL));
			sha.update((byte)((expl >> 16) & 0xffL));
			sha.update((byte)((expl >> 24) & 0xffL));
			sha.update((byte)((expl >> 32) & 0xffL));
			sha.update((byte)((expl >> 40) & 0xffL));
			sha.update((byte)((expl >> 48) & 0xffL));
			sha.update((byte)((expl >> 56) & 0xffL));
			digest = sha.digest();
			if ((digest==null) || (digest.length==0)) {
				System.exit(-13);
			}
			if (digest.length==code.length) {
				boolean equals = true;
				for (int i=0; i<code.length; i++) {
					if (digest[i]!=code[i]) {
						equals = false;
						break;
					}
				}
				if (equals) {
					if ((expl0>0L) && (expl0<now)) {
						try {
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch (RemoteException e) {
						}
						System.out.println("Expired!");
						System.exit(-13);
					}
					try {
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch (RemoteException e) {
					}
					return;
				}
			}

			// Reached only when none of the four digests matched the code.
			System.out.println("InvalId!");
			System.exit(-13);
		}
	}

	/**
	 * Volatile so the updater can be swapped from any thread. Each call reads it once into a
	 * local.
	 */
	private transient volatile LoadDefUpdater loadDefUpdater;

	public void setLoadDefUpdater(LoadDefUpdater updater) {
		this.loadDefUpdater = updater;
	}

	/**
	* Forwards the loadDef update to the registered LoadDefUpdater.
	* @param loadDef the LoadDef.
	* @param value the computed analog result.
	*/
	protected void loadDefUpdate(LoadDef loadDef, Number value) {
		// Reading the field into a local keeps a single updater for the whole call, even if
		// setLoadDefUpdater runs at the same moment.
		LoadDefUpdater updater = loadDefUpdater;
		if (updater!=null) {
			try {
				updater.loadDefUpdate(loadDef, value);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
	}

	/**
	* Forwards the loadDef update to the registered LoadDefUpdater.
	* @param loadDef the LoadDef.
	* @param value the computed string result.
	*/
	protected void loadDefUpdate(LoadDef loadDef, String value) {
		LoadDefUpdater updater = loadDefUpdater;
		if (updater!=null) {
			try {
				updater.loadDefUpdate(loadDef, value);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
	}

	private transient volatile UiStateListener uiStateListener;

	public void setUiStateListener(UiStateListener listener) {
		this.uiStateListener = listener;
	}

	public boolean onChangeText(UIComponent ui, String oldText, String newText) {
		// Always returns true, whatever the listener returns or throws; this and the other
		// onChange methods all follow the same pattern.
		UiStateListener l = uiStateListener;
		if (l!=null) {
			try {
				l.onChangeText(ui, oldText, newText);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
		return true;
	}

	public boolean onChangeState(UIComponent ui, int oldState, int newState) {
		UiStateListener l = uiStateListener;
		if (l!=null) {
			try {
				l.onChangeState(ui, oldState, newState);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
		return true;
	}

	public boolean onChangeAnalog(UIComponent ui, double oldAnalog, double newAnalog) {
		UiStateListener l = uiStateListener;
		if (l!=null) {
			try {
				l.onChangeAnalog(ui, oldAnalog, newAnalog);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
		return true;
	}

	public boolean onChangeColor(UIComponent ui, Color oldColor, Color newColor) {
		UiStateListener l = uiStateListener;
		if (l!=null) {
			try {
				l.onChangeColor(ui, oldColor, newColor);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
		return true;
	}

	public boolean onChangeWhite(UIComponent ui, int oldWhiteness, int newWhiteness) {
		UiStateListener l = uiStateListener;
		if (l!=null) {
			try {
				l.onChangeWhite(ui, oldWhiteness, newWhiteness);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
		return true;
	}

	public boolean onChangeDate(UIComponent ui, Calendar oldDate, Calendar newDate) {
		UiStateListener l = uiStateListener;
		if (l!=null) {
			try {
				l.onChangeDate(ui, oldDate, newDate);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
		return true;
	}

	public boolean onChangeTime(UIComponent ui, Calendar oldTime, Calendar newTime) {
		UiStateListener l = uiStateListener;
		if (l!=null) {
			try {
				l.onChangeTime(ui, oldTime, newTime);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: "+t.getMessage(), t);
			}
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////

	// iterates only the VDevice-s, which are UI components
	private static class UIVDeviceIterator implements Iterator {
		Iterator iter;
		VDevice curNext = null;

		UIVDeviceIterator(Iterator _iter) {
			iter = _iter;
		}

		public boolean hasNext() {
			if (curNext==null)
				curNext = filterNext();

			return (curNext != null);
		}

		public Object next() {
			if (curNext==null)
				curNext = filterNext();

			Object res = curNext;
			curNext = null;
			return res;
		}

		/**
		 * Same look-ahead rule as LinksFilterIterator.remove: allowed only while no item is
		 * pending.
		 */
		public void remove() {
			if (curNext == null) {
				iter.remove();
				return;
			}

			throw new NullPointerException("BUG! Please call Iterator.remove() before iterator.hasNext()!");
		}

		/**
		 * A VDevice that wraps no device throws. Only those wrapping a UIComponent are returned;
		 * all others are skipped.
		 */
		private VDevice filterNext() {
			while (iter.hasNext()) {
				VDevice cur = (VDevice)iter.next();
				EibVirtualDevice vdev = cur.getVDevice();
				if (vdev==null)
					throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
				if (vdev instanceof UIComponent)
					return cur;
			}
			return null;
		}
	}

	/**
	 * Collects the ids of the VDevices that wrap a UIComponent, in container order.
	 */
	public ObjId[] getUIComponentIds() {
		Vector res = new Vector();
		Iterator iter = getUIComponents();
		while ((iter!=null) && iter.hasNext()) {
			VDevice vdev = (VDevice)iter.next();
			res.add(vdev.getId());
		}
		return (ObjId[])res.toArray(new ObjId[res.size()]);
	}

	public Iterator getUIComponents() {
		return new UIVDeviceIterator(getVDevices());
	}

	public UIComponent getUIComponent(ObjId vComponentId) {
		// Returns the wrapped UIComponent, or null if the id is unknown or wraps something else. A
		// VDevice that wraps nothing throws.
		VDevice dev = getVDevice(vComponentId);
		if (dev==null)
			return null;

		EibVirtualDevice vdev = dev.getVDevice();
		if (vdev == null)
			throw new NullPointerException("BUG! BUG! BUG! Check This code please!");

		if (vdev instanceof UIComponent)
			return (UIComponent)vdev;
		else
			return null;
	}

	/**
	 * Returns any VDevice for the id, whether or not it wraps a UI component.
	 */
	public VDevice getUIVDevice(ObjId vComponentId) {
		return getVDevice(vComponentId);
	}

	public UIComponent newUIComponent(Class componentClass) {
		return newUIComponent(componentClass, null);
	}

	public UIComponent newUIComponent(Class componentClass, Properties initProperties) {
		// The new component is wrapped in a VDevice and added to the project. When the factory
		// returns null, nothing is added.
		UIComponentImpl uic = InternalFactory.newUIComponent(componentClass, initProperties);
		if (uic!=null) {
			VDevice vdev = new VDevice(uic);
			addVDevice(vdev);
			return uic;
		}
		return null;
	}

	public boolean delUIComponent(ObjId vComponentId) {
		// onDestroy runs before the VDevice and its links are removed. A RemoteException from it
		// is logged and the removal goes on.
		UIComponent uic = getUIComponent(vComponentId);
		if (uic!=null) {
			VDevice vdev = getVDevice(vComponentId);
			try {uic.onDestroy(null);} catch (com.welrator.rmi.RemoteException re) {log.error(re);}
			vdev = removeVDevice(vdev);
			return true;
		}
		return false;
	}

	private transient HndCanvasCtrl hndCanvasCtrl = null;

	public boolean registerCanvasControlHandler(HndCanvasCtrl hndCanvasCtrl) {
		// Only one handler is held, so registering replaces the previous one and null clears it.
		// The result is always true.
		this.hndCanvasCtrl = hndCanvasCtrl;
		if (log.isDebugEnabled()) {
			log.debug("registerCanvasControlHandler( "+hndCanvasCtrl+" )");
		}
		return true;
	}

	/**
	 * Listeners are called in registration order on the caller's thread, while the list lock is
	 * held.
	 */
	public void onCanvasPageFlip(String page) {
		if (log.isDebugEnabled()) {
			log.debug("onCanvasPageFlip( '"+page+"' )");
		}
		synchronized (canvasCtrlListeners) {
			for(CanvasCtrlListener listener : canvasCtrlListeners) {
				listener.onCanvasPageFlip(page);
			}
		}
	}

	/**
	* API for Client - uses the registered canvas control handler
	*/
	public String getCurrentPageName() {
		// The handler is read once into a local. With no handler registered, the result is null.
		HndCanvasCtrl hnd = this.hndCanvasCtrl;
		if (hnd!=null) {
			try {
				return hnd.getCurrentPageName();
			}
			catch (RemoteException re) {
				log.fatal("BUG! "+re.getMessage(), re);
				return null;
			}
		}
		else
			return null;
	}

	/**
	* API for Client - uses the registered canvas control handler
	*/
	public boolean switchToPage(String page) {
		HndCanvasCtrl hnd = this.hndCanvasCtrl;
		if (hnd!=null) {
			try {
				return hnd.switchToPage(page);
			}
			catch (RemoteException re) {
				log.fatal("BUG! "+re.getMessage(), re);
				return false;
			}
		}
		else {
			return false;
		}
	}

	private transient LinkedList<CanvasCtrlListener> canvasCtrlListeners = new LinkedList();

	/**
	 * The same listener may be registered more than once, and is then called once per
	 * registration.
	 */
	public void registerCanvasCtrlListener(CanvasCtrlListener listener) {
		synchronized (canvasCtrlListeners) {
			canvasCtrlListeners.add(listener);
		}
	}

	public void unregisterCanvasCtrlListener(CanvasCtrlListener listener) {
		synchronized (canvasCtrlListeners) {
			canvasCtrlListeners.remove(listener);
		}
	}

	///////////////////////////////////////////////////////////////////

	public MacroCommand[] getMacroCommands() {
		// Collects every virtual device that implements MacroCommand, in container order. A
		// VDevice that wraps nothing throws.
		Vector res = new Vector();
		Iterator iter = getVDevices();
		while ((iter!=null) && iter.hasNext()) {
			VDevice cur = (VDevice)iter.next();

			EibVirtualDevice vdev = cur.getVDevice();
			if (vdev==null)
				throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
			if (vdev instanceof MacroCommand) {
				res.add(vdev);
			}
		}
		return (MacroCommand[])res.toArray(new MacroCommand[res.size()]);
	}

	public MacroCommand getMacroCommand(ObjId id) {
		VDevice dev = getVDevice(id);
		if (dev==null)
			return null;

		EibVirtualDevice vdev = dev.getVDevice();

		// Unknown ids and virtual devices that are not macros give null.
		if (vdev instanceof MacroCommand)
			return (MacroCommand)vdev;

		return null;
	}

	///////////////////////////////////////////////////////////////////

	public String getDisplayName() {
		return "EibPrj[ '"+name+"' ]";
	}

	public String[] dumpProject(boolean includeDevices, boolean includeGroups, boolean includeUIPeers, boolean includeVDevices) {
		// Builds a text report line by line. Each requested section lists its items, indented by
		// depth, and ends with a totals line. A blank line is added only when a later section is
		// also requested.
		StringBuilder sb = null;
		Vector res = new Vector();

		if (includeDevices) {
			res.add("=== Devices (Physical Structure) ===");

			int cntAreas = 0;
			int cntLines = 0;
			int cntDevices = 0;

			Iterator iterA = getAreas();
			while (iterA.hasNext()) {
				Area area = (Area)iterA.next();

				sb = new StringBuilder("Area: ");
				sb.append(area.getLongDisplayName());
				res.add(sb.toString());

				Iterator iterL = area.lines();
				while (iterL.hasNext()) {
					Line line = (Line)iterL.next();

					sb = new StringBuilder("    Line: ");
					sb.append(line.getLongDisplayName());
					res.add(sb.toString());

					Iterator iterD = line.getDevices();
					while (iterD.hasNext()) {
						Device dev = (Device)iterD.next();

						sb = new StringBuilder("        Device: ");
						sb.append(dev.getLongDisplayName());
						res.add(sb.toString());

						cntDevices++;
					}

					cntLines++;
				}

				cntAreas++;
			}

			res.add("=== Total Areas="+cntAreas+" Lines="+cntLines+" Devices="+cntDevices+" ===");

			if (includeGroups || includeUIPeers || includeVDevices)
				res.add("");
		}

		if (includeGroups) {
			res.add("=== Groups (Logical Structure) ===");

			int cntMain = 0;
			int cntMid = 0;
			int cntSub = 0;

			Iterator iterA = getGroups();
			while (iterA.hasNext()) {
				MainGroup main = (MainGroup)iterA.next();

				sb = new StringBuilder("Main: ");
				sb.append(main.getLongDisplayName());
				res.add(sb.toString());

				Iterator iterL = main.groups();
				while (iterL.hasNext()) {
					MidGroup mid = (MidGroup)iterL.next();

					sb = new StringBuilder("    Middle: ");
					sb.append(mid.getLongDisplayName());
					res.add(sb.toString());

					Iterator iterD = mid.groups();
					while (iterD.hasNext()) {
						SubGroup sub = (SubGroup)iterD.next();

						sb = new StringBuilder("        Sub: ");
						sb.append(sub.getLongDisplayName());
						res.add(sb.toString());

						cntSub++;
					}

					cntMid++;
				}

				cntMain++;
			}

			res.add("=== Total Groups Main="+cntMain+" Middle="+cntMid+" Sub="+cntSub+" ===");

			if (includeUIPeers || includeVDevices)
				res.add("");
		}

		if (includeUIPeers) {
			res.add("=== UI Peers (Graphical Components) ===");

			int cntVDev = 0;

			Iterator iterV = getVDevices();
			while (iterV.hasNext()) {
				VDevice dev = (VDevice)iterV.next();

				EibVirtualDevice vdev = dev.getVDevice();
				if (vdev==null)
					throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
				if (!(vdev instanceof UIComponent))
					continue;	// only UI components here

				sb = new StringBuilder("UI Peer: ");
				sb.append(dev.getLongDisplayName());
				res.add(sb.toString());

				// For each IO definition, a variable shows its value, and any other entry is
				// tagged InOut, Out or In from its producer and consumer flags. The links leaving
				// and entering that IO follow, indented further.
				Iterator iterIO = vdev.getIODefsIterator();
				while (iterIO.hasNext()) {
					EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iterIO.next();

					if (def.isVariable()) {
						sb = new StringBuilder("    Var  : ");
						sb.append(def.getName());
						sb.append('=');
						sb.append(def.getVariable());
						res.add(sb.toString());
					}
					else {
						sb = null;

						if (def.isProducer()) {
							if (def.isConsumer()) {
								sb = new StringBuilder("    InOut: ");
								sb.append(def.getName());
							}
							else {
								sb = new StringBuilder("    Out  : ");
								sb.append(def.getName());
							}
						}
						else
						if (def.isConsumer()) {
							sb = new StringBuilder("    In   : ");
							sb.append(def.getName());
						}

						if (sb!=null) res.add(sb.toString());
					}

					// getVLinks(def, null) gives the links where def is the producer;
					// getVLinks(null, def) gives those where it is the consumer.
					Iterator iterL = getVLinks(def, null);
					while (iterL.hasNext()) {
						VLink link = (VLink)iterL.next();

						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}

					iterL = getVLinks(null, def);
					while (iterL.hasNext()) {
						VLink link = (VLink)iterL.next();

						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}
				}

				cntVDev++;
			}

			res.add("=== Total UI Peers="+cntVDev+" ===");

			if (includeVDevices)
				res.add("");
		}

		if (includeVDevices) {
			res.add("=== Virtual Devices (Logic Controller) ===");

			int cntVDev = 0;

			Iterator iterV = getVDevices();
			while (iterV.hasNext()) {
				VDevice dev = (VDevice)iterV.next();

				EibVirtualDevice vdev = dev.getVDevice();
				if (vdev==null)
					throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
				// UI components were already listed in the previous section, so they are skipped
				// here.
				if (vdev instanceof UIComponent)
					continue;	// skip UI components

				sb = new StringBuilder("Virtual Device: ");
				sb.append(dev.getLongDisplayName());
				res.add(sb.toString());

				Iterator iterIO = vdev.getIODefsIterator();
				while (iterIO.hasNext()) {
					EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iterIO.next();

					if (def.isVariable()) {
						sb = new StringBuilder("    Var  : ");
						sb.append(def.getName());
						sb.append('=');
						sb.append(def.getVariable());
						res.add(sb.toString());
					}
					else {
						sb = null;

						if (def.isProducer()) {
							if (def.isConsumer()) {
								sb = new StringBuilder("    InOut: ");
								sb.append(def.getName());
							}
							else {
								sb = new StringBuilder("    Out  : ");
								sb.append(def.getName());
							}
						}
						else
						if (def.isConsumer()) {
							sb = new StringBuilder("    In   : ");
							sb.append(def.getName());
						}

						if (sb!=null) res.add(sb.toString());
					}

					Iterator iterL = getVLinks(def, null);
					while (iterL.hasNext()) {
						VLink link = (VLink)iterL.next();

						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}

					iterL = getVLinks(null, def);
					while (iterL.hasNext()) {
						VLink link = (VLink)iterL.next();

						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}
				}

				cntVDev++;
			}

			res.add("=== Total Virtual Devices="+cntVDev+" ===");
		}

		return (String[])res.toArray(new String[res.size()]);
	}

	public void checkMainGroup(Vector res, MainGroup mainGroup) {
		// Main group addresses outside 0..31 become a report line added to res; nothing is thrown.
		if ((mainGroup.getAddr()<0) || (mainGroup.getAddr()>31)) {
			res.add("Invalid address range [0..31] for Main Group: "+mainGroup.getDisplayName());
		}
	}

	public void checkMidGroup(Vector res, MidGroup midGroup) {
		// Middle group addresses must lie in 0..7.
		if ((midGroup.getAddr()<0) || (midGroup.getAddr()>7)) {
			res.add("Invalid address range [0..7] for Middle Group: "+midGroup.getDisplayName());
		}
	}

	public void checkSubGroup(Vector res, SubGroup subGroup) {
		// Sub group addresses must lie in 0..255. Example: 256 is reported.
		if ((subGroup.getAddr()<0) || (subGroup.getAddr()>255)) {
			res.add("Invalid address range [0..255] for Sub Group: "+subGroup.getDisplayName());
		}
		// A negative eibType means no type was set for the subgroup.
		if (subGroup.eibType<0) {
			res.add("EIB type is not defined for Sub Group: "+subGroup.getDisplayName());
		}
	}

	public void checkVDevice(Vector res, VDevice dev) {
	}

	public void checkModbusDev(Vector res, ModbusDev dev) {
		// Unit ids must lie in 1..255, so both 0 and 256 are reported.
		if ((dev.unitId<=0) || (dev.unitId>255)) {
			res.add("Modbus Device without valid device address: "+dev.getDisplayName());
		}

		if (dev.getModbusDef()!=null) {
			// Link errors from the device definition are appended after a heading line that names
			// the device.
			Collection<String> linkErrors = dev.getModbusDef().getLinkErrors();
			if ((linkErrors!=null) && !linkErrors.isEmpty()) {
				res.add("Modbus Device Definition XML contains Errors: "+dev.getDisplayName());
				res.addAll(linkErrors);
			}
		}
	}

	public void checkMqttCli(Vector res, MqttCli cli) {

	}

	public void checkVLink(Vector res, VLink link) {
		EibVirtualProducer producer = link.getProducer();
		// Both directions are checked as in addVLink, but problems become report lines. Here any
		// result that is not ok is reported, not only errors.
		EibVirtualConsumer
		consumer = link.getConsumer();

		if (producer==null) {
			res.add("Link without source producer: "+link.getDisplayName());
		}
		if (consumer==null) {
			res.add("Link without destination consumer: "+link.getDisplayName());
		}

		if ((producer!=null) && (consumer!=null)) {
			VarComp vc = consumer.canAttach(producer);
			if ((vc!=null) && !vc.isOk()) {
				res.add("Link Error ("+vc.getMessage()+") producer type="+producer.getOutDef()+", consumer type="+consumer.getInDef()+": "+link.getDisplayName());
			}
			vc = producer.canAttach(consumer);
			if ((vc!=null) && !vc.isOk()) {
				res.add("Link Error ("+vc.getMessage()+") producer type="+producer.getOutDef()+", consumer type="+consumer.getInDef()+": "+link.getDisplayName());
			}
		}
	}

	public void checkLoadDef(Vector res, LoadDef ld) {
		// A LoadDef must have a consumer. When the consumer is a SubGroup, that subgroup also
		// needs an EIB type with a non-negative raw type.
		EibObj eibo = ld.getConsumer();
		if (eibo==null) {
			res.add("Load Def without attached consumer (Variable/Sub Group): "+ld.getName());
			return;
		}
		if (eibo instanceof SubGroup) {
			SubGroup sg = (SubGroup)eibo;
			if ((sg.getEibType()==null) || (sg.getEibType().getRawType()<0)) {
				res.add("Load Def to Sub Group without EIB Type: "+ld.getName()+" (Sub Group: "+sg.getDisplayName()+")");
				return;
			}
		}
	}

	public String[] checkProject() {
		// Walks groups, virtual devices, Modbus devices, MQTT clients, links and load defs, in
		// that order, and returns every message collected. An empty array means no problem was
		// found.
		Vector res = new Vector();

		Iterator iterA = getGroups();
		while (iterA.hasNext()) {
			MainGroup main = (MainGroup)iterA.next();

			checkMainGroup(res, main);

			Iterator iterL = main.groups();
			while (iterL.hasNext()) {
				MidGroup mid = (MidGroup)iterL.next();

				checkMidGroup(res, mid);

				Iterator iterD = mid.groups();
				while (iterD.hasNext()) {
					SubGroup sub = (SubGroup)iterD.next();

					checkSubGroup(res, sub);
				}
			}
		}

		Iterator iter = getVDevices();
		while (iter.hasNext()) {
			VDevice dev = (VDevice)iter.next();
			checkVDevice(res, dev);
		}

		iter = getModbusDevs();
		while (iter.hasNext()) {
			ModbusDev dev = (ModbusDev)iter.next();
			checkModbusDev(res, dev);
		}

		iter = getMqttClis();
		while (iter.hasNext()) {
			MqttCli dev = (MqttCli)iter.next();
			checkMqttCli(res, dev);
		}

		iter = getVLinks();
		while (iter.hasNext()) {
			VLink vlink = (VLink)iter.next();
			checkVLink(res, vlink);
		}

		iter = getLoadDefs();
		while (iter.hasNext()) {
			LoadDef ld = (LoadDef)iter.next();
			checkLoadDef(res, ld);
		}

		return (String[])res.toArray(new String[res.size()]);
	}

	/////////////////////////////////////////////////////////////////////////

	protected HashMap roStorage = new HashMap();
	/**
	 * The read-write layer loaded from the storage file. It stays null until _storageInit, and
	 * being transient keeps it out of the project XML.
	 */
	private transient HashMap rwStorage = null;
	/**
	 * Set when a write changes the read-write layer. While it is false, storageFlush writes
	 * nothing.
	 */
	private transient boolean rwModified = false;
	/**
	 * The due time of a requested delayed flush, or -1 when none is pending.
	 */
	private transient long flushTime = -1;
	/**
	 * Starts at -1, so the first _storageTask call flushes at once.
	 */
	private transient long lastFlushTime = -1;
	private transient String storageFile = null;

	private synchronized HashMap _getROStorage() {
		if (roStorage==null) {
			roStorage = new HashMap();
		}
		return roStorage;
	}

	private synchronized HashMap _getRWStorage() {
		return rwStorage;
	}

	// flush the storage data every 10 min (1000*60*10) in the Worker Thread!
	private static final long STORAGE_AUTOFLUSH_DELAY = 1000L*60L*10L;

	/**
	* This should be called withing Worker Thread - it will call
	* storageFlush(), when the delayed flush time (set by storageFlush(long))
	* has come or STORAGE_AUTOFLUSH_DELAY has passed since the last flush.
	*/
	private void _storageTask() {
		// Called on each idle pass. Example: storageFlush(5000) at t=0 sets flushTime to 5000, and
		// the first pass at or after 5000 flushes. Without such a request, a flush happens once
		// ten minutes have passed since the last one.
		long now = System.currentTimeMillis();
		boolean flush = false;
		if ((flushTime>0) && (flushTime<=now)) {
			flush = true;
			flushTime = -1;
		}
		else
		if ((now-lastFlushTime)>=STORAGE_AUTOFLUSH_DELAY) {
			flush = true;
			flushTime = -1;
		}

		if (flush) {
			try {
				storageFlush();
			}
			catch (IOException ioe) {
				log.error("Unable to flush PersistentStorage: "+ioe.getMessage());
			}
		}
	}

	private synchronized void _storageInit(String fileprefix) {
		// Any delayed flush is cancelled and the read-write layer starts out empty.
		storageFile = storageGetFileName(fileprefix);
		flushTime = -1;	// disable!

		XStream xstream = createXStream();
		rwStorage = new HashMap();

		if (storageFile!=null) {
			InputStreamReader fin = null;
			try {

				fin = new InputStreamReader(new FileInputStream(storageFile), "UTF-8");
				rwStorage = (HashMap)xstream.fromXML(fin, rwStorage);
			}
			catch (IOException ioe) {
				log.error("Unable to init/read from Persistent Storage: "+ioe.getMessage());
				// Any read or parse error leaves an empty read-write layer, as if there were no
				// file. The file is rewritten only after a later change is flushed.
				rwStorage.clear();
				// act as there is no storage file - already set
			}
			catch (StreamException se) {
				log.error("Unable to init/read from Persistent Storage: "+se.getMessage());
				rwStorage.clear();
				// act as there is no storage file - already set
			}
			catch (Throwable e) {
				log.error("Unable to init/read from Persistent Storage: "+e.getMessage(), e);
				rwStorage.clear();
				// act as there is no storage file - already set
			}
			finally {
				if (fin != null) {
					try {
						fin.close();
					}
					catch (Exception e) {
					}
				}
			}
		}
	}

	public boolean storageImport(String filename) throws IOException {
		XStream xstream = createXStream();
		HashMap importedData = new HashMap();

		InputStreamReader fin = null;
		try {
			fin = new InputStreamReader(new FileInputStream(filename), "UTF-8");
			// Fails with IOException when the file cannot be opened. XStream errors are not caught
			// here.
			importedData = (HashMap)xstream.fromXML(fin, importedData);
		}
		finally {
			if (fin != null) {
				fin.close();
			}
		}

		boolean result = false;

		// Each entry goes through storageSet, so it lands in the read-write layer when one is open
		// and follows the same masking rules. Keys are turned into strings. The result is true if
		// at least one entry was applied.
		Iterator iter = importedData.entrySet().iterator();
		while ((iter!=null) && iter.hasNext()) {
			Map.Entry entry=(Map.Entry)iter.next();
			if (entry.getValue()==null) {
				storageSet(entry.getKey().toString(), null);
				result = true;
			}
			else
			if (entry.getValue() instanceof Serializable) {
				storageSet(entry.getKey().toString(), (Serializable)entry.getValue());
				result = true;
			}
			else {
				log.error("Unable to import in permanent storage entry "+entry.getKey()+"<->"+entry.getValue());
			}
		}

		return result;
	}

	public String storageGetFileName(String fileprefix) {
		// Example: the prefix /tmp/EIB_DB/pstorage gives /tmp/EIB_DB/pstorage.<uuid>.xml, so each
		// project UUID has its own file.
		return fileprefix+"."+getProjectUUID()+".xml";
	}

	public Object storageGet(String key) {
		// The read-write layer wins whenever it contains the key, even with a null value; a stored
		// null is how a read-only entry is hidden.
		HashMap storage = _getRWStorage();
		if ((storage!=null) && storage.containsKey(key))
			return storage.get(key);

		storage = _getROStorage();
		return storage.get(key);
	}

	public synchronized Object storageSet(String key, Serializable value) {
		HashMap rw_storage = _getRWStorage();
		HashMap ro_storage = _getROStorage();

		// While a read-write layer is open, writes never change the read-only map.
		if (rw_storage!=null) {
			if (value==null) {
				// Removing a key that exists in the read-only layer stores null instead of
				// deleting it, so storageGet returns null rather than the read-only value.
				// Example: ro holds a=1, and storageSet(a, null) puts a->null into rw, after which
				// storageGet(a) is null.
				if (ro_storage.containsKey(key)) {
					boolean masked = rw_storage.containsKey(key);
					Object result = rw_storage.put(key, null);	// emulate null removal. removed key will be removed when reading, but should be marked as null for key overriding!
					// Counts as a change if a value was replaced, or if the key was not hidden
					// before.
					if ((result != null) || !masked) {
						rwModified = true;
					}
					return result;
				}
				else {
					Object result = rw_storage.remove(key);
					if (result != null) {
						rwModified = true;
					}
					return result;
				}
			}
			else {
				Object result = rw_storage.put(key, value);
				if (result!=null) {
					// Collections and maps always count as changed, because the caller may have
					// changed the same instance in place and equals would then report no
					// difference. Other values count only when they differ.
					if ((result instanceof java.util.Collection) || (result instanceof java.util.Map)) {
						rwModified = true;
					}
					else
					if (!result.equals(value)) {
						rwModified = true;
					}
				}
				else {
					rwModified = true;
				}
				return result;
			}
		}
		else {
			// Before _storageInit, writes go to the read-only map, so they are saved with the
			// project XML and not in the storage file.
			if (value==null) {
				return ro_storage.remove(key);
			}
			else {
				return ro_storage.put(key, value);
			}
		}
	}

	public Object storageRemove(String key) {
		return storageSet(key, null);
	}

	public Object storageGet(ObjId objId,String key) {
		return storageGet(objId.toString()+'.'+key);
	}

	public Object storageSet(ObjId objId,String key,Serializable value) {
		return storageSet(objId.toString()+'.'+key, value);
	}

	public Object storageRemove(ObjId objId,String key) {
		return storageSet(objId, key, null);
	}

	public synchronized boolean storageIsModified() {
		return rwModified;
	}

	public synchronized void storageFlush() throws IOException {
		flushTime = -1;	// disable!
		// lastFlushTime is updated even when nothing needs writing, which restarts the ten-minute
		// timer.
		lastFlushTime = System.currentTimeMillis();

		if (!storageIsModified())
			return;

		HashMap storage = _getRWStorage();
		if (storage==null)
			return;

		if (storageFile==null)
			return;

		XStream xstream = createXStream();
		OutputStreamWriter fout = null;
		boolean saved = false;
		try {
			// Writes to a .new file first. Only after a complete write are the files rotated: the
			// current file becomes name~ and .new takes the real name.
			fout = new OutputStreamWriter(new FileOutputStream(storageFile+".new"), "UTF-8");

			xstream.toXML(storage, fout);

			saved = true;
		}
		catch (IOException ioe) {
			log.warn("Error saving persistent storage file! "+ioe.getMessage());
			throw ioe;
		}
		finally {
			if (fout != null) {
				fout.close();
			}
		}

		// A failed write throws before this point, so the existing file is left as it was.
		if (saved) {
			File fileOld = new File(storageFile+"~");
			if (fileOld.exists())
				fileOld.delete();
			File file = new File(storageFile);
			if (file.exists())
				file.renameTo(fileOld);
			file = new File(storageFile);
			File newFile = new File(storageFile+".new");
			newFile.renameTo(file);
			rwModified = false;
		}
	}

	public void storageFlush(long delayMillis) {
		// Zero or a negative delay flushes now and only logs errors. A positive delay just
		// schedules the flush for the worker's storage task, replacing any earlier due time.
		if (delayMillis<=0) {
			try {
				storageFlush();
			}
			catch (IOException ioe) {
				log.error("Unable to flush storage!", ioe);
			}
		}
		else {
			flushTime = System.currentTimeMillis()+delayMillis;
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Static, so a factory set through any project applies to every Project in the JVM.
	 */
	private static transient EibConnectionFactory eibConnectionFactory = null;

	public void setEibConnectonFactory(EibConnectionFactory eibConnectionFactory) {
		Project.eibConnectionFactory = eibConnectionFactory;
	}

	public EibConnection openConnection() {
		if (eibConnectionFactory!=null) {
			return eibConnectionFactory.openConnection();
		}
		EibConnection con = null;
		EibInterface[] ifaces;
		try {
			// Without a factory, the first interface found that supports EMI1 and accepts it as
			// the active type is returned. Any other connection is closed and the next interface
			// tried. null means no interface was usable.
			ifaces = EibBus.findInterfaces();

			for (int i=0; (ifaces!=null) && (i<ifaces.length); i++) {
				EibInterface iface = ifaces[i];
				log.info("Found EIB Interface: "+iface.getName());
				con = iface.connect();

				if (con instanceof EibConnectionImpl) {
					((EibConnectionImpl)con).setCloseIfNoPower(true);
				}

				// EMI1
				if ((con.getSupportedEmiTypes() & EibConnection.EMI1)!=0) {
					if (con.setActiveEmiType(EibConnection.EMI1)) {
						return con;
					}
					log.error("Unable to set Active EMI Type to EMI1! Close Connection!");
					con.close();
					con = null;
				}
				else {
					log.debug("EMI1 is not supported! Close connection!");
					con.close();
					con = null;
				}
			}
		}
		catch (Exception e) {
			// An exception ends the scan. A connection opened during the scan is closed and null
			// returned.
			log.error("Unable to open connection: "+e.getMessage(), e);
			if (con != null) {
				try {
					con.close();
				} catch (Exception ex) {
				}
				con = null;
			}
		}
		return con;
	}

	private static void dumpThreadStates() {
		try {
			// Prints the stack of every live thread to standard output, each preceded by a log
			// line.
			Map states = Thread.getAllStackTraces();
			Iterator iter = states.values().iterator();
			while ((iter!=null) && iter.hasNext()) {
				StackTraceElement[] traces = (StackTraceElement[])iter.next();

				log.info("============== Active Thread StackTrace ==============");
				for (int i=0; (traces!=null) && (i<traces.length); i++) {
					System.out.println(traces[i].toString());
				}
			}
		}
		catch (Throwable th) {
			log.error("Unable to dump thread states!", th);
		}
	}

	public static void main(String[] args) {
		// Manual test harness. It loads a project file (a default path or the first argument),
		// opens storage, wires a test consumer and a test producer to fixed object ids, builds a
		// demo control system, saves a copy and starts the worker with auto-reconnect.
		String testFile = "/tmp/EIB_DB/sample.prj.xml";

		if(args.length > 0 ){
			testFile = args[0];
		}
		Project test = null;
		try {
			test = loadProject(testFile);
			test._storageInit("/tmp/EIB_DB/pstorage");

			System.out.println("=LOADED PROJECT========");
			System.out.println(test.toString());
			System.out.println("\n");
		}
		catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// assign consumer
		TestConsumer tstConsumer = new TestConsumer();

		DeviceObject devObj = (DeviceObject)test.get(new ObjId(557240));
		if (devObj!=null) {
			devObj.addConsumer(tstConsumer);
		}
		else {
			System.out.println("No DeviceObject with this ID");
		}

		// test producer
		TestProducer tstProducer = new TestProducer();

		devObj = (DeviceObject)test.get(new ObjId(557242));
		if ((devObj!=null) && devObj.isConsumer()) {
			tstProducer.addConsumer(devObj.getConsumer());
			System.out.println("Add consumer "+devObj.getDisplayName()+" to the testProducer!");
		}
		else {
			System.out.println("No DeviceObject with this ID");
		}

		// create controlling system
		DeviceObject roomTemperature = (DeviceObject)test.get(new ObjId(69324));
		DeviceObject upDownCtrl = (DeviceObject)test.get(new ObjId(71340));
		DeviceObject heaterLoad = (DeviceObject)test.get(new ObjId(557242));
		DeviceObject coolerLoad = (DeviceObject)test.get(new ObjId(557278));
		try {
			CtrlDemo.createControlSystem(test, upDownCtrl, roomTemperature, heaterLoad, coolerLoad);
		}
		catch (EibException ex) {
			ex.printStackTrace();
		}

		try {
			test.saveProject("/tmp/tst.xml");
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}

		if (!test.start(true)) {
			System.out.println("Unable to start Worker Thread!");
			dumpThreadStates();
			return;
		}

		// Reads single keys from standard input: q or x in either case quits, p polls the room
		// temperature object, and 1, 2, 3 and s send sample values through the test producer.
		try {
			while (true) {
				int b = 0;
				try {
					b = System.in.read();
				}
				catch (java.io.IOException ioe) {
					break;
				}

				if ((b=='q') || (b=='x') || (b=='Q') || (b=='X'))
					break;

				switch (b) {
					case 'p':
						if (roomTemperature!=null)
							roomTemperature.pollData();
						break;

					case '1':
						tstProducer.set(new Double(128.128));
						break;
					case '2':
						tstProducer.set(new String("128.128"));
						break;
					case '3':
						tstProducer.set(new String("true"));
						break;
					case 's':
						tstProducer.set(new Integer(128));
						break;
					default:
						break;
				}
			}

			test.stop();
		}
		catch (Exception e) {
			e.printStackTrace();
			test.stop();
		}

		// Exercises the storage layers after stopping: it prints three keys, sets two values,
		// removes or hides the third and flushes.
		System.out.println("baba.yaga=" + test.storageGet("baba.yaga"));
		System.out.println("baba.int=" + test.storageGet("baba.int"));
		System.out.println("baba.dbl=" + test.storageGet("baba.dbl"));

		test.storageSet("baba.yaga", "Garga Roshava");
		test.storageSet("baba.int", new Integer(123));
		test.storageSet("baba.dbl", null);

		try {
			test.storageFlush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		dumpThreadStates();
	}

	/**
	 * A queued bus request. Null data means a group read request instead of a write.
	 */
	private static class WaitSend {
		EibAddr addr;
		EibData data;

		WaitSend(EibAddr _addr, EibData _data) {
			addr = _addr;
			data = _data;
		}
	}

	/**
	 * Runs the bus loop on its own thread and receives telegrams as the connection's data handler.
	 * syncWakeup guards both queues and wakes the loop whenever either gets an entry.
	 */
	private class Worker implements Runnable, HandlerData {
		Integer syncWakeup = new Integer(0);

		LinkedList receivedMessages = new LinkedList();
		LinkedList waitSendMessages = new LinkedList();

		boolean autoReconnect = false;
		boolean running = false;

		Worker(boolean autoReconnect) {
			this.autoReconnect = autoReconnect;

			// A connection present at construction is prepared here with the same address sequence
			// used on reconnect. It is then registered for data and switched to link mode with the
			// stored rate and send delay.
			if (con!=null) {
				try {
					BCU.clrAllAddrs(con);
					Thread.sleep(100);
					BCU.getMaskVer(con);
					Thread.sleep(100);

					con.setLocalAddress(getEibLocalAddress(), true);
					Thread.sleep(100);
				}
				catch (IOException ex) {
					log.error("Unable to Clear EIB Addresses!", ex);
				}
				catch (InterruptedException ie) {
					log.error("Thread is interrupted!");
				}

				con.addDataHandler(this);
				con.setActiveMode(EibConnection.MODE_LINK);
				con.setTransmissionRate((int)getEibTransmissionRate());
				con.setSendDelay(getEibSendDelay());
			}
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public void run() {
			synchronized (this) {
				running = true;
			}

			// After a connection loss, a reconnect is tried when this counter reaches zero, that
			// is on the fifth idle pass, counting the one that noticed the loss.
			int reconnectIdleTimeout = 5;

			log.fatal("Starting...");
			ProjectShell.registerProject(Project.this);

			synchronized (syncWakeup) {
				receivedMessages.clear();
				waitSendMessages.clear();
			}

			// Unregister All Idle CtrlIface-s.
			unregisterIdleAll();

			// CTRL_Start is sent after the idle registry is cleared, followed by an up or down
			// event that matches the current connection state.
			sendEvent(CtrlIface.CTRL_Start, Project.this);	// start

			if ((con!=null) && con.isConnected()) {
				sendEvent(CtrlIface.CTRL_EibConUp, Project.this);	// connected
			}
			else {
				sendEvent(CtrlIface.CTRL_EibConDown, Project.this);	// disconnected
			}

			log.info("Started!");

			boolean doIdleTask = false;
			long lastIdleTask = System.currentTimeMillis();

			while (running && !Thread.interrupted()) {
				LPDU curReceived = null;
				WaitSend curToSend = null;

				// Example: last idle pass at t=0 and now t=600 give a delta of 600, so the loop
				// waits at most 400 ms. Once t is 1000 or more, the idle branch runs.
				long idleDelta = Math.abs(System.currentTimeMillis()-lastIdleTask);	// abs - in case the system time goes back
				if (idleDelta>=1000L) {
					doIdleTask = true;
				}
				else {
					doIdleTask = false;
				}

				synchronized (syncWakeup) {
					// Received telegrams are taken before queued sends, one item per pass. The
					// loop waits only when both queues are empty and no idle work is due.
					if (!receivedMessages.isEmpty()) {
						curReceived = (LPDU)receivedMessages.removeFirst();
					}
					else
					if (!waitSendMessages.isEmpty()) {
						curToSend = (WaitSend)waitSendMessages.removeFirst();
					}
					else {
						// the time to sleep is exactly the rest - only one second for idle task!
						try {
							// After a wait, whether it timed out or was woken by a new item, the
							// loop starts over. The next pass recomputes doIdleTask from the
							// clock.
							if (!doIdleTask) {
								syncWakeup.wait(1000L-idleDelta); // sleep till the next idle task interval...
								doIdleTask = true;
								continue;
							}
						}
						catch (InterruptedException ie) {
							log.warn("Thread is Interrupted!");
							// An interrupt during the wait, such as the one stop() sends, ends the
							// loop.
							break;
						}
					}
				}

				// do it here, also if there are messages in received or send queues!
				if (doIdleTask) {
					// A connection that dropped or left link mode is closed and detached from
					// EibNet, and CTRL_EibConDown is sent.
					if (con!=null) {
						boolean recon = false;
						if (!con.isConnected()) {
							recon = true;
						}
						else
						if (con.getActiveMode()!=EibConnection.MODE_LINK) {
							log.info("EIB Connection active mode is NOT MODE_LINK! Force reconnect!");
							recon = true;
						}

						if (recon) {
							if (log.isDebugEnabled())
								log.debug("Idle: try to gracefully close EIB connection!");
							con.removeDataHandler(this);
							try {con.close();}catch (Exception e) {}
							sendEvent(CtrlIface.CTRL_EibConDown, Project.this);	// disconnected
							con = null;

							// Notify EibNet (virtual connection)
							if (eibNetServer!=null)
								eibNetServer.setEib(null);

							if (log.isDebugEnabled())
								log.debug("Idle: gracefully close EIB connection! DONE!");
							reconnectIdleTimeout = 5;
						}
					}
					if (con==null) {
						// Without autoReconnect, losing the connection stops the worker.
						if (autoReconnect==false) {
							log.info("Idle task detects that EibConnection is closed & autoReconnect=false -> Stop Worker!");
							break;
						}

						if (--reconnectIdleTimeout<=0) {
							reconnectIdleTimeout = 5;
							// if port is closed - open it again!
							con = openConnection();
							// A fresh connection gets the address setup sequence, the data
							// handler, link mode, rate and delay, then CTRL_EibConUp and
							// reattachment to EibNet. Any failure closes it, and the next try
							// comes after another five idle passes.
							if (con!=null) {
								try {
									BCU.clrAllAddrs(con);
									try {
										Thread.sleep(100);
									}
									catch (InterruptedException ex) {
										log.warn("Thread is Interrupted!");
										// This break leaves the main loop, so an interrupt during
										// a reconnect ends the worker.
										break;
									}
									BCU.getMaskVer(con);
									try {
										Thread.sleep(100);
									}
									catch (InterruptedException ex) {
										log.warn("Thread is Interrupted!");
										break;
									}
									con.setLocalAddress(getEibLocalAddress(), true);
									try {
										Thread.sleep(100);
									}
									catch (InterruptedException ex) {
										log.warn("Thread is Interrupted!");
										break;
									}
								}
								catch (IOException ex) {
									if (log.isDebugEnabled()) {
										log.warn("Unable to Clear old EIB Addresses and set new one on fresh EIB connection! Close connection, we will try again after 5 idle cycles!", ex);
									}
									else {
										log.warn("Unable to Clear old EIB Addresses and set new one on fresh EIB connection! Close connection, we will try again after 5 idle cycles!");
									}
									try {con.close();}catch (Exception e) {}
									con = null;
									// continue skips this pass's idle work and the lastIdleTask
									// update, so the idle branch runs again on the very next pass.
									continue;
								}

								con.addDataHandler(this);
								if (!con.setActiveMode(EibConnection.MODE_LINK)) {
									log.warn("Unable to set EIB active mode to MODE_LINK! Close connection, we will try again after 5 idle cycles!");
									try {con.close();}catch (Exception e) {}
									con.removeDataHandler(this);
									con = null;
									continue;
								}
								con.setTransmissionRate((int)getEibTransmissionRate());
								con.setSendDelay(getEibSendDelay());
								sendEvent(CtrlIface.CTRL_EibConUp, Project.this);	// connected

								// Notify EibNet (virtual connection)
								if (eibNetServer!=null)
									eibNetServer.setEib(con);
							}
						}
					}

					// Idle work runs about once a second, even while the queues are busy: idle
					// handlers, then the storage flush check, then the logger flush check.
					lastIdleTask = System.currentTimeMillis();
					executeIdle();
					_storageTask();
					_loggerTask();
				}
				if (curReceived != null) {
					// Only telegrams whose group address is registered to a SubGroup are handled;
					// others are dropped. Write, response and read request are routed by APCI, and
					// exceptions from the subgroup are logged.
					EibObj dstObj = get(curReceived.dstAddr);
					if (dstObj instanceof SubGroup) {
						SubGroup dstSubGroup = (SubGroup)dstObj;

						try {
							switch (curReceived.npdu.apci) {
								case NPDU.APCI_RESPONSE:	// group value response
									(dstSubGroup).onReadResponse(new EibDataRaw(curReceived.npdu));
									break;
								case NPDU.APCI_WRITE:	// group value write
									(dstSubGroup).onWrite(new EibDataRaw(curReceived.npdu));
									break;
								case NPDU.APCI_READ:	// group value read
									(dstSubGroup).onReadRequest();
									break;
							}
						}
						catch (Throwable e) {
							log.error("Exception in Application Level: "+e.getMessage(), e);
						}
					}

					curReceived = null;
				}
				if (curToSend!=null) {
					// A queued item is discarded, not kept, when the bus is down at the moment of
					// sending.
					if ((con!=null) && con.isConnected()) {
						try {
							if (curToSend.data!=null) {
								if (log.isDebugEnabled())
									log.debug("Project > EIB["+curToSend.addr+"] := "+curToSend.data);
								con.groupValueWrite(curToSend.addr, curToSend.data);
							}
							else {
								if (log.isDebugEnabled())
									log.debug("Project > EIB["+curToSend.addr+"] read request!");
								con.groupValueReadRequest(curToSend.addr);
							}
						}
						catch (Throwable e) {
							log.error("Exception sending to EIB: "+e.getMessage(), e);
						}
					}
					else {
						log.info("EIB Connection is Down! Skip sending data on bus!");
					}

					curToSend = null;
				}
			}

			// This cleanup runs whichever way the loop ended. Both queues are emptied so stale
			// items are never sent on a later start.
			ProjectShell.unregisterProject(Project.this);

			synchronized (this) {
				running = false;
			}
			synchronized (syncWakeup) {
				receivedMessages.clear();
				waitSendMessages.clear();
			}

			log.info("Stopped!");
		}

		public boolean onData(LPDU message) {
			// Accepted only while running, and only for data frames with a data NPDU sent to a
			// group address. true means the telegram was queued for the loop.
			if (running && (message.isDataFrame() || message.isExtDataFrame()) && message.npdu.isData()) {
				if (!message.dstAddr.isGroupAddress()) {
					return false;	// only Group Addressed Messages Supported!
				}

				// lock a queue here!
				synchronized (syncWakeup) {
					receivedMessages.addLast(message);
					syncWakeup.notify();
				}
				return true;
			}
			else {
				return false;
			}
		}

		public boolean writeGroupData(EibAddr addr, EibData data) {
			// Refuses and returns false while the bus is down, so nothing is queued for later.
			if ((con!=null) && con.isConnected()) {
				// lock a queue here!
				synchronized (syncWakeup) {
					waitSendMessages.addLast(new WaitSend(addr,data));
					syncWakeup.notify();
				}
				return true;
			}
			else {
				return false;
			}
		}

		public boolean readGroupDataRequest(EibAddr addr) {
			if ((con!=null) && con.isConnected()) {
				// lock a queue here!
				synchronized (syncWakeup) {
					waitSendMessages.addLast(new WaitSend(addr,null));
					syncWakeup.notify();
				}
				return true;
			}
			else {
				return false;
			}
		}
	}

	/**
	 * The worker thread replaces con during reconnects, and start and stop replace it too. Users
	 * check it for null and for a live connection before each use.
	 */
	private transient EibConnection con = null;
	private transient Worker worker = null;
	private transient Thread workerThread = null;

	// EibNet support
	private transient EibNetServer2 eibNetServer = null;
	private transient Scheduler scheduler = null;
	private transient BacNetServer2 bacNetServer = null;

	public final synchronized boolean start(boolean autoReconnect) {
		if (log.isDebugEnabled()) {
			log.debug("EibProject.start() is called!");
		}

		// Starting a project that is already running does nothing and reports success.
		if (isRunning()) {
			if (log.isDebugEnabled()) {
				log.debug("EibProject.start(): project is already running!");
			}
			return true;
		}

		rtLogCtrl(1, null);	// start the loggers

		// With autoReconnect the project starts even without a bus connection, and the worker
		// keeps trying to open one.
		con = openConnection();

		if (!autoReconnect && ((con==null) || !con.isConnected())) {
			rtLogCtrl(2, null);	// stop the loggers
			if (log.isDebugEnabled()) {
				log.debug("EibProject.start(): project cannot be started! autoReconnect is false! and connectoin cannot be estabilished!");
			}
			return false;
		}

		// The EibNet and BACnet servers are created once per project and reused across restarts. A
		// BACnet construction failure leaves bacNetServer null, and the project runs without it.
		if (eibNetServer==null) {
			eibNetServer = new EibNetServer2Impl();
		}
		eibNetServer.setEib(con);

		if (bacNetServer==null) {
			try {
				this.bacNetServer = new BacNetServer2(this);
				this.bacNetServer.setInterfaceAddress(this.bacNetInterfaceAddress);
			}
			catch (Throwable th) {
				this.log.error("Unable to initialize BACnet Server: "+th.getMessage(), th);
			}
		}

		/* create the virtual links */
		Iterator iter = this.getVLinks();
		while (iter.hasNext()) {
			VLink link = (VLink)iter.next();
			if (!link.createLink()) {
				log.error("Unable to create LINK! "+link);
			}
		}

		// start thread
		worker = new Worker(autoReconnect);
		workerThread = new Thread(worker, "Project.Worker");
		workerThread.start();

		// start scheduler (one left by a worker that ended with the bus is stopped first)
		if (scheduler!=null) scheduler.stop();
		scheduler = new Scheduler(this);
		scheduler.start();

		// start rmi support
		rmiStart(-1);

		// Servers start only if they are enabled in storage. Later setter calls start or stop them
		// while the project runs.
		if (getEibNetServerEnabled()) {
			// start accepting connections...
			eibNetServer.start();
		}

		if ((bacNetServer!=null) && getBacNetServerEnabled()) {
			// start accepting connections...
			try {
				bacNetServer.start();
			}
			catch (Throwable t) {
				this.log.error("Unable to start BACnet Server: "+t.getMessage(), t);
			}
		}

		rtLog(0, this, "Project( '"+getName()+"' ).START");
		if (log.isDebugEnabled()) {
			log.debug("EibProject.start() Done!");
		}
		return true;
	}

	public final boolean stop() {
		// Not synchronized as a whole. The scheduler and servers are stopped first, the worker is
		// flagged under the lock, and the connection is put into application mode, closed, and the
		// thread interrupted and joined. Events, storage flush, timer shutdown and logger stop
		// come last.
		if (log.isDebugEnabled()) {
			log.debug("EibProject.stop() is called!");
		}

		// stop scheduler
		if (scheduler!=null) {
			scheduler.stop();
			scheduler = null;
		}

		// stop accepting connections...
		if (eibNetServer!=null) {
			eibNetServer.setEib(null);
			eibNetServer.stop();
		}

		// stop accepting connections...
		if (bacNetServer!=null) {
			bacNetServer.stop();
		}

		// stop rmi support
		rmiStop();

		synchronized (this) {
			// When no worker is running, stop returns here once the services are down, without
			// CTRL_Stop, a storage flush or stopping the loggers.
			if (worker == null)
				return true;
			if (!worker.isRunning())
				return true;
			// Clearing running makes the loop leave at its next check, and the interrupt below
			// wakes it from a wait.
			worker.running = false;
		}

		rtLog(0, this, "Project( '"+getName()+"' ).STOP");

		try {
			if (con!=null) { // switch to Application mode, instead of simple close the connection...
				if (log.isDebugEnabled()) {
					log.debug("EibProject.stop(): Switch EIB Connection to MODE_APPLICATION.");
				}
				con.setActiveMode(EibConnection.MODE_APPLICATION);
			}
		}
		catch (Exception e) {
			log.error("EibProject.stop(): Exception when switching EIB Conection to MODE_APPLICATION.", e);
		}
		if (con!=null) {
			if (log.isDebugEnabled()) {
				log.debug("EibProject.stop(): Closing EIB Connection.");
			}
			con.close();
		}

		if (log.isDebugEnabled()) {
			log.debug("EibProject.stop(): Stoping worker thread.");
		}
		try {
			workerThread.interrupt();
			// join waits for the worker's cleanup, so its queues are empty and it has left
			// ProjectShell before the stop event goes out.
			workerThread.join();
		}
		catch (Exception e) {
			log.error("Error stopping worker thread! "+e, e);
		}

		synchronized (this) {
			worker = null;
			workerThread = null;
		}

		con = null;

		if (log.isDebugEnabled()) {
			log.debug("EibProject.stop(): Sending CTRL_Stop event to all components.");
		}
		sendEvent(CtrlIface.CTRL_Stop, this);	// stop

		if (log.isDebugEnabled()) {
			log.debug("EibProject.stop(): Flushing persistent storage.");
		}
		try {
			storageFlush();
		}
		catch (IOException ioe) {
			log.error("Error flushing persistent storage: "+ioe.getMessage(), ioe);
		}

		if (log.isDebugEnabled()) {
			log.debug("EibProject.stop(): Shutdown EIB Timers.");
		}
		// EibTimer is shut down through a static call, not per project.
		EibTimer.shutdownTimer();

		rtLogCtrl(2, null);	// stop the loggers

		if (log.isDebugEnabled()) {
			log.debug("EibProject.stop() Done!");
		}
		return true;
	}

	public final synchronized boolean isRunning() {
		// A worker that ended by itself, for example after losing the bus without autoReconnect,
		// makes this false while the worker field is still set.
		return ((worker != null) && worker.isRunning());
	}

	/**
	 * Only queues the write. It is sent later by the worker thread, and false means the project is
	 * not running, the bus is not connected (nothing is queued) or an argument is null.
	 */
	public final synchronized boolean writeGroupData(SubGroup group, EibData data) {
		if ((group == null) || (data == null))
			return false;

		if (isRunning()) {
			EibAddr addr = group.getGroupAddress();
			return worker.writeGroupData(addr, data);
		}
		else {
			return false;
		}
	}

	/**
	 * Queues a read request (null data) under the same conditions as writeGroupData.
	 */
	public final synchronized boolean readGroupDataRequest(SubGroup group) {
		if (group == null)
			return false;

		if (isRunning()) {
			EibAddr addr = group.getGroupAddress();
			return worker.readGroupDataRequest(addr);
		}
		else {
			return false;
		}
	}

	public final DeviceConnection connectToDevice(Device dev, boolean keepAlive) throws IOException {
		if (dev == null)
			throw new NullPointerException("dev == null");

		// Delegates with the device's physical address.
		return connectToDevice(dev.getAddress(), keepAlive);
	}

	public final synchronized DeviceConnection connectToDevice(EibAddr addr, boolean keepAlive) throws IOException {
		if (addr == null)
			throw new NullPointerException("dev.EibAddr == null");

		// Needs a physical address, a running project and a connected bus; otherwise it throws.
		if (addr.isGroupAddress())
			throw new NullPointerException("EibAddr is group address!");

		if (!this.isRunning())
			throw new IOException("project is not running!");

		if ((con!=null)&&con.isConnected())
			return con.connectToDevice(addr, keepAlive);
		else
			throw new IOException("EibConnection is not valid, or is not connected!");
	}

	// only send events through the Project

	private transient long prevEventHint = -1;

	public void sendEvent(int event, Object data) {
		long hint;

		synchronized (this) {
			hint = System.currentTimeMillis(); // the hint always increases, also if the clock goes back
			if (hint<=prevEventHint) {
				hint = prevEventHint+1;
			}
		}

		// Example: with prevEventHint at 5000 and the clock still at 4990, the hint becomes 5001.
		sendEvent(hint, event, data, 32);
	}

	protected void sendEvent(long hint, int event, Object data, int ttl) {
		synchronized (this) {
			// A hint that is not above the last one sent is dropped, so repeating a hint delivers
			// nothing.
			if (hint<=prevEventHint)
				return;	// old hint - don't send it!
			else
				prevEventHint = hint;
		}

		// send CtrlIface
		Iterator iter = getAreas();
		// Delivery order: areas, main groups, virtual devices, namespaces, load defs, external
		// devices, serial comms, Modbus devices, MQTT clients and Vantage definitions. IR remotes
		// and links get nothing from here. An exception from one receiver is logged and the rest
		// still get the event.
		while ((iter!=null) && iter.hasNext()) {
			Area area = (Area)iter.next();

			try {
				area.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		iter = getGroups();
		while ((iter!=null) && iter.hasNext()) {
			MainGroup group = (MainGroup)iter.next();

			try {
				group.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		iter = getVDevices();
		while ((iter!=null) && iter.hasNext()) {
			VDevice vdev = (VDevice)iter.next();

			try {
				vdev.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		iter = getNamespaces();
		while ((iter!=null) && iter.hasNext()) {
			Namespace namespace = (Namespace)iter.next();

			try {
				namespace.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		iter = getLoadDefs();
		while ((iter!=null) && iter.hasNext()) {
			LoadDef loadDef = (LoadDef)iter.next();

			try {
				loadDef.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		// Send events to external devices...
		iter = getExtDevices();
		while ((iter!=null) && iter.hasNext()) {
			ExtDevice extdev = (ExtDevice)iter.next();

			try {
				extdev.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		// Send events to SerialComm's...
		iter = getSerialComms();
		while ((iter!=null) && iter.hasNext()) {
			SerialComm sc = (SerialComm)iter.next();

			try {
				sc.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		// Send events to Modbus devices
		iter = getModbusDevs();
		while ((iter!=null) && iter.hasNext()) {
			ModbusDev md = (ModbusDev)iter.next();

			try {
				md.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		// Send events to MQTT clients
		iter = getMqttClis();
		while ((iter!=null) && iter.hasNext()) {
			MqttCli md = (MqttCli)iter.next();

			try {
				md.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		// Send events to Vantages
		iter = getVantages();
		while ((iter!=null) && iter.hasNext()) {
			VanDef vd = (VanDef)iter.next();

			try {
				vd.onCtrl(hint, event, data, ttl);
			}
			catch (Throwable th) {
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
	}

	/////////////////////////////////////
	////// Idle List support ////////////
	/////////////////////////////////////

	private transient String idleMutex = "IdleMutex";
	/**
	 * A HashSet, so registering the same handler twice keeps one entry, and the order in which
	 * idle handlers run is not defined.
	 */
	private transient HashSet<CtrlIface> idleRegistry = new HashSet(128); // 128 as initial, could be changed...
	private transient LinkedList<CtrlIface> idle4Add = new LinkedList();
	private transient LinkedList<CtrlIface> idle4Del = new LinkedList();

	/**
	 * Register a CtrlIface for Idle notifications.
	 * @param iface The CtrlIface
	 */
	public void registerIdle(CtrlIface iface)
	{
		synchronized (idleMutex)
			{
			if (idleRegistry != null)
				{
				idleRegistry.add(iface);
				}
			else
				{
				// Example: unregistering and then registering during a run leaves the handler only
				// in idle4Add, so it ends up registered.
				idle4Del.remove(iface); // in case it was del and not executed...
				idle4Add.add(iface);
				}
			}
	}

	/**
	 * UnRegister a CtrlIface for Idle notifications.
	 * @param iface The CtrlIface
	 */
	public void unregisterIdle(CtrlIface iface)
	{
		synchronized (idleMutex)
			{
			if (idleRegistry != null)
				{
				idleRegistry.remove(iface);
				}
			else
				{
				idle4Del.add(iface);
				idle4Add.remove(iface); // in case it was add and not executed...
				}
			}
	}

	private void unregisterIdleAll()
	{
		synchronized (idleMutex)
			{
			// Must not be called while the idle handlers run, because the registry is then null.
			if (idleRegistry == null)
				throw new NullPointerException("BUG! BUG! BUG! Cannot call unregisterIdleAll() from idle function!!!!!");
			idleRegistry.clear();
			}
	}

	private transient long idleCallsCount = 0;
	private transient long idleCallsTime = 0;

	private void executeIdle()
	{
		long start = System.currentTimeMillis();

		HashSet<CtrlIface> ir;

		synchronized (idleMutex)
			{
			ir = idleRegistry;
			idleRegistry = null; // while executing, (un)registrations go to idle4Add/idle4Del
			}

		// this can be VERY LONG (in case of many sockets, etc...)
		Iterator<CtrlIface> iter = ir.iterator();
		// A handler returning false is dropped. One that throws is logged and kept.
		while (iter.hasNext()) {
			CtrlIface ci = iter.next();

			try {
				// if not asks for continuing - deregister it!
				if (ci.onIdle() == false)
					iter.remove();
			}
			catch (Throwable th) {
				log.error("executeIdle error on upper layer: "+th.getMessage(), th);
			}
		}

		synchronized (idleMutex)
			{
			idleRegistry = ir; // restore the registry
			// apply the (un)registrations made while executing
			for (CtrlIface ci : idle4Del)
				idleRegistry.remove(ci);
			// Deletions are applied before additions, so a handler present in both lists ends up
			// registered.
			for (CtrlIface ci : idle4Add)
				idleRegistry.add(ci);

			idle4Del.clear();
			idle4Add.clear();
			}

		long end = System.currentTimeMillis();
		idleCallsTime += (end - start);
		idleCallsCount++;

		// Every 250th run logs the count, the total seconds and the average milliseconds per run.
		// Example: 250 runs taking 5000 ms in total report Time=5s Avg=20ms/call.
		if ((idleCallsCount % 250 == 0) && log.isInfoEnabled())
			log.info("Idle Cnt="+idleCallsCount+" Time="+(idleCallsTime / 1000L)+"s Avg="+(idleCallsTime / idleCallsCount)+"ms/call");
	}
}
