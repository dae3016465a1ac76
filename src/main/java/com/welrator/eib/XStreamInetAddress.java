package com.welrator.eib;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Converter for XStream framework that converts net.InetAddress to XML and vice versa, as an
 * {@code <IP>a.b.c.d</IP>} child of the current node.
 */
public class XStreamInetAddress implements Converter {

	public boolean canConvert(Class aClass) {
		return aClass != null && InetAddress.class.isAssignableFrom(aClass);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		writer.startNode("IP");
		writer.setValue(((InetAddress) source).getHostAddress());
		writer.endNode();
	}

	/**
	 * Reads the IP child of the current node (or, without children, the node's own text).
	 */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String ip = null;
		if (!reader.hasMoreChildren()) {
			ip = reader.getValue();
		}
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("IP".equalsIgnoreCase(reader.getNodeName())) ip = reader.getValue();
			reader.moveUp();
		}
		if ((ip == null) || (ip.trim().length() == 0)) throw new ConversionException("Missing <IP> node!");
		try {
			String[] parts = ip.trim().split("\\.");
			if (parts.length != 4) return InetAddress.getByName(ip.trim());
			byte[] addr = new byte[4];
			for (int i = 0; i < 4; i++) addr[i] = (byte) (Integer.parseInt(parts[i]) & 0xff);
			return InetAddress.getByAddress(addr);
		}
		catch (UnknownHostException | NumberFormatException ex) {
			throw new ConversionException("Invalid <IP> value: " + ip, ex);
		}
	}
}
