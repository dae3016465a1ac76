// Stand-in for the BACnet4J library: the property identifiers (numbers as in the BACnet standard).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/**
 * Only these properties have constants here, while the library's class names many more standard
 * properties; any other number still works through the constructor.
 */
public class PropertyIdentifier extends Enumerated {

	public static final PropertyIdentifier activeText = new PropertyIdentifier(4);
	public static final PropertyIdentifier applicationSoftwareVersion = new PropertyIdentifier(12);
	public static final PropertyIdentifier description = new PropertyIdentifier(28);
	public static final PropertyIdentifier firmwareRevision = new PropertyIdentifier(44);
	public static final PropertyIdentifier inactiveText = new PropertyIdentifier(46);
	public static final PropertyIdentifier maxPresValue = new PropertyIdentifier(65);
	public static final PropertyIdentifier minPresValue = new PropertyIdentifier(69);
	public static final PropertyIdentifier modelName = new PropertyIdentifier(70);
	public static final PropertyIdentifier objectIdentifier = new PropertyIdentifier(75);
	public static final PropertyIdentifier objectList = new PropertyIdentifier(76);
	public static final PropertyIdentifier objectName = new PropertyIdentifier(77);
	public static final PropertyIdentifier objectType = new PropertyIdentifier(79);
	public static final PropertyIdentifier outOfService = new PropertyIdentifier(81);
	public static final PropertyIdentifier polarity = new PropertyIdentifier(84);
	public static final PropertyIdentifier presentValue = new PropertyIdentifier(85);
	public static final PropertyIdentifier relinquishDefault = new PropertyIdentifier(104);
	public static final PropertyIdentifier units = new PropertyIdentifier(117);
	public static final PropertyIdentifier vendorIdentifier = new PropertyIdentifier(120);
	public static final PropertyIdentifier vendorName = new PropertyIdentifier(121);
	public static final PropertyIdentifier databaseRevision = new PropertyIdentifier(155);
	public static final PropertyIdentifier valueSource = new PropertyIdentifier(433);

	public PropertyIdentifier(int value) {
		super(value);
	}
}
