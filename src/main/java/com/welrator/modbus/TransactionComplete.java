package com.welrator.modbus;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

/**
 * Result of one asynchronous Modbus transaction; exactly one method is called per request.
 */
public interface TransactionComplete {
	public void onTransactionDone(ModbusRequest req, ModbusResponse resp);
	public void onTransactionError(ModbusRequest req, ExceptionResponse resp);
	public void onTransactionException(ModbusRequest req, Exception e);
}
