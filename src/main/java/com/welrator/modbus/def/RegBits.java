/*
 * Reads and writes a bit field inside one holding or input register. processReadResponse stores
 * the whole unsigned 16-bit word in raw, then shifts and masks it into value. sendValue builds a
 * new word from raw with the new field in place and writes it through sendWrite, so a write needs
 * at least one earlier read.
 */
package com.welrator.modbus.def;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

/**
 * A field of "bits" bits starting at bit "bit" of one 16-bit register; its value is an Integer. A
 * write changes only the field, in the register value last read.
 */
public class RegBits extends RegHelper
{
    private static final long serialVersionUID = 1L;

    protected int bit = 0;
    protected int bits = 1;

    protected transient int raw = -1;	// last register value read, -1 before the first read

    public RegBits()
    {
        setSize(1);
    }

    @Override
    public void link()
    {
        super.link();
        // The field must fit in 16 bits: bit 12 with bits 4 passes, but bit 13 with bits 4 reaches
        // bit 17 and fails.
        if (bit < 0 || bits < 1 || bit + bits > 16)
            linkError("Invalid bit field: " + toString());
    }

    private int mask()
    {
        // Ones in the low 'bits' positions: bits 3 gives 0b111, which is 7.
        return (1 << bits) - 1;
    }

    @Override
    public void processReadResponse(ModbusRequest req, ModbusResponse resp)
    {
        InputRegister[] regs;
        int addrStart;
        if (resp instanceof ReadInputRegistersResponse && req instanceof ReadInputRegistersRequest) {
            regs = ((ReadInputRegistersResponse)resp).getRegisters();
            addrStart = ((ReadInputRegistersRequest)req).getReference();
        } else if (resp instanceof ReadMultipleRegistersResponse && req instanceof ReadMultipleRegistersRequest) {
            regs = ((ReadMultipleRegistersResponse)resp).getRegisters();
            addrStart = ((ReadMultipleRegistersRequest)req).getReference();
        } else {
            return;
        }
        // Position of this register in the response: a start of 40 with addr 42 gives regs[2].
        // Addresses outside the block leave value unchanged.
        int i = addr - addrStart;
        if (i < 0 || i >= regs.length)
            return;

        // toUnsignedShort keeps raw in 0..65535, so once read it never returns to -1.
        raw = regs[i].toUnsignedShort();
        Object oldValue = value;
        // Example: raw 0xABCD with bit 4 and bits 4 gives (0xABCD >> 4) & 0xF = 0xC, so value is
        // 12.
        value = Integer.valueOf((raw >> bit) & mask());
        callOnReceived(oldValue, value);
    }

    @Override
    public void sendValue(Object value, SendResult async)
    {
        try {
            if (value == null)
                throw new IllegalArgumentException("value is null");
            if (getMode() == Mode.ReadOnly)
                throw new IllegalAccessException("register is read-only");
            if (getRegsType() != Regs.Type.Holdings)
                throw new IllegalAccessException("register is not 'holding' register!");
            // Without a read there is no word from which to keep the other bits.
            if (raw < 0)
                throw new IllegalStateException("register not read yet, the other bits are unknown");

            long v = ModbusUtils.toNumber(value).longValue();
            // Only 0..mask passes: for bits 3, values 0 to 7 pass and 8 fails.
            if (v < 0 || v > mask())
                throw new IllegalArgumentException("Value " + v + " does not fit in " + bits + " bits");

            // Clears the field in raw and ORs in the new value: raw 0xABCD, bit 4, bits 4 and v 3
            // give 0xAB3D.
            Register reg = new SimpleRegister((raw & ~(mask() << bit)) | ((int)v << bit));
            ModbusRequest request;
            // The block's forceMultiWrite setting picks a one-register write-multiple request over
            // a write-single request.
            if (getForceMultiWrite())
                request = new WriteMultipleRegistersRequest(addr, new Register[] { reg });
            else
                request = new WriteSingleRegisterRequest(addr, reg);

            // Listeners get the field value, not the whole word, and raw keeps the old word until
            // the next read.
            sendWrite(request, Integer.valueOf((int)v), async);
        } catch (Throwable t) {
            if (async != null)
                async.onSendFailure(t);
        }
    }

    @Override
    public String toString()
    {
        return "RegBits{id=" + id + ", addr=" + addr + ", bit=" + bit + ", bits=" + bits + ", mode=" + mode + ", name=" + name + ", desc=" + desc + ", value=" + value + '}';
    }
}
