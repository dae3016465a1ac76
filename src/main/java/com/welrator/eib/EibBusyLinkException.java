/*
 * Checked EibException subtype that carries only a message and adds nothing.
 */
package com.welrator.eib;

public class EibBusyLinkException extends EibException {
	private static final long serialVersionUID = 1L;

	public EibBusyLinkException(String message) {
		super(message);
	}
}
