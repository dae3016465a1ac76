/*
 * Runs a BACnet/IP local device for a project. start builds an IP network on the default BACnet
 * port, creates the LocalDevice and registers the listener that forwards remote present-value
 * writes. It then wraps each eligible load definition and initializes the device, and only after
 * that every wrapper. stop terminates the wrappers before the device and clears them, and restart
 * runs stop then start. The three synchronized entry points share running, device and ld2bac, and
 * running is volatile so isRunning reads it without the lock.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.welrator.eib.LoadDef;
import com.welrator.eib.Project;
import com.welrator.tp.comp.Logger;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BacNetServer {

    protected static final Logger log = Logger.getLogger(BacNetServer.class);

    protected final Project prj;

    /**
     * Set by start before any network work and cleared first in stop, so each entry point returns
     * at once when the server is already in the state it would set.
     */
    protected volatile boolean running = false;
    protected LocalDevice device = null;
    /**
     * Cleared by stop, so a later start rebuilds it without duplicates.
     */
    protected final LinkedList<LD2BACnetObject> ld2bac = new LinkedList<LD2BACnetObject>();

    public BacNetServer(Project prj) {
        this.prj = prj;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) return;

        // Start does nothing when BACnet is disabled in the project or the device id is zero or
        // negative, and running then stays false.
        if (!prj.getBacNetServerEnabled()) return;
        if (prj.getBacNetDeviceId() <= 0) return;

        // Set before the try so the catch below can call stop, which returns early unless running
        // is true.
        running = true;
        log.info("Staring BACnet Server");

        try {

            IpNetworkBuilder netBuilder = new IpNetworkBuilder();
            netBuilder.withPort(IpNetwork.DEFAULT_PORT).withReuseAddress(true);
            netBuilder.withLocalNetworkNumber(prj.getBacNetLocalNetworkNumber());
            // Only the first non-virtual, non-loopback IPv4 address supplies the broadcast address
            // and prefix length; when there is none, no broadcast is set here.
            List<InterfaceAddress> addrs = getInterfaceAddresses();
            if (!addrs.isEmpty()) {
                InterfaceAddress addr = addrs.get(0);
                log.info("BACnet Server binds to " + addr.getBroadcast().getHostAddress());
                netBuilder.withBroadcast(addr.getBroadcast().getHostAddress(), addr.getNetworkPrefixLength());
            }
            IpNetwork network = netBuilder.build();
            Transport transport = new DefaultTransport(network);

            device = new LocalDevice(prj.getBacNetDeviceId(), transport);

            // Failures writing these names are printed and ignored, so the device still starts
            // without them.
            try {
                device.writePropertyInternal(
                    PropertyIdentifier.vendorName,
                    new CharacterString("Example Controls Ltd.")
                );
                device.writePropertyInternal(
                    PropertyIdentifier.objectName,
                    new CharacterString("BACnet - HA gateway")
                );
                device.writePropertyInternal(
                    PropertyIdentifier.modelName,
                    new CharacterString("Example Controls Home Automation Controller")
                );
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }

            device.getEventHandler().addListener(new PresentValueWrittenProcessor());

            for (Iterator<LoadDef> iter = prj.getLoadDefs();iter.hasNext();) {
                LoadDef ld = iter.next();
                // A load is skipped when its object number is zero or negative, when BACnet is
                // disabled for it, or when make returns null.
                if (ld.getBacNetObjectNumber() <= 0) continue;
                if (ld.isBacNetDisabled()) continue;
                LD2BACnetObject obj = LD2BACnetObject.make(device, ld);
                if (obj == null) continue;
                ld2bac.add(obj);
            }

            // a failed initialize (the port is taken, say) ends the start below
            device.initialize();

            for (LD2BACnetObject obj : ld2bac) {
                obj.initialize();
            }

            log.info("BACnet Server Started!");
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            // Undoes a partial start; running is already true here, so stop really tears down what
            // was built.
            stop();
        }
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        try {
            for (LD2BACnetObject obj : ld2bac) {
                obj.terminate();
            }
            ld2bac.clear();
            try {
                device.terminate();
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
        log.info("BACnet Server Stopped!");
    }

    /**
     * Holding the lock across both calls keeps other threads from starting or stopping in between;
     * if the project now has BACnet disabled, the server ends up stopped.
     */
    public synchronized void restart() {
        stop();
        start();
    }

    /**
     * Returns every IPv4 address of non-virtual interfaces, loopback excluded, in enumeration
     * order; a checked error from the enumeration is wrapped in a RuntimeException, which start's
     * catch turns into a stop.
     */
    public static List<InterfaceAddress> getInterfaceAddresses() {
        try {
            List<InterfaceAddress> result = new ArrayList<InterfaceAddress>();
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (iface.isVirtual()) continue;
                for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
                    if (addr.getAddress().isLoopbackAddress()) continue;
                    if (!(addr.getAddress() instanceof Inet4Address)) continue;
                    result.add(addr);
                }
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
