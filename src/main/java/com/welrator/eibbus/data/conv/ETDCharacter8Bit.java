/*
 * Defines the 8-bit character types (main type 4), whose minimum and maximum are character codes
 * that EibDataFactory checks each character against.
 */
package com.welrator.eibbus.data.conv;

public class ETDCharacter8Bit extends EibTypeDefImpl
{
    /**
     * Bounds are character codes; the value itself is a one-character String.
     */
    private static final Number _min   = new Integer(0x00);
    private static final Number _ascii = new Integer(0x7f);
    private static final Number _max   = new Integer(0xff);

    public final static ETDCharacter8Bit RootType = new ETDCharacter8Bit(-1, "8Bit Character", null, _max);

    protected ETDCharacter8Bit(int _subType, String _name, String _units, Number _max)
    {
        super (RootType, 0x04ff, _subType, _name, _units, String.class);
        minimum = _min;
        maximum = _max;
    }

    static 
    {
        // The ASCII subtype caps codes at 0x7f, while ISO-8859-1 and the root type allow up to
        // 0xff.
        new ETDCharacter8Bit(0x0401, "CharASCII",   "ASCII",      _ascii);
        new ETDCharacter8Bit(0x0402, "Char8859_1",  "ISO-8859-1", _max);
    }
}
