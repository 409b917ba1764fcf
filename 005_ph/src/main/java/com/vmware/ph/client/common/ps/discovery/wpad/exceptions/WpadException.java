/*
 * Checked exception for WPAD discovery failures, such as an unresolvable local host name or an
 * unparseable PAC script.
 */
package com.vmware.ph.client.common.ps.discovery.wpad.exceptions;

public class WpadException extends Exception {
    private static final long serialVersionUID = -5164221039221239385L;

    public WpadException(String message) {
        super(message);
    }

    public WpadException(String message, Throwable cause) {
        super(message, cause);
    }
}
