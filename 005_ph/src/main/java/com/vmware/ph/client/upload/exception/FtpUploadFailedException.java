/*
 * FtpException that FtpUploader throws when storing a file over STOR does not succeed.
 */
package com.vmware.ph.client.upload.exception;

public class FtpUploadFailedException extends FtpException {
   
   public FtpUploadFailedException(String msg) {
      super(msg);
   }
   
   public FtpUploadFailedException(String msg, Throwable cause) {
      super(msg, cause);
   }

}
