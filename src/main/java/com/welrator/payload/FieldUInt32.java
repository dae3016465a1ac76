/*
 * Fixed four-byte big-endian member stored in an int field of the payload.
 */
package com.welrator.payload;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldUInt32 extends PayloadFieldDef {
    public FieldUInt32(String memberName) {
        super(memberName);
    }

    protected int getSize(Payload payload) {
        // The width is constant and does not depend on the payload, which may be null.
        return 4;
    }

    protected int read(DataInput in, int available, Payload parentPayload, Payload payload) throws IOException {
        try {
            // readInt is signed, so the field holds all 32 bits as a Java int: FF FF FF FF reads
            // as -1, and values from 0x80000000 up appear negative.
            field.setInt(payload, in.readInt());
            return 4;
        }
        catch (IllegalAccessException iae) {
            log.fatal("BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName + " Illegal Access!");
            throw new NullPointerException();
        }
    }

    protected void write(Payload payload, DataOutput out) throws IOException {
        try {
            // writeInt writes the same 32 bits back, so a value read here is written back
            // unchanged.
            out.writeInt(field.getInt(payload));
        }
        catch (IllegalAccessException iae) {
            log.fatal("BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName + " Illegal Access!");
            throw new NullPointerException();
        }
    }
}
