// Stand-in for the BACnet4J library: the listeners of a local device. A listener that throws is reported
// to every listener through listenerException and does not stop the others.
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceEventHandler {

	private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<DeviceEventListener>();

	public void addListener(DeviceEventListener l) {
		listeners.add(l);
	}

	public void removeListener(DeviceEventListener l) {
		listeners.remove(l);
	}

	public void fireIAmReceived(RemoteDevice d) {
		fire(l -> l.iAmReceived(d));
	}

	public boolean checkAllowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv) {
		for (DeviceEventListener l : listeners) {
			try {
				if (!l.allowPropertyWrite(from, obj, pv)) return false;
			} catch (Throwable t) {
				fireListenerException(t);
			}
		}
		return true;
	}

	public void firePropertyWritten(Address from, BACnetObject obj, PropertyValue pv) {
		fire(l -> l.propertyWritten(from, obj, pv));
	}

	public void fireRequestReceived(Address from, Service service) {
		fire(l -> l.requestReceived(from, service));
	}

	private void fire(java.util.function.Consumer<DeviceEventListener> call) {
		for (DeviceEventListener l : listeners) {
			try {
				call.accept(l);
			} catch (Throwable t) {
				fireListenerException(t);
			}
		}
	}

	private void fireListenerException(Throwable e) {
		for (DeviceEventListener l : listeners) {
			try {
				l.listenerException(e);
			} catch (Throwable t) {
				t.printStackTrace(System.err);
			}
		}
	}
}
