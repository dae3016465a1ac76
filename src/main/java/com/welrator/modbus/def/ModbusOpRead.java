/*
 * Resolves ref to a node when executed, polls the register block behind it, and then hands the
 * referenced node to onRead, which subclasses override to check the freshly read value. link()
 * only verifies at load time that ref names a Regs or a Reg.
 */
package com.welrator.modbus.def;

/**
 * Reads the block "ref" names, or the block of the register it names. Base of the other
 * operations on a referenced node.
 */
public class ModbusOpRead extends Node
{
    private static final long serialVersionUID = 1L;

    protected String ref = null;	// id of a Regs or Reg
    protected String value = null;	// used by ModbusOpCheck and ModbusOpSet

    protected Node getTarget()
    {
        return find(ref);
    }

    @Override
    public void link()
    {
        Node n = lookup(ref, Node.class, "node");
        if (n != null && !(n instanceof Regs) && !(n instanceof Reg))
            linkError("Not a register: '" + ref + "' referenced by " + toString());
    }

    public void execute(final ModbusOpAsyncResult async)
    {
        final Node target = getTarget();
        // A Reg is read by polling its parent block, so the whole block is refreshed; a Regs
        // target is polled directly.
        Node regs = (target instanceof Reg) ? target.getParent() : target;
        if (!(regs instanceof Regs)) {
            async.onModbusOpError("No registers to read: " + ref);
            return;
        }
        // A RuntimeException thrown by poll is reported through async rather than passed to the
        // caller.
        try {
            ((Regs)regs).poll(new ModbusOpAsyncResult()
            {
                @Override
                public void onModbusOpDone(Node node)
                {
                    // onRead receives the original target rather than the node that poll reports,
                    // so a Reg target stays the node that is checked.
                    onRead(target, async);
                }

                @Override
                public void onModbusOpError(String error)
                {
                    async.onModbusOpError(error);
                }
            });
        } catch (RuntimeException e) {
            async.onModbusOpError(e.toString());
        }
    }

    /**
     * By default, a completed poll is the whole result.
     */
    protected void onRead(Node target, ModbusOpAsyncResult async)
    {
        async.onModbusOpDone(this);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + id + ", ref=" + ref + ", value=" + value + '}';
    }
}
