/*
 * Checked EibException subtype with a message only, no extra state.
 */
package com.welrator.eib;

public class EibNotCompatibleLinkException extends EibException {
	private static final long serialVersionUID = 1L;

	public EibNotCompatibleLinkException(String message) {
		super(message);
	}
}
