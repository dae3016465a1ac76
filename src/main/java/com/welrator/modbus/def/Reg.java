package com.welrator.modbus.def;

import java.util.concurrent.CopyOnWriteArrayList;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

/**
 * One value inside a register block (Regs). Its value is runtime state and is not saved.
 */
public abstract class Reg extends Node
{
    private static final long serialVersionUID = 1L;

    /**
     * Told of every decoded value and of every value that was written successfully.
     */
    public interface Listener
    {
        public void onReceived(Reg reg, Object oldValue, Object newValue);
        public void onSend(Reg reg, Object value);
    }

    protected int addr = -1;
    protected int size = 0;
    protected Mode mode = Mode.ReadWrite;

    protected transient Object value = null;
    protected transient CopyOnWriteArrayList<Listener> listeners = null;

    public Reg()
    {
    }

    public Reg(String id)
    {
        super(id);
    }

    public int getAddr()
    {
        return addr;
    }

    public void setAddr(int addr)
    {
        this.addr = addr;
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public Mode getMode()
    {
        return mode != null ? mode : Mode.ReadWrite;
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }

    public Object getValue()
    {
        return value;
    }

    public synchronized void addListener(Listener l)
    {
        if (listeners == null)
            listeners = new CopyOnWriteArrayList<Listener>();
        listeners.addIfAbsent(l);
    }

    public synchronized void removeListener(Listener l)
    {
        if (listeners != null)
            listeners.remove(l);
    }

    protected synchronized Listener[] getListeners()
    {
        if (listeners == null)
            return new Listener[0];
        return listeners.toArray(new Listener[0]);
    }

    /**
     * Takes this register's part of a block read response.
     */
    public abstract void processReadResponse(ModbusRequest req, ModbusResponse resp);

    /**
     * Writes the value to the device; the result goes to async.
     */
    public abstract void sendValue(Object value, SendResult async);
}
