/*
 * Shared base of the register types. It reads the block type and the write mode from the parent
 * block, finds the ModbusDef at the root of the tree, and turns a write request into calls on
 * SendResult and the onSend listeners. Subclasses decode reads and call callOnReceived; to write,
 * they build requests and call sendWrite. A register outside a block, or outside a ModbusDef tree,
 * reads its type as Undefined or makes sendWrite throw.
 */
package com.welrator.modbus.def;

import com.welrator.modbus.TransactionComplete;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

/**
 * Common parts of the registers: block settings, the definition root and the listener calls.
 */
public abstract class RegHelper extends Reg
{
    private static final long serialVersionUID = 1L;

    public RegHelper()
    {
    }

    public RegHelper(String id)
    {
        super(id);
    }

    protected Regs getRegs()
    {
        // Only a direct parent that is a Regs counts; any other parent gives null.
        return (parent instanceof Regs) ? (Regs)parent : null;
    }

    protected Regs.Type getRegsType()
    {
        Regs r = getRegs();
        // Undefined makes the block-type checks in the subclasses' sendValue fail.
        return (r != null) ? r.getType() : Regs.Type.Undefined;
    }

    protected boolean getForceMultiWrite()
    {
        Regs r = getRegs();
        return (r != null) && r.getForceMultiWrite();
    }

    /**
     * The definition this register belongs to; it sends the requests.
     */
    protected ModbusDef getModbusDef()
    {
        RootNode root = getRoot();
        return (root instanceof ModbusDef) ? (ModbusDef)root : null;
    }

    @Override
    public void link()
    {
        super.link();
        // addr -1 and size 0 are the Reg defaults, so an address and a positive size must be set
        // before linking passes.
        if (addr < 0 || size <= 0)
            linkError("Invalid Register Definition (addr/size): " + toString());
    }

    protected void callOnReceived(Object oldValue, Object newValue)
    {
        // getListeners returns an array copy, so listeners added or removed during the loop do not
        // change this round.
        for (Listener l : getListeners())
            l.onReceived(this, oldValue, newValue);
    }

    protected void callOnSend(Object sentValue)
    {
        for (Listener l : getListeners())
            l.onSend(this, sentValue);
    }

    /**
     * Sends a write request and reports its outcome to async.
     */
    protected void sendWrite(ModbusRequest request, final Object sentValue, final SendResult async)
    {
        ModbusDef md = getModbusDef();
        // Thrown before anything is sent; the subclasses' sendValue catches it and passes it to
        // async.
        if (md == null)
            throw new IllegalStateException("ModbusDev is null!");

        // Success reaches both async and the onSend listeners, while the error and exception paths
        // reach only async.
        md.send(request, new TransactionComplete()
        {
            @Override
            public void onTransactionDone(ModbusRequest req, ModbusResponse resp)
            {
                // The caller hears of success before the onSend callback. Exceptions from
                // either are logged and go no further.
                try {
                    if (async != null) {
                        async.onSendSuccess();
                    }

                    callOnSend(sentValue);	// immediately fire 'onSend' callback
                } catch (Throwable t) {
                    ModbusDef.log.error("Error in upper layer: " + t.getMessage(), t);
                }
            }

            @Override
            public void onTransactionError(ModbusRequest req, ExceptionResponse resp) {
                try {
                    if (async != null) {
                        // An exception response becomes a plain Exception that names both the
                        // response and the request.
                        async.onSendFailure(new Exception(ModbusDef.toString(resp) + " for " + ModbusDef.toString(req)));
                    }
                } catch (Throwable t) {
                    ModbusDef.log.error("Error in upper layer: " + t.getMessage(), t);
                }
            }

            @Override
            public void onTransactionException(ModbusRequest req, Exception e) {
                try {
                    if (async != null) {
                        async.onSendFailure(e);
                    }
                } catch (Throwable t) {
                    ModbusDef.log.error("Error in upper layer: " + t.getMessage(), t);
                }
            }
        });
    }
}
