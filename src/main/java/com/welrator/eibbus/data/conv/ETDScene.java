package com.welrator.eibbus.data.conv;

public class ETDScene extends EibTypeDefImpl
{
    private static final Number _min     = new Integer(0);
    private static final Number _maxNum  = new Integer(63);
    private static final Number _maxCtrl = new Integer(0xff);

    /**
     * Two root types share this class: the scene number (DPT 17) and the scene control
     * (DPT 18, bit 7 = learn, bits 0..5 = scene number).
     */
    public final static ETDScene RootType1 = new ETDScene(null, 0x11ff, -1, "Scene Number", null, _maxNum);
    public final static ETDScene RootType2 = new ETDScene(null, 0x12ff, -1, "Scene Control", null, _maxCtrl);

    protected ETDScene(ETDScene _root, int _type, int _subType, String _name, String _units, Number _max)
    {
        super (_root, _type, _subType, _name, _units, Integer.class);
        minimum = _min;
        maximum = _max;
    }

    static 
    {
        new ETDScene(RootType1, 0x11ff, 0x1101, "SceneNumber",  "0-63",       _maxNum);
        new ETDScene(RootType2, 0x12ff, 0x1201, "SceneControl", "[C0nnnnnn]", _maxCtrl);
    }
}
