package com.vmware.ph.exceptions;

/**
 * The root of the unchecked exceptions caused by the environment (network, disk, remote systems).
 */
public abstract class SystemException extends RuntimeException implements PhoneHomeError {
	private static final long serialVersionUID = 1L;

	public SystemException() {
	}

	public SystemException(String message) {
		super(message);
	}

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}

	public SystemException(Throwable cause) {
		super(cause);
	}
}
