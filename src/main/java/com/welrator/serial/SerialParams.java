/*
 * Mutable bean of serial line settings with defaults of 9600 baud, 8 data bits, 1 stop bit, no
 * parity and flow control 0. The setters store values as given. It is Serializable with a fixed
 * serialVersionUID, so saved settings load back into these fields.
 */
package com.welrator.serial;

import java.io.Serializable;

/**
 * Serial line settings: baud rate, flow control, data bits, stop bits and parity (0 none).
 */
public class SerialParams implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int baud = 9600;
	protected int flow = 0;
	protected int databits = 8;
	protected int stopbits = 1;
	protected int parity = 0;

	public int getBaud() {
		return baud;
	}

	public void setBaud(int baud) {
		this.baud = baud;
	}

	public int getFlow() {
		return flow;
	}

	public void setFlow(int flow) {
		this.flow = flow;
	}

	public int getDatabits() {
		return databits;
	}

	public void setDatabits(int databits) {
		this.databits = databits;
	}

	public int getStopbits() {
		return stopbits;
	}

	public void setStopbits(int stopbits) {
		this.stopbits = stopbits;
	}

	public int getParity() {
		return parity;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}
}
