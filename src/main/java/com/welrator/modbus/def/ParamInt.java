/*
 * Integer parameter. setValue accepts a Number, truncated by intValue, or text read by
 * Integer.decode, so "0x10" gives 16.
 */
package com.welrator.modbus.def;

/**
 * Integer parameter with optional bounds.
 */
public class ParamInt extends Param
{
    private static final long serialVersionUID = 1L;

    protected Integer min = null;
    protected Integer max = null;

    @Override
    public void setValue(Object v)
    {
        int i;
        if (v instanceof Number)
            i = ((Number)v).intValue();
        else if (v != null)
            i = Integer.decode(v.toString().trim()).intValue();
        else
            throw new IllegalArgumentException("value is null for " + id);
        // Both bounds are inclusive and a null bound leaves that side open: min 1 and max 10
        // reject 0 and 11.
        if ((min != null && i < min.intValue()) || (max != null && i > max.intValue()))
            throw new IllegalArgumentException("Value " + i + " out of range [" + min + ".." + max + "] for " + id);
        value = Integer.valueOf(i);
    }
}
