/*
 * Declares the 16-bit float datapoint types under main type 0x09ff, with Double native values.
 * Unlike the other ETD classes here, the constructor takes the bounds as arguments, so each
 * subtype can narrow the shared range of -670760 to 670760.
 */
package com.welrator.eibbus.data.conv;

public class ETDFloat16Bit extends EibTypeDefImpl
{
    private static final Number _min  = new Double(-670760.00);
    private static final Number _max  = new Double( 670760.00);
    /**
     * _zero is the lower bound for quantities that cannot be negative, such as lux, wind speed,
     * pressure, humidity and air quality.
     */
    private static final Number _zero = new Double(      0.00);
    
    /**
     * RootType is built while its own field is still null, so the root's super-type argument is
     * null; _min and _max must be declared above it to be non-null here.
     */
    public final static ETDFloat16Bit RootType = new ETDFloat16Bit(-1, "16Bit Float", null, _min, _max);

    protected ETDFloat16Bit(int _subType, String _name, String _units, Number _min, Number _max)
    {
        super (RootType, 0x09ff, _subType, _name, _units, Double.class);
        minimum = _min;
        maximum = _max;
    }
    
    static 
    {
        // Temperature bounds differ by unit: -273 for Celsius here and -459.6 for Fahrenheit
        // below, each keeping the shared maximum.
        new ETDFloat16Bit(0x0901,"Temp",        "Celsius",  new Double(         -273),  _max);
        new ETDFloat16Bit(0x0902,"TempD",       "K",                            _min,  _max);
        new ETDFloat16Bit(0x0903,"TempA",       "K/h",                          _min,  _max);
        new ETDFloat16Bit(0x0904,"Lux",         "Lux",                         _zero,  _max);
        new ETDFloat16Bit(0x0905,"Wsp",         "m/s",                         _zero,  _max);
        new ETDFloat16Bit(0x0906,"Pres",        "Pa",                          _zero,  _max);
        new ETDFloat16Bit(0x090A,"TimeS",       "sec",                          _min,  _max);
        new ETDFloat16Bit(0x090B,"TimeMS",      "ms",                           _min,  _max);
        new ETDFloat16Bit(0x0914,"Volt",        "mV",                           _min,  _max);
        new ETDFloat16Bit(0x0915,"Curr",        "mA",                           _min,  _max);
        
        // Helper stores and finds types by index, not by list position, so the out-of-order
        // placement of these subtypes in this block does not matter.
        new ETDFloat16Bit(0x0907,"Humidity",    "%",                           _zero,  _max);
        new ETDFloat16Bit(0x0908,"AirQuality",  "ppm",                         _zero,  _max);
        new ETDFloat16Bit(0x0909,"AirFlow",     "m^3/h",                        _min,  _max);
        new ETDFloat16Bit(0x0916,"PowerDensity","W/m^2",                        _min,  _max);
        new ETDFloat16Bit(0x0917,"KelvinPerPerc","K/%",                         _min,  _max);
        new ETDFloat16Bit(0x0918,"Power",       "kW",                           _min,  _max);
        new ETDFloat16Bit(0x0919,"VolumeFlow",  "l/h",                          _min,  _max);
        new ETDFloat16Bit(0x091A,"RainAmount",  "l/m^2",                        _min,  _max);
        new ETDFloat16Bit(0x091B,"TempF",       "F",             new Double(-459.6),  _max);
        new ETDFloat16Bit(0x091C,"WspKmh",      "km/h",                        _zero,  _max);
    }
}
