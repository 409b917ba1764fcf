package com.vmware.ph.client.common.extensions.ps.discovery.wpad.exceptions;

/**
 * Exception that wraps any unexpected error that happens during WPAD PS
 * discovery.
 */
public class WpadException extends Exception {

   private static final long serialVersionUID = -5164221039221239385L;

   public WpadException(String message) {
      super(message);
   }

   public WpadException(String message, Throwable cause) {
      super(message, cause);
   }
}
