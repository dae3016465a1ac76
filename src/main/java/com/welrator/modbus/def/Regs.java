/*
 * Groups register entries of one Modbus table (discretes, coils, inputs or holdings) so they can
 * be read in a single request. link() scans the child Reg nodes for the smallest address range
 * covering them all, and records a link error on the root when none qualifies. poll() builds the
 * matching read request for that range, sends it through the root ModbusDef, and on success passes
 * the response to every child Reg so each decodes its own slice, then reports completion or errors
 * to an optional ModbusOpAsyncResult. link() must have produced a valid range before poll(), or
 * poll throws.
 */
package com.welrator.modbus.def;

import com.welrator.modbus.TransactionComplete;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;

public class Regs extends Nodes
{
    /**
     * Selects which Modbus read function getReadRequest uses; Undefined makes it throw.
     */
    public enum Type
    {
        Undefined,
        Discretes,	// 1-bit, read-only
        Coils,		// 1-bit, read-write
        Inputs,		// 16-bit, read-only
        Holdings	// 16-bit, read-write
    }

    protected Type type = Type.Undefined;

    /**
     * Lowest address among valid child registers, or -1 until link() finds one.
     */
    protected int addrStart = -1;	// auto-calculated

    /**
     * Span from addrStart to the end of the highest child; 0 when unlinked or invalid.
     */
    protected int addrSize = 0;		// auto-calculated

    protected long pollInterval = 0;		// optional poll interval attribute in milliseconds
    protected String pollIntervalId = null;	// optional, id of a config parameter holding the poll interval

    protected boolean forceMultiWrite = false;  // force send WriteMultipleRegistersRequest instead of WriteSingleRegisterRequest


    public Regs()
    {
    }

    public Regs(String id, Type type)
    {
        super(id);
        this.type = type;
    }

    public Type getType()
    {
        // A null type is reported as Undefined, so this getter never returns null.
        return type != null ? type : Type.Undefined;
    }

    public void setType(Type type)
    {
        this.type = type;
    }

    public long getPollInterval()
    {
        return pollInterval;
    }

    public void setPollInterval(long millis)
    {
        this.pollInterval = millis;
    }

    public String getPollIntervalId()
    {
        return pollIntervalId;
    }

    public void setPollIntervalId(String pollIntervalId)
    {
        this.pollIntervalId = pollIntervalId;
    }

    public boolean getForceMultiWrite()
    {
        return forceMultiWrite;
    }

    public void setForceMultiWrite(boolean forceMultiWrite)
    {
        this.forceMultiWrite = forceMultiWrite;
    }

    @Override
    public void link()
    {
        super.link();

        // Reset first so a repeated link() starts over instead of keeping an old range.
        addrStart = -1;
        int addrEnd = -1;

        for (Node n : nodes) {
            if (!(n instanceof Reg))
                continue;
            Reg r = (Reg)n;

            // Children with a negative address or zero size are ignored, so they neither widen the
            // range nor count as valid.
            if (r.getAddr() >= 0 && r.getSize() > 0) {
                if (addrStart < 0) {
                    addrStart = r.getAddr();
                } else if (addrStart > r.getAddr()) {
                    addrStart = r.getAddr();
                }

                // addrEnd is exclusive: regs at 10 (size 1) and 12 (size 2) give start 10 and end
                // 14, so addrSize becomes 4, covering the gap at 11 as well.
                if (addrEnd < r.getAddr() + r.getSize()) {
                    addrEnd = r.getAddr() + r.getSize();
                }
            }
        }

        // Without any valid child the block is left unreadable; the problem goes to the root's
        // link error list rather than an exception, and only if a root exists.
        if (addrStart < 0 || addrEnd <= 0) {
            addrStart = -1;
            addrSize = 0;

            RootNode root = getRoot();
            if (root != null) {
                root.addLinkError("Invalid Registers Definition in Modbus XML Description file: " + toString());
            }
        } else {
            addrSize = addrEnd - addrStart;
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + getType() + ", addrStart=" + addrStart + ", addrSize=" + addrSize
                + ", pollInterval=" + pollInterval + ", pollIntervalId=" + pollIntervalId + ", name=" + name + '}';
    }

    protected ModbusDef getModbusDef()
    {
        Node root = getRoot();
        if (root instanceof ModbusDef)
            return (ModbusDef)root;
        return null;
    }

    /**
     * Builds a fresh request on each call covering addrStart through addrStart+addrSize-1; throws
     * when link() has not produced a valid range or the type is Undefined.
     */
    protected ModbusRequest getReadRequest()
    {
        if (addrStart >= 0 && addrSize > 0) {
            ModbusRequest request;
            switch (type)
            {
                case Discretes:
                    request = new ReadInputDiscretesRequest(addrStart, addrSize);
                    break;
                case Coils:
                    request = new ReadCoilsRequest(addrStart, addrSize);
                    break;
                case Inputs:
                    request = new ReadInputRegistersRequest(addrStart, addrSize);
                    break;
                case Holdings:
                    request = new ReadMultipleRegistersRequest(addrStart, addrSize);
                    break;
                default:
                    throw new RuntimeException("BUG! Type is not set!");
            }
            return request;
        } else {
            throw new RuntimeException("BUG! Regs are not properly initialized!");
        }
    }

    protected void processReadResponse(ModbusRequest req, ModbusResponse resp)
    {
        // Each Reg gets the whole request and response and works out its own offset; non-Reg
        // children are skipped.
        for (Node n : nodes) {
            if (!(n instanceof Reg))
                continue;
            Reg r = (Reg) n;
            r.processReadResponse(req, resp);
        }
    }

    public void poll(final ModbusOpAsyncResult async)
    {
        // A null type is rejected here; Undefined passes this check and fails inside
        // getReadRequest instead.
        if (addrStart >= 0 && addrSize > 0 && type != null) {
            ModbusDef md = getModbusDef();
            if (md == null)
                throw new IllegalStateException("ModbusDef is null!");

            // The reply arrives through one of three callbacks; in each, exceptions thrown by
            // registers or the listener are logged and swallowed so they do not propagate out of
            // the callback.
            md.send(getReadRequest(), new TransactionComplete() {
                @Override
                public void onTransactionDone(ModbusRequest req, ModbusResponse resp)
                {
                    try {
                        // Registers are updated before async is told the operation finished, so
                        // the listener sees the new values.
                        processReadResponse(req, resp);

                        if (async != null)
                            async.onModbusOpDone(Regs.this);
                    } catch (Throwable t) {
                        ModbusDef.log.error("Error in upper layer: " + t.getMessage(), t);
                    }
                }

                @Override
                public void onTransactionError(ModbusRequest req, ExceptionResponse resp) {
                    try {
                        // A Modbus exception reply and a thrown exception both reach the listener
                        // only as an error message string.
                        if (async != null)
                            async.onModbusOpError(ModbusDef.toString(resp) + " for " + ModbusDef.toString(req));
                    } catch (Throwable t) {
                        ModbusDef.log.error("Error in upper layer: " + t.getMessage(), t);
                    }
                }

                @Override
                public void onTransactionException(ModbusRequest req, Exception e) {
                    try {
                        if (async != null)
                            async.onModbusOpError(e.toString());
                    } catch (Throwable t) {
                        ModbusDef.log.error("Error in upper layer: " + t.getMessage(), t);
                    }
                }
            });
        } else {
            throw new RuntimeException("BUG! Regs are not properly initialized!");
        }
    }
}
