/*
 * Converts one bacnet4j Encodable class to and from XStream text. It writes the value's BACnet
 * encoding as a hex string and reads it back by decoding that string as the configured class.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.util.sero.ByteQueue;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class XStreamBACnetEncodable implements Converter
{
	/**
	 * This class decides both which type the converter accepts and which type unmarshal decodes
	 * into.
	 */
	protected final Class clazz;
	
	public XStreamBACnetEncodable( Class clazz )
	{
		this.clazz = clazz;
	}
	@Override
	public boolean canConvert( Class type )
	{
		return clazz.equals( type );
	}

	private final String CLASS_PREFIX = "com.serotonin.bacnet4j.";

	@Override 
	public void marshal( Object o, HierarchicalStreamWriter writer, MarshallingContext mc )
	{
		ByteQueue queue = new ByteQueue();
		((Encodable) o).write( queue );
		// The element holds only the hex text, so no child elements or attributes are written.
		writer.setValue( queue.toHexString() );
	}

	@Override
	public Object unmarshal( HierarchicalStreamReader reader, UnmarshallingContext uc )
	{
		ByteQueue queue = new ByteQueue( reader.getValue() );

		try {
			// Any decoding failure is turned into XStream's ConversionException, and only the
			// message text is kept.
			return Encodable.read( queue, clazz );
		}
		catch ( BACnetException e ) {
			throw new ConversionException( "Unable to unmarshall: " + e.getMessage() );
		}		
		
	}

}
