package com.welrator.eibbus.data.conv;

public class ETDSigned8Bit extends EibTypeDefImpl
{
    /**
     * -128..127 is the full signed 8-bit range. The subtypes below are listed out of numeric
     * order, which lookup ignores.
     */
    private static final Number _min = new Integer(-128);
    private static final Number _max = new Integer( 127);

    public final static ETDSigned8Bit RootType       = new ETDSigned8Bit(-1, "8Bit Signed", null);

    static 
    {
        new ETDSigned8Bit(0x060A, "Value",       "-128:127");
        new ETDSigned8Bit(0x0614, "Status/Mode3","[ABCDEmmm]");
        new ETDSigned8Bit(0x0601, "Percent",     "-128%:127%");
    }
    
    protected ETDSigned8Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x06ff, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
