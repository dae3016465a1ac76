/*
 * Declares the unsigned 16-bit datapoint types under main type 0x07ff: a root and eleven subtypes
 * sharing the range 0 to 0xffff.
 */
package com.welrator.eibbus.data.conv;

public class ETDUnsigned16Bit extends EibTypeDefImpl
{
    private static final Number _min = new Integer(0x0000);
    /**
     * 0xffff is 65535, the largest unsigned 16-bit value.
     */
    private static final Number _max = new Integer(0xffff);

    public final static ETDUnsigned16Bit RootType     = new ETDUnsigned16Bit(-1, "16Bit Unsigned", null);

    static 
    {
        new ETDUnsigned16Bit(0x0701, "Value",        "0-65535");
        new ETDUnsigned16Bit(0x070A, "PropDataType", "0-65535");
        new ETDUnsigned16Bit(0x0702, "PeriodMsec",   "ms");
        new ETDUnsigned16Bit(0x0703, "Period10Msec", "*10ms");
        new ETDUnsigned16Bit(0x0704, "Period100Msec","*100ms");
        new ETDUnsigned16Bit(0x0705, "PeriodSec",    "sec");
        new ETDUnsigned16Bit(0x0706, "PeriodMin",    "min");
        new ETDUnsigned16Bit(0x0707, "PeriodHrs",    "h");
        new ETDUnsigned16Bit(0x070B, "Length",       "mm");
        new ETDUnsigned16Bit(0x070C, "CurrentMa",    "mA");
        new ETDUnsigned16Bit(0x070D, "Brightness",   "lux");
    }
     
    protected ETDUnsigned16Bit(int _subType, String _name, String _units)
    {
        // The native type is Integer rather than Short because a Java short tops out at 32767,
        // below the maximum of 65535.
        super (RootType, 0x07ff, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
