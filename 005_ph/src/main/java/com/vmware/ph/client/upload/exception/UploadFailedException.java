/*
 * Base failure type for uploads that only adds constructors over SystemException. getDebugMessage
 * always returns null, so no extra debug text is attached to any upload failure.
 */
package com.vmware.ph.client.upload.exception;

import com.vmware.ph.exceptions.SystemException;

public class UploadFailedException extends SystemException {

   private static final long serialVersionUID = 5619855945194194688L;
   
   public UploadFailedException() {
      super();
   }
   
   public UploadFailedException(String msg) {
      super(msg);
   }

   public UploadFailedException(String msg, Throwable cause) {
      super(msg, cause);
   }
   
   public UploadFailedException(Throwable cause) {
      super(cause);
   }

   @Override
   public String getDebugMessage() {
      return null;
   }
   
}
