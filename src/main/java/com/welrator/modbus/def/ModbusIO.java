package com.welrator.modbus.def;

/**
 * One exported value (element ModbusDefIO): the register it reads and writes.
 */
public class ModbusIO extends Node
{
    private static final long serialVersionUID = 1L;

    protected String reg = null;	// id of a Reg

    public Reg getReg()
    {
        Node n = find(reg);
        return (n instanceof Reg) ? (Reg)n : null;
    }

    @Override
    public void link()
    {
        lookup(reg, Reg.class, "register");
    }

    @Override
    public String toString()
    {
        return "ModbusIO{id=" + id + ", name=" + name + ", reg=" + reg + '}';
    }
}
