/*
 * Interface for getting a Channel, with a connect flag, and handing it back.
 */
package com.welrator.modbus;

import com.welrator.channel.Channel;

import java.io.IOException;

public interface ModbusChannelFactory {
	public Channel getChannel(boolean connect) throws IOException, InterruptedException;
	public void releaseChannel(Channel channel);
}
