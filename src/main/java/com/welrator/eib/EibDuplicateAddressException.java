/*
 * Checked EibException subtype with a message only, no extra state.
 */
package com.welrator.eib;

public class EibDuplicateAddressException extends EibException {
	private static final long serialVersionUID = 1L;

	public EibDuplicateAddressException(String message) {
		super(message);
	}
}
