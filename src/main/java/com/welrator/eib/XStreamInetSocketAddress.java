/*
 * Converts InetSocketAddress values to and from XML for XStream. Writing hands the address part to
 * a shared XStreamInetAddress converter and then appends a "port" child node. Reading accepts two
 * layouts: a nested InetSocketAddress/default node holding "addr" and "port" children, or flat
 * "IP" and "port" children with the address in dotted text. Either way, a missing address or a
 * port that is not positive ends in a ConversionException.
 */
package com.welrator.eib;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Converter for XStream framework that converts net.InetSocketAddress to XML and vice versa.
 */
public class XStreamInetSocketAddress implements Converter {
    
    /**
     * Shared by marshal and unmarshal, so the address part is written and read by the same
     * converter.
     */
    private final XStreamInetAddress inetAddrConverter = new XStreamInetAddress();
    
    public XStreamInetSocketAddress() {
    }

    public boolean canConvert(Class aClass) {
        // isAssignableFrom also accepts subclasses of InetSocketAddress, and the null check keeps
        // a null class from throwing.
        return aClass != null && InetSocketAddress.class.isAssignableFrom(aClass);
    }

    public void marshal(Object source,
                        HierarchicalStreamWriter writer,
                        MarshallingContext context) {
        InetSocketAddress addr = (InetSocketAddress) source;
        // The address nodes come first and the port follows as a sibling node under the same
        // parent.
        inetAddrConverter.marshal(addr.getAddress(), writer, context);
        writer.startNode("port");
        writer.setValue(String.valueOf(addr.getPort()));
        writer.endNode();
    }

    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {
        InetSocketAddress result = null;
        InetAddress inetAddr = null;
        int port = -1;
        // Each branch below is entered with moveDown and left with moveUp, so the reader stays on
        // the node it started from between iterations.
        while(reader.hasMoreChildren()){
            reader.moveDown();
            // Nested layout, with the fields held under a "default" child.
            if ("java.net.InetSocketAddress".equalsIgnoreCase(reader.getNodeName())
            ||  "InetSocketAddress".equalsIgnoreCase(reader.getNodeName())){

                while(reader.hasMoreChildren()){
                    reader.moveDown();
                    if ("default".equalsIgnoreCase(reader.getNodeName())){

                        while(reader.hasMoreChildren()){
                            reader.moveDown();
                            if ("addr".equalsIgnoreCase(reader.getNodeName())){
                                // The reader is positioned on the "addr" node here, so the
                                // delegate reads the address from that node's content.
                                inetAddr = (InetAddress)inetAddrConverter.unmarshal(reader, context);
                            } else
                            if ("port".equalsIgnoreCase(reader.getNodeName())){
                                port = Integer.parseInt(reader.getValue());
                            }
                            reader.moveUp();
                         }
                        // Requiring port > 0 rejects both an absent port (still -1) and an
                        // explicit 0.
                        if (inetAddr != null && port > 0){
                            result = new InetSocketAddress(inetAddr, port);
                            // This return skips the outer moveUp, so two moveUp calls here leave
                            // the "default" node and then the InetSocketAddress node, returning
                            // the reader to its starting node.
                            reader.moveUp();
                            reader.moveUp();
                            return result;
                        } else {
                            throw new ConversionException("Missing or invalid <addr> and/or <port> nodes!");
                        }
                    } else {
                        // Children other than "default" are skipped.
                        reader.moveUp();
                    }
                }
            } else 
            if ("IP".equalsIgnoreCase(reader.getNodeName())){
                String[] ips = reader.getValue().split("\\.");
                byte[] ip = new byte[ips.length];
                for(int i = 0; i < ips.length; i++){
                    ip[i] = (byte)(Integer.parseInt(ips[i]) & 0xff);
                }
                try {
                    // getByAddress accepts only 4 or 16 bytes; for other lengths it throws,
                    // inetAddr stays null, and the check below raises ConversionException.
                    inetAddr = InetAddress.getByAddress(ip);
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                }
            } else
            if ("port".equalsIgnoreCase(reader.getNodeName())){
                // parseInt throws NumberFormatException for non-numeric text, which propagates out
                // of unmarshal.
                port = Integer.parseInt(reader.getValue());
            }
            reader.moveUp();
         }
        if (inetAddr != null && port > 0){
            result = new InetSocketAddress(inetAddr, port);
        } else {
            throw new ConversionException("Missing or invalid <IP> and/or <port> nodes!");
        }
        return result;
    }
}
