package com.vmware.ph.exceptions.system;

/**
 * Represents exceptions thrown by proactive health components when attempting
 * to write the data into a storage mechanism such as the file system or a
 * database.
 */
public class WriteFailed extends PersistenceException {

   private static final long serialVersionUID = -6807233212598989078L;

   /**
    * Initializes the fields of the exception.
    *
    * @param message
    *            The exception message.
    * @param cause
    *            The root cause.
    */
   public WriteFailed(String message, Throwable cause) {
      super(message, cause);
   }
}
