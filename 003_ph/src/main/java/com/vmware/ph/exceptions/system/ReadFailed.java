package com.vmware.ph.exceptions.system;

/**
 * Represents exceptions thrown by the proactive health components when
 * attempting to access (read) the data from a storage mechanism such as the
 * file system or a database.
 */
public class ReadFailed extends PersistenceException {

   private static final long serialVersionUID = 2056768573051282144L;

   /**
    * Initializes the fields of the exception.
    *
    * @param message
    *            The exception message.
    * @param cause
    *            The root cause.
    */
   public ReadFailed(String message, Throwable cause) {
      super(message, cause);
   }
}
