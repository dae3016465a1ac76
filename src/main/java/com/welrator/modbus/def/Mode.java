/*
 * Access mode of a register, set from the mode attribute by exact constant name.
 */
package com.welrator.modbus.def;

public enum Mode
{
    ReadWrite,
    ReadOnly
}
