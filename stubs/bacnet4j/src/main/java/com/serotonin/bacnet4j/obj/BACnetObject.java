// Stand-in for the BACnet4J library: an object of a local device and its properties. The object joins
// its device in its constructor.
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.ValueSource;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class BACnetObject {

	private final ObjectIdentifier id;
	private final Map<PropertyIdentifier, Encodable> properties = new HashMap<PropertyIdentifier, Encodable>();
	private final List<BACnetObjectListener> listeners = new CopyOnWriteArrayList<BACnetObjectListener>();
	/** Non-null once the present value is commandable: priorities 1 (highest) to 16. */
	private Encodable[] priorityArray = null;
	private boolean writable = false;
	private boolean valueSource = false;

	public BACnetObject(LocalDevice localDevice, ObjectType type, int instanceNumber, String name) throws BACnetServiceException {
		id = new ObjectIdentifier(type, instanceNumber);
		properties.put(PropertyIdentifier.objectIdentifier, id);
		properties.put(PropertyIdentifier.objectType, type);
		properties.put(PropertyIdentifier.objectName, new CharacterString(name));
		localDevice.addObject(this);
	}

	public ObjectIdentifier getId() {
		return id;
	}

	public int getInstanceId() {
		return id.getInstanceNumber();
	}

	public String getObjectName() {
		return this.<CharacterString> get(PropertyIdentifier.objectName).getValue();
	}

	@SuppressWarnings("unchecked")
	public <T extends Encodable> T get(PropertyIdentifier pid) {
		synchronized (properties) {
			return (T) properties.get(pid);
		}
	}

	/** Sets the value as given; the listeners hear of it when it differs from the old one. */
	public void writePropertyInternal(PropertyIdentifier pid, Encodable value) {
		Encodable old;
		synchronized (properties) {
			old = properties.put(pid, value);
		}
		if (!Objects.equals(old, value)) {
			for (BACnetObjectListener l : listeners) l.propertyChange(pid, old, value);
		}
	}

	/**
	 * A write from the network. The value must be of the property's type; a commandable present
	 * value goes through the priority array (default priority 16, Null relinquishes) and then
	 * takes the value of the highest priority set, or the relinquish default instance when none
	 * is set. Returns the value written, as the property's type.
	 */
	public Encodable writeProperty(Address from, PropertyIdentifier pid, Encodable value, UnsignedInteger priority) throws BACnetServiceException {
		Encodable old = get(pid);
		if (old == null) throw new BACnetServiceException("unknown property " + pid + " of " + this);
		if (PropertyIdentifier.objectIdentifier.equals(pid) || PropertyIdentifier.objectType.equals(pid) || PropertyIdentifier.objectList.equals(pid)
				|| (PropertyIdentifier.presentValue.equals(pid) && priorityArray == null && !writable)) {
			throw new BACnetServiceException("write access denied: " + pid + " of " + this);
		}
		boolean command = PropertyIdentifier.presentValue.equals(pid) && priorityArray != null;
		Encodable written = command && value instanceof Null ? value : ofType(value, old);
		Encodable effective = written;
		if (command) {
			int p = priority == null ? 16 : priority.intValue();
			if (p < 1 || p > 16) throw new BACnetServiceException("invalid priority " + p);
			synchronized (properties) {
				priorityArray[p - 1] = written instanceof Null ? null : written;
				effective = get(PropertyIdentifier.relinquishDefault);
				for (int i = 15; i >= 0; i--) {
					if (priorityArray[i] != null) effective = priorityArray[i];
				}
			}
		}
		writePropertyInternal(pid, effective);
		if (valueSource && PropertyIdentifier.presentValue.equals(pid)) writePropertyInternal(PropertyIdentifier.valueSource, new ValueSource(from));
		return written;
	}

	/** value as the class of old: a BinaryPV sent over the network arrives as a plain Enumerated. */
	private static Encodable ofType(Encodable value, Encodable old) throws BACnetServiceException {
		if (value.getClass() == old.getClass()) return value;
		ByteQueue queue = new ByteQueue();
		value.write(queue);
		try {
			return Encodable.read(queue, old.getClass());
		} catch (BACnetException e) {
			throw new BACnetServiceException("invalid data type: " + e.getMessage());
		}
	}

	public void addListener(BACnetObjectListener l) {
		listeners.add(l);
	}

	/** The loopback transport has no DeleteObject service: accepted, no effect. */
	public void setDeletable(boolean deletable) {
	}

	/** The object is live from its constructor on; nothing is left to prepare. */
	public void initialize() {
	}

	/** Makes the present value commandable, relinquishDefault keeping the very instance given. */
	protected void makeCommandable(Encodable relinquishDefault) {
		synchronized (properties) {
			priorityArray = new Encodable[16];
		}
		writePropertyInternal(PropertyIdentifier.relinquishDefault, relinquishDefault);
	}

	/** Lets the network write the present value directly (when it is not commandable). */
	protected void makeWritable() {
		writable = true;
	}

	/** Keeps valueSource: the address of the last remote present-value write. */
	protected void makeValueSource() {
		valueSource = true;
		writePropertyInternal(PropertyIdentifier.valueSource, new ValueSource());
	}

	protected void setStateText(String inactive, String active) {
		writePropertyInternal(PropertyIdentifier.inactiveText, new CharacterString(inactive));
		writePropertyInternal(PropertyIdentifier.activeText, new CharacterString(active));
	}

	@Override
	public String toString() {
		return id + " (" + getObjectName() + ")";
	}
}
