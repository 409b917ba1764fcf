/*
 * Remembers the last transfer offset it was given, starting at 0, and forwards each update to an
 * optional listener. The same object is the progress sink during an upload and the resume point
 * afterwards.
 */
package com.vmware.ph.client.upload;

public class UploadState
        implements TransferProgressListener, TransferProgressProvider {
    
   @Override
   public String toString() {
      return "UploadState[uploadCompletedUpToOffset=" + uploadCompletedUpToOffset + ", progressListener=" + progressListener
            + "]";
   }

   private long uploadCompletedUpToOffset = 0;
   
   private final TransferProgressListener progressListener;
   
   public UploadState(TransferProgressListener progressListener) {
      this.progressListener = progressListener;
   }

   @Override
   public void notifyForTransferProgressUpdate(long fileOffset) {
      uploadCompletedUpToOffset = fileOffset;
      // A null listener is allowed; the offset is still recorded.
      if (null != progressListener) {
         progressListener.notifyForTransferProgressUpdate(fileOffset);
      }
   }

   @Override
   public long getUploadProgress() {
      return uploadCompletedUpToOffset;
   }
}
