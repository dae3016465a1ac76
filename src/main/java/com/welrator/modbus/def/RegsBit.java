/*
 * Block of bit registers. link accepts only the Coils or Discretes type and, when a poll interval
 * id is set, requires it to name a parameter.
 */
package com.welrator.modbus.def;

/**
 * Block of coils or discrete inputs (RegBit children).
 */
public class RegsBit extends Regs
{
    private static final long serialVersionUID = 1L;

    @Override
    public void link()
    {
        super.link();
        if (getType() != Type.Coils && getType() != Type.Discretes)
            linkError("Bit registers need type Coils or Discretes: " + toString());
        if (pollIntervalId != null)
            lookup(pollIntervalId, Param.class, "poll interval parameter");
    }
}
