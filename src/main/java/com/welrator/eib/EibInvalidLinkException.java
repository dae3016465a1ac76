/*
 * Checked EibException subtype that carries only a message and adds nothing.
 */
package com.welrator.eib;

public class EibInvalidLinkException extends EibException {
	private static final long serialVersionUID = 1L;

	public EibInvalidLinkException(String message) {
		super(message);
	}
}
