package com.welrator.calc;

/**
 * A name in an expression, "ns.name" or "name".
 */
public class ExprName {
}
