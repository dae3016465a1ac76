// Stand-in for the BACnet4J library: units of a value (numbers as in the BACnet standard; any other number is kept as it is).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/**
 * Only these units have constants here, while the library's class names many more standard units;
 * any other number still works through the constructor and forName.
 */
public class EngineeringUnits extends Enumerated {

	public static final EngineeringUnits amperes = new EngineeringUnits(3);
	public static final EngineeringUnits volts = new EngineeringUnits(5);
	public static final EngineeringUnits kilowattHours = new EngineeringUnits(19);
	public static final EngineeringUnits hertz = new EngineeringUnits(27);
	public static final EngineeringUnits percentRelativeHumidity = new EngineeringUnits(29);
	public static final EngineeringUnits luxes = new EngineeringUnits(37);
	public static final EngineeringUnits watts = new EngineeringUnits(47);
	public static final EngineeringUnits kilowatts = new EngineeringUnits(48);
	public static final EngineeringUnits pascals = new EngineeringUnits(53);
	public static final EngineeringUnits degreesCelsius = new EngineeringUnits(62);
	public static final EngineeringUnits degreesKelvin = new EngineeringUnits(63);
	public static final EngineeringUnits degreesFahrenheit = new EngineeringUnits(64);
	public static final EngineeringUnits hours = new EngineeringUnits(71);
	public static final EngineeringUnits minutes = new EngineeringUnits(72);
	public static final EngineeringUnits seconds = new EngineeringUnits(73);
	public static final EngineeringUnits metersPerSecond = new EngineeringUnits(74);
	public static final EngineeringUnits cubicMeters = new EngineeringUnits(80);
	public static final EngineeringUnits liters = new EngineeringUnits(82);
	public static final EngineeringUnits litersPerSecond = new EngineeringUnits(87);
	public static final EngineeringUnits noUnits = new EngineeringUnits(95);
	public static final EngineeringUnits partsPerMillion = new EngineeringUnits(96);
	public static final EngineeringUnits percent = new EngineeringUnits(98);

	public EngineeringUnits(int value) {
		super(value);
	}

	public static EngineeringUnits forName(String name) {
		return forName(EngineeringUnits.class, name);
	}
}
