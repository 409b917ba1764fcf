package com.vmware.ph.model.exceptions;

/**
 * The kinds of error that the PH server reports in the exceptionType field of its error body.
 */
public enum ExceptionType {
	InvalidCollector
}
