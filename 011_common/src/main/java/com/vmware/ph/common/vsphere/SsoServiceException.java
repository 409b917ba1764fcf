package com.vmware.ph.common.vsphere;

import com.vmware.ph.exceptions.SystemException;

/**
 * Exception thrown by {@link SsoService}.
 */
public class SsoServiceException extends SystemException {

   private static final long serialVersionUID = 3543120905094668429L;

   /**
    * Constructs an {@link SsoServiceException} from an exception message.
    *
    * @param message The exception message.
    */
   public SsoServiceException(String message) {
      super(message);
   }

   /**
    * Constructs an {@link SsoServiceException} from an exception message and a
    * cause exception.
    * 
    * @param message The exception message.
    * @param cause The original exception that caused this exception.
    */
   public SsoServiceException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * Constructs an {@link SsoServiceException} from a cause exception.
    *
    * @param cause The original exception that caused this exception.
    */
   public SsoServiceException(Throwable cause) {
      super(cause);
   }

   @Override
   public String getDebugMessage() {
      // Default is no debug message
      return null;
   }
}
