/*
 * Defines the 8-bit set data types the same way: a root with code 5631, built while RootType is
 * still null, plus two sub-types linked under it, all limited to 0..255 as Integer.
 */
package com.welrator.eibbus.data.conv;

public class ETDUnsigned8BitSet extends EibTypeDefImpl
{
	private static final Number _min = new Integer(0);
	private static final Number _max = new Integer(255);

	public static final ETDUnsigned8BitSet RootType =
			new ETDUnsigned8BitSet(-1, "8BitSet", null);
	
	// Sub types register themselves with RootType on construction
	static {
		new ETDUnsigned8BitSet(5377, "StatusGen", "General Status");
		new ETDUnsigned8BitSet(5378, "DeviceControl", "DeviceControl");
	}

    protected ETDUnsigned8BitSet(int _subType, String _name, String _units)
    {
        super(RootType, 5631, _subType,  _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
