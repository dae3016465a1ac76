/*
 * Lets XStream handle BinaryPV as a single text value: reading looks the value up by name, and
 * writing uses the base class's toString.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

public class XStreamBACnetBinaryPV extends AbstractSingleValueConverter
{

	@Override
	public boolean canConvert( Class type )
	{
		// Exact class match only.
		return type.equals( BinaryPV.class );
	}

	@Override
	public Object fromString( String string )
	{

		return BinaryPV.forName( string );
		
	}
	

}
