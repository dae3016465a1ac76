/*
 * Acts as a BACnet/IP client: it builds a local device the same way as the server test, logs I-Am
 * and I-Have messages, waits for remote device 12346, reads its object list and every object's
 * name, reads two present values and writes 50 to one of them. The static helpers send a confirmed
 * ReadProperty or WriteProperty request, block until the reply arrives, and store the value in the
 * RemoteDevice so that later lookups on it see the value. Each call runs one at a time on the main
 * thread.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.event.DeviceEventListener;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.func.Consumer;

import java.net.InterfaceAddress;
import java.util.List;

public class TestBacnetCli {
	

	public static void main(String[] args) 
	throws InterruptedException, Exception
	{

	    IpNetworkBuilder netBuilder = new IpNetworkBuilder();
	    netBuilder.withPort( IpNetwork.DEFAULT_PORT ).withReuseAddress(true);

	    List<InterfaceAddress> addrs = BacNetServer2.getInterfaceAddresses();
	    
	    for ( InterfaceAddress addr : addrs ) {
	    	if ( !addr.getAddress().getHostAddress().endsWith(".122.1") ) {
	    		System.out.println( "netBinder to: " + addr.getAddress().getHostAddress() );
	    		netBuilder.withBroadcast( addr.getBroadcast().getHostAddress(), addr.getNetworkPrefixLength() );
	    		break;
	    	}
	    }

	    IpNetwork network = netBuilder.build();

        Transport transport = new DefaultTransport(network);
        LocalDevice device = new LocalDevice(1234567, transport);
        
        device.writePropertyInternal( PropertyIdentifier.vendorName, new CharacterString("Example Vendor Ltd.") );
        device.writePropertyInternal( PropertyIdentifier.objectName, new CharacterString("BACnet - HA gateway") );
        device.writePropertyInternal( PropertyIdentifier.modelName, new CharacterString("Example Vendor Home Automation Controller") );
        
        device.getEventHandler().addListener( new PresentValueWrittenProcessor() );
        
        // Only the I-Am and I-Have callbacks print anything; the other callbacks ignore their
        // events.
        device.getEventHandler().addListener( new DeviceEventListener() {

			@Override
			public void listenerException(Throwable e) {
				
			}

			@Override
			public void iAmReceived(RemoteDevice d) {
				System.out.println( "IAmReceived: " + d );
			}

			@Override
			public boolean allowPropertyWrite(Address from,
					BACnetObject obj, PropertyValue pv) {
				// Returning true lets every incoming write to a local object go ahead, whoever
				// sends it.
				return true;
			}

			@Override
			public void propertyWritten(Address from, BACnetObject obj,
					PropertyValue pv) {
				
			}

			@Override
			public void iHaveReceived(RemoteDevice d, RemoteObject o) {
				System.out.println( "IHaveReceived: " + d + " RemoteObject: " + o );
			}

			@Override
			public void covNotificationReceived(
					UnsignedInteger subscriberProcessIdentifier,
					ObjectIdentifier initiatingDevice,
					ObjectIdentifier monitoredObjectIdentifier,
					UnsignedInteger timeRemaining,
					SequenceOf<PropertyValue> listOfValues) {
				
			}

			@Override
			public void eventNotificationReceived(
					UnsignedInteger processIdentifier,
					ObjectIdentifier initiatingDevice,
					ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp,
					UnsignedInteger notificationClass, UnsignedInteger priority,
					EventType eventType, CharacterString messageText,
					NotifyType notifyType, com.serotonin.bacnet4j.type.primitive.Boolean ackRequired,
					EventState fromState, EventState toState,
					NotificationParameters eventValues) {
				
			}

			@Override
			public void textMessageReceived(ObjectIdentifier textMessageSourceDevice,
					Choice messageClass, MessagePriority messagePriority, CharacterString message) {
				
			}

			@Override
			public void synchronizeTime(Address from, DateTime dateTime,
					boolean utc) {
				
			}

			@Override
			public void requestReceived(Address from, Service service) {
				
			}
        	
        } );

        System.out.println( "Starting BACnet...");
        device.initialize();
        System.out.println( "Started BACnet...");

        device.startRemoteDeviceDiscovery( new Consumer<RemoteDevice>() {
        	@Override
			public void accept(RemoteDevice t) {
				System.out.println( "RemoteDeviceDiscovered: " + t );
			}
        } );

        // Blocks until remote device instance 12346 is known to the local device; everything below
        // talks to it.
        RemoteDevice rd = device.getRemoteDeviceBlocking( 12346 );
        System.out.println( "RemoteDevice: " + rd.toExtendedString() );
        
        // One request reads the whole object list from the remote device object.
        SequenceOf<ObjectIdentifier> rd_objs = readDeviceObjectList( device, rd );
        
        // Sends one blocking ReadProperty per object, so the loop takes one round trip per entry
        // in the list.
        for ( ObjectIdentifier oid : rd_objs ) {
        	
        	// The result is assigned to CharacterString, so a reply of another type would fail
        	// with a ClassCastException at this assignment.
        	CharacterString name = readDeviceObjectProperty( device, rd, oid, PropertyIdentifier.objectName );
        	
        	System.out.println( " OID: " + oid + " Name=" + name );
        	
        }
        
        // The name is printed before and after the objectName read, which shows the effect of the
        // cache update done in readDeviceObjectProperty on rd.getName().
        System.out.println( "name(before)=" + rd.getName() );
        
        readDeviceProperty( device, rd, PropertyIdentifier.objectName );
        
        System.out.println( "name(after)=" + rd.getName() );
        
        // Reads back the object list that readDeviceObjectList stored in rd, without another
        // request.
        SequenceOf<ObjectIdentifier> objectList = rd.getDeviceProperty( PropertyIdentifier.objectList );
        System.out.println( "RemoteDevice ObjectList: " + objectList );
        
        // Analog input 7 is the object this program prints as the office temperature; its present
        // value is expected to be a Real.
        ObjectIdentifier oid_office_temp = new ObjectIdentifier( ObjectType.analogInput, 7 );
        Real temp = readDeviceObjectProperty( device, rd, oid_office_temp, PropertyIdentifier.presentValue );
        System.out.println( "Office Temp=" + temp );
        
        ObjectIdentifier oid_table_light = new ObjectIdentifier( ObjectType.analogValue, 4 );
        Real light = readDeviceObjectProperty( device, rd, oid_table_light, PropertyIdentifier.presentValue );
        System.out.println( "Table Light=" + light );
        
        // The new value 50.0 replaces the value just read and is written to the same analog value
        // object.
        light = new Real( 50f );
        writeDeviceObjectProperty( device, rd, oid_table_light, PropertyIdentifier.presentValue, light );
        
		// Waits 5000 ms before terminating the device.
		Thread.sleep( 5000 );
                
        System.out.println( "Stopping BACnet...");
        device.terminate();
        System.out.println( "Stopped BACnet...");
        
	}

	/**
	 * Reads a property of the remote device's own device object, using its object identifier.
	 */
	public static <T extends com.serotonin.bacnet4j.type.Encodable> T readDeviceProperty( LocalDevice ld, RemoteDevice rd, PropertyIdentifier pid ) 
	throws BACnetException
	{
		return readDeviceObjectProperty( ld, rd, rd.getObjectIdentifier(), pid );
	}
	
	/**
	 * No array index is given, so the whole object list comes back as one sequence.
	 */
	public static SequenceOf<ObjectIdentifier> readDeviceObjectList( LocalDevice ld, RemoteDevice rd ) 
	throws BACnetException
	{

		return readDeviceObjectProperty( ld, rd, rd.getObjectIdentifier(), PropertyIdentifier.objectList );
		
	}

	/**
	 * T is inferred from the caller's target type and the cast is unchecked, so a type mismatch
	 * only surfaces where the caller uses the value. get() waits for the acknowledgement, and the
	 * value is then stored in rd under the object and property.
	 */
	public static <T extends com.serotonin.bacnet4j.type.Encodable> T readDeviceObjectProperty( LocalDevice ld, RemoteDevice rd, ObjectIdentifier oid, PropertyIdentifier pid ) 
	throws BACnetException
	{

		ReadPropertyRequest req = new ReadPropertyRequest( oid, pid );
    	ReadPropertyAck ack = (ReadPropertyAck) ld.send( rd, req ).get();
    	T value = (T) ack.getValue();
    	rd.setObjectProperty( oid, pid, value );
    	return value;
		
	}

	public static <T extends com.serotonin.bacnet4j.type.Encodable> T readDeviceObjectProperty( LocalDevice ld, RemoteDevice rd, ObjectIdentifier oid, PropertyIdentifier pid, int index ) 
	throws BACnetException
	{
		
		// A negative index is rejected before it is turned into an UnsignedInteger.
		if ( index < 0 )
			throw new IndexOutOfBoundsException( "property index cannot be negative" );

		// Reads a single array element; in BACnet, index 0 of an array property returns its
		// length, so 0 on objectList gives the entry count.
		UnsignedInteger uindex = new UnsignedInteger(index);
		ReadPropertyRequest req = new ReadPropertyRequest( oid, pid, uindex );
    	ReadPropertyAck ack = (ReadPropertyAck) ld.send( rd, req ).get();
    	T value = (T) ack.getValue();
    	// The value is stored in rd under this index only, not as the whole property.
    	rd.setObjectProperty( oid, pid, uindex, value );
    	return value;
		
	}
	
	/**
	 * Sends a WriteProperty with no array index and no priority, and waits for the reply. The
	 * written value is then stored in rd. The method returns true whenever no exception is thrown.
	 */
	public static <T extends com.serotonin.bacnet4j.type.Encodable> boolean writeDeviceObjectProperty( LocalDevice ld, RemoteDevice rd, ObjectIdentifier oid, PropertyIdentifier pid, T value ) 
	throws BACnetException
	{
		
		WritePropertyRequest req = new WritePropertyRequest( oid, pid, null, value, null );
		Object obj = ld.send( rd, req ).get();
		// Prints whatever the reply object is, so the acknowledgement can be seen in the output.
		System.out.println( "On Write we get: " + obj );
		rd.setObjectProperty( oid, pid, value );
    	
		return true;
		
	}
	
	
}
