/*
 * Fixed two-byte member that stores an unsigned 16-bit value in an int field of the payload.
 */
package com.welrator.payload;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldUInt16 extends PayloadFieldDef {
    public FieldUInt16(String memberName) {
        super(memberName);
    }

    protected int getSize(Payload payload) {
        // The width is constant, so getStaticSize counts it even for a null payload.
        return 2;
    }

    protected int read(DataInput in, int available, Payload parentPayload, Payload payload) throws IOException {
        try {
            // readUnsignedShort yields 0..65535, so bytes FF FF give 65535, never -1.
            field.setInt(payload, in.readUnsignedShort());
            return 2;
        }
        catch (IllegalAccessException iae) {
            log.fatal("BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName + " Illegal Access!");
            throw new NullPointerException();
        }
    }

    protected void write(Payload payload, DataOutput out) throws IOException {
        try {
            // writeShort keeps only the low 16 bits, so 70000 is written as 4464.
            out.writeShort(field.getInt(payload));
        }
        catch (IllegalAccessException iae) {
            log.fatal("BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName + " Illegal Access!");
            throw new NullPointerException();
        }
    }
}
