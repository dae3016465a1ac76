// Stand-in for the BACnet4J library: the object types (numbers as in the BACnet standard).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/**
 * Only these object types have constants here, while the library's class also names the other
 * standard types, such as multiStateValue.
 */
public class ObjectType extends Enumerated {

	public static final ObjectType analogInput = new ObjectType(0);
	public static final ObjectType analogOutput = new ObjectType(1);
	public static final ObjectType analogValue = new ObjectType(2);
	public static final ObjectType binaryInput = new ObjectType(3);
	public static final ObjectType binaryOutput = new ObjectType(4);
	public static final ObjectType binaryValue = new ObjectType(5);
	public static final ObjectType device = new ObjectType(8);
	public static final ObjectType multiStateInput = new ObjectType(13);
	public static final ObjectType multiStateOutput = new ObjectType(14);
	public static final ObjectType bitstringValue = new ObjectType(39);
	public static final ObjectType characterstringValue = new ObjectType(40);
	public static final ObjectType dateValue = new ObjectType(42);
	public static final ObjectType datetimeValue = new ObjectType(44);
	public static final ObjectType integerValue = new ObjectType(45);
	public static final ObjectType largeAnalogValue = new ObjectType(46);
	public static final ObjectType octetstringValue = new ObjectType(47);
	public static final ObjectType positiveIntegerValue = new ObjectType(48);
	public static final ObjectType timeValue = new ObjectType(50);

	public ObjectType(int value) {
		super(value);
	}

	public static ObjectType forName(String name) {
		return forName(ObjectType.class, name);
	}
}
