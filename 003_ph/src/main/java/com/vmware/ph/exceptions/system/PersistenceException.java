package com.vmware.ph.exceptions.system;

import com.vmware.ph.exceptions.SystemException;

/**
 * The root class for all persistence exceptions.
 */
public abstract class PersistenceException extends SystemException {

   private static final long serialVersionUID = 1050603079238221869L;

   /**
    * Initializes the fields of the exception.
    *
    * @param message
    *            The exception message.
    * @param cause
    *            The root cause.
    */
   public PersistenceException(String message, Throwable cause) {
      super(message, cause);
   }

   @Override
   public String getDebugMessage() {
      return null;
   }
}
