package com.welrator.modbus.def;

/**
 * One option of a ParamMultiInt (element OptionInt): its value and its dependencies.
 */
public class ParamMultiItemInt extends ParamInt
{
    private static final long serialVersionUID = 1L;
}
