package com.welrator.eib;

/**
 * Result of a link check (canAttach): OK, or an error with its code and message.
 */
public class VarComp {
	public static final int C_OK           = 0;
	public static final int C_NULL         = -1;
	public static final int C_INCOMPATIBLE = -4;

	public static final VarComp OK = new VarComp(C_OK, "OK");
	public static final VarComp NULL = new VarComp(C_NULL, "Producer or consumer is null");

	private int code;
	private String message;

	public VarComp(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public boolean isOk() {
		return code >= 0;
	}

	public boolean isError() {
		return code < 0;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String toString() {
		return message + " (" + code + ")";
	}
}
