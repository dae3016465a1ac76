/*
 * Defines the 4-byte float types (main type 0x0E), all bounded by the largest finite float, so
 * EibDataFactory refuses a double a float cannot hold instead of storing infinity.
 */
package com.welrator.eibbus.data.conv;

public class ETDFloat32Bit extends EibTypeDefImpl
{
    /**
     * The IEEE 754 single precision range.
     */
    private static final Number _min = new Double(-Float.MAX_VALUE);
    private static final Number _max = new Double( Float.MAX_VALUE);

    public final static ETDFloat32Bit RootType = new ETDFloat32Bit(-1, "32Bit Float", null);

    protected ETDFloat32Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x0eff, _subType, _name, _units, Double.class);
        minimum = _min;
        maximum = _max;
    }

    static 
    {
        // Subtype codes are 0x0E00 plus the DPT 14 subtype number, e.g. 0x0E44 is 14.068 and
        // 0x0E07 is 14.007.
        new ETDFloat32Bit(0x0E07, "AngleDeg",     "deg");
        new ETDFloat32Bit(0x0E13, "Current",      "A");
        new ETDFloat32Bit(0x0E1B, "Voltage",      "V");
        new ETDFloat32Bit(0x0E21, "Frequency",    "Hz");
        new ETDFloat32Bit(0x0E38, "Power",        "W");
        new ETDFloat32Bit(0x0E41, "Speed",        "m/s");
        new ETDFloat32Bit(0x0E44, "Temp",         "Celsius");
        new ETDFloat32Bit(0x0E4C, "Volume",       "m^3");
    }
}
