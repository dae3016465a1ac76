/*
 * Device event listener that lets every property write through and forwards present-value writes
 * to objects implementing IPresentValueWritten; BacNetServer registers it on its local device.
 * Notifications of other kinds are ignored, and exceptions from listener callbacks are logged.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.event.DeviceEventListener;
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
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class PresentValueWrittenProcessor implements DeviceEventListener {

    @Override
    public void listenerException(Throwable e) {
        // Errors raised inside listener callbacks are logged together with the exception.
        BacNetServer2.log.error("listenerException: " + e.getMessage(), e);
    }

    @Override
    public void iAmReceived(RemoteDevice d) {
    }

    @Override
    public boolean allowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv) {
        // No write is refused here, whatever the sender, object or property.
        return true;
    }

    /**
     * Each write is logged with sender, object and value before any filtering.
     */
    @Override
    public void propertyWritten(Address from, BACnetObject obj, PropertyValue pv) {
        // Debug - print values
        BacNetServer2.log.info("propertyWritten: from=" + from + " obj=" + obj + " val=" + pv);
        // Writes to objects without the callback, such as the plain input objects, end after the
        // log line.
        if (!(obj instanceof IPresentValueWritten)) return;
        // Only presentValue writes pass, and the value goes on as the stack decoded it, so the
        // handlers cast it to Real or BinaryPV.
        if (!PropertyIdentifier.presentValue.equals(pv.getPropertyIdentifier())) return;
        ((IPresentValueWritten)obj).presentValueWritten(from, pv.getValue());
    }

    @Override
    public void iHaveReceived(RemoteDevice d, RemoteObject o) {
    }

    /**
     * Discovery, COV, event, text-message, time-sync and request notifications are received but
     * not acted on.
     */
    @Override
    public void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDeviceIdentifier, ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues) {
    }

    @Override
    public void eventNotificationReceived(UnsignedInteger processIdentifier, ObjectIdentifier initiatingDeviceIdentifier, ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass, UnsignedInteger priority, EventType eventType, CharacterString messageText, NotifyType notifyType, com.serotonin.bacnet4j.type.primitive.Boolean ackRequired, EventState fromState, EventState toState, NotificationParameters eventValues) {
    }

    @Override
    public void textMessageReceived(ObjectIdentifier textMessageSourceDevice, Choice messageClass, MessagePriority messagePriority, CharacterString message) {
    }

    @Override
    public void synchronizeTime(Address from, DateTime dateTime, boolean utc) {
    }

    @Override
    public void requestReceived(Address from, Service service) {
    }

}
