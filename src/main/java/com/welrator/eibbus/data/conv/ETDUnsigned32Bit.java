/*
 * Declares the unsigned 32-bit type under main type 0x0cff with one subtype and Long as native
 * type, since 4294967295 exceeds the int maximum of 2147483647.
 */
package com.welrator.eibbus.data.conv;

public class ETDUnsigned32Bit extends EibTypeDefImpl
{
    private static final Number _min = new Integer(0x00000000);
    private static final Number _max = new Long( 0x00000000ffffffffl);

    public final static ETDUnsigned32Bit RootType     = new ETDUnsigned32Bit(-1, "32Bit Unsigned", null);

    static 
    {
        new ETDUnsigned32Bit(0x0C01, "Value",        "0-4294967295");

    }
    
    protected ETDUnsigned32Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x0cff, _subType, _name, _units, Long.class);
        minimum = _min;
        maximum = null;
    }
}
