/*
 * Declares the 64-bit date-time type under main type 0x13ff, with a root and one DateTime subtype
 * whose native value is a Long.
 */
package com.welrator.eibbus.data.conv;

public class ETDDateTime64Bit extends EibTypeDefImpl
{
    public final static ETDDateTime64Bit RootType = new ETDDateTime64Bit(-1, "64Bit DateTime", null);

    protected ETDDateTime64Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x13ff, _subType, _name, _units, Long.class);
    }
    
    static 
    {
        new ETDDateTime64Bit(0x1301,"DateTime",  "yyyy.mm.dd hh:mm:ss");
    }
}
