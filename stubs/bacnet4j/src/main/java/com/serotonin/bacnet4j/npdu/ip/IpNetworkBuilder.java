// Stand-in for the BACnet4J library: settings of the network.
package com.serotonin.bacnet4j.npdu.ip;

public class IpNetworkBuilder {

	private int port = IpNetwork.DEFAULT_PORT;
	private boolean reuseAddress = false;

	public IpNetworkBuilder withPort(int port) {
		this.port = port;
		return this;
	}

	public IpNetworkBuilder withReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
		return this;
	}

	/** There is one network only: the number is not used. */
	public IpNetworkBuilder withLocalNetworkNumber(int localNetworkNumber) {
		return this;
	}

	/** Not used: the network always broadcasts to 127.255.255.255, so nothing leaves this machine. */
	public IpNetworkBuilder withBroadcast(String broadcastAddress, int networkPrefixLength) {
		return this;
	}

	public IpNetwork build() {
		return new IpNetwork(port, reuseAddress);
	}
}
