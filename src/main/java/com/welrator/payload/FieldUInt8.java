/*
 * Fixed one-byte member that stores an unsigned byte in an int field of the payload.
 */
package com.welrator.payload;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FieldUInt8 extends PayloadFieldDef {
    public FieldUInt8(String memberName) {
        super(memberName);
    }

    protected int getSize(Payload payload) {
        // Always one byte, even for a null payload.
        return 1;
    }

    protected int read(DataInput in, int available, Payload parentPayload, Payload payload) throws IOException {
        try {
            // readUnsignedByte yields 0..255, so 0xFF reads as 255.
            field.setInt(payload, in.readUnsignedByte());
            return 1;
        }
        catch (IllegalAccessException iae) {
            log.fatal("BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName + " Illegal Access!");
            throw new NullPointerException();
        }
    }

    protected void write(Payload payload, DataOutput out) throws IOException {
        try {
            // writeByte keeps only the low 8 bits, so 256 is written as 0 and 300 as 44.
            out.writeByte(field.getInt(payload));
        }
        catch (IllegalAccessException iae) {
            log.fatal("BUG in PayloadDef=" + payloadDef.getPayloadName() + ", field=" + fieldName + " Illegal Access!");
            throw new NullPointerException();
        }
    }
}
