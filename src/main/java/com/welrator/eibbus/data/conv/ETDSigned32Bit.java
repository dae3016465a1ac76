/*
 * Defines main type 0x0dff: signed 32-bit datapoints as Integer over the full int range, with a
 * root of subtype -1 and nine subtypes.
 */
package com.welrator.eibbus.data.conv;

public class ETDSigned32Bit extends EibTypeDefImpl
{
    /**
     * As int literals, 0x80000000 is -2147483648 and 0x7fffffff is 2147483647. That is the full
     * signed 32-bit range, which is why Integer suffices.
     */
    private static final Number _min = new Integer(          0x80000000);
    private static final Number _max = new Integer(          0x7fffffff);

    /**
     * Static fields initialize in textual order, so _min and _max must stay above this line or the
     * root gets null limits.
     */
    public final static ETDSigned32Bit RootType      = new ETDSigned32Bit(-1, "32Bit Signed", null);

    static 
    {
        new ETDSigned32Bit(0x0D01, "Value",      "-2147483648:+2147483647");
        new ETDSigned32Bit(0x0D02, "FlowRate",   "0.0001m^2/h(100ml/h)");
        new ETDSigned32Bit(0x0D0A, "ActiveEnergy", "Wh");
        new ETDSigned32Bit(0x0D0B, "VAhEnergy",    "VAh");
        new ETDSigned32Bit(0x0D0C, "ReactiveEnergy","VARh");
        new ETDSigned32Bit(0x0D0D, "kWhEnergy",    "kWh");
        new ETDSigned32Bit(0x0D0E, "kVAhEnergy",   "kVAh");
        new ETDSigned32Bit(0x0D0F, "kVARhEnergy",  "kVARh");
        // Its low byte 0x64 places it in slot 100, apart from the other entries.
        new ETDSigned32Bit(0x0D64, "DeltaSec",  "sec");
    }
    
    protected ETDSigned32Bit(int _subType, String _name, String _units)
    {
        super (RootType, 0x0dff, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }
}
