package com.welrator.modbus;

import com.welrator.channel.Channel;

import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;

/**
 * A channel that sends Modbus requests and repeats poll requests at their interval.
 */
public interface ModbusChannel extends Channel {
	public void send(ModbusRequest req, TransactionComplete async) throws IOException;
	public void registerPoller(ModbusRequest pollReq, TransactionComplete async, long pollInterval);
	public void unregisterPollers();
}
