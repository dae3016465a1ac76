// Stand-in for the BACnet4J library: what a local device tells its listeners.
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/**
 * The loopback transport raises iAmReceived, allowPropertyWrite, propertyWritten, requestReceived
 * and listenerException; it carries no I-Have, COV, event, text-message or time-sync service.
 */
public interface DeviceEventListener {

	/** Another listener threw e. */
	void listenerException(Throwable e);

	void iAmReceived(RemoteDevice d);

	/** A remote write is done only when every listener allows it. */
	boolean allowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv);

	void propertyWritten(Address from, BACnetObject obj, PropertyValue pv);

	void iHaveReceived(RemoteDevice d, RemoteObject o);

	void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDevice,
			ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues);

	void eventNotificationReceived(UnsignedInteger processIdentifier, ObjectIdentifier initiatingDevice,
			ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass,
			UnsignedInteger priority, EventType eventType, CharacterString messageText, NotifyType notifyType,
			Boolean ackRequired, EventState fromState, EventState toState, NotificationParameters eventValues);

	void textMessageReceived(ObjectIdentifier textMessageSourceDevice, Choice messageClass, MessagePriority messagePriority,
			CharacterString message);

	void synchronizeTime(Address from, DateTime dateTime, boolean utc);

	void requestReceived(Address from, Service service);
}
