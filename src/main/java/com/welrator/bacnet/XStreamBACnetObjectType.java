/*
 * Stores ObjectType as a single text value; reading looks the type up by name with forName, and
 * writing uses toString.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

public class XStreamBACnetObjectType extends AbstractSingleValueConverter
{

	@Override
	public boolean canConvert( Class type )
	{
		return type.equals( ObjectType.class );
	}

	@Override
	public Object fromString( String string )
	{

		return ObjectType.forName( string );
		
	}
	

}
