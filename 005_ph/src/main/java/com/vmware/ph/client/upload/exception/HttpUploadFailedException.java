/*
 * UploadFailedException subtype for an HTTP upload failure, built from a message and an optional
 * cause.
 */
package com.vmware.ph.client.upload.exception;

public class HttpUploadFailedException extends UploadFailedException {

   public HttpUploadFailedException(String msg) {
      super(msg);
   }
   
   public HttpUploadFailedException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
