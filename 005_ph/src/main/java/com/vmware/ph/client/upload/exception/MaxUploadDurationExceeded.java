/*
 * Upload failure whose message names the hour limit passed in, e.g. 6 gives "(6 hours)".
 */
package com.vmware.ph.client.upload.exception;

public class MaxUploadDurationExceeded extends UploadFailedException {

   public MaxUploadDurationExceeded(int maxDurationHours) {
      super("Max duration for upload (" + maxDurationHours + " hours) reached without successful upload.");
   }
}
