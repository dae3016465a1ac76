// Stand-in for the BACnet4J library: the device this program serves. Its objects join it in their
// constructors; the device object comes first and keeps objectList current.
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.event.DeviceEventHandler;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.func.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalDevice {

	private static final long DISCOVERY_TIMEOUT = 10000;

	private final Transport transport;
	private final Map<ObjectIdentifier, BACnetObject> objects = new LinkedHashMap<ObjectIdentifier, BACnetObject>();
	private final BACnetObject deviceObject;
	private final DeviceEventHandler eventHandler = new DeviceEventHandler();
	private final Map<Integer, RemoteDevice> remoteDevices = new HashMap<Integer, RemoteDevice>();
	private Consumer<RemoteDevice> discoveryConsumer = null;

	public LocalDevice(int deviceNumber, Transport transport) {
		this.transport = transport;
		try {
			deviceObject = new BACnetObject(this, ObjectType.device, deviceNumber, "Device " + deviceNumber);
		} catch (BACnetServiceException e) {
			throw new IllegalStateException(e);	// the first object of a new device has no duplicate
		}
	}

	public int getInstanceNumber() {
		return deviceObject.getInstanceId();
	}

	/** Called by the constructor of every object; an object identifier already held is refused. */
	public void addObject(BACnetObject obj) throws BACnetServiceException {
		synchronized (objects) {
			if (objects.containsKey(obj.getId())) throw new BACnetServiceException("object " + obj.getId() + " already exists");
			objects.put(obj.getId(), obj);
			updateObjectList();
		}
	}

	public void removeObject(ObjectIdentifier id) throws BACnetServiceException {
		synchronized (objects) {
			if (id.equals(deviceObject.getId()) || objects.remove(id) == null) throw new BACnetServiceException("no object " + id + " to remove");
			updateObjectList();
		}
	}

	private void updateObjectList() {
		objects.values().iterator().next().writePropertyInternal(PropertyIdentifier.objectList,
				new SequenceOf<ObjectIdentifier>(new ArrayList<ObjectIdentifier>(objects.keySet())));
	}

	private BACnetObject getObject(ObjectIdentifier id) throws BACnetServiceException {
		synchronized (objects) {
			BACnetObject obj = objects.get(id);
			if (obj == null) throw new BACnetServiceException("unknown object " + id);
			return obj;
		}
	}

	/** Writes a property of the device object. */
	public void writePropertyInternal(PropertyIdentifier pid, Encodable value) {
		deviceObject.writePropertyInternal(pid, value);
	}

	public DeviceEventHandler getEventHandler() {
		return eventHandler;
	}

	/** Joins the network and announces the device with I-Am. */
	public void initialize() throws Exception {
		transport.initialize(this);
		transport.iAm();
	}

	public void terminate() {
		transport.terminate();
	}

	/** Asks every device for I-Am; consumer hears of each device not known before. */
	public void startRemoteDeviceDiscovery(Consumer<RemoteDevice> consumer) {
		List<RemoteDevice> known;
		synchronized (remoteDevices) {
			discoveryConsumer = consumer;
			known = new ArrayList<RemoteDevice>(remoteDevices.values());
		}
		for (RemoteDevice d : known) consumer.accept(d);
		transport.whoIs(-1);
	}

	/** The device deviceId, asked for with Who-Is once a second; fails after 10 s without I-Am. */
	public RemoteDevice getRemoteDeviceBlocking(int deviceId) throws BACnetException {
		long end = System.currentTimeMillis() + DISCOVERY_TIMEOUT;
		synchronized (remoteDevices) {
			while (!remoteDevices.containsKey(deviceId)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new BACnetException("device " + deviceId + " did not answer Who-Is");
				transport.whoIs(deviceId);
				try {
					remoteDevices.wait(Math.min(left, 1000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new BACnetException("interrupted while looking for device " + deviceId, e);
				}
			}
			return remoteDevices.get(deviceId);
		}
	}

	public ServiceFuture send(RemoteDevice d, Service request) {
		return transport.send(d, request);
	}

	/** I-Am of device deviceId, sent from the station at from. */
	public void iAmReceived(int deviceId, Address from) {
		RemoteDevice d;
		boolean isNew;
		Consumer<RemoteDevice> consumer;
		synchronized (remoteDevices) {
			d = remoteDevices.get(deviceId);
			isNew = d == null || d.getAddress().getStation() != from.getStation();
			if (isNew) {
				d = new RemoteDevice(deviceId, from);
				remoteDevices.put(deviceId, d);
				remoteDevices.notifyAll();
			}
			consumer = discoveryConsumer;
		}
		eventHandler.fireIAmReceived(d);
		if (isNew && consumer != null) consumer.accept(d);
	}

	/**
	 * A request from the network: returns the value read, or null once a write is done. A write
	 * is asked of allowPropertyWrite, done by the object, then told to propertyWritten.
	 */
	public Encodable handleRequest(Address from, Service request) throws BACnetServiceException {
		eventHandler.fireRequestReceived(from, request);
		if (request instanceof ReadPropertyRequest) {
			ReadPropertyRequest r = (ReadPropertyRequest) request;
			Encodable value = getObject(r.getObjectIdentifier()).get(r.getPropertyIdentifier());
			UnsignedInteger index = r.getPropertyArrayIndex();
			if (value == null) throw new BACnetServiceException("unknown property " + r.getPropertyIdentifier() + " of " + r.getObjectIdentifier());
			if (index == null) return value;
			if (!(value instanceof SequenceOf)) throw new BACnetServiceException(r.getPropertyIdentifier() + " is not an array");
			SequenceOf<?> list = (SequenceOf<?>) value;
			if (index.intValue() == 0) return new UnsignedInteger(list.size());
			if (index.intValue() > list.size()) throw new BACnetServiceException("invalid array index " + index);
			return list.get(index.intValue());
		}
		WritePropertyRequest w = (WritePropertyRequest) request;
		BACnetObject obj = getObject(w.getObjectIdentifier());
		// Writes to one element of an array property are refused in this stub, unlike BACnet4J,
		// whose WriteProperty handling accepts a property array index.
		if (w.getPropertyArrayIndex() != null) throw new BACnetServiceException("writes of one array element are not supported");
		if (!eventHandler.checkAllowPropertyWrite(from, obj, new PropertyValue(w.getPropertyIdentifier(), w.getPropertyValue()))) {
			throw new BACnetServiceException("write of " + w.getPropertyIdentifier() + " to " + obj + " refused");
		}
		Encodable written = obj.writeProperty(from, w.getPropertyIdentifier(), w.getPropertyValue(), w.getPriority());
		eventHandler.firePropertyWritten(from, obj, new PropertyValue(w.getPropertyIdentifier(), written));
		return null;
	}
}
