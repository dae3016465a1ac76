// Stand-in for the BACnet4J library: a failed request or an undecodable value.
package com.serotonin.bacnet4j.exception;

public class BACnetException extends Exception {

	public BACnetException(String message) {
		super(message);
	}

	public BACnetException(String message, Throwable cause) {
		super(message, cause);
	}
}
