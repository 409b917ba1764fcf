package com.vmware.ph.client.api.exceptions;

/**
 * An indication for general connection problem between the PhoneHome Client and
 * the Service.
 */
public class PhClientConnectionException extends Exception {
   private static final long serialVersionUID = 1L;

   public PhClientConnectionException(final String message) {
      super(message);
   }

   public PhClientConnectionException(final Exception cause) {
      super(cause);
   }

   public PhClientConnectionException(final String message, final Exception cause) {
      super(message, cause);
   }
}
