/*
 * Defines the 3-byte time-of-day type (main type 0x0A), whose values are Calendars encoded by
 * EibDataTime.
 */
package com.welrator.eibbus.data.conv;

import java.util.Calendar;

public class ETDTime24Bit extends EibTypeDefImpl
{
    public final static ETDTime24Bit RootType = new ETDTime24Bit(-1, "24Bit Time", null);

    protected ETDTime24Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x0aff, _subType, _name, _units, Calendar.class);
    }
    
    static 
    {
        new ETDTime24Bit(0x0A01, "TimeOfDay", "dow hh:mm:ss");
    }
}
