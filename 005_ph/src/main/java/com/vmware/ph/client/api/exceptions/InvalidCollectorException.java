package com.vmware.ph.client.api.exceptions;

/**
 * An indication that the requested collector ID is not valid.
 */
public class InvalidCollectorException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidCollectorException(final String message) {
      super(message);
   }
}
