package com.welrator.eibbus.data.conv;

public class ETDAccess32Bit extends EibTypeDefImpl
{
    /**
     * Access data is a raw 32-bit pattern (code digits and flags), carried as an unsigned Long.
     */
    private static final Number _min = new Long(0x00000000L);
    private static final Number _max = new Long(0xffffffffL);

    public final static ETDAccess32Bit RootType = new ETDAccess32Bit(-1, "32Bit Access", null);

    protected ETDAccess32Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x0fff, _subType, _name, _units, Long.class);
        minimum = _min;
        maximum = _max;
    }

    static 
    {
        new ETDAccess32Bit(0x0F00, "AccessData", "[UUUUUUEPDCIIII]");
    }
}
