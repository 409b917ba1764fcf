/*
 * Upload failure for rejected credentials. The no-argument form carries the fixed message "Login
 * failed.", and the other forms pass message and cause through unchanged.
 */
package com.vmware.ph.client.upload.exception;

public class UploadAuthenticationException extends UploadFailedException {

   public UploadAuthenticationException() {
      super("Login failed.");
   }

   public UploadAuthenticationException(String message) {
      super(message);
   }

   public UploadAuthenticationException(Throwable cause) {
      super(cause);
   }

   public UploadAuthenticationException(String message, Throwable cause) {
      super(message, cause);
   }
}
