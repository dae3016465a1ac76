/*
 * Exercises the data classes by hand: raw 16-bit patterns and float values go into an
 * EibDataFloat16Bit, which is printed after each write, then the current time is wrapped as time
 * and date values and printed together.
 */
package com.welrator.eibbus.data;

import java.util.Calendar;

public class Test
{
    public static void main(String[] args)
    {
        EibDataFloat16Bit f16= new EibDataFloat16Bit();
        
        // Writes raw patterns at offset 0, so toString shows how the class renders them.
        f16.setShort(0, 0x87ff);
        System.out.println(f16);
        
        f16.setShort(0, 0x87fe);
        System.out.println(f16);
        
        f16.setShort(0, 0x8000);
        System.out.println(f16);

        f16.setTiny(0, 0.01f);
        System.out.println(f16);

        f16.setTiny(0, -0.01f);
        System.out.println(f16);
        
        f16.setTiny(0, -0.02f);
        System.out.println(f16);
        
        f16.setTiny(0, -20.48f);
        System.out.println(f16);
        
        final Calendar now = Calendar.getInstance();
        
        final EibDataTime nowt = new EibDataTime(now);
        final EibDataDate  nowd = new EibDataDate(now);
        
        System.out.println("Current Date, Time is " + nowd + ", " + nowt);

    }
}
