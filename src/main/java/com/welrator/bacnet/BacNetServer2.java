/*
 * Publishes the project's BACnet exports as objects of one local BACnet/IP device and carries
 * values both ways between those objects and their sources, which are KNX subgroups or project
 * variables. start builds the network and the device, makes one object per export through make,
 * and pairs each object with a BE2BAC consumer and a KnxBACnetObjectListener. Values from a source
 * run from BE2BAC.onData through writePresentValue into the object. A remote write passes the
 * range check in allowPropertyWrite, then propertyChange turns it into a group write or a variable
 * update. The be2bac list and the in2be2bac map are filled by start and emptied by stop, and
 * start, stop and restart share the instance lock.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.event.DeviceEventListener;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.obj.AnalogInputObject;
import com.serotonin.bacnet4j.obj.AnalogOutputObject;
import com.serotonin.bacnet4j.obj.AnalogValueObject;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.obj.BACnetObjectListener;
import com.serotonin.bacnet4j.obj.BinaryInputObject;
import com.serotonin.bacnet4j.obj.BinaryOutputObject;
import com.serotonin.bacnet4j.obj.BinaryValueObject;
import com.serotonin.bacnet4j.obj.BitStringValueObject;
import com.serotonin.bacnet4j.obj.CharacterStringObject;
import com.serotonin.bacnet4j.obj.DateTimeValueObject;
import com.serotonin.bacnet4j.obj.DateValueObject;
import com.serotonin.bacnet4j.obj.IntegerValueObject;
import com.serotonin.bacnet4j.obj.LargeAnalogValueObject;
import com.serotonin.bacnet4j.obj.OctetStringValueObject;
import com.serotonin.bacnet4j.obj.PositiveIntegerValueObject;
import com.serotonin.bacnet4j.obj.TimeValueObject;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.welrator.eib.BacExp;
import com.welrator.eib.CtrlIface;
import com.welrator.eib.Project;
import com.welrator.eib.SubGroup;
import com.welrator.eib.VarDef;
import com.welrator.eib.Variable;
import com.welrator.eib.Version;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eibbus.data.EibDataRawTyped;
import com.welrator.eibbus.data.EibTypeDef;
import com.welrator.tp.comp.Logger;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as one controller interface of a project. The project calls onCtrl with its events, and
 * the server polls its subgroup exports again when the bus connection comes back up.
 */
public class BacNetServer2 implements CtrlIface {

    protected static final Logger log = Logger.getLogger(BacNetServer2.class);

    protected final Project prj;
    /**
     * Volatile so that isRunning and onCtrl can read it without the lock. start sets it before
     * building anything and stop clears it first, so the stop called from start's catch gets past
     * its own guard and can undo a half-built start.
     */
    protected volatile boolean running = false;
    /**
     * Null until the first start. stop terminates the device but keeps the reference, and the next
     * start replaces it.
     */
    protected LocalDevice device = null;
    /**
     * Holds one entry for each export that make turned into an object, in sorted order. Because it
     * is copy-on-write, onCtrl can iterate it without the lock while start or stop change it.
     */
    protected final List<BE2BAC> be2bac = new CopyOnWriteArrayList<BE2BAC>();
    /**
     * Keyed by BACnet instance id alone. If two exports share an instance number but differ in
     * type, they share a key, and the one added later wins; in sorted order that is the one with
     * the higher object type value. allowPropertyWrite and both getters read this map.
     */
    protected final Map<Integer, BE2BAC> in2be2bac = new HashMap<Integer, BE2BAC>();

    /**
     * Chosen on the first start when nothing has been set, then kept across stop and restart.
     * Calling setInterfaceAddress before start binds the server to another subnet.
     */
    protected InterfaceAddress interfaceAddress = null;

