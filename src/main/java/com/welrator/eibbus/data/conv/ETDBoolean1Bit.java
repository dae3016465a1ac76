/*
 * Declares the 1-bit boolean datapoint types: one root type plus one instance per subtype, all
 * under main type 0x01ff, with Boolean as native type and a numeric range of 0 to 1.
 */
package com.welrator.eibbus.data.conv;

public class ETDBoolean1Bit extends EibTypeDefImpl
{
    /**
     * _min and _max are declared before RootType because static fields initialize in text order;
     * the root's constructor reads them and would otherwise store null bounds.
     */
    private static final Number _min = new Integer(0);

    private static final Number _max = new Integer(1);

    /**
     * While this initializer runs, RootType itself is still null, so the root passes null as its
     * own super-type; the subtypes in the static block below run afterwards and get the finished
     * root.
     */
    public final static ETDBoolean1Bit RootType = new ETDBoolean1Bit(-1, "1Bit Bool", null);

    static 
    {
        new ETDBoolean1Bit(0x0101,"Switch",       "On/Off");
        new ETDBoolean1Bit(0x0102,"Bool",         "True/False");
        new ETDBoolean1Bit(0x0103,"Enable",       "Enable/Disable");
        new ETDBoolean1Bit(0x0104,"Ramp",         "Ramp/NoRamp");
        new ETDBoolean1Bit(0x0105,"Alarm",        "Alarm/NoAlarm");
        new ETDBoolean1Bit(0x0106,"Value",        "Low/High");
        new ETDBoolean1Bit(0x0107,"Step",         "Increase/Decrease");
        new ETDBoolean1Bit(0x0108,"UpDown",       "Up/Down");
        new ETDBoolean1Bit(0x0109,"OpenClose",    "Open/Close");
        new ETDBoolean1Bit(0x010A,"Start",        "Start/Stop");
        new ETDBoolean1Bit(0x010B,"State",        "Active/Inactive");
        new ETDBoolean1Bit(0x010C,"Invert",       "Inverted/NotInverted");
        new ETDBoolean1Bit(0x010D,"DimStyle",     "StartStop/Cyclically");
        new ETDBoolean1Bit(0x010E,"InputSource",  "Fixed/Calculated");
        new ETDBoolean1Bit(0x010F,"Reset",        "NoAction/Reset");
        new ETDBoolean1Bit(0x0110,"Ack",          "NoAction/Acknowledge");
        new ETDBoolean1Bit(0x0111,"Trigger",      "Trigger");
        new ETDBoolean1Bit(0x0112,"Occupancy",    "Free/Occupied");
        new ETDBoolean1Bit(0x0113,"WindowDoor",   "Closed/Open");
        new ETDBoolean1Bit(0x0115,"LogicalFun",   "OR/AND");
        new ETDBoolean1Bit(0x0116,"SceneAB",      "SceneA/SceneB");
        new ETDBoolean1Bit(0x0117,"ShutterBlinds","Shutter/Blinds");
    }

    protected ETDBoolean1Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x01ff, _subType, _name, _units, Boolean.class);
        minimum = _min;
        maximum = _max;
    }
}
