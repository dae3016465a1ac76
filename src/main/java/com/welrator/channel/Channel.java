package com.welrator.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to an external device, handed out by a service of an external device.
 */
public interface Channel {
	public void connect() throws IOException, InterruptedException;
	public boolean isConnected();
	public boolean isInput();
	public boolean isOutput();
	public InputStream getInputStream() throws IOException;
	public OutputStream getOutputStream() throws IOException;
	public void close();
}
