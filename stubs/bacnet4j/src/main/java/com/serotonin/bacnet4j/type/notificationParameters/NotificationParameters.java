// Stand-in for the BACnet4J library: a type of the event notification callback (never built by the stand-in).
package com.serotonin.bacnet4j.type.notificationParameters;

import com.serotonin.bacnet4j.type.constructed.BaseType;

public abstract class NotificationParameters extends BaseType {
}
