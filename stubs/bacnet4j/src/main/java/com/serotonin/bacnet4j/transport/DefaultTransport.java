// Stand-in for the BACnet4J library: requests and answers over the loopback broadcast of IpNetwork.
// A datagram is: kind, target device (-1 any), target station (0 any), source device, source
// station, invoke id, then its values. A station is a random number per transport, so that
// several processes can serve the same device number; each ignores what is not meant for it.
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.ServiceFuture;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.sero.ByteQueue;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultTransport implements Transport {

	private static final int WHO_IS = 1, I_AM = 2, READ = 3, WRITE = 4, ACK = 5, ERROR = 6;

	private final IpNetwork network;
	private final int station = new Random().nextInt() | 1;
	private final AtomicInteger invokeIds = new AtomicInteger();
	private final Map<Integer, ServiceFuture> pending = new ConcurrentHashMap<Integer, ServiceFuture>();
	private LocalDevice device;
	private volatile boolean running = false;

	public DefaultTransport(IpNetwork network) {
		this.network = network;
	}

	@Override
	public void initialize(LocalDevice localDevice) throws IOException {
		device = localDevice;
		network.initialize();
		running = true;
		Thread receiver = new Thread(this::receive, "BACnet device " + device.getInstanceNumber() + " port " + network.getPort());
		receiver.setDaemon(true);
		receiver.start();
	}

	@Override
	public void terminate() {
		running = false;
		network.terminate();
	}

	@Override
	public void whoIs(int deviceId) {
		transmitOrLog(WHO_IS, deviceId, 0, 0, new ByteQueue());
	}

	@Override
	public void iAm() {
		transmitOrLog(I_AM, -1, 0, 0, new ByteQueue());
	}

	@Override
	public ServiceFuture send(RemoteDevice d, Service request) {
		int invokeId = invokeIds.incrementAndGet();
		ServiceFuture future = new ServiceFuture();
		ByteQueue q = new ByteQueue();
		int kind;
		if (request instanceof ReadPropertyRequest) {
			ReadPropertyRequest r = (ReadPropertyRequest) request;
			kind = READ;
			r.getObjectIdentifier().write(q);
			r.getPropertyIdentifier().write(q);
			writeOptional(q, r.getPropertyArrayIndex());
		} else {
			WritePropertyRequest w = (WritePropertyRequest) request;
			kind = WRITE;
			w.getObjectIdentifier().write(q);
			w.getPropertyIdentifier().write(q);
			writeOptional(q, w.getPropertyArrayIndex());
			writeValue(q, w.getPropertyValue());
			writeOptional(q, w.getPriority());
		}
		// The entry stays in pending until a matching ACK or ERROR arrives, and nothing here
		// resends it or fails it on time. BACnet4J's DefaultTransport, by contrast, retries an
		// unanswered confirmed request and then fails its future after a timeout.
		pending.put(invokeId, future);
		try {
			transmit(kind, d.getInstanceNumber(), d.getAddress().getStation(), invokeId, q);
		} catch (IOException e) {
			pending.remove(invokeId);
			future.fail("cannot send " + request + ": " + e);
		}
		return future;
	}

	private void transmit(int kind, int targetDevice, int targetStation, int invokeId, ByteQueue values) throws IOException {
		ByteQueue q = new ByteQueue();
		q.push(kind);
		q.pushS4B(targetDevice);
		q.pushS4B(targetStation);
		q.pushS4B(device.getInstanceNumber());
		q.pushS4B(station);
		q.pushS4B(invokeId);
		q.push(values.toByteArray());
		network.send(q.toByteArray());
	}

	private void transmitOrLog(int kind, int targetDevice, int targetStation, int invokeId, ByteQueue values) {
		try {
			transmit(kind, targetDevice, targetStation, invokeId, values);
		} catch (IOException e) {
			System.err.println("BACnet: cannot send datagram: " + e);
		}
	}

	private void receive() {
		while (running) {
			byte[] data;
			try {
				data = network.receive();
			} catch (IOException e) {
				if (running) System.err.println("BACnet: receiving stopped: " + e);
				return;
			}
			try {
				handle(new ByteQueue(data));
			} catch (Exception e) {
				System.err.println("BACnet: bad datagram: " + e);
			}
		}
	}

	private void handle(ByteQueue q) throws BACnetException {
		int kind = q.popU1B();
		int targetDevice = q.popS4B();
		int targetStation = q.popS4B();
		int sourceDevice = q.popS4B();
		int sourceStation = q.popS4B();
		int invokeId = q.popS4B();
		if (sourceStation == station) return;
		if (targetDevice != -1 && targetDevice != device.getInstanceNumber()) return;
		if (targetStation != 0 && targetStation != station) return;
		Address from = new Address("127.0.0.1", network.getPort(), sourceStation);
		ServiceFuture future;
		switch (kind) {
		case WHO_IS:
			iAm();
			break;
		case I_AM:
			device.iAmReceived(sourceDevice, from);
			break;
		case READ:
		case WRITE:
			ObjectIdentifier oid = Encodable.read(q, ObjectIdentifier.class);
			PropertyIdentifier pid = Encodable.read(q, PropertyIdentifier.class);
			UnsignedInteger index = readOptional(q);
			Service request = kind == READ ? new ReadPropertyRequest(oid, pid, index)
					: new WritePropertyRequest(oid, pid, index, readValue(q), readOptional(q));
			ByteQueue answer = new ByteQueue();
			int answerKind = ACK;
			try {
				Encodable value = device.handleRequest(from, request);
				if (value != null) writeValue(answer, value);
			} catch (Exception e) {
				// The error answer carries only the exception's text. BACnet4J would instead
				// answer with a BACnet error class and code, or with a reject or abort.
				answerKind = ERROR;
				new CharacterString(e instanceof BACnetServiceException ? e.getMessage() : e.toString()).write(answer);
			}
			transmitOrLog(answerKind, sourceDevice, sourceStation, invokeId, answer);
			break;
		case ACK:
			future = pending.remove(invokeId);
			if (future != null) future.complete(q.size() > 0 ? new ReadPropertyAck(readValue(q)) : null);
			break;
		case ERROR:
			future = pending.remove(invokeId);
			if (future != null) future.fail(Encodable.read(q, CharacterString.class).getValue());
			break;
		}
	}

	private static void writeOptional(ByteQueue q, UnsignedInteger value) {
		(value != null ? value : new Null()).write(q);
	}

	private static UnsignedInteger readOptional(ByteQueue q) throws BACnetException {
		Encodable e = Encodable.read(q, Encodable.class);
		return e instanceof Null ? null : (UnsignedInteger) e;
	}

	/** A property value, between the opening tag 0x3E and the closing tag 0x3F. */
	private static void writeValue(ByteQueue q, Encodable value) {
		q.push(0x3E);
		value.write(q);
		q.push(0x3F);
	}

	/** One value; a Date followed by a Time is a DateTime. */
	private static Encodable readValue(ByteQueue q) throws BACnetException {
		if (q.popU1B() != 0x3E) throw new BACnetException("property value expected");
		SequenceOf<Encodable> items = new SequenceOf<Encodable>();
		while (q.peekU1B() != 0x3F) items.add(Encodable.read(q, Encodable.class));
		q.pop();
		if (items.size() == 2 && items.get(1) instanceof Date && items.get(2) instanceof Time) {
			return new DateTime((Date) items.get(1), (Time) items.get(2));
		}
		if (items.size() != 1) throw new BACnetException("one property value expected, found " + items.size());
		return items.get(1);
	}
}
