/*
 * Defines main type 0x03ff: a root entry with subtype -1 and three subtypes, all with Integer data
 * in 0..15.
 */
package com.welrator.eibbus.data.conv;

public class ETDControlled3Bit extends EibTypeDefImpl
{
    private static final Number _min = new Integer( 0b0000);

    /**
     * 0b1111 allows 0..15, four bits in all.
     */
    private static final Number _max = new Integer(0b1111);

    /**
     * Built after _min and _max, so it gets their values; RootType is still null here, so the
     * root's super-type is null.
     */
    public final static ETDControlled3Bit RootType = new ETDControlled3Bit(-1, "3Bit Controlled", null);

    static 
    {
        new ETDControlled3Bit(0x0307,"Dimming",  "Increase/Decrease/Stop");
        new ETDControlled3Bit(0x0308,"Blinds",   "Up/Down/Stop");
        new ETDControlled3Bit(0x0309,"Boiler",   "Mode");
    }

    protected ETDControlled3Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x03ff, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
