/*
 * An upload failure raised for FTP, with its parent's constructors so that callers can attach a
 * message and a cause.
 */
package com.vmware.ph.client.upload.exception;

/**
 * An FTP upload failure.
 */
public class FtpException extends UploadFailedException {

   private static final long serialVersionUID = 1L;

   public FtpException() {
      super();
   }

   public FtpException(String message) {
      super(message);
   }

   public FtpException(String message, Throwable cause) {
      super(message, cause);
   }
}
