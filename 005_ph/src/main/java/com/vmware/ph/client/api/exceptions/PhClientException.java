package com.vmware.ph.client.api.exceptions;

/**
 * An indication for some exception on the Service side.
 */
public class PhClientException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public PhClientException(final String exceptionMessage) {
      super(exceptionMessage);
   }

   public PhClientException(final String exceptionMessage, final Throwable cause) {
      super(exceptionMessage, cause);
   }
}
