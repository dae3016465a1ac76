/*
 * Turns one bit of a coil or discrete-input block read into a Boolean value, and writes a coil
 * with a single write-coil request. processReadResponse finds the bit by its offset from the
 * request's start address and then tells the listeners. sendValue checks the mode and the block
 * type, converts the value and hands the request to sendWrite.
 */
package com.welrator.modbus.def;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.WriteCoilRequest;

/**
 * One coil or discrete input of a RegsBit block; its value is a Boolean.
 */
public class RegBit extends RegHelper
{
    private static final long serialVersionUID = 1L;

    public RegBit()
    {
        setSize(1);
    }

    @Override
    public void processReadResponse(ModbusRequest req, ModbusResponse resp)
    {
        Boolean newValue;
        try {
            // The bit index is addr minus the request's start, so a read from 100 with addr 103
            // gives bit 3. Responses of other kinds return and leave the value alone.
            if (resp instanceof ReadCoilsResponse && req instanceof ReadCoilsRequest)
                newValue = ((ReadCoilsResponse)resp).getCoilStatus(addr - ((ReadCoilsRequest)req).getReference());
            else if (resp instanceof ReadInputDiscretesResponse && req instanceof ReadInputDiscretesRequest)
                newValue = ((ReadInputDiscretesResponse)resp).getDiscreteStatus(addr - ((ReadInputDiscretesRequest)req).getReference());
            else
                return;
        } catch (IndexOutOfBoundsException e) {
            // An addr outside the read range is only logged, and value keeps its old state.
            ModbusDef.log.warn("Bit " + addr + " not in response: " + ModbusDef.toString(resp));
            return;
        }

        Object oldValue = value;
        value = newValue;
        // Listeners hear every decoded value, even one equal to the old value.
        callOnReceived(oldValue, newValue);
    }

    /**
     * true, a non-zero number or "true"/"1" switch the coil on.
     */
    @Override
    public void sendValue(Object value, SendResult async)
    {
        try {
            if (value == null)
                throw new IllegalArgumentException("value is null");
            if (getMode() == Mode.ReadOnly)
                throw new IllegalAccessException("register is read-only");
            if (getRegsType() != Regs.Type.Coils)
                throw new IllegalAccessException("register is not a coil!");

            // Examples: Boolean.TRUE, 2, -0.5 and " TRUE " switch the coil on, while "on", "yes"
            // and 0 switch it off.
            boolean on;
            if (value instanceof Boolean)
                on = ((Boolean)value).booleanValue();
            else if (value instanceof Number)
                on = ((Number)value).doubleValue() != 0;
            else
                on = "true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim());

            // The Boolean passed here is what onSend listeners receive after success; value itself
            // changes only on the next read.
            sendWrite(new WriteCoilRequest(addr, on), Boolean.valueOf(on), async);
        } catch (Throwable t) {
            // Every error, checked or not, goes to async instead of the caller; with a null async
            // it goes nowhere.
            if (async != null)
                async.onSendFailure(t);
        }
    }

    @Override
    public String toString()
    {
        return "RegBit{id=" + id + ", addr=" + addr + ", mode=" + mode + ", name=" + name + ", desc=" + desc + ", value=" + value + '}';
    }
}
