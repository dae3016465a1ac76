/*
 * Runs a local BACnet/IP device that publishes one binary and one analog value object, logs every
 * write to their present values, and discovers remote devices for ten minutes before shutting
 * down. The order matters: the network is configured, the device gets its identity properties,
 * listeners and objects are attached, and only then is the device initialized and discovery
 * started.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.util.func.Consumer;

import java.net.InterfaceAddress;
import java.util.List;

public class TestBacnet {
	
	
	public static void main(String[] args) 
	throws InterruptedException, Exception
	{

	    IpNetworkBuilder netBuilder = new IpNetworkBuilder();
	    // Uses the library's default BACnet/IP port and asks for address reuse on the socket.
	    netBuilder.withPort( IpNetwork.DEFAULT_PORT ).withReuseAddress(true);

	    List<InterfaceAddress> addrs = BacNetServer2.getInterfaceAddresses();
	    
	    // Picks the first interface whose host address text does not end in ".122.1", and uses its
	    // broadcast address and prefix length as the broadcast target; if no interface qualifies,
	    // the builder keeps its default broadcast settings.
	    for ( InterfaceAddress addr : addrs ) {
	    	if ( !addr.getAddress().getHostAddress().endsWith(".122.1") ) {
	    		System.out.println( "netBinder to: " + addr.getAddress().getHostAddress() );
	    		netBuilder.withBroadcast( addr.getBroadcast().getHostAddress(), addr.getNetworkPrefixLength() );
	    		// Stops at the first match so that only one interface sets the broadcast target.
	    		break;
	    	}
	    }

	    IpNetwork network = netBuilder.build();

        Transport transport = new DefaultTransport(network);
        // The local device takes instance number 1234567 and sends and receives through this
        // transport.
        LocalDevice device = new LocalDevice(1234567, transport);
        
        // These properties are set locally on the device object, without a network request, so
        // remote devices can read them once the device is running.
        device.writePropertyInternal( PropertyIdentifier.vendorName, new CharacterString("Example Vendor Ltd.") );
        device.writePropertyInternal( PropertyIdentifier.objectName, new CharacterString("BACnet - HA gateway") );
        device.writePropertyInternal( PropertyIdentifier.modelName, new CharacterString("Example Vendor Home Automation Controller") );
        
        // Added before initialize so that writes arriving right after start-up are already
        // handled.
        device.getEventHandler().addListener( new PresentValueWrittenProcessor() );
        
        // The anonymous subclass prints the sender, the new value and the object name each time
        // the present value is written; the object is instance 1 and starts active.
        BinaryValueObject bi1 = new BinaryValueObject(device, 1, "Test Binary Value #1", BinaryPV.active, false) {

            @Override
            public <T extends Encodable> void presentValueWritten(Address from, T value) {
                System.out.println( from.toString() + " Writes " + value + " to " + this.getObjectName() );
            }
        };
        bi1.supportStateText("off", "on");
        // Initialized only after its state text has been set.
        bi1.initialize();
        // Instance 2 starts at 123.45 with no engineering units and logs writes the same way as
        // the binary object.
        AnalogValueObject av2 = new AnalogValueObject(device, 2, "Test Analog Value #2", 123.45f, EngineeringUnits.noUnits, false) {

            @Override
            public <T extends Encodable> void presentValueWritten(Address from, T value) {
                System.out.println( from.toString() + " Writes " + value + " to " + this.getObjectName() );
            }
        };
        av2.initialize();

        System.out.println( "Starting BACnet...");
        // Starts the network side of the device; discovery and any sends must come after this
        // call.
        device.initialize();
        System.out.println( "Started BACnet...");

        // Each remote device found by discovery is printed by this callback.
        device.startRemoteDeviceDiscovery( new Consumer<RemoteDevice>() {
        	@Override
			public void accept(RemoteDevice t) {
				System.out.println( "RemoteDeviceDiscovered: " + t );
			}
        } );
        
		// 10 * 60 * 1000 = 600000 ms, so the main thread waits ten minutes while the library's
		// threads answer requests.
		Thread.sleep( 10 * 60 * 1000 );
                
        System.out.println( "Stopping BACnet...");
        // Stops the device and releases its transport, so no further writes or discovery results
        // are seen.
        device.terminate();
        System.out.println( "Stopped BACnet...");
        
	}

}
