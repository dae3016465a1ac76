package com.welrator.modbus.def;

import com.welrator.modbus.ModbusChannel;
import com.welrator.modbus.TransactionComplete;
import com.welrator.tp.comp.Logger;

import java.io.IOException;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

/**
 * Root of a Modbus device definition: register blocks, configuration parameters, exports and
 * operation sequences. Requests go out through the channel the device sets (setChannel), with
 * the device's unit id.
 */
public class ModbusDef extends RootNode
{
    private static final long serialVersionUID = 1L;

    static final Logger log = Logger.getLogger(ModbusDef.class);

    public static final long DEFAULT_POLL_INTERVAL = 1000L;

    protected transient ModbusChannel channel = null;
    protected transient int unitId = 1;

    public synchronized void setChannel(ModbusChannel channel, int unitId)
    {
        this.channel = channel;
        this.unitId = unitId;
    }

    /**
     * Never throws: without a channel, or when the channel refuses the request, async hears of it
     * through onTransactionException.
     */
    public void send(ModbusRequest req, TransactionComplete async)
    {
        ModbusChannel ch;
        synchronized (this) {
            ch = channel;
            req.setUnitID(unitId);
        }
        try {
            if (ch == null)
                throw new IOException("Not Connected!");
            ch.send(req, async);
        } catch (IOException e) {
            if (async != null)
                async.onTransactionException(req, e);
        }
    }

    public ConfigParams getConfigParams()
    {
        for (Node n : nodes) {
            if (n instanceof ConfigParams)
                return (ConfigParams)n;
        }
        return null;
    }

    public Exports getExports()
    {
        for (Node n : nodes) {
            if (n instanceof Exports)
                return (Exports)n;
        }
        return null;
    }

    /**
     * The block's interval: the value of its pollIntervalId parameter, else its pollInterval,
     * else DEFAULT_POLL_INTERVAL.
     */
    public long getPollInterval(Regs r)
    {
        long res = r.getPollInterval();
        if (r.getPollIntervalId() != null) {
            Node p = findNode(r.getPollIntervalId());
            if (p instanceof Param && ((Param)p).getValue() instanceof Number)
                res = ((Number)((Param)p).getValue()).longValue();
        }
        return res > 0 ? res : DEFAULT_POLL_INTERVAL;
    }

    /**
     * Registers a poller on the channel for every linked register block; each response updates the
     * block's registers. Closing the channel drops the pollers.
     */
    public void registerPollers()
    {
        ModbusChannel ch;
        int unit;
        synchronized (this) {
            ch = channel;
            unit = unitId;
        }
        if (ch == null)
            return;
        for (Node n : nodes) {
            if (!(n instanceof Regs))
                continue;
            final Regs r = (Regs)n;
            if (r.addrStart < 0 || r.addrSize <= 0 || r.getType() == Regs.Type.Undefined)
                continue;
            ModbusRequest req = r.getReadRequest();
            req.setUnitID(unit);
            ch.registerPoller(req, new TransactionComplete()
            {
                @Override
                public void onTransactionDone(ModbusRequest req, ModbusResponse resp)
                {
                    r.processReadResponse(req, resp);
                }

                @Override
                public void onTransactionError(ModbusRequest req, ExceptionResponse resp)
                {
                    log.warn("Poll of " + r.getId() + " failed: " + ModbusDef.toString(resp));
                }

                @Override
                public void onTransactionException(ModbusRequest req, Exception e)
                {
                    log.warn("Poll of " + r.getId() + " failed: " + e);
                }
            }, getPollInterval(r));
        }
    }

    /**
     * Readable form of a request or response; "null" for null.
     */
    public static String toString(ModbusMessage m)
    {
        if (m == null)
            return "null";
        StringBuilder sb = new StringBuilder(m.getClass().getSimpleName());
        sb.append("{unit=").append(m.getUnitID()).append(", fc=").append(m.getFunctionCode());
        if (m instanceof ExceptionResponse)
            sb.append(", exception=").append(((ExceptionResponse)m).getExceptionCode());
        try {
            sb.append(", hex=").append(m.getHexMessage());
        } catch (Throwable t) {
            // a message that cannot encode itself is shown without its bytes
        }
        return sb.append('}').toString();
    }
}
