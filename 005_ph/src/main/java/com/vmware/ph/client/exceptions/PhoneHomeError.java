package com.vmware.ph.client.exceptions;

/**
 * Error which provides a debug message.
 */
public interface PhoneHomeError {

   /**
    * @return debug message specific for the exception.
    */
   public String getDebugMessage();

}
