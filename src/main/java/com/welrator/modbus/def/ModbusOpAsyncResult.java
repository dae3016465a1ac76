package com.welrator.modbus.def;

/**
 * Outcome of an operation on a definition node (a poll or a ModbusOp).
 */
public interface ModbusOpAsyncResult
{
    public void onModbusOpDone(Node node);
    public void onModbusOpError(String error);
}
