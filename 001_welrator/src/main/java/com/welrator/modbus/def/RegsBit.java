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
        RootNode root = getRoot();
        if (root != null && getType() != Type.Coils && getType() != Type.Discretes)
            root.addLinkError("Bit registers need type Coils or Discretes: " + toString());
        if (pollIntervalId != null)
            lookup(pollIntervalId, Param.class, "poll interval parameter");
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + getType() + ", addrStart=" + addrStart + ", addrSize=" + addrSize
                + ", pollInterval=" + pollInterval + ", pollIntervalId=" + pollIntervalId + ", name=" + name + '}';
    }
}
