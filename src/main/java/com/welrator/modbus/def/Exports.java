package com.welrator.modbus.def;

/**
 * The values a device with this definition offers to the project (ModbusIO children).
 */
public class Exports extends Nodes
{
    private static final long serialVersionUID = 1L;
}
