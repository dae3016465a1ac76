/*
 * Declares the 1-bit controlled datapoint types under main type 0x02ff: a root and twelve named
 * subtypes, each holding an Integer native value limited to 0..3.
 */
package com.welrator.eibbus.data.conv;

public class ETDControlled1Bit extends EibTypeDefImpl
{
    private static final Number _min = new Integer(0);

    /**
     * 3 is the largest value two bits can hold, so the range covers every two-bit combination.
     */
    private static final Number _max = new Integer(3);

    public final static ETDControlled1Bit RootType = new ETDControlled1Bit(-1, "1Bit Controlled", null);

    /**
     * The instances are not kept in fields; whatever use they have past this point comes from what
     * the EibTypeDefImpl constructor does with them.
     */
    static 
    {
        new ETDControlled1Bit(0x0201,"Switch",   "On/Off");
        new ETDControlled1Bit(0x0202,"Bool",     "True/False");
        new ETDControlled1Bit(0x0203,"Enable",   "Enable/Disable");
        new ETDControlled1Bit(0x0204,"Ramp",     "Ramp/NoRamp");
        new ETDControlled1Bit(0x0205,"Alarm",    "Alarm/NoAlarm");
        new ETDControlled1Bit(0x0206,"Value",    "Low/High");
        new ETDControlled1Bit(0x0207,"Step",     "Increase/Decrease");
        new ETDControlled1Bit(0x0208,"UpDown",   "Up/Down");
        new ETDControlled1Bit(0x0209,"OpenClose","Open/Close");
        new ETDControlled1Bit(0x020A,"Start",    "Start/Stop");
        new ETDControlled1Bit(0x020B,"State",    "Active/Inactive");
        new ETDControlled1Bit(0x020C,"Invert",   "Inverted/NotInverted");
    }

    protected ETDControlled1Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x02ff, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
