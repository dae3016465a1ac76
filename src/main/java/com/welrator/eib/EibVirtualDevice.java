package com.welrator.eib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A virtual device (control block or UI component): named inputs, outputs and parameters (IODefs),
 * shown in groups (IOGroups).
 */
public interface EibVirtualDevice extends CtrlIface {

	/**
	 * One input, output or parameter of a virtual device. Flag bits: 1 parameter, 2 input,
	 * 4 output; the others are passed through (18 plain input, 41 structural parameter).
	 */
	public static class IODef {
		public static final int F_PARAM  = 1;

		private String id;
		private String name;
		private String sname;
		private String desc;
		private int flags;
		private EibVirtualConsumer consumer;
		private EibVirtualProducer producer;

		public IODef(String id, String name, String sname, String desc, int flags,
				EibVirtualConsumer consumer, EibVirtualProducer producer) {
			this.id = id;
			this.name = name;
			this.sname = sname;
			this.desc = desc;
			this.flags = flags;
			this.consumer = consumer;
			this.producer = producer;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getShortName() {
			return sname;
		}

		public String getDescription() {
			return desc;
		}

		public int getFlags() {
			return flags;
		}

		public boolean isProducer() {
			return producer != null;
		}

		public EibVirtualProducer getProducer() {
			return producer;
		}

		public boolean isConsumer() {
			return consumer != null;
		}

		public EibVirtualConsumer getConsumer() {
			return consumer;
		}

		public EibVirtualDevice getVirtualDevice() {
			if (consumer != null)
				return consumer.getVirtualDevice();
			if (producer != null)
				return producer.getVirtualDevice();
			return null;
		}

		/**
		 * A parameter: a Var that is both its consumer and producer.
		 */
		public boolean isVariable() {
			return (flags & F_PARAM) != 0;
		}

		/**
		 * The current value of the parameter, or null for a plain input or output.
		 */
		public Object getVariable() {
			if (isVariable() && producer != null)
				return producer.getData();
			return null;
		}

		/**
		 * True if the given node name is this IODef's id, name or short name.
		 */
		public boolean matches(String node) {
			return node != null && (node.equals(id) || node.equals(name) || node.equals(sname));
		}

		public String toString() {
			return "IODef[ " + id + " '" + name + "' ]";
		}
	}

	/**
	 * A named group of IODefs (receive, transmit, parameters).
	 */
	public static class IOGroup {
		private String name;
		private String desc;
		private Vector iodefs = new Vector();

		public IOGroup(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		public void addIODef(IODef def) {
			iodefs.add(def);
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return desc;
		}

		public Iterator getIODefsIterator() {
			return iodefs.iterator();
		}

		public int getIODefsCount() {
			return iodefs.size();
		}
	}

	/**
	 * All groups of a device; the IODef lookups see the IODefs of every group in order.
	 */
	public static class IODefs {
		private Vector groups = new Vector();
		private Vector iodefs = new Vector();

		public void addIOGroup(IOGroup grp) {
			groups.add(grp);
			Iterator iter = grp.getIODefsIterator();
			while (iter.hasNext())
				iodefs.add(iter.next());
		}

		public int getIOGroupsCount() {
			return groups.size();
		}

		public Iterator getIOGroupsIterator() {
			return groups.iterator();
		}

		public IOGroup getIOGroup(int index) {
			return (IOGroup)groups.get(index);
		}

		public Iterator getIODefsIterator() {
			return iodefs.iterator();
		}

		public int getIODefsCount() {
			return iodefs.size();
		}

		/**
		 * Looks the name up as an id first, then as a name or short name.
		 */
		public IODef getIODef(String name) {
			if (name == null)
				return null;
			for (int i = 0; i < iodefs.size(); i++) {
				IODef def = (IODef)iodefs.get(i);
				if (name.equals(def.getId()))
					return def;
			}
			for (int i = 0; i < iodefs.size(); i++) {
				IODef def = (IODef)iodefs.get(i);
				if (def.matches(name))
					return def;
			}
			return null;
		}

		public IODef getIODef(int index) {
			if (index < 0 || index >= iodefs.size())
				return null;
			return (IODef)iodefs.get(index);
		}

		public EibVirtualProducer getProducer(String name) {
			IODef def = getIODef(name);
			return (def != null) ? def.getProducer() : null;
		}

		public EibVirtualConsumer getConsumer(String name) {
			IODef def = getIODef(name);
			return (def != null) ? def.getConsumer() : null;
		}

		public EibVirtualProducer getProducer(int index) {
			IODef def = getIODef(index);
			return (def != null) ? def.getProducer() : null;
		}

		public EibVirtualConsumer getConsumer(int index) {
			IODef def = getIODef(index);
			return (def != null) ? def.getConsumer() : null;
		}
	}

	public String getDevTypeName();
	public String getDevTypeShortName();
	public String getDevName();
	public void setDevName(String newName);

	public int getIOGroupsCount();
	public Iterator getIOGroupsIterator();
	public IOGroup getIOGroup(int index);
	public Iterator getIODefsIterator();
	public int getIODefsCount();
	public IODef getIODef(String name);
	public IODef getIODef(int index);
	public EibVirtualProducer getProducer(String name);
	public EibVirtualConsumer getConsumer(String name);
	public EibVirtualProducer getProducer(int index);
	public EibVirtualConsumer getConsumer(int index);

	/**
	 * The device's settings go to and come from a map that its VDevice saves with the project.
	 */
	public void onLoad(HashMap storage);
	public void onSave(HashMap storage);
	public void onInit();

	public ObjId getId();
	public void setId(ObjId newId);
	public void setProject(Project project);
	public boolean isProjectRunning();
}
