// Stand-in for the BACnet4J library: a service the local device refuses (duplicate object, refused write, unknown property).
package com.serotonin.bacnet4j.exception;

public class BACnetServiceException extends Exception {

	public BACnetServiceException(String message) {
		super(message);
	}
}
