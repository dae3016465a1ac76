/*
 * Checked EibException subtype; like its siblings it holds just a message.
 */
package com.welrator.eib;

public class EibDuplicateNameException extends EibException {
	private static final long serialVersionUID = 1L;

	public EibDuplicateNameException(String message) {
		super(message);
	}
}
