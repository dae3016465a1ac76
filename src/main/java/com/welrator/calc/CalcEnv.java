package com.welrator.calc;

/**
 * The environment an expression is evaluated in.
 */
public class CalcEnv {
}
