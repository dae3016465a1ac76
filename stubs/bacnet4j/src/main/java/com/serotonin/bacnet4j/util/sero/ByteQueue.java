// Stand-in for the BACnet4J library: a byte queue, pushed at the end and popped at the front.
package com.serotonin.bacnet4j.util.sero;

import java.util.Arrays;

public class ByteQueue {

	private byte[] data = new byte[64];
	private int head = 0;
	private int tail = 0;

	public ByteQueue() {
	}

	public ByteQueue(byte[] bytes) {
		push(bytes);
	}

	/** Reads the text of toHexString, two hex digits per byte. */
	public ByteQueue(String hex) {
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			push(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
	}

	public void push(int b) {
		if (tail == data.length) data = Arrays.copyOf(data, data.length * 2);
		data[tail++] = (byte) b;
	}

	public void push(byte[] bytes) {
		for (byte b : bytes) push(b);
	}

	public void pushS4B(int v) {
		push(v >> 24);
		push(v >> 16);
		push(v >> 8);
		push(v);
	}

	public byte pop() {
		if (head == tail) throw new IllegalStateException("no more bytes");
		return data[head++];
	}

	public int popU1B() {
		return pop() & 0xFF;
	}

	public int popS4B() {
		return (popU1B() << 24) | (popU1B() << 16) | (popU1B() << 8) | popU1B();
	}

	public byte[] popBytes(int n) {
		byte[] res = new byte[n];
		for (int i = 0; i < n; i++) res[i] = pop();
		return res;
	}

	public int peekU1B() {
		if (head == tail) throw new IllegalStateException("no more bytes");
		return data[head] & 0xFF;
	}

	public int size() {
		return tail - head;
	}

	public byte[] toByteArray() {
		return Arrays.copyOfRange(data, head, tail);
	}

	public String toHexString() {
		StringBuilder sb = new StringBuilder();
		for (int i = head; i < tail; i++) sb.append(String.format("%02x", data[i] & 0xFF));
		return sb.toString();
	}
}
