/*
 * Converts between typed values and arrays of 16-bit registers, using the net.wimpi ModbusUtil
 * byte helpers. getSize fixes the register count for each type name. toValue joins that many
 * registers into one byte array and decodes it. toRegisters normalises its input through toNumber,
 * range-checks the integer types, and splits the encoded bytes back into registers.
 */
package com.welrator.modbus.def;

import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.ModbusUtil;

/**
 * Typed values to and from 16-bit registers, most significant word first. Types: uint16, int16,
 * uint32, int32, float32, int64, float64.
 */
public class ModbusUtils
{
    /**
     * Number of registers the type takes, or -1 for an unknown type.
     */
    public static int getSize(String type)
    {
        if ("uint16".equals(type) || "int16".equals(type))
            return 1;
        if ("uint32".equals(type) || "int32".equals(type) || "float32".equals(type))
            return 2;
        if ("int64".equals(type) || "float64".equals(type))
            return 4;
        return -1;
    }

    /**
     * Decodes the value of the type that starts at regs[offset]: Integer for uint16, int16 and
     * int32, Long for uint32 and int64, Float and Double for the float types.
     */
    public static Object toValue(String type, InputRegister[] regs, int offset)
    {
        int n = getSize(type);
        if (n < 0)
            throw new IllegalArgumentException("Unknown register type: " + type);

        // Each register adds its two bytes in order: for int32, regs[offset] supplies bytes 0-1
        // and regs[offset+1] bytes 2-3. regs must hold at least offset+n entries.
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            byte[] rb = regs[offset + i].toBytes();
            b[2 * i] = rb[0];
            b[2 * i + 1] = rb[1];
        }

        if ("uint16".equals(type))
            return Integer.valueOf(ModbusUtil.registerToUnsignedShort(b));
        if ("int16".equals(type))
            return Integer.valueOf(ModbusUtil.registerToShort(b));
        // Masking into a long makes the pair 0xFFFF,0xFFFF read as 4294967295 instead of -1.
        if ("uint32".equals(type))
            return Long.valueOf(ModbusUtil.registersToInt(b) & 0xFFFFFFFFL);
        if ("int32".equals(type))
            return Integer.valueOf(ModbusUtil.registersToInt(b));
        if ("float32".equals(type))
            return Float.valueOf(ModbusUtil.registersToFloat(b));
        if ("int64".equals(type))
            return Long.valueOf(ModbusUtil.registersToLong(b));
        // Only float64 can reach this line once getSize has accepted the type.
        return Double.valueOf(ModbusUtil.registersToDouble(b));
    }

    /**
     * Encodes a Number, Boolean or numeric String as the type. An integer type refuses a fraction
     * and a value out of its range.
     */
    public static Register[] toRegisters(Object value, String type)
    {
        int n = getSize(type);
        if (n < 0)
            throw new IllegalArgumentException("Unknown register type: " + type);

        // toNumber throws for null or for a string that parses neither as a long nor as a double.
        Number num = toNumber(value);
        byte[] b;
        if ("float32".equals(type)) {
            b = ModbusUtil.floatToRegisters(num.floatValue());
        } else if ("float64".equals(type)) {
            b = ModbusUtil.doubleToRegisters(num.doubleValue());
        } else {
            long l = num.longValue();
            // A Double 2.0 passes as 2 while 2.5 is refused; the string "2.5" becomes a Double in
            // toNumber and is refused the same way.
            if ((num instanceof Double || num instanceof Float) && num.doubleValue() != l)
                throw new IllegalArgumentException("Value " + value + " is not an integer for " + type);
            if ("uint16".equals(type)) {
                checkRange(l, 0, 0xFFFF, type);
                b = ModbusUtil.unsignedShortToRegister((int)l);
            } else if ("int16".equals(type)) {
                checkRange(l, Short.MIN_VALUE, Short.MAX_VALUE, type);
                b = ModbusUtil.shortToRegister((short)l);
            } else if ("uint32".equals(type)) {
                // Casting to int keeps the low 32 bits, so 4294967295 encodes as the same bytes as
                // -1.
                checkRange(l, 0, 0xFFFFFFFFL, type);
                b = ModbusUtil.intToRegisters((int)l);
            } else if ("int32".equals(type)) {
                checkRange(l, Integer.MIN_VALUE, Integer.MAX_VALUE, type);
                b = ModbusUtil.intToRegisters((int)l);
            } else {
                // Only int64 reaches this branch, and every long fits it.
                b = ModbusUtil.longToRegisters(l);
            }
        }

        Register[] regs = new Register[n];
        for (int i = 0; i < n; i++)
            regs[i] = new SimpleRegister(b[2 * i], b[2 * i + 1]);
        return regs;
    }

    /**
     * Trying Long first keeps integer strings exact; any other string goes to Double, whose
     * NumberFormatException, an IllegalArgumentException, reaches the caller. A Boolean maps to 1
     * or 0.
     */
    public static Number toNumber(Object value)
    {
        if (value instanceof Number)
            return (Number)value;
        if (value instanceof Boolean)
            return Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
        if (value == null)
            throw new IllegalArgumentException("value is null");
        String s = value.toString().trim();
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return Double.valueOf(s);
        }
    }

    /**
     * Both bounds are inclusive.
     */
    private static void checkRange(long l, long min, long max, String type)
    {
        if (l < min || l > max)
            throw new IllegalArgumentException("Value " + l + " out of range for " + type);
    }
}
