/*
 * Told once a write succeeds, or given the error that stopped it.
 */
package com.welrator.modbus.def;

/**
 * Outcome of Reg.sendValue.
 */
public interface SendResult
{
    public void onSendSuccess();
    public void onSendFailure(Throwable t);
}
