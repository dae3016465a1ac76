/*
 * Block of 16-bit registers. link requires the Holdings or Inputs type, checks each RegInt's size
 * against the size ModbusUtils gives for its type, and resolves the optional poll-interval
 * parameter.
 */
package com.welrator.modbus.def;

/**
 * Block of holding or input registers (RegInt and RegBits children).
 */
public class RegsInt extends Regs
{
    private static final long serialVersionUID = 1L;

    public RegsInt()
    {
    }

    public RegsInt(String id, Type type)
    {
        super(id, type);
    }

    @Override
    public void link()
    {
        super.link();
        if (getType() != Type.Holdings && getType() != Type.Inputs)
            linkError("Int registers need type Holdings or Inputs: " + toString());
        for (Node n : nodes) {
            // RegBits children are skipped here; their own link checks their field.
            if (n instanceof RegInt && ModbusUtils.getSize(((RegInt)n).getType()) != ((RegInt)n).getSize())
                linkError("Unknown type or wrong size: " + n);
        }
        if (pollIntervalId != null)
            lookup(pollIntervalId, Param.class, "poll interval parameter");
    }
}
