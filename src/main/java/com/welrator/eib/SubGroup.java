package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.data.EibTypeDef;
import com.welrator.tp.comp.Logger;

import java.util.Iterator;

/**
 * A group address ("main/mid/sub", sub 0..255) in a middle group. It is a producer of the values
 * the bus carries for it (onWrite, onReadResponse) and a consumer of values that virtual
 * producers send to it: those go on the bus (Project.writeGroupData) and to its own consumers.
 * eibType is the KNX datapoint code (e.g. 0x0901 for 9.001, 0x09FF for the main type 9); below 0
 * means undefined, and values then travel as raw EibData.
 */
public class SubGroup extends EibObj implements EibVirtualProducer, EibVirtualConsumer {
	private static final long serialVersionUID = 1L;
	protected static final Logger log = Logger.getLogger(SubGroup.class);

	protected String			name;
	protected String			descr;
	protected int				addr;
	protected int				eibType = -1;

	private transient EibTypeDef	typeDef = null;
	private transient int			typeDefOf = -1;
	private transient ProducerHelper	out = null;
	private transient In			in = null;

	public SubGroup(String _name, String _descr, int _addr) {
		super(ObjId.genId());
		name = _name;
		descr = _descr;
		addr = _addr;
		postInit();
	}

	/**
	 * The consumer side: data from attached producers is sent by send().
	 */
	private class In extends ConsumerHelper {
		In() {
			super(SubGroup.this, null);
		}

		public VarDef getInDef() {
			return SubGroup.this.getInDef();
		}

		protected void onData(long hint, Object data) {
			send(hint, data);
		}
	}

	@Override
	protected synchronized void postInit() {
		if (out == null) out = new ProducerHelper(this, getOutDef(), null, false);
		if (in == null) in = new In();
		super.postInit();
	}

	public MidGroup getMidGroup() {
		EibObj p = getParent();
		return (p instanceof MidGroup) ? (MidGroup) p : null;
	}

	public MainGroup getMainGroup() {
		MidGroup mid = getMidGroup();
		return (mid != null) ? mid.getMainGroup() : null;
	}

	/**
	 * null unless the group sits in a middle group inside a main group.
	 */
	public EibAddr getGroupAddress() {
		MidGroup mid = getMidGroup();
		MainGroup main = (mid != null) ? mid.getMainGroup() : null;
		if (main == null) return null;
		return new EibAddr(true, main.addr, mid.addr, addr);
	}

	protected void registerAddress() {
		Project prj = getProject();
		if (prj != null) prj.registerAddress(getGroupAddress(), this);
	}

	protected void unregisterAddress() {
		Project prj = getProject();
		if (prj != null) prj.unregisterAddress(getGroupAddress());
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		name = _name;
		notify(1);
	}

	public String getDescr() {
		return descr;
	}

	public int getAddr() {
		return addr;
	}

	public void setAddr(int _addr) throws EibDuplicateAddressException {
		if (addr == _addr) return;
		MidGroup mid = getMidGroup();
		if ((mid != null) && (mid.getGroupByAddr(_addr) != null))
			throw new EibDuplicateAddressException("Sub Group address " + _addr + " is duplicated!");
		unregisterAddress();
		addr = _addr;
		registerAddress();
		notify(3);
	}

	public int getEibTypeCode() {
		return eibType;
	}

	public void setEibType(int _eibType) {
		eibType = _eibType;
		out.setOutDef(getOutDef());
		notify(4);
	}

	/**
	 * The datapoint definition for eibType, or null when it is undefined or unknown. A subtype the
	 * catalogue lacks falls back to its main type.
	 */
	public synchronized EibTypeDef getEibTypeDef() {
		if (eibType < 0) return null;
		if ((typeDef == null) || (typeDefOf != eibType)) {
			typeDef = findType(EibTypeDef.Helper.getRootTypes().iterator(), eibType);
			if (typeDef == null) {
				Iterator iter = EibTypeDef.Helper.getRootTypes().iterator();
				while (iter.hasNext()) {
					EibTypeDef td = (EibTypeDef) iter.next();
					if (((td.getEibType() >> 8) & 0xff) == ((eibType >> 8) & 0xff)) {
						typeDef = td;
						break;
					}
				}
			}
			typeDefOf = eibType;
		}
		return typeDef;
	}

