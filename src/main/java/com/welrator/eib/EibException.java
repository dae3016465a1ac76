/*
 * Checked exception holding only a message; the other Eib exceptions extend it.
 */
package com.welrator.eib;

public class EibException extends Exception {
	private static final long serialVersionUID = 1L;

	public EibException(String message) {
		super(message);
	}
}
