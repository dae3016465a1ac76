/*
 * Prepares an XStream instance to persist BACnet values. It registers converters that store the
 * three enumerations as names and every other listed type as the hex of its BACnet encoding, and
 * it gives each class a short "BACnet." alias so that XML elements avoid fully qualified class
 * names.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import com.serotonin.bacnet4j.type.primitive.Unsigned32;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.thoughtworks.xstream.XStream;

public class XStreamBACnetConverters
{
	
	/**
	 * The class only offers a static method, so the constructor is private and nothing creates an
	 * instance.
	 */
	private XStreamBACnetConverters()
	{
	}

	/*
	 * Add a series of converters for the BACnet objects to aid
	 * in the persistence of objects
	 *  
	 */
	
	public static void registerConverters( XStream xs )
	{

		// Enumerations go through their name converters, so BinaryPV, ObjectType and
		// EngineeringUnits values are stored as readable names instead of hex.
		xs.registerConverter( new XStreamBACnetBinaryPV() );
		xs.registerConverter( new XStreamBACnetObjectType() );
		xs.registerConverter( new XStreamBACnetEngineeringUnits() );
		
		// Each alias is the element name used for that class in XML, so changing one breaks the
		// reading of documents saved earlier.
		xs.alias( "BACnet.BinaryPV", BinaryPV.class );
		xs.alias( "BACnet.ObjectType", ObjectType.class );
		xs.alias( "BACnet.EngineeringUnits", EngineeringUnits.class );
		
		// Each XStreamBACnetEncodable matches only its exact class, so one instance is needed per
		// type; subclasses such as BinaryPV are not caught by the Enumerated converter and keep
		// the name converter registered above.
		xs.registerConverter( new XStreamBACnetEncodable( BitString.class ) );
		// The Boolean and Double types are written fully qualified to keep them apart from
		// java.lang.Boolean and java.lang.Double.
		xs.registerConverter( new XStreamBACnetEncodable( com.serotonin.bacnet4j.type.primitive.Boolean.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( CharacterString.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( Date.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( com.serotonin.bacnet4j.type.primitive.Double.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( Enumerated.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( Null.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( ObjectIdentifier.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( OctetString.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( Real.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( SignedInteger.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( Time.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( Unsigned16.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( Unsigned32.class ) );
		xs.registerConverter( new XStreamBACnetEncodable( UnsignedInteger.class ) );

		xs.alias( "BACnet.BitString", BitString.class );
		xs.alias( "BACnet.Boolean", com.serotonin.bacnet4j.type.primitive.Boolean.class );
		xs.alias( "BACnet.CharacterString", CharacterString.class );
		xs.alias( "BACnet.Date", Date.class );
		xs.alias( "BACnet.Double", com.serotonin.bacnet4j.type.primitive.Double.class );
		xs.alias( "BACnet.Enumerated", Enumerated.class );
		xs.alias( "BACnet.Null", Null.class );
		xs.alias( "BACnet.ObjectIdentifier", ObjectIdentifier.class );
		xs.alias( "BACnet.OctetString", OctetString.class );
		xs.alias( "BACnet.Real", Real.class );
		xs.alias( "BACnet.SignedInteger", SignedInteger.class );
		xs.alias( "BACnet.Time", Time.class );
		xs.alias( "BACnet.Unsigned16", Unsigned16.class );
		xs.alias( "BACnet.Unsigned32", Unsigned32.class );
		xs.alias( "BACnet.UnsignedInteger", UnsignedInteger.class );
		
		// DateTime is a constructed type, but it is stored the same way, as the hex of its
		// encoding.
		xs.registerConverter( new XStreamBACnetEncodable( DateTime.class ) );
		
		xs.alias( "BACnet.DateTime", DateTime.class );
		
		
	}
	
}
