/*
 * Overrides execute to write instead of read. It resolves ref to a Reg, chooses the literal value
 * or the parameter's current value, and passes it to the Reg's sendValue. The send outcome becomes
 * the operation's result.
 */
package com.welrator.modbus.def;

/**
 * Writes "value", or the value of the parameter "param", to the register "ref".
 */
public class ModbusOpSet extends ModbusOpRead
{
    private static final long serialVersionUID = 1L;

    protected String param = null;	// id of a Param

    @Override
    public void link()
    {
        // The parameter is looked up only when ref resolves to a register.
        if (lookup(ref, Reg.class, "register") != null && param != null)
            lookup(param, Param.class, "parameter");
    }

    @Override
    public void execute(final ModbusOpAsyncResult async)
    {
        Node target = getTarget();
        if (!(target instanceof Reg)) {
            async.onModbusOpError("No register to set: " + ref);
            return;
        }
        Object v = value;
        if (param != null) {
            Node p = find(param);
            // When param is set, the literal value is ignored; an id that no longer names a Param
            // sends null.
            v = (p instanceof Param) ? ((Param)p).getValue() : null;
        }
        ((Reg)target).sendValue(v, new SendResult()
        {
            @Override
            public void onSendSuccess()
            {
                async.onModbusOpDone(ModbusOpSet.this);
            }

            @Override
            public void onSendFailure(Throwable t)
            {
                async.onModbusOpError("Set " + ref + " failed: " + t);
            }
        });
    }

    @Override
    public String toString()
    {
        return "ModbusOpSet{id=" + id + ", ref=" + ref + ", value=" + value + ", param=" + param + '}';
    }
}
