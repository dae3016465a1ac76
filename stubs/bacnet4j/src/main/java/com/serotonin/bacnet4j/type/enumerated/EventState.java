// Stand-in for the BACnet4J library: a type of the event notification callbacks.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

public class EventState extends Enumerated {

	public EventState(int value) {
		super(value);
	}
}
