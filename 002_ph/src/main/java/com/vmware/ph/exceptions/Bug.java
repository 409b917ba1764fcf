package com.vmware.ph.exceptions;

/**
 * Indicates a programming error: a state that correct code never reaches.
 */
public class Bug extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public Bug(String message) {
		super(message);
	}

	public Bug(String message, Throwable cause) {
		super(message, cause);
	}
}