	private static EibTypeDef findType(Iterator iter, int code) {
		while ((iter != null) && iter.hasNext()) {
			EibTypeDef td = (EibTypeDef) iter.next();
			if ((td.getEibSubType() == code) || ((td.getEibSubType() < 0) && (td.getEibType() == code))) return td;
			if (td.getSubEibTypeDefs() != null) {
				EibTypeDef res = findType(td.getSubEibTypeDefs().iterator(), code);
				if (res != null) return res;
			}
		}
		return null;
	}

	public EibTypeDef getEibType() {
		return getEibTypeDef();
	}

	/**
	 * Bus data as the value its consumers get: the native Java value of the datapoint type, or the
	 * EibData itself when the type is undefined.
	 */
	protected Object toNative(EibData data) {
		EibTypeDef td = getEibTypeDef();
		if ((td == null) || (data == null)) return data;
		EibDataRawTyped typed = (data instanceof EibDataRawTyped) ? (EibDataRawTyped) data : new EibDataRawTyped(td, data);
		return td.makeNativeJavaData(typed);
	}

	/**
	 * A value from a producer as bus data, or null when it cannot be encoded.
	 */
	protected EibData toEibData(Object value) {
		if (value instanceof EibData) return (EibData) value;
		EibTypeDef td = getEibTypeDef();
		if ((td == null) || (value == null)) return null;
		return td.makeEibData(value);
	}

	/**
	 * A group value write received from the bus (or written locally): its value goes to the
	 * consumers.
	 */
	public void onWrite(EibData data) {
		Object v = toNative(data);
		if (v != null) out.set(v);
	}

	public void onReadResponse(EibData data) {
		onWrite(data);
	}

	/**
	 * Someone on the bus asked for this group's value; the devices owning it answer, so nothing
	 * is done here.
	 */
	public void onReadRequest() {
		if (log.isDebugEnabled()) log.debug("Read request for " + getDisplayName());
	}

	/**
	 * Sends a value from a producer on the bus and to this group's own consumers.
	 */
	protected void send(long hint, Object value) {
		EibData data = toEibData(value);
		if (data == null) {
			log.warn("Unable to send " + value + " to " + getDisplayName() + ": no EIB type or no conversion!");
			return;
		}
		Project prj = getProject();
		if (prj != null) prj.writeGroupData(this, data);
		Object v = (value instanceof EibData) ? toNative(data) : value;
		if (v != null) out.set(hint, v);
	}

	// EibVirtualProducer

	public EibVirtualDevice getVirtualDevice() {
		return null;
	}

	public VarDef getOutDef() {
		EibTypeDef td = getEibTypeDef();
		return (td != null) ? new VarDef(td.getName(), td.getNativeJavaType()) : VarDef.ANY;
	}

	public VarDef setOutDef(VarDef newOutDef) {
		return out.setOutDef(newOutDef);
	}

	public VarComp canAttach(EibVirtualConsumer consumer) {
		return out.canAttach(consumer);
	}

	/**
	 * Asks the bus for the group's value (a group read request); the response reaches the
	 * consumers through onReadResponse.
	 */
	public boolean pollData() {
		Project prj = getProject();
		return (prj != null) && prj.readGroupDataRequest(this);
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
		return getOutDef();
	}

	public VarComp canAttach(EibVirtualProducer producer) {
		VarComp vc = in.canAttach(producer);
		return vc.isOk() ? Variable.checkTypes(producer.getOutDef(), getInDef()) : vc;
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
		EibAddr ga = getGroupAddress();
		return ((ga != null) ? ga.toString() : "x/x/" + addr) + " " + name;
	}

	@Override
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("SubGrp[ name='"); sb.append(name);
		sb.append("' descr='"); sb.append(descr);
		sb.append("' id="); sb.append(getId());
		sb.append(" addr="); sb.append(addr);
		sb.append(" type="); sb.append(eibType);
		sb.append(" ]");
		return sb.toString();
	}
}
