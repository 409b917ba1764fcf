package com.vmware.vcan.storm.outbound;

/**
 * The report could not be sent to the PH server.
 */
public class PhoneHomeException extends Exception {

    private static final long serialVersionUID = 1L;

    public PhoneHomeException(String message, Throwable cause) {
        super(message, cause);
    }
}
