/*
 * An unchecked exception for file paths that are rejected, so callers need not declare it.
 */
package com.vmware.ph.client.api.exceptions;

public class InvalidFilePathException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidFilePathException() {
      super();
   }

   public InvalidFilePathException(String message) {
      super(message);
   }

   public InvalidFilePathException(String message, Throwable t) {
      super(message, t);
   }

}
