/*
 * Defines the 14-character string types (main type 0x10, 112 bits), whose maximum is the highest
 * character code EibDataFactory accepts.
 */
package com.welrator.eibbus.data.conv;

public class ETDString112Bit extends EibTypeDefImpl
{
    /**
     * Up to 14 characters; the bounds are the allowed character codes.
     */
    private static final Number _min   = new Integer(0x00);
    private static final Number _ascii = new Integer(0x7f);
    private static final Number _max   = new Integer(0xff);

    public final static ETDString112Bit RootType = new ETDString112Bit(-1, "14Char String", null, _max);

    protected ETDString112Bit(int _subType, String _name, String _units, Number _max)
    {
        super (RootType, 0x10ff, _subType, _name, _units, String.class);
        minimum = _min;
        maximum = _max;
    }

    static 
    {
        // 0x1000 is 16.000, limited to ASCII codes up to 0x7f; 0x1001 is 16.001, allowing
        // ISO-8859-1 codes up to 0xff.
        new ETDString112Bit(0x1000, "StringASCII",  "ASCII",      _ascii);
        new ETDString112Bit(0x1001, "String8859_1", "ISO-8859-1", _max);
    }
}
