/*
 * Callback receiving the latest absolute file offset reached during a transfer.
 */
package com.vmware.ph.client.upload;

public interface TransferProgressListener {
    
   public void notifyForTransferProgressUpdate(long fileOffset);
}
