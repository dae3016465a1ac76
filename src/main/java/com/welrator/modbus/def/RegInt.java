/*
 * Maps one integer-valued Modbus entry onto its raw 16-bit registers, with a type name (default
 * uint16) telling ModbusUtils how to decode and encode it. Reads come in through
 * processReadResponse, which picks this entry's slice out of a block response, stores the decoded
 * value and fires the received callback. Writes go through sendValue, which checks the value,
 * encodes it and hands a single- or multi-register write request to sendWrite.
 */
package com.welrator.modbus.def;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.Register;

public class RegInt extends RegHelper
{
    /**
     * The same name drives decoding in processReadResponse and encoding in sendValue.
     */
    protected String type = "uint16";		// default type name

    public RegInt()
    {
        // Starts at one 16-bit register, the width of the default uint16 type.
        setSize(1);
    }

    public RegInt(String id)
    {
        super(id);
        setSize(1);
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Integer getIntValue()
    {
        return NativeTypeConverter.makeInteger(getValue());
    }

    @Override
    public void processReadResponse(ModbusRequest req, ModbusResponse resp)
    {
        Object newValue = null;
        int addrStart;

        // Only input-register and holding-register reads are decoded; any other response, such as
        // coils, leaves newValue null and changes nothing.
        if (resp instanceof ReadInputRegistersResponse) {
            if (!(req instanceof ReadInputRegistersRequest))
                return;
            // The index into the returned block is this entry's address minus the request's start,
            // e.g. a request from 100 with addr 103 decodes from index 3.
            addrStart = ((ReadInputRegistersRequest)req).getReference();
            ReadInputRegistersResponse r = (ReadInputRegistersResponse)resp;
            try {
                newValue = ModbusUtils.toValue(type, r.getRegisters(), addr - addrStart);
            } catch (Throwable t) {
                // Decoding failures are only printed; newValue stays null, so the stored value is
                // kept.
                t.printStackTrace();
            }
        }
        else if (resp instanceof ReadMultipleRegistersResponse) {
            if (!(req instanceof ReadMultipleRegistersRequest))
                return;
            addrStart = ((ReadMultipleRegistersRequest)req).getReference();
            ReadMultipleRegistersResponse r = (ReadMultipleRegistersResponse)resp;
            try {
                newValue = ModbusUtils.toValue(type, r.getRegisters(), addr - addrStart);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (newValue == null)
            return;

        // The old value is captured before it is overwritten so callOnReceived can report both.
        Object oldValue = value;
        value = newValue;

        callOnReceived(oldValue, newValue);
    }

    @Override
    public void sendValue(final Object value, final SendResult async)
    {
        try {
            if (value == null)
                throw new IllegalArgumentException("value is null");
            // Checks run in order: null value, read-only mode, then block type, since only holding
            // registers accept writes here.
            if (mode == Mode.ReadOnly)
                throw new IllegalAccessException("register is read-only");
            if (getRegsType() != Regs.Type.Holdings)
                throw new IllegalAccessException("register is not 'holding' register!");

            Register regs[] = ModbusUtils.toRegisters(value, type);
            // The round-trip result, not the caller's object, is what sendWrite receives as the
            // sent value.
            final Object sentValue = ModbusUtils.toValue(type, regs, 0);	// also checks correctness

            ModbusRequest request;
            // A one-register value uses a single-register write unless forced multi-write is on;
            // wider values always use a multiple-register write.
            if (regs.length == 1 && !getForceMultiWrite())
                request = new WriteSingleRegisterRequest(addr, regs[0]);
            else
                request = new WriteMultipleRegistersRequest(addr, regs);

            sendWrite(request, sentValue, async);
        } catch (Throwable t) {
            // Every failure, validation included, reaches the caller only through async; with a
            // null async nothing is reported.
            if (async != null) {
                async.onSendFailure(t);
            }
        }
    }

    @Override
    public String toString()
    {
        return "RegInt{" + "id=" + id +
                ", addr=" + addr +
                ", size=" + size +
                ", mode=" + mode +
                ", name=" + name +
                ", desc=" + desc +
                ", type=" + type +
                ", value=" + value +
                '}';
    }
}
