/*
 * Describes one binary payload layout as an ordered array of member definitions bound to a
 * generated payload class, and runs reading, writing and sizing for its instances. The constructor
 * links every member against this def. read then walks the members in order and subtracts each
 * member's byte count from the remaining budget. write first runs the def's and every member's
 * prepareToWrite, then writes the members in the same order. A small pool for each def recycles
 * payload instances between getPayload and release.
 */
package com.welrator.payload;

import com.welrator.tp.comp.Logger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class PayloadDef implements Comparable {
    private static final Logger log        = Logger.getLogger(PayloadDef.class);

    /**
     * Capacity of each def's pool; releases beyond it are not kept.
     */
    private static final int    CACHE_SIZE = 4;

    /* Def name */
    private String              payloadName;

    /* Class of generated Payload! */
    private Class               payloadClass;

    /* Members of Payload */
    private PayloadMemberDef[]  payloadMembers = null;

    /* Payload Cache! */
    private Payload[]           cache          = new Payload[CACHE_SIZE];
    /**
     * Number of pooled instances: cache[0..cache_cnt-1] hold them, and the last one added is
     * handed out first.
     */
    private int                 cache_cnt      = 0;

    /**
     * payloadClass is assigned before _link because members resolve their reflected fields through
     * getPayloadClass while linking.
     */
    protected PayloadDef(String name, Class payloadClass, PayloadMemberDef[] members) {
        this.payloadName = name;
        this.payloadClass = payloadClass;
        this.payloadMembers = members;
        _link();
        if (log.isDebugEnabled()) {
            log.debug("Initialized PayloadDef: " + this.payloadName + ", staticSize=" + getStaticSize());
        }
    }

    /* Link members into Payload */
    private void _link() {
        for (int i = 0; i < payloadMembers.length; i++) {
            payloadMembers[i].link(this);
        }
    }

    abstract public Payload newPayload();

    /* Cached operations ... */
    public synchronized Payload getPayload() {
        if (cache_cnt > 0) {
            Payload res = cache[--cache_cnt];
            // Only the released flag is reset; the instance's fields keep their earlier values.
            res.released = false;
            return res;
        }
        return newPayload();
    }

    protected synchronized void release(Payload payload) {
        // When the pool already holds CACHE_SIZE instances, the payload is simply not kept.
        if (cache_cnt < CACHE_SIZE) cache[cache_cnt++] = payload;
    }

    public String getPayloadName() {
        return payloadName;
    }

    public Class getPayloadClass() {
        return payloadClass;
    }

    /**
     * Hook for subclasses; it runs before the members' own prepareToWrite.
     */
    public void prepareToWrite(Payload payload) {
    }

    /* native I/O operations */
    public void write(Payload payload, DataOutput out) throws IOException {
        if (payload != null) {
            prepareToWrite(payload);
            // All preparation comes before any writing, so a member may change fields that earlier
            // members write, as FieldSwitch does with its switch fields.
            for (int i = 0; i < payloadMembers.length; i++)
                payloadMembers[i].prepareToWrite(payload);
            for (int i = 0; i < payloadMembers.length; i++)
                payloadMembers[i].write(payload, out);
        }
    }

    public int write(Payload payload, byte[] buf, int off, int len) throws IOException {
        PayloadDataOutput out = new PayloadDataOutput(buf, off, len);
        write(payload, out);
        return out.getWrittenBytes();
    }

    public Payload read(DataInput in, int available, Payload parentPayload, Payload payload) throws IOException {
        if (log.isDebugEnabled()) {
            // The class check runs only with debug logging on.
            if (!payloadClass.isInstance(payload)) {
                String msg = "BUG! payload: " + payload.getClass().getName() + " is not instance of "
                        + payloadClass.getName();
                log.fatal(msg);
                throw new NullPointerException(msg);
            }
        }
        int readed = 0;
        for (int i = 0; i < payloadMembers.length; i++) {
            try {
                // available is the remaining byte budget, and stream reads start it at -1. With 10
                // bytes, an 8-bit member and then a 16-bit member leave 9 and then 7.
                int r = payloadMembers[i].read(in, available, parentPayload, payload);
                readed += r;
                available -= r;
            }
            catch (IllegalArgumentException iae) {
                log.error("BUG! Unable to read member '" + payloadMembers[i].getName() + "' in payload '" + payloadName
                        + "'!", iae);
                throw iae;
            }
            catch (PayloadReadedException done) {
                // PayloadReadedException ends reading early without an error, and the remaining
                // members keep their current values.
                break;
            }
            catch (IOException ioe) {
                if (log.isDebugEnabled()) {
                    log.debug("IOError, Unable to read member '" + payloadMembers[i].getName() + "' in payload '"
                            + payloadName + "'!", ioe);
                }
                throw ioe;
            }
        }
        return payload;
    }

    public Payload read(Payload parentPayload, Payload payload, byte[] buf, int off, int len) throws IOException {
        PayloadDataInput in = new PayloadDataInput(buf, off, len);
        return read(in, len, parentPayload, payload);
    }

    public Payload read(DataInput in, Payload parentPayload) throws IOException {
        // Stream reads pass -1 as the budget and take a pooled or new instance.
        return read(in, -1, parentPayload, getPayload());
    }

    public Payload read(DataInput in) throws IOException {
        return read(in, -1, null, getPayload());
    }

    public Payload read(Payload parentPayload, byte[] buf, int off, int len) throws IOException {
        return read(parentPayload, getPayload(), buf, off, len);
    }

    public Payload read(byte[] buf, int off, int len) throws IOException {
        return read(null, getPayload(), buf, off, len);
    }

    /* getSize from data! */
    public int getSize(Payload payload) {
        int result = 0;
        for (int i = 0; i < payloadMembers.length; i++) {
            int memberSize = payloadMembers[i].getSize(payload);
            // Any member's -1 marks the size as not fixed and is returned at once; UInt8, UInt16
            // and UInt32 members alone sum to 7.
            if (memberSize < 0) return -1;
            result += memberSize;
        }
        return result;
    }

    public int getStaticSize() {
        // With a null payload, fixed-width fields give their width and FieldSwitch gives -1.
        return getSize(null);
    }

    public String toString(Payload payload) {
        StringBuilder res = new StringBuilder();
        res.append(getPayloadName());
        res.append("[ ");
        for (int i = 0; i < payloadMembers.length; i++) {
            if (i > 0) res.append("; ");
            res.append(payloadMembers[i].toString(payload));
        }
        res.append(" ]");
        return res.toString();
    }

    public int hashCode() {
        // Hashing by payload class while equals is identity lets defs of the same class share a
        // bucket yet stay distinct keys, as in FieldSwitch's inverse map.
        return payloadClass.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this) return true;
        return false;
    }

    /**
     * Orders by payload class name. null sorts below any def and a non-def object above it, and
     * two distinct defs of the same class compare as 0 even though equals is false.
     */
    public int compareTo(Object o) {
        if (o == this) return 0;
        if (o == null) return 1;
        if (o instanceof PayloadDef) {
            return payloadClass.getName().compareTo(((PayloadDef) o).payloadClass.getName());
        }
        return -1;
    }
}
