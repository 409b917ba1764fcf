package com.vmware.ph.exceptions.system;

/**
 * A special persistence exception that represents a data validation issue when
 * attempting to write data into a storage medium (e.g., database or file
 * system).
 */
public class DataValidationException extends PersistenceException {

   private static final long serialVersionUID = -863431068414222757L;

   /**
    * Initializes the fields of the exception.
    *
    * @param message
    *            The exception message.
    * @param cause
    *            The root cause.
    */
   public DataValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
