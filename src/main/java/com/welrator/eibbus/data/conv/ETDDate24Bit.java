package com.welrator.eibbus.data.conv;

import java.util.Calendar;

public class ETDDate24Bit extends EibTypeDefImpl
{
    public final static ETDDate24Bit RootType = new ETDDate24Bit(-1, "24Bit Date", null);

    /**
     * The year travels as two digits, so only 1990..2089 can be sent.
     */
    protected ETDDate24Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x0bff, _subType, _name, _units, Calendar.class);
    }
    
    static 
    {
        new ETDDate24Bit(0x0B01, "Date", "yyyy.mm.dd");
    }
}
