package com.welrator.modbus.def;

/**
 * Reads the register "ref" and fails unless its value reads as "value".
 */
public class ModbusOpCheck extends ModbusOpRead
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void onRead(Node target, ModbusOpAsyncResult async)
    {
        Object cur = (target instanceof Reg) ? ((Reg)target).getValue() : null;
        if (String.valueOf(cur).equals(value))
            async.onModbusOpDone(this);
        else
            async.onModbusOpError("Check failed: " + ref + "=" + cur + ", expected " + value);
    }
}