    /**
     * Only stores the project. No socket or device exists until start runs.
     */
    public BacNetServer2(Project prj) {
        this.prj = prj;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns quietly when the server is already running, when the project disables the server, or
     * when the device id is zero or negative. Objects are added to the device before
     * device.initialize, while consumers are registered only afterwards, so no source data reaches
     * an object before the device is up.
     */
    public synchronized void start() {
        if (running) return;
        if (!prj.getBacNetServerEnabled()) return;
        if (prj.getBacNetDeviceId() <= 0) return;
        log.info("Staring BACnet Server");

        // Set before any network work so that the catch at the end can call stop and have it take
        // effect.
        running = true;

        try {
            // Port and local network number come from the project. Address reuse lets the socket
            // bind even when another socket already holds the port.
            IpNetworkBuilder netBuilder = new IpNetworkBuilder();
            netBuilder.withPort(prj.getBacNetLocalNetworkPort()).withReuseAddress(true);
            netBuilder.withLocalNetworkNumber(prj.getBacNetLocalNetworkNumber());

            // The choice falls on the first IPv4, non-loopback address of a non-virtual interface,
            // in the order the platform lists them. If there is none the field stays null, and the
            // next start tries again.
            if (this.interfaceAddress == null) {
                List<InterfaceAddress> addrs = BacNetServer2.getInterfaceAddresses();
                if (!addrs.isEmpty()) {
                    this.interfaceAddress = addrs.get(0);
                }
            }
            // The broadcast address and prefix length come from the chosen interface, so Who-Is
            // and I-Am traffic stays on that subnet. Without one the builder's own default applies.
            if (this.interfaceAddress != null) {
                log.info("BACnet Server binds to " + this.interfaceAddress.getAddress().getHostAddress());
                netBuilder.withBroadcast(this.interfaceAddress.getBroadcast().getHostAddress(), this.interfaceAddress.getNetworkPrefixLength());
            }

            IpNetwork network = netBuilder.build();
            Transport transport = new DefaultTransport(network);
            device = new LocalDevice(prj.getBacNetDeviceId(), transport);

            // These writes have their own try, so a failure here is only logged and startup goes
            // on with whatever the library set. The database revision is taken from the project
            // version.
            try {
                device.writePropertyInternal(PropertyIdentifier.vendorIdentifier, new UnsignedInteger(1256));
                device.writePropertyInternal(PropertyIdentifier.vendorName, new CharacterString("Acme Controls LTD"));
                device.writePropertyInternal(PropertyIdentifier.objectName, new CharacterString(prj.getBacNetDeviceName()));
                device.writePropertyInternal(PropertyIdentifier.modelName, new CharacterString("AcmeControls Home Automation Controller"));
                device.writePropertyInternal(PropertyIdentifier.firmwareRevision, new CharacterString(Version.getVersion()));
                device.writePropertyInternal(PropertyIdentifier.applicationSoftwareVersion, new CharacterString(Version.getVersionFull()));
                device.writePropertyInternal(PropertyIdentifier.databaseRevision, new UnsignedInteger(prj.getVersion()));
            } catch (Throwable t) {
                log.error("Unable to set internal parameters: " + t.getMessage(), t);
            }

            // The listener is attached before any object exists and before initialize, so the
            // write checks in allowPropertyWrite apply from the first request the device can
            // receive.
            device.getEventHandler().addListener(deviceEventListener);

            Collection<BacExp> exps = prj.getBacExps();

            // The array is sized from the collection and then filled from its iterator, which
            // requires the collection not to change size between the two steps.
            BE2BAC[] expsa = new BE2BAC[exps.size()];

            Iterator<BacExp> expi = exps.iterator();
            for (int i = 0; i < expsa.length; ++i) {
                expsa[i] = new BE2BAC(expi.next());
            }

            // Orders by instance number first and then by the numeric object type. For example,
            // exports (analogInput 5), (binaryOutput 2) and (analogValue 2) come out as
            // analogValue 2, binaryOutput 2, analogInput 5, because the standard type values are 2
            // and 4 for instance 2.
            Arrays.sort(expsa, new Comparator<BE2BAC>() {
                public int compare(BE2BAC o1, BE2BAC o2) {
                    if (o1.be.getInstanceNumber() > o2.be.getInstanceNumber()) return +1;
                    else if (o1.be.getInstanceNumber() < o2.be.getInstanceNumber()) return -1;

                    if (o1.be.getObjectType().intValue() > o2.be.getObjectType().intValue()) return +1;
                    else if (o1.be.getObjectType().intValue() < o2.be.getObjectType().intValue()) return -1;

                    return 0;
                }
            });

            for (int i = 0; i < expsa.length; ++i) {
                // make may throw BACnetServiceException, which ends in the outer catch and a full
                // stop. A null result means an unsupported type: that export gets no entry in
                // either structure and never becomes a consumer.
                BACnetObject bo = BacNetServer2.make(device, expsa[i].be);
                if (bo != null) {
                    expsa[i].bac = bo;
                    // mixin must be set here, before the consumer is registered, because onData
                    // writes through it and would fail on a null listener.
                    expsa[i].mixin = new KnxBACnetObjectListener(expsa[i]);
                    bo.addListener(expsa[i].mixin);
                    be2bac.add(expsa[i]);
                    in2be2bac.put(bo.getInstanceId(), expsa[i]);
                    // A subgroup with no type definition can't convert BACnet writes into KNX
                    // data, so its object starts out of service. The first value that onData
                    // manages to convert clears the flag again.
                    if ((expsa[i].be.getSubGroup() != null) && (expsa[i].be.getSubGroup().getEibTypeDef() == null)) {
                        bo.writePropertyInternal(PropertyIdentifier.outOfService, com.serotonin.bacnet4j.type.primitive.Boolean.TRUE);
                    }
                }
            }

            // A failed initialize (the port is taken, say) ends the start: the catch below stops
            // what was built, so the server does not claim to run and a later start tries again.
            device.initialize();

            // Only subgroup exports marked poll-on-startup get extra work. They are asked twice:
            // once through readGroupDataRequest inside initialize and once through pollData here.
            // The other export kinds are listed but do nothing.
            for (BE2BAC obj : be2bac) {
                obj.initialize();
                if (obj.be.isPollOnStartup()) {
                    switch (obj.be.getExportedType()) {
                        case ET_SubGroup:
                            obj.be.getSubGroup().pollData();
                            break;
                        case ET_ModbusDevIO:
                            break;
                        case ET_MqttCliIO:
                            break;
                        case ET_SerialCommIO:
                            break;
                        case ET_Variable:
                            break;
                    }
                }
            }

            log.info("BACnet Server2 Started! " + be2bac.size() + " Objects Exported!");

            // Registration uses 60 as the time-to-live. If no BBMD socket address is configured,
            // this step is skipped. A failed registration is only logged and the server stays
            // running.
            if (prj.isBacNetServerRegisterAsForeignDeviceEnabled()) {
                InetSocketAddress bbmdSocketAddress = prj.getBacNetBbmdSocketAddress();
                if (bbmdSocketAddress != null) {
                    try {
                        network.registerAsForeignDevice(bbmdSocketAddress, 60);
                        log.info("BACnet Server2 is registered as foreigh device to BBMD " +
                                prj.getBacNetBbmdHost() + ":" + prj.getBacNetBbmdPort());
                    } catch (BACnetException be) {
                        log.error("BACnet Server2 unable to register to BBMD as foreigh device: " + be.getMessage());
                    }
                }
            }

        } catch (Throwable t) {
            // Any failure prints its stack trace and unwinds through stop. start itself returns
            // normally, so the only sign of the failure a caller can see is isRunning returning
            // false.
            t.printStackTrace(System.err);
            stop();
        }
    }

    /**
     * Does nothing unless the server is running. Each consumer is detached before its object is
     * removed, so onData can no longer write into an object that is being deleted. Any exception
     * is printed, not thrown, and running stays false even when cleanup fails partway.
     */
    public synchronized void stop() {
        if (!running) return;
        running = false;
        try {
            for (BE2BAC obj : be2bac) {
                obj.terminate();
                device.removeObject(obj.bac.getId());
            }
            // Emptied so that the next start rebuilds everything from the project's current export
            // list.
            be2bac.clear();
            in2be2bac.clear();
            try {
                // Has its own try so that the device listener below is still removed when
                // terminate fails.
                device.terminate();
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
            device.getEventHandler().removeListener(deviceEventListener);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
        log.info("BACnet Server2 Stopped!");
    }

    /**
     * Holding the lock keeps another start or stop from running between the two steps. Project
     * settings and exports are read again, while interfaceAddress is kept.
     */
    public synchronized void restart() {
        stop();
        start();
    }

    /**
     * Only CTRL_EibConUp is handled. Every other event is ignored, and hint, data and ttl are
     * never read.
     */
    @Override
    public void onCtrl(long hint, int event, Object data, int ttl) {
        switch (event) {
            // CTRL_EibConUp re-polls only subgroup exports marked poll-on-startup. It does nothing
            // while the server is stopped.
            case CTRL_EibConUp:
                if (!running) return;
                for (BE2BAC obj : be2bac) {
                    if (obj.be.isPollOnStartup()) {
                        // Exports whose subgroup is null are skipped, so an export that isn't a
                        // subgroup export never causes a poll.
                        if (obj.be.getSubGroup() != null)
                            obj.be.getSubGroup().pollData();
                    }
                }
                break;
        }
    }

    /**
     * Does no periodic work and always returns false.
     */
    @Override
    public boolean onIdle() {
        return false;
    }

    @Override
    public Project getProject() {
        return prj;
    }

    public InterfaceAddress getInterfaceAddress() {
        return interfaceAddress;
    }

    public void setInterfaceAddress(InterfaceAddress interfaceAddress) {
        this.interfaceAddress = interfaceAddress;
    }

    /**
     * Looks the object up by instance id. Returns null when the server is stopped, when no export
     * has that number, or when make rejected that export's type.
     */
    public BACnetObject getBacNetObject(int instanceNumber) {
        BE2BAC bb = in2be2bac.get(instanceNumber);
        if (bb != null) {
            return bb.bac;
        }
        return null;
    }

    /**
     * Follows the same lookup and the same null cases as getBacNetObject, but returns the export
     * definition instead of the object.
     */
    public BacExp getBacExp(int instanceNumber) {
        BE2BAC bb = in2be2bac.get(instanceNumber);
        if (bb != null) {
            return bb.be;
        }
        return null;
    }

    /**
     * Ties one export to its BACnet object. As a consumer it receives values from the subgroup or
     * variable and pushes them into the object. start sets bac and mixin only for exports that
     * make accepts, and only those pairs are ever registered.
     */
    private class BE2BAC extends ConsumerHelper {
        BacExp be;
        BACnetObject bac = null;
        KnxBACnetObjectListener mixin = null;

        BE2BAC(BacExp be) {
            super(null);
            this.be = be;
        }

        /**
         * Subscribes to the export's source. All four kinds that aren't subgroups use getVariable.
         * A subgroup marked poll-on-startup also asks the bus for its current value right away.
         */
        void initialize() {
            switch (be.getExportedType()) {
                case ET_SubGroup:
                    be.getSubGroup().addConsumer(this);
                    if (be.isPollOnStartup()) {
                        BacNetServer2.this.prj.readGroupDataRequest(be.getSubGroup());
                    }
                    break;
                case ET_ModbusDevIO:
                case ET_MqttCliIO:
                case ET_SerialCommIO:
                case ET_Variable:
                    be.getVariable().addConsumer(this);
                    break;
            }
        }

        /**
         * Mirrors initialize. The export type must still be the same as at registration, so that
         * the consumer is removed from the source it was added to.
         */
        void terminate() {
            switch (be.getExportedType()) {
                case ET_SubGroup:
                    be.getSubGroup().removeConsumer(this);
                    break;
                case ET_ModbusDevIO:
                case ET_MqttCliIO:
                case ET_SerialCommIO:
                case ET_Variable:
                    be.getVariable().removeConsumer(this);
                    break;
            }
        }

        /**
         * Accepts any value type here. Whether a value fits the object type is decided later, in
         * onData.
         */
        @Override
        public VarDef getInDef() {
            return VarDef.ANY;
        }

        @Override
        public Project getProject() {
            return BacNetServer2.this.prj;
        }

        /**
         * Converts the value according to the object type. If it cannot be converted, the object
         * is marked out of service and keeps its old value. Otherwise the value is logged, written
         * through the listener with sending disabled, and any out-of-service flag is cleared.
         */
        @Override
        protected void onData(long hint, Object data) {
            Encodable pv = BacNetConverter.makePresentValue(be.getObjectType(), data);
            if (pv == null) {
                bac.writePropertyInternal(PropertyIdentifier.outOfService, com.serotonin.bacnet4j.type.primitive.Boolean.TRUE);
            } else {
                switch (be.getExportedType()) {
                    case ET_SubGroup:
                        log.info("KNX->BAC: " + be.getSubGroup().getGroupAddress() + ":" + data + " --> " + be.getInstanceNumber() + ":" + pv);
                        break;
                    case ET_ModbusDevIO:
                        log.info("MOD->BAC: " + be.getModbusDevIO().getDisplayName() + ":" + data + " --> " + be.getInstanceNumber() + ":" + pv);
                        break;
                    case ET_MqttCliIO:
                        log.info("MQT->BAC: " + be.getMqttCliIO().getDisplayName() + ":" + data + " --> " + be.getInstanceNumber() + ":" + pv);
                        break;
                    case ET_SerialCommIO:
                        log.info("COM->BAC: " + be.getSerialCommIO().getDisplayName() + ":" + data + " --> " + be.getInstanceNumber() + ":" + pv);
                        break;
                    case ET_Variable:
                        log.info("VAR->BAC: " + be.getVariable().getDisplayName() + ":" + data + " --> " + be.getInstanceNumber() + ":" + pv);
                        break;
                    default:
                        log.info("???->BAC: " + be.getExportedObj().getDisplayName() + ":" + data + " --> " + be.getInstanceNumber() + ":" + pv);
                        break;
                }
                // Passing false stops propertyChange from sending the value back, which would
                // otherwise make a loop such as subgroup to object to subgroup.
                writePresentValue(pv, false);
                // The flag is read after the write. It may be set by the untyped-subgroup rule in
                // start, by an earlier failed conversion, or by the poll-on-startup argument given
                // to some constructors in make.
                if (((com.serotonin.bacnet4j.type.primitive.Boolean) bac.get(PropertyIdentifier.outOfService)).booleanValue()) {
                    bac.writePropertyInternal(PropertyIdentifier.outOfService, com.serotonin.bacnet4j.type.primitive.Boolean.FALSE);
                }
            }
        }

        /**
         * Delegates so that every internal present-value write goes through the listener's flag
         * handling.
         */
        public void writePresentValue(Encodable value, boolean sendOverKnx) {
            mixin.writePresentValue(value, sendOverKnx);
        }
    }

    /**
     * Forwards present-value changes of one object to its source. Changes on input objects are
     * never forwarded, and neither are changes caused by an internal write that asked for no
     * sending.
     */
    private class KnxBACnetObjectListener implements BACnetObjectListener {
        BE2BAC be2bac = null;
        boolean isInput;

        KnxBACnetObjectListener(BE2BAC be2bac) {
            this.be2bac = be2bac;
            // Read once, at construction. Later changes to the export's input setting don't affect
            // this listener.
            this.isInput = be2bac.be.isInput();
        }

        /**
         * Both flags matter only while writePresentValue runs. writePropertyInternal calls
         * propertyChange on the same thread, and that call reads them through the reentrant lock.
         */
        private volatile boolean writePresentValueInProgress = false;
        private volatile boolean sendOverKnx;

        /**
         * Synchronized, so internal writes to one object run one at a time. The finally clears the
         * flag even when the write throws, so a later remote write is not mistaken for an internal
         * one.
         */
        public synchronized void writePresentValue(Encodable value, boolean sendOverKnx) {
            try {
                this.writePresentValueInProgress = true;
                this.sendOverKnx = sendOverKnx;
                be2bac.bac.writePropertyInternal(PropertyIdentifier.presentValue, value);
            } finally {
                this.writePresentValueInProgress = false;
            }
        }

        @Override
        public void propertyChange(PropertyIdentifier pid, Encodable oldValue, Encodable newValue) {
            if (PropertyIdentifier.presentValue.equals(pid)) {
                if (isInput) return;
                boolean send = true;
                // The lock keeps a change arriving on another thread from reading the flag of an
                // internal write that is still running. Such a change waits, then finds the flag
                // cleared and sends.
                synchronized (this) {
                    if (writePresentValueInProgress) {
                        send = sendOverKnx;
                    }
                }
                if (!send) return;
                // A null result means the BACnet value has no native form. That is logged below
                // and nothing is sent.
                Object nativeValue = BacNetNativeConverter.makeNative(newValue);
                if (nativeValue != null) {
                    SubGroup sg;
                    EibTypeDef sgtd;
                    Variable v;
                    switch (be2bac.be.getExportedType()) {
                        case ET_SubGroup:
                            sg = be2bac.be.getSubGroup();
                            sgtd = sg.getEibTypeDef();
                            // With no type definition nothing can be encoded, so the object is set
                            // out of service instead of sending anything.
                            if (sgtd == null) {
                                log.warn("SubGrp has no type, cannot send! Set OutOfService=true!");
                                be2bac.bac.writePropertyInternal(PropertyIdentifier.outOfService, com.serotonin.bacnet4j.type.primitive.Boolean.TRUE);
                            } else {
                                // If encoding fails, the error is logged and nothing goes out, but
                                // the object keeps the value that was written.
                                EibDataRawTyped typed = sgtd.makeEibData(nativeValue);
                                if (typed == null) {
                                    log.error("Unable to convert " + nativeValue + " to KNX data!");
                                    break;
                                }
                                // The check is by identity: it matches only when the new value is
                                // the very instance stored as the relinquish default. When
                                // skipRelinquish is set (make sets it for commandable exports with
                                // no init value), that change is dropped.
                                if (newValue == be2bac.bac.get(PropertyIdentifier.relinquishDefault)) {
                                    if (be2bac.be.isSkipRelinquish()) {
                                        log.info("BAC->KNX: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> SKIPPED!");
                                        return;
                                    } else {
                                        log.info("BAC->KNX: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> " + sg.getGroupAddress() + ":" + typed);
                                    }
                                } else {
                                    log.info("BAC->KNX: " + be2bac.be.getInstanceNumber() + ":" + newValue + " --> " + sg.getGroupAddress() + ":" + typed);
                                }
                                // Sends the telegram to the bus first, then reports the same typed
                                // value to the subgroup through onWrite.
                                prj.writeGroupData(sg, typed);
                                sg.onWrite(typed);
                            }
                            break;
                        // All four variable kinds follow the same relinquish rule as subgroups and
                        // differ only in the log prefix. The native value goes straight into the
                        // variable through setData.
                        case ET_ModbusDevIO:
                            v = be2bac.be.getVariable();
                            if (newValue == be2bac.bac.get(PropertyIdentifier.relinquishDefault)) {
                                if (be2bac.be.isSkipRelinquish()) {
                                    log.info("BAC->MOD: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> SKIPPED!");
                                    return;
                                } else {
                                    log.info("BAC->MOD: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> " + v.getDisplayName() + ":" + nativeValue);
                                }
                            } else {
                                log.info("BAC->MOD: " + be2bac.be.getInstanceNumber() + ":" + newValue + " --> " + v.getDisplayName() + ":" + nativeValue);
                            }
                            v.setData(nativeValue);
                            break;
                        case ET_MqttCliIO:
                            v = be2bac.be.getVariable();
                            if (newValue == be2bac.bac.get(PropertyIdentifier.relinquishDefault)) {
                                if (be2bac.be.isSkipRelinquish()) {
                                    log.info("BAC->MQT: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> SKIPPED!");
                                    return;
                                } else {
                                    log.info("BAC->MQT: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> " + v.getDisplayName() + ":" + nativeValue);
                                }
                            } else {
                                log.info("BAC->MQT: " + be2bac.be.getInstanceNumber() + ":" + newValue + " --> " + v.getDisplayName() + ":" + nativeValue);
                            }
                            v.setData(nativeValue);
                            break;
                        case ET_SerialCommIO:
                            v = be2bac.be.getVariable();
                            if (newValue == be2bac.bac.get(PropertyIdentifier.relinquishDefault)) {
                                if (be2bac.be.isSkipRelinquish()) {
                                    log.info("BAC->COM: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> SKIPPED!");
                                    return;
                                } else {
                                    log.info("BAC->COM: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> " + v.getDisplayName() + ":" + nativeValue);
                                }
                            } else {
                                log.info("BAC->COM: " + be2bac.be.getInstanceNumber() + ":" + newValue + " --> " + v.getDisplayName() + ":" + nativeValue);
                            }
                            v.setData(nativeValue);
                            break;
                        case ET_Variable:
                            v = be2bac.be.getVariable();
                            if (newValue == be2bac.bac.get(PropertyIdentifier.relinquishDefault)) {
                                if (be2bac.be.isSkipRelinquish()) {
                                    log.info("BAC->VAR: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> SKIPPED!");
                                    return;
                                } else {
                                    log.info("BAC->VAR: " + be2bac.be.getInstanceNumber() + ":" + newValue + "(relinquish) --> " + v.getDisplayName() + ":" + nativeValue);
                                }
                            } else {
                                log.info("BAC->VAR: " + be2bac.be.getInstanceNumber() + ":" + newValue + " --> " + v.getDisplayName() + ":" + nativeValue);
                            }
                            v.setData(nativeValue);
                            break;
                        // Any other export type throws out of propertyChange, so the exception
                        // reaches the library code that fired the change.
                        default:
                            throw new RuntimeException("NOT IMPLEMENTED!");
                    }
                } else {
                    log.error("Unable to convert BACnet data to native: " + newValue + " (" + newValue.getClass().getSimpleName() + ")");
                }
            } // PresentValue Changed
        }
    }

    /**
     * Vets remote writes and logs I-Am, I-Have and listener errors. All other callbacks do
     * nothing.
     */
    private final DeviceEventListener deviceEventListener = new DeviceEventListener() {
        @Override
        public void listenerException(Throwable e) {
            log.error("DeviceEventListener Exception: " + e.getMessage(), e);
        }

        @Override
        public void iAmReceived(RemoteDevice d) {
            log.debug("IAm received from " + d);
        }

        // Rejects writes to objectIdentifier and objectName and range-checks presentValue writes
        // on numeric exports. Every other write is allowed. Objects missing from in2be2bac, and
        // exports with neither bound set, skip the range check.
        @Override
        public boolean allowPropertyWrite(Address from, BACnetObject obj, PropertyValue pv) {
            log.debug("AllowPropertyWrite from " + from + " obj=" + obj.getObjectName() + ", val=" + pv);
            if (PropertyIdentifier.objectIdentifier.equals(pv.getPropertyIdentifier())) {
                log.info("Object Identifier is Read-Only!");
                return false;
            } else if (PropertyIdentifier.objectName.equals(pv.getPropertyIdentifier())) {
                log.info("Object Name is Read-Only! (for now!)");
                return false;
            } else if (PropertyIdentifier.presentValue.equals(pv.getPropertyIdentifier())) {
                BE2BAC bb = in2be2bac.get(obj.getInstanceId());
                if (bb != null) {
                    if (bb.be.isNumber()) {
                        if ((bb.be.getMinValue() != null) || (bb.be.getMaxValue() != null)) {
                            // If the value cannot be read as a number, the write is allowed
                            // without any range check.
                            Double v = BacNetNativeConverter.makeDouble(pv.getValue());
                            if (v != null) {
                                boolean outOfRange = false;
                                // The bounds are inclusive. With a minimum of 0 and a maximum of
                                // 100, writes of 0 and 100 pass, while -1 and 100.5 are rejected.
                                if ((bb.be.getMinValue() != null) && (v < bb.be.getMinValue().doubleValue())) {
                                    outOfRange = true;
                                }
                                if ((bb.be.getMaxValue() != null) && (v > bb.be.getMaxValue().doubleValue())) {
                                    outOfRange = true;
                                }
                                if (outOfRange) {
                                    log.info("BAC->CTL: " + bb.be.getInstanceNumber() + ":" + pv.getValue() + " --> SKIP! OutOfRange!");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public void propertyWritten(Address from, BACnetObject obj, PropertyValue pv) {
        }

        @Override
        public void iHaveReceived(RemoteDevice d, RemoteObject o) {
            log.info("IHave received from " + d + " obj=" + o);
        }

        @Override
        public void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDeviceIdentifier, ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues) {
        }

        @Override
        public void eventNotificationReceived(UnsignedInteger processIdentifier, ObjectIdentifier initiatingDeviceIdentifier, ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass, UnsignedInteger priority, EventType eventType, CharacterString messageText, NotifyType notifyType, com.serotonin.bacnet4j.type.primitive.Boolean ackRequired, EventState fromState, EventState toState, NotificationParameters eventValues) {
        }

        @Override
        public void textMessageReceived(ObjectIdentifier textMessageSourceDevice, Choice messageClass, MessagePriority messagePriority, CharacterString message) {
        }

        @Override
        public void synchronizeTime(Address from, DateTime dateTime, boolean utc) {
        }

        @Override
        public void requestReceived(Address from, Service service) {
        }
    };

    /**
     * Lists the IPv4, non-loopback addresses of non-virtual interfaces, in platform order, and
     * returns an empty list when there are none. Any exception is wrapped in RuntimeException,
     * which inside start reaches the outer catch and causes a stop.
     */
    public static List<InterfaceAddress> getInterfaceAddresses() {
        try {
            List<InterfaceAddress> result = new ArrayList<InterfaceAddress>();
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (iface.isVirtual()) {
                    continue;
                }
                for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
                    if ((addr.getAddress().isLoopbackAddress()) || (!(addr.getAddress() instanceof Inet4Address))) {
                        continue;
                    }
                    result.add(addr);
                }
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one local object per export type. The value types follow a shared pattern: an initial
     * value with a fallback, a description only when it is non-empty, no deletion, COV reporting,
     * optional commandability, then writable and value-source support. Unsupported types return
     * null, and start skips them.
     */
    public static BACnetObject make(LocalDevice localDevice, BacExp exp) throws BACnetServiceException {
        ObjectType t = exp.getObjectType();
        if (ObjectType.analogInput.equals(t)) {
            // If the init value isn't a number, the object starts at 0.0.
            Number init = BacNetNativeConverter.makeNumber(exp.getInitValue());
            // The library takes the sixth argument as its out-of-service flag. Passing
            // isPollOnStartup there means a polled export starts out of service until onData
            // clears the flag.
            AnalogInputObject res =
                    new AnalogInputObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init.floatValue() : 0.0f,
                            exp.getUnits(),
                            exp.isPollOnStartup()
                    );
            // A null or empty description leaves the library's default in place.
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            // Marked not deletable, so the object can't be removed by a remote delete request.
            res.setDeletable(false);
            // The COV increment is 0.5. Starting from 20.0, a change to 20.3 sends no
            // notification, while a change to 20.5 or more does.
            res.supportCovReporting(0.5f);
            if (exp.getMinValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.minPresValue, new Real(exp.getMinValue().floatValue()));
            }
            if (exp.getMaxValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.maxPresValue, new Real(exp.getMaxValue().floatValue()));
            }
            return res;
        } else if (ObjectType.analogOutput.equals(t)) {
            Number init = BacNetNativeConverter.makeNumber(exp.getInitValue());
            // For analog outputs, out of service is fixed to false and the relinquish default
            // equals the initial value, or 0.0 when there is none. Analog inputs and outputs are
            // given no commandable, writable or value-source calls here.
            AnalogOutputObject res =
                    new AnalogOutputObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init.floatValue() : 0.0f,
                            exp.getUnits(),
                            false,
                            init != null ? init.floatValue() : 0.0f
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting(0.5f);
            if (exp.getMinValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.minPresValue, new Real(exp.getMinValue().floatValue()));
            }
            if (exp.getMaxValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.maxPresValue, new Real(exp.getMaxValue().floatValue()));
            }
            return res;
        } else if (ObjectType.analogValue.equals(t)) {
            Number init = BacNetNativeConverter.makeNumber(exp.getInitValue());
            AnalogValueObject res =
                    new AnalogValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init.floatValue() : 0.0f,
                            exp.getUnits(),
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting(0.5f);
            // With an init value, that value becomes the relinquish default. Without one, the
            // default is 0.0 and skipRelinquish is set on the export itself, so propertyChange
            // later drops any change to that default.
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init.floatValue());
                else {
                    res.supportCommandable(0.0f);
                    exp.setSkipRelinquish(true);
                }
            }
            // Called for every analog value, commandable or not.
            res.supportWritable();
            res.supportValueSource();
            if (exp.getMinValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.minPresValue, new Real(exp.getMinValue().floatValue()));
            }
            if (exp.getMaxValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.maxPresValue, new Real(exp.getMaxValue().floatValue()));
            }
            return res;
        } else if (ObjectType.binaryInput.equals(t)) {
            // The default is inactive, with normal polarity.
            BinaryPV init = BacNetConverter.makeBinaryPV(exp.getInitValue());
            BinaryInputObject res =
                    new BinaryInputObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : BinaryPV.inactive,
                            exp.isPollOnStartup(),
                            Polarity.normal
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            // State texts are set only when both texts exist. If either is missing, neither is
            // set.
            if ((exp.getInactiveText() != null) && (exp.getActiveText() != null)) {
                res.supportStateText(exp.getInactiveText(), exp.getActiveText());
            }
            return res;
        } else if (ObjectType.binaryOutput.equals(t)) {
            BinaryPV init = BacNetConverter.makeBinaryPV(exp.getInitValue());
            // The relinquish default is the same as the initial present value: the init value, or
            // inactive when there is none.
            BinaryOutputObject res =
                    new BinaryOutputObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : BinaryPV.inactive,
                            exp.isPollOnStartup(),
                            Polarity.normal,
                            init != null ? init : (init != null ? init : BinaryPV.inactive)
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if ((exp.getInactiveText() != null) && (exp.getActiveText() != null)) {
                res.supportStateText(exp.getInactiveText(), exp.getActiveText());
            }
            return res;
        } else if (ObjectType.binaryValue.equals(t)) {
            BinaryPV init = BacNetConverter.makeBinaryPV(exp.getInitValue());
            BinaryValueObject res =
                    new BinaryValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : BinaryPV.inactive,
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if (exp.isCommandable()) {
                // Follows the same relinquish rule as the analog value, with inactive as the
                // fallback default.
                if (init != null) res.supportCommandable(init);
                else {
                    res.supportCommandable(BinaryPV.inactive);
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            if ((exp.getInactiveText() != null) && (exp.getActiveText() != null)) {
                res.supportStateText(exp.getInactiveText(), exp.getActiveText());
            }
            return res;
        } else if (ObjectType.integerValue.equals(t)) {
            // intValue truncates, so an init of 3.7 starts the object at 3. The COV increment is
            // 1, so every change of a whole number is reported.
            Number init = BacNetNativeConverter.makeNumber(exp.getInitValue());
            IntegerValueObject res =
                    new IntegerValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init.intValue() : 0,
                            exp.getUnits(),
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting(1);
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init.intValue());
                else {
                    res.supportCommandable(0);
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            if (exp.getMinValue() != null) {
                // longValue truncates the bounds, so a maximum of 10.9 becomes 10.
                res.writePropertyInternal(PropertyIdentifier.minPresValue, new SignedInteger(exp.getMinValue().longValue()));
            }
            if (exp.getMaxValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.maxPresValue, new SignedInteger(exp.getMaxValue().longValue()));
            }
            return res;
        } else if (ObjectType.positiveIntegerValue.equals(t)) {
            Number init = BacNetNativeConverter.makeNumber(exp.getInitValue());
            // A negative init value is clamped to zero for the present value and the relinquish
            // default. For example, -5 starts the object at 0, while 7 stays 7.
            PositiveIntegerValueObject res =
                    new PositiveIntegerValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? (init.intValue() >= 0 ? init.intValue() : 0) : 0,
                            exp.getUnits(),
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting(1);
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init.intValue() >= 0 ? init.intValue() : 0);
                else {
                    res.supportCommandable(0);
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            // The bounds are stored as UnsignedInteger, the value type this object uses.
            if (exp.getMinValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.minPresValue, new UnsignedInteger(exp.getMinValue().longValue()));
            }
            if (exp.getMaxValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.maxPresValue, new UnsignedInteger(exp.getMaxValue().longValue()));
            }
            return res;
        } else if (ObjectType.largeAnalogValue.equals(t)) {
            // Keeps full double precision for the init value and the bounds, with the same 0.5 COV
            // increment as the other analog types.
            Number init = BacNetNativeConverter.makeNumber(exp.getInitValue());
            LargeAnalogValueObject res =
                    new LargeAnalogValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init.doubleValue() : 0.0,
                            exp.getUnits(),
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting(0.5);
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init.doubleValue());
                else {
                    res.supportCommandable(0.0);
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            if (exp.getMinValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.minPresValue, new com.serotonin.bacnet4j.type.primitive.Double(exp.getMinValue().doubleValue()));
            }
            if (exp.getMaxValue() != null) {
                res.writePropertyInternal(PropertyIdentifier.maxPresValue, new com.serotonin.bacnet4j.type.primitive.Double(exp.getMaxValue().doubleValue()));
            }
            return res;
        } else if (ObjectType.timeValue.equals(t)) {
            // Time, date, datetime, string, octet and bit string values get no minimum or maximum.
            // An unparsable init value falls back to the type's unspecified or empty value.
            Time init = BacNetConverter.makeTime(exp.getInitValue());
            TimeValueObject res =
                    new TimeValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : Time.UNSPECIFIED,
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init);
                else {
                    // A commandable time with no init value uses the Time built from four 255
                    // fields as its relinquish default.
                    res.supportCommandable(new Time(255, 255, 255, 255));
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            return res;
        } else if (ObjectType.dateValue.equals(t)) {
            Date init = BacNetConverter.makeDate(exp.getInitValue());
            DateValueObject res =
                    new DateValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : Date.UNSPECIFIED,
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init);
                else {
                    // A commandable date with no init value gets a default made of -1 fields and
                    // unspecified month and weekday.
                    res.supportCommandable(new Date(-1, Month.UNSPECIFIED, -1, DayOfWeek.UNSPECIFIED));
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            return res;
        } else if (ObjectType.datetimeValue.equals(t)) {
            DateTime init = BacNetConverter.makeDateTime(exp.getInitValue());
            DateTimeValueObject res =
                    new DateTimeValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : DateTime.UNSPECIFIED,
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init);
                else {
                    // A commandable datetime with no init value defaults to unspecified date and
                    // time parts.
                    res.supportCommandable(new DateTime(Date.UNSPECIFIED, Time.UNSPECIFIED));
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            return res;
        } else if (ObjectType.characterstringValue.equals(t)) {
            CharacterString init = BacNetConverter.makeCharacterString(exp.getInitValue());
            // Falls back to CharacterString.EMPTY when the init value can't be converted.
            CharacterStringObject res =
                    new CharacterStringObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : CharacterString.EMPTY,
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init);
                else {
                    res.supportCommandable(new CharacterString(""));
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            return res;
        } else if (ObjectType.octetstringValue.equals(t)) {
            OctetString init = BacNetConverter.makeOctetString(exp.getInitValue());
            // Falls back to a zero-length byte array.
            OctetStringValueObject res =
                    new OctetStringValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : new OctetString(new byte[0]),
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init);
                else {
                    res.supportCommandable(new OctetString(new byte[0]));
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            return res;
        } else if (ObjectType.bitstringValue.equals(t)) {
            BitString init = BacNetConverter.makeBitString(exp.getInitValue());
            // Falls back to a zero-length bit string.
            BitStringValueObject res =
                    new BitStringValueObject(
                            localDevice,
                            exp.getInstanceNumber(),
                            exp.getName(),
                            init != null ? init : new BitString(new boolean[0]),
                            exp.isPollOnStartup()
                    );
            if ((exp.getDesc() != null) && !exp.getDesc().isEmpty()) {
                res.writePropertyInternal(PropertyIdentifier.description, new CharacterString(exp.getDesc()));
            }
            res.setDeletable(false);
            res.supportCovReporting();
            if (exp.isCommandable()) {
                if (init != null) res.supportCommandable(init);
                else {
                    res.supportCommandable(new BitString(new boolean[0]));
                    exp.setSkipRelinquish(true);
                }
            }
            res.supportWritable();
            res.supportValueSource();
            return res;
        } else {
            // Every other object type is only logged. The null result makes start leave that
            // export out of the device.
            log.error("Unimplemented BACnet ObjectType: " + t);
        }
        return null;
    }

}
