/*
 * Defines main type 0x05ff: unsigned 8-bit datapoints held as Integer in 0..255, with a root of
 * subtype -1 and six subtypes whose unit strings describe the scaling.
 */
package com.welrator.eibbus.data.conv;

public class ETDUnsigned8Bit extends EibTypeDefImpl
{
    /**
     * 0x00..0xff is the raw byte range. Each unit string describes how its subtype scales it, for
     * example 0xff meaning 100% for Scaling.
     */
    private static final Number _min = new Integer(0x00);
    private static final Number _max = new Integer(0xff);

    public final static ETDUnsigned8Bit RootType     = new ETDUnsigned8Bit(-1, "8Bit Unsigned", null);

    static 
    {
        new ETDUnsigned8Bit(0x0501, "Scaling",         "0x00=0%/0xff=100%");
        new ETDUnsigned8Bit(0x0503, "Angle",           "0x00=0deg/0xff=360deg");
        new ETDUnsigned8Bit(0x0504, "RelPosValve",     "0x00=0%/0xff=255%");
        new ETDUnsigned8Bit(0x050A, "Value",           "0-255");
        new ETDUnsigned8Bit(0x0505, "DecimalFactor",   "0x00=10^0/0xff=10^255");
        new ETDUnsigned8Bit(0x0506, "Tarif",           "0x00=TarifA..");
    }
    
    protected ETDUnsigned8Bit(int _subType, String _name, String _units)
    {
        // RootType is null while the root itself is constructed, so only the subtypes from the
        // static block receive a non-null super-type argument.
        super (RootType, 0x05ff, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
