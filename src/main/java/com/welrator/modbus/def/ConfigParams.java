package com.welrator.modbus.def;

/**
 * The configuration parameters of a definition (element ModbusConfig).
 */
public class ConfigParams extends Nodes
{
    private static final long serialVersionUID = 1L;
}
