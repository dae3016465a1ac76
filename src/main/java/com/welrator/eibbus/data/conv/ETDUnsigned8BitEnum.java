/*
 * Defines the 8-bit enumeration data types as one root definition plus a fixed set of sub-types,
 * each built once when the class loads. Each sub-type links itself under RootType through the
 * superclass constructor, so the root's sub-type list holds them in declaration order. All of them
 * share the 0..255 range and use Integer as the Java type.
 */
package com.welrator.eibbus.data.conv;

public class ETDUnsigned8BitEnum extends EibTypeDefImpl
{
	private static final Number _min = new Integer(0);
	private static final Number _max = new Integer(255);

	/**
	 * Built while RootType is still null, so the root gets no super type and its code falls back
	 * to 5375. _min and _max must be declared above this line so they are already set when it
	 * runs.
	 */
	public static final ETDUnsigned8BitEnum RootType =
			new ETDUnsigned8BitEnum(-1, "8Bit Enum", null);
	
	// Sub types register themselves with RootType on construction
	static {
		new ETDUnsigned8BitEnum(5121, "SCLOMode", "SCLO Mode");
		new ETDUnsigned8BitEnum(5122, "BuildingMode", "Building Mode");
		new ETDUnsigned8BitEnum(5123, "OccMode", "Occupied Mode");
		new ETDUnsigned8BitEnum(5124, "Priority", "Priority");
		new ETDUnsigned8BitEnum(5127, "AlarmClassType", "Alarm Class Type");
		new ETDUnsigned8BitEnum(5131, "ErrSystem", "System Error Class");
		new ETDUnsigned8BitEnum(5132, "ErrHVAC", "HVAC Error Class");
		new ETDUnsigned8BitEnum(5134, "BWFS", "Beaufort Wind Force Scale (0..12)");

		new ETDUnsigned8BitEnum(5222, "HVACMode", "HVAC Mode");
		new ETDUnsigned8BitEnum(5223, "DHWMode", "DHW Mode");
		new ETDUnsigned8BitEnum(5224, "LoadPrio", "Load Priority");
		new ETDUnsigned8BitEnum(5225, "HVACCtrlMode", "HVAC Control Mode");
		new ETDUnsigned8BitEnum(5226, "HVACEmrgMode", "HVAC Emergency Mode");
		new ETDUnsigned8BitEnum(5227, "ChangeoverMode", "Changeover Mode");
		new ETDUnsigned8BitEnum(5228, "ValveMode", "Valve Mode");
		new ETDUnsigned8BitEnum(5229, "DamperMode", "Damper Mode");
		new ETDUnsigned8BitEnum(5230, "HeaterMode", "Heater Mode");
		new ETDUnsigned8BitEnum(5231, "FanMode", "Fan Mode");
		new ETDUnsigned8BitEnum(5232, "MasterSlaveMode", "Master/Slave Mode");
		new ETDUnsigned8BitEnum(5233, "StatRoomSetp", "Status Room Setpoint");
	}

	protected ETDUnsigned8BitEnum(int _subType, String _name, String _units)
	{
		super(RootType, 5375, _subType,  _name, _units, Integer.class);
		minimum = _min;
		maximum = _max;
	}
}
