/*
 * FtpException subtype for a failed FTP command, built empty or with message and cause.
 */
package com.vmware.ph.client.upload.exception;

public class FtpCommandFailedException extends FtpException {

   public FtpCommandFailedException() {
      super();
   }

   public FtpCommandFailedException(String message, Throwable cause) {
      super(message, cause);
   }

}
