package com.vmware.ph.exceptions;

/**
 * Represents an throwable error/exception that has debug message to help troubleshoot it.
 */
public interface PhoneHomeError {

	/**
	 * Gets a loggable representation of the error/exception that could help troubleshoot it
	 * @return
	 * 			The loggable representation of the exception
	 */
	public String getDebugMessage();
}
