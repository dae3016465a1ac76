/*
 * Boolean parameter. setValue keeps a Boolean, parses "true" or "false" in any case with
 * whitespace trimmed, and rejects anything else, including null.
 */
package com.welrator.modbus.def;

public class ParamBool extends Param
{
    private static final long serialVersionUID = 1L;

    @Override
    public void setValue(Object v)
    {
        if (v instanceof Boolean)
            value = v;
        else if (v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "false".equalsIgnoreCase(v.toString().trim())))
            value = Boolean.valueOf(v.toString().trim());
        else
            throw new IllegalArgumentException("Not a boolean: " + v + " for " + id);
    }
}
