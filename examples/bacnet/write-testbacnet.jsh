// A BACnet client for TestBacnet (device 1234567): writes 77.5 to AV 2 and "off" to BV 1, reads AV 2 back.
import com.serotonin.bacnet4j.*;
import com.serotonin.bacnet4j.npdu.ip.*;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.type.enumerated.*;
import com.serotonin.bacnet4j.type.primitive.*;
import com.welrator.bacnet.TestBacnetCli;
LocalDevice ld = new LocalDevice(999, new DefaultTransport(new IpNetworkBuilder().withPort(IpNetwork.DEFAULT_PORT).withReuseAddress(true).build()));
ld.initialize();
RemoteDevice rd = ld.getRemoteDeviceBlocking(1234567);
ObjectIdentifier av2 = new ObjectIdentifier(ObjectType.analogValue, 2);
TestBacnetCli.writeDeviceObjectProperty(ld, rd, av2, PropertyIdentifier.presentValue, new Real(77.5f));
TestBacnetCli.writeDeviceObjectProperty(ld, rd, new ObjectIdentifier(ObjectType.binaryValue, 1), PropertyIdentifier.presentValue, BinaryPV.inactive);
System.out.println("AV 2 = " + TestBacnetCli.readDeviceObjectProperty(ld, rd, av2, PropertyIdentifier.presentValue));
ld.terminate();
/exit
