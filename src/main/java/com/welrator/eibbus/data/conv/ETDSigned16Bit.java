/*
 * Declares the signed 16-bit datapoint types under main type 0x08ff; the root and nine subtypes
 * share the full range -32768 to 32767 and use Integer as native type.
 */
package com.welrator.eibbus.data.conv;

public class ETDSigned16Bit extends EibTypeDefImpl
{
    private static final Number _min = new Integer(-32768);
    private static final Number _max = new Integer( 32767);

    /**
     * Initialized after _min and _max, so the root gets real bounds, while its super-type argument
     * is still the null RootType.
     */
    public final static ETDSigned16Bit RootType      = new ETDSigned16Bit(-1, "16Bit Signed", null);

    static 
    {
        new ETDSigned16Bit(0x0801, "Value",    "-32768:+32767");
        new ETDSigned16Bit(0x080A, "PercentBp","0.01%");
        new ETDSigned16Bit(0x0802, "DeltaMsec","ms");
        new ETDSigned16Bit(0x0803, "Delta10Msec","*10ms");
        new ETDSigned16Bit(0x0804, "Delta100Msec","*100ms");
        new ETDSigned16Bit(0x0805, "DeltaSec", "sec");
        new ETDSigned16Bit(0x0806, "DeltaMin", "min");
        new ETDSigned16Bit(0x0807, "DeltaHrs", "h");
        new ETDSigned16Bit(0x080B, "Angle",    "deg");
    }
    
    protected ETDSigned16Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x08ff, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
