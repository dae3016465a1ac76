/*
 * Runs its children in list order by chaining callbacks: a child's success starts the next index,
 * so no child starts before the previous one has reported. Children that are neither operations
 * nor sequences count as done at once, and a sequence with no children reports done immediately.
 */
package com.welrator.modbus.def;

/**
 * Operations run one after the other (element ModbusOpS); the first error ends the sequence.
 */
public class ModbusOpSequence extends Nodes
{
    private static final long serialVersionUID = 1L;

    public void execute(ModbusOpAsyncResult async)
    {
        next(0, async);
    }

    private void next(final int i, final ModbusOpAsyncResult async)
    {
        // Past the last child, the sequence reports itself as done.
        if (i >= nodes.size()) {
            async.onModbusOpDone(this);
            return;
        }
        Node n = nodes.get(i);
        ModbusOpAsyncResult step = new ModbusOpAsyncResult()
        {
            @Override
            public void onModbusOpDone(Node node)
            {
                next(i + 1, async);
            }

            @Override
            public void onModbusOpError(String error)
            {
                async.onModbusOpError(error);
            }
        };
        if (n instanceof ModbusOpRead)
            ((ModbusOpRead)n).execute(step);
        else if (n instanceof ModbusOpSequence)
            ((ModbusOpSequence)n).execute(step);
        else
            step.onModbusOpDone(n);
    }
}
