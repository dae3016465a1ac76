// Stand-in for the BACnet4J library: the network, reduced to the loopback broadcast. Every station
// sends every datagram to 127.255.255.255 at the network's port (the datagram names the station it
// is for) and takes only datagrams sent from this machine. Several processes share the port
// through SO_REUSEADDR. (The JDK refuses to bind an IPv4 socket to 127.x.x.255, so the socket
// binds the wildcard address.)
package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.exception.BACnetException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

public class IpNetwork {

	public static final int DEFAULT_PORT = 47808;
	public static final String LOOPBACK_BROADCAST = "127.255.255.255";

	private final int port;
	private final boolean reuseAddress;
	private DatagramSocket socket;

	IpNetwork(int port, boolean reuseAddress) {
		this.port = port;
		this.reuseAddress = reuseAddress;
	}

	public int getPort() {
		return port;
	}

	public void initialize() throws IOException {
		socket = DatagramChannel.open(StandardProtocolFamily.INET).socket();
		socket.setReuseAddress(reuseAddress);
		socket.setBroadcast(true);
		socket.bind(new InetSocketAddress(port));
	}

	public void terminate() {
		if (socket != null) socket.close();
	}

	public void send(byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(LOOPBACK_BROADCAST), port));
	}

	/** Waits for the next datagram from this machine; fails once terminate closed the socket. */
	public byte[] receive() throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
		do {
			socket.receive(p);
		} while (!p.getAddress().isLoopbackAddress());
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	/** There is no BBMD on the loopback broadcast: nothing is sent, and the registration fails. */
	public void registerAsForeignDevice(InetSocketAddress addr, int timeToLive) throws BACnetException {
		throw new BACnetException("foreign device registration to " + addr + " is not available on the loopback transport");
	}
}
