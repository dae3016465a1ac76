/*
 * Stores EngineeringUnits as a single text value; reading looks the unit up by name with forName,
 * and writing uses the base class's toString.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

public class XStreamBACnetEngineeringUnits extends AbstractSingleValueConverter
{

	@Override
	public boolean canConvert( Class type )
	{
		// Matches the EngineeringUnits class exactly.
		return type.equals( EngineeringUnits.class );
	}

	@Override
	public Object fromString( String string )
	{

		return EngineeringUnits.forName( string );
		
	}
	

}
