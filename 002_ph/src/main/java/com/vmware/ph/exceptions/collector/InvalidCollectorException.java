package com.vmware.ph.exceptions.collector;

/**
 * Indicates that a collector set passed by a provider is invalid.
 *
 */
public class InvalidCollectorException extends RuntimeException {
	private static final long serialVersionUID = -2120909001742028780L;

	public InvalidCollectorException(String message){
		super(message);
	}

}
